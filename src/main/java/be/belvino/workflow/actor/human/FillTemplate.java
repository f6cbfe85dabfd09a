/*
 * Defines a base for steps that fill a named template; each subclass supplies the name through
 * getTemplate. The step is never a start step and needs read right. It has no configuration:
 * loadConfig and saveConfig are final and empty. So clone only needs to recreate the same class,
 * using a name from which any ".client." package segment is stripped.
 */
package be.belvino.workflow.actor.human;

import be.belvino.users.RightConstants;
import be.belvino.workflow.actor.ActorHuman;

import org.jdom.Element;

/** Abstract class for Actor that constructs a Template document. */
public abstract class FillTemplate extends ActorHuman
{
	/** Return the template name. */
	protected abstract String getTemplate();

	@Override
	public final String toString()
	{
		return "remplir " + getTemplate();
	}

	@Override
	public final boolean isStart()
	{
		return false;
	}

	private final String getActorName()
	{
		String fullName = getClass().getName();
		// Removes the first ".client." segment but keeps one dot, because i + 7 skips ".client"
		// and keeps the trailing ".". For example, a.b.client.Foo gives a.b.Foo. The test i > 0
		// leaves a name that begins with the segment unchanged.
		int i = fullName.indexOf(".client.");
		if (i > 0)
			return fullName.substring(0, i) + fullName.substring(i + 7);
		else
			return fullName;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try
		{
			// Only need the class name to be preserved
			return create(getActorName());
		}
		catch (Exception e)
		{
			throw new CloneNotSupportedException(e.toString());
		}
	}

	@Override
	protected final void loadConfig(Element config)
	{
	}

	@Override
	protected String getBaseClassName()
	{
		// The base class name is the same stripped name that clone passes to create.
		return getActorName();
	}

	@Override
	protected final void saveConfig(Element config)
	{
	}

	@Override
	public final int getRight()
	{
		return RightConstants.READ;
	}
}
