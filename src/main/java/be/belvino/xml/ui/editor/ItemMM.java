/*
 * Shows a media field as a disabled "mm" button with a resource icon on the east side and a white
 * "name" label along the bottom, framed by a black line. The button caption is the item's text.
 * Mouse events from the button are shifted by the button's position before the base item handles
 * them, so they use the same coordinates as events on the rest of the item.
 */
package be.belvino.xml.ui.editor;

import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * Media
 * 
 */
final class ItemMM extends Item {
    private JButton button;

    /**
     * Constructor
     */
    ItemMM(Zone zone, int x, int y) {
        super(zone, "mm", x, y);
        JPanel ftp = new JPanel(new BorderLayout());
        JLabel l;
        // The "name" label runs along the bottom under the button and is opaque, so it shows
        // white.
        ftp.add(l = new JLabel("name"), "South");
        ftp.add(button = new JButton("mm", ToolkitHelper.getIcon("images/ressource.gif")), "East");
        // Registering the item on the button passes presses over the button on to the handlers
        // below.
        button.addMouseListener(this);
        button.setEnabled(false);
        l.setBackground(Color.WHITE);
        l.setOpaque(true);
        ftp.setBorder(new LineBorder(Color.black));
        setComponent(ftp);
        height = 5;
        // This item is five rows high, taller than the other single-line fields.
        width = 8;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#getText()
     */
    String getText() {
        return button.getText();
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#setText(java.lang.String)
     */
    void setText(String text) {
        button.setText(text);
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
        // The button gives points relative to its own corner. translatePoint adds the button's
        // offset, so with the button at (40,0) a click at (3,10) becomes (43,10). Other sources
        // are left untouched.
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
}
