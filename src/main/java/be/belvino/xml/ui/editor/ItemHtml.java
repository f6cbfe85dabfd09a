/*
 * Shows a scrollable HTML editor as a form item, and its markup is the item's text. An editor that
 * holds only an empty paragraph reports an empty string.
 */
package be.belvino.xml.ui.editor;

import be.belvino.atoms.Params;
import be.belvino.xml.text.HtmlEditor;

import javax.swing.JScrollPane;

final class ItemHtml extends Item {
    private HtmlEditor html;

    ItemHtml(Params params, Zone zone, int x, int y) {
        super(zone, "html", x, y);
        html = new HtmlEditor(params);
        setComponent(new JScrollPane(html));
        width = 6;
        height = 4;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#getText()
     */
    String getText() {
        String text = html.getText();
        // An empty editor returns "<p />" rather than "", so that exact value is mapped to the
        // empty string. Any other markup, including whitespace around it, passes through
        // unchanged.
        if (text != null && text.equals("<p />"))
            text = "";
        return text;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#setText(java.lang.String)
     */
    void setText(String text) {
        // The text is handed to the editor's own load rather than set directly, so it is read as
        // HTML markup.
        html.load(text);
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#prepareMenu(be.belvino.xml.ui.editor.Editor)
     */
    void prepareMenu(Editor editor) {
        editor.mText.setEnabled(true);
        editor.mTag.setEnabled(true);
        // Length and the mandatory flag apply to this item, besides text and tag.
        editor.mLength.setEnabled(true);
        editor.mcbObligatoire.setEnabled(true);
    }
}
