/*
 * Client-side editor for the start actor. It shows a multi-selection category picker over the
 * actor's categories and ignores the boolean result.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.xml.edit.DialogPickCat;

import javax.swing.JDialog;

/**
 * Acteur de départ du workflow
 * 
 */
public final class Start extends be.belvino.workflow.actor.computer.Start
{
	/*** CONTEXTE GRAPHIQUE ***/
	@Override
	public void edit(Object ddialog, Object bgraph) throws Exception
	{
		// Any change can only come through the categories object handed to the picker.
		DialogPickCat.selectMulti((JDialog)ddialog,((WorkflowGraph)bgraph).editor.params,I18n.AToms.tr("Choisissez les cat\u00e9gories \u00e0\u00a0partir desquelles tout nouveau document sera introduit dans le workflow"),categories,null);
	}
}
