/*
 * Colours one line of JavaScript and returns TEXT or COMMENT, the only state that crosses a line
 * break, since strings and line comments end with their line. The tests run in a fixed order: the
 * comment openers come before the operator set, which also holds '/'.
 */
package be.belvino.util.swing.syntax.tokenmarker;

import javax.swing.text.Segment;

/**
 * Token marker for JavaScript: keywords (KEYWORD1), <code>this</code> and the like (KEYWORD2),
 * strings (LITERAL1; INVALID if left open at the end of the line), numbers and constants
 * (LITERAL2), block comments (COMMENT1, over several lines), line comments (COMMENT2) and
 * operators.
 */
public class JavaScriptTokenMarker extends TokenMarker
{
	private static final byte TEXT = 0;
	private static final byte COMMENT = 1;

	/**
	 * Case-sensitive, so "True" or "NULL" stay plain.
	 */
	private static final KeywordMap keywords = new KeywordMap(false);

	static {
		for ( String k : new String[] { "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete",
			"do", "else", "export", "extends", "finally", "for", "function", "if", "import", "in", "instanceof", "let", "new",
			"return", "switch", "throw", "try", "typeof", "var", "void", "while", "with", "yield" } )
			keywords.add(k, KEYWORD1);
		for ( String k : new String[] { "this", "super", "arguments" } )
			keywords.add(k, KEYWORD2);
		for ( String k : new String[] { "true", "false", "null", "undefined", "NaN", "Infinity" } )
			keywords.add(k, LITERAL2);
	}

	public JavaScriptTokenMarker()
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
			if ( state == COMMENT ) {
				if ( XMLTokenMarker.startsWith(array, i, end, "*/") ) {
					addToken(i + 2 - start, COMMENT1);
					start = i += 2;
					state = TEXT;
				} else {
					i++;
				}
			} else if ( XMLTokenMarker.startsWith(array, i, end, "/*") ) {
				addToken(i - start, NULL);
				start = i;
				i += 2;
				state = COMMENT;
			} else if ( XMLTokenMarker.startsWith(array, i, end, "//") ) {
				addToken(i - start, NULL);
				// A line comment takes the rest of the line and cannot continue on the next one,
				// hence TEXT.
				addToken(end - i, COMMENT2);
				return TEXT;
			} else if ( c == '"' || c == '\'' || c == '`' ) {
				addToken(i - start, NULL);
				int j = i + 1;
				// A backslash skips the next char, so an escaped quote does not close the string;
				// a trailing backslash pushes j past end, which the next line clamps to end and
				// marks INVALID.
				while ( j < end && array[j] != c )
					j += array[j] == '\\' ? 2 : 1;
				start = j < end ? j + 1 : end;
				addToken(start - i, j < end ? LITERAL1 : INVALID);
				i = start;
			} else if ( Character.isJavaIdentifierStart(c) ) {
				int j = i + 1;
				while ( j < end && Character.isJavaIdentifierPart(array[j]) )
					j++;
				byte id = keywords.lookup(line, i, j - i);
				// A non-keyword adds no token: start stays put and the name joins the pending
				// plain run.
				if ( id != NULL ) {
					addToken(i - start, NULL);
					addToken(j - i, id);
					start = j;
				}
				i = j;
			} else if ( Character.isDigit(c) ) {
				addToken(i - start, NULL);
				start = i + 1;
				// Letters and dots continue a number: "0x1F" and "1.5e3" are one LITERAL2 each,
				// but "1e-3" stops before the '-'.
				while ( start < end && (Character.isLetterOrDigit(array[start]) || array[start] == '.') )
					start++;
				addToken(start - i, LITERAL2);
				i = start;
			} else if ( "+-*/%=<>!&|^~?:".indexOf(c) >= 0 ) {
				addToken(i - start, NULL);
				// Each operator char is its own token, so "===" gives three OPERATOR tokens.
				addToken(1, OPERATOR);
				start = ++i;
			} else {
				i++;
			}
		}
		addToken(end - start, state == COMMENT ? COMMENT1 : NULL);
		return state;
	}
}
