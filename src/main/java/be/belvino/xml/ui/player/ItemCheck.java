package be.belvino.xml.ui.player;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jdom.Element;

/**
 * Check box whose state is the value element's "boolean" attribute ("true" or "false").
 */
final class ItemCheck extends Item {

 JCheckBox check;

 ItemCheck(Element e, Element d, boolean enabled) {
  super(e, d);
  check = new JCheckBox(e.getTextNormalize());

  //------- association de la valeur en cours -----
  if (d != null) {
   check.setSelected("true".equals(d.getAttributeValue("boolean")));
   check.setEnabled(enabled);
  }

  //------ pas de valeur associée -> désactivation aspect saisie ------------
  else {
   check.setEnabled(false);
  }

 }

 JComponent getComponent() {
  return check;
 }

 void get() {
  if (element != null)
   element.setAttribute("boolean", String.valueOf(check.isSelected()));
 }

}
