package be.belvino.xml.text;

import be.belvino.util.Helper;

/**
 * Merges the attributes of several spans. A style flag is on in getState only when every span has
 * it. meta and link become "" once spans differ; alt and target come from the first span.
 */
final class TextInfo implements StyleConstants
{
	int plus, minus;
	private boolean first = true, mixedMeta, mixedLink;

	/**
	 * Accumulates the attributes and style flags of a span.
	 */
	void add(final Span span)
	{
		if (first)
		{
			meta = span.meta;
			link = span.link;
			alt = span.alt;
			target = span.target;
			first = false;
		}
		else
		{
			if (!mixedMeta && !Helper.equals(meta, span.meta))
			{
				mixedMeta = true;
				meta = "";
			}
			if (!mixedLink && !Helper.equals(link, span.link))
			{
				mixedLink = true;
				link = "";
			}
		}

		// bold
		if (span.style.getBold() == 1)
			plus |= 1;
		else
			minus |= 1;
		// italic
		if (span.style.getItalic() == 2)
			plus |= 2;
		else
			minus |= 2;
		// underline
		if (span.style.getUnder() == 4)
			plus |= 4;
		else
			minus |= 4;
		// superscript
		if (span.style.getSup() == 16)
			plus |= 16;
		else
			minus |= 16;
		// subscript
		if (span.style.getSub() == 8)
			plus |= 8;
		else
			minus |= 8;
		// strike-through
		if (span.style.getStrike() == 32)
			plus |= 32;
		else
			minus |= 32;
	}

	boolean getState(final int state)
	{
		return (plus & state) != 0 && (minus & state) == 0;
	}

	String meta, link, alt, target;
}
