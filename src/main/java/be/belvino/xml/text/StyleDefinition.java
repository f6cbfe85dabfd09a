/*
 * StyleDefinition holds text style attributes read from a CSS-like rule block. Integer attributes
 * use Integer.MIN_VALUE to mean "not specified", and colors and font family use null for the same
 * purpose. Once built, instances are treated as values: every setter returns this when nothing
 * changes, and otherwise returns a changed copy, so definitions can be shared and compared with
 * equals and hashCode. mergeWithParent and mergeWithSon combine two definitions for inheritance.
 * getStyleGraphics applies only the specified attributes on top of GraphicStyle.DEFAULT.
 * NULL_STYLE, the all-unspecified instance, is recognised by identity and short-circuits both
 * merges.
 */
package be.belvino.xml.text;

import be.belvino.util.Helper;
import be.belvino.util.InputStreamParser;
import be.belvino.util.data.HashCodeBuilder;

import java.awt.Color;
import java.awt.Insets;
import java.io.IOException;

/**
 * Implementing StyleConstants lets the STYLE_, CAPS_, ALIGN_ and range constants be used
 * unqualified throughout.
 */
final class StyleDefinition implements StyleConstants, Cloneable {

	/**
	 * Has every attribute unspecified, zero margins and border width 0. Both merge methods check
	 * for it with ==, so a separately built all-unspecified definition still goes through a full
	 * merge.
	 */
	static final StyleDefinition NULL_STYLE = new StyleDefinition();

	/**
	 * Cache for hashCode, where 0 means "not yet computed"; a definition whose fields hash to 0
	 * simply recomputes on every call.
	 */
	private int hashCode = 0;

	private StyleDefinition () {
		// Every integer attribute starts unspecified, so a parsed block changes only the
		// properties it names.
		bold = fontSize = strike = sup = sub = under = align
						= transform = wordSpacing = letterSpacing = italic
						= Integer.MIN_VALUE;
		background = foreground = borderColor = null;
		fontFamily = null;
		// Each instance gets its own Insets because the parser writes the individual sides in
		// place.
		margin = new Insets(0,0,0,0);
		// A width of 0 is never produced by the parser, which accepts border widths from 1 up, so
		// 0 marks "no border".
		borderWidth = 0;
	}

	// copy constructor
	private StyleDefinition (StyleDefinition cl) {
		bold = cl.bold;
		italic = cl.italic;
		letterSpacing = cl.letterSpacing;
		wordSpacing = cl.wordSpacing;
		fontSize = cl.fontSize;
		transform = cl.transform;
		align = cl.align;
		foreground = cl.foreground;
		background = cl.background;
		under = cl.under;
		sub = cl.sub;
		sup = cl.sup;
		strike = cl.strike;
		fontFamily = cl.fontFamily;
		// Insets is mutable, so the copy gets its own instance. The hashCode cache is not copied
		// and restarts at 0.
		margin = (Insets) cl.margin.clone();
		borderWidth = cl.borderWidth;
		borderColor = cl.borderColor;
	}

	public Object clone () {
		// Goes through the copy constructor rather than super.clone, so the result has its own
		// margin and a fresh hash cache.
		return new StyleDefinition(this);
	}

