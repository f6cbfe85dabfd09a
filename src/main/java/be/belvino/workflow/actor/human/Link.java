/*
 * Defines the link-management step. It always asks for confirmation, needs read right and is never
 * a start step. Its configuration has a list of category ids, an optional URL with an authenticate
 * flag, and a show flag. Categories and url are child elements, while show is an attribute of the
 * config element itself. clone gives the copy its own ArrayList, so adding or removing categories
 * on one instance does not change the other.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;
import be.belvino.workflow.actor.ActorHuman;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/** Action Link, end or transition. */
public abstract class Link extends ActorHuman
{
	/** Category (or categories) where to select the new document. */
	protected ArrayList<String> categories = new ArrayList<String>();

	/** URL */
	protected String url;

	/** Authenticate */
	protected boolean authenticate;

	/** Show */
	protected boolean show;

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try
		{
			Link action = (Link) create("be.belvino.workflow.actor.human.Link");
			action.categories = (ArrayList<String>) categories.clone();
			action.url = url;
			action.authenticate = authenticate;
			action.show = show;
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
		return I18n.AToms.tr("G\u00e9rer les liens");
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
		// The list is cleared so that loading replaces the categories rather than appending to
		// them.
		categories.clear();
		Element url = config.getChild("url");
		// Without a url element, url and authenticate keep their previous values, because neither
		// is reset here.
		if (url != null)
		{
			this.url = StringHelper.getStringOrNull(url.getTextTrim());
			// Only the exact lowercase text "false" turns authenticate off, so "FALSE" leaves it
			// true.
			authenticate = !"false".equals(url.getAttributeValue("authenticate"));
		}
		for (Element cat : (List<Element>) config.getChildren("category"))
		{
			String catId = cat.getAttributeValue("id");
			// A category element with no id attribute is skipped.
			if (catId != null)
				categories.add(catId);
		}
		// A missing show attribute means true.
		show = !"false".equals(config.getAttributeValue("show"));
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.Link";
	}

	@Override
	protected void saveConfig(Element config)
	{
		for (String cat : categories)
			config.addContent(new Element("category").setAttribute("id", cat));
		config.setAttribute("show", Boolean.toString(show));
		// authenticate is saved only together with a URL, so for a config without url its value is
		// not kept.
		if (url != null)
			config.addContent(new Element("url")
				.setAttribute("authenticate", Boolean.toString(authenticate))
				.setText(url));
	}

	@Override
	public final int getRight()
	{
		return RightConstants.READ;
	}
}
