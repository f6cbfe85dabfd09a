/*
 * Shows a single-line text field as a white label that reads "champ". The label's text is the
 * item's text. Length, mask and the mandatory flag are offered in the editor menu, besides text
 * and tag.
 */
package be.belvino.xml.ui.editor;

import java.awt.Color;

import javax.swing.JLabel;

final class ItemString extends Item {
    private JLabel label;

    ItemString(Zone zone, int x, int y) {
        super(zone, "string", x, y);
        // The label is not made opaque, so its white background is only painted if the look and
        // feel paints it.
        setComponent(label = new JLabel("champ"));
        label.setBackground(Color.WHITE);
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
        label.setText(text);
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#prepareMenu(be.belvino.xml.ui.editor.Editor)
     */
    void prepareMenu(Editor editor) {
        editor.mText.setEnabled(true);
        editor.mTag.setEnabled(true);
        editor.mLength.setEnabled(true);
        editor.mMask.setEnabled(true);
        editor.mcbObligatoire.setEnabled(true);
    }
}
