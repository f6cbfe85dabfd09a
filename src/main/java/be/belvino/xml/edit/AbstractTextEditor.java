/*
 * Edits one block of syntax-highlighted text stored as the text of an XML document's root element.
 * loadFromDocument builds a text area from the root element's text and adds it to the inherited
 * main panel. getDocumentToSave wraps the current text in a new root element marked
 * xml:space="preserve". Subclasses supply the root element name and the token marker.
 * getDocumentToSave reads the text area that loadFromDocument creates, so a load must come first.
 */
package be.belvino.xml.edit;

import be.belvino.util.swing.syntax.JEditTextArea;
import be.belvino.util.swing.syntax.tokenmarker.TokenMarker;
import be.belvino.xml.ui.player.AbstractEditor;

import java.awt.BorderLayout;
import java.awt.Window;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public abstract class AbstractTextEditor
  extends AbstractEditor
{
  /**
   * Created by loadFromDocument and null until then; getDocumentToSave reads its text.
   */
  private JEditTextArea    content;

  // ********************************************
  // ************** CONSTRUCTORS ****************
  // ********************************************
  /** creation
   **/
  public AbstractTextEditor( Window owner )
  {
    super( owner, true );
  }

  // ********************************************
  // ******************* CODE *******************
  // ********************************************
  /**
   * Retrieve the document being edited in a xml one.
   */
  protected Document getDocumentToSave()
    throws Exception
  {
    // xml:space="preserve" marks the text's whitespace as significant, so indentation typed in the
    // editor is kept. The root name comes from the subclass.
    return new Document( new Element( getRootElement()).setAttribute( "space", "preserve", Namespace.XML_NAMESPACE ).setText( this.content.getText()));
  }

  /**
   * retrieve if the template is empty
   */

  protected boolean isEmpty( Document doc )
    throws Exception
  {
    // Whitespace-only text counts as empty, because getTextTrim drops leading and trailing
    // whitespace: a root holding "  \n  " gives length 0.
    return doc.getRootElement().getTextTrim().length() == 0;
  }

  /**
   * Load the editor from the xml
   */
  protected void loadFromDocument( Document doc )
    throws Exception
  {
    // Each call builds a fresh text area and replaces the field; the tab size of 4 is set on its
    // document before any text goes in.
    this.content = new JEditTextArea(true);
    this.content.getDocument().getDocumentProperties().put("tabSize", new Integer(4) );
    this.content.setTokenMarker( getTokenMarker());
    // Untrimmed getText keeps the stored whitespace, matching the preserve flag written on save.
    this.content.setText( doc.getRootElement().getText());
    // Moving the caret to offset 0 makes the view open at the top of the text.
    this.content.setCaretPosition( 0 );
    this.mainPanel.add( this.content,BorderLayout.CENTER );
  }

  protected abstract TokenMarker getTokenMarker(); 
  protected abstract String getRootElement();
}
