/*
 * Displays a floating-point field in the form editor as a right-aligned label that starts at
 * "0.0". The label text is the item's text, and it is always shown in the form Float gives it.
 */
package be.belvino.xml.ui.editor;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Numeric item
 * 
 */
final class ItemFloat extends Item {
    private JLabel label;

    /**
     * Constructor
     */
    ItemFloat(Zone zone, int x, int y) {
        super(zone, "float", x, y);
        setComponent(label = new JLabel("0.0"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBackground(Color.WHITE);
        width = 3;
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
        // The text is parsed and printed again, so "1" shows as "1.0" and "1e3" as "1000.0". Text
        // that is not a number throws NumberFormatException and leaves the label unchanged.
        label.setText(Float.valueOf(text).toString());
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#prepareMenu(be.belvino.xml.ui.editor.Editor)
     */
    void prepareMenu(Editor editor) {
        editor.mTag.setEnabled(true);
        editor.mText.setEnabled(true);
        editor.mMin.setEnabled(true);
        editor.mMax.setEnabled(true);
        editor.mcbObligatoire.setEnabled(true);
    }
}
