/*
 * Configures a workflow start step with priority 10, limited to category ids and an optional tag
 * string. loadConfig reads the category and tag elements, saveConfig writes them back, and clone
 * copies both into a fresh instance from create.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class StartOnCreate
extends ActorComputer
{
	protected ArrayList<String> categories = new ArrayList<String>();

	protected String tags;

	public final Object clone()
	throws CloneNotSupportedException
	{
		try
		{
			StartOnCreate ret = (StartOnCreate) create(getBaseClassName());
			// The copy gets its own category list; the strings inside are shared.
			ret.categories = (ArrayList<String>) categories.clone();
			ret.tags = tags;
			return ret;
		}
		catch (Exception e)
		{
			throw new CloneNotSupportedException(e.toString());
		}
	}

	public final String toString()
	{
		return I18n.AToms.tr("Entrée lorsqu'une fiche est créée");
	}

	@Override
	public final boolean isStart()
	{
		return true;
	}

	@Override
	public int getPriority()
	{
		return 10;
	}

	protected void loadConfig(Element config)
	{
		categories.clear();
		@SuppressWarnings("unchecked")
		List<Element> list = config.getChildren("category");
		for(Element e : list)
		{
			String cat = e.getAttributeValue("id");
			// Category elements without an id are skipped; duplicates are kept in document order.
			if(cat != null)
			{
				categories.add(cat);
			}
		}
		tags = config.getChildTextTrim("tag");
		// A missing tag element and a blank one both leave tags null, so saveConfig then writes no
		// tag element.
		if(tags != null && tags.length() == 0)
		{
			tags = null;
		}
	}

	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.StartOnCreate";
	}

	protected void saveConfig(Element el)
	{
		for(Iterator<String> it = categories.iterator(); it.hasNext(); )
		{
			Element e = new Element("category");
			e.setAttribute("id", it.next());
			el.addContent(e);
		}
		if(tags != null && tags.length() > 0)
		{
			el.addContent(new Element("tag").setText(tags));
		}
	}
}
