/*
 * Shared instance for EMPTY: it adds nothing to the regex, so only an empty child signature
 * matches, and it lists no tags.
 */
package be.belvino.util.swing.editor.xml.dtd;

import java.util.ArrayList;

final class EmptyElementContent extends ElementContent
{
   static final EmptyElementContent INSTANCE=new EmptyElementContent();
   private EmptyElementContent()
   {
   }

   public String toString()
   {
      return "{empty}";
   }

   public void regex(StringBuilder buf)
   {
   }

   void tags(ArrayList<String> tags)
   {
   }
}
