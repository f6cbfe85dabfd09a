/*
 * Lets an administrator edit the actor's operations as a table of name/value rows, while anyone
 * else gets an access-denied error. edit checks the workflow editor's params for admin rights and
 * then builds DialogEdit, whose constructor shows the modal dialog and so blocks until it is
 * disposed. OK first commits any cell still being edited, then writes the table back to operations
 * only if the model's check passes. Cancel disposes without touching operations.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.NameValueTableModel;
import be.belvino.workflow.editor.WorkflowGraph;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public final class ProgrammaticVariable extends be.belvino.workflow.actor.computer.ProgrammaticVariable {

   private final class DialogEdit extends JDialog implements ActionListener {
      private final NameValueTableModel   model;
      private final JTable                table;
      private final JButton               bOk;
      private final JButton               bCancel;
      
      DialogEdit(WorkflowGraph editor, JDialog owner) throws Exception {
         super(owner, I18n.AToms.tr("Assignation de variables programmables"), true);

         getContentPane().setLayout(new BorderLayout());
         getContentPane().add(new JScrollPane(table = new JTable()), "Center");
         // The model wraps the table created just above and is given the variables collected from
         // the whole graph together with the current operations.
         model = new NameValueTableModel(table, editor.collectVariables().toArray(), operations);

         JPanel panel;
         getContentPane().add(panel = new JPanel(new FlowLayout()), "South");
         panel.add(bOk = ToolkitHelper.createButton("OK"));
         bOk.addActionListener(this);
         panel.add(bCancel = ToolkitHelper.createButton("CANCEL"));
         bCancel.addActionListener(this);

         Utils.pack(this);
         // Modal: setVisible blocks here until actionPerformed disposes the dialog, so edit
         // returns only after OK or Cancel.
         setVisible(true);
      }

      boolean save() {
         try {
            // Commits a value still being typed into a cell so that check sees it; when no cell is
            // being edited, getCellEditor returns null and the resulting exception is ignored.
            table.getCellEditor().stopCellEditing();
         }
         catch(Exception ignored) {
         }
         if (!model.check()) {
            JOptionPane.showMessageDialog(
               this,
               I18n.AToms.tr("Variables incorrectes"),
               I18n.AToms.tr("Erreur"),
               JOptionPane.ERROR_MESSAGE
            );
            return false;
         }
         operations = model.save();
         return true;
      }

      public void actionPerformed(ActionEvent evt) {
         try {
            Object o = evt.getSource();
            if (o == bCancel) {
               dispose();
            }
            else if (o == bOk && save()) {
               dispose();
            }
         }
         catch(Exception ex) {
            ex.printStackTrace();
         }
      }
   }

   public void edit(Object owner, Object editor_) throws Exception {
      if (((WorkflowGraph)editor_).editor.params.isAdmin()) {
         new DialogEdit((WorkflowGraph)editor_, (JDialog)owner);
      }
      else {
         JOptionPane.showMessageDialog(
            (JDialog)owner,
            I18n.AToms.tr("Seul l'administrateur peut modifier ce type d'acteur"),
            I18n.AToms.tr("Accès refusé"),
            JOptionPane.ERROR_MESSAGE
         );
      }
   }
}
