/*
 * Part of the server stand-in (see StandInServer): the /servlet/Translate endpoint, called through
 * the client's ClientTranslator and ClientTranslations. Each public method answers the client
 * method of the same name.
 */
package server;

import be.belvino.util.StringHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Attribute;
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

	// -------------------- texts: text elements of the store, a t child per locale (see Store.text) --------------------

	/**
	 * Whether the caller may read (1) or change (2) a text: a right at that level on the module the
	 * text belongs to, MM for the names and texts of the media, else TRANSLATOR.
	 */
	public boolean hasRightOnText(int id, int operation) {
		String module = "TRANSLATOR";
		for (Iterator<?> i = store.root.getDescendants(); i.hasNext();) {
			final Object o = i.next();
			if (o instanceof Element && ((Element) o).getParentElement() != null) {
				for (Object a : ((Element) o).getAttributes()) {
					if (((Attribute) a).getName().startsWith("idt") && ((Attribute) a).getValue().equals(String.valueOf(id))) {
						module = "MM";
					}
				}
			}
		}
		return store.right(user, module) >= operation;
	}

	/** The translations of a text by locale, its default under null. */
	@SuppressWarnings("unchecked")
	public HashMap<Locale, String> getTranslationMapLocaleToString(int id) {
		final Element text = text(id);
		final HashMap<Locale, String> map = new HashMap<Locale, String>();
		for (Element t : (List<Element>) text.getChildren("t")) {
			map.put(StringHelper.parseLocale(t.getAttributeValue("locale")), t.getText());
		}
		return map;
	}

	/** Sets translations of a text (null key: its default); a null value removes one. */
	public boolean updateText(int id, Map<Locale, String> changes) {
		if (!hasRightOnText(id, 2)) {
			throw new SecurityException("#RIGHT");
		}
		text(id);
		for (Map.Entry<Locale, String> entry : changes.entrySet()) {
			store.setText(String.valueOf(id), entry.getKey(), entry.getValue());
		}
		return true;
	}

	private Element text(int id) {
		final Element text = store.text(String.valueOf(id));
		if (text == null) {
			throw new IllegalArgumentException("no text " + id);
		}
		return text;
	}
}
