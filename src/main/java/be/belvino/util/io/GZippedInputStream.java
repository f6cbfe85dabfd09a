/*
 * Produces the gzip-compressed form of another stream lazily, compressing only as much as the
 * reader pulls. Source bytes are fed to a GZIPOutputStream whose buffered sink, the inner Stream,
 * appends each chunk it receives to a queue of byte arrays. The enumeration hands those chunks one
 * at a time to a SequenceInputStream, and that sequence is the stream this filter reads from. The
 * queue, the shared buffer and the end flag tie the three parts together.
 */
package be.belvino.util.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.zip.GZIPOutputStream;

public final class GZippedInputStream extends FilterInputStream implements Enumeration<InputStream> {
	private final InputStream		input;
	private final OutputStream		output;
	private final LinkedList<byte[]>	list	= new LinkedList<byte[]>();
	/**
	 * Serves as the read buffer for the source and also sets the size of the BufferedOutputStream,
	 * so compressed chunks are at most 2048 bytes.
	 */
	private final byte[]			buffer	= new byte[2048];
	private boolean				end;

	public GZippedInputStream(final InputStream input) throws IOException {
		// The filtered stream can only be built once output exists, so null is passed here and in
		// is assigned afterwards.
		super(null);
		this.input = input;
		// Must be set before the next line, because the SequenceInputStream constructor already
		// asks this enumeration for its first element, which reads and compresses.
		output = new GZIPOutputStream(new BufferedOutputStream(new Stream(), buffer.length));
		in = new SequenceInputStream(this);
	}

	@Override
	public void close() throws IOException {
		super.close();
		// When end is already true, output was closed by hasMoreElements.
		if (!end)
			output.close();
		input.close();
		list.clear();
		end = true;
	}

	@Override
	public boolean hasMoreElements() {
		try {
			// A source read can be absorbed by the compressor and its buffer without producing
			// output, so reading continues until the sink has queued a chunk.
			while (list.isEmpty()) {
				if (end)
					return false;
				// Any non-positive count is taken as end of input.
				final int read = input.read(buffer);
				if (read > 0)
					output.write(buffer, 0, read);
				else {
					end = true;
					// Closing writes the gzip trailer and flushes the buffer into the list, so the
					// loop then ends with data queued.
					output.close();
				}
			}
		} catch (IOException e) {
			// An I/O error is rethrown unchecked, since Enumeration cannot throw IOException.
			throw new UncheckedIOException(e);
		}
		return true;
	}

	@Override
	public InputStream nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException();
		// Each chunk is removed as it is handed out and is given only once.
		return new ByteArrayInputStream(list.removeFirst());
	}

	private final class Stream extends OutputStream {
		@Override
		public void write(final int b) throws IOException {
			write(new byte[] { (byte) b });
		}

		@Override
		public void write(final byte b[], final int off, final int len) throws IOException {
			// These argument checks follow the contract of OutputStream.write.
			if (b == null)
				throw new NullPointerException();
			else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0))
				throw new IndexOutOfBoundsException();
			else if (len == 0)
				return;
			// The copy is needed because the BufferedOutputStream reuses its internal array after
			// this call.
			final byte[] array = new byte[len];
			System.arraycopy(b, off, array, 0, len);
			list.addLast(array);
		}
	}
}
