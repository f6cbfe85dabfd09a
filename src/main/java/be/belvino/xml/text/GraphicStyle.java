/*
 * Immutable text styles that pair a font family, logical size, emphasis flags, spacing, case
 * transform and two colors with the AWT Font and FontMetrics built from them. Instances come only
 * from the synchronized get, which resolves the font name against installed families, builds a
 * string key from every attribute, and checks two caches before constructing; each setter returns
 * this when nothing changes, otherwise a shared instance from get. init sets the default font and
 * the global size offset, empties every cache, rebuilds DEFAULT and MINI and pushes the font into
 * the Swing look and feel. charsWidth measures text the same way draw lays it out.
 */
package be.belvino.xml.text;

import be.belvino.editor.AbstractModule;
import be.belvino.util.Filter;
import be.belvino.util.Helper;
import be.belvino.util.StringHelper;
import be.belvino.util.data.ArrayIterator;
import be.belvino.util.data.CacheIntObject;
import be.belvino.util.data.CacheObjectObject;
import be.belvino.util.data.FilteredIterator;
import be.belvino.util.data.Memory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.DimensionUIResource;

public final class GraphicStyle implements StyleConstants {
    // font
    final String fontname;
    /**
     * Logical size; the AWT font uses size + diff, so with a 14-point default a style of size 12
     * gets a 14-point font.
     */
    final int size;
    /**
     * One of the CAPS_ constants; the constructor rejects values outside
     * CAPS_NORMAL..CAPS_SMALLCAPS.
     */
    final int transform;
    final boolean italic;
    final boolean under;
    final boolean bold;
    /**
     * At most one of sub and sup is true; asking for both clears both.
     */
    final boolean sub;
    final boolean sup;
    final boolean strike;
    final boolean link;
    /**
     * Extra pixels between characters, added by the width methods and by draw.
     */
    final int letterSpacing;
    final int wordSpacing;
    // colors
    final Color foreground;
    final Color background;
    /**
     * Per-channel average of background and foreground; for black on white that is (127,127,127).
     */
    final Color middleColor;
    /**
     * Seven eighths background and one eighth foreground; for black on white each channel is
     * 255*7/8 = 223.
     */
    final Color lightColor;
    // derived from font
    final Font font;
    final FontMetrics metrics;
    /**
     * Baseline shift for sub/sup added to y in draw: negative raises superscript, positive lowers
     * subscript.
     */
    private final int delta;

    /**
     * Family of the last init; findRealFont maps null, blank and unmatched names to it.
     */
    private static String DEFAULT_FONT_NAME;
    /**
     * First-level style lookup, created with 32; hits found only in CACHE2 are copied here.
     */
    private static final CacheObjectObject<String, GraphicStyle> CACHE1 = new CacheObjectObject<String, GraphicStyle>(32);
    /**
     * Second-level store checked on a CACHE1 miss; every newly built style goes into both caches.
     */
    private static final Memory<String, GraphicStyle> CACHE2 = new Memory<String, GraphicStyle>();
    /**
     * Requested name to resolved family, including names that fell back to the default.
     */
    private static final Map<String, String> fontNameCache = new HashMap<String, String>();

    /**
     * Installed families, sorted in the static block with the comparator that findRealFont's
     * binarySearch also uses; a different order would make the search miss.
     */
    private static final String[] FONTS = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    static {
        Arrays.sort(FONTS, String.CASE_INSENSITIVE_ORDER);
        // Static initializers run in textual order, so DEFAULT_FONT, DEFAULT, MINI and diff,
        // declared below without initializers, keep what init assigns here; giving any of them an
        // initializer would overwrite it after this block.
        init(AbstractModule.MINI_FONT.getName(), AbstractModule.MINI_FONT.getSize());
    }

    private static Font DEFAULT_FONT;

    static GraphicStyle DEFAULT;
    static GraphicStyle MINI;

