/*
 * Finds the parent's first direct child with the given tag, creating and appending an empty one
 * when none exists.
 */
package be.belvino.xml.edit.module.export;

import org.jdom.Element;

/**
 * Simple locator to extract a simple element.
 */
class LocatorElement extends Locator
{
	protected final String tag;

	LocatorElement(Element parent, String tag)
	{
		super(parent);
		this.tag = tag;
	}

	@Override
	Element get()
	{
		// A null parent yields null rather than creating anything.
		if (parent == null) return null;
		Element e = parent.getChild(tag);
		if (e == null)
		{
			e = new Element(tag);
			parent.addContent(e);
		}
		return e;
	}
}