	// parse css, a '{' is expected next on the input
	StyleDefinition (InputStreamParser in) throws IOException {
		// Starts from the all-unspecified state, then reads property name, ':' and value triples
		// until '}'. An unrecognised name is only printed, and the tokens after it are then read
		// as names in turn.
		this();
		String tk = CSS.next(in);
		if (!"{".equals(tk))
			throw new IOException("'{' expected got "+tk);

		String attr;
		while (true) {
			attr = CSS.next(in);
			// Separators and the !important marker are skipped wherever they appear, so !important
			// has no effect.
			if (";".equals(attr)
					|| "!important".equals(attr))
				continue;
			if ("}".equals(attr))
				break;
			if ("font-weight".equals(attr)) {
				CSS.read(in, ":");
				attr = CSS.next(in);
				// "normal" stores the negated constant, meaning explicitly not bold, which differs
				// from Integer.MIN_VALUE (inherit). Numeric weights such as 700 are rejected.
				if ("normal".equals(attr))
					bold = -STYLE_BOLD;
				else if ("bold".equals(attr))
					bold = STYLE_BOLD;
				else
					throw new IOException("unknown font-weight: "+attr);
			} else if ("font-style".equals(attr)) {
				CSS.read(in, ":");
				attr = CSS.next(in);
				if ("normal".equals(attr))
					italic = -STYLE_ITALIC;
				else if ("italic".equals(attr))
					italic = STYLE_ITALIC;
				else
					throw new IOException("unknown font-style: "+attr);
			} else if ("text-decoration".equals(attr)) {
				CSS.read(in, ":");
				attr = CSS.next(in);
				// Only "normal" and "line-through" are accepted; "underline" throws, and "normal"
				// affects strike only, never under.
				if ("normal".equals(attr))
					strike = -STYLE_STRIKE;
				else if ("line-through".equals(attr))
					strike = STYLE_STRIKE;
				else
					throw new IOException("unknown text-decoration: "+attr);
			} else if ("font-family".equals(attr)) {
				CSS.read(in, ":");
				// The whole string value is stored as given, with no split into a fallback list.
				attr = CSS.nextString(in);
				fontFamily = attr;
			} else if ("letter-spacing".equals(attr)) {
				CSS.read(in, ":");
				// The value is range-checked after it is stored, so a failure throws out of the
				// constructor and the object is never returned.
				letterSpacing = CSS.nextPx(in);
				if (letterSpacing < LETTER_SPACING_MIN || letterSpacing > LETTER_SPACING_MAX)
					throw new IOException("illegal letterSpacing "+letterSpacing);
			} else if ("word-spacing".equals(attr)) {
				CSS.read(in, ":");
				wordSpacing = CSS.nextPx(in);
				if (wordSpacing < WORD_SPACING_MIN || wordSpacing > WORD_SPACING_MAX)
					throw new IOException("illegal wordSpacing "+wordSpacing);
			} else if ("text-transform".equals(attr)) {
				CSS.read(in, ":");
				attr = CSS.next(in);
				// text-transform and font-variant both write transform, so the later one in the
				// block wins. For example, "font-variant: small-caps; text-transform: uppercase"
				// ends as CAPS_UPPERCASE.
				if ("none".equals(attr))
					transform = CAPS_NORMAL;
				else if ("uppercase".equals(attr))
					transform = CAPS_UPPERCASE;
				else if ("lowercase".equals(attr))
					transform = CAPS_LOWERCASE;
				else if ("capitalize".equals(attr))
					transform = CAPS_CAPITALIZE;
				else
					throw new IOException("unknown text-transform: "+attr);
			} else if ("font-variant".equals(attr)) {
				CSS.read(in, ":");
				attr = CSS.next(in);
				if ("small-caps".equals(attr))
					transform = CAPS_SMALLCAPS;
				else
					throw new IOException("unknown font-variant: "+attr);
			} else if ("text-align".equals(attr)) {
				CSS.read(in, ":");
				attr = CSS.next(in);
				if ("left".equals(attr))
					align = ALIGN_LEFT;
				else if ("right".equals(attr))
					align = ALIGN_RIGHT;
				else if ("center".equals(attr))
					align = ALIGN_CENTER;
				else if ("justify".equals(attr))
					align = ALIGN_JUSTIFY;
				else
					throw new IOException("unknown text-align: "+attr);
			} else if ("color".equals(attr)) {
				CSS.read(in, ":");
				attr = CSS.next(in);
				// Color.decode accepts numeric forms such as "#FF0000". A name such as "red"
				// throws NumberFormatException, which is not the IOException used for other bad
				// input.
				foreground = Color.decode(attr);
			} else if ("background-color".equals(attr)) {
				CSS.read(in, ":");
				attr = CSS.next(in);
				background = Color.decode(attr);
			} else if ("font-size".equals(attr)) {
				CSS.read(in, ":");
				fontSize = CSS.nextPx(in);
				if (fontSize < FONT_SIZE_MIN || fontSize > FONT_SIZE_MAX)
					throw new IOException("illegal font-size "+fontSize);
			} else if ("margin-left".equals(attr)) {
				CSS.read(in, ":");
				// Each side must lie in 0..MARGIN_MAX. Later entries overwrite earlier ones, so
				// "margin: 4px; margin-left: 10px" gives left 10 and the other sides 4.
				int i = CSS.nextPx(in);
				if (i < 0 || i > MARGIN_MAX)
					throw new IOException("illegal margin-left "+i);
				margin.left = i;
			} else if ("margin-bottom".equals(attr)) {
				CSS.read(in, ":");
				int i = CSS.nextPx(in);
				if (i < 0 || i > MARGIN_MAX)
					throw new IOException("illegal margin-bottom "+i);
				margin.bottom = i;
			} else if ("margin-top".equals(attr)) {
				CSS.read(in, ":");
				int i = CSS.nextPx(in);
				if (i < 0 || i > MARGIN_MAX)
					throw new IOException("illegal margin-top "+i);
				margin.top = i;
			} else if ("margin-right".equals(attr)) {
				CSS.read(in, ":");
				int i = CSS.nextPx(in);
				if (i < 0 || i > MARGIN_MAX)
					throw new IOException("illegal margin-right "+i);
				margin.right = i;
			} else if ("margin".equals(attr)) {
				CSS.read(in, ":");
				int i = CSS.nextPx(in);
				if (i < 0 || i > MARGIN_MAX)
					throw new IOException("illegal margin "+i);
				// The shorthand takes a single length and applies it to all four sides.
				margin.left = margin.top = margin.bottom = margin.right = i;
			} else if ("border".equals(attr)) {
				CSS.read(in, ":");
				int i = CSS.nextPx(in);
				// Border width must be 1..BORDER_MAX, so "border: 0" is an error rather than a way
				// to clear the border.
				if (i < 1 || i > BORDER_MAX)
					throw new IOException("illegal border "+i);
				borderWidth = i;
				// Any number of "solid" keywords is skipped. The next token is either ';' or '}',
				// meaning no border color, or a color for Color.decode.
				do {
					attr = CSS.next(in);
				} while ("solid".equals(attr));
				// A '}' here closes the whole block, so the loop must stop now instead of reading
				// tokens beyond the rule.
				if ("}".equals(attr))
					break;
				if (!";".equals(attr))
					borderColor = Color.decode(attr);
			} else {
				// Unknown properties do not fail the parse; they are only reported on standard
				// error.
				System.err.println("'unknown attribute "+attr);
			}
		}
	}

