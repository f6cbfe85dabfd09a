/*
 * Describes a highlighting language as tags, each made of a start string, an end string and the
 * attributes for the run they enclose. It also builds attribute sets that share one monospaced
 * font and tab layout. The constructor sorts tags longest start first and records, for each first
 * character, the longest start beginning with it. A scanner calls isStart to learn how many
 * characters to gather, fills a getArray buffer, then calls getTag for the longest matching tag.
 */
package be.belvino.util.swing.editor.syntax;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/**
 * <pre>
 * SyntaxTextPane syntaxTextPane = new SyntaxTextPane(FreeMarker.CONFIG);
 * syntaxTextPane.setText("some text");
 * </pre>
 */
public class Config
{
	////////////////////////////////////////////////////////////////////////////
	// ATTRIBUTE SETS
	////////////////////////////////////////////////////////////////////////////

	private static final TabSet tabSet;
	/**
	 * One hundred tab stops 24 points apart (24, 48, … 2400), shared by every set made in
	 * getAttributeSet.
	 */
	static
	{
		TabStop[] tabs = new TabStop[100];
		for (int i = 0; i < tabs.length; i++)
		{
			tabs[i] = new TabStop(24 * (i + 1));
		}
		
		tabSet = new TabSet(tabs);
	}
	
	public final String name;
	
	// original order is not important
	private final Tag[] tags;
	/**
	 * Maps a start's first character to the longest start length with that character; max is the
	 * longest start overall, so a getArray buffer holds any start.
	 */
	private final HashMap<Character, Integer> starts;
	private int max;
	
	
	public Config(String name, Tag... tags)
	{
		this.name = name;
		this.tags = tags.clone();
		// compareTo orders longer starts first, so getTag tries "</" before "<" and returns the
		// longest match.
		Arrays.sort(this.tags);
		
		this.starts = new HashMap<Character, Integer>();
		
		for (Tag tag : this.tags)
		{
			// Each start needs at least one character, since charAt(0) is read here.
			Character character = tag.start.charAt(0);
			int length = tag.start.length();
			Integer value = this.starts.get(character);
			
			if (value == null
				|| length > value.intValue())
			{
				this.starts.put(character, length);
				if (length > this.max)
				{
					this.max = length;
				}
			}
		}
		
		// With no tags nothing is recorded and max stays 0.
		if (this.max == 0)
		{
			throw new IllegalStateException("no tags");
		}
	}
	
	char[] getArray()
	{
		return new char[this.max];
	}
	
	int isStart(char character)
	{
		Integer start = this.starts.get(character);
		if (start == null)
		{
			return 0;
		}
		
		return start;
	}
	
	/**
	 * Returns the first tag, longest start first, whose start equals the leading characters of
	 * chars, or null; chars should come from getArray so every start fits.
	 */
	Tag getTag(char[] chars)
	{
		tags : for (Tag tag : this.tags)
		{
			int length = tag.start.length();
			
			for (int i = 0; i < length; i++)
			{
				if (chars[i] != tag.start.charAt(i))
				{
					continue tags;
				}
			}
			
			return tag;
		}
		
		return null;
	}
	
	public static final class Tag implements java.lang.Comparable<Tag>
	{
		final String start, end;
		final MutableAttributeSet attribute;
		
		public Tag(String start, String end, MutableAttributeSet attribute)
		{
			if (start == null)
			{
				throw new NullPointerException("null start");
			}
			
			if (end == null)
			{
				throw new NullPointerException("null end");
			}
			
			if (attribute == null)
			{
				throw new NullPointerException("null attribute");
			}
			
			this.start = start;
			this.end = end;
			this.attribute = attribute;
		}
		
		/**
		 * Descending by start length: comparing a 4-character start with a 2-character one gives 2
		 * - 4 = -2, so the longer sorts first.
		 */
		public int compareTo(Tag o)
		{
			return o.start.length() - start.length();
		}
	}
	
	/**
	 * A null colour or a false slant or bold leaves that attribute unset rather than setting it
	 * off.
	 */
	public static SimpleAttributeSet getAttributeSet(Color foreground, Color background, boolean slant, boolean bold)
	{
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setTabSet(attributes, tabSet);
		StyleConstants.setFontFamily(attributes, "Monospaced");
		StyleConstants.setFontSize(attributes, 12);
		
		if (foreground != null)
			StyleConstants.setForeground(attributes, foreground);
		if (background != null)
			StyleConstants.setBackground(attributes, background);
		
		if (slant)
			StyleConstants.setItalic(attributes, true);
		if (bold)
			StyleConstants.setBold(attributes, true);
		
		return attributes;
	}

}
