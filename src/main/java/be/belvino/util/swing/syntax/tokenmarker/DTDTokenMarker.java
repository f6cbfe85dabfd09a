/*
 * Splits one line of a DTD into styled tokens and returns the state that the next line starts in,
 * so comments, processing instructions, quoted values and open declarations carry over line
 * breaks. Each branch first flushes the pending plain run from start to i as NULL, then adds its
 * own token and moves start past it. The prefix and name tests come from XMLTokenMarker.
 */
package be.belvino.util.swing.syntax.tokenmarker;

import javax.swing.text.Segment;

/**
 * Token marker for document type definitions: markup declarations and their keyword
 * (KEYWORD1), reserved names such as #PCDATA (KEYWORD2), attribute types (KEYWORD3), quoted
 * values (LITERAL1), parameter entity references (LABEL), content model operators (OPERATOR),
 * comments (COMMENT1) and processing instructions (COMMENT2).
 */
public class DTDTokenMarker extends TokenMarker
{
	private static final byte TEXT = 0;
	private static final byte DECLARATION = 1;
	private static final byte DOUBLE_QUOTED = 2;
	private static final byte SINGLE_QUOTED = 3;
	private static final byte COMMENT = 4;
	private static final byte INSTRUCTION = 5;

	/**
	 * Case-sensitive, so only upper-case attribute types such as CDATA are found; other names look
	 * up to 0 and stay plain.
	 */
	private static final KeywordMap types = new KeywordMap(false);

	static {
		for ( String type : new String[] { "CDATA", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "NMTOKEN", "NMTOKENS",
			"NOTATION", "EMPTY", "ANY", "SYSTEM", "PUBLIC", "NDATA", "INCLUDE", "IGNORE" } )
			types.add(type, KEYWORD3);
	}

	public DTDTokenMarker()
	{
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
				case DECLARATION:
					if ( state == TEXT && c == '<' ) {
						addToken(i - start, NULL);
						start = i;
						if ( XMLTokenMarker.startsWith(array, i, end, "<!--") ) {
							state = COMMENT;
							i += 4;
						} else if ( XMLTokenMarker.startsWith(array, i, end, "<?") ) {
							state = INSTRUCTION;
							i += 2;
						} else {
							// Skips "<!" or "<" and then the name, so for "<!ELEMENT" the KEYWORD1
							// token is 9 chars long; a "<" followed by a non-name char gives a
							// token of 1.
							i = XMLTokenMarker.nameEnd(array, i + (XMLTokenMarker.startsWith(array, i, end, "<!") ? 2 : 1), end);
							addToken(i - start, KEYWORD1);
							start = i;
							state = DECLARATION;
						}
						// i already points past the markup, so the i++ at the end of the loop is
						// skipped.
						continue;
					} else if ( c == '%' && i + 1 < end && XMLTokenMarker.isNameChar(array[i + 1]) ) {
						addToken(i - start, NULL);
						start = XMLTokenMarker.nameEnd(array, i + 1, end);
						if ( start < end && array[start] == ';' )
							start++;
						addToken(start - i, LABEL);
						i = start;
						continue;
					} else if ( state == TEXT ) {
						break;
					} else if ( c == '>' ) {
						addToken(i - start, NULL);
						addToken(1, KEYWORD1);
						start = i + 1;
						state = TEXT;
					} else if ( c == '"' || c == '\'' ) {
						addToken(i - start, NULL);
						start = i;
						state = c == '"' ? DOUBLE_QUOTED : SINGLE_QUOTED;
					} else if ( "()|,*+?".indexOf(c) >= 0 ) {
						addToken(i - start, NULL);
						addToken(1, OPERATOR);
						start = i + 1;
					} else if ( c == '#' || XMLTokenMarker.isNameChar(c) ) {
						addToken(i - start, NULL);
						start = XMLTokenMarker.nameEnd(array, i + 1, end);
						// "#PCDATA" is KEYWORD2 over 7 chars; other names are looked up in types,
						// and an unknown one still forms its own NULL token.
						addToken(start - i, c == '#' ? KEYWORD2 : types.lookup(line, i, start - i));
						i = start;
						continue;
					}
					break;
				case DOUBLE_QUOTED:
				case SINGLE_QUOTED:
					// Only the quote that opened the value closes it; there is no escape, and the
					// other quote kind is part of the value.
					if ( c == (state == DOUBLE_QUOTED ? '"' : '\'') ) {
						addToken(i + 1 - start, LITERAL1);
						start = i + 1;
						state = DECLARATION;
					}
					break;
				case COMMENT:
					if ( XMLTokenMarker.startsWith(array, i, end, "-->") ) {
						addToken(i + 3 - start, COMMENT1);
						start = i += 3;
						state = TEXT;
						continue;
					}
					break;
				case INSTRUCTION:
					// The instruction ends at the first '>', with or without a '?' before it.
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
		// The tail keeps the style of the construct left open; an open declaration gives a plain
		// tail but the returned state stays DECLARATION.
		addToken(end - start, state == COMMENT ? COMMENT1 : state == INSTRUCTION ? COMMENT2
			: state == DOUBLE_QUOTED || state == SINGLE_QUOTED ? LITERAL1 : NULL);
		return state;
	}
}
