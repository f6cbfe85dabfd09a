/*
 * Client-side editor for a special actor. It opens SpecialConfigDialog with the current class name
 * and XML configuration. It takes both back only when the dialog reports OK.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.workflow.editor.WorkflowGraph;

import javax.swing.JDialog;

/**
 * Définition de l'action spéciale encapsulant une classe Java sur le serveur
 * 
 */
public final class Special extends be.belvino.workflow.actor.computer.Special
{
	/*** CONTEXTE GRAPHIQUE ***/
	@Override
	public void edit(Object parent, Object bgraph) throws Exception
	{
		final JDialog parentDialog=(JDialog)parent;
		final WorkflowGraph graph=(WorkflowGraph)bgraph;
		final SpecialConfigDialog dlg=new SpecialConfigDialog(parentDialog,graph.editor.params,className,specialConfig);
		// The returned root element is renamed specialConfig whatever name it was given in the
		// editor.
		if(dlg.isOK()) {className=dlg.getClassName();specialConfig=dlg.getSpecialConfig();specialConfig.setName("specialConfig");}
	}

}
