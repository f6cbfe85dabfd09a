/*
 * Passes reads through to a wrapped stream but ignores close, leaving it open.
 */
package be.belvino.util.io;

import java.io.FilterInputStream;
import java.io.InputStream;

public class NoCloseInputStream extends FilterInputStream {
		public NoCloseInputStream(final InputStream is) {
				super(is);
		}

		@Override
		public void close() {
		}
}
