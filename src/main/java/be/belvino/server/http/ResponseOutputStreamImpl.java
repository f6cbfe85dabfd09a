/*
 * Buffers a response body in a fixed block of Server.BUFFER bytes and sends it to the client's
 * output stream, writing the status line and headers stored on the Client ahead of the first
 * flushed bytes. Writes fill the block and flush it whenever it becomes full. Once the headers
 * have gone out, responseHeaders is set to null, which keeps them from being repeated and tells
 * close() that the length can no longer be added. Text from print is encoded with the client's
 * encoding, while the header block uses ISO-8859-1.
 */
package be.belvino.server.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

final class ResponseOutputStreamImpl extends ResponseOutputStream {
   private static final byte[] VERSION = { 'H', 'T', 'T', 'P', '/', '1', '.', '1' };
   private static final byte[] SEP = { ':', ' ' };
   private static final byte[] CRLF = { '\r', '\n' };

   private final Client client;
   private final byte[] buffer;
   /**
    * Number of body bytes held in buffer and not yet sent.
    */
   private int size = 0;

   private boolean closed = false;

   ResponseOutputStreamImpl(Client client) {
      this.client = client;
      this.buffer = new byte[Server.BUFFER];
   }

   @Override
   public void write(int b) throws IOException {
      if (this.closed)
         throw new IOException("stream closed");
      // Flushing as soon as the block fills keeps size below buffer.length between calls, so the
      // next store cannot overrun it.
      this.buffer[this.size++] = (byte) b;
      if (this.size == this.buffer.length)
         this.flush();
   }

   @Override
   public void write(byte b[], int off, int len) throws IOException {
      if (this.closed)
         throw new IOException("stream closed");
      int total = 0;
      while (total < len) {
         // Each pass copies at most the free space left in the block; e.g. with 4000 of 4096 bytes
         // buffered, a 500-byte write puts 96 bytes in, flushes, then adds the other 404.
         int n = Math.min(len - total, this.buffer.length - this.size);
         System.arraycopy(b, off + total, this.buffer, this.size, n);
         this.size += n;
         if (this.size == this.buffer.length)
            this.flush();
         total += n;
      }
   }

   private static byte[] getBytes(String s) throws UnsupportedEncodingException {
      return s.getBytes("ISO-8859-1");
   }

   @Override
   public void flush() throws IOException {
      if (this.closed)
         throw new IOException("stream closed");

      // A non-null map means the header block has not been sent yet; an empty map sends no header
      // lines but is still marked as sent.
      if (this.client.responseHeaders != null) {
         if (!this.client.responseHeaders.isEmpty()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream(1024);
            data.write(VERSION);
            data.write(' ');
            data.write(getBytes(String.valueOf(this.client.status)));
            data.write(' ');
            data.write(getBytes(this.client.message));
            data.write(CRLF);
            for (Map.Entry entry : (Set<Map.Entry>) this.client.responseHeaders.entrySet()) {
               String key = (String) entry.getKey();
               String value = (String) entry.getValue();
               // A Content-Type without a charset gets the client's encoding appended, matching
               // how print encodes text.
               if (key.equalsIgnoreCase("Content-Type") && value.toLowerCase().indexOf("charset") < 0)
                  value += "; charset=" + this.client.encoding;
               data.write(getBytes(key));
               data.write(SEP);
               data.write(getBytes(value));
               data.write(CRLF);
            }
            data.write(CRLF);
            data.writeTo(this.client.output);
            // In debug mode the header block is also echoed to standard output.
            if (this.client.server.debug)
               data.writeTo(System.out);
         }
         this.client.responseHeaders = null;
      }
      if (this.size != 0) {
         this.client.output.write(this.buffer, 0, this.size);
         this.size = 0;
      }
      this.client.output.flush();
   }

   /**
    * Drops buffered body bytes that were not flushed; headers already sent are unaffected.
    */
   void reset() {
      this.size = 0;
   }

   @Override
   public void close() throws IOException {
      if (this.closed) {
         return;
      }
      // While headers are still pending, nothing of the body has been sent, so the buffered size
      // is the whole body length.
      if (this.client.responseHeaders != null && !this.client.responseHeaders.containsKey("Content-Length"))
         this.client.responseHeaders.put("Content-Length", String.valueOf(this.size));
      flush();
      // Set only after flush, because flush throws once the stream is closed.
      this.closed = true;
   }

   @Override
   public void print(boolean v) throws IOException {
      this.print(String.valueOf(v));
   }

   @Override
   public void print(char v) throws IOException {
      this.print(String.valueOf(v));
   }

   @Override
   public void print(double v) throws IOException {
      this.print(String.valueOf(v));
   }

   @Override
   public void print(float v) throws IOException {
      this.print(String.valueOf(v));
   }

   @Override
   public void print(int v) throws IOException {
      this.print(String.valueOf(v));
   }

   @Override
   public void print(long v) throws IOException {
      this.print(String.valueOf(v));
   }

   @Override
   public void print(Object v) throws IOException {
      // Every print overload ends here, so all text uses the client's encoding rather than the
      // ISO-8859-1 used for headers.
      this.write(String.valueOf(v).getBytes(this.client.encoding));
   }

   @Override
   public void println() throws IOException {
      this.write(CRLF);
   }

   @Override
   public void println(boolean v) throws IOException {
      this.print(v);
      this.println();
   }

   @Override
   public void println(char v) throws IOException {
      this.print(v);
      this.println();
   }

   @Override
   public void println(double v) throws IOException {
      this.print(v);
      this.println();
   }

   @Override
   public void println(float v) throws IOException {
      this.print(v);
      this.println();
   }

   @Override
   public void println(int v) throws IOException {
      this.print(v);
      this.println();
   }

   @Override
   public void println(long v) throws IOException {
      this.print(v);
      this.println();
   }

   @Override
   public void println(Object v) throws IOException {
      this.print(v);
      this.println();
   }
}
