package be.belvino.util.swing.editor.xml.dtd;

/**
 * Inherits the empty create, so skeletons leave content that may be absent out.
 */
final class StarElementContent extends OperatorElementContent
{
   StarElementContent(ElementContent content)
   {
      super(content,'*');
   }

   public String toString()
   {
      return content.toString()+"*";
   }
}
