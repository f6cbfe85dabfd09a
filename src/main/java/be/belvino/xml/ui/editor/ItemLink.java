/*
 * Shows a link field as a white label with a disabled "lien" button bearing a folder icon, framed
 * by a black line. The button's caption is the item's text. Mouse events from the button are
 * shifted into panel coordinates before they reach the base item's handlers, so press, release and
 * click all see positions measured from the same origin.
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

final class ItemLink extends Item {
    private JButton button;

    ItemLink(Zone zone, int x, int y) {
        super(zone, "link", x, y);
        JPanel ftp = new JPanel(new BorderLayout());
        JLabel l;
        // The centre label is opaque so that its white background shows across the free width of
        // the panel.
        ftp.add(l = new JLabel(), "Center");
        l.setBackground(Color.WHITE);
        l.setOpaque(true);
        ftp.add(button = new JButton("lien", ToolkitHelper.getIcon("images/folder_opened.gif")), "East");
        // The item listens on the button itself, so presses on the button also reach the item's
        // mouse handlers below.
        button.addMouseListener(this);
        // The button only illustrates the field in the editor and is not meant to be pressed.
        button.setEnabled(false);
        ftp.setBorder(new LineBorder(Color.black));
        setComponent(ftp);
        width = 12;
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
        editor.mMask.setEnabled(true);
    }

    /**
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public final void mouseClicked(MouseEvent e) {
        // The button reports points relative to itself. Adding its position in the panel turns
        // them into panel coordinates, so with the button at x=80 a click at (5,5) becomes (85,5).
        // Events from other sources pass through as they are.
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
