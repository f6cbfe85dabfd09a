package be.belvino.xml.ui.player;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jdom.Element;

/**
 * Date or time field. The template's text is the SimpleDateFormat pattern; the value element holds
 * the formatted text and, in "ms", the same instant in milliseconds.
 */
final class ItemDate extends Item {

 JTextField field;
 SimpleDateFormat format;

 ItemDate(Element e, Element d, boolean enabled) {
  super(e, d);
  format = new SimpleDateFormat(e.getTextNormalize());
  field = new JTextField();

  //------- association de la valeur en cours -----
  if (d != null) {
   String ms = d.getAttributeValue("ms");
   // The milliseconds win over the text, which may have been written with another pattern.
   if (ms != null && ms.trim().length() > 0)
    field.setText(format.format(new Date(Long.parseLong(ms.trim()))));
   else
    field.setText(d.getTextNormalize());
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

 /**
  * A blank field clears the value. Text that does not match the pattern is kept as typed, without
  * "ms".
  */
 void get() {
  if (element == null)
   return;
  String text = field.getText().trim();
  element.removeAttribute("ms");
  element.setText(text);
  if (text.length() > 0) {
   try {
    Date date = format.parse(text);
    element.setAttribute("ms", String.valueOf(date.getTime()));
    element.setText(format.format(date));
   }
   catch (ParseException x) {
    x.printStackTrace();
   }
  }
 }

}
