/*
 * Edits a link to another document as a name field plus a picker button, keeping the target's id,
 * name and type in step with the field. The constructor takes the current values from d and the
 * picker options from the template's mask attribute. actionPerformed replaces id, name and type
 * with the document chosen in DialogPickXML.select, looking up its name and type through
 * clientXML. get writes the values back as attributes, or removes them when the link is
 * incomplete.
 */
package be.belvino.xml.ui.player;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.edit.DialogPickXML;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Element;

final class ItemLink extends Item implements ActionListener {

 XmlForm form;
 JPanel panel;
 JTextField field;
 JButton button;
 private String id;
 private String name;
 private String type;
 private String mask;
 private String idc;

 ItemLink(XmlForm form, Element e, Element d, boolean enabled) {
  super(e, d);
  this.form = form;
  panel = new JPanel(new BorderLayout());
  panel.add(field = new JTextField(), BorderLayout.CENTER);
  panel.add(button = new JButton(e.getTextNormalize(),
                                 ToolkitHelper.getIcon("images/folder_opened.gif")),
            BorderLayout.EAST);

  //------- association de la valeur en cours -----
  if (d != null) {
   id = d.getAttributeValue("id");
   name = d.getAttributeValue("name");
   type = d.getAttributeValue("type");

   //------- association du paramètre de sélection -----
   String s = e.getAttributeValue("mask");
   if (s != null) {
    // Tokens are split on ';' and trimmed. Each one that parses as an int becomes idc and any
    // other becomes mask, so when there are several of a kind the last one wins: "12;*.xml" gives
    // idc "12" and mask "*.xml".
    Tokenizer st = new Tokenizer(s.trim(), ';');
    while (st.hasMoreTokens()) {
     s = st.nextToken().trim();
     if (s.length() > 0) {
      // une valeur numérique est un identifiant, sinon un masque
      try {
       Integer.parseInt(s);
       idc = s;
      }
      catch (Exception ee) {
       mask = s;
      }
     }
    }
   }

   //------ initialisation de l'affichage ------------
   if (name != null)
    field.setText(name.trim());

   //------ activation éventuelle des interfaces de saisie ------------
   button.addActionListener(this);
   field.setEditable(enabled);
   button.setEnabled(enabled);
  }

  //------ pas de valeur associée -> désactivation aspect saisie ------------
  else {
   field.setEditable(false);
   button.setEnabled(false);
  }
 }

 JComponent getComponent() {
  return panel;
 }

 void get() {
  if (element != null) {
   name = field.getText().trim();
   // All five link attributes are written together or removed together. A link needs an id and a
   // type from the picker and a non-empty name, which the user may have retyped in the field.
   if (id != null && type != null && name.length() > 0) {
    element.setAttribute("id", id);
    element.setAttribute("atoms_idd", id);
    element.setAttribute("idd", id, ATomsNamespaceHelper.NAMESPACE);
    element.setAttribute("name", name);
    element.setAttribute("type", type);
   }
   else {
    element.removeAttribute("id");
    element.removeAttribute("atoms_idd");
    element.removeAttribute("idd", ATomsNamespaceHelper.NAMESPACE);
    element.removeAttribute("name");
    element.removeAttribute("type");
   }
  }
 }

 public void actionPerformed(ActionEvent e) {
  String uri = DialogPickXML.select( panel.getTopLevelAncestor()
                                   , form.toolbar.params
                                   , mask
                                   , idc
                                   , idc
                                   , id);
  if (uri != null) {
   try {
    // The id is the part after the first ':', so "x:42" gives "42". With no ':', indexOf returns
    // -1 and the whole string is kept. A non-numeric id throws, and the catch clears the link.
    id = uri.substring(uri.indexOf(':') + 1);
    int to = Integer.parseInt(id);
    name = form.toolbar.params.clientXML.getDocumentName(to);
    type = form.toolbar.params.clientXML.getDocumentType(to);
   }
   catch (Exception ee) {
    id = name = type = null;
   }
   field.setText(name);
  }
 }

}
