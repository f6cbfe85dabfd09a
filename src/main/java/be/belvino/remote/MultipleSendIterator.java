/*
 * Reads from one ObjectInputStream the results of a batch of MethodCall objects, one result per
 * call in array order, so results are consumed as the iteration advances. Each result is either a
 * plain object, a server exception, or a StreamingSpecial marker followed by gzipped XML or file
 * data. Any read failure closes the stream, as does a server exception for a call without
 * continueOnError. After that, next() throws IllegalStateException.
 */
package be.belvino.remote;

import be.belvino.util.io.FileHelper;
import be.belvino.util.io.NoCloseInputStream;
import be.belvino.util.io.TempFile;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import org.jdom.input.SAXBuilder;

/**
 * Représente le résultat d'une demande au serveur d'exécuter plusieur méthodes
 * à la suite. L'interface Iterator permet de parcourir les résultats.
 */
public class MultipleSendIterator<R> implements Iterator<MultipleSendIterator.Result<R>>, Closeable {
	final MethodCall<R>[] methods;
	private final ObjectInputStream input;
	/**
	 * Index of the next call whose result will be read; advanced before reading, so a failed read
	 * still counts as consumed.
	 */
	int pos;
	private boolean closed;

	MultipleSendIterator(MethodCall<R>[] methods, ObjectInputStream input) {
		this.methods=methods;
		this.input=input;
		this.pos=0;
	}

	/** Indique si l'itérateur contient encore des objets */
	@Override
	public boolean hasNext() {
		return pos<methods.length;
	}

	/**
	 * Retourne l'objet suivant de l'itérateur.
	 * Si une exception est retournée par le serveur (et que la méthode n'était pas configurée pour continuer
	 * en cas d'erreur), la méthode lance une exception MultipleSendException, et ferme la connexion.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Result<R> next() throws IllegalStateException, MultipleSendException {
		if(closed)
			throw new IllegalStateException("Stream already closed");
		else if(pos<methods.length) {
			// Example: with pos 2 the result belongs to methods[2] and gets order 2, while the
			// field becomes 3.
			int pos=this.pos;
			this.pos++;
			Object result;
			try {
				result=getResult(methods[pos]);
			}
			catch(RuntimeException ex) {
				// Runtime failures are rethrown as is and checked ones are wrapped, both after
				// closing the stream.
				closeCatch();
				throw ex;
			}
			catch(Exception ex) {
				closeCatch();
				throw new MultipleSendException("Problem reading next object", ex);
			}
			if(result instanceof Exception) {
				if(methods[pos].continueOnError)
					return new Result<R>(methods[pos], (Exception)result, pos);
				else {
					closeCatch();
					throw new MultipleSendException("Exception received from server: "+((Exception)result).getMessage(), (Exception)result);
				}
			}
			return new Result<R>(methods[pos], (R)result, pos);
		}
		else
			throw new NoSuchElementException("No more objects to read from stream");
	}

	/**
	 * Resolves a marker into its payload. For XML, the document is parsed from a GZIPInputStream
	 * over the shared input. For FILE, the expected size is read, the data is decompressed into a
	 * temp file, and the file length is checked. Example: size 5000 with 4096 bytes decompressed
	 * throws "5000 bytes expected, got 4096".
	 */
	Object getResult(MethodCall<R> call) throws Exception {
		Object result=input.readObject();
		if(result instanceof StreamingSpecial) {
			switch(((StreamingSpecial)result).type) {
				case XML:
					return new SAXBuilder().build(new NoCloseInputStream(new GZIPInputStream(input)));
				case FILE:
					int size=input.readInt();
					File file=TempFile.createTempFile("download", ".tmp");
					// Stays true unless the length check passes, so the finally block deletes the
					// temp file on any exception.
					boolean error=true;
					try {
						FileHelper.copy(new GZIPInputStream(input), file);
						if(file.length()!=size)
							throw new EOFException(size+" bytes expected, got "+file.length());
						error=false;
						return file;
					}
					finally {
						if(error)
							file.delete();
					}
				default:
					throw new IllegalArgumentException("Don't know what to do with special type "+((StreamingSpecial)result).type);
			}
		}
		else
			return result;
	}

	/** Opération non supportée. Lance une exception UnsupportedOperationException */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("MultipleSendIterator does not support remove");
	}

	private void closeCatch() {
		try {
			close();
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}
	}

	/** Ferme la connexion immédiatement. Aucun objet ne pourra plus être lu */
	@Override
	public void close() throws IOException {
		// Repeated calls do nothing; closed is set even when input is null.
		if(!closed && input!=null)
			input.close();
		closed=true;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
	}

	/**
	 * Outcome of one call, holding a result or an exception but never both, with order giving the
	 * call's index in the methods array.
	 */
	public static class Result<R> {
		private final MethodCall<R> method;
		private final R result;
		private final Exception exception;
		private final int order;

		Result(MethodCall<R> method, R result, int order) {
			this.method=method;
			this.result=result;
			this.exception=null;
			this.order=order;
		}

		Result(MethodCall<R> method, Exception exception, int order) {
			this.method=method;
			this.result=null;
			this.exception=exception;
			this.order=order;
		}

		public MethodCall<R> getMethod() {
			return method;
		}

		public R getResult() {
			return result;
		}

		public Exception getException() {
			return exception;
		}

		public int getOrder() {
			return order;
		}
	}
}
