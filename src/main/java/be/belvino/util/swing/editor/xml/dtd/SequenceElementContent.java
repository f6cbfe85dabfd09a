/*
 * Sequence content of a DTD, which renders itself as comma-separated declaration text, as a regex
 * concatenation and as a skeleton.
 */
package be.belvino.util.swing.editor.xml.dtd;

import java.util.ArrayList;

/**
 * "(a,b)": every member in order. A skeleton holds each member's skeleton.
 */
final class SequenceElementContent extends ListElementContent
{
   SequenceElementContent(ArrayList<ElementContent> list)
   {
      super(list);
   }

   public String toString()
   {
      StringBuilder b=new StringBuilder("(");
      for(int i=0;i<contents.length;i++)
      {
         if(i>0)
            b.append(',');
         b.append(contents[i].toString());
      }
      return b.append(')').toString();
   }

   void regex(StringBuilder buf)
   {
      // Members' groups follow each other with no separator, so the regex matches them only in
      // this order. The outer group lets an operator repeat the whole sequence.
      buf.append('(');
      for(int i=0;i<contents.length;i++)
         contents[i].regex(buf);
      buf.append(')');
   }

   String create(DTD dtd,String left)
   {
      StringBuilder b=new StringBuilder();
      // Each member's skeleton is appended with the same left prefix. An empty sequence gives the
      // empty string.
      for(int i=0;i<contents.length;i++)
         b.append(contents[i].create(dtd,left));
      return b.toString();
   }
}
