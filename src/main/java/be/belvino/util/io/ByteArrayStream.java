/*
 * Collects bytes in memory and exposes the internal buffer itself, so getInputStream reads back
 * the current size() bytes without copying them.
 */
package be.belvino.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ByteArrayStream extends ByteArrayOutputStream
{
   public ByteArrayStream()
   {
      this(4096);
   }
   
   public ByteArrayStream(int initialSize)
   {
      super(initialSize);
   }
   
   public byte[] getSharedArray()
   {
      return buf;
   }
   
   public ByteArrayInputStream getInputStream()
   {
      return new ByteArrayInputStream(getSharedArray(), 0, size());
   }
}
