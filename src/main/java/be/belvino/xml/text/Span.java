/*
 * Base class for a run of content inside a paragraph, carrying an unmerged style, link data (link,
 * alt, target) and a meta string. The shared style code turns the style flags into nested HTML
 * wrappers: setStyle builds JDOM elements and getStyle prepends opening tags to a buffer. previous
 * and next find neighbours through the paragraph's span list. sameStyle and changeStyle read and
 * write one flag at a time from a numeric code. Subclasses supply layout (calc), metrics, export
 * (save), merging and deletion.
 */
package be.belvino.xml.text;

import be.belvino.util.Helper;

import org.jdom.Element;
import org.jdom.Text;

abstract class Span implements StyleConstants
{
	Para        para;       // this span belongs to this paragraph
	int         start;      // start in Paragraph
	int         extent;     // 0 or more for real text, else 1 for walls
	String      link;
	String      alt;
	String      target;
	String      meta;
	StyleDefinition style;      // style, not merged with parent

	GraphicStyle graphic;       // valid after a call to calc() or
	                            // some get info methods

	Span(Para para, int extent, StyleDefinition style, String link, String alt, String target, String meta)
	{
		this.para = para;
		this.extent = extent;
		// A null style becomes NULL_STYLE, so every later style.getX() call here has an object to
		// work on.
		this.style = (style == null) ? StyleDefinition.NULL_STYLE : style;
		this.link = link;
		this.alt = alt;
		this.target = target;
		this.meta = meta;
	}

	abstract void save(Element root, int start, int end);

	/**
	 * Each tag is inserted at index 0, so the last one inserted ends up first: a link with bold
	 * and italic yields "<a><strong><em>" before the existing text. Only opening tags are written.
	 */
	void getStyle(StringBuffer buf)
	{
		if (style.getSup() == STYLE_SUP)
			buf.insert(0, "<sup>");

		if (style.getSub() == STYLE_SUB)
			buf.insert(0, "<sub>");

		if (style.getItalic() == STYLE_ITALIC)
			buf.insert(0, "<em>");

		if (style.getBold() == STYLE_BOLD)
			buf.insert(0, "<strong>");

		if (style.getUnder() == STYLE_UNDER)
			buf.insert(0, "<u>");

		if (style.getStrike() == STYLE_STRIKE)
			buf.insert(0, "<strike>");

		if ((link != null) && (link.length() > 0))
			buf.insert(0, "<a>");
	}

	/**
	 * The nesting matches getStyle: sup is innermost and the link anchor is outermost. For
	 * example, bold plus italic on a Text gives strong(em(text)). Strike becomes a span with class
	 * "strike" rather than a strike element, and the anchor's attributes come from DialogLink.set.
	 */
	Object setStyle(Object child)
	{
		Object res = child;

		if (style.getSup() == STYLE_SUP)
			res = addStyle("sup", res);

		if (style.getSub() == STYLE_SUB)
			res = addStyle("sub", res);

		if (style.getItalic() == STYLE_ITALIC)
			res = addStyle("em", res);

		if (style.getBold() == STYLE_BOLD)
			res = addStyle("strong", res);

		if (style.getUnder() == STYLE_UNDER)
			res = addStyle("u", res);

		if (style.getStrike() == STYLE_STRIKE)
		{
			Element e = addStyle("span", res);
			e.setAttribute("class", "strike");

			res = e;
		}

		if ((link != null) && (link.length() > 0))
		{
			Element e = addStyle("a", res);
			DialogLink.set(para.editor, e, link, alt, target);

			res = e;
		}

		return res;
	}

	/**
	 * Only a Text or an Element can be wrapped; any other child, including null, throws
	 * IllegalArgumentException carrying its string form.
	 */
	protected Element addStyle(String tag, Object child)
	{
		if (child instanceof Text)
			return new Element(tag).addContent((Text) child);
		else if (child instanceof Element)
			return new Element(tag).addContent((Element) child);

		throw new IllegalArgumentException(String.valueOf(child));
	}

	abstract int getAscent();

	abstract int getDescent();

	abstract int getLeading();

	abstract boolean merge(Span source);

	abstract int calc(CSS css, int lastSymbol, int pos);

	abstract boolean delete(int start, int end);

	abstract boolean isAtomic();

	String getToolTipText()
	{
		return null;
	}

	void edit() throws Exception
	{
	}

	void touch()
	{
		if (para != null)
			para.touch();
	}

