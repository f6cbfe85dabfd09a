/*
 * Defines the start step that creates an empty record; it needs no right. Its configuration has
 * three text children: tag, sequence and category. loadConfig turns a blank tag or sequence into
 * null, so saveConfig omits them. The category is not changed on load; instead saveConfig skips it
 * when it is empty. clone copies all three strings.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

import org.jdom.Element;

/** Action NewEmpty, start. */
public abstract class NewEmpty extends ActorHuman
{
	/** Tag to put on the Data. */
	protected String tag;

	/** Sequence ID to increment and store in field id. */
	protected String sequence;

	/** Category to create the record. */
	protected String idc;

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try
		{
			NewEmpty action = (NewEmpty) create("be.belvino.workflow.actor.human.NewEmpty");
			action.tag = tag;
			action.sequence = sequence;
			action.idc = idc;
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
		return I18n.AToms.tr("Cr\u00e9er un nouveau document vide");
	}

	@Override
	public final boolean isStart()
	{
		return true;
	}

	@Override
	protected void loadConfig(Element config)
	{
		tag = config.getChildTextTrim("tag");
		// getChildTextTrim gives an empty string for an element with only whitespace. That value
		// is turned into null so that it is neither used nor written back.
		if (tag != null && tag.length() == 0)
			tag = null;
		sequence = config.getChildTextTrim("sequence");
		if (sequence != null && sequence.length() == 0)
			sequence = null;
		// A missing category gives null, while a blank one stays as an empty string. The length
		// check in saveConfig keeps the empty string from being saved.
		idc = config.getChildTextTrim("category");
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.NewEmpty";
	}

	@Override
	protected void saveConfig(Element config)
	{
		if (tag != null)
			config.addContent(new Element("tag").setText(tag));
		if (sequence != null)
			config.addContent(new Element("sequence").setText(sequence));
		if (idc != null && idc.length() > 0)
			config.addContent(new Element("category").setText(idc));
	}

	@Override
	public int getRight()
	{
		return RightConstants.NONE;
	}
}
