/*
 * Defines a step that links into another document, configured by a path and a path filter. Both
 * are held as attributes of the config element. loadConfig assigns each straight from its
 * attribute, so a missing attribute becomes null. saveConfig writes only non-null values, so a
 * null value survives a save and reload. The step needs read right and is never a start step.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

import org.jdom.Element;

/** Link in another document. */
public abstract class LinkDocument extends ActorHuman
{
	/** Path */
	protected String path;

	/** Path filter */
	protected String filter;

	@Override
	public final String toString()
	{
		return I18n.AToms.tr("Lier dans un autre document");
	}

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try
		{
			LinkDocument action = (LinkDocument) create("be.belvino.workflow.actor.human.LinkDocument");
			// The copy shares the same immutable path and filter strings.
			action.path = path;
			action.filter = filter;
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
	protected void loadConfig(Element config)
	{
		path = config.getAttributeValue("path");
		filter = config.getAttributeValue("filter");
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.LinkDocument";
	}

	@Override
	protected void saveConfig(Element config)
	{
		if (path != null)
			config.setAttribute("path", path);
		if (filter != null)
			config.setAttribute("filter", filter);
	}

	@Override
	public final int getRight()
	{
		return RightConstants.READ;
	}
}
