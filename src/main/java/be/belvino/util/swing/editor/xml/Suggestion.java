/*
 * Holds one completion entry: an HTML label for the popup, the plain label, the text to insert,
 * the range start..end it replaces, a caret offset into the inserted text, and a style.
 * Structure's popup action uses content, when it is an Element, to rename both tags instead of
 * inserting at the range. Equality uses the plain label; ordering sorts by style first and then by
 * label, ignoring case.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.StyleDef;

final class Suggestion implements Comparable {

	final String label;
	final String simple;
	final String text;
	final int start;
	final int end;
	final int move;
	final StyleDef style;
	Content content;

	Suggestion(final String simple, final String text, final int start, final int end, final int move, final StyleDef style) {
		this.simple = simple;
		this.label = toHTML(simple, text, style);
		this.text = text;
		this.start = start;
		this.end = end;
		this.move = move;
		this.style = style;
	}

	Suggestion(final String label, final int start, final int end, final int move, final StyleDef style) {
		this(label, label, start, end, move, style);
	}

	/**
	 * The caret offset is the first position after a '"' or a '>', whichever comes first, and
	 * otherwise the end of the text. For `href=""`, move is 6, between the quotes.
	 */
	Suggestion(final String label, final String text, final int start, final int end, final StyleDef style) {
		this.start = start;
		this.end = end;
		this.style = style;

		this.simple = label;

		this.label = toHTML(label, text, style);
		int p = text.length();
		int p2 = text.indexOf('\"')+1;
		if (p2!=0&&p2<p)
		{
			p = p2;
		}
		p2 = text.indexOf('>')+1;
		if (p2!=0&&p2<p)
		{
			p = p2;
		}

		this.text = text;
		this.move = p;
	}

	/**
	 * The label is escaped for &, < and >, then styled. A null text gives a struck-through label.
	 */
	static String toHTML(final String label, final String text, final StyleDef style) {
		String content = label.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		content = style.toHTML(content);

		if (text == null) {
			content = "<strike>" + content + "</strike>";
		}

		return "<html>" + content + "</html>";
	}

	@Override
    public String toString() {
		return label;
	}

	@Override
    public boolean equals(final Object o) {
		if (!(o instanceof Suggestion)) {
            return false;
        }
		return simple.equals(((Suggestion) o).simple);
	}

	@Override
    public int compareTo(final Object o) {
		if (!(o instanceof Suggestion)) {
            return 0;
        }
		Suggestion suggestion = (Suggestion) o;
		// The style comparison is reversed (the other style against this one), so styles that
		// compare higher sort first.
		int c = suggestion.style.compareTo(style);
		if (c != 0) {
            return c;
        }
		return simple.compareToIgnoreCase(suggestion.simple);
	}
}
