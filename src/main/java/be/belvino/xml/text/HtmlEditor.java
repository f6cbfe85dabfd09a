package be.belvino.xml.text;

import be.belvino.atoms.Params;
import be.belvino.xml.text.form.swing.SwingItem;

/**
 * HTML editor widget, an {@link be.belvino.xml.text.Editor} that can optionally
 * also support HTML form styles.
 */
public class HtmlEditor extends Editor implements StyleConstants, SwingItem.LargeText {

    /**
     * Decides whether getStylesCaps includes the 0x100 bit.
     */
    private boolean htmlforms;

    /**
     * Creates an editor without toolbar.
     */
    public HtmlEditor() {
        this((Toolbar) null);
    }

    /**
     * Creates an editor without toolbar.
     * @param htmlforms set html impl form editor
     */
    public HtmlEditor(boolean htmlforms) {
        this((Toolbar) null, htmlforms);
    }

    /**
     * Creates an editor without toolbar.
     * @param params preferences
     */
    @Deprecated
    public HtmlEditor(Params params) {
        this((Toolbar) null);
        setParams(params);
    }

    /**
     * Creates an editor with the given toolbar.
     *
     * @param toolbar toolbar
     */
    public HtmlEditor(Toolbar toolbar) {
        this(toolbar, false);
    }

    /**
     * Creates an editor with the given toolbar.
     *
     * @param toolbar toolbar
     * @param htmlforms set html impl form editor
     */
    public HtmlEditor(Toolbar toolbar, boolean htmlforms) {
        super(toolbar);
        this.htmlforms = htmlforms;
    }

    /**
     * Creates an editor with the given toolbar.
     *
     * @param toolbar toolbar
     * @param htmlforms set html impl form editor
     */
    public HtmlEditor(Toolbar toolbar, boolean htmlforms, boolean wysiwyg) {
        super(toolbar, wysiwyg);
        this.htmlforms = htmlforms;
    }

    @Override
    public int getStylesCaps() {
        // base style capabilities, plus the form style when enabled
        int mask = 251;
        // The base mask 251 is 0xFB, with bit 0x04 clear; htmlforms adds 0x100.
        if (htmlforms) mask |= 0x100;
        return mask;
    }

    public boolean isHtmlForms() {
        return htmlforms;
    }

    /**
     * Affects only later getStylesCaps calls; nothing is refreshed here.
     */
    public void setHtmlForms(boolean htmlforms) {
        this.htmlforms = htmlforms;
    }
}
