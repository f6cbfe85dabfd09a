/*
 * Holds variable assignments as id/expression pairs, read from variable child elements of a JDOM
 * config and written back in the same form. collectVariables reports the assigned ids, so callers
 * can gather every variable this step sets. clone copies the array into a fresh instance from
 * create.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.util.Code;
import be.belvino.workflow.actor.ActorComputer;

import java.util.List;
import java.util.Set;

import org.jdom.Element;

public abstract class SetVariable
extends ActorComputer
{
	protected Code[] operations;
	
	public final Object clone()
	throws CloneNotSupportedException
	{
		try
		{
			SetVariable ret = (SetVariable) create(getBaseClassName());

			if(operations != null)
			{
				// Shallow copy: a new array sharing the same Code objects.
				ret.operations = operations.clone();
			}

			return ret;
		}
		catch (Exception e)
		{
			throw new CloneNotSupportedException(e.toString());
		}
	}

	public final boolean isStart()
	{
		return false;
	}

	protected void loadConfig(Element config)
	{
		operations = null;

		@SuppressWarnings("unchecked")
		List<Element> xmlA = config.getChildren("variable");
		int i = 0;
		if(xmlA.size() > 0)
		{
			operations = new Code[xmlA.size()];

			for(Element e : xmlA)
			{
				// i starts at 0 before the branch and counts the filled slots in document order.
				operations[i++] = new Code(e.getAttributeValue("id"), e.getTextTrim());
			}
		}
	}

	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.SetVariable";
	}

	protected void saveConfig(Element el)
	{
		if(operations != null && operations.length > 0)
		{
			for(int i = 0; i < operations.length; i++)
			{
				Code c = operations[i];
				el.addContent(new Element("variable").setAttribute("id", c.id).setText(c.name));
			}
		}
	}

	public final String toString()
	{
		return I18n.AToms.tr("Assignation de variables");
	}
	
	public void collectVariables(Set<String> variables)
	{
		if(operations == null)
		{
			return;
		}
		for(int i = 0; i < operations.length; i++)
		{
			Code c = operations[i];
			String id = c.id;
			// Entries without an id are skipped; repeated ids are merged by the Set itself.
			if(id == null || id.length() == 0)
			{
				continue;
			}
			variables.add(id);
		}
	}
}
