/*
 * Has no settings to edit; edit only shows an information message over the calling dialog.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class Freeze extends be.belvino.workflow.actor.computer.Freeze {
    public void edit(Object context, Object wg) throws Exception {
        JOptionPane.showMessageDialog((JDialog)context, I18n.AToms.tr("Rien à configurer"));
    }
}