	int getAlign () {
		return align;
	}

	Color getBackground () {
		return background;
	}

	Color getForeground () {
		return foreground;
	}

	/**
	 * Returns the internal Insets itself, not a copy, so changes made through it alter this
	 * definition after its hash may already be cached.
	 */
	Insets getMargin () {
		return margin;
	}
	int getBold () {
		return bold;
	}
	int getItalic () {
		return italic;
	}
	int getLetterSpacing () {
		return letterSpacing;
	}
	int getFontSize () {
		return fontSize;
	}
	int getTransform () {
		return transform;
	}
	int getWordSpacing () {
		return wordSpacing;
	}
	int getUnder () {
		return under;
	}
	int getSub () {
		return sub;
	}
	int getSup () {
		return sup;
	}
	int getStrike () {
		return strike;
	}
	String getFontFamily () {
		return fontFamily;
	}

	int getBorderWidth () {
		return borderWidth;
	}
	Color getBorderColor () {
		return borderColor;
	}

	/**
	 * Compares every field, including font family and border. Margins are compared by value
	 * through Insets.equals.
	 */
	public boolean equals (Object x) {
		if (x == this)
			return true;
		if (!(x instanceof StyleDefinition))
			return false;
		StyleDefinition sd = (StyleDefinition) x;
		return	(sd.bold == bold &&
			sd.italic == italic &&
			sd.letterSpacing == letterSpacing &&
			sd.wordSpacing == wordSpacing &&
			sd.fontSize == fontSize &&
			sd.transform == transform &&
			sd.align == align &&
			sd.under == under &&
			sd.strike == strike &&
			sd.sub == sub &&
			sd.sup == sup &&
			Helper.equals(sd.foreground, foreground) &&
			Helper.equals(sd.background, background) &&
			Helper.equals(sd.fontFamily, fontFamily) &&
			sd.margin.equals(margin) &&
			sd.borderWidth == borderWidth &&
			Helper.equals(sd.borderColor, borderColor));
	}

