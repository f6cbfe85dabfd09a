/*
 * Page item for a zone div, adding nothing to PageItem.
 */
package be.belvino.modules.editor.template;

final class ZoneItem
	extends PageItem
{
	ZoneItem(org.jdom.Element div)
	{
		super(div);
	}
}
