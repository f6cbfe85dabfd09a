package be.belvino.util;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * HTML facts: the tags without content, and colours as HTML writes them.
 */
public final class HtmlHelper {

	private static final Set<String> EMPTY_TAGS = new HashSet<String>(Arrays.asList("area", "base", "basefont", "br", "col",
			"embed", "frame", "hr", "img", "input", "isindex", "link", "meta", "param", "source", "track", "wbr"));

	private static final Map<String, Color> COLORS = new HashMap<String, Color>();
	static {
		final String[] names = { "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia", "green", "lime",
				"olive", "yellow", "navy", "blue", "teal", "aqua", "orange" };
		final int[] rgb = { 0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080, 0xFF00FF, 0x008000, 0x00FF00,
				0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF, 0xFFA500 };
		for (int i = 0; i < names.length; i++)
			COLORS.put(names[i], new Color(rgb[i]));
		COLORS.put("grey", COLORS.get("gray"));
	}

	private HtmlHelper() {
	}

	/** True for the tags that HTML writes without an end tag, such as br and img, in any case. */
	public static boolean isEmptyTag(String tag) {
		return tag != null && EMPTY_TAGS.contains(tag.toLowerCase(Locale.ROOT));
	}

	/**
	 * Reads "#rrggbb", "#rgb", "rgb(r,g,b)" or an HTML colour name; null when the text is none
	 * of these.
	 */
	public static Color decodeColor(String s) {
		if (s == null) return null;
		s = s.trim().toLowerCase(Locale.ROOT);
		try {
			if (s.startsWith("#") && s.length() == 4)
				s = new String(new char[] { '#', s.charAt(1), s.charAt(1), s.charAt(2), s.charAt(2), s.charAt(3), s.charAt(3) });
			if (s.startsWith("#") || s.startsWith("0x"))
				return Color.decode(s);
			if (s.startsWith("rgb(") && s.endsWith(")")) {
				final String[] v = s.substring(4, s.length() - 1).split(",");
				return new Color(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()));
			}
		} catch (RuntimeException e) {
			return null;
		}
		return COLORS.get(s);
	}
}
