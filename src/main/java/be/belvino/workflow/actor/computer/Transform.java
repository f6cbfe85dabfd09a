/*
 * An actor that is never a start actor and holds one XSLT stylesheet as a JDOM Document. The
 * constructor installs an identity stylesheet by default. loadConfig replaces it with the
 * stylesheet element found in the config, or with an empty stylesheet root when there is none.
 * saveConfig appends a copy of the root back into the config.
 */
package be.belvino.workflow.actor.computer;

import be.belvino.atoms.I18n;
import be.belvino.util.JDomHelper;
import be.belvino.workflow.actor.ActorComputer;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public abstract class Transform
extends ActorComputer
{
	protected Document xslt;

	/**
	 * An identity stylesheet: elements and attributes are copied recursively, and text falls to
	 * XSLT's built-in rule, so the input passes through unchanged.
	 */
	private static final String DEFAULT_XSLT = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n" +
		"\t<xsl:template match=\"*|@*\">\n" +
		"\t\t<xsl:copy>\n" +
		"\t\t\t<xsl:apply-templates select=\"@*\"/>\n" +
		"\t\t\t<xsl:apply-templates/>\n" +
		"\t\t</xsl:copy>\n" +
		"\t</xsl:template>\n" +
		"</xsl:stylesheet>\n";
	
	public Transform()
	{
		try {
			SAXBuilder sb = new SAXBuilder();
			this.xslt = sb.build( new StringReader( DEFAULT_XSLT ) );
		} catch( Exception e ) {
			// If parsing fails, an empty stylesheet root in the XSLT namespace is used instead, so
			// xslt is still set.
			e.printStackTrace();
			this.xslt = new Document( new Element( "stylesheet", JDomHelper.XSLT_NAMESPACE ) );
		}
	}
	
	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		try {
			Transform o = (Transform) create( getBaseClassName() );
			// A deep copy, so editing the clone's stylesheet leaves this one untouched.
			o.xslt = (Document) xslt.clone();
			return o;
		} catch( Exception e ) {
			throw new CloneNotSupportedException( e.toString() );
		}
	}
	
	@Override
	public final String toString()
	{
		return I18n.AToms.tr( "Appliquer une transformation XSLT" );
	}
	
    @Override
    public final boolean isStart(){ return false; }
	
	@Override
	protected void loadConfig( Element config )
	{
		Element xslt = config.getChild( "stylesheet", JDomHelper.XSLT_NAMESPACE );
		// The found element is cloned because a JDOM element that already has a parent cannot be
		// attached to a new Document.
		if( null != xslt )
			this.xslt = new Document( (Element)xslt.clone() );
		else
			this.xslt = new Document( new Element( "stylesheet", JDomHelper.XSLT_NAMESPACE ) );
	}

	@Override
	protected String getBaseClassName()
	{
		return "be.belvino.workflow.actor.computer.Transform";
	}

	@Override
	protected void saveConfig( Element config )
	{
		// The root is cloned for the same reason: it already belongs to xslt and cannot also be
		// added to config.
		config.addContent( (Element) xslt.getRootElement().clone() );
	}
}
