/*
 * Carries the chooser that a component was bound to or unbound from.
 */
package be.belvino.util.swing.translate;

public class LocaleChooserBindEvent {
    private final LocaleChanger source;

    LocaleChooserBindEvent(final LocaleChanger source) {
        this.source = source;
    }

    public LocaleChanger getSource() {
        return source;
    }
}
