/*
 * A variant of AbstractSpecial that always reports itself as a start actor and fixes its real
 * class name.
 */
package be.belvino.workflow.actor.computer;

public abstract class StartSpecial
extends AbstractSpecial
{
	@Override
	protected final String getRealClassName(){ return "be.belvino.workflow.actor.computer.StartSpecial"; }
	
    @Override
    public final boolean isStart(){ return true; }
}
