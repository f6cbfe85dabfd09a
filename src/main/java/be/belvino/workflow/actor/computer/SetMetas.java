/*
 * Holds document meta assignments as id/value pairs, loaded from and saved to meta child elements
 * of a JDOM config; clone builds a fresh instance via create and copies the array.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.util.Code;
import be.belvino.workflow.actor.ActorComputer;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class SetMetas
extends ActorComputer
{
	protected Code[] metas;
	
	@Override
    public Object clone()
	throws CloneNotSupportedException
	{
		try
		{
			SetMetas ret = (SetMetas) create(getBaseClassName());

			if(metas != null)
			{
				// Array clone is shallow: the copy gets its own array but shares the Code objects.
				ret.metas = metas.clone();
			}

			return ret;
		}
		catch (Exception e)
		{
			throw new CloneNotSupportedException(e.toString());
		}
	}

	@Override
	public boolean isStart()
	{
		return false;
	}

	@Override
    protected void loadConfig(Element config)
	{
		metas = null;
		List<?> xmlM = config.getChildren("meta");
		// With no meta children metas stays null, and saveConfig then writes nothing.
		if(!xmlM.isEmpty())
		{
			metas = new Code[xmlM.size()];
			int k = 0;
			for(Iterator<?> i = xmlM.iterator(); i.hasNext(); )
			{
				Element e = (Element) i.next();
				// Each meta's id attribute becomes the Code id and its trimmed text the Code name,
				// in document order.
				metas[k++] = new Code(e.getAttributeValue("id"), e.getTextTrim());
			}
		}
	}

	@Override
    protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.SetMetas";
	}

	@Override
    protected void saveConfig(Element el)
	{
		if(metas != null)
		{
			for(int i = 0; i < metas.length; i++)
			{
				Code c = metas[i];
				el.addContent(new Element("meta").setAttribute("id", c.id).setText(c.name));
			}
		}
	}

	public final String toString()
	{
		return I18n.AToms.tr("Assigner des métas de document");
	}
}
