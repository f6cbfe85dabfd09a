package be.belvino.xml.ui.player;

import be.belvino.xml.text.HtmlEditor;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.jdom.Element;

/**
 * Rich text edited with the form's toolbar; the value element holds the xhtml content.
 */
final class ItemHtml extends Item {

 HtmlEditor html;
 JScrollPane scroll;

 ItemHtml(XmlForm form, Element e, Element d, boolean enabled) {
  super(e, d);
  html = new HtmlEditor(form.toolbar);
  scroll = new JScrollPane(html);

  //------- association de la valeur en cours -----
  if (d != null) {
   html.load(((Element)d.clone()).setName("html"));
   html.setEditable(enabled);
  }

  //------ pas de valeur associée -> désactivation aspect saisie ------------
  else {
   html.setEditable(false);
  }

 }

 JComponent getComponent() {
  return scroll;
 }

 void get() {
  if (element != null)
   element.setContent(html.save().removeContent());
 }

}
