package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.xml.edit.DialogPickCat;

import javax.swing.JDialog;

public final class Copy extends be.belvino.workflow.actor.computer.Copy {
    public void edit(Object context, Object wg) throws Exception {
        String categoryID = DialogPickCat.select((JDialog)context, ((WorkflowGraph)wg).editor.params,
            I18n.AToms.tr("Choisissez une catégorie où copier le document"), category, null);
        // A null result from the picker (cancel) keeps the current category instead of clearing it.
        if (categoryID != null) category = categoryID;
    }
}
