/*
 * Configures a conditional workflow entry step that combines category ids with optional tag,
 * XPath, Lucene and meta criteria. loadConfig resets each criterion and turns blank trimmed text
 * into null. saveConfig writes only non-empty criteria, followed by the categories. clone copies
 * everything into a fresh instance from create.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public abstract class StartOnCondition
extends ActorComputer
{
	protected ArrayList<String> categories = new ArrayList<String>();

	protected String tags;

	protected String xpath;

	protected String lucene;

	protected String metas;

	protected boolean lastVersion;

	@Override
    public final Object clone()
	throws CloneNotSupportedException
	{
		try
		{
			StartOnCondition ret = (StartOnCondition) create(getBaseClassName());
			ret.categories = (ArrayList<String>) categories.clone();
			ret.xpath = xpath;
			ret.tags = tags;
			ret.lucene = lucene;
			ret.metas = metas;
			ret.lastVersion = lastVersion;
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
		return I18n.AToms.tr("Entrée dans le workflow sous condition");
	}

	@Override
	public final boolean isStart()
	{
		return true;
	}

	@Override
	public int getPriority()
	{
		// Fixed value that overrides the base class; StartOnCreate returns 10.
		return 20;
	}

	@Override
    protected void loadConfig(Element config)
	{
		categories.clear();
		@SuppressWarnings("unchecked")
		List<Element> list = config.getChildren("category");
		for(Element e : list)
		{
			String cat = e.getAttributeValue("id");
			// Unlike Start, repeated category ids are kept as duplicates.
			if(cat != null)
			{
				categories.add(cat);
			}
		}

		xpath = null;
		// Reset before reading, so a config without an xpath element keeps neither a previous
		// expression nor a previous version flag.
		lastVersion = false;
		Element e = config.getChild("xpath");
		if(e != null)
		{
			xpath = e.getTextTrim();
			// getTextTrim returns an empty string, not null, for a blank element, so an empty
			// expression is mapped to null here; the version attribute is still read in that case.
			if(xpath != null && xpath.length() == 0)
			{
				xpath = null;
			}
			lastVersion = "last".equals(e.getAttributeValue("version"));
		}

		tags = config.getChildTextTrim("tag");
		if(tags != null && tags.length() == 0)
		{
			tags = null;
		}

		lucene = config.getChildTextTrim("lucene");
		if(lucene != null && lucene.length() == 0)
		{
			lucene = null;
		}

		metas = config.getChildTextTrim("metas");
		if(metas != null && metas.length() == 0)
		{
			metas = null;
		}
	}

	@Override
    protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.StartOnCondition";
	}

	@Override
    protected void saveConfig(Element el)
	{
		if(xpath != null && xpath.length() > 0)
		{
			Element e = new Element("xpath").setText(xpath);
			// The version flag is written only together with a non-empty xpath, so it does not
			// survive a save and reload when xpath is null.
			if(lastVersion)
			{
				e.setAttribute("version", "last");
			}
			el.addContent(e);
		}
		if(tags != null && tags.length() > 0)
		{
			el.addContent(new Element("tag").setText(tags));
		}
		if(lucene != null && lucene.length() > 0)
		{
			// xml:space="preserve" marks the query's whitespace as significant to XML tools;
			// loadConfig still trims it on reading.
			el.addContent(new Element("lucene").setAttribute("space", "preserve", Namespace.XML_NAMESPACE).setText(lucene));
		}
		if(metas != null && metas.length() > 0)
		{
			el.addContent(new Element("metas").setAttribute("space", "preserve", Namespace.XML_NAMESPACE).setText(metas));
		}

		for(Iterator<String> it = categories.iterator(); it.hasNext(); )
		{
			Element e = new Element("category");
			e.setAttribute("id", it.next());
			el.addContent(e);
		}
	}
}
