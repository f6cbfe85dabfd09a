/*
 * A start actor (isStart is always true) whose configuration is a list of category ids and an
 * optional single tag. loadConfig and saveConfig map these fields to and from child elements of a
 * JDOM config element. clone copies them into a fresh instance that create builds from the base
 * class name.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public abstract class StartOnDelete
extends ActorComputer
{
	/**
	 * Category ids kept in config order; duplicates are not removed.
	 */
	protected ArrayList<String> categories = new ArrayList<String>();
	protected String tags;

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try{
			StartOnDelete o = (StartOnDelete) create( getBaseClassName() );
			// Cloning the list gives the copy its own list that can change independently, while
			// the id strings themselves are shared.
			o.categories = (ArrayList<String>) this.categories.clone();
			o.tags = this.tags;
			return o;
		} catch( Exception e ){
			throw new CloneNotSupportedException( e.toString() );
		}
	}
	
	@Override
	public final String toString()
	{
		return I18n.AToms.tr( "Entrée lorsqu'une fiche est supprimée" );
	}
	
    @Override
    public final boolean isStart()
    {
    	return true;
    }

	/**
	 * Fixed priority; among the start actors here, update uses 80, delete 60, URL 40 and event 0.
	 */
	@Override
	public int getPriority()
	{
		return 60;
	}

	@Override
	protected void loadConfig( Element config )
	{
		this.categories.clear();
		// Category elements without an id attribute are skipped.
		for( Element el : (List<Element>) config.getChildren("category") ){
			String id = el.getAttributeValue("id");
			if( id != null )
				categories.add(id);
		}
		// Trimmed text means a whitespace-only tag becomes empty and is then stored as null, so
		// saveConfig writes no tag element for it.
		this.tags = config.getChildTextTrim("tag");
		if( this.tags != null && 0 == this.tags.length() )
			this.tags = null;
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.StartOnDelete";
	}

	@Override
	protected void saveConfig( Element config )
	{
		for( String id : categories ){
			Element el = new Element("category");
			el.setAttribute( "id", id );
			config.addContent(el);
		}
		if( null != this.tags && tags.length() > 0 )
			config.addContent( new Element("tag").setText( this.tags ) );
	}
}
