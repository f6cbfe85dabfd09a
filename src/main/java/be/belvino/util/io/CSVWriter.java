/*
 * Writes rows of delimited text in which every field, null included, is wrapped in the quote
 * character with embedded quote characters doubled, the form CSVReader parses back. The newline
 * flag decides whether a separator precedes the next field, and newLine ends the row and sets it
 * again.
 */
package be.belvino.util.io;

import be.belvino.util.StringHelper;

import java.io.IOException;
import java.io.Writer;

public class CSVWriter
{
   private Writer csvwrite;
   private char sepchar;
   private char textchar;
   private boolean newline;

   public CSVWriter(Writer csvwrite)
   {
      this(csvwrite, ',', '"');
   }

   public CSVWriter(Writer csvwrite, char sepchar, char textchar)
   {
      this.csvwrite = csvwrite;
      this.sepchar = sepchar;
      this.textchar = textchar;

      newline = true;
   }

   /**
    * Flushes always, but closes the underlying writer only when fermer is true.
    */
   public void close(boolean fermer) throws IOException
   {
      flush();
      if (fermer)
         csvwrite.close();
   }

   public void flush() throws IOException
   {
      csvwrite.flush();
   }

   public void newLine() throws IOException
   {
      csvwrite.write(StringHelper.CRLF);
      newline = true;
   }

   /**
    * Ecriture d'un String.
    */
   public void putField(String sVal) throws IOException
   {
      // The first field of a row gets no separator in front of it.
      if (!newline)
         csvwrite.write(sepchar);
      else
         newline = false;

      csvwrite.write(textchar);

      // A null value is written as an empty quoted field.
      if (sVal != null)
      {
         int index = sVal.indexOf(textchar);
         if (index > -1)
         {
            int nbre = 0;
            // Each pass copies text up to and including one quote character and then writes that
            // character again, so a"b becomes "a""b".
            do
            {
               index = index + 1;
               csvwrite.write(sVal.substring(nbre, index));
               csvwrite.write(textchar);
               nbre = index;
               index = sVal.indexOf(textchar, index);
            }
            while (index > -1);

            csvwrite.write(sVal.substring(nbre));
         }
         else
            csvwrite.write(sVal);
      }

      csvwrite.write(textchar);
   }

   public void putLine(String[] StrTable) throws IOException
   {
      if (StrTable == null)
         throw new NullPointerException("Cannot write a null line to CSV file");
      // An empty array writes only the line end.
      for (int i = 0; i < StrTable.length; i++)
         putField(StrTable[i]);
      newLine();
   }

   /**
    * Ecriture d'un int.
    */
   public void putField(int iVal) throws IOException
   {
      putField(String.valueOf(iVal));
   }

   /**
    * Ecriture d'un char.
    */
   public void putField(char cVal) throws IOException
   {
      // A char equal to the quote character is doubled like any other.
      putField(String.valueOf(cVal));
   }

   /**
    * Ecriture d'un byte.
    */
   public void putField(byte bVal) throws IOException
   {
      putField(String.valueOf(bVal));
   }

   /**
    * Ecriture d'un boolean.
    */
   public void putField(boolean boolVal) throws IOException
   {
      putField(String.valueOf(boolVal));
   }

   /**
    * Ecriture d'un short.
    */
   public void putField(short shVal) throws IOException
   {
      putField(String.valueOf(shVal));
   }

   /**
    * Ecriture d'un long.
    */
   public void putField(long lgVal) throws IOException
   {
      putField(String.valueOf(lgVal));
   }

   /**
    * Ecriture d'un float.
    */
   public void putField(float fVal) throws IOException
   {
      putField(String.valueOf(fVal));
   }

   /**
    * Ecriture d'un double.
    */
   public void putField(double dbVal) throws IOException
   {
      putField(String.valueOf(dbVal));
   }

   /**
    * Ecriture d'un objet.
    */
   public void putField(Object obVal) throws IOException
   {
      // A null object takes the String overload with null, giving an empty quoted field; other
      // objects go through String.valueOf.
      putField(obVal == null ? null : String.valueOf(obVal));
   }
}
