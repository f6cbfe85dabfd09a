package be.belvino.xml.edit.module;

import be.belvino.atoms.Params;

import java.awt.Component;

import javax.swing.Icon;

/**
 * Point d'entée pour une implémentation de menu personnalisée.
 */
public abstract class CustomAction
{
	/** Module de la page */
	private ModuleXML module;

	/**
	 * Paramètres de session
	 *
	 * @return infos de session
	 */
	protected Params getParams() { return module == null ? null : module.params; }

	/** 
	 * Module XML propriétaire de l'action
	 */
	protected ModuleXML getModule() { return module; }

	/**
	 * Composant parent pour le dimensionnement des boîtes de dialogue.
	 *
	 * @return composant parent
	 */
	protected Component getRelativeComponent() { return module == null ? null : module.main.owner; }

	/**
	 * Interne.
	 *
	 * @param args arguments de l'action
	 */
	final void init(ModuleXML module, final String[] args) throws Exception
	{
		// The module is set before the subclass init, so getParams, getModule and
		// getRelativeComponent already work inside it. Before this call they all return null.
		this.module = module;
		init(args);
	}

	/**
	 * Initialise l'action lorsqu'elle est chargée en mémoire.
	 *
	 * @param args arguments de l'action
	 */
	protected abstract void init(String[] args) throws Exception;

	/**
	 * Libellé de l'action, reconnaissable.
	 */
	public abstract String getLabel();

	/**
	 * Icône à utiliser pour la barre d'outils.
	 *
	 * @return image à utiliser sur la barre d'outils, <code>null</code> si aucune
	 */
	public Icon getIcon() { return null; }

	/**
	 * Si le bouton doit restreint aux documents seuls.
	 *
	 * @return <code>true</code> Bouton désactivé si aucun document
	 */
	public boolean isDocumentOnly() { return false; }

	/**
	 * Insérer l'action dans le menu contextuel du document.
	 *
	 * @return <code>true</code> le menu contient l'action
	 */
	public boolean isInDocumentMenu() { return false; }

	/**
	 * Effectuer l'action personnalisée.
	 * 
	 * @return <code>true</code> rechargement nécessaire
	 */
	public abstract boolean invokeAction() throws Exception;
}
