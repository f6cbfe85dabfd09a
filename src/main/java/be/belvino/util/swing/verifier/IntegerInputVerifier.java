/*
 * Parses the trimmed text as a decimal int and checks it against inclusive bounds. The
 * two-argument constructor uses the whole int range, so only the number's form is checked.
 */
package be.belvino.util.swing.verifier;

import javax.swing.text.JTextComponent;

/**
 * TextComponentInputVerifier checking the validity of an integer within a range.
 *
 */
public class IntegerInputVerifier extends TextComponentInputVerifier
{
	final public int min;
	final public int max;
	
	public IntegerInputVerifier(JTextComponent component, boolean required)
	{
		this(component, required, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public IntegerInputVerifier(JTextComponent component, boolean required, int min, int max)
	{
		super(component, required);
		
		this.min = min;
		this.max = max;
	}
	
	protected boolean verify(String content)
	{
		try
		{
			// Text beyond the int range, such as 3000000000, throws and fails. A leading sign is
			// accepted.
			int value = Integer.parseInt(content);
			// Both bounds are inclusive: with min 1 and max 12, the value 12 passes and 13 fails.
			return (value >= this.min && value <= this.max);
		}
		catch (Exception e)
		{
			return false;
		}
	}

}
