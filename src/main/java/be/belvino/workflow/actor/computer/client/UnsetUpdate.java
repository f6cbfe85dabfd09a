/*
 * The update-unsetting step has no settings to edit, so its edit action only shows an
 * informational message over the editor dialog.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class UnsetUpdate extends be.belvino.workflow.actor.computer.UnsetUpdate {

  public void edit(Object frame, Object graph) throws Exception {
    JOptionPane.showMessageDialog((JDialog)frame, I18n.AToms.tr("Rien à configurer"));
  }

}
