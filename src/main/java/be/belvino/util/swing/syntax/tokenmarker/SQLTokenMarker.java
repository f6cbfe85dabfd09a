/*
 * Colours one line of SQL with the words the caller registers, and returns the state for the next
 * line. Block comments and single-quoted strings continue over line breaks, while quoted names and
 * "--" comments end with their line.
 */
package be.belvino.util.swing.syntax.tokenmarker;

import javax.swing.text.Segment;

/**
 * Token marker for SQL: the words given to {@link #addKeyword(String)} (KEYWORD1),
 * {@link #addDataType(String)} (KEYWORD2), {@link #addSystemFunction(String)} (KEYWORD3) and
 * {@link #addOperator(String)} (OPERATOR), strings (LITERAL1, over several lines), quoted names
 * (LITERAL2), block comments (COMMENT1, over several lines) and line comments (COMMENT2).
 */
public class SQLTokenMarker extends TokenMarker
{
	private static final byte TEXT = 0;
	private static final byte COMMENT = 1;
	private static final byte STRING = 2;

	private final KeywordMap keywords;

	public SQLTokenMarker(boolean ignoreCase)
	{
		// Whether words match regardless of case is fixed here, both for the words added and for
		// the words looked up.
		keywords = new KeywordMap(ignoreCase);
	}

	public void addKeyword(String word)
	{
		keywords.add(word, KEYWORD1);
	}

	public void addDataType(String word)
	{
		keywords.add(word, KEYWORD2);
	}

	public void addSystemFunction(String word)
	{
		keywords.add(word, KEYWORD3);
	}

	public void addOperator(String word)
	{
		keywords.add(word, OPERATOR);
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
			if ( state == COMMENT || state == STRING ) {
				// A doubled quote as in 'it''s' closes the string after "'it'" and at once opens
				// another for "'s'", so the whole value is still LITERAL1.
				String close = state == COMMENT ? "*/" : "'";
				if ( XMLTokenMarker.startsWith(array, i, end, close) ) {
					i += close.length();
					addToken(i - start, state == COMMENT ? COMMENT1 : LITERAL1);
					start = i;
					state = TEXT;
				} else {
					i++;
				}
			} else if ( XMLTokenMarker.startsWith(array, i, end, "/*") || c == '\'' ) {
				addToken(i - start, NULL);
				start = i;
				i += c == '\'' ? 1 : 2;
				state = c == '\'' ? STRING : COMMENT;
			} else if ( XMLTokenMarker.startsWith(array, i, end, "--") ) {
				addToken(i - start, NULL);
				addToken(end - i, COMMENT2);
				return TEXT;
			} else if ( c == '"' || c == '[' ) {
				addToken(i - start, NULL);
				int j = i + 1;
				// There is no escape: the name ends at the first matching ']' or '"', and an
				// unclosed one runs to the end of the line without changing the state.
				while ( j < end && array[j] != (c == '[' ? ']' : '"') )
					j++;
				start = Math.min(j + 1, end);
				addToken(start - i, LITERAL2);
				i = start;
			} else if ( Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' ) {
				int j = i + 1;
				while ( j < end && (Character.isLetterOrDigit(array[j]) || array[j] == '_' || array[j] == '$' || array[j] == '#' || array[j] == '@') )
					j++;
				byte id = keywords.lookup(line, i, j - i);
				if ( id != NULL ) {
					addToken(i - start, NULL);
					addToken(j - i, id);
					start = j;
				}
				i = j;
			} else if ( "+-*/%=<>!&|^~".indexOf(c) >= 0 ) {
				addToken(i - start, NULL);
				addToken(1, OPERATOR);
				start = ++i;
			} else {
				i++;
			}
		}
		addToken(end - start, state == COMMENT ? COMMENT1 : state == STRING ? LITERAL1 : NULL);
		return state;
	}
}
