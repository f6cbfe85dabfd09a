/*
 * Shows a date-time field as a centred white label that starts out showing a date-time pattern.
 * The label text is the item's text, and min, max, mask and the mandatory flag are offered in the
 * editor menu.
 */
package be.belvino.xml.ui.editor;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Time item
 * 
 */
final class ItemTime extends Item {
    private JLabel label;

    /**
     * Constructor
     */
    ItemTime(Zone zone, int x, int y) {
        super(zone, "time", x, y);
        // The initial text is only the sample pattern that the label shows.
        setComponent(label = new JLabel("dd/MM/yyyy HH:mm"));
        label.setBackground(Color.white);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        width = 6;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#getText()
     */
    String getText() {
        return label.getText();
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#setText(java.lang.String)
     */
    void setText(String text) {
        // Unlike the numeric items, the text is set as given, without any parsing or checking.
        label.setText(text);
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#prepareMenu(be.belvino.xml.ui.editor.Editor)
     */
    void prepareMenu(Editor editor) {
        editor.mTag.setEnabled(true);
        editor.mText.setEnabled(true);
        editor.mMin.setEnabled(true);
        editor.mMax.setEnabled(true);
        editor.mMask.setEnabled(true);
        editor.mcbObligatoire.setEnabled(true);
    }
}
