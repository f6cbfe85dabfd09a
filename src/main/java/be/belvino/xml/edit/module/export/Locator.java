package be.belvino.xml.edit.module.export;

import org.jdom.Element;

/**
 * Abstract locator to be used to find where to write a line of data in the document.
 */
abstract class Locator
{
	/**
	 * The element from which we search for data.
	 */
	protected final Element parent;

	Locator(Element parent)
	{
		this.parent = parent;
	}

	/**
	 * Returns the target element, or null when it cannot be located.
	 */
	abstract Element get();
}
