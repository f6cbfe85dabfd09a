/*
 * Reads values of 1 to 32 bits from a byte stream, most significant bit first, carrying the
 * leftover bits of each byte into the next call.
 */
package be.belvino.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class BitInputStream
{
   private final InputStream input;
   private final static int[] MASKS = new int[32];
   static
   {
      for (int numbits = 0, mask = 0; numbits < 32; numbits++)
      {
         mask = (mask << 1) | 1;
         MASKS[numbits] = mask;
      }
   }

   public BitInputStream(InputStream input)
   {
      this.input = input;
   }
   
   private long buffer;
   private int size;
   /**
    * @param bits nombre de bits (1<=bits<=32)
    */
   public int read(int bits) throws IOException
   {
      if (bits < 1 || bits > 32) throw new IllegalArgumentException("bits : " + bits);
      
      while (size < bits)
      {
         int b = input.read();
         if (b == -1 ) throw new EOFException();
         buffer = (buffer<<8)|(b&0xff);
         size+=8;
      }
      // Example: read(3) on byte 0xB4 leaves size 5 and returns 0xB4>>5 = 5; a following read(5)
      // then returns the low five bits, 20.
      size -=bits;
      long value = size > 0 ? (buffer >> size) : buffer;
      return (int)(value) & MASKS[bits-1];
   }
}
