/*
 * Adapts a RandomAccessFile to the InputStream API while sharing its file pointer. Each read or
 * skip on the stream moves the position the file reports, and a seek on the file changes where the
 * stream reads next.
 */
package be.belvino.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a RandomAccessFile from its current position as an InputStream. Closing the stream
 * leaves the file open.
 */
public class RandomAccessFileInputStream extends InputStream {

	private final RandomAccessFile file;

	public RandomAccessFileInputStream(RandomAccessFile file) {
		this.file = file;
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		if (n <= 0) return 0;
		final long pos = file.getFilePointer();
		// The skip is clamped to the bytes left, so it stops at the end: at position 90 of a
		// 100-byte file, skip(50) moves 10 and returns 10.
		final long skip = Math.min(n, Math.max(0, file.length() - pos));
		file.seek(pos + skip);
		return skip;
	}

	@Override
	public int available() throws IOException {
		// Gives the bytes left to the end, capped at Integer.MAX_VALUE for very large files, and 0
		// when the pointer is at or past the end.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, file.length() - file.getFilePointer()));
	}
}
