package be.belvino.util.io;

import be.belvino.util.JDomHelper;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Text;

/**
 * Reads the text nodes of a JDOM document in document order, each followed by one space.
 */
public class DocumentTextReader extends Reader
{
   private final Iterator<Text> iterator;
   private final StringBuilder buffer = new StringBuilder();
   
   @SuppressWarnings("unchecked")
   public DocumentTextReader(Document document)
   {
      iterator = document.getDescendants(JDomHelper.FILTER_TEXT);
   }
   
   // Rem :
   // Ultra crade pour les performances, il faudrait mieux utiliser
   // un InputStreamReader et un array de String pour éviter la recopie
   // si les textes sont plus grand que "len".
   @Override
   public int read(char[] cbuf, int off, int len) throws IOException
   {
      // A zero length returns 0 without consuming any text.
      if (len <= 0) return len;
      
      if (buffer.length() == 0)
      {
         if (iterator.hasNext())
         {
            // A text longer than len stays buffered and is returned over several calls.
            buffer.append(iterator.next().getText()).append(' ');
         }
         else
         {
            // -1 comes only when the buffer is empty and no text nodes remain; an empty text node
            // still yields one space.
            return -1;
         }
      }
      
      int max = Math.min(len, buffer.length());
      buffer.getChars(0, max, cbuf, off);
      buffer.delete(0, max);
      return max;
   }

   @Override
   public void close() throws IOException
   {
      // rien faire
   }
}