	/**
	 * fontFamily is not part of the hash, so definitions that differ only in family share a hash
	 * but remain unequal.
	 */
	public int hashCode () {
		if (hashCode == 0) {
			hashCode = new HashCodeBuilder()
		  		.append(bold)
		  		.append(italic)
		  		.append(letterSpacing)
		  		.append(wordSpacing)
		  		.append(transform)
		  		.append(align)
		  		.append(under)
		  		.append(sub)
		  		.append(sup)
		  		.append(strike)
		  		.append(foreground)
		  		.append(background)
		  		.append(fontSize)
				.append(margin)
				.append(borderWidth)
				.append(borderColor)
		  		.get();
		}
		return hashCode;
	}

	/**
	 * This definition is the child: its specified values win, and unspecified ones come from
	 * parent. For example, child fontSize 12 with bold unset, merged with parent fontSize 10 and
	 * bold STYLE_BOLD, gives fontSize 12 and STYLE_BOLD. Margin and border are never inherited and
	 * always come from this.
	 */
	StyleDefinition mergeWithParent (final StyleDefinition parent) {
		if (parent == NULL_STYLE)
			return this;
		if (this == NULL_STYLE)
			return parent;
		// Equal definitions would merge to the same values, so no new object is built.
		if (this.equals(parent))
			return this;

		final StyleDefinition out = new StyleDefinition();

		if (bold == Integer.MIN_VALUE)
			out.bold = parent.bold;
		else
			out.bold = bold;

		if (italic == Integer.MIN_VALUE)
			out.italic = parent.italic;
		else
			out.italic = italic;

		if (letterSpacing == Integer.MIN_VALUE)
			out.letterSpacing = parent.letterSpacing;
		else
			out.letterSpacing = letterSpacing;

		if (fontSize == Integer.MIN_VALUE)
			out.fontSize = parent.fontSize;
		else
			out.fontSize = fontSize;

		if (wordSpacing == Integer.MIN_VALUE)
			out.wordSpacing = parent.wordSpacing;
		else
			out.wordSpacing = wordSpacing;

		if (transform == Integer.MIN_VALUE)
			out.transform = parent.transform;
		else
			out.transform = transform;

		if (align == Integer.MIN_VALUE)
			out.align = parent.align;
		else
			out.align = align;

		if (under == Integer.MIN_VALUE)
			out.under = parent.under;
		else
			out.under = under;

		if (sub == Integer.MIN_VALUE)
			out.sub = parent.sub;
		else
			out.sub = sub;

		if (sup == Integer.MIN_VALUE)
			out.sup = parent.sup;
		else
			out.sup = sup;

		if (strike == Integer.MIN_VALUE)
			out.strike = parent.strike;
		else
			out.strike = strike;

		if (foreground == null)
			out.foreground = parent.foreground;
		else
			out.foreground = foreground;

		if (background == null)
			out.background = parent.background;
		else
			out.background = background;

		if (fontFamily == null)
			out.fontFamily = parent.fontFamily;
		else
			out.fontFamily = fontFamily;

		out.margin = (Insets) margin.clone();

		out.borderColor = borderColor;
		out.borderWidth = borderWidth;

		// If the parent contributed nothing new, the existing instance is returned instead of a
		// fresh equal copy.
		if (this.equals(out))
			return this;
		return out;
	}

