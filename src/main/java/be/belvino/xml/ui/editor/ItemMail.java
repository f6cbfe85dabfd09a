/*
 * Shows an e-mail field as a panel with a titled border. A column of icons sits beside two framed
 * white labels holding sample address and name text. The border title is the item's text, so
 * renaming the item retitles the panel while the sample labels never change.
 */
package be.belvino.xml.ui.editor;

import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

final class ItemMail extends Item {
    /**
     * The border is kept as a field so that getText and setText can reach the title directly.
     */
    TitledBorder border;

    ItemMail(Zone zone, int x, int y) {
        super(zone, "mail", x, y);
        JPanel ftp = new JPanel(new BorderLayout());
        ftp.setBorder(border = new TitledBorder("mail"));
        JPanel icons;
        // Both columns use a two-row grid, so each icon lines up with the sample label in the same
        // row.
        ftp.add(icons = new JPanel(new GridLayout(2, 1)), "West");
        JPanel panel;
        ftp.add(panel = new JPanel(new GridLayout(2, 1)), "Center");
        icons.add(new JLabel(" ", ToolkitHelper.getIcon("images/rich_text.gif"), SwingConstants.LEFT));
        icons.add(new JLabel(" ", ToolkitHelper.getIcon("images/user.gif"), SwingConstants.LEFT));
        JLabel l;
        // These two labels only show placeholder content and are never updated by the item.
        panel.add(l = new JLabel("mail@sample.example"));
        l.setBackground(Color.WHITE);
        l.setOpaque(true);
        l.setBorder(new LineBorder(Color.black));
        panel.add(l = new JLabel("Acme"));
        l.setBackground(Color.WHITE);
        l.setOpaque(true);
        l.setBorder(new LineBorder(Color.black));
        setComponent(ftp);
        height = 3;
        width = 6;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#prepareMenu(be.belvino.xml.ui.editor.Editor)
     */
    void prepareMenu(Editor editor) {
        editor.mText.setEnabled(true);
        editor.mTag.setEnabled(true);
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#getText()
     */
    String getText() {
        // The text comes from the border title and not from the sample labels.
        return border.getTitle();
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#setText(java.lang.String)
     */
    void setText(String text) {
        border.setTitle(text);
    }
}
