/*
 * Base node of the content-model tree DTD builds: each node prints itself, writes its part of the
 * child-signature regex and adds the tags it allows.
 */
package be.belvino.util.swing.editor.xml.dtd;

import java.util.ArrayList;

abstract class ElementContent
{
   public abstract String toString();

   abstract void regex(StringBuilder buf);

   abstract void tags(ArrayList<String> tags);

   final void add(ArrayList<String> tags,String t)
   {
      if(!tags.contains(t))
         tags.add(t);
   }

   /**
    * By default a node adds nothing to a skeleton.
    */
   String create(DTD dtd,String left)
   {
      return "";
   }
}
