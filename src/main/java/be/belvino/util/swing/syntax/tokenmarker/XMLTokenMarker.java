/*
 * Colours one line of XML and returns the state for the next line, so tags, quoted values,
 * comments, CDATA sections and declarations may span lines. TEXT looks for '<' and '&'; TAG splits
 * names, '=' and values until '>' or "/>". tagId lets a subclass style element names, as
 * XSLTokenMarker does for "xsl:" names, and the static helpers also serve the other markers of
 * this package.
 */
package be.belvino.util.swing.syntax.tokenmarker;

import javax.swing.text.Segment;

/**
 * Token marker for XML: the markup of tags (KEYWORD1) and their names, attribute names
 * (KEYWORD2), quoted values (LITERAL1), comments (COMMENT1), CDATA sections (LITERAL2), entity
 * references (LABEL) and declarations or processing instructions (COMMENT2).
 */
public class XMLTokenMarker extends TokenMarker
{
	private static final byte TEXT = 0;
	private static final byte TAG = 1;
	private static final byte DOUBLE_QUOTED = 2;
	private static final byte SINGLE_QUOTED = 3;
	private static final byte COMMENT = 4;
	private static final byte CDATA = 5;
	private static final byte DECLARATION = 6;

	public XMLTokenMarker()
	{
	}

	/**
	 * Token id of a tag name.
	 *
	 * @param start index of the name in <code>array</code>
	 * @param end   index just after the name
	 */
	protected byte tagId(char[] array, int start, int end)
	{
		return KEYWORD1;
	}

	@Override
	protected byte markTokensImpl(byte state, Segment line, int lineIndex)
	{
		char[] array = line.array;
		int end = line.offset + line.count;
		int start = line.offset;   // start of the text not yet added as a token
		int i = start;
		while ( i < end ) {
			char c = array[i];
			switch ( state ) {
				case TEXT:
					if ( c == '<' ) {
						addToken(i - start, NULL);
						start = i;
						// The longer openers are tested first, since "<!--" and "<![CDATA[" also
						// start with "<!".
						if ( startsWith(array, i, end, "<!--") ) {
							state = COMMENT;
							i += 4;
						} else if ( startsWith(array, i, end, "<![CDATA[") ) {
							state = CDATA;
							i += 9;
						} else if ( startsWith(array, i, end, "<!") || startsWith(array, i, end, "<?") ) {
							state = DECLARATION;
							i += 2;
						} else {
							// For "</p>" the markup "</" is one KEYWORD1 token of 2, "p" takes the
							// id from tagId, and the '>' is added later in TAG; an empty name adds
							// nothing.
							int nameStart = startsWith(array, i, end, "</") ? i + 2 : i + 1;
							addToken(nameStart - i, KEYWORD1);
							i = nameEnd(array, nameStart, end);
							addToken(i - nameStart, tagId(array, nameStart, i));
							start = i;
							state = TAG;
						}
						continue;
					} else if ( c == '&' ) {
						addToken(i - start, NULL);
						int j = i + 1;
						// '#' is accepted for character references: "&amp;" and "&#38;" are LABEL
						// tokens of 5 chars, and a lone '&' is a LABEL of 1.
						while ( j < end && (isNameChar(array[j]) || array[j] == '#') )
							j++;
						if ( j < end && array[j] == ';' )
							j++;
						addToken(j - i, LABEL);
						start = i = j;
						continue;
					}
					break;
				case TAG:
					// '>' is tested first; "/>" closes an empty element as one KEYWORD1 token of
					// 2.
					if ( c == '>' || startsWith(array, i, end, "/>") ) {
						addToken(i - start, NULL);
						start = i + (c == '>' ? 1 : 2);
						addToken(start - i, KEYWORD1);
						i = start;
						state = TEXT;
						continue;
					} else if ( c == '"' || c == '\'' ) {
						addToken(i - start, NULL);
						start = i;
						state = c == '"' ? DOUBLE_QUOTED : SINGLE_QUOTED;
					} else if ( c == '=' ) {
						addToken(i - start, NULL);
						addToken(1, OPERATOR);
						start = i + 1;
					} else if ( isNameChar(c) ) {
						addToken(i - start, NULL);
						start = nameEnd(array, i, end);
						addToken(start - i, KEYWORD2);
						i = start;
						continue;
					}
					break;
				case DOUBLE_QUOTED:
				case SINGLE_QUOTED:
					if ( c == (state == DOUBLE_QUOTED ? '"' : '\'') ) {
						addToken(i + 1 - start, LITERAL1);
						start = i + 1;
						state = TAG;
					}
					break;
				case COMMENT:
				case CDATA:
					if ( startsWith(array, i, end, state == COMMENT ? "-->" : "]]>") ) {
						addToken(i + 3 - start, state == COMMENT ? COMMENT1 : LITERAL2);
						start = i += 3;
						state = TEXT;
						continue;
					}
					break;
				case DECLARATION:
					// A declaration or instruction ends at its first '>'.
					if ( c == '>' ) {
						addToken(i + 1 - start, COMMENT2);
						start = i + 1;
						state = TEXT;
					}
					break;
				default:
					throw new InternalError("Invalid state: " + state);
			}
			i++;
		}
		// TAG and TEXT leave a plain tail; open constructs keep their style to the end of the
		// line.
		addToken(end - start, openTokenId(state));
		return state;
	}

	private static byte openTokenId(byte state)
	{
		switch ( state ) {
			case DOUBLE_QUOTED:
			case SINGLE_QUOTED:
				return LITERAL1;
			case COMMENT:
				return COMMENT1;
			case CDATA:
				return LITERAL2;
			case DECLARATION:
				return COMMENT2;
			default:
				return NULL;
		}
	}

	static boolean startsWith(char[] array, int i, int end, String s)
	{
		// With fewer chars left than s holds there is no match, so no index at or past end is
		// read.
		if ( end - i < s.length() )
			return false;
		for ( int k = 0; k < s.length(); k++ )
			if ( array[i + k] != s.charAt(k) )
				return false;
		return true;
	}

	static boolean isNameChar(char c)
	{
		// ':' counts, so a prefixed name such as "xsl:template" is one name.
		return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' || c == ':';
	}

	static int nameEnd(char[] array, int i, int end)
	{
		while ( i < end && isNameChar(array[i]) )
			i++;
		// Returns i itself when array[i] is not a name char.
		return i;
	}
}
