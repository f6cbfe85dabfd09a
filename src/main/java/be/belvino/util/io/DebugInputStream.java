/*
 * Echoes every byte read through the wrapped stream to a PrintStream and counts them, printing the
 * stream on creation and the total on close.
 */
package be.belvino.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class DebugInputStream extends FilterInputStream
{
   final private PrintStream debug;
   private int total;
   public DebugInputStream(InputStream in, PrintStream debug)
   {
      super(in);
      this.debug = debug;
      debug.println("debug "+in);
   }

   @Override
   public boolean markSupported()
   {
      // Reporting no mark support keeps callers from re-reading bytes, which would be echoed and
      // counted again.
      return false;
   }
   
   @Override
   public int read() throws IOException
   {
      int b = super.read();
      if (b != -1)
      {
         debug.print((char)b);
         total++;
      }
      return b;
   }
   
   
   @Override
   public int read(byte[] buffer, int offset, int length) throws IOException
   {
      int size = super.read(buffer, offset, length);
      if (size > 0)
      {
         // Bulk reads are decoded as UTF-8, while single bytes print as one char each.
         debug.print(new String(buffer, offset, size, "UTF-8"));
         total+=size;
      }
      return size;
   }

   @Override
   public void close() throws IOException
   {
      debug.println("close "+in+" total size "+total);
      super.close();
   }
}
