package be.belvino.util.swing.verifier;

import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * TextComponentInputVerifier checking that a string does not exceed a maximum length.
 *
 */
public class MaxLengthInputVerifier extends TextComponentInputVerifier implements DocumentListener
{
	final public int max;
	
	public MaxLengthInputVerifier(JTextComponent component, int max, boolean required)
	{
		super(component, required);
		
		this.max = max;
	}
	
	/**
	 * Measured on the trimmed text; max is inclusive.
	 */
	protected boolean verify(String content)
	{
		return (content.length()<=max);
	}
}
