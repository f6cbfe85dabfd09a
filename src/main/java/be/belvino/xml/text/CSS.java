/*
 * CSS parses a CSS-like stylesheet into a map from selector keys to StyleDefinition. The shared
 * default.css is loaded once into DEFAULT_STYLES when the class initializes. Each user sheet gets
 * its own map and also takes default tag.class entries that it does not define itself. get
 * cascades tag, ".meta" and "tag.meta" rules, each taken from the defaults and then from the user
 * map, while DEFAULT holds an empty user map and so sees only the defaults. The static helpers
 * tokenize the sheet for StyleDefinition.
 */
package be.belvino.xml.text;

import be.belvino.util.InputStreamParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CSS {
     static final CSS DEFAULT = new CSS();
     private static final Map<String, StyleDefinition> DEFAULT_STYLES;

     static {
        try {
            DEFAULT_STYLES = new HashMap<String, StyleDefinition>();
            // load css file using CSS class loader
            String name = CSS.class.getName().replace('.', '/');
            // The stylesheet is looked up next to this class, for example
            // be/belvino/xml/text/default.css.
            name = name.substring(0, name.lastIndexOf('/') + 1) + "default.css";
            // Loads with test set, so the defaults keep ".orthographe" entries that user sheets
            // drop. A failure is rethrown as RuntimeException, so the class cannot initialize.
            load(new InputStreamReader(CSS.class.getClassLoader().getResourceAsStream(name)), DEFAULT_STYLES, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private final Map<String, StyleDefinition> styles;

    private CSS() { // the default DEFAULT style singleton
        // With an empty map, get on DEFAULT uses only DEFAULT_STYLES.
        styles = Collections.emptyMap();
    }

    public CSS(File file) throws IOException { this(new FileReader(file)); }

    public CSS(Reader rdr) throws IOException {
        styles = new LinkedHashMap<String, StyleDefinition>();
        load(rdr, styles, false);

        // merge styles with default styles (if not yet defined)
        for (Map.Entry<String, StyleDefinition> entry : DEFAULT_STYLES.entrySet()) {
            String key = entry.getKey();
            if (!styles.containsKey(key)) {
                int dotIdx = key.indexOf('.');
                // For example, a default "p.note" is copied, while "p", ".note" and "span.x" are
                // not. get reads DEFAULT_STYLES anyway, so the copies mainly appear in
                // getDefinitionEntries.
                if (dotIdx > 0 && !key.startsWith("span.")) // only tag.class keys, except span.*
                    styles.put(key, entry.getValue());
            }
        }
    }

    /**
     * User sheets keep insertion order because they use a LinkedHashMap.
     */
    Iterator<Map.Entry<String, StyleDefinition>> getDefinitionEntries() { return styles.entrySet().iterator(); }

//
// load css file
//

    private static void load(Reader rdr, Map<String, StyleDefinition> styles, boolean test) throws IOException {
        InputStreamParser parser = new InputStreamParser(new BufferedReader(rdr));
        try {
            // Clears the target map first, so a load replaces any earlier content.
            styles.clear();
            parser.setSlashStarRemarks(true);
            parser.setSeparators(" \t\r\n\"{}:;");
            for (; ;) {
                // Each pass reads one selector name, and the StyleDefinition constructor then
                // reads that rule's body from the same parser.
                String name = next(parser);
                if (name == null) break;
                if (test || !name.endsWith(".orthographe"))
                    styles.put(name, new StyleDefinition(parser));
            }
        } finally {
            parser.close();
        }
    }

    static void read(InputStreamParser parser, String expected) throws IOException {
        // Throws an IOException that names both the expected and the actual token.
        String token = next(parser);
        if (!expected.equals(token))
            throw new IOException("'" + expected + "' expected got " + token);
    }

    static String next(InputStreamParser parser) throws IOException {
        for (; ;) {
            String token = parser.next();
            // Skips tokens that are only whitespace and returns null at end of input.
            if (token == null || token.trim().length() > 0) return token;
        }
    }

    static String nextString(InputStreamParser parser) throws IOException {
        for (; ;) {
            String token = parser.next();
            if (token == null) return null;
            token = token.trim();
            if (token.length() == 0) continue;
            // An unquoted token is returned trimmed. After an opening quote, every token up to the
            // closing quote is appended as it is, and a missing closing quote throws IOException.
            if (!token.equals("\"")) return token;
            for (StringBuffer buf = new StringBuffer(); ; ) {
                token = parser.next();
                if (token == null) throw new IOException("closing quote expected");
                if (token.equals("\"")) return buf.toString();
                buf.append(token);
            }
        }
    }

    static int nextPx(InputStreamParser parser) throws IOException {
        // next px values (* px)   or  0
        String token = next(parser);
        try {
            token = token.trim();
            // "12px" gives 12 and "0" gives 0. "1.5px", "em" or end of input fail, and the
            // exception is swallowed so that the IOException below is thrown.
            if (token.equals("0")) return 0;
            if (token.endsWith("px")) {
                return Integer.parseInt(token.substring(0, token.length() - 2));
            }
        } catch (Exception e) {
        }
        throw new IOException("'px' expected got " + token);
    }

//
// cascade styles
//

    /**
     * Lookup the cascaded definition incl. the default tag style settings.
     */
    public StyleDefinition get(String tag, String meta) {
        StyleDefinition definition = null;
        if (tag != null) {
            // START: fetch common tag styles
            String key = tag;
            // The cascade order is default tag, user tag, default ".meta", user ".meta", default
            // "tag.meta", then user "tag.meta". Each later definition is merged in as the son of
            // the one built so far.
            StyleDefinition tagDefinition = DEFAULT_STYLES.get(key);
            if (tagDefinition != null) definition = tagDefinition;
            tagDefinition = styles.get(key);
            if (tagDefinition != null)
                if (definition == null) definition = tagDefinition;
                else definition = definition.mergeWithSon(tagDefinition);
            // END: fetch common tag styles
        }
        // With no tag or no tag rule, the cascade starts from NULL_STYLE.
        if (definition == null) definition = StyleDefinition.NULL_STYLE;
        // START: fetch .specialClass styles
        if (meta != null) {
            String key = "." + meta;
            StyleDefinition dotDefinition = DEFAULT_STYLES.get(key);
            if (dotDefinition != null)
                definition = definition.mergeWithSon(dotDefinition);
            dotDefinition = styles.get(key);
            if (dotDefinition != null)
                definition = definition.mergeWithSon(dotDefinition);
        }
        // END: fetch .specialClass styles
        if (tag != null && meta != null) {
            // START: fetch tag.specialClass styles
            String key = tag + "." + meta;
            StyleDefinition specialDefinition = DEFAULT_STYLES.get(key);
            if (specialDefinition != null)
                definition = definition.mergeWithSon(specialDefinition);
            specialDefinition = styles.get(key);
            if (specialDefinition != null)
                definition = definition.mergeWithSon(specialDefinition);
            // END: fetch tag.specialClass styles
        }
        return definition;
    }
}
