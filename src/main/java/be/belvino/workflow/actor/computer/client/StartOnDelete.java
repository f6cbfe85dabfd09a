/*
 * Client-side editor for an actor started when a document is deleted. It first shows a
 * multi-category picker over the actor's categories. Only if that returns true does it ask for an
 * optional tag list.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.xml.edit.DialogPickCat;

import javax.swing.JDialog;

/* Acteur déclenché par la suppression d'un document d'un type particulier
 * 
 */
public final class StartOnDelete extends be.belvino.workflow.actor.computer.StartOnDelete
{
	/*** CONTEXTE GRAPHIQUE ***/
	@Override
	public void edit(final Object parent, Object bgraph) throws Exception
	{
		JDialog parentDialog=(JDialog)parent;
		WorkflowGraph graph=(WorkflowGraph)bgraph;
		boolean isOk=DialogPickCat.selectMulti(parentDialog,graph.editor.params,I18n.AToms.tr("Choisissez des catégories"),categories,null);
		if(isOk)
		{
			// Whatever DialogSelectTags returns replaces tags; a cancelled picker leaves tags as
			// they were.
			tags=DialogSelectTags.get(parentDialog,graph.editor.params,I18n.AToms.tr("Liste de tags (optionnel) :"),tags,false);
		}
	}
}
