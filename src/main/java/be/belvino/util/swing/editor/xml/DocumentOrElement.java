/*
 * Shared base of Document and Element that can strip comment delimiters from the highlighted text
 * across its subtree, returning how many characters it removed.
 */
package be.belvino.util.swing.editor.xml;

import javax.swing.text.BadLocationException;

abstract class DocumentOrElement extends Parent
{
//===============================================================================================


 DocumentOrElement(Structure structure,Parent parent,int start,int end,String error)
 {
  super(structure,parent,start,end,error);
 }

//===============================================================================================

 final int removeComments()throws BadLocationException
 {
  // A running total of removed characters, used to shift later offsets left. Example: a comment
  // spanning 10 to 20 removes 4 characters at 10; its end then sits at 20-4, so 3 characters are
  // removed at 20-3-4=13. Contents must be processed front to back.
  int comments=0;

  for (Content content : list)
  {
   // Nested elements report what they removed, so that count shifts every later content in this
   // list.
   if (content instanceof Element)comments=comments+((Element)content).removeComments();
   else if (content instanceof Comment)
   {
    structure.highlight.remove(content.start-comments,4);
    comments=comments+4;
    structure.highlight.remove(content.end-3-comments,3);
    comments=comments+3;
   }
  }

  return comments;
 }

//===============================================================================================
}
