/*
 * Lets the user propose links from the current document into categories chosen among an allowed
 * set. edit passes the inherited categories to a multi-category picker and, once that is
 * confirmed, asks whether several links are allowed. executeOnClient opens the document, reads the
 * categories already proposed from the ProposeLink context value, lets the user pick one or
 * several allowed categories depending on one, and writes the result back as text.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.parser.Expression;
import be.belvino.util.StringHelper;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xml.edit.DialogPickCat;
import be.belvino.xml.edit.Editor;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Actor permettant de proposer des liens.<br>
 * les choix peuvent être limités à certaines catégories.<br>
 *
 */
@SuppressWarnings("serial")
public final class ProposeLink extends be.belvino.workflow.actor.human.ProposeLink implements ClientActor {
    //------------------------------
    // METHODES
    //------------------------------

    //------------------
    //interface ClientActor
    //------------------

    //--------------
    // editMode
    //--------------

    /**
     * permet de choisir les catégories et si plusieurs liens sont permis.
     */
    @Override
    public void edit(final Object parent, final Object readOnly) throws Exception {
        boolean ok = DialogPickCat.selectMulti(
                parent,
                ((WorkflowGraph) readOnly).editor.params,
                I18n.AToms.tr("Choisissez les catégories où les liens pourront être proposés"),
                categories,
                null);
        if (ok) {
            // Answering No sets one to true, a single link; Yes or closing the prompt allows
            // several. Cancelling the category picker leaves one unchanged.
            one = JOptionPane.showConfirmDialog(
                    (Component) parent,
                    I18n.AToms.tr("Souhaitez-vous permettre la création de plusieurs liens ?"),
                    I18n.AToms.tr("Liens"),
                    JOptionPane.YES_NO_OPTION)
                    == JOptionPane.NO_OPTION;
        }
    }

    //--------------
    // editAuto
    //--------------
    @Override
    public boolean executeOnClient(Context context) throws Exception {
        // il n'y a pas de catégories possibles
        if (categories.isEmpty()) {
            // No allowed category means nothing to pick, so false is returned before the document
            // is opened.
            return false;
        }

        try {
            Editor.edit(context.owner, context.params, null, context.idd, -1, true, true, false);
        }
        catch (Exception ex) {
            // A failure to open the document is only printed; the picking goes on.
            ex.printStackTrace();
        }

        // catégories déjà proposées
        ArrayList<String> ids = StringHelper.fromString(
                Expression.toString(context.info.get("ProposeLink")));

        if (one) {
            // choisir une seule catégorie
            String idd = ids.isEmpty() ? null : ids.get(0);
            // The first earlier category is preselected; the pick replaces the whole list, so
            // ["a","b"] with "c" picked becomes ["c"].
            String idd2 = DialogPickCat.select(
                    context.owner,
                    context.params,
                    I18n.AToms.tr("Choisissez la catégories où proposer un lien"),
                    idd,
                    categories);
            if (idd2 == null) {
                // cancel
                return false;
            }

            ids.clear();
            ids.add(idd2);
        }
        else {
            // choisir plusieurs catégories
            if (!DialogPickCat.selectMulti(
                    context.owner,
                    context.params,
                    I18n.AToms.tr("Choisissez les catégories où proposer des liens"),
                    ids,
                    categories)) {
                return false;
            }

            // Cancel or an empty choice returns false without touching the stored value.
            if (ids.isEmpty()) {
                return false;
            }
        }

        // on enregistre le choix dans info
        context.info.set("ProposeLink", StringHelper.toString(ids));

        // Only this path stores the choice in the context and reports success.
        return true;
    }

}
