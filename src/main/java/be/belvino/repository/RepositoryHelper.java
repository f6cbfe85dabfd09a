/*
 * Holds a fixed, read-only table from preset names to Item entries, each with a numeric id and a
 * label. Both array getters walk the LinkedHashMap in insertion order, so index i of
 * getPresetNames matches index i of getPresets.
 */
package be.belvino.repository;

import be.belvino.util.Item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RepositoryHelper {

    private static final Map<String, Item> mapQ;

    static {
        final Map<String, Item> _map = new LinkedHashMap<String, Item>();
        _map.put("icon-s", new Item(11, "icons-s"));
        _map.put("icon-m", new Item(12, "icons-m"));
        _map.put("icon-l", new Item(13, "icons-l"));
        _map.put("icon-xl", new Item(14, "icons-xl"));
        _map.put("smallThumb", new Item(16, "smallThumb"));
        _map.put("sqSmallThumb", new Item(17, "sqSmallThumb"));
        _map.put("thumb", new Item(18, "thumb"));
        _map.put("sqThumb", new Item(19, "sqThumb"));
        _map.put("smallPic", new Item(21, "smallPic"));
        _map.put("middlePic", new Item(22, "middlePic"));
        _map.put("largePic", new Item(23, "largePic"));
        _map.put("xLargePic", new Item(24, "xLargePic"));
        // Wrapping the map as unmodifiable lets the shared static table be read without callers
        // being able to change it.
        mapQ = Collections.unmodifiableMap(_map);
    }

    public static String[] getPresetNames() {
        return mapQ.keySet().toArray(new String[mapQ.size()]);
    }

    public static Item[] getPresets() {
        return mapQ.values().toArray(new Item[mapQ.size()]);
    }

    public static int getCode(final String aQ) {
        final Item lItem = mapQ.get(aQ);
        // An unknown name, including null, gives -1 instead of an id.
        if (lItem == null) {
            return -1;
        }
        return lItem.id;
    }

    private RepositoryHelper() {
        // Throwing here stops instances from being created even through reflection.
        throw new IllegalAccessError("no constructor");
    }


}
