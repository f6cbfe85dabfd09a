package be.belvino.util.swing.translate;

/**
 * Listeners for events where the Locale has changed.
 * If the current instance needs to do anything in order to
 * display its values, this method can be used to 
 * take the relevant actions.
 * <br/><pre>
 * {&#064;code
 * private WhateverFormat theFormat;
 * 
 * 
 * // ...
 * 
 *  public void localeChanged(LocaleChangeEvent e) {
 *      theFormat.setLocale(e.getLocale());
 *      theWidget.setText(theFormat.getDateString(aValue));
 *      // ...
 *  }
 * }
 * </pre>
 */
public interface LocaleChangeListener {

    /**
     * LocaleBorder calls this after a Locale switch or group change; either Locale in the event
     * may be null.
     */
    public void localeChanged(LocaleChangeEvent event);

} // interface LocaleChangeListener
