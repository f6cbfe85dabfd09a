package be.belvino.util;

import be.belvino.parser.VariableSet;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers on strings: parsing with defaults, null handling, comparison, locales, the
 * "key=value;" encoding of maps and collections, and the client's password encoding.
 */
public final class StringHelper {

	/** The platform line separator. */
	public static final String CRLF = System.lineSeparator();

	public static final String DEFAULT_ENCODING = "UTF-8";

	private StringHelper() {
	}

	// parsing ////////////////////////////////////////////////////////////

	/**
	 * The trimmed text as an int, or def when it is null or not an int.
	 */
	public static int parseInt(String s, int def) {
		if (s == null) return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long parseLong(String s, long def) {
		if (s == null) return def;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static double parseDouble(String s, double def) {
		if (s == null) return def;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static float parseFloat(String s, float def) {
		if (s == null) return def;
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static final Pattern APPROX_NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	/**
	 * Reads a number as people type it: spaces and apostrophes between digits are dropped, a comma
	 * is a decimal separator, and when several separators are found only the last one is, so
	 * "1.234,5 €" gives 1234.5. The first number found in the text counts; def when there is none.
	 */
	public static double parseApproxDouble(String s, double def) {
		if (s == null) return def;
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == ',') sb.append('.');
			else if (!Character.isWhitespace(c) && !Character.isSpaceChar(c) && c != '\'') sb.append(c);
		}
		final int last = sb.lastIndexOf(".");
		for (int i = last - 1; i >= 0; i--)
			if (sb.charAt(i) == '.') sb.deleteCharAt(i);
		final Matcher m = APPROX_NUMBER.matcher(sb);
		if (!m.find()) return def;
		try {
			return Double.parseDouble(m.group());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * True when the text is an int that Integer.parseInt reads.
	 */
	public static boolean isInteger(String s) {
		if (s == null || s.length() == 0) return false;
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The compiled regular expression; compiled expressions of the parser (Like) call it.
	 */
	public static Pattern getPattern(String regex) {
		return Pattern.compile(regex);
	}

	// null and blanks ////////////////////////////////////////////////////

	/** The text, or null when it is null or empty. */
	public static String getStringOrNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	/** The trimmed text, or null when nothing is left. */
	public static String getStringTrimOrNull(String s) {
		if (s == null) return null;
		s = s.trim();
		return s.length() == 0 ? null : s;
	}

	/** The trimmed text, or "" for null. */
	public static String getStringTrimOrEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	/** The text, or "" for null. */
	public static String getStringNotNull(String s) {
		return s == null ? "" : s;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// comparison /////////////////////////////////////////////////////////

	/** Null-safe equality: two nulls are equal. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Null-safe compareTo: null sorts first. */
	public static int compare(String a, String b) {
		if (a == null || b == null) return a != null ? 1 : b != null ? -1 : 0;
		return a.compareTo(b);
	}

	/**
	 * Compares ignoring case and accents, so "été" sorts between "et" and "eu". Null sorts first.
	 */
	public static int compareIgnoreAll(String a, String b) {
		if (a == null || b == null) return a != null ? 1 : b != null ? -1 : 0;
		return toLowerCaseNoAccent(a).compareTo(toLowerCaseNoAccent(b));
	}

	// transformations ////////////////////////////////////////////////////

	/**
	 * Lower case without diacritics, one char for one char: "Été" gives "ete".
	 */
	public static String toLowerCaseNoAccent(String s) {
		if (s == null) return null;
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
			sb.append(toLowerCaseNoAccent(s.charAt(i)));
		return sb.toString();
	}

	public static char toLowerCaseNoAccent(char c) {
		c = Character.toLowerCase(c);
		if (c < 128) return c;
		final String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
		return d.length() > 0 && d.charAt(0) < 128 ? d.charAt(0) : c;
	}

	/**
	 * A name fit for a URL: lower case letters and digits without accents, every other run of
	 * characters becoming one '-', none at the ends. "L'Été 2010 !" gives "l-ete-2010".
	 */
	public static String simplify(String s) {
		if (s == null) return null;
		final String t = toLowerCaseNoAccent(s);
		final StringBuilder sb = new StringBuilder(t.length());
		boolean dash = false;
		for (int i = 0; i < t.length(); i++) {
			final char c = t.charAt(i);
			if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9') {
				if (dash && sb.length() > 0) sb.append('-');
				dash = false;
				sb.append(c);
			} else
				dash = true;
		}
		return sb.toString();
	}

	/** Control characters (below 32) become spaces. */
	public static String clear32(String s) {
		if (s == null) return null;
		final char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
			if (chars[i] < 32) chars[i] = ' ';
		return new String(chars);
	}

	/** Drops the characters that XML 1.0 does not allow. */
	public static String clean(String s) {
		if (s == null) return null;
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c >= 32 && c < 0xFFFE || c == '\t' || c == '\n' || c == '\r') sb.append(c);
		}
		return sb.toString();
	}

	/** Runs of white space become one space; the ends are kept. */
	public static String normalizeSpaces(String s) {
		if (s == null) return null;
		final StringBuilder sb = new StringBuilder(s);
		normalizeSpaces(sb);
		return sb.toString();
	}

	/** Same as normalizeSpaces(String), in place. */
	public static void normalizeSpaces(StringBuilder sb) {
		int j = 0;
		boolean space = false;
		for (int i = 0, n = sb.length(); i < n; i++) {
			final char c = sb.charAt(i);
			if (Character.isWhitespace(c)) {
				if (!space) sb.setCharAt(j++, ' ');
				space = true;
			} else {
				sb.setCharAt(j++, c);
				space = false;
			}
		}
		sb.setLength(j);
	}

	/** The first letter in upper case. */
	public static String capitalize(String s) {
		if (s == null || s.length() == 0) return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** The text cut after max characters, with "..." added when it is cut. */
	public static String shorter(String s, int max) {
		if (s == null || s.length() <= max) return s;
		return s.substring(0, Math.max(0, max)) + "...";
	}

	/**
	 * A long hash of the text, like String.hashCode on 64 bits; 0 for null.
	 */
	public static long longHashCode(String s) {
		if (s == null) return 0;
		long h = 1125899906842597L;
		for (int i = 0, n = s.length(); i < n; i++)
			h = 31 * h + s.charAt(i);
		return h;
	}

	/**
	 * A file name that stands for the given name: its hash in base 36, with the name's extension.
	 */
	public static String getUniqueFileName(String name) {
		final String hash = Long.toString(longHashCode(name) & 0x7FFFFFFFFFFFFFFFL, 36);
		final int dot = name.lastIndexOf('.');
		final String ext = dot < 0 ? "" : name.substring(dot + 1);
		return ext.length() > 0 && ext.length() <= 8 && ext.matches("[A-Za-z0-9]+") ? hash + '.' + ext : hash;
	}

	/** "#rrggbb", or null for null. */
	public static String forColor(Color c) {
		if (c == null) return null;
		return String.format("#%06x", c.getRGB() & 0xFFFFFF);
	}

	/**
	 * A size in bytes for people: "512 B", "1.5 KB", "12 MB".
	 */
	public static String toFileSizeString(long size) {
		if (size < 1024) return size + " B";
		final String[] units = { "KB", "MB", "GB", "TB" };
		double v = size;
		int u = -1;
		do {
			v /= 1024;
			u++;
		} while (v >= 1024 && u < units.length - 1);
		return (v < 10 ? String.format(Locale.ROOT, "%.1f", v) : String.valueOf(Math.round(v))) + ' ' + units[u];
	}

	/**
	 * Sets a decimal format to write plain numbers: no grouping, '.' as decimal separator and all
	 * the fraction digits.
	 */
	public static void setSimpleFormat(DecimalFormat format) {
		format.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
		format.setGroupingUsed(false);
		format.setMinimumFractionDigits(0);
		format.setMaximumFractionDigits(340);
	}

	// HTML ///////////////////////////////////////////////////////////////

	/** Escapes the characters that are special in HTML and XML, the apostrophe as &amp;#39;. */
	public static String noSpecial(String s) {
		if (s == null) return null;
		final StringBuilder sb = new StringBuilder(s.length() + 16);
		appendNoSpecial(sb, s);
		return sb.toString();
	}

	private static void appendNoSpecial(StringBuilder sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
	}

	/** Plain text as an HTML label (line breaks kept), or null for null. */
	public static String toHtml(String s) {
		if (s == null) return null;
		final StringBuilder sb = new StringBuilder("<html>");
		appendHtmlLines(sb, s);
		return sb.append("</html>").toString();
	}

	/**
	 * Appends plain text as HTML, line breaks kept and long lines wrapped at a space after
	 * width characters.
	 */
	public static void toHtmlP(StringBuilder sb, String s, int width) {
		if (s == null) return;
		final StringBuilder wrapped = new StringBuilder(s.length() + 8);
		int col = 0;
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '\n') col = -1;
			else if (c == ' ' && col >= width) {
				wrapped.append('\n');
				col = 0;
				continue;
			}
			wrapped.append(c);
			col++;
		}
		appendHtmlLines(sb, wrapped.toString());
	}

	private static void appendHtmlLines(StringBuilder sb, String s) {
		final String[] lines = s.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) sb.append("<br>");
			appendNoSpecial(sb, lines[i]);
		}
	}

