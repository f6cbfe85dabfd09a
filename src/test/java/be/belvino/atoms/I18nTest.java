/*
 * Checks that the translation bundle reached through I18n.AToms gives the French key back under
 * the locale in force, and gives the English text of keys from several parts of the program once
 * the manager's default locale is English.
 */
package be.belvino.atoms;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.xnap.commons.i18n.I18nManager;

public class I18nTest {

	@Test
	public void mergedEnglishBundleTranslatesKeysOfEveryPart() {
		// The bundle is registered with the manager when I18n is first used, as at the program's start.
		assertEquals("Imprimer", I18n.AToms.tr("Imprimer"));
		final Locale locale = I18n.AToms.getLocale(), jvm = Locale.getDefault();
		I18nManager.getInstance().setDefaultLocale(Locale.ENGLISH);
		try {
			assertEquals("Print", I18n.AToms.tr("Imprimer"));
			assertEquals("Reload locks", I18n.AToms.tr("Recharger les verrous"));
			assertEquals("Minimum pause time (in milliseconds) between two network requests.",
					I18n.AToms.tr("Temps de pause minimum (en millisecondes) entre deux appels réseau."));
		} finally {
			// Both the manager's locale and the JVM default are put back, so later tests in the
			// same run translate as before.
			I18nManager.getInstance().setDefaultLocale(locale);
			Locale.setDefault(jvm);
		}
	}
}
