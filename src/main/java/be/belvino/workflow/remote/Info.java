/*
 * Key/value store for workflow executions, held either as raw encoded text or as a map. The raw
 * text is parsed only on first access. Each accessor calls init, which moves the text into the
 * map. The text format is key/value pairs separated by ';' or '='. A '/' escapes the next
 * character, and "/r" and "/n" stand for carriage return and newline. toString returns the raw
 * text untouched if it was never parsed, so clone and round trips cost nothing until a value is
 * read. All state-changing methods are synchronized.
 */
package be.belvino.workflow.remote;

import be.belvino.parser.ModifiableVariableSet;
import be.belvino.parser.VariableMap;
import be.belvino.util.StringHelper;

import java.util.LinkedHashMap;

/** Entity passed during workflow executions */
public final class Info implements ModifiableVariableSet, Cloneable {
	/** une (et une seule) de ces variables doit etre definie */
    private String string;
    /**
     * Stays null until the first value is stored.
     */
    private LinkedHashMap<String, Object> map;

    /**
     * A null or empty string leaves the object with no data at all.
     */
    public Info(String string) {
        if (string != null && string.length() > 0) this.string = string;
    }

    /**
     * string is cleared before parsing because loadFromString and set both call init again. With
     * the field already null, those nested calls do nothing instead of recursing.
     */
    private void init() {
        if (string != null) {
            String str = string;
            string = null;
            loadFromString(str);
        }
    }

    /** Fusionne les données trouvées dans ce texte avec l'existant */
    public synchronized void loadFromString(String string) {
        if (string == null) return;

        // info sur document

        int len = string.length();
        if (len == 0) return;

        // Any pending raw text is parsed first, so the new pairs merge over it and replace values
        // with the same key.
        init();

        boolean slash = false;
        boolean name = true;
        String key = null;
        int n = 0;

        // Example: "a=1;b=x/;y" gives a→"1" and b→"x;y", because the escaped ';' is kept as text.
        // A final key with no value after it is never stored.
        while (n < len) {
            StringBuilder word = new StringBuilder();

            while (n < len) {
                char c = string.charAt(n++);

                if (slash) {
                    slash = false;

                    // Any other escaped character is kept literally, so "//" yields a single "/".
                    if (c == 'r') c = '\r';
                    else if (c == 'n') c = '\n';

                    word.append(c);

                    continue;

                } else if (c == '/') {
                    slash = true;
                    continue;

                } else if (c == ';' || c == '=') {
                    break;
                }

                word.append(c);
            }

            String val = word.toString();
            // Words alternate between key and value; ';' and '=' both end a word and are
            // interchangeable.
            if (name) {
                key = val;
                name = false;
            } else {
                set(key, val);
                name = true;
            }
        }
    }

    public synchronized void set(String key, Object value) {
        // Null or empty keys are ignored everywhere, which matches the parser storing nothing
        // under them.
        if (key == null || key.length() == 0) return;

        init();

        // Storing null deletes the key rather than keeping a null entry.
        if (value == null) {
            if (map != null) map.remove(key);
        } else {
            if (map == null) map = new LinkedHashMap<String, Object>();
            map.put(key, value);
        }
    }

    public synchronized void remove(String key) {
        if (key == null || key.length() == 0) return;

        init();

        if (map != null && !map.isEmpty()) map.remove(key);
    }

    public synchronized Object get(String key) {
        if (key == null || key.length() == 0) return null;

        init();

        if (map != null && !map.isEmpty()) return map.get(key);
        else return null;
    }

    @Override
    public synchronized String toString() {
        // Text that was never parsed is returned exactly as it was received.
        if (string != null) return string;
        else return StringHelper.encodeToString(map);
    }

    /** Removes all informations */
    public synchronized void clear() {
        // Both the raw text and the map are emptied, so no pending text can reappear through init.
        string = null;
        if (map != null && !map.isEmpty()) map.clear();
    }
    
    /** Clone this info entity */
    @Override
    public Object clone() {
        // The copy is rebuilt from the encoded text, so it shares no map with the original.
        return new Info(toString());
    }


    /** Fonction interne */
    public Object function(String fct, Object[] params) throws NoSuchMethodException {
        return VariableMap.defaultFunction(fct, params);
    }

}
