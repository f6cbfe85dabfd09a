/*
 * Holds one styled run of paragraph text in a growable char array, with extent counting the live
 * characters. The insert and delete methods edit the array in place and call touch after a change.
 * calc resolves the graphic style and splits the characters into Word items added to the
 * paragraph; the metric getters read that graphic, so calc must run before them. save writes a
 * character range back as JDOM text, which setStyle may wrap in an element.
 */
package be.belvino.xml.text;

import be.belvino.util.Helper;

import org.jdom.Element;

/**
 * Span holding a run of characters.
 */
@SuppressWarnings({"JavaDoc"})
final class Text extends Span
{
	static final char NBSP = '\u00A0';
	// Kept in the buffer in place of NBSP; save replaces it with NBSP, as it does FAKE_SOFT_HYPHEN
	// with SOFT_HYPHEN.
	static final char FAKE_NBSP = '\u00AF';
	static final char SOFT_HYPHEN = '\u00AD';
	static final char FAKE_SOFT_HYPHEN = '\u00A6';
	// FAKE_BR and FAKE_HR each end a word in calc, and a FAKE_HR standing alone gets the width
	// minus 4.
	static final char FAKE_BR = '\u00A4';
	static final char FAKE_PARA = '\u00B6';
	static final String FAKE_PARA_STRING = String.valueOf(FAKE_PARA);
	static final char FAKE_HR = '\u00FE';
	static final char NDASH = '\u2013', MDASH = '\u2014', COPYRIGHT = '\u00A9', REGISTERED = '\u00AE', TRADEMARK = '\u0099', EURO = '\u20AC';

	// Only the first extent entries are live, and capacity always equals chars.length; trim and
	// ensureCapacity keep the two in step.
	char[] chars;
	int capacity;

	Text(final Para para, final String s, final StyleDefinition style, final String link, final String alt,
		 final String meta, final String target)
	{
		super(para, s.length(), style, link, alt, meta, target);
		chars = s.toCharArray();
		capacity = chars.length;
		touch();
	}

	@Override
	boolean isAtomic()
	{
		return false;
	}

	@Override
	boolean merge(final Span span)
	{
		// Appends a following text span whose style, link, alt and meta match, and absorbs an
		// empty one without checking anything. Returning false leaves both spans unchanged.
		if (span instanceof Text)
		{
			final Text txt = (Text) span;
			if (txt.extent == 0)
				return true;
			{
				if (txt.style.equals(style) && Helper.equals(txt.link, link) && Helper.equals(txt.alt, alt) &&
					Helper.equals(txt.meta, meta))
					insert(extent, txt.chars, 0, txt.extent);
				else return false;
			}
			return true;
		}
		else
			return false;
	}

	@Override
	boolean delete(final int from, final int to)
	{
		// from and to are in the same frame as start, with to exclusive. When the range covers the
		// whole span the method returns true and leaves the characters alone. A partial overlap
		// shifts the tail left, shrinks extent, may trim and returns false. Example: start 10,
		// extent 8 and range 12..15 give a=2, b=5 and a new extent of 5.
		if (from < start + extent && to > start)
		{
			touch();
			if (from <= start && to >= start + extent)
				return true;

			int a = from - start, b = to - start;
			if (a < 0) a = 0;
			if (b > extent) b = extent;
			System.arraycopy(chars, b, chars, a, extent - b);
			extent -= b - a;
			trim();
		}
		return false;
	}

	void set(final String text)
	{
		chars = text.toCharArray();
		extent = capacity = chars.length;
		touch();
	}

	/**
	 * Shrinks array to desired capacity
	 */
	private void trim()
	{
		// Example: extent 10 with capacity 100 shrinks the array to 20. With extent 5 the floor of
		// 16 applies, and nothing changes unless the new size is below capacity.
		final int newCapacity = Math.max(16, 2 * extent);
		if (newCapacity < capacity)
		{
			final char[] chars = this.chars;
			this.chars = new char[newCapacity];
			System.arraycopy(chars, 0, this.chars, 0, extent);
			capacity = newCapacity;
		}
	}

	/**
	 * Increases capacity of array if necessary to ensure that it can hold at
	 * least the number of components specified by the minimum capacity argument.
	 */
	private void ensureCapacity(final int minCapacity)
	{
		if (capacity < minCapacity)
		{
			// Growth starts from the current capacity: below 4 it jumps to 4, otherwise it grows
			// by half until it is large enough. Example: capacity 10 and minCapacity 20 go 10, 15,
			// 22.
			int newCapacity = capacity;
			do
			{
				if (newCapacity < 4)
					newCapacity = 4;
				else
					newCapacity = newCapacity * 3 / 2;  // 1.5
			}
			while (newCapacity < minCapacity);
			final char[] chars = this.chars;
			this.chars = new char[newCapacity];
			System.arraycopy(chars, 0, this.chars, 0, extent);
			capacity = newCapacity;
		}
	}

	boolean insert(final int where, final char c)
	{
		if (where < 0 || where > extent)
			return false;
		// Characters below 32, such as tab or newline, are refused and the method returns false.
		if (c < 0 || c < 32)
			return false;
		else
		{
			ensureCapacity(extent + 1);
			if (where < extent)
				System.arraycopy(chars, where, chars, where + 1, extent - where);
			chars[where] = c;
			extent++;
			touch();
			return true;
		}
	}

