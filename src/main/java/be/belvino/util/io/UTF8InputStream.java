/*
 * Encodes each value read from the wrapped stream as UTF-8. The lead byte is returned at once and
 * the continuation bytes are parked in a small buffer, which later reads drain before reading
 * again. Values above 0xFFFF throw.
 */
package be.belvino.util.io;

import java.io.IOException;
import java.io.InputStream;

public final class UTF8InputStream extends InputStream {

  private final InputStream input;
  private final StringBuffer buffer;
  private int count;

  public UTF8InputStream(InputStream input) {
    this.input = input;
    this.buffer = new StringBuffer(4);
  }

  public int getCount() {
    return count;
  }

  public int read() throws IOException {
    int c;
    int l;
    l = buffer.length();
    if (l > 0) {
      // Takes the last byte appended. They are appended low-first, so they come out high-first.
      // Example: 0xE9 returns 0xC3, and the next read returns 0xA9.
      c = buffer.charAt(--l);
      buffer.setLength(l);
    } else {
      c = input.read();
      // Counts reads of the wrapped stream, including the read that returns end of stream.
      count++;
      if (c > 0x7f) {
        if (c <= 0x7ff) {
          buffer.append((char) (0x80 | (c & 0x3f)));
          c = 0xc0 | ((c >>> 6) & 0x1f);
        } else if (c <= 0xffff) {
          buffer.append((char) (0x80 | (c & 0x3f)));
          l = c >>> 6;
          buffer.append((char) (0x80 | (l & 0x3f)));
          c = 0xe0 | ((l >>> 6) & 0xf);
        } else {
          throw new IOException("not UTF-8: 0x" + Integer.toHexString(c));
        }
      }
    }
    return c;
  }

  public void close() throws IOException {
    buffer.setLength(0);
    input.close();
  }

}
