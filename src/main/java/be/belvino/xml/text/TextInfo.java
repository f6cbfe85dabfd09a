/*
 * Folds the spans of a selection into one summary. meta, link, alt and target come from the first
 * span, and meta or link becomes an empty string once a later span differs. For the bold, italic,
 * underline, superscript, subscript and strike styles, plus gets a bit when any span has the style
 * and minus gets it when any span lacks it.
 */
package be.belvino.xml.text;

import be.belvino.util.Helper;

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
		if (span.style.getBold() == STYLE_BOLD)
			plus |= STYLE_BOLD;
		else
			minus |= STYLE_BOLD;
		// italic
		if (span.style.getItalic() == STYLE_ITALIC)
			plus |= STYLE_ITALIC;
		else
			minus |= STYLE_ITALIC;
		// underline
		if (span.style.getUnder() == STYLE_UNDER)
			plus |= STYLE_UNDER;
		else
			minus |= STYLE_UNDER;
		// superscript
		if (span.style.getSup() == STYLE_SUP)
			plus |= STYLE_SUP;
		else
			minus |= STYLE_SUP;
		// subscript
		if (span.style.getSub() == STYLE_SUB)
			plus |= STYLE_SUB;
		else
			minus |= STYLE_SUB;
		// strike-through
		if (span.style.getStrike() == STYLE_STRIKE)
			plus |= STYLE_STRIKE;
		else
			minus |= STYLE_STRIKE;
	}

	boolean getState(final int state)
	{
		// True only when every added span has the flag. Example: one bold and one plain span put
		// STYLE_BOLD in both masks, so the result is false.
		return (plus & state) != 0 && (minus & state) == 0;
	}

	String meta, link, alt, target;
}
