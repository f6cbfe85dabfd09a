package be.belvino.xml.ui.editor;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jdom.Element;

/**
 * Titled frame holding a zone of its own: the component of a group item.
 * 
 */
class Group extends JPanel {
    final Editor editor;
    final Item item;
    final Zone zone;

    /**
     * Constructor
     */
    Group(Editor editor, Item item) {
        super(new BorderLayout());
        this.editor = editor;
        this.item = item;
        setBorder(new TitledBorder("groupe"));
        add(zone = new Zone(editor, 0), BorderLayout.CENTER);
    }

    /**
     * Lays out the inner zone.
     */
    void build() {
        zone.build();
        revalidate();
    }

    /**
     * Saves the container
     * 
     * @return a "group" element holding the zone
     */
    Element save() {
        Element elem = new Element("group");
        elem.addContent(zone.save());
        return elem;
    }

    /**
     * Reads container
     * 
     * @throws IOException
     */
    void load(Element elem) throws IOException {
        if (elem == null || !elem.getName().equals("group"))
            throw new IOException("'group' expected");
        zone.load(elem.getChild("zone"));
    }
}
