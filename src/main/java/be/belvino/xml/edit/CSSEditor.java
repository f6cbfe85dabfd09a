/*
 * Edits CSS text: the base class loads and saves it under a root element named
 * cascadingStyleSheet, and a CSS token marker highlights it.
 */
package be.belvino.xml.edit;

import be.belvino.util.swing.syntax.tokenmarker.CSSTokenMarker;
import be.belvino.util.swing.syntax.tokenmarker.TokenMarker;

import java.awt.Window;

public class CSSEditor
  extends AbstractTextEditor
{
  // ********************************************
  // ******************** CODE ******************
  // ********************************************
  public static final String  ROOT_ELEMENT = "cascadingStyleSheet";

  // ********************************************
  // ************** CONSTRUCTORS ****************
  // ********************************************
  /** creation
   **/
  public CSSEditor( Window owner )
  {
    super( owner );
  }

  // ********************************************
  // ******************* CODE *******************
  // ********************************************

  protected TokenMarker getTokenMarker()
  {
    // The base class calls this once per load, when it builds its text area.
    return new CSSTokenMarker();
  }

  protected String getRootElement()
  {
    // getDocumentToSave writes this name as the saved document's root element.
    return ROOT_ELEMENT;
  }

}
