/*
 * Shared integer codes for styles: the INHERIT marker, enumerated values for alignment,
 * capitalisation, flow and vertical alignment, bit-valued style flags, form kinds, and numeric
 * limits for spacing, font size, margins and borders.
 */
package be.belvino.xml.text;

public interface StyleConstants
{
	/**
	 * Integer.MIN_VALUE lies outside every code and range defined here, so it cannot be mistaken
	 * for a real setting.
	 */
	int INHERIT = Integer.MIN_VALUE;

	int ALIGN_LEFT = 1;
	int ALIGN_RIGHT = 2;
	int ALIGN_CENTER = 3;
	int ALIGN_JUSTIFY = 4;

	int CAPS_NORMAL = 5;
	int CAPS_UPPERCASE = 6;
	int CAPS_LOWERCASE = 7;
	int CAPS_CAPITALIZE = 8;
	int CAPS_SMALLCAPS = 9;

	int FLOW_INLINE = 10;
	int FLOW_WRAP = 11;
	int FLOW_NEWLINE = 12;

	int ALIGN_TOP = 13;
	int ALIGN_MIDDLE = 14;
	int ALIGN_BOTTOM = 15;

	/**
	 * The style flags are distinct powers of two. Span uses their negatives to mean "reset to
	 * INHERIT", so -1 clears bold.
	 */
	int STYLE_BOLD = 1;
	int STYLE_ITALIC = 2;
	int STYLE_UNDER = 4;
	int STYLE_SUB = 8;
	int STYLE_SUP = 16;
	int STYLE_STRIKE = 32;
	int STYLE_META = 64;
	int STYLE_LINK = 128;

	int STYLE_FORM_HTML = 256;
	int STYLE_FORM_SWING = 512;
	int STYLE_FORM_CUSTOM = 1024;

	int LETTER_SPACING_MAX = 100;
	int LETTER_SPACING_MIN = -100;

	int WORD_SPACING_MAX = 100;
	int WORD_SPACING_MIN = -100;

	int FONT_SIZE_MIN = 8;
	int FONT_SIZE_MAX = 24;

	int MARGIN_MAX = 200;
	int BORDER_MAX = 8;
}
