/*
 * Displays an integer field in the form editor as a right-aligned label that starts at "0". Text
 * set on it is parsed, so the label only ever holds a value Integer can print.
 */
package be.belvino.xml.ui.editor;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Numeric item
 * 
 */
final class ItemInteger extends Item {
    private JLabel label;

    /**
     * Constructor
     */
    ItemInteger(Zone zone, int x, int y) {
        super(zone, "integer", x, y);
        setComponent(label = new JLabel("0"));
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
        // Parsing normalises the text, so "007" shows as "7". Text such as "1.5", " 7" or ""
        // throws NumberFormatException and leaves the label as it was.
        label.setText(Integer.valueOf(text).toString());
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#prepareMenu(be.belvino.xml.ui.editor.Editor)
     */
    void prepareMenu(Editor editor) {
        // The same entries as the float item: tag, text, min, max and the mandatory flag.
        editor.mTag.setEnabled(true);
        editor.mText.setEnabled(true);
        editor.mMin.setEnabled(true);
        editor.mMax.setEnabled(true);
        editor.mcbObligatoire.setEnabled(true);
    }
}
