package be.belvino.xml.ui.player;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jdom.Element;

/**
 * Fixed text of the template, aligned by its "align" attribute (left, center or right). It edits
 * nothing.
 */
final class ItemLabel extends Item {

 JLabel label;

 ItemLabel(Element e, Element d) {
  super(e, d);
  String align = e.getAttributeValue("align");
  label = new JLabel(e.getTextNormalize(), "right".equals(align) ? SwingConstants.RIGHT
    : "center".equals(align) ? SwingConstants.CENTER : SwingConstants.LEFT);
 }

 JComponent getComponent() {
  return label;
 }

 void get() {
 }

}
