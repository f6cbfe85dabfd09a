/*
 * A modal dialog for editing one subscriber: name and mail fields, a list of the categories the
 * subscriber belongs to, and OK, Cancel, delete and remove-from-category buttons. The constructor
 * builds the controls, fills the list from editor.findCategories for the id, and shows the dialog;
 * because it is modal, the constructor returns only once the dialog has closed. actionPerformed
 * sends each change through editor.params.clientNEWS and sets changed, so callers read changed and
 * getID afterwards.
 */
package be.belvino.stats;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.util.Item;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.verifier.MailAddressInputVerifier;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

final class DialogEditMember extends JDialog implements ActionListener {
   private final Editor editor;
   /**
    * The delete button acts only when this is non-negative, and after a delete it becomes -1.
    */
   private int ida;
   private JTextField tfFirstName, tfLastName, tfMail;

   boolean changed = false;
   private JList list;
   private DefaultListModel model;
   private JButton bKill, bOk, bCancel, bCat;

   DialogEditMember(Editor editor, int ida, String mail, String fname, String lname) throws Exception {
      super(editor, I18n.AToms.tr("Editer un utilisateur"), true);
      this.editor = editor;
      this.ida = ida;
      this.getContentPane().setLayout(new BorderLayout());

      JPanel north = new JPanel(new TableLayout(2, false, true));
      this.getContentPane().add(north, BorderLayout.NORTH);
      north.add(new JLabel(I18n.AToms.tr("Prénom") + " : "));
      north.add(tfFirstName = new JTextField(fname, 32));
      north.add(new JLabel(I18n.AToms.trc("nom de famille", "Nom") + " : "));
      north.add(tfLastName = new JTextField(lname, 32));
      north.add(new JLabel(I18n.AToms.tr("adresse e-mail") + " : "));
      north.add(tfMail = new JTextField(mail, 32));
      new MailAddressInputVerifier(tfMail, true);

      JPanel center = new JPanel(new BorderLayout());
      center.setBorder(new TitledBorder(I18n.AToms.tr("Catégories")));
      this.model = new DefaultListModel();
      // Categories are looked up by the member id in string form.
      Iterator it = editor.findCategories(String.valueOf(ida)).iterator();
      while (it.hasNext())
         this.model.addElement(it.next());
      this.list = new JList(this.model);
      center.add(new JScrollPane(this.list), BorderLayout.CENTER);
      center.add(bCat = new JButton(I18n.AToms.tr("Retirer")), BorderLayout.SOUTH);
      bCat.addActionListener(this);
      this.getContentPane().add(center, BorderLayout.CENTER);

      JPanel south = new JPanel(new FlowLayout());
      this.getContentPane().add(south, BorderLayout.SOUTH);
      south.add(bOk = ToolkitHelper.createButton("OK"));
      bOk.addActionListener(this);
      south.add(bCancel = ToolkitHelper.createButton("CANCEL"));
      bCancel.addActionListener(this);
      south.add(bKill = new JButton(I18n.AToms.tr("Supprimer"), ToolkitHelper.getIcon("images/user_delete.gif")));
      bKill.addActionListener(this);

      this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      Utils.pack(this);
      this.getRootPane().setDefaultButton(bOk);
      this.setVisible(true);
   }

   int getID() {
      return this.ida;
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      Object src = evt.getSource();
      try {
         if (src == bOk) {
            // The id returned by setMember replaces ida, so getID reports what the call returned.
            this.ida = this.editor.params.clientNEWS.setMember(this.ida, tfFirstName.getText().trim(), tfLastName.getText().trim(), tfMail.getText().trim());
            this.changed = true;
            this.dispose();
         } else if (src == bCancel) {
            this.dispose();
         } else if (src == bKill) {
            if (this.ida >= 0 && JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Supprimer cet abonné ?"), I18n.AToms.tr("Confirmation"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
               this.editor.params.clientNEWS.deleteMember(this.ida);
               this.ida = -1;
               this.changed = true;
               this.dispose();
            }
         } else if (src == bCat) {
            int selected = this.list.getSelectedIndex();
            // With no selection and a single entry, that entry is taken, which then leads to the
            // single-category error below.
            if (selected < 0 && this.model.getSize() == 1)
               selected = 0;
            if (selected >= 0) {
               // A member must keep at least one category, so the last one cannot be removed.
               if (this.model.getSize() == 1) {
                  JOptionPane.showMessageDialog(this, I18n.AToms.tr("Cet abonné est dans une seule catégorie."), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
               } else if (JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Retirer de cette catégorie ?"), I18n.AToms.tr("Confirmation"),
                     JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                  // The selected entry is an Item whose id names the category passed to
                  // moveCategory with a null destination; the entry is then dropped from the list.
                  Item item = (Item) this.list.getSelectedValue();
                  this.editor.params.clientNEWS.moveCategory(this.ida, String.valueOf(item.id), null);
                  this.model.remove(selected);
                  this.changed = true;
               }
            }
         }
      } catch (Exception x) {
         // Any failure is reported in a message box and the dialog stays open.
         this.editor.params.showErrorMessage(this, x);
      }
   }
}
