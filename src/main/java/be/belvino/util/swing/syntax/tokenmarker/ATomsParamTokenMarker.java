package be.belvino.util.swing.syntax.tokenmarker;

import be.belvino.util.swing.syntax.SyntaxStyle;

import java.awt.Color;

import javax.swing.text.Segment;

/**
 * Token marker for ATOMS parameter expressions.
 *
 * <p>Recognized constructs:</p>
 * <ul>
 *   <li><code>[:...]</code> parameter forms, marked as token type 6. Nested
 *       square brackets are counted, so the form only ends at its matching
 *       closing <code>]</code>.</li>
 *   <li><code>{...}</code> xpath expressions, marked as token type 7.</li>
 * </ul>
 *
 * <p>Each construct can be toggled independently via
 * {@link #ATomsParamTokenMarker(boolean, boolean)}; the no-arg form enables
 * both.</p>
 */
public class ATomsParamTokenMarker extends be.belvino.util.swing.syntax.tokenmarker.TokenMarker
{
	private final boolean param;
	private final boolean xpath;

	public ATomsParamTokenMarker()
	{
		this(true, true);
	}

	public ATomsParamTokenMarker(boolean param, boolean xpath)
	{
		this.param = param;
		this.xpath = xpath;
	}

	/**
	 * Default palette with a blue style for parameter forms (slot 6) and an
	 * orange style for xpath expressions (slot 7).
	 */
	@Override
	public SyntaxStyle[] getDefaultStyle()
	{
		SyntaxStyle [] dst = super.getDefaultStyle();
		// Slots 6 and 7 match the state numbers markTokensImpl uses for parameter forms and xpath
		// expressions.
		dst[6] = new SyntaxStyle(new Color(0x007fc0), false, true);
		dst[7] = new SyntaxStyle(new Color(0xc07f00), false, true);
		return dst;
	}

	/**
	 * ATOMS param/xpath marker - no block comments, no line comments
	 *
	 * @param state     the current state of the parser
	 * @param line      the line to tokenize
	 * @param lineIndex the index of the line
	 */
	@Override
	public byte markTokensImpl(byte state, Segment line, int lineIndex)
	{
		char [] array = line.array;
		final int offset = line.offset;
		final int end = line.count + offset;
		int lastOffset = offset;
		int cube = 0;   // bracket depth used only while scanning a [:...] form
		int i = offset;

		for ( ; i < end; i++ ) {
			int i1 = i + 1;

			char c = array[i];
			switch ( state ) {
				case 0:
					switch ( c ) {
						case '[':
							// parameter form - only when param is enabled
							if ( !this.param )
								break;
							addToken(i - lastOffset, state);
							lastOffset = i;
							// A '[' without a following ':' only splits the plain text here and
							// stays in state 0; the i1 < end check keeps a trailing '[' from
							// reading past the segment.
							if ( i1 < end && array[i1] == ':' ) {
								// The ':' is skipped so it is not scanned as form content;
								// lastOffset stays on the '[' so both characters belong to the
								// token.
								i += 1;  // swallow '[' AND ':'
								state = 6;
								cube = 1; // we're now inside the [] block
							}
							break;
						case '{':
							// xpath expression - only when xpath is enabled
							if ( !this.xpath )
								break;
							addToken(i - lastOffset, state);
							lastOffset = i;
							state = 7;
							break;
					}
					break;

				case 6:
					switch ( c ) {
						case '[':
							cube++;
							break;
						case ']':
							// The closing ']' is part of the token. For example, "[:a[b]]" at
							// offset 0 ends at index 6, giving a 7-character token.
							cube--;
							if ( cube <= 0  ) {
								// end of the parameter form
								addToken(i1 - lastOffset, state);
								// back to the default state
								lastOffset = i1;
								state = 0;
							}
							break;
					}
					break;

				case 7:
					switch ( c ) {
						case '}':
							// An xpath ends at the first '}'; braces are not counted.
							addToken(i1 - lastOffset, state);
							lastOffset = i1;
							state = 0;
					}
					break;

				default:
					throw new InternalError("Invalid state: " + state);
			}
		}

		/*
		 * End-of-line handling: state 5 is not terminated and is marked as
		 * invalid (token type 10).
		 */
		switch ( state ) {
			case 5:
				addToken(end - lastOffset, (byte) 10);
				state = 0;
				break;
			default:
				// Any unterminated form is emitted with its current state, and that state is
				// returned so the next line continues in it.
				addToken(end - lastOffset, state);
		}
		return state;
	}
}
