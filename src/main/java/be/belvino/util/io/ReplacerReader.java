/*
 * Reads characters from another reader with each "[:name]" marker replaced by the variable's
 * value. fill refills the internal buffer only once it has been drained, reading about FILL_SIZE
 * characters and calling start() at each '['; start() then parses the marker and appends the
 * value. Values may push the buffer past FILL_SIZE up to BUFFER_SIZE, and a value that does not
 * fit fails. Names are not nested here: the first ']' ends a marker, and names are limited to 256
 * characters. U+FEFF characters are dropped.
 */
package be.belvino.util.io;

import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

import java.io.EOFException;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public final class ReplacerReader extends FilterReader {
		private static final int	BUFFER_SIZE	= 8 * 1024;
		/**
		 * Filling stops near 2K, leaving about 6K of room for a value that expands from the last
		 * marker read.
		 */
		private static final int	FILL_SIZE	= 2 * 1024;
		private final VariableSet	replacer;
		private final char[]	buffer;
		private int			start;
		/**
		 * Buffered, unread characters lie between start and end.
		 */
		private int			end;
		private boolean		eof			= false;
		/**
		 * Set when start() meets a second '['; the next pass of fill's loop treats that '[' as a
		 * new marker start.
		 */
		private boolean		pendingStart	= false;

		public ReplacerReader(final Reader in, final VariableSet replacer) {
				super(in);
				this.replacer = replacer;
				buffer = new char[BUFFER_SIZE];
		}

		@Override
		public boolean markSupported() {
				return false;
		}

		private int available() {
				return end - start;
		}

		@Override
		public long skip(final long n) throws IOException {
				fill();
				final int size = (int) Math.min(n, available());
				start += size;
				return size + in.skip(n - size);
		}

		@Override
		public void close() throws IOException {
				end = 0;
				start = 0;
				super.close();
		}

		@Override
		public int read() throws IOException {
				fill();
				if (available() == 0)
						return -1;
				return buffer[start++];
		}

		@Override
		public int read(final char[] cs, final int off, final int len) throws IOException {
				fill();
				final int n = available();
				// Returns -1 once nothing is left, even when len is 0.
				if (n == 0)
						return -1;
				else if (len <= 0)
						return 0;
				final int size = len >= n ? n : len;
				System.arraycopy(buffer, start, cs, off, size);
				start += size;
				return size;
		}

		/**
		 * Called after a '['. Returns true when input ended right after it. Each further '[' emits
		 * one '[' and is handled by the next call from fill.
		 */
		private boolean start() throws IOException {
				int by = in.read();
				if (by == -1) {
						// A '[' at the very end of input becomes a literal '['.
						buffer[end++] = '[';
						return true;
				}
				char ch = (char) by;
				if (ch != ':') {
						buffer[end++] = '[';
						if (ch == '[') {
								// For "[[:x]", the first '[' writes '[' and sets this flag. fill
								// then calls start() again, which reads ':' and parses "x".
								pendingStart = true;
								return false;
						}
						buffer[end++] = ch;
						return false;
				}
				final StringBuffer sb = new StringBuffer();
				do {
						// Checked before each read, so a name of 256 characters already fails
						// before its ']' is read.
						if (sb.length() >= 256)
								throw new IOException("more than 256 characters in variable");
						by = in.read();
						if (by == -1)
								throw new EOFException("unexpected EOF in variable");
						ch = (char) by;
						if (ch != ']')
								sb.append(ch);
				} while (ch != ']');
				try {
						final String name = Expression.toString(replacer.get(sb.toString()));
						if ((name != null) && (name.length() > 0)) {
								final char[] cs = name.toCharArray();
								final int len = cs.length;
								// The value must fit in the space left in the buffer.
								if (end + len > BUFFER_SIZE)
										throw new IOException("buffer overflow " + len + " chars");
								System.arraycopy(cs, 0, buffer, end, len);
								end += len;
						}
				} catch (final NoSuchFieldException e) {
						throw new IOException(e.toString());
				}
				return false;
		}

		private void fill() throws IOException {
				// A refill happens only when the buffer is empty, so the unread data can always be
				// moved to the front.
				if (start < end)
						return;
				end = start = 0;
				// The limit is tested only at the top of the loop, so one expansion can push end
				// past FILL_SIZE.
				for (; end < FILL_SIZE && !eof;) {
						if (pendingStart) {
								pendingStart = false;
								if (start())
										eof = true;
								continue;
						}
						final int by = in.read();
						if (by == -1) {
								eof = true;
								break;
						}
						// 65279 is U+FEFF, the byte order mark, and it is skipped wherever it
						// appears.
						if (by == 65279)
							continue;
						final char ch = (char) by;
						if (ch != '[')
								buffer[end++] = ch;
						else if (start())
								eof = true;
				}
		}
}
