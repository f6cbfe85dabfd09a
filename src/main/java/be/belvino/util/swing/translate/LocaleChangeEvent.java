package be.belvino.util.swing.translate;

import java.util.Locale;

/**
 * Represents a change of chosen Locale.
 */
public final class LocaleChangeEvent {

    /**
     * The previous Locale.
     */
    private final Locale prev;
    
    /**
     * The current Locale.
     */
    private final Locale cur;
    
    
    /**
     * Package-private, so events come only from this package; either Locale may be null, such as
     * the previous one when no group existed.
     */
    LocaleChangeEvent(Locale prev, Locale cur) {
        this.prev = prev;
        this.cur = cur;
    } // LocaleChangeEvent()
    
    
    /**
     * Returns the Locale corresponding to the values that were
     * exposed before the locale change. May be {@code null}.
     */
    public Locale getPreviousLocale() {
        return prev;
    } // getPreviousLocale()
    
    /**
     * Returns the current Locale. May be {@code null}.
     */
    public Locale getLocale() {
        return cur;
    } // getLocale()
    
} // class LocaleChangeEvent
