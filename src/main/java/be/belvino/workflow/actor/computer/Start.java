/*
 * Configures the plain workflow entry step, restricted to a list of category ids kept in load
 * order. loadConfig rebuilds the list from category elements, saveConfig writes one category
 * element per id, and clone gives the copy its own list.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class Start
extends ActorComputer
{
	protected ArrayList<String> categories = new ArrayList<String>();

	public final Object clone()
	throws CloneNotSupportedException
	{
		try
		{
			Start ret = (Start) create(getBaseClassName());
			// ArrayList.clone copies the list but shares its strings, which are immutable, so the
			// copy can add or remove categories on its own.
			ret.categories = (ArrayList<String>) categories.clone();
			return ret;
		}
		catch (Exception e)
		{
			throw new CloneNotSupportedException(e.toString());
		}
	}

	public final String toString()
	{
		return I18n.AToms.tr("Entrée dans le workflow");
	}

	public final boolean isStart()
	{
		return true;
	}

	protected void loadConfig(Element config)
	{
		categories.clear();
		@SuppressWarnings("unchecked")
		List<Element> list = config.getChildren("category");
		for(Element e : list)
		{
			String cat = e.getAttributeValue("id");
			// Skips category elements without an id and repeated ids; a repeated id keeps the
			// position of its first occurrence.
			if(cat != null && !categories.contains(cat))
			{
				categories.add(cat);
			}
		}
	}

	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.Start";
	}

	protected void saveConfig(Element el)
	{
		for(Iterator<String> it = categories.iterator(); it.hasNext(); )
		{
			Element e = new Element("category");
			e.setAttribute("id", it.next());
			el.addContent(e);
		}
	}
}
