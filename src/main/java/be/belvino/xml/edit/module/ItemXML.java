/*
 * Holds one document or category entry: the identifiers, name, type and flags live in
 * AbstractItemXML, and any other attributes are kept here as an array of pairs with interned keys.
 * Entries are built from a map, from SAX attributes while XML is parsed (where the element name
 * decides the category id, document id, shortcut and deleted flags), or from bare ids. getValue
 * answers "ID" and "NAME" from the base fields and looks up every other key by reference
 * comparison against the interned keys.
 */
package be.belvino.xml.edit.module;

import be.belvino.util.StringHelper;
import be.belvino.util.data.StringPair;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Represents a document or a category.
 */
public final class ItemXML extends AbstractItemXML {

    // Vars.

    /** List of extra attributes. */
    private final StringPair[] attributes;
    



    // Static methods.

    /** Retrieves the IDC when reading XML. */
    private static final int getIDC(String name, Attributes attributes) {
        // A folder attribute wins; otherwise only a category element uses its own id. For example,
        // <category id="7"> gives 7, a document with folder="3" gives 3, and a document without
        // folder gives -1.
        String folder = attributes.getValue("folder");
        if (folder != null) {
            return Integer.parseInt(folder);
        }
        else {
            if (name.equals("category")) {
                return Integer.parseInt(attributes.getValue("id"));
            }
            else {
                return -1;
            }
        }
    }

    /** Retrieves the IDD when reading XML. */
    private static final int getIDD(String name, Attributes attributes) {
        // Categories carry no document id; for any other element the upper-case ID attribute is
        // required, and Integer.parseInt throws if it is missing.
        if (name.equals("category")) {
            return -1;
        }
        else {
            return Integer.parseInt(attributes.getValue("ID"));
        }
    }

    /** Retrieves the name when reading XML. */
    private static final String getName(String name, Attributes attributes) {
        // Categories use the lower-case name attribute, while other elements use upper-case NAME.
        if (name.equals("category")) {
            return attributes.getValue("name");
        }
        else {
            return attributes.getValue("NAME");
        }
    }

    /** Retrieves the type of file when reading XML. */
    private static final String getType(String name, Attributes attributes) {
        if (name.equals("category")) {
            return null;
        }
        else {
            return attributes.getValue("TYPE");
        }
    }
    
    private static final boolean isLink(String name) {
        return name.equals("shortcut");
    }
    
    private static final boolean isDeleted(String name) {
        return name.equals("deleted");
    }
    
    
    
    // Constructors.

    public ItemXML(int idd, String name, String type, Map<String,String> attributeMap) {
        // The category id is always -1 for items built from a map.
        super(-1, idd, name, type, false, false);

        // A null attributes array means no extra attributes, and getValue then answers only ID and
        // NAME.
        if (attributeMap == null || attributeMap.isEmpty()) {
            this.attributes = null;
        }
        else {
            ArrayList<StringPair> temp = new ArrayList<StringPair>(attributeMap.size());

            for (Map.Entry<String,String> entry : attributeMap.entrySet()) {
                // Keys are interned so that getValue can compare them by reference; values are
                // trimmed, or replaced by an empty string.
                temp.add(new StringPair(entry.getKey().intern(), StringHelper.getStringTrimOrEmpty(entry.getValue())));
            }

            if (temp.size() == 0) {
                this.attributes = null;
            }
            else {
                this.attributes = temp.toArray(new StringPair[temp.size()]);
            }
        }
    }

    public ItemXML(String name, Attributes attributeReader, ArrayList<StringPair> temp) {
        super(
                getIDC(name, attributeReader), getIDD(name, attributeReader),
                getName(name, attributeReader), getType(name, attributeReader),
                isLink(name), isDeleted(name));
        // temp is a scratch list supplied by the caller, so it is cleared first; after
        // construction it still holds this item's pairs, which the array below does not depend on.
        temp.clear();

        for (int i = 0, length = attributeReader.getLength(); i < length; i++) {
            String attrName = attributeReader.getLocalName(i);
            // id and name in any case, and folder, are skipped because the base class already
            // holds them; TYPE and every other attribute are kept as extras, with their values not
            // trimmed.
            if (!(attrName.equalsIgnoreCase("id") || attrName.equalsIgnoreCase("name") || attrName.equals("folder"))) {
                temp.add(new StringPair(attrName.intern(), attributeReader.getValue(i)));
            }
        }

        if (temp.size() == 0) {
            this.attributes = null;
        }
        else {
            this.attributes = temp.toArray(new StringPair[temp.size()]);
        }
    }

    /**
     * Builds a category entry that has no document id, type or extra attributes.
     */
    ItemXML(int idc, String name) {
        super(idc, -1, name, null, false, false);
        this.attributes = null;
    }

    public ItemXML(int idc, int idd, String name) {
        super(idc, idd, name, null, false, false);
        this.attributes = null;
    }


    /** Retrieves the value. */
    @Override
    public String getValue(String key) {
        // A category answers "-1" for ID, because its document id is -1.
        if (key.equals("ID")) {
            return String.valueOf(getIDD());
        }
        else if (key.equals("NAME")) {
            return name;
        }
        
        if (attributes == null) {
            return null;
        }

        // Interning the lookup key lets == match the keys interned in the constructors; a key that
        // is not present returns null.
        key = key.intern();
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i].s1 == key) {
                return attributes[i].s2;
            }
        }

        return null;
    }
}
