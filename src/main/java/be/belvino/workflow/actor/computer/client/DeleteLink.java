/*
 * Lets the user choose, in the multi-category picker, the categories where links are removed,
 * passing in the current categories and the editor's params.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.xml.edit.DialogPickCat;

import javax.swing.JDialog;

public final class DeleteLink extends be.belvino.workflow.actor.computer.DeleteLink {
    public void edit(Object context, Object wg) throws Exception {
        DialogPickCat.selectMulti((JDialog)context, ((WorkflowGraph)wg).editor.params,
            I18n.AToms.tr("Choisissez les catégories où supprimer les liens"), categories, null);
    }
}
