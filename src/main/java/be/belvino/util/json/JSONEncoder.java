/*
 * Writes a tree of Map, List, String, Boolean, Number and null values to a Writer as indented
 * JSON, and the public constructor does all of the writing at once. encode(Object) picks an
 * overload by runtime type, and the container overloads recurse back through it. The tab field is
 * shared state: each '{' or '[' deepens it by two spaces and the matching close shortens it again,
 * and every line break is CRLF followed by that indent. Any other value type stops the output with
 * an IOException, leaving whatever was already written.
 */
package be.belvino.util.json;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

public class JSONEncoder {

    private final Writer writer;
    private String tab = "";

    private JSONEncoder(Writer writer) {
        this.writer = writer;
    }

    public JSONEncoder(Writer writer, Object value) throws IOException {
        this(writer);
        encode(value);
    }

    @SuppressWarnings("unchecked")
    private void encode(Object value) throws IOException {
        if (value == null) {
            writer.write("null");
        } else if (value instanceof Map) {
            encode((Map<Object, Object>) value);
        } else if (value instanceof List) {
            encode((List<Object>) value);
        } else if (value instanceof String) {
            encode((String) value);
        } else if (value instanceof Boolean || value instanceof Number) {
            writer.write(value.toString());
        } else {
            throw new IOException("invalid value " + value.getClass());
        }
    }

    private void encode(String s) throws IOException {
        writer.write('"');

        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            switch (ch) {
            case '"':
                writer.write('\\');
                writer.write('"');
                break;
            case '\\':
                writer.write('\\');
                writer.write('\\');
                break;
            case '\b':
                writer.write('\\');
                writer.write('b');
                break;
            case '\f':
                writer.write('\\');
                writer.write('f');
                break;
            case '\n':
                writer.write('\\');
                writer.write('n');
                break;
            case '\r':
                writer.write('\\');
                writer.write('r');
                break;
            case '\t':
                writer.write('\\');
                writer.write('t');
                break;
            default:
                if (ch < ' ' || ch >= 127) {
                    writer.write('\\');
                    writer.write('u');
                    writer.write(Character.forDigit((ch >> 12) & 0xF, 16));
                    writer.write(Character.forDigit((ch >> 8) & 0xF, 16));
                    writer.write(Character.forDigit((ch >> 4) & 0xF, 16));
                    writer.write(Character.forDigit(ch & 0xF, 16));
                } else {
                    writer.write(ch);
                }
            }
        }

        writer.write('"');
    }

    /**
     * indent 1 deepens the tab before the line break, -1 shortens it and 0 keeps it, so a closing
     * bracket lines up with the line that opened it; an empty map at top level comes out as "{",
     * CRLF plus two spaces, CRLF, "}".
     */
    private void newline(int indent) throws IOException {
        if (indent > 0)
            tab += "  ";
        else if (indent < 0)
            tab = tab.substring(0, tab.length() - 2);
        writer.write('\r');
        writer.write('\n');
        writer.write(tab);

    }

    private void encode(Map<?, ?> map) throws IOException {
        writer.write('{');
        newline(1);
        boolean first = true;
        for (Map.Entry<?, ?> me : map.entrySet()) {
            if (first)
                first = false;
            else {
                writer.write(',');
                newline(0);
            }
            // Keys are cast to String, so a map with any other key type fails here with
            // ClassCastException.
            encode((String) me.getKey());
            writer.write(':');
            writer.write(' ');
            encode(me.getValue());
        }
        newline(-1);
        writer.write('}');
    }

    private void encode(List<?> list) throws IOException {
        writer.write('[');
        newline(1);
        boolean first = true;
        for (Object o : list) {
            if (first)
                first = false;
            else {
                writer.write(',');
                newline(0);
            }
            encode(o);
        }
        newline(-1);
        writer.write(']');
    }
}
