package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Action spéciale de rechargement d'une classe Java sur le serveur
 * 
 */
public final class SpecialReload extends be.belvino.workflow.actor.computer.SpecialReload
{
	/*** CONTEXTE GRAPHIQUE ***/
	@Override
	public void edit(Object dialog, Object bgraph) throws Exception
	{
		// showInputDialog returns null when cancelled; classpath is then kept as it was.
		String value=JOptionPane.showInputDialog((JDialog)dialog,I18n.AToms.tr("Chemin vers le fichier class sur le serveur"),classpath);
		if(value!=null) classpath=value;
	}

}
