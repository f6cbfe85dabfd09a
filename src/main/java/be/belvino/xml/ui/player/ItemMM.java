/*
 * Edits a link to a resource as a thumbnail, a name field and a picker button. The constructor
 * shows the thumbnail and name of the current id taken from d. Only when enabled does it wire the
 * button and the canvas to this object. A button press or a double-click on the canvas opens
 * DialogRessource.select, whose result replaces id, name and image; an empty pick can remove the
 * link after confirmation. get writes id and name back.
 */
package be.belvino.xml.ui.player;

import be.belvino.repository.DialogRessource;
import be.belvino.repository.MM;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.ImageCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import org.jdom.Element;

final class ItemMM extends Item implements ActionListener, MouseListener {

 XmlForm form;
 JPanel panel;
 ImageCanvas canvas;
 JTextField field;
 JButton button;
 private String id;
 private String name;

 ItemMM(XmlForm form, Element e, Element d, boolean enabled) {
  super(e, d);
  this.form = form;
  panel = new JPanel(new BorderLayout());
  panel.add(field = new JTextField(), BorderLayout.SOUTH);
  panel.add(button = new JButton(e.getTextNormalize(),
                                 ToolkitHelper.getIcon("images/ressource.gif")),
            BorderLayout.EAST);
  panel.add(canvas = new ImageCanvas(), BorderLayout.CENTER);
  panel.setBorder(new LineBorder(Color.black));

  //------- association de la valeur en cours -----
  if (d != null) {
   id = d.getAttributeValue("id");
   name = d.getAttributeValue("name");

   //------ initialisation de l'affichage ------------
   if (id != null) {
    try {
     // Image failures are only printed, so a missing thumbnail leaves the canvas empty without
     // stopping the item from being built.
     canvas.set(Toolkit.getDefaultToolkit().createImage(
                form.toolbar.params.getThumbnailForIDR(id)));
    }
    catch (Exception ee) {
     ee.printStackTrace();
    }
   }
   if (name != null) {
    field.setText(name.trim());
   }

   //------ activation éventuelle des interfaces de saisie ------------
   if (enabled) button.addActionListener(this);
   if (enabled) canvas.addMouseListener(this);
   field.setEnabled(enabled);
   button.setEnabled(enabled);
  }

  //------ pas de valeur associée -> désactivation aspect saisie ------------
  else {
   field.setEnabled(false);
   button.setEnabled(false);
  }

 }

 JComponent getComponent() {
  return panel;
 }

 void get() {
  if (element != null) {
   if (id != null)
    element.setAttribute("id", id);
   else
    element.removeAttribute("id");
   // The name is always written, even when empty, whereas id is removed once the link has been
   // cleared.
   name = field.getText().trim();
   element.setAttribute("name", name);
  }
 }

 public void actionPerformed(ActionEvent ev) {
  MM mm = DialogRessource.select( panel.getTopLevelAncestor()
                                , form.toolbar.params
                                , id
                                , null);

  //----------- aucune sélection : supprimer le lien ? -------------
  if (mm == null) {
   // A null pick is read as a request to unlink, so the user must confirm before id, name and
   // image are cleared.
   if (JOptionPane.showConfirmDialog( panel
                                   , "Voulez-vous supprimer ce lien vers la ressource ?"
                                   , "Confirmation"
                                   , JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
    canvas.clear();
    id = name = null;
    field.setText("");
   }
  }

  //----------- dialogue de sélection: actualiser l'affichage -------------
  else {
   id = mm.idr;
   name = mm.alt;
   // The resource's alt text is preferred as the name. text is used instead when alt is missing,
   // empty or starts with '?', and a null result becomes an empty string.
   if (name == null || name.length() == 0 || name.startsWith("?")) {
    name = mm.text;
   }
   if (name == null)
    name = "";
   else
    name = name.trim();
   field.setText(name);
   // The canvas is cleared before loading, so a failed load leaves it empty instead of showing the
   // previous resource's image.
   canvas.clear();
   try {
    canvas.set(Toolkit.getDefaultToolkit().createImage(
               form.toolbar.params.clientMM.getURL("/servlet/Repository?CHECK=false&IDQ=0&IDR=" + id)));
   }
   catch (Exception ex) {
    ex.printStackTrace();
   }
  }

 }

 public void mouseClicked(MouseEvent e) {

  //------------ doubleClick ------------------
  if (e.getClickCount() >= 2) {
   // actionPerformed never reads its event, so passing null is enough to reuse the picker flow.
   actionPerformed(null);
  }

  //------------ clic autre que le bouton gauche ------------------
  else if (e.getButton() != MouseEvent.BUTTON1) {
   // A single click with a non-left button clears the link at once, with no confirmation, unlike
   // the empty pick in actionPerformed.
   canvas.clear();
   id = name = null;
   field.setText("");
  }

 }

 public void mouseEntered(MouseEvent e) {
 }

 public void mouseExited(MouseEvent e) {
 }

 public void mousePressed(MouseEvent e) {
 }

 public void mouseReleased(MouseEvent e) {
 }

}
