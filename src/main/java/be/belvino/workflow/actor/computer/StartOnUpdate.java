/*
 * A start actor (isStart is always true) configured with category ids, an optional tag and a
 * frozen flag. Unlike the other settings, frozen is stored as an attribute on the config element
 * itself rather than as a child. clone, loadConfig and saveConfig move these three values between
 * instances and JDOM elements.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public abstract class StartOnUpdate
extends ActorComputer
{
	protected ArrayList<String> categories = new ArrayList<String>();
	/**
	 * Defaults to false; loadConfig also sets it to false when the attribute is absent.
	 */
	protected boolean frozen = false;
	protected String tags;

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try{
			StartOnUpdate o = (StartOnUpdate) create( getBaseClassName() );
			o.categories = (ArrayList<String>) this.categories.clone();
			o.frozen = this.frozen;
			o.tags = this.tags;
			return o;
		} catch( Exception e ){
			throw new CloneNotSupportedException( e.toString() );
		}
	}
	
	@Override
	public final String toString()
	{
		return I18n.AToms.tr("Entrée lorsqu'une fiche est modifiée" );
	}
	
    @Override
    public final boolean isStart()
    {
    	return true;
    }

	@Override
	public int getPriority()
	{
		return 80;
	}

	@Override
	protected void loadConfig( Element config )
	{
		this.categories.clear();
		for( Element el : (List<Element>) config.getChildren("category") ){
			String id = el.getAttributeValue("id");
			if( id != null )
				categories.add(id);
		}
		// An exact, case-sensitive match: only the text "true" sets the flag, so "TRUE" or a
		// missing attribute gives false.
		this.frozen = "true".equals(config.getAttributeValue("frozen"));
		// An empty or whitespace-only tag becomes null, matching saveConfig, which skips a null or
		// empty tag.
		this.tags = config.getChildTextTrim("tag");
		if( this.tags != null && 0 == this.tags.length() )
			this.tags = null;
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.StartOnUpdate";
	}

	@Override
	protected void saveConfig( Element config )
	{
		for( String id : categories ){
			Element el = new Element("category");
			el.setAttribute( "id", id );
			config.addContent(el);
		}
		// Always written, as "true" or "false", so a saved config round-trips through the exact
		// match in loadConfig.
		config.setAttribute("frozen", String.valueOf(frozen));
		if( null != this.tags && tags.length() > 0 )
			config.addContent( new Element("tag").setText( this.tags ) );
	}
}
