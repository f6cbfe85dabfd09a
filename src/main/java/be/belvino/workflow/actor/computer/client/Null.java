/*
 * Editing this actor on the client shows only a modal "nothing to configure" notice over the owner
 * dialog; editor_ is unused and nothing is stored.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class Null extends be.belvino.workflow.actor.computer.Null {

   public void edit(Object owner, Object editor_) throws Exception {
      JOptionPane.showMessageDialog(
         (JDialog)owner,
         I18n.AToms.tr("Rien à configurer")
      );
   }

}
