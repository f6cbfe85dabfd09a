/*
 * Wraps a connection's input so that a request body can be read without running past its declared
 * length. A non-negative remaining count caps every read and makes the stream report end of data
 * once it reaches zero, while a negative count passes each call straight through to the wrapped
 * stream. Closing only marks this wrapper closed and leaves the wrapped stream open.
 */
package be.belvino.server.http;

import java.io.IOException;
import java.io.InputStream;

final class RequestInputStream extends InputStream {
   private final InputStream input;
   private int remaining;
   private boolean closed;

   RequestInputStream(InputStream input, int remaining) {
      this.input = input;
      this.remaining = remaining;
   }

   @Override
   public int available() throws IOException {
      if (this.closed)
         throw new IOException("stream closed");
      if (this.remaining < 0)
         return this.input.available();
      if (this.remaining == 0)
         return 0;
      return Math.min(this.remaining, this.input.available());
   }

   @Override
   public int read() throws IOException {
      if (this.closed)
         throw new IOException("stream closed");
      if (this.remaining < 0)
         return this.input.read();
      if (this.remaining == 0)
         return -1;
      this.remaining--;
      return this.input.read();
   }

   @Override
   public int read(byte buffer[], int off, int len) throws IOException {
      if (this.closed)
         throw new IOException("stream closed");
      if (this.remaining < 0)
         return this.input.read(buffer, off, len);
      if (this.remaining == 0)
         return -1;
      // Clamping len to the remaining count keeps a bulk read from consuming bytes that follow the
      // body; e.g. with 10 bytes remaining and len 4096, only 10 are requested.
      int n = this.input.read(buffer, off, Math.min(len, this.remaining));
      if (n > 0)
         this.remaining -= n;
      return n;
   }

   @Override
   public void close() throws IOException {
      this.closed = true;
   }
}
