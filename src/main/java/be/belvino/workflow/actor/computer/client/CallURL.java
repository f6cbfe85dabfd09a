/*
 * Lets the user edit url through an input box prefilled with its current text; Cancel keeps url,
 * blank input sets it to null, and anything else is stored trimmed.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class CallURL extends be.belvino.workflow.actor.computer.CallURL {
    public void edit(Object context, Object wg) throws Exception {
        String s = (url == null) ? "" : url.toString();
        s = JOptionPane.showInputDialog((JDialog)context, I18n.AToms.tr("Entrez une URL"), s);
        if (s != null) {
            s = s.trim();
            if (s.length() == 0) {
                url = null;
            } else {
                url = s;
            }
        }
    }
}
