/*
 * Defines the workflow step that deletes a document. The step is never a start step and needs
 * write right. It carries two flags: whether the user must confirm, and whether the trash is
 * emptied afterward. saveConfig writes each flag as a child element holding "true" or "false", and
 * loadConfig reads that text back, so a save followed by a load restores both values. clone builds
 * a fresh instance through create and copies both flags onto it.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

import org.jdom.Element;

/** Action Delete, end. */
public abstract class Delete extends ActorHuman
{
	/** Confirmation required ? */
	protected boolean shouldConfirm = true;

	/** Emptying trash following deletion ? */
	protected boolean deleteTrash = false;

	@Override
	public final String toString()
	{

		return I18n.AToms.tr("Supprimer un document");
	}

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try
		{
			Delete action = (Delete) create("be.belvino.workflow.actor.human.Delete");
			action.shouldConfirm = shouldConfirm;
			action.deleteTrash = deleteTrash;
			return action;
		}
		catch (Exception e)
		{
			// Any failure from create or from the cast is rethrown with only the failure's text as
			// its message; the original exception is not attached as the cause.
			throw new CloneNotSupportedException(e.toString());
		}
	}

	@Override
	public final boolean isStart()
	{
		return false;
	}

	@Override
	protected void loadConfig(Element config)
	{
		if (config == null)
			return;
		// A missing or blank "confirm" child counts as true; only the text "false", in any case,
		// turns a flag off. A config without "delete" leaves deleteTrash off.
		shouldConfirm = !"false".equalsIgnoreCase(config.getChildTextTrim("confirm"));
		String delete = config.getChildTextTrim("delete");
		deleteTrash = delete != null && !"false".equalsIgnoreCase(delete);
	}

	@Override
	public final boolean shouldConfirm()
	{
		return shouldConfirm;
	}

	public final boolean emptyingTrash()
	{
		return deleteTrash;
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.Delete";
	}

	@Override
	protected void saveConfig(Element config)
	{
		// Both flags are always written, even at their defaults, so a reload reads explicit values
		// instead of falling back to defaults.
		config.addContent(new Element("confirm").setText(Boolean.toString(shouldConfirm)));
		config.addContent(new Element("delete").setText(Boolean.toString(deleteTrash)));
	}

	@Override
	public final int getRight()
	{
		return RightConstants.WRITE;
	}

	@Override
	public final int getPriority()
	{
		// The priority is fixed at -1, below the 20 that Edit returns.
		return -1;
	}

	@Override
	public final boolean mayMergeEdit()
	{
		return true;
	}
}
