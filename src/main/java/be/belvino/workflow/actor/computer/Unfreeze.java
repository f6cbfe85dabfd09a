/*
 * An actor that is never a start actor and carries no configuration. loadConfig and saveConfig do
 * nothing, so a saved config holds nothing for it. clone simply returns a new instance that create
 * builds from the base class name, and the label comes from I18n.AToms.tr.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import org.jdom.Element;

public abstract class Unfreeze
	extends ActorComputer
{
	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try{
			return (Unfreeze)create( getBaseClassName() );
		} catch( Exception e ){
			throw new CloneNotSupportedException( e.toString() );
		}
	}

	@Override
	public final String toString()
	{
		return I18n.AToms.tr( "Dégeler un document" );
	}
	
    @Override
    public final boolean isStart()
    {
    	return false;
    }

	@Override
	protected void loadConfig( Element config )
	{}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.Unfreeze";
	}

	@Override
	protected void saveConfig( Element config )
	{}
}
