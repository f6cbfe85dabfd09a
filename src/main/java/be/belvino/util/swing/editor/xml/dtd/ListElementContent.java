/*
 * Base for choice and sequence groups: keeps member particles in declaration order and gathers
 * their allowed tags by asking each in turn.
 */
package be.belvino.util.swing.editor.xml.dtd;

import java.util.ArrayList;

abstract class ListElementContent extends ElementContent
{
   ElementContent contents[];

   ListElementContent(ArrayList<ElementContent> list)
   {
      contents=new ElementContent[list.size()];
      list.toArray(contents);
   }

   final void tags(ArrayList<String> array)
   {
      int i,l=contents.length;
      for(i=0;i<l;i++)
      {
         contents[i].tags(array);
      }
   }
}
