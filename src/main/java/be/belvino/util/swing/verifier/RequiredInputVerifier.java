package be.belvino.util.swing.verifier;

import javax.swing.text.JTextComponent;

/**
 * TextComponentInputVerifier checking that the value is not empty
 *
 */
public class RequiredInputVerifier extends TextComponentInputVerifier
{
	public RequiredInputVerifier(JTextComponent component)
	{
		super(component, true);
	}
	
	/**
	 * Any non-empty text is valid; empty text is rejected by the base class because required is
	 * true.
	 */
	protected boolean verify(String content)
	{
		return true;
	}

}
