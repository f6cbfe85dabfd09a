/*
 * Edits a mail recipient as two fields, an address ("to") and a display name, each read from and
 * written back to attributes of the value element.
 */
package be.belvino.xml.ui.player;

import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.jdom.Element;

final class ItemMail extends Item {

 JPanel panel;
 JTextField fieldTo;
 JTextField fieldName;
 private String to;
 private String name;

 ItemMail(Element e, Element d, boolean enabled) {
  super(e, d);

  panel = new JPanel(new BorderLayout());
  panel.setBorder(new TitledBorder(e.getTextNormalize()));
  JPanel panelLabel = new JPanel(new GridLayout(2, 1));
  panel.add(panelLabel, BorderLayout.WEST);
  JPanel panelField = new JPanel(new GridLayout(2, 1));
  panel.add(panelField, BorderLayout.CENTER);

  //------ ajout composants de saisie
  JLabel labelTo = new JLabel(" ", ToolkitHelper.getIcon("images/rich_text.gif"), SwingConstants.LEFT);
  panelLabel.add(labelTo);
  JLabel labelName = new JLabel(" ", ToolkitHelper.getIcon("images/user.gif"), SwingConstants.LEFT);
  panelLabel.add(labelName);
  panelField.add(fieldTo = new JTextField());
  panelField.add(fieldName = new JTextField());

  //------- association de la valeur en cours -----
  if (d != null) {
   // With a value element, the trimmed attributes fill the fields and enabled decides whether they
   // take input. Without one, both fields stay blank and locked.
   to = d.getAttributeValue("to");
   name = d.getAttributeValue("name");
   if (to != null)
    fieldTo.setText(to.trim());
   if (name != null)
    fieldName.setText(name.trim());

   //------ activation éventuelle des interfaces de saisie ------------
   fieldTo.setEnabled(enabled);
   fieldName.setEditable(enabled);
  }

  //------ pas de valeur associée -> désactivation aspect saisie ------------
  else {
   fieldTo.setEnabled(false);
   fieldName.setEditable(false);
  }

 }

 JComponent getComponent() {
  return panel;
 }

 void get() {
  if (element != null) {
   to = fieldTo.getText().trim();
   // An empty address removes the "to" attribute instead of writing an empty one.
   if (to.length() != 0)
    element.setAttribute("to", to);
   else
    element.removeAttribute("to");
   name = fieldName.getText().trim();
   // An empty name falls back to the address, so with to "x" and no name, name "x" is written.
   // name is "" only when both fields are empty.
   if (name.length() == 0) name = to;
   element.setAttribute("name", name);
  }
 }

}
