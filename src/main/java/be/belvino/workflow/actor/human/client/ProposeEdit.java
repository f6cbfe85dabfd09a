/*
 * Asks the user to suggest changes to the current document. edit lets the designer choose from a
 * Yes/No list whether the document is frozen before it is changed. executeOnClient opens the
 * document when freeze is set, then asks for remarks prefilled from the ProposeEdit context value
 * and stores them back under that key.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.util.swing.JTextDialog;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xml.edit.Editor;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Actor pour proposer de modifier un document.<br>
 *
 */
@SuppressWarnings("serial")
public final class ProposeEdit extends be.belvino.workflow.actor.human.ProposeEdit implements ClientActor {
    //------------------------------
    // METHODES
    //------------------------------

    //------------------
    //interface ClientActor
    //------------------

    //--------------
    // editMode
    //--------------
    @Override
    public void edit(final Object parent, Object readOnly) throws Exception {
        final String yes = I18n.AToms.tr("Oui");
        final String no = I18n.AToms.tr("Non");
        // The current freeze value picks which of the two choices starts selected.
        String r = (String) JOptionPane.showInputDialog(
                (JDialog) parent,
                I18n.AToms.tr("Geler le document avant modification ?"),
                I18n.AToms.tr("Configuration"),
                JOptionPane.QUESTION_MESSAGE,
                null,
                new String[]{yes, no},
                (freeze ? yes : no));
        // Cancel returns null and keeps freeze unchanged.
        if (r != null) {
            freeze = r.equals(yes);
        }

    }

    //--------------
    // editAuto
    //--------------
    @Override
    public boolean executeOnClient(Context context) throws Exception {
        // Without freeze the document is not opened; only the remarks are asked for.
        if (freeze) {
            // ouvrir le document en le gelant
            Editor.edit(context.owner, context.params, null, context.idd, -1, false, true, false, null, freeze);
        }

        // demander les remarques à l'utilisateur
        String idea = JTextDialog.input(
                context.owner,
                I18n.AToms.tr("Proposer des modifications"),
                I18n.AToms.tr("Remarques à transmettre :"),
                (String) context.info.get("ProposeEdit"));

        // cancel
        if (idea == null) {
            // Cancel reports false and leaves the earlier remarks in the context.
            return false;
        }

        idea = idea.trim();
        // Blank input such as "   " becomes null, which clears any earlier remark.
        if (idea.length() == 0) {
            // pas de remarque
            idea = null;
        }

        // mémoriser les remarques
        context.info.set("ProposeEdit", idea);

        return true;
    }
}