	/**
	 * This definition is the parent: the result starts as a copy of it, and each attribute the son
	 * specifies overrides it. A null son is accepted and treated like NULL_STYLE.
	 */
	StyleDefinition mergeWithSon (final StyleDefinition son) {
		if (son == null)
			return this;
		if (son == NULL_STYLE)
			return this;
		if (this == NULL_STYLE)
			return son;
		if (this.equals(son))
			return this;

		final StyleDefinition out = new StyleDefinition(this);

		// The inequality test only skips a redundant assignment; the outcome depends on whether
		// the son's value is specified.
		if (son.bold != bold && son.bold != Integer.MIN_VALUE)
			out.bold = son.bold;
		if (son.italic != italic &&
			son.italic != Integer.MIN_VALUE)
			out.italic = son.italic;
		if (son.letterSpacing != letterSpacing
			&&	son.letterSpacing != Integer.MIN_VALUE)
			out.letterSpacing = son.letterSpacing;

		if (son.fontSize != fontSize
				&&	son.fontSize != Integer.MIN_VALUE)
			out.fontSize = son.fontSize;

		if (son.wordSpacing != wordSpacing
			&&	son.wordSpacing != Integer.MIN_VALUE)
			out.wordSpacing = son.wordSpacing;
		if (son.transform != transform &&
				son.transform != Integer.MIN_VALUE)
			out.transform = son.transform;
		if (son.align != align &&
			son.align != Integer.MIN_VALUE)
			out.align = son.align;
					if (son.under != under &&
						son.under != Integer.MIN_VALUE)
						out.under = son.under;
					if (son.sup != sup &&
						son.sup != Integer.MIN_VALUE)
						out.sup = son.sup;
					if (son.sub != sub &&
						son.sub != Integer.MIN_VALUE)
						out.sub = son.sub;

					if (son.strike != strike &&
						son.strike != Integer.MIN_VALUE)
						out.strike = son.strike;
						
		if (!Helper.equals(son.foreground, foreground)
				&&	son.foreground != null)
			out.foreground = son.foreground;
		if (!Helper.equals(son.background, background)
				&&	son.background != null)
			out.background = son.background;
		if (!Helper.equals(son.fontFamily, fontFamily)
				&&	son.fontFamily != null)
			out.fontFamily = son.fontFamily;

		// Margin stays the parent's, while the border is taken from the son unconditionally. For
		// example, parent border width 2 with a son that names no border gives width 0.
		out.margin = (Insets) margin.clone();

		out.borderColor = son.borderColor;
		out.borderWidth = son.borderWidth;

		if (this.equals(out))
			return this;
		return out;
	}

	/**
	 * Each specified attribute is applied to GraphicStyle.DEFAULT, and the returned GraphicStyle
	 * is kept each time. Unspecified values leave the default untouched. Alignment, margin and
	 * border do not reach the result.
	 */
	GraphicStyle getStyleGraphics () {
		GraphicStyle g = GraphicStyle.DEFAULT;
		if (fontFamily != null)
			g = g.setFontName(fontFamily);
		// A flag of Integer.MIN_VALUE matches neither branch, so the default's boldness stays.
		if (bold == STYLE_BOLD)
			g = g.setBold(true);
		else if (bold == -STYLE_BOLD)
			g = g.setBold(false);
		if (italic == STYLE_ITALIC)
			g = g.setItalic(true);
		else if (italic == -STYLE_ITALIC)
			g = g.setItalic(false);
		if (under == STYLE_UNDER)
			g = g.setUnder(true);
		else if (under == -STYLE_UNDER)
			g = g.setUnder(false);

		if (sup == STYLE_SUP)
			g = g.setSup(true);
		else if (sup == -STYLE_SUP)
			g = g.setSup(false);

		if (sub == STYLE_SUB)
			g = g.setSub(true);
		else if (sub == -STYLE_SUB)
			g = g.setSub(false);

		if (strike == STYLE_STRIKE)
			g = g.setStrike(true);
		else if (strike == -STYLE_STRIKE)
			g = g.setStrike(false);
		if (letterSpacing != Integer.MIN_VALUE)
			g = g.setLetterSpacing(letterSpacing);
		if (fontSize != Integer.MIN_VALUE)
			g = g.setSize(fontSize);
		if (wordSpacing != Integer.MIN_VALUE)
			g = g.setWordSpacing(wordSpacing);
		if (transform != Integer.MIN_VALUE)
			g = g.setTransform(transform);

		if (foreground != null)
			g = g.setForeground(foreground);
		if (background != null)
			g = g.setBackground(background);
		return g;
	}

