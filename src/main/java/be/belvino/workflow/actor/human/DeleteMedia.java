/*
 * Defines a workflow step that deletes the files of a media, located by an XPath string. It is
 * never a start step and needs no right. Its two flags are stored by presence alone: saveConfig
 * adds an empty validNoFile or deleteMulti element only when the flag is true. loadConfig sets a
 * flag true whenever its element exists, whatever text it holds. clone copies the XPath and both
 * flags.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

import org.jdom.Element;

/** Actor that deletes files of a media. */
public abstract class DeleteMedia extends ActorHuman
{
	/** Media XPath */
	protected String mediaXPath;

	/** Valid operation if no file exists or not. */
	protected boolean validNoFile;

	/** Multi delete */
	protected boolean deleteMulti;

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			DeleteMedia action = (DeleteMedia) create("be.belvino.workflow.actor.human.DeleteMedia");
			action.mediaXPath = mediaXPath;
			action.validNoFile = validNoFile;
			action.deleteMulti = deleteMulti;
			return action;
		}
		catch (Exception e)
		{
			throw new CloneNotSupportedException(e.toString());
		}
	}

	@Override
	protected void loadConfig(Element config)
	{
		// getChildTextTrim gives null when there is no mediaXPath child, so the XPath can be null
		// after loading.
		mediaXPath = config.getChildTextTrim("mediaXPath");
		// A present element such as <validNoFile>false</validNoFile> still turns the flag on,
		// because only its existence is tested.
		validNoFile = config.getChild("validNoFile") != null;
		deleteMulti = config.getChild("deleteMulti") != null;
	}

	@Override
	protected void saveConfig(Element config)
	{
		config.addContent(new Element("mediaXPath").setText(mediaXPath));
		if (validNoFile)
			config.addContent(new Element("validNoFile"));
		if (deleteMulti)
			config.addContent(new Element("deleteMulti"));
	}

	@Override
	public int getRight()
	{
		return RightConstants.NONE;
	}

	@Override
	public boolean isStart()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return I18n.AToms.tr("Supprimer des fichiers d'un m\u00e9dia");
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.DeleteMedia";
	}
}
