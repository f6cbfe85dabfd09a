/*
 * Splits the text on the separator character and accepts it only if JDomHelper.isValidIdentifier
 * approves every token.
 */
package be.belvino.util.swing.verifier;

import be.belvino.util.JDomHelper;
import be.belvino.util.Tokenizer;

import javax.swing.text.JTextComponent;

public class TagListInputVerifier extends TextComponentInputVerifier
{
	public final char sep;
	
	public TagListInputVerifier(JTextComponent component, char sep, boolean required)
	{
		super(component, required);
		
		this.sep = sep;
	}
	
	protected boolean verify(String content)
	{
		Tokenizer tok = new Tokenizer(content, this.sep);
		
		// The first bad token ends the loop with false. Text that yields no tokens passes.
		while (tok.hasMoreTokens())
		{
			if (!JDomHelper.isValidIdentifier(tok.nextToken()))
				return false;
		}
		
		return true;
	}
}
