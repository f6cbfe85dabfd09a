/*
 * Parses JSON text from a Reader into plain Java objects: objects become LinkedHashMap, arrays
 * ArrayList, strings String, true and false Boolean, null a Java null, and numbers Integer, Long
 * or Double. parse hands the first non-blank char to parseValue, which dispatches to parseMap,
 * parseList or parseString, and these call parseValue again for nested values. Every read goes
 * through a one-char lookahead kept in current, so a number can stop at its terminating char
 * without losing it. Strings may be quoted with either double or single quotes.
 */
package be.belvino.util.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;

public final class JSONDecoder {

    private final Reader reader;

    /**
     * The char read from the reader but not yet consumed, or -1 when none is pending.
     */
    private int current = -1;
    
 /**
  * Chars that may occur in a number; a run of them is gathered without checking their order, and
  * only the final parse decides whether it is valid.
  */
 private static final BitSet numbers = new BitSet();
    static {
        
        numbers.set('-');
        numbers.set('+');
        for (char c = '0'; c <= '9'; c++) {
            numbers.set(c);
        }
        numbers.set('.');
        numbers.set('e');
        numbers.set('E');
    }

    public JSONDecoder(Reader reader) {
        this.reader = reader;
    }

    public JSONDecoder(String s) {
        this(new StringReader(s));
    }

    public void close() throws IOException {
        reader.close();
    }

    /**
     * Returns the pending char, fetching one first if none is pending; with consumeCurrent false
     * it only peeks and leaves the char for the next call.
     */
    private int read(boolean consumeCurrent) throws IOException {
        if (current == -1)
            current = reader.read();
        int rc = current;
        if (consumeCurrent)
            consume();
        return rc;
    }

    private void consume() {
        current = -1;
    }

    private int nextSeparator() throws IOException {
        while (true) {
            int c = read(true);
            if (c == -1)
                return -1;
            if (!Character.isWhitespace(c))
                return c;
        }
    }

    private LinkedHashMap<String, Object> parseMap() throws IOException {
        LinkedHashMap<String, Object> rc = new LinkedHashMap<String, Object>();

        // '{' already consume

        boolean first = true;
        String key;

        while (true) {

            int ch = nextSeparator();

            // Only an immediate '}' closes an empty map; after a ',' a key is required, so
            // {"a":1,} fails with "String expected".
            if (first && ch == '}')
                break;

            if (ch == '"')
                key = parseString('"');
            else if (ch == '\'')
                key = parseString('\'');
            else
                throw new IOException("String expected");

            ch = nextSeparator();
            if (ch != ':')
                throw new IOException("':' expected");

            ch = nextSeparator();
            // A repeated key replaces the earlier value but keeps the position where it first
            // appeared.
            rc.put(key, parseValue(ch));

            ch = nextSeparator();
            if (ch == '}')
                break;
            if (ch != ',')
                throw new IOException("',' expected");
            first = false;
        }

        return rc;
    }

    private ArrayList<Object> parseList() throws IOException {
        ArrayList<Object> rc = new ArrayList<Object>();

        // '[' already consumed

        boolean first = true;
        while (true) {
            int ch = nextSeparator();
            // As in parseMap, ']' ends the list only as the first token or after a value; in [1,]
            // it reaches parseValue and fails with "number expected".
            if (first && ch == ']')
                break;
            rc.add(parseValue(ch));
            ch = nextSeparator();
            if (ch == ']')
                break;
            if (ch != ',')
                throw new IOException("',' expected");
            first = false;
        }

        return rc;
    }

    private String parseString(char expect) throws IOException {
        StringBuilder sb = new StringBuilder();

        // expect quote already consumed

        while (true) {
            int ch = read(true);
            if (ch == -1)
                throw new IOException(expect + " expected");
            if (ch == expect)
                break;
            if (ch == '\\') {
                ch = read(true);
                switch (ch) {
                case '"':
                case '\'':
                case '/':
                case '\\':
                    sb.append((char) ch);
                    break;
                case 'u': {
                    int d1 = Character.digit(ch = read(true), 16);
                    if (d1 == -1)
                        throw new IOException("invalid hex digit " + ch);
                    int d2 = Character.digit(ch = read(true), 16);
                    if (d2 == -1)
                        throw new IOException("invalid hex digit " + ch);
                    int d3 = Character.digit(ch = read(true), 16);
                    if (d3 == -1)
                        throw new IOException("invalid hex digit " + ch);
                    int d4 = Character.digit(ch = read(true), 16);
                    if (d4 == -1)
                        throw new IOException("invalid hex digit " + ch);
                    sb.append((char) (((d1 << 4 | d2) << 4 | d3) << 4 | d4));
                }
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                default:
                    throw new IOException("invalid escape char " + ch);
                }
            } else {
                sb.append((char) ch);
            }
        }

        return sb.toString();
    }

    private Object parseValue(int ch) throws IOException {
        switch (ch) {
        case -1:
            throw new IOException("value expected");
        case '"':
            return parseString('"');
        case '\'':
            return parseString('\'');
        case '{':
            return parseMap();
        case '[':
            return parseList();
        case 'f':
            // Chars are consumed only up to the first mismatch, and the char after the literal is
            // not checked here.
            if (read(true) == 'a' && read(true) == 'l' && read(true) == 's' && read(true) == 'e') {
                return Boolean.FALSE;
            }
            throw new IOException("'false' expected");
        case 't':
            if (read(true) == 'r' && read(true) == 'u' && read(true) == 'e') {
                return Boolean.TRUE;
            }
            throw new IOException("'true' expected");
        case 'n':
            if (read(true) == 'u' && read(true) == 'l' && read(true) == 'l') {
                return null;
            }
            throw new IOException("'null' expected");
        default:
            if (numbers.get(ch)) {
                StringBuilder sb = new StringBuilder();
                sb.append((char) ch);
                while (true) {
                    // Peeks without consuming, so the char that ends the number stays pending for
                    // the caller's nextSeparator.
                    ch = read(false);
                    if (ch != -1 && numbers.get(ch)) {
                        sb.append((char) ch);
                        consume();
                    } else {
                        String str = sb.toString();
                        // Text without '.', 'e' or 'E' is tried as a long and narrowed to Integer
                        // when it fits: "12" gives Integer 12, "3000000000" gives Long.
                        if (str.indexOf('.')<0 && str.indexOf('e')<0 && str.indexOf('E')<0) {
                            try {
                                long l = Long.parseLong(str);
                                if ((int) l == l)
                                    return (int) l;
                                return l;
                            } catch (NumberFormatException e) {
                                // does not fit in a long, handled as a double below
                            }
                        }
                        double d = Double.parseDouble(str);
                        
                        // Without a '.', a whole double is narrowed again: "1e3" gives Integer
                        // 1000, while "99999999999999999999" fits neither cast and stays Double
                        // 1.0E20; "1.0" always stays Double.
                        if (str.indexOf('.')<0) {
                            int i = (int)d;
                            if (i==d)
                                return i;
                            long l = (long)d;
                            if (l==d)
                                return l;
                        }
                        return d;
                    }
                }
            } else {
                throw new IOException("number expected");
            }
        }
    }

    /**
     * Reads one value and leaves any text after it unread; blank input fails with "value
     * expected".
     */
    public Object parse() throws IOException {
        return parseValue(nextSeparator());
    }
}
