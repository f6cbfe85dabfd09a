/*
 * Passes the bytes of a DataInputStream through unchanged until the sequence Remote.ERROR_ID
 * appears. It then reads the UTF string that follows and throws it as an IOException, which every
 * later read rethrows.
 */
package be.belvino.remote;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public final class FilterErrorStream extends InputStream {
	private final DataInputStream input;
	/**
	 * Ring buffer: read is the slot of the last byte returned, filled the slot of the last byte
	 * fetched, and they are equal when nothing is pending. The extra slot lets the current byte
	 * and the following lookahead bytes, ERROR_ID.length in all, be held.
	 */
	private final byte[] MEMORY=new byte[Remote.ERROR_ID.length+1];
	private int read;
	private int filled;
	private IOException ex;
	private boolean eof;
	private boolean closed;

	public FilterErrorStream(DataInputStream input) {
		this.input=input;
		filled=0;
		read=0;
	}

	@Override
	public int read() throws IOException {
		if(ex!=null)
			throw ex;
		else if(closed)
			throw new IOException("stream is closed");
		else if(Thread.currentThread().isInterrupted())
			throw new InterruptedIOException();
		else if(eof && read==filled)
			return -1;
		else if(read==filled && !readNext())
			return -1;
		read=next(read);
		// Matches ERROR_ID from the current byte on, fetching more as the match grows; on a
		// mismatch the lookahead stays buffered.
		for(int pos=read, error=0; MEMORY[pos]==Remote.ERROR_ID[error]; pos=next(pos)) {
			error++;
			if(error==Remote.ERROR_ID.length) {
				ex=new IOException(input.readUTF());
				throw ex;
			}
			else if(pos==filled && !readNext())
				break;
		}
		return 0xFF&MEMORY[read];
	}

	private int next(int pos) {
		pos++;
		if(pos>=MEMORY.length)
			pos=0;
		return pos;
	}


	private boolean readNext() throws IOException {
		int next=next(filled);
		if(next==read)
			return false;
		else {
			int i=input.read();
			if(i<0) {
				eof=true;
				return false;
			}
			else {
				filled=next;
				MEMORY[filled]=(byte)i;
				return true;
			}
		}
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		// Bulk reads go byte by byte through read(), capped at 256.
		return super.read(b, off, Math.min(len, 256));
	}

	@Override
	public void close() throws IOException {
		closed=true;
		super.close();
	}
}
