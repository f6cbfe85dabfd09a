/*
 * Shared instance for #PCDATA: its regex accepts zero or more "<#TEXT>" markers from verify's
 * signature, and it reports "#PCDATA" as its tag.
 */
package be.belvino.util.swing.editor.xml.dtd;

import java.util.ArrayList;

final class MixedElementContent extends ElementContent
{
   static final MixedElementContent INSTANCE=new MixedElementContent();
   private MixedElementContent()
   {
   }

   public String toString()
   {
      return "{text}";
   }

   public void regex(StringBuilder buf)
   {
      buf.append("(<#TEXT>)*");
   }

   void tags(ArrayList<String> tags)
   {
      add(tags,"#PCDATA");
   }
}
