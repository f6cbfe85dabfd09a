/*
 * Returns the document's root element only when its name matches the requested tag, otherwise
 * null.
 */
package be.belvino.xml.edit.module.export;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Element locator used to recover the document root.
 */
final class LocatorRoot extends Locator
{
	private final String tag;

	LocatorRoot(Document doc, String tag)
	{
		super(doc.getRootElement());
		this.tag = tag;
	}

	@Override
	Element get()
	{
		if (parent == null) return null;
		// A mismatched root name yields null, so the importer rejects the column path as invalid.
		if (!parent.getName().equals(tag)) return null;
		return parent;
	}
}
