/*
 * Holds a single classpath string for a special workflow action, loaded from and saved to a
 * classpath child element; clone copies it into a fresh instance from create.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

public abstract class SpecialReload
extends ActorComputer
{
	protected String classpath;

	public final Object clone()
	throws CloneNotSupportedException
	{
		try
		{
			SpecialReload ret = (SpecialReload) create(getBaseClassName());
			ret.classpath = classpath;
			return ret;
		}
		catch (Exception e)
		{
			throw new CloneNotSupportedException(e.toString());
		}
	}

	public final String toString()
	{
		// The classpath fills the {0} slot of the translated label, so the displayed text shows
		// which action is configured.
		return I18n.AToms.tr("Action spéciale rechargeable : {0}", new Object[] {classpath});
	}

	public final boolean isStart()
	{
		return false;
	}

	@Override
    protected void loadConfig(Element config)
	{
		// A missing classpath element leaves classpath null, and saveConfig then omits it.
		classpath = config.getChildTextTrim("classpath");
	}

	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.SpecialReload";
	}

	@Override
    protected void saveConfig(Element el)
	{
		if(classpath != null)
		{
			el.addContent(new Element("classpath").setText(classpath));
		}
	}
}
