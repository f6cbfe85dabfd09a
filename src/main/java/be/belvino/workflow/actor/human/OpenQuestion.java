/*
 * Defines a step that asks an open question. It shows an HTML message and names the field that
 * receives the answer. The step is never a start step and needs no right. After loadConfig the
 * message is never null: a missing "html" child becomes an empty html element, and otherwise the
 * message is a copy passed through JDomHelper.clean. saveConfig clones the message back into the
 * config, so it expects loadConfig to have set it first.
 */
package be.belvino.workflow.actor.human;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.util.JDomHelper;
import be.belvino.workflow.actor.ActorHuman;

import org.jdom.Element;

/**
 * Holds the answer field name and an HTML element that is kept as its own copy, never as a node of
 * the loaded config.
 */
public abstract class OpenQuestion extends ActorHuman
{
	/** Field where to store the answer. */
	protected String variable;

	/** Question message. */
	protected Element message;

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try
		{
			OpenQuestion action = (OpenQuestion) create("be.belvino.workflow.actor.human.OpenQuestion");
			// The message element is deep-copied so the copy can be changed without affecting this
			// instance.
			action.variable = variable;
			if (message != null)
				action.message = (Element) message.clone();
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
		return I18n.AToms.tr("Question ouverte");
	}

	@Override
	public final boolean isStart()
	{
		return false;
	}

	@Override
	protected void loadConfig(Element config)
	{
		variable = config.getChildTextTrim("variable");
		// A blank variable becomes null, so getVariable returns null rather than an empty name and
		// saveConfig omits it.
		if (variable != null && variable.length() == 0)
			variable = null;
		// The config's own element is cloned before cleaning, so clean receives a detached copy
		// rather than part of the config tree.
		message = config.getChild("html");
		if (message == null)
			message = new Element("html");
		else
			message = JDomHelper.clean((Element) message.clone());
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.human.OpenQuestion";
	}

	@Override
	protected void saveConfig(Element config)
	{
		if (variable != null && variable.length() > 0)
			config.addContent(new Element("variable").setText(variable));
		config.addContent((Element) message.clone());
	}

	/** Return the variable name where to store the answer. */
	public String getVariable()
	{
		return variable;
	}

	@Override
	public final int getRight()
	{
		return RightConstants.NONE;
	}
}
