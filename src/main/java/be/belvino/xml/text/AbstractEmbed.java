package be.belvino.xml.text;

import org.jdom.Element;

/**
 * Abstract block used to represent various media and objects and their
 * associated dialog
 * 
 * 
 */
abstract class AbstractEmbed extends Block {
  // A clone of the corresponding JDOM Element;
  protected Element element;

  AbstractEmbed(Editor editor, Element element) {
    super(editor, element);
    // Works on a deep copy, so edits never alter the element passed in.
    this.element = (Element) element.clone();
  }

  abstract void edit();

}
