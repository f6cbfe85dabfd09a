/*
 * Shows a fixed text label whose horizontal alignment is kept in the inherited align field.
 * Loading an item, picking an alignment radio item in the editor menu, and preparing that menu all
 * read or write align, and the label is re-aligned whenever align is assigned from a menu choice.
 */
package be.belvino.xml.ui.editor;

import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jdom.Element;

/**
 * Label item
 * 
 */
final class ItemLabel extends Item {
    private JLabel label;

    /**
     * Contructor
     */
    ItemLabel(Zone zone, int x, int y) {
        super(zone, "label", x, y);
        // The label takes whatever align holds when the item is built, before any load has run.
        setComponent(label = new JLabel("label", align));
        width = 6;
        height = 1;
        // Like groups and optional containers, a label gets order -1.
        order = -1;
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
     * @see be.belvino.xml.ui.editor.Item#load(Element)
     */
    void load(Element elem) throws IOException {
        super.load(elem);
        // The alignment is applied again after the base load, so the label matches the align value
        // that loading leaves behind.
        label.setHorizontalAlignment(align);
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#prepareMenu(be.belvino.xml.ui.editor.Editor)
     */
    void prepareMenu(Editor editor) {
        editor.mText.setEnabled(true);
        editor.mrbAlignL.setEnabled(true);
        editor.mrbAlignC.setEnabled(true);
        editor.mrbAlignR.setEnabled(true);
        // Ticks the radio item that matches the current alignment. Any value other than LEFT or
        // RIGHT is reset to CENTER here, without touching the label or ticking mrbAlignC.
        switch (align) {
        case SwingConstants.LEFT:
            editor.mrbAlignL.setSelected(true);
            break;
        case SwingConstants.RIGHT:
            editor.mrbAlignR.setSelected(true);
            break;
        default:
            align = SwingConstants.CENTER;
            break;
        }
        editor.mTag.setEnabled(true);
    }

    /**
     * @see be.belvino.xml.ui.editor.Item#itemStateChanged(java.lang.Object)
     */
    void itemStateChanged(Object source) {
        // The menu item that fired is mapped to an alignment. A source that is none of the three
        // leaves align unchanged, but the label is still set to it.
        Editor ed = zone.editor;
        if (source == ed.mrbAlignL) {
            align = SwingConstants.LEFT;
        } else if (source == ed.mrbAlignC) {
            align = SwingConstants.CENTER;
        } else if (source == ed.mrbAlignR) {
            align = SwingConstants.RIGHT;
        }
        label.setHorizontalAlignment(align);
    }
}
