/*
 * Shows a multi-line plain-text field as a disabled, read-only text area inside a scroll pane. The
 * area's content is the item's text, and prepareMenu enables the length and mandatory entries
 * along with text and tag.
 */
package be.belvino.xml.ui.editor;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

final class ItemPlain extends Item {
    private JTextArea area;

    ItemPlain(Zone zone, int x, int y) {
        super(zone, "plain", x, y);
        area = new JTextArea("texte");
        area.setEnabled(false);
        // The listeners are attached to the inner area so that presses and drags over the text
        // reach the item's handlers.
        area.addMouseListener(this);
        area.addMouseMotionListener(this);
        // The area is wrapped in a scroll pane, so the scroll pane, not the area, is the item's
        // component.
        setComponent(new JScrollPane(area));
        area.setEditable(false);
        width = 6;
        height = 4;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#getText()
     */
    String getText() {
        return area.getText();
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#setText(java.lang.String)
     */
    void setText(String text) {
        area.setText(text);
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#prepareMenu(be.belvino.xml.ui.editor.Editor)
     */
    void prepareMenu(Editor editor) {
        editor.mText.setEnabled(true);
        editor.mTag.setEnabled(true);
        editor.mLength.setEnabled(true);
        editor.mcbObligatoire.setEnabled(true);
    }
}
