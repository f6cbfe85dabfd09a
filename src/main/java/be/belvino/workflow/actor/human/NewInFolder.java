/*
 * Defines a step that creates a document inside a folder. Its only setting is the form id for the
 * children. The id is saved as decimal text in a "form" element and parsed back on load. The step
 * is never a start step and needs no right.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;
import be.belvino.workflow.actor.ActorHuman;

import org.jdom.Element;

/** Actor that creates a document in a folder. */
public abstract class NewInFolder extends ActorHuman
{
	/** Form of the children. */
	protected int form;

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			NewInFolder action = (NewInFolder) create("be.belvino.workflow.actor.human.NewInFolder");
			action.form = form;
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
		// Missing or unreadable text falls back to -1. Because saveConfig always writes the value,
		// an unset -1 is saved as "-1" and reads back the same.
		form = StringHelper.parseInt(config.getChildTextTrim("form"), -1);
	}

	@Override
	protected void saveConfig(Element config)
	{
		config.addContent(new Element("form").setText(String.valueOf(form)));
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
		return I18n.AToms.tr("Cr\u00e9er un document dans le folder");
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.NewInFolder";
	}
}
