/*
 * Creates a bundle from the given resource path, using French as both its locale and source-code
 * locale, and registers it with I18nManager.
 */
package be.belvino.atoms;

import java.util.Locale;

import org.xnap.commons.i18n.I18nManager;

class I18nSimple extends I18n {

    I18nSimple(final String path) {
        i18n = new org.xnap.commons.i18n.I18n(path, Locale.FRENCH, getClass().getClassLoader());
        i18n.setSourceCodeLocale(Locale.FRENCH);

        I18nManager.getInstance().add(i18n);
    }

    @Override
    org.xnap.commons.i18n.I18n getI18n() {
        return i18n;
    }

    private final org.xnap.commons.i18n.I18n i18n;

}