	/**
	 * Returns null when the span has no paragraph, is first in the list (index 0) or is not in the
	 * list (index -1).
	 */
	final Span previous()
	{
		Span res;
		int  i;

		if (para == null)
			return null;

		if ((i = para.spans.indexOf(this)) <= 0)
			return null;

		res = para.spans.get(i - 1);

		return res;
	}

	/**
	 * Returns null when the span has no paragraph, is not in the list, or is the last span.
	 */
	final Span next()
	{
		Span res;
		int  i;

		if (para == null)
			return null;

		i = para.spans.indexOf(this);

		if ((i < 0) || (i >= (para.spans.size() - 1)))
			return null;

		res = para.spans.get(i + 1);

		return res;
	}

	boolean isAloneInPara()
	{
		return false;
	}

	/**
	 * Ranges are half-open. A span with start 5 and extent 3 covers 5 to 7, so the range 8..10
	 * skips it while 7..9 adds it.
	 */
	void getInfo(TextInfo info, int start, int end)
	{
		if ((start >= this.start + extent) || (end <= this.start))
			return;

		info.add(this);
	}

	/**
	 * A positive code asks whether that flag is set, and its negation asks whether the flag is
	 * INHERIT. META and LINK compare strings through Helper.equals, and LINK needs link, alt and
	 * target to all match. Unknown codes give false.
	 */
	boolean sameStyle(int code, String s, String link, String alt, String target)
	{
		switch (code)
		{
			case STYLE_BOLD:
				return (style.getBold() == STYLE_BOLD);

			case STYLE_ITALIC:
				return (style.getItalic() == STYLE_ITALIC);

			case STYLE_UNDER:
				return (style.getUnder() == STYLE_UNDER);

			case STYLE_SUB:
				return (style.getSub() == STYLE_SUB);

			case STYLE_SUP:
				return (style.getSup() == STYLE_SUP);

			case STYLE_STRIKE:
				return (style.getStrike() == STYLE_STRIKE);

			case STYLE_META:
				return Helper.equals(meta, s);

			case STYLE_LINK:

				return Helper.equals(this.link, link) && Helper.equals(this.alt, alt) && Helper.equals(this.target, target);

			case -STYLE_BOLD:
				return (style.getBold() == INHERIT);

			case -STYLE_ITALIC:
				return (style.getItalic() == INHERIT);

			case -STYLE_UNDER:
				return (style.getUnder() == INHERIT);

			case -STYLE_SUB:
				return (style.getSub() == INHERIT);

			case -STYLE_SUP:
				return (style.getSup() == INHERIT);

			case -STYLE_STRIKE:
				return (style.getStrike() == INHERIT);

			default:
				return false;
		}
	}

	/**
	 * StyleDefinition setters return a value that is stored back into style. Positive flag codes
	 * pass the code itself, which equals the flag constant, and negated codes reset the flag to
	 * INHERIT. Unknown codes leave the span unchanged, and this method does not call touch().
	 */
	void changeStyle(int code, String s, String link, String alt, String target)
	{
		switch (code)
		{
			case STYLE_BOLD:
			{
				style = style.setBold(STYLE_BOLD);

				break;
			}

			case STYLE_ITALIC:
			{
				style = style.setItalic(code);

				break;
			}

			case STYLE_UNDER:
			{
				style = style.setUnder(code);

				break;
			}

			case STYLE_SUB:
			{
				style = style.setSub(code);

				break;
			}

			case STYLE_SUP:
			{
				style = style.setSup(code);

				break;
			}

			case STYLE_STRIKE:
			{
				style = style.setStrike(code);

				break;
			}

			case -STYLE_BOLD:
			{
				style = style.setBold(INHERIT);

				break;
			}

			case -STYLE_ITALIC:
			{
				style = style.setItalic(INHERIT);

				break;
			}

			case -STYLE_UNDER:
			{
				style = style.setUnder(INHERIT);

				break;
			}

			case -STYLE_SUB:
			{
				style = style.setSub(INHERIT);

				break;
			}

			case -STYLE_SUP:
			{
				style = style.setSup(INHERIT);

				break;
			}

			case -STYLE_STRIKE:
			{
				style = style.setStrike(INHERIT);

				break;
			}

			case STYLE_META:
			{
				this.meta = s;

				break;
			}

			case STYLE_LINK:
			{
				this.link = link;
				this.alt = alt;
				this.target = target;

				break;
			}
		}
	}
}
