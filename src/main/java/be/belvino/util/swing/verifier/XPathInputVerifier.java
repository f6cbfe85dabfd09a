/*
 * Accepts text that Jaxen compiles into a JDOM XPath expression. Only the syntax is checked and
 * nothing is evaluated.
 */
package be.belvino.util.swing.verifier;

import javax.swing.text.JTextComponent;

import org.jaxen.jdom.JDOMXPath;

public class XPathInputVerifier extends TextComponentInputVerifier
{
	public XPathInputVerifier(JTextComponent component, boolean required)
	{
		super(component, required);
	}
	
	protected boolean verify(String content)
	{
		try
		{
			new JDOMXPath(content);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
}
