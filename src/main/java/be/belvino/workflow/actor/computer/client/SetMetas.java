/*
 * Client-side editor for the SetMetas workflow actor: edit() opens a dialog whose name/value table
 * is seeded with the predefined document meta names and the actor's current metas. On confirm the
 * table must pass its check and contain no repeated meta id; only then does the saved array
 * replace the actor's metas.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.util.Code;
import be.belvino.util.MetaHelper;
import be.belvino.util.swing.NameValueTableModel;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.workflow.editor.WorkflowGraph;

import java.awt.BorderLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class SetMetas extends be.belvino.workflow.actor.computer.SetMetas {
    @Override
    public void edit(Object dialog, Object graph) throws Exception {
        new DialogEdit((WorkflowGraph) graph, (JDialog) dialog);
    }

    private class DialogEdit extends SimpleDialog {
        private final JTable table;
        private final NameValueTableModel model;

        private DialogEdit(WorkflowGraph graph, JDialog owner) {
            super(owner, graph.editor.params, true);
            panelMain.add(new JScrollPane(table = new JTable()), BorderLayout.CENTER);
            model = new NameValueTableModel(table, MetaHelper.PREFINED_DOC_METAS.toArray(), SetMetas.this.metas);
            open(owner);
        }

        @Override
        protected String close(boolean ok) throws Exception {
            if (ok) {
                if (!model.check())
                    return I18n.AToms.tr("Métas incorrectes");
                Code[] metas = model.save();
                Set<String> ids = new HashSet<>();
                // Scans from the end; for ids [a, b, a] the first a added is index 2, so index 0
                // fails and "a" is reported.
                for (int i = metas.length - 1; i >= 0; i--)
                    if (!ids.add(metas[i].id))
                        return I18n.AToms.tr("Définition multiple de la méta {0}", metas[i].id);
                SetMetas.this.metas = metas;
            }
            return null;
        }
    }
}
