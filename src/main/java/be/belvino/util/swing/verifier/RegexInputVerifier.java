/*
 * Accepts text that the whole pattern matches, and a null pattern accepts anything. The String
 * constructor compiles with DOTALL so that "." also matches line breaks.
 */
package be.belvino.util.swing.verifier;

import java.util.regex.Pattern;

import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * TextComponentInputVerifier checking the validity of a string regarding a regular expression.
 *
 */
public class RegexInputVerifier extends TextComponentInputVerifier implements DocumentListener
{
	final public Pattern pattern;
	
	public RegexInputVerifier(JTextComponent component, Pattern pattern, boolean required)
	{
		super(component, required);
		
		this.pattern = pattern;
	}
	
	public RegexInputVerifier(JTextComponent component, String regex, boolean required)
	{
		// Compiling here means an invalid regex throws PatternSyntaxException from the constructor
		// instead of failing later.
		this(component, Pattern.compile(regex, Pattern.DOTALL), required);
	}
	
	protected boolean verify(String content)
	{
		if (this.pattern == null)
			return true;
		
		// matches() requires the entire trimmed text to match, not just part of it: the pattern
		// \d+ rejects "12a".
		if (!this.pattern.matcher(content).matches())
			return false;
		
		return true;
	}
}
