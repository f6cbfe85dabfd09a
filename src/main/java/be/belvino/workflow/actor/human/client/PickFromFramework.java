/*
 * Lets the workflow designer set paramname, the name of the framework parameter whose value is
 * read as the document id, through a text prompt pre-filled with the current name.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Actor pour piocher un document par framework<br>
 *
 */
public final class PickFromFramework extends be.belvino.workflow.actor.human.PickFromFramework {
    //------------------------------
    // METHODES
    //------------------------------

    //--------------
    // editMode
    //--------------

    /**
     * permet de choisir le nom du paramètre.
     */
    @Override
    public void edit(final Object parent, Object readOnly) throws Exception {
        String name = (String) JOptionPane.showInputDialog((Component) parent,
                I18n.AToms.tr("Entrez le nom du paramètre à lire depuis le framework et qui contient l'id du document."),
                I18n.AToms.tr("Nom du paramètre"),
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                paramname);

        // Cancel gives null and keeps the old name; an empty entry is stored as typed.
        if (name != null) {
            paramname = name;
        }
    }

}
