/*
 * Part of the server stand-in (see StandInServer): the /servlet/Translate endpoint, called through
 * the client's ClientTranslator and ClientTranslations. Each public method answers the client
 * method of the same name.
 */
package server;

import be.belvino.util.StringHelper;

import java.util.Locale;

import org.jdom.Element;

public class TranslateService extends Service {

	/** The server language for a locale: the same locale, else one of its language, else the first one. */
	public Locale getLocale(Locale locale) {
		Locale found = null;
		for (Element e : store.list("language")) {
			final Locale l = StringHelper.parseLocale(e.getAttributeValue("locale"));
			if (l.equals(locale)) {
				return l;
			}
			if (found == null || locale != null && l.getLanguage().equals(locale.getLanguage()) && !found.getLanguage().equals(locale.getLanguage())) {
				found = l;
			}
		}
		return found;
	}

	/** The server languages, in the order of the data. */
	public Locale[] getLocales() {
		final Locale[] locales = new Locale[store.list("language").size()];
		for (int i = 0; i < locales.length; i++) {
			locales[i] = StringHelper.parseLocale(store.list("language").get(i).getAttributeValue("locale"));
		}
		return locales;
	}

	/** A right on a group of texts (such as atoms:DOC_NAME): the caller's right on the TRANSLATOR module. */
	public boolean hasRightOnGroup(String group, int right) {
		return store.right(user, "TRANSLATOR") >= right;
	}
}
