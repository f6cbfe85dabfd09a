/*
 * Holds the settings of a sitemap start step: site URL, output file, change frequency, depth and
 * page limits, timeout, priority and pause. loadConfig overwrites every field from trimmed child
 * texts. saveConfig always writes the numeric settings and writes the strings only when set. clone
 * copies all fields into a fresh instance from create.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.util.StringHelper;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

public abstract class Sitemap
extends ActorComputer
{
	protected String url;

	/**
	 * Initial value only; loadConfig replaces it with whatever getStringOrNull returns for the
	 * file element.
	 */
	protected String file = "/sitemap.xml";

	protected String changefreq;

	/**
	 * The fallbacks passed in loadConfig differ from these initialisers for maxdepth (1), maxpages
	 * (-1) and priority (1f), so a loaded instance and a fresh one can hold different limits.
	 */
	protected int maxdepth = 10;

	protected int maxpages = 10000;

	protected int timeout = 30000; //30sec

	protected float priority = 0.75f;

	protected int pause = 1000; //1sec

	@Override
    public final Object clone()
	throws CloneNotSupportedException
	{
		try
		{
			Sitemap ret = (Sitemap) create(getBaseClassName());
			ret.url = url;
			ret.file = file;
			ret.changefreq = changefreq;
			ret.maxdepth = maxdepth;
			ret.maxpages = maxpages;
			ret.timeout = timeout;
			ret.priority = priority;
			ret.pause = pause;
			return ret;
		}
		catch (Exception e)
		{
			throw new CloneNotSupportedException(e.toString());
		}
	}

	@Override
    public final String toString()
	{
		return I18n.AToms.tr("Plan de site");
	}

	@Override
	public final boolean isStart()
	{
		return true;
	}

	@Override
    protected void loadConfig(Element params)
	{
		url = StringHelper.getStringOrNull(params.getChildTextTrim("url"));
		file = StringHelper.getStringOrNull(params.getChildTextTrim("file"));
		changefreq = StringHelper.getStringOrNull(params.getChildTextTrim("changefreq"));
		// The second argument of each parse call is the fallback handed to the helper; timeout and
		// pause reuse the initialiser values 30000 and 1000.
		maxdepth = StringHelper.parseInt(params.getChildTextTrim("maxdepth"), 1);
		maxpages = StringHelper.parseInt(params.getChildTextTrim("maxpages"), -1);
		timeout = StringHelper.parseInt(params.getChildTextTrim("timeout"), 30000);
		priority = StringHelper.parseFloat(params.getChildTextTrim("priority"), 1f);
		pause = StringHelper.parseInt(params.getChildTextTrim("pause"), 1000);
	}

	@Override
    protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.Sitemap";
	}

	@Override
    protected void saveConfig(Element el)
	{
		if(url != null)
		{
			el.addContent(new Element("url").setText(url));
		}
		if(file != null)
		{
			el.addContent(new Element("file").setText(file));
		}
		if(changefreq != null)
		{
			el.addContent(new Element("changefreq").setText(changefreq));
		}
		// The numbers are always written, so a save and reload keeps them instead of relying on
		// the parse fallbacks.
		el.addContent(new Element("maxdepth").setText(String.valueOf(maxdepth)));
		el.addContent(new Element("maxpages").setText(String.valueOf(maxpages)));
		el.addContent(new Element("timeout").setText(String.valueOf(timeout)));
		el.addContent(new Element("priority").setText(String.valueOf(priority)));
		el.addContent(new Element("pause").setText(String.valueOf(pause)));
	}
}
