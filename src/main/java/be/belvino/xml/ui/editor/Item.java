package be.belvino.xml.ui.editor;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.jdom.Element;

/**
 * One field of a template being designed. Position and size are in grid cells of Zone.GRID pixels.
 * The item is dragged with the mouse, resized from its lower right corner, and configured through
 * the editor's popup menu.
 * 
 */
abstract class Item implements MouseListener, MouseMotionListener {
    /**
     * Pixels from the lower right corner where a drag resizes instead of moving.
     */
    private static final int HANDLE = 8;

    final Zone zone;
    final String type;
    private JComponent component;

    int x, y;
    int width = 1, height = 1;
    /**
     * -1 for items that hold no value of their own (labels, groups): they need no tag.
     */
    int order;
    int align = SwingConstants.LEFT;
    String value;

    String tag;
    String mask;
    String length;
    String min;
    String max;
    boolean required;

    // drag state
    private int pressX, pressY;
    private boolean resizing;

    /**
     * Constructor
     */
    Item(Zone zone, String type, int x, int y) {
        this.zone = zone;
        this.type = type;
        this.x = x;
        this.y = y;
    }

    /**
     * Sets the component shown for this item; it receives the item's mouse handling.
     */
    final void setComponent(JComponent component) {
        this.component = component;
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
    }

    final JComponent getComponent() {
        return component;
    }

    abstract String getText();

    abstract void setText(String text);

    /**
     * Enables the menu entries that apply to this item. The editor disables them all first.
     */
    abstract void prepareMenu(Editor editor);

    /**
     * Refreshes the content of container items once their bounds are set.
     */
    void build() {
    }

    /**
     * Appends to v the items that hold a value.
     */
    void fill(ArrayList v) {
        if (order >= 0)
            v.add(this);
    }

    /**
     * Common menu entries: text, tag, length, mask, min and max. Cancel keeps the old setting, an
     * empty answer clears it.
     */
    void actionPerformed(JMenuItem item) {
        Editor ed = zone.editor;
        if (item == ed.mText) {
            String s = JOptionPane.showInputDialog(component, "Texte :", getText());
            if (s != null) {
                try {
                    setText(s);
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(component, "Nombre invalide : " + s, "Erreur", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (item == ed.mTag) {
            tag = ask("Balise :", tag);
        } else if (item == ed.mLength) {
            length = ask("Longueur :", length);
        } else if (item == ed.mMask) {
            mask = ask("Masque :", mask);
        } else if (item == ed.mMin) {
            min = ask("Minimum :", min);
        } else if (item == ed.mMax) {
            max = ask("Maximum :", max);
        }
    }

    private String ask(String label, String old) {
        String s = JOptionPane.showInputDialog(component, label, old);
        if (s == null)
            return old;
        s = s.trim();
        return s.length() == 0 ? null : s;
    }

    /**
     * Check and radio entries of the menu; the base class handles "obligatoire".
     */
    void itemStateChanged(Object source) {
        if (source == zone.editor.mcbObligatoire)
            required = zone.editor.mcbObligatoire.isSelected();
    }

    /**
     * Writes the template item. "null" is always written, as the form player needs it.
     */
    Element save() {
        Element elem = new Element("item");
        // getText first: some items update value while reading their text.
        String text = getText();
        elem.setAttribute("type", type);
        if (tag != null)
            elem.setAttribute("tag", tag);
        elem.setAttribute("x", String.valueOf(x));
        elem.setAttribute("y", String.valueOf(y));
        elem.setAttribute("width", String.valueOf(width));
        elem.setAttribute("height", String.valueOf(height));
        elem.setAttribute("null", String.valueOf(!required));
        if (value != null)
            elem.setAttribute("value", value);
        if (mask != null)
            elem.setAttribute("mask", mask);
        if (length != null)
            elem.setAttribute("length", length);
        if (min != null)
            elem.setAttribute("min", min);
        if (max != null)
            elem.setAttribute("max", max);
        if (type.equals("label"))
            elem.setAttribute("align", align == SwingConstants.RIGHT ? "right" : align == SwingConstants.CENTER ? "center" : "left");
        if (text != null)
            elem.setText(text);
        return elem;
    }

    /**
     * Reads item
     * 
     * @throws IOException when a position or size is missing or not a number
     */
    void load(Element elem) throws IOException {
        try {
            x = Integer.parseInt(elem.getAttributeValue("x"));
            y = Integer.parseInt(elem.getAttributeValue("y"));
            width = Integer.parseInt(elem.getAttributeValue("width"));
            height = Integer.parseInt(elem.getAttributeValue("height"));
        } catch (NumberFormatException ex) {
            throw new IOException("invalid item " + elem.getAttributes());
        }
        tag = elem.getAttributeValue("tag");
        required = "false".equals(elem.getAttributeValue("null"));
        value = elem.getAttributeValue("value");
        mask = elem.getAttributeValue("mask");
        length = elem.getAttributeValue("length");
        min = elem.getAttributeValue("min");
        max = elem.getAttributeValue("max");
        String a = elem.getAttributeValue("align");
        align = "right".equals(a) ? SwingConstants.RIGHT : "center".equals(a) ? SwingConstants.CENTER : SwingConstants.LEFT;
        // Numeric items refuse an empty text; they keep their default.
        try {
            setText(elem.getText());
        } catch (NumberFormatException ex) {
            // keep the default
        }
    }

    //--- mouse -------------------------------------------------------------------------------

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            zone.editor.showMenu(this, e);
            return;
        }
        pressX = e.getX();
        pressY = e.getY();
        resizing = pressX >= component.getWidth() - HANDLE && pressY >= component.getHeight() - HANDLE;
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger())
            zone.editor.showMenu(this, e);
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
        component.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Moves or resizes by whole grid cells, never outside the zone's top left corner.
     */
    public void mouseDragged(MouseEvent e) {
        int g = Zone.GRID;
        if (resizing) {
            width = Math.max(1, (e.getX() + g / 2) / g);
            height = Math.max(1, (e.getY() + g / 2) / g);
        } else {
            x = Math.max(0, Math.round((component.getX() + e.getX() - pressX) / (float) g));
            y = Math.max(0, Math.round((component.getY() + e.getY() - pressY) / (float) g));
        }
        zone.editor.changed(zone);
    }

    public void mouseMoved(MouseEvent e) {
        boolean corner = e.getX() >= component.getWidth() - HANDLE && e.getY() >= component.getHeight() - HANDLE;
        component.setCursor(Cursor.getPredefinedCursor(corner ? Cursor.SE_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR));
    }
}
