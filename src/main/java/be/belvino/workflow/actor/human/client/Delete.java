/*
 * Gives the delete step a Swing editor and a client-side run. edit opens a dialog bound to the
 * inherited shouldConfirm and deleteTrash flags. executeOnClient asks for confirmation when that
 * is set, then removes the context's document through clientXML.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class Delete extends be.belvino.workflow.actor.human.Delete
    implements ClientActor
{
    public void edit(final Object parent, final Object graph) throws Exception
    {
        new DialogEdit((WorkflowGraph)graph,(JDialog)parent);
    }

    public boolean executeOnClient(final Context ctx) throws Exception
    {
        // Any answer other than Yes, including closing the dialog, returns false here without
        // deleting anything.
        if(this.shouldConfirm)
            if(javax.swing.JOptionPane.showConfirmDialog( ctx.owner,
                    be.belvino.atoms.I18n.AToms.tr("Souhaitez-vous vraiment supprimer ce document ?"),
        		    be.belvino.atoms.I18n.AToms.tr("Suppression"),
        		    javax.swing.JOptionPane.YES_NO_OPTION,javax.swing.JOptionPane.WARNING_MESSAGE)
        	!=javax.swing.JOptionPane.YES_OPTION) return false;

        // deleteTrash selects destroyDocument; otherwise deleteDocument is called on the same id.
        if(this.deleteTrash)
            ctx.params.clientXML.destroyDocument(ctx.idd);
        else ctx.params.clientXML.deleteDocument(ctx.idd);
        // Setting the id to -1 leaves the context with no reference to the removed document.
        ctx.idd=-1;
        return true;
    }

    /**
     * The constructor builds the form and opens the dialog. close copies the two checkbox states
     * back into the actor.
     */
    private final class DialogEdit extends be.belvino.util.swing.SimpleDialog
    {
        private JCheckBox cbConfirm,cbSupprimePoubelle;

        DialogEdit(final WorkflowGraph graph,final JDialog parent) throws Exception
        {
            super(parent, graph.editor.params, true);
            final JPanel panelGauche=new JPanel(new GridLayout(0,1));
            final JPanel panelDroite=new JPanel(new GridLayout(0,1));
            this.panelMain.add(panelGauche,BorderLayout.WEST);
            this.panelMain.add(panelDroite,BorderLayout.CENTER);

            // An empty label fills the left column's cell.
            panelGauche.add(new JLabel("",JLabel.RIGHT));

            cbConfirm=new JCheckBox(be.belvino.atoms.I18n.AToms.tr("Message de confirmation"),
                    Delete.this.shouldConfirm);
            panelDroite.add(cbConfirm);

            cbSupprimePoubelle=new JCheckBox(be.belvino.atoms.I18n.AToms.tr("Supprimer de la poubelle"),
                    Delete.this.deleteTrash);
            panelDroite.add(cbSupprimePoubelle);

            open();
        }

        protected String close(boolean OK) {
        	// Cancelling returns before any field is written, so the actor keeps its previous
        	// settings.
        	if (!OK) return null;
            Delete.this.shouldConfirm=this.cbConfirm.isSelected();
            Delete.this.deleteTrash=this.cbSupprimePoubelle.isSelected();
            return null;
        }
    }
}
