/*
 * Asks whether the delete should be permanent. Yes sets destroy, No clears it, and Cancel or
 * closing the box leaves destroy as it was.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class Delete extends be.belvino.workflow.actor.computer.Delete {
    public void edit(Object context, Object wg) throws Exception {
        int ret = JOptionPane.showConfirmDialog((JDialog)context,
            I18n.AToms.tr("Supprimer définitivement ?"), I18n.AToms.tr("Supprimer ou Détruire"),
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Cancel and a closed box return other codes, so neither branch runs.
        if (ret == JOptionPane.YES_OPTION) {
            destroy = true;
        } else if (ret == JOptionPane.NO_OPTION) {
            destroy = false;
        }
    }
}
