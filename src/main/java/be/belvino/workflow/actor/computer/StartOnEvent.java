/*
 * A start actor (isStart is always true) configured with a set of event types, tags and
 * categories, plus a sub-category flag. The collections are final, so clone and loadConfig fill or
 * clear them in place instead of replacing them. loadConfig reads optional tags, events and
 * categories wrapper elements. saveConfig always writes the tags and events wrappers, even when
 * they are empty, and writes categories only when there is at least one.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;
import be.belvino.workflow.actor.EventType;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

public abstract class StartOnEvent
	extends ActorComputer
{
	/**
	 * TreeSet keeps tags unique and in natural string order, so saveConfig writes them sorted
	 * whatever order they were loaded in.
	 */
	protected final Set<String> tags = new TreeSet<String>();
	/**
	 * EnumSet iterates in the declaration order of EventType, which fixes the order of event
	 * elements on save.
	 */
	protected final EnumSet<EventType> eventTypes = EnumSet.noneOf( EventType.class );
	protected final Set<String> categories = new TreeSet<String>();
	protected boolean subCategories;
	
	@Override
	public final StartOnEvent clone() throws CloneNotSupportedException
	{
		try {
			final StartOnEvent o = (StartOnEvent)create( getBaseClassName() );
			o.tags.addAll( this.tags );
			o.eventTypes.addAll( this.eventTypes );
			o.categories.addAll( this.categories );
			o.subCategories = this.subCategories;
			return o;
		} catch( Exception e ) {
			// The caught exception is attached as the cause so its stack trace survives the
			// conversion.
			CloneNotSupportedException e2 = new CloneNotSupportedException( e.getMessage() );
			e2.initCause( e );
			throw e2;
		}
	}
	
    @Override
    public final boolean isStart()
    {
    	return true;
    }

	@Override
	public int getPriority()
	{
		return 0;
	}

	@Override
	public String toString()
	{
		return I18n.AToms.tr( "Entrée lors d'un événement sur une fiche" );
	}

	@Override
	final protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.StartOnEvent";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void loadConfig( Element config )
	{
		this.tags.clear();
		this.eventTypes.clear();
		this.categories.clear();
		
		Element elTags = config.getChild("tags");
		if( elTags != null ){
			for( Element el : (List<Element>)elTags.getChildren("tag") )
				this.tags.add( el.getTextTrim() );
		}
		
		Element elEvents = config.getChild("events");
		if( elEvents != null ){
			for( Element el : (List<Element>)elEvents.getChildren("event") )
				this.eventTypes.add( EventType.valueOf( el.getTextTrim() ) );
		}
		
		Element elCategories = config.getChild("categories");
		if( elCategories != null ){
			// Boolean.parseBoolean ignores case and yields false for a missing attribute: "TRUE"
			// gives true, while no attribute gives false.
			subCategories = Boolean.parseBoolean( elCategories.getAttributeValue("subCategories") );
			for( Element el : (List<Element>)elCategories.getChildren("category") )
				this.categories.add( el.getTextTrim() );
		}
	}

	@Override
	protected void saveConfig( Element config )
	{
		Element elTags = new Element("tags");
		for( String s : this.tags )
			elTags.addContent( new Element("tag").setText( s ) );
		config.addContent( elTags );
		
		Element elEvents = new Element("events");
		for( EventType eventType : this.eventTypes )
			elEvents.addContent( new Element("event").setText( eventType.name() ) );
		config.addContent( elEvents );
		
		// With no categories, neither the wrapper nor the subCategories flag is written.
		if( ! categories.isEmpty() ){
			Element elCategories = new Element("categories");
			elCategories.setAttribute("subCategories", String.valueOf( subCategories ) );
			for( String s : this.categories )
				elCategories.addContent( new Element("category").setText( s ) );
			config.addContent( elCategories );
		}
	}
}
