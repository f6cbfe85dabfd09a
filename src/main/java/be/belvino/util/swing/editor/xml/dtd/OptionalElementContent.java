/*
 * Zero-or-one particle: its regex is (R?) and its text form appends "?".
 */
package be.belvino.util.swing.editor.xml.dtd;

final class OptionalElementContent extends OperatorElementContent
{
   OptionalElementContent(ElementContent content)
   {
      super(content,'?');
   }

   public String toString()
   {
      return content.toString()+"?";
   }
}
