package be.belvino.util.swing.translate;

/**
 * Represents an object that allows the user to affect the currently
 * chosen Locale. This may be a button, a menu, etc.
 */
public interface LocaleChanger {

    /**
     * Returns the LocaleChooserGroup belonging to this LocaleChanger.
     * @return 
     *          The LocaleChooserGroup the LocaleChanger belongs to.
     */
    public LocaleChooserGroup getLocaleChooserGroup();

} // interface LocaleChanger
