/*
 * Edits an element's text through a combo box whose choices are the template text split on ';'.
 */
package be.belvino.xml.ui.player;

import be.belvino.util.Tokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.jdom.Element;

final class ItemSelect extends Item {

 JComboBox combo;

 ItemSelect(Element e, Element d, boolean enabled) {
  super(e, d);
  String s1 = e.getTextNormalize();
  DefaultComboBoxModel model = new DefaultComboBoxModel();
  combo = new JComboBox(model);
  Tokenizer st = new Tokenizer(s1, ';');
  while (st.hasMoreTokens())
   model.addElement(st.nextToken());
  // The template's value attribute picks the first selection. A non-empty current text from d is
  // applied after it and overrides it.
  String cdata = e.getAttributeValue("value");
  if (cdata != null)
   model.setSelectedItem(cdata);

  //------ la valeur en cours est connue ------------
  if (d != null) {
   String s2 = d.getTextNormalize();
   if (s2.length() > 0)
    model.setSelectedItem(s2);
   combo.setEnabled(enabled);
  }

  //------ la valeur en cours n'est pas décelée -> elle ne sera pas mise à jour ------------
  else {
   combo.setEnabled(false);
  }

 }

 JComponent getComponent() {
  return combo;
 }

 void get() {
  // The selected item is written back as the element's text.
  if (element != null)
   element.setText((String)combo.getSelectedItem());
 }

}
