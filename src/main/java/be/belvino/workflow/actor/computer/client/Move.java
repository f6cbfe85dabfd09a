/*
 * Lets the user pick the document's main category in the single-category picker, starting from the
 * current category. A null result leaves category unchanged.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.xml.edit.DialogPickCat;

import javax.swing.JDialog;

public final class Move extends be.belvino.workflow.actor.computer.Move {
    public void edit(Object context, Object wg) throws Exception {
        String categoryID = DialogPickCat.select((JDialog)context, ((WorkflowGraph)wg).editor.params,
            I18n.AToms.tr("Choisissez la categorie principale du document"), category,
            null);
        if (categoryID != null) category = categoryID;
    }
}
