package be.belvino.xml.ui.player;

import java.awt.BorderLayout;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Titled frame around the zone of the template's "group" child. A tagged group keeps its fields
 * inside its own value element; an untagged one in the enclosing element.
 */
final class ItemGroup extends Item {

 JPanel panel;

 ItemGroup(XmlForm form, Element e, Element pere, Element d, ArrayList children)
 throws ParseException, JDOMException, IOException {
  super(e, d);
  panel = new JPanel(new BorderLayout());
  panel.setBorder(new TitledBorder(e.getTextTrim()));

  Element zone = e.getChild("group").getChild("zone");
  JComponent renderer;
  if (d != null)
   renderer = form.load(zone, d, new ArrayList(d.getChildren()), true);
  else
   renderer = form.load(zone, pere, children, true);
  panel.add(renderer, BorderLayout.CENTER);
 }

 JComponent getComponent() {
  return panel;
 }

 void get() {
 }

}
