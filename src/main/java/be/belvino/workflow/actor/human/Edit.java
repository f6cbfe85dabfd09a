/*
 * Defines a workflow edit step bound to a form item, which holds a numeric id and a display name,
 * plus a confirmation flag. It is never a start step, needs write right and has priority 20.
 * loadConfig and saveConfig share one "edit" element that carries id, form name and confirm as
 * attributes. A form whose id is 0 counts as unset: getForm returns null and getFormId returns -1
 * for it.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.workflow.actor.ActorHuman;

import org.jdom.Element;

/** Action Edit, end or transition. */
public abstract class Edit extends ActorHuman
{
	/** Form associated with this action. */
	protected Item form;

	/** Confirmation required ? */
	protected boolean shouldconfirm = true;

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try
		{
			Edit action = (Edit) create("be.belvino.workflow.actor.human.Edit");
			// The Item reference is shared with the copy, not duplicated.
			action.form = form;
			action.shouldconfirm = shouldconfirm;
			return action;
		}
		catch (Exception e)
		{
			throw new CloneNotSupportedException(e.toString());
		}
	}

	@Override
	public String getForm()
	{
		if (form != null && form.id != 0)
		{
			String formName = form.name;
			// Returns the part of the name after the first ": ". For example, "Forms: Invoice"
			// gives "Invoice". With no ": " present, indexOf gives -1, so substring(1) drops only
			// the first character.
			return formName.substring(formName.indexOf(": ") + 2);
		}
		else
			return null;
	}

	@Override
	public int getFormId()
	{
		return (form != null && form.id != 0) ? form.id : -1;
	}

	@Override
	public final String toString()
	{
		return I18n.AToms.tr("\u00c9diter un document");
	}

	@Override
	public final boolean isStart()
	{
		return false;
	}

	@Override
	public final boolean shouldConfirm()
	{
		return shouldconfirm;
	}

	@Override
	protected void loadConfig(Element config)
	{
		// The form is reset so that a config without "edit" leaves no form from an earlier load.
		// shouldconfirm is not reset, so in that case it keeps its previous value.
		form = null;
		Element edit = config.getChild("edit");
		if (edit != null)
		{
			// An id attribute that parseInt cannot read falls back to 0, which the getters treat
			// as no form.
			form = new Item(StringHelper.parseInt(edit.getAttributeValue("id"), 0), edit.getAttributeValue("form"));
			// A missing confirm attribute gives true; only "false", in any case, turns
			// confirmation off.
			shouldconfirm = !"false".equalsIgnoreCase(edit.getAttributeValue("confirm"));
		}
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.Edit";
	}

	@Override
	protected void saveConfig(Element config)
	{
		if (form != null)
			config.addContent(new Element("edit").setAttribute("id", String.valueOf(form.id)).setAttribute("form",
				form.name).setAttribute("confirm", String.valueOf(shouldconfirm)));
	}

	@Override
	public final int getRight()
	{
		return RightConstants.WRITE;
	}

	@Override
	public final int getPriority()
	{
		return 20;
	}

	@Override
	public final boolean mayMergeEdit()
	{
		// Merging is allowed with no form at all or with a form that has a real id. It is refused
		// only for a loaded form whose id is 0.
		return form == null || form.id != 0;
	}
}
