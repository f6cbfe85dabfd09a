/*
 * Leaves each subclass one job, verify(String), and handles trimming, the empty case and the
 * field's color itself. Document edits, focus changes and one deferred run after construction all
 * go through verify(JComponent). That method paints the background white or pink. Text that is
 * empty after trimming never reaches the subclass: it passes unless required is set.
 */
package be.belvino.util.swing.verifier;

import java.awt.Color;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * InputVerifier able to manage the validity of the content of a JTextComponent.<br>
 * The passed JTextComponent's InputVerifier is replaced with this TextComponentInputVerifier,
 * which also listens to changes of its Document.
 *
 */
public abstract class TextComponentInputVerifier extends InputVerifier implements DocumentListener, Runnable
{
	public final static Color COLOR_OK = Color.WHITE;
	public final static Color COLOR_KO = new Color(0xFF, 0xC8, 0xC8);

	private final boolean required;
	private final JTextComponent textComponent;

	public TextComponentInputVerifier(JTextComponent textComponent, boolean required)
	{
		this.textComponent = textComponent;
		this.required = required;

		this.textComponent.getDocument().addDocumentListener( this );
		this.textComponent.setInputVerifier(this);
		// Deferred so the first check runs on the event thread after the subclass constructor has
		// set the fields its verify needs.
		SwingUtilities.invokeLater(this);	// initial verification
	}

	protected abstract boolean verify(String content);

	public final boolean verify(JComponent input)
	{
		if (input != this.textComponent )
			return true;

		boolean valid = true;

		// Trimmed so that surrounding spaces never reach subclass checks; "  12 " checks as "12".
		String content = this.textComponent.getText().trim();
		if (content.length() == 0)
		{
			if (this.required)
				valid = false;
		}
		else
			valid = verify(content);

		setOk(valid);
		return valid;
	}
	
	public final void setOk(boolean isOk)
	{
		// Only the background changes; invalid text is kept.
		this.textComponent.setBackground(isOk ? COLOR_OK : COLOR_KO);
	}

	public final boolean shouldYieldFocus(JComponent input)
	{
		if (input != this.textComponent)
			return true;

		// Rewriting the trimmed text fires document events that verify again. Leaving the field is
		// never blocked, only flagged.
		this.textComponent.setText(this.textComponent.getText().trim());
		verify(this.textComponent);

		return true;
	}

	/**
	 * Every edit re-verifies, so the color follows each keystroke.
	 */
	public void insertUpdate(DocumentEvent e) { verify(this.textComponent); }
	public void removeUpdate(DocumentEvent e) { verify(this.textComponent); }
	public void changedUpdate(DocumentEvent e) { verify(this.textComponent); }
	
	public void run()
	{
		verify(this.textComponent);
	}
}
