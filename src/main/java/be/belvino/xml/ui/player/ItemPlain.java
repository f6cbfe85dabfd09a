package be.belvino.xml.ui.player;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Multi-line text field that wraps on word boundaries.
 */
final class ItemPlain extends Item {

 JTextArea area = new JTextArea();

 ItemPlain(Element e, Element d, boolean enabled) {
  super(e, d);

  //------ préparation du composant de saisie ---------------------
  area.setWrapStyleWord(true);
  area.setLineWrap(true);

  //------- association de la valeur en cours -----
  if (d != null) {
   // The text is taken as is, not normalized like the other items, so spaces and line breaks are
   // kept.
   area.setText(d.getText());

   //------- initialisation de l'éditeur -----
   area.setEditable(enabled);
  }

  //------ pas de valeur associée -> désactivation aspect saisie ------------
  else {
   area.setEditable(false);
  }

 }

 JComponent getComponent() {
  // Every call wraps the same text area in a new scroll pane.
  return new JScrollPane(area);
 }

 void get() {

  //------ mise à jour du texte, avec conservation des espaces [xml:space="preserve"]
  if (element != null) {
   element.setText(area.getText());
   element.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
  }

 }

}
