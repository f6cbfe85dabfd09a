/*
 * Pairs a node object with an error message, both fixed at construction.
 */
package be.belvino.util.swing.editor.xml.dtd;

public final class DTDError
{
   public final Object jdom;
   public final String error;
   DTDError(Object jdom,String error)
   {
      this.jdom=jdom;
      this.error=error;
   }
}