    public static void init(String fontname, int size) {
        // Same family and size as the current default: nothing to rebuild.
        if (fontname.equals(DEFAULT_FONT_NAME) && DEFAULT_FONT != null && DEFAULT_FONT.getSize() == size) {
            return;
        }

        System.out.println("font " + fontname + " " + size);

        // Offset added to every logical size; size 14 gives diff 2, so DEFAULT (12) uses 14 points
        // and MINI (11) uses 13.
        diff = size - 12;

        DEFAULT_FONT_NAME = fontname;

        DEFAULT_FONT = new Font(fontname, Font.PLAIN, size);

        // The clear runs before DEFAULT and MINI are built. Earlier entries were built with the
        // old diff and default font, and old name mappings may point at the previous default.
        fontNameCache.clear();
        CACHE1.clear();
        CACHE2.clear();

        // Logical size 12 plus diff yields exactly the requested size; white background, black
        // text.
        DEFAULT = get(DEFAULT_FONT_NAME, 12, false, false, false, false, false, false, 0, 0, CAPS_NORMAL, Color.WHITE, Color.BLACK, false);
        MINI = DEFAULT.setSize(DEFAULT.size - 1);

        AbstractModule.MINI_FONT = DEFAULT_FONT;
        AbstractModule.MICRO_FONT = DEFAULT_FONT.deriveFont((float) (size - 1));
        try {
            // Installs a fresh instance of the current look-and-feel class so its defaults are
            // rebuilt before the keys below are set; a failure is printed and the remaining puts
            // still run.
            UIManager.setLookAndFeel((LookAndFeel) UIManager.getLookAndFeel().getClass().newInstance());
            Object o = UIManager.getLookAndFeelDefaults().get("nimbusBase");
            if (o != null) {
                UIManager.put("nimbusOrange", o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The font goes into both the look-and-feel defaults and the UIManager's own table.
        UIManager.getLookAndFeelDefaults().put("defaultFont", DEFAULT_FONT);
        UIManager.put("defaultFont", DEFAULT_FONT);
        UIManager.put("Table.alternateRowColor", Color.decode("#F4F4F8"));
        UIManager.put("Table.showGrid", Boolean.TRUE);
        UIManager.put("Tree.drawHorizontalLines", Boolean.TRUE);
        UIManager.put("Tree.drawVerticalLines", Boolean.TRUE);
        UIManager.put("Table.gridColor", new ColorUIResource(203,209,216));
        UIManager.put("Table.intercellSpacing", new DimensionUIResource(1,1));
        UIManager.put("Table.background", new ColorUIResource(242,242,242));
        UIManager.put("Table:\"Table.cellRenderer\".background", new ColorUIResource(242,242,242));
    }

    /**
     * Case-insensitive substring match over the sorted families; when the lowercased filter has
     * length 0 every family is returned, e.g. "sans" keeps any family containing "sans".
     */
    public static Iterator<String> filterFonts(String filter) {
        final ArrayIterator iterator = new ArrayIterator(FONTS);
        final String filt = StringHelper.getStringTrimOrEmpty(filter).toLowerCase();
        if (filt.length() == 0) return iterator;
        return new FilteredIterator<java.lang.String>(iterator, new Filter<String>() {
            @Override
            public boolean accept(String key) {
                return key.toLowerCase().indexOf(filt) >= 0;
            }
        });
    }

    /**
     * Strokes keyed by width; width 1 never reaches this cache.
     */
    private static final CacheIntObject<Stroke> STROKES = new CacheIntObject<Stroke>(8);

    static final Stroke STROKE_SOLID = new BasicStroke();
    /**
     * Dashed: 3 pixels on, 3 off, used for link underlines; dotted below is 1 on, 3 off.
     */
    static final Stroke STROKE_DASHED = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 6f, new float[] { 3f, 3f }, 0f);
    static final Stroke STROKE_DOTTED = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 6f, new float[] { 1f, 3f }, 0f);

    /**
     * Synchronized because STROKES is shared by all callers.
     */
    public static synchronized Stroke getStroke(int width) {
        if (width == 1) return STROKE_SOLID;

        Stroke stroke = STROKES.get(width);
        if (stroke == null) {
            stroke = new BasicStroke(width);
            STROKES.put(width, stroke);
        }
        return stroke;
    }

    /**
     * Memoizes findRealFont and logs only when the request maps to a different name.
     */
    private static synchronized String findFont(String fontname) {
        String res = fontNameCache.get(fontname);
        if (res == null) {
            res = findRealFont(fontname);
            fontNameCache.put(fontname, res);
            if (!Helper.equals(fontname, res)) System.out.println("font " + fontname + " -> " + res);
        }
        return res;
    }

    /**
     * Tries in order: null, blank or the default name returns the default; then an exact
     * case-insensitive match; then the first family (sorted) that starts with the request; then
     * the first family the request starts with; otherwise the default. The uppercased request
     * feeds both prefix loops.
     */
    private static String findRealFont(String fontname) {
        if (fontname == null || fontname.equalsIgnoreCase(DEFAULT_FONT_NAME) || fontname.trim().length() == 0) {
            return DEFAULT_FONT_NAME;
        }
        int index = Arrays.binarySearch(FONTS, fontname, String.CASE_INSENSITIVE_ORDER);
        if (index >= 0) {
            return FONTS[index];
        }

        // try startsWith (getFont("arial") => Arial)
        fontname = fontname.toUpperCase();
        for (int i = 0; i < FONTS.length; i++) {
            if (FONTS[i].toUpperCase().startsWith(fontname)) {
                return FONTS[i];
            }
        }

        // try startsWith (getFont("ArialMT") => Arial)
        for (int i = 0; i < FONTS.length; i++) {
            if (fontname.startsWith(FONTS[i].toUpperCase())) {
                return FONTS[i];
            }
        }

        return DEFAULT_FONT_NAME;
    }

    private GraphicStyle(String fontname, int size, boolean italic, boolean bold, boolean under, boolean sub, boolean sup, boolean strike, int letterSpacing, int wordSpacing, int transform, Color background, Color foreground, boolean link) {
        // Size must be positive; every style, cached or not, passes through this check when first
        // built.
        if (size <= 0) throw new IllegalArgumentException("invalid size " + size);
        if (transform < CAPS_NORMAL || transform > CAPS_SMALLCAPS) throw new IllegalArgumentException("invalid transform " + transform);

        this.fontname = fontname;
        this.size = size;
        this.transform = transform;
        this.italic = italic;
        this.under = under;
        this.bold = bold;
        this.strike = strike;
        this.link = link;

        // Exclusive or: only one of sup/sub set. The local size shrinks to (size*3+2)/4 for the
        // font while this.size keeps the logical value; 12 becomes 38/4 = 9, so delta is -3 for
        // sup and +3 for sub.
        if (sup ^ sub) {
            this.sup = sup;
            this.sub = sub;
            size = (size * 3 + 2) / 4;
            this.delta = sup ? size - this.size : this.size - size;
        } else {
            this.sup = false;
            this.sub = false;
            this.delta = 0;
        }

        this.background = background;
        this.foreground = foreground;
        this.middleColor = new Color((background.getRed() * 1 + foreground.getRed()) / 2, (background.getGreen() * 1 + foreground.getGreen()) / 2, (background.getBlue() * 1 + foreground.getBlue()) / 2);
        this.lightColor = new Color((background.getRed() * 7 + foreground.getRed()) / 8, (background.getGreen() * 7 + foreground.getGreen()) / 8, (background.getBlue() * 7 + foreground.getBlue()) / 8);
        this.letterSpacing = letterSpacing;

        int style = Font.PLAIN;
        if (italic) style |= Font.ITALIC;
        if (bold) style |= Font.BOLD;
        // The default family is derived from DEFAULT_FONT; other families are created by name.
        if (fontname.equals(DEFAULT_FONT_NAME)) {
            font = DEFAULT_FONT.deriveFont(style, size + diff);
        } else {
            font = new Font(fontname, style, size + diff);
        }
        // Metrics come from the toolkit, not a Graphics, so widths can be measured before anything
        // is painted.
        metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        this.wordSpacing = wordSpacing;
    }

    private static char booleanToChar(boolean bool) {
        return bool ? '1' : '0';
    }

    /**
     * Key covering every attribute; the font name is resolved first in get, and colors are
     * appended by Color.toString, so equal values give equal keys.
     */
    private static String toString(String fontname, int size, boolean italic, boolean bold, boolean under, int letterSpacing, int wordSpacing, boolean sub, boolean sup, Color background, Color foreground, int transform, boolean strike, boolean link) {
        return new StringBuffer(64)
                .append(fontname).append(';')
                .append(size).append(';')
                .append('i').append(booleanToChar(italic)).append(';')
                .append('b').append(booleanToChar(bold)).append(';')
                .append('u').append(booleanToChar(under)).append(';')
                .append('s').append(booleanToChar(strike)).append(';')
                .append('+').append(booleanToChar(sup)).append(';')
                .append('-').append(booleanToChar(sub)).append(';')
                .append('l').append(booleanToChar(link)).append(';')
                .append('L').append(letterSpacing).append(';')
                .append('W').append(wordSpacing).append(';')
                .append('T').append(transform).append(';')
                .append('B').append(background).append(';')
                .append('F').append(foreground).append(';').toString();
    }

    @Override
    public String toString() {
        return toString(fontname, size, italic, bold, under, letterSpacing, wordSpacing, sub, sup, background, foreground, transform, strike, link);
    }

    /**
     * Synchronized so the check-then-build sequence on both caches and the name cache is not
     * interleaved.
     */
    private static synchronized GraphicStyle get(String fontname, int size, boolean italic, boolean bold, boolean under, boolean sub, boolean sup, boolean strike, int letterSpacing, int wordSpacing, int transform, Color background, Color foreground, boolean link) {
        // Resolving before building the key lets "arial" and "Arial" share one cached instance.
        fontname = findFont(fontname);
        String key = toString(fontname, size, italic, bold, under, letterSpacing, wordSpacing, sub, sup, background, foreground, transform, strike, link);
        GraphicStyle res = CACHE1.get(key);
        if (res != null) return res;
        res = CACHE2.get(key);
        if (res != null) {
            CACHE1.put(key, res);
            return res;
        }
        res = new GraphicStyle(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
        CACHE1.put(key, res);
        CACHE2.put(key, res);
        return res;
    }

    private char transform(char c, boolean first) {
        if (c == '\u00FE') return c;
        switch (transform) {
            case CAPS_NORMAL:
                return c;
            case CAPS_UPPERCASE:
            // Small caps only uppercases here; no size change is applied.
            case CAPS_SMALLCAPS:
                return Character.toUpperCase(c);
            case CAPS_LOWERCASE:
                return Character.toLowerCase(c);
            case CAPS_CAPITALIZE:
                // Only the first character of the run passed in is uppercased; the rest are
                // lowercased.
                return first ? Character.toUpperCase(c) : Character.toLowerCase(c);
        }

        return c;
    }

    int charWidth(char c, boolean first) {
        // Includes one trailing letterSpacing and never returns less than 1.
        return Math.max(metrics.charWidth(transform(c, first)) + letterSpacing, 1);
    }

    /**
     * Spacing is counted only between characters: three characters of width 7 with spacing 2 give
     * 21 + 2*2 = 25. A single character goes through charWidth and so does include its trailing
     * spacing.
     */
    int charsWidth(char[] chars, int start, int length) {
        if (length <= 0) return 0;
        if (length == 1) return charWidth(chars[start], true);

        if (transform == CAPS_NORMAL) {
            return Math.max(1, metrics.charsWidth(chars, start, length) + ((length - 1) * letterSpacing));
        } else {
            // With a transform each character is measured after transforming and clamped to at
            // least 1 pixel separately.
            int w = 0;
            for (int i = 0; i < length; i++) {
                int width = metrics.charWidth(transform(chars[start + i], i == 0));
                if (i < length - 1) width += letterSpacing;
                w += Math.max(1, width);
            }

            return w;
        }
    }

    /**
     * Shared one-character buffer; the drawing loop locks it while filling and drawing.
     */
    private static final char[] ONE_CHAR_ARRAY = new char[1];

    // start/end delimit the highlighted range, relative to offset
    void draw(Graphics2D g, Rectangle clipRect, final char[] chars, final int offset, final int length, int x, int y, int width, final int top, final int bottom, final int start, final int end, GraphicStyle res) {

        // Three cases: no overlap draws normal colors, full overlap swaps foreground and
        // background, a partial overlap splits into up to three pieces. With length 10, start 3,
        // end 6: chars 0-2 normal, 3-5 swapped, 6-9 normal.
        Color foreground = this.foreground;

        if (length == 1 && chars[offset] == '\u00A4') foreground = this.middleColor;

        if (start >= end || start >= length || end <= 0) {
            draw(g, chars, offset, length, x, y, width, top, bottom, foreground, this.background, res);
        } else if (start <= 0 && end >= length) {
            draw(g, chars, offset, length, x, y, width, top, bottom, this.background, foreground, res);
        } else {
            // Clamps the highlight to this run; start -2 and end 4 give chars 0 to 3.
            final int startInLine = Math.max(0, start);
            final int endInLine = Math.min(end, length);

            if (start > 0) {
                // A piece followed by another takes the spacing after its last char; a single
                // char's width already holds it.
                final int w1 = charsWidth(chars, offset, start) + (start > 1 ? letterSpacing : 0);
                if (Block.intersects(clipRect, x, top, w1, bottom - top)) {
                    draw(g, chars, offset, start, x, y, w1, top, bottom, foreground, this.background, res);
                }
                x += w1;
                width -= w1;
            }

            // The highlighted piece takes trailing spacing only when characters follow it and it
            // has more than one character.
            final int w2 = charsWidth(chars, offset + startInLine, endInLine - startInLine) + (endInLine < length && endInLine - startInLine > 1 ? letterSpacing : 0);
            if (Block.intersects(clipRect, x, top, w2, bottom - top)) {
                draw(g, chars, offset + startInLine, endInLine - startInLine, x, y, w2, top, bottom, this.background, foreground, res);
            }
            x += w2;
            width -= w2;

            if (endInLine < length) {
                // The last piece takes all remaining width, so the pieces always fill the given
                // width.
                final int w3 = width;
                if (Block.intersects(clipRect, x, top, w3, bottom - top)) {
                    draw(g, chars, offset + endInLine, length - endInLine, x, y, w3, top, bottom, foreground, this.background, res);
                }
            } else if (width > 0 && !foreground.equals(res.background)) {
                // fill line end
                g.setColor(foreground);
                // When the highlight reaches the run's end, the space after it is filled in the
                // highlight color unless that equals res's background.
                g.fillRect(x, top, width, bottom - top);
            }
        }
    }

    /**
     * Shared by every style and set only by init.
     */
    private static int diff;
    
    private void draw(Graphics2D g, char[] chars, int offset, int length, int x, int y, int width, int top, int bottom, Color fg, Color bg, GraphicStyle res) {
        // Zero width paints nothing, not even background or underline.
        if (width == 0) return;

        g.setFont(font);
        // The background is filled only when it differs from res's background.
        if (!bg.equals(res.background)) {
            g.setColor(bg);
            g.fillRect(x, top, width, bottom - top);
        }
        g.setColor(fg);
        // Sub/sup shift; underline and strike positions below use the shifted y.
        y += delta;
        if (length > 0) {
            // Plain runs draw in one call; otherwise each character is transformed and advanced by
            // its width plus spacing.
            if (transform == CAPS_NORMAL && letterSpacing == 0) {
                g.drawChars(chars, offset, length, x, y);
            } else {
                synchronized (ONE_CHAR_ARRAY) {
                    int cx = x;
                    for (int i = 0; i < length; i++) {
                        ONE_CHAR_ARRAY[0] = transform(chars[offset + i], i == 0);
                        g.drawChars(ONE_CHAR_ARRAY, 0, 1, cx, y);
                        cx += Math.max(0, metrics.charWidth(ONE_CHAR_ARRAY[0]) + letterSpacing);
                    }
                }
            }
        }
        if (link) {
            g.setStroke(STROKE_DASHED);
            // Underline half the descent below the baseline; links draw it dashed and restore the
            // solid stroke afterwards.
            int ly = y + (metrics.getDescent() + 1) / 2;
            g.drawLine(x, ly, x + width, ly);
            g.setStroke(STROKE_SOLID);
        } else if (under) {
            int ly = y + (metrics.getDescent() + 1) / 2;
            g.drawLine(x, ly, x + width, ly);
        }

        if (strike) {
            // Strike line one third of the ascent above the baseline.
            int ly = y - metrics.getAscent() / 3;
            g.drawLine(x, ly, x + width, ly);
        }
    }

    public GraphicStyle addSize(int size) {
        // Relative to the current size; a result of 0 or less makes the constructor throw if no
        // cached style matches.
        if (size == 0) return this;
        return get(fontname, this.size + size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setSize(int size) {
        if (this.size == size) return this;
        // Like every setter, routes through get so identical attribute sets share an instance.
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setItalic(boolean italic) {
        if (this.italic == italic) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setBold(boolean bold) {
        if (this.bold == bold) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setUnder(boolean under) {
        if (this.under == under) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setStrike(boolean strike) {
        if (this.strike == strike) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setSub(boolean sub) {
        // Setting sub on a superscript style passes both flags to the constructor, which clears
        // both and yields plain text.
        if (this.sub == sub) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setSup(boolean sup) {
        // Same as setSub: turning sup on for a subscript style produces neither.
        if (this.sup == sup) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setLink(boolean link) {
        if (this.link == link) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setLetterSpacing(int letterSpacing) {
        if (this.letterSpacing == letterSpacing) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setWordSpacing(int wordSpacing) {
        if (this.wordSpacing == wordSpacing) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setTransform(int transform) {
        // An out-of-range transform throws from the constructor.
        if (this.transform == transform) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setBackground(Color background) {
        if (Helper.equals(this.background, background)) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setFontName(String fontname) {
        // Compares the unresolved name; "arial" against "Arial" still calls get, which resolves
        // the name and returns the cached style.
        if (Helper.equals(this.fontname, fontname)) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }

    public GraphicStyle setForeground(Color foreground) {
        if (Helper.equals(this.foreground, foreground)) return this;
        return get(fontname, size, italic, bold, under, sub, sup, strike, letterSpacing, wordSpacing, transform, background, foreground, link);
    }
}
