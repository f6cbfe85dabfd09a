/*
 * Base for a template page fetched from the client XML store, holding its id, name, parsed
 * document, category and flags taken from a status bit mask. The create factory loads the document
 * and chooses the subclass from its root element name.
 */
package be.belvino.modules.editor.template;

import be.belvino.atoms.Params;

import org.jdom.Document;

abstract class PageDocument
{
    int idd;
    String name;
    Document document;
    final boolean local;
    final boolean herited;
    boolean deleted = false;
    boolean created = false;

    Category category;

    PageDocument(int idd, String name, int templateStatus, Category category)
    {
	this.idd = idd;
	this.category = category;
	// Bit 1 sets local and bit 2 sets herited, so a status of 3 sets both and 1 sets only local.
	this.local = (templateStatus & 1) != 0;
	this.herited = (templateStatus & 2) != 0;
	this.name = name;
    }

    abstract String getTag();

    @Override
    public String toString()
    {
	return name;
    }

    static PageDocument create(int idd, String name, int templateStatus, Category category, Params params)
	    throws Exception
    {
	Document doc = params.clientXML.getDocument(idd);
	String root = doc.getRootElement().getName();
	if (root.equals("html"))
	    return new HtmlDocument(idd, name, templateStatus, doc, category);
	if (root.equals("zone"))
	    return new ZoneDocument(idd, name, templateStatus, doc, category);
	// Any root other than html or zone fails here, so no document is created.
	throw new IllegalStateException("invalid type " + root);
    }
}
