/*
 * Binds one radio button to an element's text: when the button is selected, get writes its value
 * as the text.
 */
package be.belvino.xml.ui.player;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

import org.jdom.Element;

final class ItemRadio extends Item {

  JRadioButton radio;
  String value;

  ItemRadio(XmlForm form, Element e, Element d, boolean enabled) {
   super(e, d);
   radio = new JRadioButton(e.getTextNormalize());

   //------ la valeur en cours est connue ------------
   if (d != null) {
    form.getButtonGroup(e, e.getAttributeValue("tag")).add(radio);
    value = e.getAttributeValue("value");
    if (value == null) value = "";
    else value = value.trim();
    String s2 = d.getTextNormalize();
    // An empty current text falls back to the template's selected="true" flag. Otherwise the
    // button is selected only when its trimmed value equals the normalized text.
    if (s2.length() == 0) {
     radio.setSelected("true".equals(e.getAttributeValue("selected")));
    }
    else if (value.equals(s2)) {
     radio.setSelected(true);
    }
    radio.setEnabled(enabled);
   }

   //------ la valeur en cours n'est pas décelée -> elle ne sera pas mise à jour ------------
   else {
    radio.setEnabled(false);
   }

  }

  JComponent getComponent() {
   return radio;
  }

  void get() {
   // An unselected button writes nothing, leaving the text to whichever selected button writes it.
   if (element != null && radio.isSelected())
    element.setText(value);
  }

}
