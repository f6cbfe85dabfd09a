package be.belvino.xml.ui.editor;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.border.TitledBorder;

import org.jdom.Element;

/**
 * Container item
 * 
 */
final class ItemOptional extends Item {
    private Optional optional;

    /**
     * Constructor
     */
    ItemOptional(Zone zone, int x, int y, boolean multiple) {
        super(zone, "optional", x, y);
        // Optional gets this item so it can refer back to its owner.
        optional = new Optional(zone.editor, this, multiple);
        setComponent(optional);
        height = 8;
        // When multiple, Optional shows all four buttons in its bottom row, and the width is 20. A
        // single entry shows only two buttons, and the width is 8.
        width = multiple ? 20 : 8;
        order = -1;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#build()
     */
    void build() {
        // optional is assigned only after super() returns, so a build() call during the Item
        // constructor would find it null.
        if (optional != null)
            optional.build();
    }

    /**
     * Saves the item
     * 
     * @return an XML element
     */
    Element save() {
        Element elem = super.save();
        // Optional.save always names its element "optional", which is what load asks for.
        elem.addContent(optional.save());
        return elem;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#getText()
     */
    String getText() {
        return ((TitledBorder) optional.getBorder()).getTitle();
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#setText(java.lang.String)
     */
    void setText(String text) {
        ((TitledBorder) optional.getBorder()).setTitle(text);
    }

    /**
     * Reads item
     * 
     * @throws IOException
     */
    void load(Element elem) throws IOException {
        super.load(elem);
        // A missing "optional" child gives null here, and Optional.load then throws
        // NullPointerException on getName.
        optional.load(elem.getChild("optional"));
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#prepareMenu(be.belvino.xml.ui.editor.Editor)
     */
    void prepareMenu(Editor editor) {
        editor.mText.setEnabled(true);
        // The tag entry is usable only for multiple entries; in single mode it is explicitly
        // disabled.
        editor.mTag.setEnabled(optional.multiple);
    }

    /**
     * appends the inner zone's entries to a list
     * 
     * @param v the list to fill
     */
    void fill(ArrayList v) {
        optional.zone.fill(v);
    }
}
