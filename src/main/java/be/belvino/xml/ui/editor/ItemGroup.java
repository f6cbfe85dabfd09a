package be.belvino.xml.ui.editor;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.border.TitledBorder;

import org.jdom.Element;

/**
 * Container item
 * 
 */
final class ItemGroup extends Item {
    private Group group;

    /**
     * Constructor
     */
    ItemGroup(Zone zone, int x, int y) {
        super(zone, "group", x, y);
        // Created before setComponent so the item's component is never null.
        group = new Group(zone.editor, this);
        setComponent(group);
        width = 16;
        height = 8;
        order = -1;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#build()
     */
    void build() {
        // group is assigned only after super() returns. If build() runs while the Item constructor
        // is still executing, group is still null here.
        if (group != null)
            group.build();
    }

    /**
     * Saves the item
     * 
     * @return an XML element
     */
    Element save() {
        Element elem = super.save();
        // The group's element is nested inside this item's element. load finds it again with
        // getChild("group"), so both sides must use that name.
        elem.addContent(group.save());
        return elem;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#getText()
     */
    String getText() {
        // Assumes Group keeps a TitledBorder; any other border throws ClassCastException.
        return ((TitledBorder) group.getBorder()).getTitle();
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#setText(java.lang.String)
     */
    void setText(String text) {
        ((TitledBorder) group.getBorder()).setTitle(text);
    }

    /**
     * Reads item
     * 
     * @throws IOException
     */
    void load(Element elem) throws IOException {
        super.load(elem);
        // getChild returns null when no "group" child exists.
        group.load(elem.getChild("group"));
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#prepareMenu(be.belvino.xml.ui.editor.Editor)
     */
    void prepareMenu(Editor editor) {
        editor.mText.setEnabled(true);
        editor.mTag.setEnabled(true);
    }

    /**
     * appends the inner zone's entries to a list
     * 
     * @param v the list to fill
     */
    void fill(ArrayList v) {
        // Entries come from the inner zone only, not from this item.
        group.zone.fill(v);
    }
}
