/*
 * Tees System.out and System.err, so everything printed still reaches the console and a copy is
 * also kept in one shared in-memory log, returned by getOutput. Each stream's bytes are gathered
 * into lines by a BufferOutputStream. At the end of each line it appends a timestamp, the prefix "
 * out: " or " err: " and the line to the shared buffer. Once the buffer grows past MAX_LENGTH, its
 * oldest part is trimmed. installWrapper acts only on its first call, and getOutput returns null
 * until then.
 */
package be.belvino.util.io;

import be.belvino.util.StringHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public final class StandardOutputWrapper {
		private static final int MAX_LENGTH = 256 * 1024;
		private static StringBuffer output;
		/**
		 * True when the line separator has more than one char, as with "\r\n". linesepchar is the
		 * separator's last char.
		 */
		private static final boolean multichar = StringHelper.CRLF.length() > 1;
		private static final char linesepchar = StringHelper.CRLF.charAt(StringHelper.CRLF.length() - 1);

		public static synchronized void installWrapper() {
				if (output == null) {
						output = new StringBuffer();
						// The console stream is written first, then the buffer.
						System.setOut(new PrintStream(new BiOutputStream(System.out, new BufferOutputStream("out"))));
						System.setErr(new PrintStream(new BiOutputStream(System.err, new BufferOutputStream("err"))));
				}
		}

		public static synchronized boolean isInstalled() {
				return output != null;
		}

		public static synchronized String getOutput() {
				return output == null ? null : output.toString();
		}

		// No instance allowed
		private StandardOutputWrapper() {
		}

		private static class BufferOutputStream extends OutputStream {
				private final String prefix;
				private final StringBuffer sb;

				public BufferOutputStream(final String type) {
						prefix = " " + type + ": ";
						sb = new StringBuffer();
				}

				public void write(final int b) throws IOException {
						// Each byte is cast to a char on its own, so a multi-byte character is
						// stored as several chars.
						sb.append((char) b);
						if (b == linesepchar) {
								// With "\r\n", a '\n' ends the line only when the text before it
								// ends in '\r'. A lone '\n' stays buffered.
								if (multichar && (sb.length() < StringHelper.CRLF.length() || !StringHelper.CRLF.equals(sb.substring(sb.length() - StringHelper.CRLF.length()))))
										return;
								// Locks the shared buffer because the out and err wrappers both
								// append to it.
								synchronized (output) {
										output.append(System.currentTimeMillis()).append(prefix).append(sb);
										if (output.length() > MAX_LENGTH)
												output.delete(0, output.indexOf(StringHelper.CRLF, (MAX_LENGTH / 10)) + StringHelper.CRLF.length());
								}
								sb.setLength(0);
						}
				}
		}

		private static class BiOutputStream extends OutputStream {
				private OutputStream	os1;
				private OutputStream	os2;

				public BiOutputStream(final OutputStream os1, final OutputStream os2) {
						this.os1 = os1;
						this.os2 = os2;
				}

				public void write(final int b) throws IOException {
						os1.write(b);
						os2.write(b);
				}

				public void write(final byte b[]) throws IOException {
						os1.write(b);
						os2.write(b);
				}

				public void write(final byte b[], final int off, final int len) throws IOException {
						os1.write(b, off, len);
						os2.write(b, off, len);
				}

				public void flush() throws IOException {
						os1.flush();
						os2.flush();
				}

				public void close() throws IOException {
						// Both streams are closed even when the first one fails, and the first
						// exception is the one thrown.
						IOException ex1 = null;
						IOException ex2 = null;
						try {
								os1.close();
						} catch (final IOException ex) {
								ex1 = ex;
						}
						try {
								os2.close();
						} catch (final IOException ex) {
								ex2 = ex;
						}
						if (ex1 != null)
								throw ex1;
						if (ex2 != null)
								throw ex2;
				}
		}
}
