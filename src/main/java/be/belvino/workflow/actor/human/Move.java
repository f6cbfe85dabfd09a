/*
 * Defines the step that moves a document's main category, chosen among the configured category
 * ids. It always asks for confirmation, needs write right and is never a start step. The ids are
 * saved as repeated "category" elements with an id attribute and are read back in the same order.
 * clone gives the copy its own list, so changes to one instance's categories do not reach the
 * other.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/** Action Move, end or transition. */
public abstract class Move extends ActorHuman
{
	/** Category (or categories) where to select the main category. */
	protected ArrayList<String> categories = new ArrayList<String>();

	@Override
	public final String toString()
	{
		return I18n.AToms.tr("D\u00e9placer la cat\u00e9gorie principale");
	}

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try
		{
			Move action = (Move) create("be.belvino.workflow.actor.human.Move");
			action.categories = (ArrayList<String>) categories.clone();
			return action;
		}
		catch (Exception e)
		{
			throw new CloneNotSupportedException(e.toString());
		}
	}

	@Override
	public final boolean isStart()
	{
		return false;
	}

	@Override
	public final boolean shouldConfirm()
	{
		return true;
	}

	@Override
	protected void loadConfig(Element config)
	{
		// The list is cleared before reading so that repeated loads do not add the same ids twice.
		categories.clear();
		for (Element cat : (List<Element>) config.getChildren("category"))
		{
			String catId = cat.getAttributeValue("id");
			// A category element without an id is ignored rather than stored as null.
			if (catId != null)
				categories.add(catId);
		}
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.Move";
	}

	@Override
	protected void saveConfig(Element config)
	{
		for (String cat : categories)
			config.addContent(new Element("category").setAttribute("id", cat));
	}

	@Override
	public int getRight()
	{
		return RightConstants.WRITE;
	}
}
