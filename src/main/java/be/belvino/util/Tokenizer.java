package be.belvino.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Tokenizer opens a string and permits a user to read each token, one at a
 * time. Tokens are separated by a single delimiter character given at
 * construction.
 * 
 * Empty tokens are skipped.
 * 
 */
public final class Tokenizer implements Iterator<String>, Enumeration<String>, Iterable<String>
{
	/**
	 * The current token is [start, index); index is the next delimiter or the string length.
	 */
	private String string;
	private int start;
	private int index;
	private char delimiter;

	/**
	 * Constructor.
	 * 
	 * @param text an input string.
	 * @param separator the delimiter character.
	 */
	public Tokenizer(String text, char separator)
	{
		this.string = text;
		this.delimiter = separator;
		// Starting at -1 makes move() begin the first token at offset 0. A null text throws
		// NullPointerException inside move().
		index = -1;
		move();
	}

	/**
	 * Test if this tokenizer can extract more tokens.
	 * 
	 * @return true if there are more tokens in the string
	 */
	public boolean hasMoreTokens()
	{
		// start < index means a non-empty token remains; after the last token, move() leaves start
		// at or past index.
		return index >= 0 && start < index;
	}

	/**
	 * Utility method converting a string into a string array.
	 * 
	 * @param text the separated string.
	 * @param separator a separator character.
	 * @return a string array.
	 */
	public static String[] toArray(String text, char separator)
	{
		List list = toList(text, separator, null);

		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Utility method converting a list of tokens in a string.
	 * 
	 * @param text the tokens.
	 * @param separator a separator character.
	 */
	public static String toString(Collection<String> text, char separator)
	{
		StringBuilder sb = new StringBuilder();
		for( Iterator<String> i = text.iterator(); i.hasNext(); )
		{
			// No separator is written while the builder is still empty, so leading empty strings
			// vanish. Empty strings elsewhere give runs of separators, which tokenizing drops
			// again.
			if( sb.length() > 0 )
				sb.append(separator);
			sb.append(i.next());
		}

		return sb.toString();
	}

	public static List<String> toList(String text, char separator, List<String> list)
	{
		// With a caller-supplied list, tokens are appended to it and that same list is returned.
		if( list == null )
			list = new ArrayList<String>();
		return addToCollection(text, separator, list);
	}

	/**
	 * Utility method to split a delimited string in a set of tokens.
	 * 
	 * @param text the delimited string
	 * @param separator the separator character to use for splitting.
	 * @param list the list to add the tokens.
	 */
	public static <C extends Collection<String>> C addToCollection(String text, char separator, C list)
	{
		if( text == null || text.length() == 0 )
			return list;

		for( Tokenizer st = new Tokenizer(text, separator); st.hasMoreTokens(); )
			list.add(st.nextToken());
		return list;
	}

	/**
	 * Advance cursor.
	 */
	private void move()
	{
		// Skip the delimiter that ended the previous token.
		start = index + 1;
		// Runs of delimiters give no empty tokens. For "a,,b" with ',', the second call finds ','
		// at 2 == start, steps to 3, and settles on "b" at [3, 4).
		for( ;; )
		{
			index = string.indexOf(delimiter, start);

			if( index < 0 )
			{
				index = string.length();
				break;
			}
			else if( index > start )
				break;
			start = index + 1;
		}
	}

	/**
	 * Return the remaining unparsed text, throws if nothing remaining.
	 */
	public String remaining()
	{
		if( !hasMoreTokens() )
			throw new NoSuchElementException();

		// Includes any later delimiters and leaves the cursor where it is.
		return string.substring(start);
	}

	/**
	 * Return the next string token from the parsed string.
	 * 
	 * @return a string
	 */
	public String nextToken()
	{
		if( !hasMoreTokens() )
			throw new NoSuchElementException();

		try
		{
			return string.substring(start, index);
		}
		finally
		{
			// Runs after the substring is taken, so the caller gets the current token while the
			// cursor moves on to the next.
			move();
		}
	}

	/**
	 * Return the next double token from the parsed string.
	 * 
	 * @return a double, the string is trimmed and parsed.
	 */
	public double nextDouble()
	{
		// An unparseable token throws NumberFormatException, and the token is consumed either way.
		return Double.parseDouble(nextToken().trim());
	}

	/**
	 * Return the next floating point value from the parsed string.
	 * 
	 * @return a float, the string is trimmed and parsed.
	 */
	public float nextFloat()
	{
		return Float.parseFloat(nextToken().trim());
	}

	/**
	 * Return the next integer from the parsed string.
	 * 
	 * @return an int, the string is trimmed and parsed.
	 */
	public int nextInt()
	{
		return Integer.parseInt(nextToken().trim());
	}

	/**
	 * Return true if the string contains the token.
	 */
	public static boolean contains(String text, String token, char delimiter)
	{
		if( text == null )
			return false;

		for( Tokenizer t = new Tokenizer(text, delimiter); t.hasMoreTokens(); )
		{
			if( t.nextToken().equals(token) )
				return true;
		}

		return false;
	}

	/**
	 * Return true if the string contains the token.
	 * 
	 * @param text the searched string.
	 * @param code the searched code as a String.
	 * @param delimiter a field separator.
	 */
	public static boolean contains(String text, int code, char delimiter)
	{
		if( text == null )
			return false;
		return contains(text, String.valueOf(code), delimiter);
	}

	/**
	 * Returns the number of tokens for a given delimited string.
	 * 
	 * @param text the delimited string
	 * @param delimiter the separator character to use for splitting.
	 * @return the number of tokens.
	 */
	public static int count(String text, char delimiter)
	{
		int count = 0;

		// Unlike addToCollection, a null text is not guarded here and throws NullPointerException.
		for( Tokenizer st = new Tokenizer(text, delimiter); st.hasMoreTokens(); )
		{
			st.move();
			count++;
		}

		return count;
	}

	@Override
	public boolean hasNext()
	{
		return hasMoreTokens();
	}

	@Override
	public String next()
	{
		return nextToken();
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasMoreElements()
	{
		return hasMoreTokens();
	}

	@Override
	public String nextElement()
	{
		return nextToken();
	}

	@Override
	public Iterator<String> iterator()
	{
		// Returns this tokenizer, so it can be walked only once; a second loop continues from the
		// current position.
		return this;
	}

}
