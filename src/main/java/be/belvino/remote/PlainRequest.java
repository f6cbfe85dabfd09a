package be.belvino.remote;

import be.belvino.util.io.ByteArrayStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Le contenu de la requète sera envoyé en clair sur le réseau (non crypté).
 * Le flux n'est donc pas sécurisé, tout le monde peut intercepter la communication.
 */
public final class PlainRequest extends AbstractRequest {
	private XMLOutputter outputter;
	private boolean gzip=true;

	public PlainRequest(URL url) {
		super(url);
	}

	public PlainRequest(URL url, String command) throws MalformedURLException {
		super(url, command);
	}

	public void setUseGZip(boolean gzip) {
		this.gzip=gzip;
	}

	private XMLOutputter getOutputter() {
		if(outputter==null)
			outputter=new XMLOutputter();
		return outputter;
	}

	public void setDocumentEncoding(String encoding) {
		this.outputter=new XMLOutputter(Format.getRawFormat().setEncoding(encoding));
	}

	@Override
	public void close() {
		outputter=null;
		super.close();
	}

	@Override
	public String get(String name) {
		for(Param p: params) {
			if(name.equals(p.name))
				return p.getValue();
		}
		return null;
	}

	public void set(String name, String value) throws UnsupportedEncodingException {
		if(value!=null)
			new StringParam(name, value);
	}

	/**
	 * Ajoute le paramètre specifié à la requète. S'il s'agit d'un nombre ou d'un booléan, il sera rangé tel quel.
	 * S'il est d'un autre type ou d'une classe non native à Java, il sera serialisé.
	 * Attention, évitez de le faire car la taille du paquet peut devenir très grande.
	 * @param name Le nom du paramètre à ranger.
	 * @param value L'objet à ranger.
	 */
	public void set(String name, Object value) throws IOException {
		if(value!=null) {
			if(value instanceof String)
				set(name, (String)value);
			else if(value instanceof Integer || value instanceof Long || value instanceof Byte
					|| value instanceof Character || value instanceof Short || value instanceof Boolean
					|| value instanceof Double || value instanceof Float)
				set(name, value.toString());
			else if(value instanceof Document)
				set(name, (Document)value);
			else if(value instanceof File)
				set(name, (File)value);
			else
				new ObjectParam(name, value);
		}
	}

	/**
	 * Ajoute le fichier donné à la requète.
	 * @param name Le nom du paramètre à ranger.
	 * @param file Le fichier à ranger.
	 */
	public void set(String name, File file) {
		if(file!=null)
			new FileParam(name, file);
	}

	/**
	 * Ajoute le document xml donné à la requète.
	 * @param name Le nom du paramètre à ranger.
	 * @param document Le document xml à ranger.
	 */
	public void set(String name, Document document) throws IOException {
		if(document!=null)
			new DocumentParam(name, document);
	}

	private final class StringParam extends Param {
		final String value;
		final byte[] bytes;

		StringParam(String name, String value) throws UnsupportedEncodingException {
			super(name, null);
			this.value=value;
			this.bytes=value.getBytes("ISO-8859-1");
		}

		@Override
		protected String getValue() {
			return value;
		}

		@Override
		protected int getContentSize() {
			return bytes.length;
		}

		@Override
		protected InputStream getInputStream() {
			return new ByteArrayInputStream(bytes);
		}

	}

	private final class FileParam extends Param {
		private final File file;

		FileParam(String name, File file) {
			super(name, file.getName());
			this.file=file;
		}

		@Override
		protected String getValue() {
			return null;
		}

		@Override
		protected int getContentSize() {
			return (int)file.length();
		}

		@Override
		protected InputStream getInputStream() throws IOException {
			return new FileInputStream(file);
		}
	}

	private abstract class BinaryParam extends Param {
		private ByteArrayStream array;

		BinaryParam(String name, String iso8859name, int initialSize) {
			super(name, iso8859name);
			this.array=new ByteArrayStream(initialSize);
		}

		@Override
		protected final String getValue() {
			return null;
		}

		@Override
		protected final int getContentSize() {
			return array.size();
		}

		@Override
		protected final InputStream getInputStream() throws IOException {
			return array.getInputStream();
		}

		protected final OutputStream getOutputStream() throws IOException {
			if(!gzip)
				return array;
			return new GZIPOutputStream(array);
		}
	}

	private final class DocumentParam extends BinaryParam {
		DocumentParam(String name, Document doc) throws IOException {
			super(name, name+".xml", 1024);
			OutputStream os=getOutputStream();
			try {
				getOutputter().output(doc, os);
			}
			finally {
				os.close();
			}
		}
	}

	private final class ObjectParam extends BinaryParam {
		ObjectParam(String name, Object object) throws IOException {
			super(name, name+".class", 256);
			ObjectOutputStream out=new ObjectOutputStream(getOutputStream());
			try {
				out.writeObject(object);
			}
			finally {
				out.close();
			}
		}
	}
}
