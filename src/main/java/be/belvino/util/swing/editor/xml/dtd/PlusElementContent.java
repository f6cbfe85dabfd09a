/*
 * One-or-more particle: its regex is (R+), its text form appends "+", and a skeleton writes the
 * inner content once, the fewest the operator allows.
 */
package be.belvino.util.swing.editor.xml.dtd;

final class PlusElementContent extends OperatorElementContent
{
   PlusElementContent(ElementContent content)
   {
      super(content,'+');
   }

   public String toString()
   {
      return content.toString()+"+";
   }

   String create(DTD dtd,String left)
   {
      return content.create(dtd,left);
   }
}
