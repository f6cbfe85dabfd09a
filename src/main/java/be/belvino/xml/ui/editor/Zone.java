package be.belvino.xml.ui.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.JPanel;

import org.jdom.Element;

/**
 * Area of a template where items are placed on a grid: the whole form, or the inside of a group.
 * It reads and writes the "zone" element of the template.
 * 
 */
final class Zone extends JPanel {
    /**
     * Pixels per grid cell, as the form player uses.
     */
    static final int GRID = 24;

    final Editor editor;
    private final ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Extra free cells shown right of and below the items, to drop new ones.
     */
    private final int margin;

    /**
     * Constructor
     */
    Zone(Editor editor, int margin) {
        super(null);
        this.editor = editor;
        this.margin = margin;
        setBackground(Color.WHITE);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        });
        build();
    }

    private void popup(MouseEvent e) {
        if (e.isPopupTrigger())
            editor.showAddMenu(this, e.getX() / GRID, e.getY() / GRID, e);
    }

    /**
     * Creates an item of a template type; "fiches" is a multiple optional zone.
     */
    Item create(String type, int x, int y) throws IOException {
        if (type.equals("string"))
            return new ItemString(this, x, y);
        if (type.equals("plain"))
            return new ItemPlain(this, x, y);
        if (type.equals("html"))
            return new ItemHtml(editor.params, this, x, y);
        if (type.equals("label"))
            return new ItemLabel(this, x, y);
        if (type.equals("integer"))
            return new ItemInteger(this, x, y);
        if (type.equals("float"))
            return new ItemFloat(this, x, y);
        if (type.equals("time"))
            return new ItemTime(this, x, y);
        if (type.equals("radio"))
            return new ItemRadio(this, x, y);
        if (type.equals("select"))
            return new ItemSelect(this, x, y);
        if (type.equals("mm"))
            return new ItemMM(this, x, y);
        if (type.equals("url"))
            return new ItemURL(this, x, y);
        if (type.equals("link"))
            return new ItemLink(this, x, y);
        if (type.equals("mail"))
            return new ItemMail(this, x, y);
        if (type.equals("group"))
            return new ItemGroup(this, x, y);
        if (type.equals("optional"))
            return new ItemOptional(this, x, y, false);
        if (type.equals("fiches"))
            return new ItemOptional(this, x, y, true);
        throw new IOException("unknown item type " + type);
    }

    void add(Item item) {
        items.add(item);
        add(item.getComponent());
        build();
    }

    void remove(Item item) {
        items.remove(item);
        remove(item.getComponent());
        build();
    }

    /**
     * Places every item at its grid position and sizes the zone to hold them.
     */
    void build() {
        for (Item item : items) {
            item.getComponent().setBounds(item.x * GRID, item.y * GRID, item.width * GRID, item.height * GRID);
            item.build();
            item.getComponent().revalidate();
        }
        Dimension d = new Dimension((getGridWidth() + margin) * GRID, (getGridHeight() + margin) * GRID);
        setPreferredSize(d);
        setSize(d);
        revalidate();
        repaint();
    }

    private int getGridWidth() {
        int w = 1;
        for (Item item : items)
            w = Math.max(w, item.x + item.width);
        return w;
    }

    private int getGridHeight() {
        int h = 1;
        for (Item item : items)
            h = Math.max(h, item.y + item.height);
        return h;
    }

    /**
     * Items in reading order: by row, then by column.
     */
    private ArrayList<Item> sorted() {
        ArrayList<Item> list = new ArrayList<Item>(items);
        Collections.sort(list, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                return a.y != b.y ? a.y - b.y : a.x - b.x;
            }
        });
        return list;
    }

    /**
     * appends the value items, nested zones included, in reading order
     */
    void fill(ArrayList v) {
        for (Item item : sorted())
            item.fill(v);
    }

    Element save() {
        Element elem = new Element("zone");
        elem.setAttribute("width", String.valueOf(getGridWidth()));
        elem.setAttribute("height", String.valueOf(getGridHeight()));
        for (Item item : sorted())
            elem.addContent(item.save());
        return elem;
    }

    /**
     * Replaces the items by those of a "zone" element.
     */
    void load(Element elem) throws IOException {
        if (elem == null || !elem.getName().equals("zone"))
            throw new IOException("'zone' expected");
        items.clear();
        removeAll();
        for (Iterator it = elem.getChildren("item").iterator(); it.hasNext();) {
            Element e = (Element) it.next();
            String type = e.getAttributeValue("type");
            Item item = create(type == null ? "" : type, 0, 0);
            item.load(e);
            items.add(item);
            add(item.getComponent());
        }
        build();
    }

    /**
     * Draws the grid dots.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < getWidth(); i += GRID)
            for (int j = 0; j < getHeight(); j += GRID)
                g.drawLine(i, j, i, j);
    }
}
