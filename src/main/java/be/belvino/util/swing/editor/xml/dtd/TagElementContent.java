package be.belvino.util.swing.editor.xml.dtd;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A child element by name. Its regex is the group "(<name>)", the name quoted, so an operator
 * applied to it repeats the whole tag.
 */
final class TagElementContent extends ElementContent
{
   final String tag;

   TagElementContent(String tag)
   {
      this.tag=tag;
   }

   public String toString()
   {
      return tag;
   }

   void regex(StringBuilder buf)
   {
      buf.append("(<").append(Pattern.quote(tag)).append(">)");
   }

   void tags(ArrayList<String> tags)
   {
      add(tags,tag);
   }

   /**
    * The skeleton of the declared element; an undeclared one is written empty.
    */
   String create(DTD dtd,String left)
   {
      DTDElement el=dtd.get(tag);
      if(el==null)
         return left+"<"+tag+"/>\n";
      return el.create(left);
   }
}
