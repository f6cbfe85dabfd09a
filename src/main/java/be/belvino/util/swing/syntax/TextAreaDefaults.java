package be.belvino.util.swing.syntax;

/**
 * Initial settings of a {@link JEditTextArea}.
 */
public class TextAreaDefaults
{
	public boolean editable = true;
	/** Preferred size of the visible text, in lines and characters. */
	public int rows = 25;
	public int cols = 80;
}