	private void insert(int where, final char[] buf, final int from, final int extent)
	{
		// Copies buf[from..from+extent) one character at a time through insert(int, char). Refused
		// characters are dropped, and where only moves past accepted ones. The parameter extent
		// shadows the field.
		if (where < 0 || where > this.extent || extent <= 0 || buf == null || from < 0 || from + extent > buf.length)
			return;
		ensureCapacity(this.extent + extent);
		for (int i = 0; i < extent; i++)
			if (insert(where, buf[from + i]))
				where++;
	}

	void insert(final int where, final String s)
	{
		// where is an absolute offset; subtracting the span and paragraph starts turns it into an
		// index in chars.
		int a = where - (start + para.start);
		final int end = s.length();
		if (a < 0 || a > extent || end <= 0)
			return;
		ensureCapacity(extent + end);
		for (int i = 0; i < end; i++)
			if (insert(a, s.charAt(i)))
				a++;
	}

	@Override
	int calc(final CSS css, final int x, final int width)
	{
		// Builds the graphic from the CSS span rule for meta, merged with this span's style and
		// the paragraph's merged style.
		graphic = css.get("span", meta).mergeWithSon(style).mergeWithParent(this.para.mergedStyle)
			.getStyleGraphics();

		if (link != null)
			graphic = graphic.setLink(true);

		start = x;
		// An empty span still adds a zero-size word so it keeps a place in the line.
		if (extent == 0)
		{
			para.items.add(new Word(this, 0, 0, 0, 0, 0));
			return 0;
		}
		else
		{
		final int h = getAscent() + getDescent();
		int a = 0;
		// split the characters into words fitting in the given width
		while (a < extent)
		{
			// Each pass builds one word: j counts characters, tw sums glyph widths and e holds the
			// trailing space width. A non-space after spaces backs j off by one, so that character
			// starts the next word. So does a non-space that would bring tw to width once the word
			// already has a character. Example: widths a, b, c, d = 5, space = 3, wordSpacing 2 on
			// "ab cd" give word 0..3 with tw 10 and e = max(1, 2+3) = 5, then word 3..5 with tw
			// 10.
			int tw = 0, j, e = 0;
			for (j = 1; a + j <= extent; j++)
			{
				final char ca = this.chars[a + j - 1];
				int w = graphic.charWidth(ca, j == 1);
				if (ca == FAKE_BR || ca == FAKE_HR)
				{
					// A break character that is not first is left for the next word, so it always
					// forms a word by itself.
					if (j != 1)
						j--;
					else if (ca == FAKE_HR)
						tw = width - 4;
					else
						tw += w;
					break;
				}
				else if (a + j < extent)
				{
					if (ca == ' ')
					{
						if (e == 0)
							e = graphic.wordSpacing;
						e = Math.max(1, e + w);
					}
					else if (e > 0)
					{
						j--;
						break;  // change word !
					}
					else
					{
						if (j > 1 && tw + w >= width)
						{
							j--;
							break;
						}
						else
							tw += w;
					}
				}
				else
				{
					tw += w;
					break;
				}
			}
			para.items.add(new Word(this, a, j, tw, h, e));
			a += j;
		}
		// Returns the number of character positions the span takes.
		return extent;
		}
	}

	@Override
	public String toString()
	{
		return new String(chars, 0, extent);
	}

	@Override
	int getAscent()
	{
		return graphic.metrics.getAscent();
	}

	@Override
	int getDescent()
	{
		return graphic.metrics.getDescent();
	}

	@Override
	int getLeading()
	{
		return graphic.metrics.getLeading();
	}

	@Override
	void save(final Element parent, final int from, final int to)
	{
		// from and to are absolute with to exclusive; a1..b1 is the inclusive index range clipped
		// to this span.
		final int a = from - (start + para.start), b = to - (start + para.start);
		int a1, b1;
		if (a >= extent || b < 0 || extent == 0)
			return;
		a1 = Math.max(0, a);
		b1 = Math.min(extent - 1, b - 1);
		if (b1 < a1)
			return;
		{
			String text = new String(chars, a1, b1 - a1 + 1);
			text = text.replace(FAKE_NBSP, NBSP);
			text = text.replace(FAKE_SOFT_HYPHEN, SOFT_HYPHEN);
			// setStyle may return the text itself or an element wrapping it, so both cases are
			// added.
			final Object element = setStyle(new org.jdom.Text(text));

			if (element instanceof org.jdom.Text)
				parent.addContent((org.jdom.Text) element);
			else if (element instanceof Element)
				parent.addContent((Element) element);
		}
	}

	@Override
	Object setStyle(final Object o)
	{
		Object item = super.setStyle(o);
		// Any meta other than empty or "orthographe" adds a span element that carries meta as its
		// class.
		if (meta != null && meta.length() > 0 && !meta.equals("orthographe"))
		{
			final Element span = addStyle("span", item);
			span.setAttribute("class", meta);
			item = span;
		}
		return item;
	}


}
