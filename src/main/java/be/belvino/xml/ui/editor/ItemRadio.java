/*
 * Shows a radio button item whose label is the item's text. Its selected state is stored in the
 * XML element as a "selected" attribute. The value menu entry opens a dialog that edits the
 * inherited value field.
 */
package be.belvino.xml.ui.editor;

import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import org.jdom.Element;

/**
 * Radio item
 * 
 */
final class ItemRadio extends Item {
    private JRadioButton radio;

    /**
     * Constructor
     */
    ItemRadio(Zone zone, int x, int y) {
        super(zone, "radio", x, y);
        setComponent(radio = new JRadioButton("bouton radio"));
        width = 6;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#getText()
     */
    String getText() {
        return radio.getText();
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#setText(java.lang.String)
     */
    void setText(String text) {
        radio.setText(text);
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#load(Element)
     */
    void load(Element elem) throws IOException {
        super.load(elem);
        // Only the exact string "true" selects the button. The attribute must be present, because
        // getAttributeValue returns null when it is absent and the equals call would then throw.
        radio.setSelected(elem.getAttributeValue("selected").equals("true"));
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#save()
     */
    Element save() {
        Element elem = super.save();
        // This writes the same "true"/"false" strings that load compares against, so a save
        // followed by a load keeps the selection.
        elem.setAttribute("selected", radio.isSelected() ? "true" : "false");
        return elem;
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#prepareMenu(be.belvino.xml.ui.editor.Editor)
     */
    void prepareMenu(Editor editor) {
        editor.mText.setEnabled(true);
        editor.mTag.setEnabled(true);
        editor.mValue.setEnabled(true);
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#actionPerformed(javax.swing.JMenuItem)
     */
    void actionPerformed(JMenuItem item) {
        // The base handling runs first, and then the value entry is handled here.
        super.actionPerformed(item);
        if (item == zone.editor.mValue) {
            // The dialog is prefilled with the current value. Cancel returns null and keeps it,
            // and an entry of "  oui " is stored as "oui".
            String s = JOptionPane.showInputDialog(radio, "Valeur :", value);
            if (s != null)
                value = s.trim();
        }
    }
}
