package be.belvino.util.swing.syntax;

import java.awt.Color;
import java.awt.Font;

/**
 * Colour and font style of one kind of token.
 */
public class SyntaxStyle
{
	private final Color color;
	private final boolean italic;
	private final boolean bold;
	private Font base, styled;

	public SyntaxStyle(Color color, boolean italic, boolean bold)
	{
		this.color = color;
		this.italic = italic;
		this.bold = bold;
	}

	public Color getColor()
	{
		return color;
	}

	/** The given font in this style's weight and posture. */
	public Font getStyledFont(Font font)
	{
		if ( font != base ) {
			base = font;
			styled = font.deriveFont((bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0));
		}
		return styled;
	}
}
