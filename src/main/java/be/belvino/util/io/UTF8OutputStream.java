/*
 * Decodes UTF-8 bytes written to it back into chars on a Writer. The state field records how far
 * into a one-, two- or three-byte sequence the stream is. Four-byte sequences and stray
 * continuation bytes throw. Flush, close and check throw while a sequence is unfinished.
 */
package be.belvino.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class UTF8OutputStream extends OutputStream {

  private Writer out;
  private int state;
  private int b1;
  private int b2;
  private int b3;

  public UTF8OutputStream(Writer out) {
    this.out = out;
  }

  /**
   * Only the low eight bits of b count. Example: 0xC3 stores b1 = 3 and waits; 0xA9 then writes (3
   * << 6) | 0x29 = 0xE9.
   */
  public void write(int b) throws IOException {
    b &= 0xff;
    switch (state) {
      case 0: // start
        if ((b & 0x80) == 0) { // 1 byte, U+0000 U+007F, 0xxxxxxx
          out.write(b);
        } else if ((b & 0xe0) == 0xc0) { // 2 bytes, U+0080 U+07FF, 110xxxxx 10xxxxxx
          b1 = b & 0x1f;
          state = 1;
        } else if ((b & 0xf0) == 0xe0) { // 3 bytes, U+0800 U+FFFF, 1110xxxx 10xxxxxx 10xxxxxx
          b1 = b & 0x0f;
          state = 2;
        } else {
          throw new IOException("not UTF-8");
        }
        break;
      case 1: // end of 2 bytes sequence
        if ((b & 0xc0) == 0x80) {
          b2 = b & 0x3f;
          out.write((b1 << 6) | b2);
          state = 0;
        } else {
          throw new IOException("not UTF-8");
        }
        break;
      case 2: // middle of 3 bytes sequence
        if ((b & 0xc0) == 0x80) {
          b2 = b & 0x3f;
          state = 3;
        } else {
          throw new IOException("not UTF-8");
        }
        break;
      case 3: // end of 3 bytes sequence
        if ((b & 0xc0) == 0x80) {
          b3 = b & 0x3f;
          out.write((b1 << 12) | (b2 << 6) | b3);
          state = 0;
        } else {
          throw new IOException("not UTF-8");
        }
        break;
    }
  }

  /**
   * Lets a caller that does not close the stream confirm that the last sequence was complete.
   */
  public void check() throws IOException {
    if (state != 0) {
      throw new IOException("not UTF-8");
    }
  }

  public void flush() throws IOException {
    check();
    out.flush();
  }

  public void close() throws IOException {
    check();
    out.close();
  }

}
