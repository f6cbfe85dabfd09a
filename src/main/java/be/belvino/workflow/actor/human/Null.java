/*
 * Defines the unconditional transition step. It needs read right, is never a start step and always
 * allows merging with an edit. It holds a confirmation flag, a show-document flag and a
 * confirmation message per locale, which getConfirmMessage looks up by locale. The flags are saved
 * as "true"/"false" child text. On load they are compared with "false" without regard to case, so
 * a missing flag defaults to true.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.util.JDomHelper;
import be.belvino.util.LocaleMap;
import be.belvino.workflow.actor.ActorHuman;

import java.util.Locale;

import org.jdom.Element;

/** Action Null, transition. */
public abstract class Null extends ActorHuman
{
	/** Confirmation required ? */
	protected boolean shouldConfirm = true;

	/** Show the document ? */
	protected boolean showDocument = true;

	/** Confirmation message. */
	protected LocaleMap<String> confirmMessage = new LocaleMap<String>();

	@Override
	public boolean mayMergeEdit()
	{
		return true;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try
		{
			Null action = (Null) create("be.belvino.workflow.actor.human.Null");
			action.shouldConfirm = shouldConfirm;
			action.showDocument = showDocument;
			// putAll fills the copy's own map field, so the copy does not share this map object.
			action.confirmMessage.putAll(confirmMessage);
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
		return I18n.AToms.tr("Transition inconditionnelle");
	}

	@Override
	public final boolean isStart()
	{
		return false;
	}

	@Override
	public final boolean shouldConfirm()
	{
		return shouldConfirm;
	}

	@Override
	public String getConfirmMessage(Locale locale)
	{
		return confirmMessage.get(locale);
	}

	@Override
	protected final void loadConfig(Element config)
	{
		// A null config leaves both flags and the message map unchanged.
		if (config == null)
			return;
		shouldConfirm = !"false".equalsIgnoreCase(config.getChildTextTrim("confirm"));
		showDocument = !"false".equalsIgnoreCase(config.getChildTextTrim("showDoc"));
		// The map is cleared so that locales absent from the new config do not linger from an
		// earlier load.
		confirmMessage.clear();
		Element confirmMsg = config.getChild("confirmMessage");
		if (confirmMsg != null)
			JDomHelper.loadLocaleMapStringFromXML(confirmMsg, confirmMessage);
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.Null";
	}

	@Override
	protected final void saveConfig(Element config)
	{
		config.addContent(new Element("confirm").setText(Boolean.toString(shouldConfirm)));
		config.addContent(new Element("showDoc").setText(Boolean.toString(showDocument)));
		// An empty map writes no confirmMessage element, and reloading then leaves the map cleared
		// and empty.
		if (!confirmMessage.isEmpty())
			config.addContent(JDomHelper.saveLocaleMapToXML(confirmMessage, "confirmMessage"));
	}

	@Override
	public final int getRight()
	{
		return RightConstants.READ;
	}
}
