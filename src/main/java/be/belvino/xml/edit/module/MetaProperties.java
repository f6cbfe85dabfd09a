/*
 * A Properties subclass that returns its keys in sorted order and, when stored, drops comment
 * lines that look like the timestamp written by Properties.store. store wraps the target stream in
 * StoreFilter, which buffers bytes up to each newline and then writes either the whole line or
 * just a newline in place of a timestamp line.
 */
package be.belvino.xml.edit.module;

import be.belvino.util.data.ArrayEnumeration;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Metadata (Java Properties).
 * MetaProperties are sorted, and can be stored without the date comment.
 */
class MetaProperties extends Properties {

    @Override
    /**
     * Keys are sorted.
     */
    public synchronized Enumeration<Object> keys() {
        // Sorting uses natural order, so every key must be comparable with the others, as String
        // keys are.
        Object[] keys = keySet().toArray();
        Arrays.sort(keys);
        return new ArrayEnumeration<>(keys);
    }

    @Override
    public synchronized void store(OutputStream out, String header) throws IOException {
        // Only the output is filtered; the header comment is still written unless it matches the
        // date pattern.
        super.store(new StoreFilter(out), header);
    }

    /** Date == comment as in Properties.store(). */
    private static final Pattern DATE_PATTERN = Pattern.compile("\\w+ \\w+ \\d+ \\d+:\\d+:\\d+ \\w+ \\w+");

    /**
     * Buffers one line at a time; FilterOutputStream routes array writes through write(int), so
     * every byte passes through this method.
     */
    private static class StoreFilter extends FilterOutputStream {
        private byte[] line = new byte[256];
        private int length = 0;

        private StoreFilter(OutputStream out) {
            super(out);
        }

        public void write(int b) throws IOException {
            // Expand line.
            if (length == line.length) {
                // The buffer grows by half plus one each time, for example from 256 bytes to 385.
                byte[] temp = new byte[(int)(line.length*1.5)+1];
                System.arraycopy(line, 0, temp, 0, line.length);
                line = temp;
            }

            line[length++] = (byte) b;

            // EOL.
            if (b == '\n') {
                // Remove comment if date.
                if (line[0] == '#' && DATE_PATTERN.matcher(new String(line, 1, length-2, "ISO-8859-1").trim()).matches()) {
                    out.write('\n');
                }
                else {
                    out.write(line, 0, length);
                }
                // The buffer is reused for the next line.
                length = 0;
            }
        }

    } // EndClass StoreFilter.
} // EndClass MetaProperties.
