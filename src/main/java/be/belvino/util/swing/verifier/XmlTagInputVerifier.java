/*
 * Accepts a single name that JDomHelper.isValidIdentifier approves. Its verify(String) is public,
 * so it can also be called directly.
 */
package be.belvino.util.swing.verifier;

import be.belvino.util.JDomHelper;

import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class XmlTagInputVerifier extends TextComponentInputVerifier implements DocumentListener
{
	public XmlTagInputVerifier(JTextComponent component, boolean required)
	{
		super(component, required);
	}

	public boolean verify(String content)
	{
		return JDomHelper.isValidIdentifier(content);
	}
}
