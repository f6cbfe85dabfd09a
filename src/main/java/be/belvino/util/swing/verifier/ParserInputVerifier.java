/*
 * Accepts text that Parser.parse turns into an Expression. When logical is set, the expression's
 * type must also be Boolean. When a VariableSet is given, the expression is also evaluated against
 * it, and any exception during evaluation rejects the input.
 */
package be.belvino.util.swing.verifier;

import be.belvino.parser.Expression;
import be.belvino.parser.Parser;
import be.belvino.parser.VariableSet;

import javax.swing.text.JTextComponent;

public class ParserInputVerifier extends TextComponentInputVerifier
{
	public final boolean logical;
	
	private final VariableSet variables;
	
	public ParserInputVerifier(JTextComponent component, boolean logical, boolean required, VariableSet variables)
	{
		super(component, required);
		
		this.logical = logical;
		this.variables = variables;
	}
	
	public ParserInputVerifier(JTextComponent component, boolean logical, boolean required)
	{
		this(component, logical, required, null);
	}
	
	protected boolean verify(String content)
	{
		try
		{
			Expression exp = Parser.parse(content);
			// Compared by identity with Boolean.class, so only that exact type counts as logical.
			if (this.logical && exp.getType() != Boolean.class)
				return false;
			
			if (this.variables != null)
				 exp.evaluate(this.variables);
			
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
}
