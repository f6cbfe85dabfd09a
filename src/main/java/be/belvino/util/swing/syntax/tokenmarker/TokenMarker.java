package be.belvino.util.swing.syntax.tokenmarker;

import be.belvino.util.swing.syntax.SyntaxStyle;

import java.awt.Color;

import javax.swing.text.Segment;

/**
 * Splits the lines of a text into tokens for {@link be.belvino.util.swing.syntax.JEditTextArea}.
 *
 * <p>A subclass implements {@link #markTokensImpl(byte, Segment, int)}, which reports the tokens
 * of one line with {@link #addToken(int, byte)} and returns the state that the next line starts
 * in. The token id indexes the array of {@link #getDefaultStyle()}.</p>
 */
public abstract class TokenMarker
{
	public static final byte NULL = 0;
	public static final byte COMMENT1 = 1;
	public static final byte COMMENT2 = 2;
	public static final byte LITERAL1 = 3;
	public static final byte LITERAL2 = 4;
	public static final byte LABEL = 5;
	public static final byte KEYWORD1 = 6;
	public static final byte KEYWORD2 = 7;
	public static final byte KEYWORD3 = 8;
	public static final byte OPERATOR = 9;
	public static final byte INVALID = 10;
	/** Number of token ids, and so the length of the style array. */
	public static final int ID_COUNT = 11;

	private int[] lengths = new int[16];
	private byte[] ids = new byte[16];
	private int tokenCount;

	/** State at the end of each line; only the first validLines entries are known. */
	private byte[] lineStates = new byte[64];
	private int validLines;

	/**
	 * Marks one line.
	 *
	 * @param state     the state at the end of the previous line, 0 for the first line
	 * @param line      the text of the line, without its line separator
	 * @param lineIndex the index of the line
	 * @return the state at the end of the line
	 */
	protected abstract byte markTokensImpl(byte state, Segment line, int lineIndex);

	/**
	 * Adds a token of the given length after the previous one; zero lengths are ignored.
	 */
	protected void addToken(int length, byte id)
	{
		if ( length <= 0 )
			return;
		if ( tokenCount == lengths.length ) {
			lengths = java.util.Arrays.copyOf(lengths, tokenCount * 2);
			ids = java.util.Arrays.copyOf(ids, tokenCount * 2);
		}
		lengths[tokenCount] = length;
		ids[tokenCount++] = id;
	}

	/**
	 * Marks a line, starting in the state that the previous line ended in. Lines before it must
	 * have been marked since the last {@link #invalidateFrom(int)} (see {@link #getValidLines()}).
	 * The tokens are then read with {@link #getTokenCount()}, {@link #getTokenLength(int)} and
	 * {@link #getTokenId(int)}.
	 */
	public void markTokens(Segment line, int lineIndex)
	{
		tokenCount = 0;
		byte state = markTokensImpl(lineIndex == 0 ? 0 : lineStates[lineIndex - 1], line, lineIndex);
		if ( lineIndex >= lineStates.length )
			lineStates = java.util.Arrays.copyOf(lineStates, Math.max(lineIndex + 1, lineStates.length * 2));
		if ( lineIndex == validLines )
			validLines++;
		else if ( lineIndex < validLines && lineStates[lineIndex] != state )
			validLines = lineIndex + 1;
		lineStates[lineIndex] = state;
	}

	/** Forgets the end states from the given line on, after the text changed there. */
	public void invalidateFrom(int line)
	{
		validLines = Math.min(validLines, Math.max(line, 0));
	}

	/** Number of lines, from the first, whose end state is known. */
	public int getValidLines()
	{
		return validLines;
	}

	public int getTokenCount()
	{
		return tokenCount;
	}

	public int getTokenLength(int index)
	{
		return lengths[index];
	}

	public byte getTokenId(int index)
	{
		return ids[index];
	}

	/**
	 * Returns a new array of {@link #ID_COUNT} styles, indexed by token id; entry 0 is
	 * <code>null</code>: plain text in the text area's colour. Subclasses may change the entries.
	 */
	public SyntaxStyle[] getDefaultStyle()
	{
		SyntaxStyle[] s = new SyntaxStyle[ID_COUNT];
		s[COMMENT1] = new SyntaxStyle(new Color(0x3f7f5f), true, false);
		s[COMMENT2] = new SyntaxStyle(new Color(0x7f7f9f), true, false);
		s[LITERAL1] = new SyntaxStyle(new Color(0x2a00ff), false, false);
		s[LITERAL2] = new SyntaxStyle(new Color(0x7f007f), false, false);
		s[LABEL] = new SyntaxStyle(new Color(0x9f3f00), false, true);
		s[KEYWORD1] = new SyntaxStyle(new Color(0x00007f), false, true);
		s[KEYWORD2] = new SyntaxStyle(new Color(0x7f0055), false, false);
		s[KEYWORD3] = new SyntaxStyle(new Color(0x007f7f), false, true);
		s[OPERATOR] = new SyntaxStyle(Color.black, false, true);
		s[INVALID] = new SyntaxStyle(Color.red, false, true);
		return s;
	}
}
