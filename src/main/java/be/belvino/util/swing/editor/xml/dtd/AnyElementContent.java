/*
 * Shared instance for the ANY content model: its regex (.*) accepts any child signature, and its
 * wildcard tag "*" is later expanded by DTDElement.contents into every declared element name.
 */
package be.belvino.util.swing.editor.xml.dtd;

import java.util.ArrayList;

final class AnyElementContent extends ElementContent
{
   static final AnyElementContent INSTANCE=new AnyElementContent();
   private AnyElementContent()
   {
   }

   public String toString()
   {
      return "*";
   }

   void regex(StringBuilder buf)
   {
      buf.append("(.*)");
   }

   void tags(ArrayList<String> tags)
   {
      add(tags,"*");
   }
}
