/*
 * Collapses each run of whitespace into one space, drops whitespace at the very start, and keeps
 * up to 2048 chars in a buffer before passing them on. Both bulk writes go through the single-char
 * write.
 */
package be.belvino.util.io;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

public class WhitespaceRemoverWriter extends FilterWriter {

  /**
   * Starts true, so leading whitespace is dropped. Example: "  a \t\n b" becomes "a b".
   */
  private boolean space = true;
  private char buffer[] = new char[2048];
  private int size = 0;

  public WhitespaceRemoverWriter(Writer out) {
    super(out);
  }

  public void write(char[] array, int offset, int len) throws IOException {
    for (int i = 0; i < len; i++) {
      write(array[offset + i]);
    }
  }

  public void write(String array, int offset, int len) throws IOException {
    for (int i = 0; i < len; i++) {
      write(array.charAt(offset + i));
    }
  }

  public void write(int c) throws IOException {
    if (!Character.isWhitespace((char) c)) {
      // No whitespace, copy-through
      buffer[size++] = (char) c;
      space = false;
    } else if (space) {
      // Consecutive whitespace is dropped
      return;
    } else {
      // Whitespace is always a space
      buffer[size++] = ' ';
      space = true;
    }
    // Check for full buffer
    if (size == buffer.length) {
      internalFlush();
    }
  }

  private void internalFlush() throws IOException {
    if (size > 0) {
      out.write(buffer, 0, size);
      size = 0;
    }
  }

  public void flush() throws IOException {
    internalFlush();
    out.flush();
  }

  /**
   * Buffered chars are pushed out before the wrapped writer closes, and the close still runs if
   * that push throws.
   */
  public void close() throws IOException {
    try {
      internalFlush();
    } finally {
      super.close();
    }
  }

}