	// locales ////////////////////////////////////////////////////////////

	/** "fr" or "fr-BE"; null for null. */
	public static String localeToString(Locale locale) {
		if (locale == null) return null;
		final String country = locale.getCountry();
		return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + '-' + country;
	}

	/** Reads "fr", "fr-BE" or "fr_BE"; null for null or blank text. */
	public static Locale parseLocale(String s) {
		s = getStringTrimOrNull(s);
		if (s == null) return null;
		int sep = s.indexOf('-');
		if (sep < 0) sep = s.indexOf('_');
		return sep < 0 ? new Locale(s) : new Locale(s.substring(0, sep), s.substring(sep + 1));
	}

	// encoding of maps and collections ///////////////////////////////////

	/**
	 * Encodes a map as "key=value;key=value;". The escape char '/' comes before a '/', ';' or '='
	 * of a key or value; a line feed is written "/n" and a carriage return "/r". Null values are
	 * left out. decodeToMap reads it back, and so does workflow Info.
	 */
	public static String encodeToString(Map<String, ?> map) {
		return encodeToString(map, '/');
	}

	/** encodeToString with another escape char. */
	public static String encodeToString(Map<String, ?> map, char escape) {
		final StringBuilder sb = new StringBuilder();
		if (map != null)
			for (Map.Entry<String, ?> e : map.entrySet()) {
				if (e.getKey() == null || e.getValue() == null) continue;
				encode(sb, e.getKey(), escape);
				sb.append('=');
				encode(sb, e.getValue().toString(), escape);
				sb.append(';');
			}
		return sb.toString();
	}

