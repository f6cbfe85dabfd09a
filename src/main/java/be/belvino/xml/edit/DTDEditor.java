/*
 * Edits DTD text: the base class loads and saves it under a root element named
 * documentTypeDefinition, and a DTD token marker highlights it.
 */
package be.belvino.xml.edit;

import be.belvino.util.swing.syntax.tokenmarker.DTDTokenMarker;
import be.belvino.util.swing.syntax.tokenmarker.TokenMarker;

import java.awt.Window;

public class DTDEditor
  extends AbstractTextEditor
{

  // ********************************************
  // ******************** CODE ******************
  // ********************************************
  public static final String  ROOT_ELEMENT = "documentTypeDefinition";

  // ********************************************
  // ************** CONSTRUCTORS ****************
  // ********************************************
  /** creation
   **/
  public DTDEditor( Window owner )
  {
    super( owner );
  }

  // ********************************************
  // ******************* CODE *******************
  // ********************************************

  protected TokenMarker getTokenMarker()
  {
    // The base class calls this once per load, when it builds its text area.
    return new DTDTokenMarker();
  }

  protected String getRootElement()
  {
    // getDocumentToSave writes this name as the saved document's root element.
    return ROOT_ELEMENT;
  }
 
}
