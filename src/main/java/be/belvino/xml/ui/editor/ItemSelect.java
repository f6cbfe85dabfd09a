/*
 * Shows a drop-down list whose entries, joined by semicolons, are the item's text. The selected
 * entry is kept in the inherited value field. getText records the current selection in value, and
 * setText rebuilds the list and then reselects value, so a read followed by a write keeps both the
 * entries and the choice.
 */
package be.belvino.xml.ui.editor;

import be.belvino.util.Tokenizer;

import java.awt.Color;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.border.LineBorder;

final class ItemSelect extends Item {
    /**
     * The combo box model built from this vector stores its items in it, so the model changes made
     * in setText are what getText reads back.
     */
    Vector vector;
    JComboBox combo;

    ItemSelect(Zone zone, int x, int y) {
        super(zone, "select", x, y);
        vector = new Vector();
        combo = new JComboBox(vector);
        combo.setBorder(new LineBorder(Color.black, 2));
        setComponent(combo);
        width = 8;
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
        // Reading the text also saves the current selection into value, so that the next setText
        // can restore it.
        value = (String) combo.getSelectedItem();
        StringBuffer buffer = new StringBuffer(128);
        int num = vector.size();
        // Entries are joined with ';', with no separator after the last one, so ["rouge","blanc"]
        // gives "rouge;blanc" and an empty list gives "".
        for (int i = 0; i < num; i++) {
            if (i > 0)
                buffer.append(';');
            buffer.append((String) vector.get(i));
        }
        return buffer.toString();
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#setText(java.lang.String)
     */
    void setText(String text) {
        // A null text is treated like "" and simply clears the list.
        if (text == null)
            text = "";
        DefaultComboBoxModel model = (DefaultComboBoxModel) combo.getModel();
        model.removeAllElements();
        Tokenizer tok = new Tokenizer(text, ';');
        while (tok.hasMoreTokens())
            model.addElement(tok.nextToken());
        // The previous selection is restored after the list is rebuilt. A null value leaves the
        // model's default selection in place.
        if (value != null)
            model.setSelectedItem(value);
    }
}
