/*
 * Parses delimited text one field at a time with a state machine that handles quoted sections,
 * doubled quote characters and CR LF or LF row ends. nextField does the parsing; readLine collects
 * a whole row, nextLine skips to the next row, and the typed next methods parse single fields.
 * After a row end, nextField returns null until nextLine clears endofline.
 */
package be.belvino.util.io;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class CSVReader
{
   private final Reader csvread;

   private final ArrayList<String> fields;
   
   private final char sepchar;
   private final char textchar;

   private boolean endofline;
   private boolean endofinput;

   private int state;
   
   public CSVReader(Reader csvread)
   {
      this(csvread, ',', '"');
   }
   
   public CSVReader(Reader csvread, char sepchar, char textchar)
   {
      fields = new ArrayList<String>();
      this.csvread = csvread;
      this.sepchar = sepchar;   
      this.textchar = textchar;
      endofline = false;
      endofinput = false;
   }

   private static final int NORMAL = 0;
   private static final int PROTECTED = 1;
   private static final int CR = 2;
   private static final int TC = 3;

   public void close(boolean fermer) throws IOException
   {
      if (fermer) csvread.close();
   }

   public String nextField() throws IOException
   {
      StringBuffer field = new StringBuffer();
      StringBuffer space = new StringBuffer();
      String result = null;
      
      // Once a row end is reached, every further call returns null until nextLine resets
      // endofline.
      if (endofline || endofinput) return null;

      int lu = csvread.read();
      
      if (lu == -1)
      {
         endofline = true;
         endofinput = true;
         return null;
      }
      
      // The loop stops on -2 when the field is complete, or on -1 at end of input; a continue
      // reprocesses the current character without reading another one.
      while (lu > -1)
      {
         switch (state)
         {
            case NORMAL:

               if (lu == sepchar)
               {
                  lu = -2;
               }
               else if (lu == 0x20 || lu == 0x09)
               {
                  // Leading blanks are dropped and inner blanks wait in space, so blanks before a
                  // separator or line end are dropped as well.
                  if (field.length() > 0) space.append((char)lu);
               }
               else if (lu == 0x0D)
                  state = CR;
               else if (lu == 0x0A)
               {
                  lu = -2;
                  endofline = true;
               }
               else if (lu == textchar)
               {
                  if (space.length() > 0)
                  {
                     field.append(space);
                     space.setLength(0);
                  }
                  state = PROTECTED;
               }
               else
               {
                  if (space.length() > 0)
                  {
                     field.append(space);
                     space.setLength(0);
                  }
                  field.append((char)lu);
               }

               break;
            case PROTECTED:
               if (lu == textchar)
                  state = TC;
               else
                  field.append((char)lu);
               break;

            // A CR followed by LF is left for NORMAL to end the row; a lone CR is kept in the
            // field as a carriage return.
            case CR:
               if (lu != 0x0A) field.append('\r');
               state = NORMAL;
               continue;

            // A second quote character right after one inside a quoted section is an escaped
            // quote; anything else closes the section and is handled again in NORMAL. Example: a,
            // "b""c" ,d gives the fields a, b"c and d.
            case TC:
               if (lu == textchar)
               {
                  field.append(textchar);
                  state = PROTECTED;
               }
               else
               {
                  state = NORMAL;
                  continue;
               }
         }
         if (lu != -2) lu = csvread.read();
      }
      // Input ended inside a field: that field is still returned, and the next call gives null.
      if (lu == -1) endofline = endofinput = true;

      result = field.toString();
      
      return result;
   }

   public boolean nextLine() throws IOException
   {
      if (endofinput) return false;

      if (!endofline)
         while (nextField() != null);

      // Clears the row-end flag so the next row can be read, unless input is finished.
      endofline = endofinput;
      return !endofinput;
   }

   public boolean isEndOfLine()
   {
      return endofline;
   }

   public boolean isEndOfInput()
   {
      return endofinput;
   }

   public String[] readLine() throws IOException
   {
      return readLine(null);
   }

   public String[] readLine(String[] data) throws IOException
   {
      String[] results = null;
      if (endofinput)
         return null;
      fields.clear();

      while (!endofline)
         fields.add(nextField());

      nextLine();

      int size = fields.size();
      // A null first field means input ended before this row began, so there is no row to return.
      if (endofinput && (size == 0 || fields.get(0) == null))
         return null;

      // The caller's array is reused only when its length matches the field count.
      if (data == null || data.length != size)
         data = new String[size];
      results = fields.toArray(data);

      return results;
   }
   
   /**
    * Renvoie un String.
    */
   public String nextString() throws IOException
   {
      return nextField();
   }

   /**
    * Renvoie un int.
    */
   public int nextInt() throws IOException
   {
      // At a row end nextField returns null, which Integer.parseInt rejects with
      // NumberFormatException.
      return Integer.parseInt(nextField());
   }

   /**
    * Renvoie un long.
    */
   public long nextLong() throws IOException
   {
      return Long.parseLong(nextField());
   }

   /**
    * Renvoie un short.
    */
   public short nextShort() throws IOException
   {
      return Short.parseShort(nextField());
   }

   /**
    * Renvoie un float.
    */
   public float nextFloat() throws IOException
   {
      return Float.parseFloat(nextField());
   }

   /**
    * Renvoie un double.
    */
   public double nextDouble() throws IOException
   {
      return Double.parseDouble(nextField());
   }

   /**
    * Renvoie un boolean.
    */
   public boolean nextBoolean() throws IOException
   {
      // A null or unrecognized field yields false rather than an error.
      return Boolean.valueOf(nextField()).booleanValue();
   }

   /**
    * Renvoie un char.
    */
   public char nextChar() throws IOException
   {
      return nextField().charAt(0);
   }

   /**
    * Renvoie un byte.
    */
   public byte nextByte() throws IOException
   {
      return Byte.parseByte(nextField());
   }
}
