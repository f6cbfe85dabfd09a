/*
 * Defines the start step that creates a new document; it needs no right. Its configuration holds
 * an optional target category id, an optional form item and an optional template element.
 * loadConfig resets all three before reading, so any part missing from the config ends up null.
 * The template is always handled as a separate copy. loadConfig clones the first child of
 * "template", saveConfig wraps a fresh clone, and clone deep-copies it, so no instance shares its
 * template element with a config tree.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.workflow.actor.ActorHuman;

import java.util.List;

import org.jdom.Element;

/** Action New, start. */
public abstract class New extends ActorHuman
{
	/** Category where to create the new document. */
	protected String category;

	/** Form for the new document. */
	protected Item form; // ID and name

	/** Template where to construct the document. */
	protected Element template;

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try
		{
			New action = (New) create("be.belvino.workflow.actor.human.New");
			action.category = category;
			// The form Item reference is shared, while the template below is deep-copied.
			action.form = form;
			if (template != null)
				action.template = (Element) template.clone();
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
		return I18n.AToms.tr("Cr\u00e9er un nouveau document");
	}

	@Override
	public final boolean isStart()
	{
		return true;
	}

	@Override
	protected void loadConfig(Element config)
	{
		category = null;
		form = null;
		template = null;
		Element cat = config.getChild("category");
		if (cat != null)
			category = cat.getAttributeValue("id");
		Element edit = config.getChild("edit");
		// An id that parseInt cannot read becomes 0.
		if (edit != null)
			form = new Item(StringHelper.parseInt(edit.getAttributeValue("id"), 0), edit.getAttributeValue("form"));
		Element tmpl = config.getChild("template");
		if (tmpl != null)
		{
			// Only the first child counts as the template; any further children are dropped and
			// are not saved again.
			List<Element> children = tmpl.getChildren();
			if (!children.isEmpty())
				template = (Element) children.get(0).clone();
		}
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.New";
	}

	@Override
	protected void saveConfig(Element config)
	{
		if (category != null)
			config.addContent(new Element("category").setAttribute("id", category));
		if (form != null)
			config.addContent(new Element("edit").setAttribute("id", String.valueOf(form.id)).setAttribute("form",
				form.name));
		if (template != null)
			config.addContent(new Element("template").addContent((Element) template.clone()));
	}

	@Override
	public final int getRight()
	{
		return RightConstants.NONE;
	}
}
