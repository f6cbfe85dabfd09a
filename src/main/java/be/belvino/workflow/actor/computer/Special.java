/*
 * Supplies the real class name to AbstractSpecial and marks the step as not a start.
 */
package be.belvino.workflow.actor.computer;

public abstract class Special
extends AbstractSpecial
{
	protected final String getRealClassName()
	{
		return "be.belvino.workflow.actor.computer.Special";
	}

	public final boolean isStart()
	{
		return false;
	}
}
