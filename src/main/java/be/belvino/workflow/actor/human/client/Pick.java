package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.util.Item;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.workflow.remote.Info;
import be.belvino.xml.edit.DialogPickCat;
import be.belvino.xml.edit.DialogPickMultiXML;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Actor pour piocher un document dans une catégorie.<br>
 * la catégorie peut être null.<br>
 *
 */
@SuppressWarnings("serial")
public final class Pick extends be.belvino.workflow.actor.human.Pick implements ClientActor {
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
     * édition de la catégorie.
     */
    @Override
    public void edit(final Object parent, Object readOnly) throws Exception {
        // choisir la catégorie
        String cat = DialogPickCat.select(
                (Component) parent,
                ((WorkflowGraph) readOnly).editor.params,
                I18n.AToms.tr("Choisissez la catégorie où les documents pourront être choisis"),
                category,
                null);

        // DialogPickCat gives null both on cancel and when no category is chosen, so the user is
        // asked which one was meant.
        if (cat != null) {
            category = cat;
        }
        else {
            // null peut vouloir dire qu'annule
            // ou que pas de catégorie
            int r = JOptionPane.showConfirmDialog(
                    (Component) parent,
                    I18n.AToms.tr("Pas de catégorie ?"),
                    I18n.AToms.tr("Confirmation"),
                    JOptionPane.OK_CANCEL_OPTION);
            // Cancel on the confirmation keeps the previous category.
            if (r == JOptionPane.OK_OPTION) {
                category = null;
            }
        }

    }

    //--------------
    // editAuto
    //--------------
    @Override
    public boolean executeOnClient(Context context) throws Exception {
        // choisir les documents dans la catégorie
        Item[] res = DialogPickMultiXML.select(
                context.owner,
                context.params,
                null, category, null);

        // rien choisi
        if (res == null || res.length == 0) {
            // Returning false means nothing was picked.
            return false;
        }

        // le premier document devient le document courant
        context.idd = res[0].id;

        // les autres documents sont envoyés séparément dans la tâche suivante
        String saveInfo = null;
        // s'il y a une variable saveUser, y mettre l'utilisateur courant
        String saveUser = super.getSaveUser();
        if (saveUser != null) {
            // saveInfo is built once and shared by every secondary document; it stays null when
            // there is no saveUser variable.
            Info info = new Info(null);
            info.set(saveUser, context.params.clientXML.id_user);
            saveInfo = info.toString();
        }

        // documents secondaires
        for (int i = 1; i < res.length; i++) {
            // Each extra document starts its own task at the end of the current arrow, while
            // res[0] goes on in this context.
            context.params.clientWF.executeTask(res[i].id, null, context.arrow.end.id, saveInfo);
        }

        return true;
    }
}
