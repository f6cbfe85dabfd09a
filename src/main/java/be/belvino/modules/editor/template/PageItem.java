/*
 * Wraps a page div element and reads its id attribute as the ID.
 */
package be.belvino.modules.editor.template;

abstract class PageItem
{
    final org.jdom.Element div;

    PageItem(org.jdom.Element div)
    {
	this.div = div;
    }

    public final String getID()
    {
	return this.div.getAttributeValue("id");
    }
}
