/*
 * Edits an element's text as a single-line field. StringHelper.clean is applied both when the
 * field is loaded from d and when get writes the text back.
 */
package be.belvino.xml.ui.player;

import be.belvino.util.StringHelper;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jdom.Element;

final class ItemString extends Item {

 JTextField field;

 ItemString(Element e, Element d, boolean enabled) {
  super(e, d);
  field = new JTextField();

  //------- association de la valeur en cours -----
  if (d != null) {
   field.setText(StringHelper.clean(d.getTextNormalize()));
   field.setEditable(enabled);
  }

  //------ pas de valeur associée -> désactivation aspect saisie ------------
  else {
   field.setEditable(false);
  }

 }

 JComponent getComponent() {
  return field;
 }

 void get() {
  if (element != null)
   element.setText(StringHelper.clean(field.getText()));
 }

}
