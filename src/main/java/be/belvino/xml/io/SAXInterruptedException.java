/*
 * A SAXException whose message is always "interrupted".
 */
package be.belvino.xml.io;

import org.xml.sax.SAXException;

public class SAXInterruptedException extends SAXException
{
	public SAXInterruptedException()
	{
		super("interrupted");
	}
}
