/*
 * Accepts text that compiles as a java.util.regex pattern, so a field that holds a regular
 * expression shows syntax errors while it is typed.
 */
package be.belvino.util.swing.verifier;

import java.util.regex.Pattern;

import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class IsRegexInputVerifier extends TextComponentInputVerifier implements DocumentListener
{
	public IsRegexInputVerifier(JTextComponent component, boolean required)
	{
		super(component, required);
	}
	
	protected boolean verify(String content)
	{
		try
		{
			// Only compilation is tested; no flags are applied and the compiled pattern is thrown
			// away.
			Pattern.compile(content);
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}
}
