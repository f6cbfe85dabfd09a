/*
 * Edits which right the actor grants or removes and to whom: a signed level, a set of author
 * roles, a users element and an optional server class name. edit opens DialogEdit, built on
 * SimpleDialog, which works on a copy of users. It writes the actor's fields back only in close,
 * and only when isOk is true. The users button opens a multi-picker whose result replaces the
 * working copy.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.users.DialogPickMulti;
import be.belvino.util.Item;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.workflow.editor.WorkflowGraph;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdom.Element;

public final class Right extends be.belvino.workflow.actor.computer.Right {

   private final class DialogEdit extends SimpleDialog {
      private JComboBox cbRight;
      private Element users_;
      private JCheckBox cbFirst;
      private JCheckBox cbLast;
      private JCheckBox cbFreeze;
      private JCheckBox cbInfos;
      private JButton bUsers;
      private JTextField tfSpecial;
      
      DialogEdit(WorkflowGraph editor, JDialog owner) throws Exception {
         super(owner, editor.editor.params, true);

         setTitle(Right.this.toString());
         // Cloned so that picking users and then cancelling leaves the actor's users element
         // untouched; a null users starts from an empty users element.
         users_ = (users == null) ? new Element("users") : (Element)users.clone();

         JPanel jp1=new JPanel(new GridLayout(0,1));
         JPanel jp2=new JPanel(new GridLayout(0,1));
         panelMain.add(jp1,BorderLayout.WEST);
         panelMain.add(jp2,BorderLayout.CENTER);

         jp1.add(new JLabel(I18n.AToms.tr("Droits :"), SwingConstants.RIGHT));
         // Item ids run from 3 down to -3 in list order, positive ids granting a right and
         // negative ones removing it, which is what makes the index arithmetic below work.
         cbRight = new JComboBox(
            new Item[] {
               new Item(3, "+ "+I18n.AToms.tr("Gestion")),
               new Item(2, "+ "+I18n.AToms.tr("Écriture")),
               new Item(1, "+ "+I18n.AToms.tr("Lecture")),
               new Item(0, I18n.AToms.tr("Aucun")),
               new Item(-1, "- "+I18n.AToms.tr("Lecture")),
               new Item(-2, "- "+I18n.AToms.tr("Écriture")),
               new Item(-3, "- "+I18n.AToms.tr("Gestion"))
            }
         );
         jp2.add(cbRight);
         // Index is 3 - right: right 3 selects index 0, right 0 selects index 3 and right -3
         // selects index 6, so right must lie in -3..3.
         cbRight.setSelectedIndex(3 - right);

         jp1.add(new JLabel(I18n.AToms.tr("Auteur :"), SwingConstants.RIGHT));

         // authors is a bit set: 1 first author, 2 last author, 4 first author after the frozen
         // version, 8 the workflow's internal field.
         jp2.add(cbFirst = new JCheckBox(I18n.AToms.tr("premier auteur"), (authors & 1) != 0));
         cbFirst.setToolTipText(I18n.AToms.tr("Auteur initial"));
         jp2.add(cbLast = new JCheckBox(I18n.AToms.tr("dernier auteur"), (authors & 2) != 0));
         cbLast.setToolTipText(I18n.AToms.tr("Dernier auteur à avoir modifié le document"));
         jp2.add(cbFreeze = new JCheckBox(I18n.AToms.tr("après gel"), (authors & 4) != 0));
         cbFreeze.setToolTipText(I18n.AToms.tr("Premier auteur après la version gelée"));
         jp2.add(cbInfos = new JCheckBox(I18n.AToms.tr("interne"), (authors & 8) != 0));
         cbInfos.setToolTipText(I18n.AToms.tr("Champ IDU du Workflow"));
         
         jp1.add(new JLabel(I18n.AToms.tr("Utilisateurs :"), SwingConstants.RIGHT));
         jp2.add(bUsers = new JButton(ToolkitHelper.getIcon("images/users.gif")));
         bUsers.addActionListener(this);

         jp1.add(new JLabel(I18n.AToms.tr("Traitement :"), SwingConstants.RIGHT));
         jp2.add(tfSpecial = new JTextField(special));
         tfSpecial.setToolTipText(I18n.AToms.tr("Nom d'une classe serveur qui transforme l'identifiant d'utilisateur"));

         open();
      }

      protected String close(boolean isOk) {
         if (isOk) {
            Item item;
            if ((item = (Item)cbRight.getSelectedItem()) == null) {
               return I18n.AToms.tr("choisisser un droit à donner/retirer");
            }
            // Rebuilt from the boxes rather than updated, so unchecked roles are cleared; checking
            // first author and after-freeze gives 1|4 = 5.
            authors = 0;
            if (cbFirst.isSelected()) {
               authors |= 1;
            }
            if (cbLast.isSelected()) {
               authors |= 2;
            }
            if (cbFreeze.isSelected()) {
               authors |= 4;
            }
            if (cbInfos.isSelected()) {
               authors |= 8;
            }
            // right takes the chosen item's id; for example, the "- Écriture" entry stores -2.
            right = item.id;
            users = users_;
            // A blank class name is stored as null, not as an empty string.
            special = tfSpecial.getText().trim();
            if (special.length() == 0) {
               special = null;
            }
         }
         return null;
      }

      public void actionPerformed(ActionEvent evt) {
         try {
            if (evt.getSource() == bUsers) {
               // Only the working copy changes here; it reaches the actor's users when close runs
               // with isOk true.
               users_ = DialogPickMulti.select(this, params, users_);
            }
            // Passed on for every source, including the users button, so the base class still sees
            // each event.
            super.actionPerformed(evt);
         }
         catch(Exception ex) {
            params.showErrorMessage(this,ex);
         }
      }
   }

   public void edit(Object owner, Object editor_) throws Exception {
      new DialogEdit((WorkflowGraph)editor_, (JDialog)owner);
   }
}
