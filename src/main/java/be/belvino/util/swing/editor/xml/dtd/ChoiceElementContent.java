/*
 * Choice content of a DTD, which renders itself as declaration text, as a regex alternation and as
 * a skeleton.
 */
package be.belvino.util.swing.editor.xml.dtd;

import java.util.ArrayList;

/**
 * "(a|b)": one of the members. A skeleton holds the first member.
 */
final class ChoiceElementContent extends ListElementContent
{
   ChoiceElementContent(ArrayList<ElementContent> list)
   {
      super(list);
   }

   public String toString()
   {
      StringBuilder b=new StringBuilder("(");
      for(int i=0;i<contents.length;i++)
      {
         if(i>0)
            b.append('|');
         b.append(contents[i].toString());
      }
      return b.append(')').toString();
   }

   /**
    * Each member writes its own group, separated by '|' and wrapped in one outer group, so a
    * following operator applies to the whole choice.
    */
   void regex(StringBuilder buf)
   {
      buf.append('(');
      for(int i=0;i<contents.length;i++)
      {
         if(i>0)
            buf.append('|');
         contents[i].regex(buf);
      }
      buf.append(')');
   }

   String create(DTD dtd,String left)
   {
      // An empty choice writes nothing. Otherwise only the first member's skeleton is written,
      // with the same left prefix.
      return contents.length==0?"":contents[0].create(dtd,left);
   }
}