	/**
	 * Encodes a collection as "value;value;", escaped as encodeToString(Map) does. Null elements
	 * are left out.
	 */
	public static String encodeToString(Collection<?> collection) {
		final StringBuilder sb = new StringBuilder();
		if (collection != null)
			for (Object o : collection) {
				if (o == null) continue;
				encode(sb, o.toString(), '/');
				sb.append(';');
			}
		return sb.toString();
	}

	/** Same as encodeToString(Collection). */
	public static String toString(Collection<?> collection) {
		return encodeToString(collection);
	}

	private static void encode(StringBuilder sb, String s, char escape) {
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '\n') sb.append(escape).append('n');
			else if (c == '\r') sb.append(escape).append('r');
			else {
				if (c == escape || c == ';' || c == '=') sb.append(escape);
				sb.append(c);
			}
		}
	}

	/**
	 * Reads what encodeToString(Map) wrote into map, and returns it; a new map when map is null
	 * and there is something to read. A key at the end without its value is dropped.
	 */
	public static Map<String, String> decodeToMap(String s, Map<String, String> map) {
		return decodeToMap(s, map, '/');
	}

	/** decodeToMap with another escape char. */
	public static Map<String, String> decodeToMap(String s, Map<String, String> map, char escape) {
		if (s == null || s.length() == 0) return map;
		if (map == null) map = new LinkedHashMap<String, String>();
		final StringBuilder word = new StringBuilder();
		String key = null;
		boolean slash = false;
		for (int i = 0, n = s.length(); i < n; i++) {
			final char c = s.charAt(i);
			if (slash) {
				slash = false;
				word.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
			} else if (c == escape)
				slash = true;
			else if (c == ';' || c == '=') {
				if (key == null)
					key = word.toString();
				else {
					map.put(key, word.toString());
					key = null;
				}
				word.setLength(0);
			} else
				word.append(c);
		}
		if (key != null) map.put(key, word.toString());
		return map;
	}

	/**
	 * Adds what encodeToString(Collection) wrote to the collection, as strings, and returns it.
	 */
	public static Collection<? super String> decodeToCollection(String s, Collection<? super String> collection) {
		if (s == null) return collection;
		final StringBuilder word = new StringBuilder();
		boolean slash = false;
		for (int i = 0, n = s.length(); i < n; i++) {
			final char c = s.charAt(i);
			if (slash) {
				slash = false;
				word.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
			} else if (c == '/')
				slash = true;
			else if (c == ';') {
				collection.add(word.toString());
				word.setLength(0);
			} else
				word.append(c);
		}
		if (word.length() > 0) collection.add(word.toString());
		return collection;
	}

	/** The list that toString(Collection) wrote; empty for null. */
	public static ArrayList<String> fromString(String s) {
		final ArrayList<String> list = new ArrayList<String>();
		decodeToCollection(s, list);
		return list;
	}

	private static final DecimalFormat SIMPLE_DECIMAL = new DecimalFormat();
	static {
		setSimpleFormat(SIMPLE_DECIMAL);
	}

	/**
	 * Replaces each "[:name]" in the text by the value of name in the set, numbers written as
	 * plain decimals, as ReplacerWriter does; null for null. Brackets inside a name are counted,
	 * "[:]" gives nothing and an unclosed "[:" is kept. An unknown name throws
	 * IllegalArgumentException.
	 */
	public static String replace(String s, VariableSet set) {
		if (s == null) return null;
		final StringBuilder sb = new StringBuilder(s.length() + 16);
		int i = 0;
		for (int start; (start = s.indexOf("[:", i)) >= 0;) {
			int depth = 0, end = start + 2;
			for (; end < s.length(); end++) {
				final char c = s.charAt(end);
				if (c == '[') depth++;
				else if (c == ']' && --depth < 0) break;
			}
			if (end >= s.length()) break;
			sb.append(s, i, start);
			if (end > start + 2) {
				final Object value;
				try {
					value = set.get(s.substring(start + 2, end));
				} catch (NoSuchFieldException e) {
					throw new IllegalArgumentException(e);
				}
				if (value instanceof Number)
					synchronized (SIMPLE_DECIMAL) {
						sb.append(SIMPLE_DECIMAL.format(((Number) value).doubleValue()));
					}
				else if (value != null) sb.append(value);
			}
			i = end + 1;
		}
		return sb.append(s, i, s.length()).toString();
	}

	// passwords //////////////////////////////////////////////////////////

	private static final byte[] KEY = { 0x5A, 0x13, (byte) 0xC7, 0x2E, (byte) 0x91, 0x64, 0x3B, (byte) 0xF8 };

	/**
	 * The client's reversible encoding of logins and passwords: the UTF-8 bytes mixed with a
	 * fixed key and written in hex. The same text always gives the same result; null for null.
	 */
	public static String encrypt(String s) {
		if (s == null) return null;
		final byte[] b;
		try {
			b = s.getBytes(DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		final StringBuilder sb = new StringBuilder(b.length * 2);
		int prev = 0;
		for (int i = 0; i < b.length; i++) {
			final int v = (b[i] ^ KEY[i % KEY.length] ^ prev ^ i) & 0xFF;
			prev = v;
			sb.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 15, 16));
		}
		return sb.toString();
	}

	/** Reverses encrypt; null for null or text that encrypt cannot have written. */
	public static String decrypt(String s) {
		if (s == null || (s.length() & 1) != 0) return null;
		final byte[] b = new byte[s.length() / 2];
		int prev = 0;
		for (int i = 0; i < b.length; i++) {
			final int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) return null;
			final int v = hi << 4 | lo;
			b[i] = (byte) (v ^ KEY[i % KEY.length] ^ prev ^ i);
			prev = v;
		}
		try {
			return new String(b, DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * From 0 (not accepted: less than 5 or more than 30 printable characters) to 1: a mix of
	 * length, up to 10 characters, and kinds of characters (lower, upper, digit, other).
	 */
	public static float getPasswordQuality(String password) {
		if (password == null || !password.matches("^\\p{Print}{5,30}$")) return 0f;
		boolean lower = false, upper = false, digit = false, other = false;
		for (int i = 0; i < password.length(); i++) {
			final char c = password.charAt(i);
			if (c >= 'a' && c <= 'z') lower = true;
			else if (c >= 'A' && c <= 'Z') upper = true;
			else if (c >= '0' && c <= '9') digit = true;
			else other = true;
		}
		final int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
		return Math.min(1f, password.length() / 10f) * 0.5f + kinds / 8f;
	}

	private static final String[] PASSWORD_CHARS = { "abcdefghijkmnopqrstuvwxyz", "ABCDEFGHJKLMNPQRSTUVWXYZ", "23456789", "#$%&*+-=?@_" };

	/** A random password of 10 characters, of the best quality. */
	public static String getGoodPassword() {
		final SecureRandom random = new SecureRandom();
		final char[] chars = new char[10];
		for (int i = 0; i < chars.length; i++) {
			final String set = PASSWORD_CHARS[i < PASSWORD_CHARS.length ? i : random.nextInt(PASSWORD_CHARS.length)];
			chars[i] = set.charAt(random.nextInt(set.length()));
		}
		for (int i = chars.length - 1; i > 0; i--) {
			final int j = random.nextInt(i + 1);
			final char c = chars[i];
			chars[i] = chars[j];
			chars[j] = c;
		}
		return new String(chars);
	}
}
