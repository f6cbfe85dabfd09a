/*
 * A start actor (isStart is always true) configured with category ids, an XPath expression string
 * and a type string. loadConfig reads the category id attributes plus the xpath and type child
 * elements. saveConfig writes them back with xpath and type first. clone copies all three into a
 * new instance built from the base class name.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.workflow.actor.ActorComputer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public abstract class StartOnURL
extends ActorComputer
{
	protected ArrayList<String> categories = new ArrayList<String>();
	protected String xpath;
	protected String types;

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try{
			StartOnURL o = (StartOnURL) create( getBaseClassName() );
			// A shallow list copy: the new actor gets its own list holding the same id strings.
			o.categories = (ArrayList<String>) this.categories.clone();
			o.xpath = this.xpath;
			o.types = this.types;
			return o;
		} catch( Exception e ){
			throw new CloneNotSupportedException( e.toString() );
		}
	}
	
	@Override
	public final String toString()
	{
		return I18n.AToms.tr( "Entrée dans le workflow si URL modifiée" );
	}
	
    @Override
    public final boolean isStart()
    {
    	return true;
    }

	@Override
	public int getPriority()
	{
		return 40;
	}

	@Override
	protected void loadConfig( Element config )
	{
		this.categories.clear();
		// Categories without an id attribute are dropped.
		for( Element el : (List<Element>) config.getChildren("category") ){
			String id = el.getAttributeValue("id");
			if( id != null )
				categories.add(id);
		}
		// Both xpath and type children are read directly, so config must contain them; their
		// trimmed text replaces the previous values.
		this.xpath = config.getChild("xpath").getTextTrim();
		this.types = config.getChild("type").getTextTrim();
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.StartOnURL";
	}

	@Override
	protected void saveConfig( Element config )
	{
		config.addContent( new Element("xpath").setText( this.xpath ) );
		config.addContent( new Element("type").setText( this.types ) );
		for( String id : categories ){
			Element el = new Element("category");
			el.setAttribute( "id", id );
			config.addContent(el);
		}
	}
}