	/**
	 * Passing the current value returns this before validation. Otherwise the value must be
	 * STYLE_BOLD, its negation, or Integer.MIN_VALUE to make the attribute unspecified again, and
	 * the change lands on a copy.
	 */
	StyleDefinition setBold (int set) {
		if (bold == set)
			return this;
		if (set != STYLE_BOLD &&
				set != -STYLE_BOLD &&
				set != Integer.MIN_VALUE)
			throw new IllegalArgumentException(
				"StyleConstant: "+set);
		StyleDefinition out = new StyleDefinition(this);
		out.bold = set;
		return out;
	}

	StyleDefinition setItalic (int set) {
		if (italic == set)
			return this;
		if (set != STYLE_ITALIC &&
				set != -STYLE_ITALIC &&
				set != Integer.MIN_VALUE)
			throw new IllegalArgumentException(
				"StyleConstant: "+set);
		StyleDefinition out = new StyleDefinition(this);
		out.italic = set;
		return out;
	}

	StyleDefinition setLetterSpacing (int set) {
		if (letterSpacing == set)
			return this;
		// Integer.MIN_VALUE is allowed through the range check so the spacing can be reset to
		// "inherit".
		if (set != Integer.MIN_VALUE
				&&	(set < LETTER_SPACING_MIN || set > LETTER_SPACING_MAX))
			throw new IllegalArgumentException(
				"spacing: "+set);
		StyleDefinition out = new StyleDefinition(this);
		out.letterSpacing = set;
		return out;
	}
	StyleDefinition setFontSize (int set) {
		if (fontSize == set)
			return this;
		if (set != Integer.MIN_VALUE
				&&	(set < FONT_SIZE_MIN || set > FONT_SIZE_MAX))
			throw new IllegalArgumentException(
				"fontSize: "+set);
		StyleDefinition out = new StyleDefinition(this);
		out.fontSize = set;
		return out;
	}

	StyleDefinition setWordSpacing (int set) {
		if (wordSpacing == set)
			return this;
		if (set != Integer.MIN_VALUE
				&&	(set < WORD_SPACING_MIN || set > WORD_SPACING_MAX))
			throw new IllegalArgumentException("spacing: "+set);
		StyleDefinition out = new StyleDefinition(this);
		out.wordSpacing = set;
		return out;
	}

	StyleDefinition setTransform (int set) {
		if (transform == set)
			return this;
		if (set != Integer.MIN_VALUE
				&&	set != CAPS_NORMAL &&
					set != CAPS_CAPITALIZE &&
					set != CAPS_UPPERCASE &&
					set != CAPS_LOWERCASE &&
					set != CAPS_SMALLCAPS)
			throw new IllegalArgumentException("StyleConstant: "+set);
		StyleDefinition out = new StyleDefinition(this);
		out.transform = set;
		return out;
	}

	StyleDefinition setAlign (int set) {
		if (align == set)
			return this;
		if (set != Integer.MIN_VALUE
				&&	set != ALIGN_LEFT &&
					set != ALIGN_RIGHT &&
					set != ALIGN_CENTER &&
					set != ALIGN_JUSTIFY)
			throw new IllegalArgumentException("StyleConstant: "+set);
		StyleDefinition out = new StyleDefinition(this);
		out.align = set;
		return out;
	}

	/**
	 * No validation is done; null makes the background unspecified so it is inherited in merges.
	 */
	StyleDefinition setBackground (Color set) {
		if (Helper.equals(background, set))
			return this;
		StyleDefinition out = new StyleDefinition(this);
		out.background = set;
		return out;
	}

