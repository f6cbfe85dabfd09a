/*
 * Extends the group container with a titled border and a row of four icon buttons along the
 * bottom. The first two buttons are only visible when the container holds multiple entries. Its
 * save writes an "optional" element with a multiple flag and the zone's element as its one child.
 * Its load checks that name, restores the flag and reads the first child back into the zone, so
 * the two mirror each other.
 */
package be.belvino.xml.ui.editor;

import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jdom.Element;

/**
 * Optional or multiple group
 * 
 */
final class Optional extends Group {
    /**
     * The two navigation buttons are kept as fields so that setMultiple can show or hide them.
     */
    JComponent c1, c2;
    boolean multiple;

    /**
     * Constructor
     */
    public Optional(Editor editor, Item item, boolean multiple) {
        super(editor, item);
        this.multiple = multiple;
        // The title is chosen only here. Later calls to setMultiple change button visibility but
        // keep this title.
        setBorder(new TitledBorder(multiple ? "fiches" : "optionnel"));
        JPanel panel = new JPanel(new GridLayout(1, 0));
        add(panel, BorderLayout.SOUTH);
        panel.add(c1 = new JButton(ToolkitHelper.getIcon("images/left.gif")));
        panel.add(c2 = new JButton(ToolkitHelper.getIcon("images/right.gif")));
        panel.add(new JButton(ToolkitHelper.getIcon("images/mini_new.gif")));
        panel.add(new JButton(ToolkitHelper.getIcon("images/mini_del.gif")));
        // This has to run after c1 and c2 are created, because setMultiple uses both of them.
        setMultiple(multiple);
    }

    /**
     * Shows the navigation buttons only for multiple entries
     */
    void setMultiple(boolean m) {
        multiple = m;
        c1.setVisible(multiple);
        c2.setVisible(multiple);
    }

    /**
     * Saves the item
     * 
     * @return an XML element
     */
    Element save() {
        Element elem = new Element("optional");
        // String.valueOf writes "true" or "false", which is what load compares against.
        elem.setAttribute("multiple", String.valueOf(multiple));
        elem.addContent(zone.save());
        return elem;
    }

    /**
     * Reads container
     * 
     * @param elem
     * @throws IOException
     */
    public void load(Element elem) throws IOException {
        Object obj;
        // Any other element name is rejected with an IOException that names the element it found.
        if (!elem.getName().equals("optional"))
            throw new IOException("'optional' expected got " + elem.getName());
        // The multiple attribute must be present, because a null value would make the equals call
        // throw.
        setMultiple(elem.getAttributeValue("multiple").equals("true"));
        // Only the first child is read, the zone element that save writes. An element with no
        // children throws IndexOutOfBoundsException here.
        obj = elem.getChildren().get(0);
        zone.load(((Element) obj));
    }
}
