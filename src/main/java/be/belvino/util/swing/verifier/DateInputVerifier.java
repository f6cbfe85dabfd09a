/*
 * Accepts text that the current DateFormat parses completely. setFormat can replace the format at
 * any time, and a null format accepts anything.
 */
package be.belvino.util.swing.verifier;

import java.text.DateFormat;
import java.text.ParsePosition;

import javax.swing.text.JTextComponent;

public class DateInputVerifier extends TextComponentInputVerifier
{
	private DateFormat format;
	
	public DateInputVerifier(JTextComponent component, DateFormat format, boolean required)
	{
		super(component, required);
		
		this.format = format;
	}
	
	public void setFormat(DateFormat format)
	{
		this.format = format;
	}

	protected boolean verify(String content)
	{
		if (this.format == null)
			return true;
		
		ParsePosition position = new ParsePosition(0);
		// DateFormat instances are not thread-safe, so a shared format is locked while parsing.
		synchronized (this.format) { this.format.parse(content, position); }
		

		// Parsing stops at the first unusable character, and on failure the index stays at 0. So
		// only input consumed to its last character passes.
		return (position.getIndex() == content.length());
	}
}
