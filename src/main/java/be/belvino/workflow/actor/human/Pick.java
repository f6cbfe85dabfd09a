/*
 * Defines the start step for picking an existing document, limited to one category id; it needs no
 * right. The id is stored as the id attribute of a "category" element. loadConfig sets it to null
 * when the element is missing, and saveConfig writes the element only when the id is set. So an
 * unset category stays absent through a save and reload.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

import org.jdom.Element;

/** Action Pick, start. */
public abstract class Pick extends ActorHuman
{
	/** Category (or categories) where to select the new document. */
	protected String category;

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try
		{
			Pick action = (Pick) create("be.belvino.workflow.actor.human.Pick");
			action.category = category;
			return action;
		}
		catch (Exception e)
		{
			throw new CloneNotSupportedException(e.toString());
		}
	}

	@Override
	public final String toString()
	{
		return I18n.AToms.tr("Choisir un document");
	}

	@Override
	public final boolean isStart()
	{
		return true;
	}

	@Override
	protected void loadConfig(Element config)
	{
		// category is assigned on both branches, so a config without the element clears any value
		// from an earlier load.
		Element cat = config.getChild("category");
		if (cat == null)
			category = null;
		else
			category = cat.getAttributeValue("id");
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.Pick";
	}

	@Override
	protected void saveConfig(Element config)
	{
		if (category != null)
			config.addContent(new Element("category").setAttribute("id", category));
	}

	@Override
	public final int getRight()
	{
		return RightConstants.NONE;
	}
}
