/*
 * Defines a workflow step for editing one's own record. Unlike Edit it is a start step, and it
 * needs write right. Its single setting is a form item, stored as an "edit" element with id and
 * form attributes. This is Edit's layout without the confirm attribute. clone shares the same Item
 * reference with the copy.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.workflow.actor.ActorHuman;

import org.jdom.Element;

/** Action EditRecord, end. */
public abstract class EditRecord extends ActorHuman
{
	/** Form associated with this action. */
	protected Item form;

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try
		{
			EditRecord action = (EditRecord) create("be.belvino.workflow.actor.human.EditRecord");
			action.form = form;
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
		return I18n.AToms.tr("\u00c9diter sa fiche");
	}

	@Override
	public final boolean isStart()
	{
		return true;
	}

	@Override
	protected void loadConfig(Element config)
	{
		// The form is cleared first so that a config without "edit" leaves no form behind from an
		// earlier load.
		form = null;
		Element edit = config.getChild("edit");
		// An id that parseInt cannot read becomes 0.
		if (edit != null)
			form = new Item(StringHelper.parseInt(edit.getAttributeValue("id"), 0), edit.getAttributeValue("form"));
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.EditRecord";
	}

	@Override
	protected void saveConfig(Element config)
	{
		if (form != null)
			config.addContent(new Element("edit").setAttribute("id", String.valueOf(form.id)).setAttribute("form",
				form.name));
	}

	@Override
	public final int getRight()
	{
		return RightConstants.WRITE;
	}
}