	StyleDefinition setForeground (Color set) {
		if (Helper.equals(foreground, set))
			return this;
		StyleDefinition out = new StyleDefinition(this);
		out.foreground = set;
		return out;
	}

	StyleDefinition setFontFamily (String set) {
		if (Helper.equals(fontFamily, set))
			return this;
		StyleDefinition out = new StyleDefinition(this);
		out.fontFamily = set;
		return out;
	}

	StyleDefinition setUnder (int set) {
		if (under == set)
			return this;
		if (set != STYLE_UNDER &&
			set != -STYLE_UNDER &&
			set != Integer.MIN_VALUE)
			throw new IllegalArgumentException("StyleConstant: "+set);
		StyleDefinition out = new StyleDefinition(this);
		out.under = set;
		return out;
	}

	/**
	 * Sub and sup are kept mutually exclusive: setting sup to STYLE_SUP or its negation resets sub
	 * to unspecified. For example, with sub STYLE_SUB, setSup(STYLE_SUP) gives sup STYLE_SUP and
	 * sub Integer.MIN_VALUE. The early return leaves sub as it is when sup already equals the
	 * argument.
	 */
	StyleDefinition setSup (int set) {
		if (sup == set)
			return this;
		if (set != STYLE_SUP &&
			set != -STYLE_SUP &&
			set != Integer.MIN_VALUE)
			throw new IllegalArgumentException("StyleConstant: "+set);
		StyleDefinition out = new StyleDefinition(this);
		out.sup = set;
		if (set != Integer.MIN_VALUE)
			out.sub = Integer.MIN_VALUE;
		return out;
	}

	/**
	 * Mirror of setSup: any specified sub value resets sup to unspecified.
	 */
	StyleDefinition setSub (int set) {
		if (sub == set)
			return this;
		if (set != STYLE_SUB &&
			set != -STYLE_SUB &&
			set != Integer.MIN_VALUE)
			throw new IllegalArgumentException("StyleConstant: "+set);
		StyleDefinition out = new StyleDefinition(this);
		out.sub = set;
		if (set != Integer.MIN_VALUE)
			out.sup = Integer.MIN_VALUE;
		return out;
	}

	StyleDefinition setStrike (int set) {
		if (strike == set)
			return this;
		if (set != STYLE_STRIKE &&
			set != -STYLE_STRIKE &&
			set != Integer.MIN_VALUE)
			throw new IllegalArgumentException("StyleConstant: "+set);
		StyleDefinition out = new StyleDefinition(this);
		out.strike = set;
		return out;
	}

	/**
	 * The test is by reference, so an equal but distinct Insets still produces a copy. The
	 * argument is cloned so the caller's later changes do not reach the new definition.
	 */
	StyleDefinition setMargin (Insets set) {
		if (margin == set)
			return this;
		StyleDefinition out = new StyleDefinition(this);
		out.margin = (Insets) set.clone();
		return out;
	}

	// flag fields: a positive value sets the style, its negation clears it,
	// Integer.MIN_VALUE means not specified
	private int bold;
	private int italic;
	private int under;
	private int sub;
	private int sup;
	private int strike;
	/**
	 * Lengths as returned by CSS.nextPx, each kept within its MIN/MAX constants or
	 * Integer.MIN_VALUE.
	 */
	private int letterSpacing;
	private int wordSpacing;
	private int fontSize;
	/**
	 * Holds one of the CAPS_ constants, fed by both text-transform and font-variant.
	 */
	private int transform;
	private int align;
	/**
	 * null means unspecified, so the value is inherited in merges and skipped in getStyleGraphics.
	 */
	private Color foreground;
	private Color background;
	private String fontFamily = null;
	/**
	 * Never null in any constructor; each instance owns its own Insets.
	 */
	private Insets margin;
	/**
	 * 0 means no border; parsed widths are 1..BORDER_MAX, and borderColor may stay null when only
	 * a width is given.
	 */
	private int borderWidth;
	private Color borderColor;
}
