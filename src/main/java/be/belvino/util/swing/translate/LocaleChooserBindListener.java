/*
 * Callbacks a TranslatedComponent receives when a chooser binds or unbinds it.
 */
package be.belvino.util.swing.translate;

public interface LocaleChooserBindListener {
    public void componentBound(LocaleChooserBindEvent evt);

    public void componentUnbound(LocaleChooserBindEvent evt);
}
