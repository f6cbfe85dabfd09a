/*
 * Copies bytes to the wrapped stream and replaces each "[:name]" marker with the variable's value.
 * A state machine drives this: state 0 copies, state 1 follows a '[', and state 2 collects the
 * name. Inner brackets are counted, so "[:a[1]]" yields the name "a[1]". The name is decoded as
 * UTF-8, and the value is written with the platform default charset.
 */
package be.belvino.util.io;

import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ReplacerOutputStream extends FilterOutputStream {
		private final VariableSet		replacer;
		private ByteArrayOutputStream	buffer	= new ByteArrayOutputStream(128);
		private int				state		= 0;
		/**
		 * Holds the number of '[' still open inside the current name.
		 */
		private int				count		= 0;

		public ReplacerOutputStream(final OutputStream os, final VariableSet replacer) {
				super(os);
				this.replacer = replacer;
		}

		@Override
		public void write(final int by) throws IOException {
				switch (state) {
						case 0:
								if (by == '[')
										state = 1;
								else
										out.write(by);
								break;
						case 1:
								if (by == ':') {
										state = 2;
										buffer.reset();
										count = 0;
								} else {
										out.write('[');
										// With "[[", one '[' is written and the state stays 1, so
										// the second '[' can still start a marker.
										if (by == '[')
												break;
										state = 0;
										out.write(by);
								}
								break;
						case 2:
						// For "[:a[1]]", the inner '[' raises count to 1, the first ']' lowers it
						// to 0 and is kept, and the second ']' lowers it to -1 and ends the
						// marker.
						if (by != ']') {
							buffer.write(by);
							if (by == '[')
								++count;
						} else if (--count >= 0)
							buffer.write(by);
						else {
							final int length = buffer.size();
							// An empty marker "[:]" writes nothing.
							if (length > 0) {
								final byte[] bytes = buffer.toByteArray();
								buffer.reset();
								try {
									final String expression = new String(bytes, 0, length, StandardCharsets.UTF_8);
									final String name = Expression.toString(replacer.get(expression));
									// A null or empty value writes nothing.
									if ((name != null) && (name.length() > 0))
										out.write(name.getBytes());
								} catch (final NoSuchFieldException e) {
									throw new IOException(e.toString());
								}
							}
							state = 0;
						}
								break;
						default:
								throw new IllegalStateException("state=" + state);
				}
		}

		@Override
		public void close() throws IOException {
				// On close, an unfinished marker is written out as the literal text read so far.
				if (state == 1)
						out.write('[');
				if (state == 2) {
						out.write('[');
						out.write(':');
						if (buffer.size() > 0)
								buffer.writeTo(out);
				}
				super.close();
		}
}
