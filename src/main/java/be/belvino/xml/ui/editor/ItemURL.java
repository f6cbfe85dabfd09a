/*
 * Shows a URL field as a panel with a titled border. It holds a column of icons, two framed white
 * labels with sample address and name text, and a disabled link button on the east side. The
 * border title is the item's text. Mouse events from the button are moved into panel coordinates
 * before the base item handles them, so a press on the button acts like a press elsewhere on the
 * item.
 */
package be.belvino.xml.ui.editor;

import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

final class ItemURL extends Item {
    TitledBorder border;
    JButton button;

    ItemURL(Zone zone, int x, int y) {
        super(zone, "url", x, y);
        JPanel url = new JPanel(new BorderLayout());
        // The border starts with the title "URL" and is kept as a field, because its title is the
        // item's text.
        url.setBorder(border = new TitledBorder("URL"));
        JPanel icons;
        url.add(icons = new JPanel(new GridLayout(2, 1)), "West");
        JPanel panel;
        url.add(panel = new JPanel(new GridLayout(2, 1)), "Center");
        // The button has only an icon and no caption, so it holds none of the item's text.
        url.add(button = new JButton(ToolkitHelper.getIcon("images/link.gif")), "East");
        // The item listens on the button, so presses over the button are routed into the handlers
        // below.
        button.addMouseListener(this);
        button.setEnabled(false);

        // The two icons in the grid line up with the address row and the name row.
        icons.add(new JLabel(" ", ToolkitHelper.getIcon("images/chain.gif"), SwingConstants.LEFT));
        icons.add(new JLabel(" ", ToolkitHelper.getIcon("images/config.gif"), SwingConstants.LEFT));
        JLabel l;
        // The sample labels are only visual and are never read or written by the item.
        panel.add(l = new JLabel("http://www.sample.example"));
        l.setBackground(Color.WHITE);
        l.setOpaque(true);
        l.setBorder(new LineBorder(Color.black));
        panel.add(l = new JLabel("Acme"));
        l.setBackground(Color.WHITE);
        l.setOpaque(true);
        l.setBorder(new LineBorder(Color.black));
        setComponent(url);
        height = 3;
        width = 9;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#prepareMenu(be.belvino.xml.ui.editor.Editor)
     */
    void prepareMenu(Editor editor) {
        editor.mText.setEnabled(true);
        editor.mTag.setEnabled(true);
    }

    /**
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public final void mouseClicked(MouseEvent e) {
        // The button's own coordinates are shifted by its position, so with the button at (120,0)
        // a press at (4,4) becomes (124,4). Events from the panel itself pass through unchanged.
        if (e.getSource() == button)
            e.translatePoint(button.getX(), button.getY());
        super.mouseClicked(e);
    }

    /**
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public final void mousePressed(MouseEvent e) {
        if (e.getSource() == button)
            e.translatePoint(button.getX(), button.getY());
        super.mousePressed(e);
    }

    /**
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public final void mouseReleased(MouseEvent e) {
        if (e.getSource() == button)
            e.translatePoint(button.getX(), button.getY());
        super.mouseReleased(e);
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#getText()
     */
    String getText() {
        // The text comes from the border title, not from the sample labels.
        return border.getTitle();
    }

    /**
     * Setting the text retitles the border and leaves the sample labels unchanged.
     */
    void setText(String text) {
        border.setTitle(text);
    }
}
