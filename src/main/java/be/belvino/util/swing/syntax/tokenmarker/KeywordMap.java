package be.belvino.util.swing.syntax.tokenmarker;

import java.util.HashMap;
import java.util.Locale;

import javax.swing.text.Segment;

/**
 * Maps keywords to token ids.
 */
public class KeywordMap
{
	private final HashMap<String, Byte> map = new HashMap<String, Byte>();
	private final boolean ignoreCase;

	public KeywordMap(boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}

	public void add(String keyword, byte id)
	{
		map.put(ignoreCase ? keyword.toUpperCase(Locale.ROOT) : keyword, id);
	}

	/**
	 * @param offset index of the word in <code>text.array</code>
	 * @return the id of the word, or 0 if it is not a keyword
	 */
	public byte lookup(Segment text, int offset, int length)
	{
		String word = new String(text.array, offset, length);
		Byte id = map.get(ignoreCase ? word.toUpperCase(Locale.ROOT) : word);
		return id == null ? 0 : id;
	}
}
