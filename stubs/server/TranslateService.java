/*
 * Part of the server stand-in (see StandInServer): the /servlet/Translate endpoint, called through
 * the client's ClientTranslator and ClientTranslations. Each public method answers the client
 * method of the same name.
 *
 * Texts (L-IDs) are the store's text elements: text id group alias global_alias, one t child per
 * locale (attribute locale, as "fr" or "fr-BE"), the one without locale being the default text.
 * Groups are the textgroup elements plus the groups of the texts: a text's group attribute, else the
 * atoms:MM_* group of a media text (one that a media element names by an idt attribute), else the
 * default group (null). Rights on groups, locales and categories are the user's TRANSLATOR level; on
 * a text, its MM level when a media element names it, else its TRANSLATOR level. The media keywords
 * (keyword elements, a text child per language id) are the texts of group atoms:MM_KEYWORD, with
 * ids from KEYWORDS up.
 * Collections (ClientTranslations) are collection elements: their terms in a collection child, each
 * language in a translation child; a lock holds the uid and login of the client that took it.
 * A plain GET ?command=get&id=<global aliases> is the translation web service (meta
 * TRANSLATION_WEBSERVICE): the shared element of each alias, as a text child of its answer.
 */
package server;

import be.belvino.users.RightConstants;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;

public class TranslateService extends Service {

	/** The media keywords are the texts of group atoms:MM_KEYWORD whose ids are theirs plus this. */
	static final int KEYWORDS = 1 << 20;
	/** The groups of the media texts, by the element and attribute that name them. */
	private static final Map<String, String> MEDIA_GROUPS = new HashMap<String, String>();
	static {
		MEDIA_GROUPS.put("mmcategory/idt", "atoms:MM_CATEGORY");
		MEDIA_GROUPS.put("quality/idt", "atoms:MM_QUALITY");
		MEDIA_GROUPS.put("resource/idtDescription", "atoms:MM_DESCRIPTION");
		MEDIA_GROUPS.put("resource/idtRemarque", "atoms:MM_REMARQUE");
		MEDIA_GROUPS.put("resource/idtAuthor", "atoms:MM_AUTHOR");
		MEDIA_GROUPS.put("resource/idtInfo", "atoms:MM_INFOS");
	}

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

	/* Texts (ClientTranslator) */

	/** The server languages. */
	public Locale[] getLocales() {
		final List<Element> languages = store.list("language");
		final Locale[] locales = new Locale[languages.size()];
		for (int i = 0; i < locales.length; i++) {
			locales[i] = StringHelper.parseLocale(languages.get(i).getAttributeValue("locale"));
		}
		return locales;
	}

	public boolean hasRightOnCategory(String category, int operation) {
		return level() >= operation;
	}

	public boolean hasRightOnGroup(String group, int operation) {
		return level() >= operation;
	}

	public boolean hasRightOnLocale(Locale locale, int operation) {
		return level() >= operation;
	}

	public boolean hasRightOnText(int id, int operation) {
		return level(text(id)) >= operation;
	}

	/** The group names, sorted. */
	public List<String> listGroups() {
		final TreeSet<String> groups = new TreeSet<String>();
		for (Element e : store.list("textgroup")) {
			groups.add(e.getAttributeValue("name"));
		}
		for (Element e : store.list("text")) {
			if (group(e) != null) {
				groups.add(group(e));
			}
		}
		return new ArrayList<String>(groups);
	}

	public void createGroup(String group) {
		need(RightConstants.MANAGE);
		if (group == null || group.trim().length() == 0 || listGroups().contains(group)) {
			throw new IllegalArgumentException("#NAME:" + group);
		}
		store.root.addContent(new Element("textgroup").setAttribute("name", group));
	}

	/** Deletes an empty group; a group that still has texts is refused. */
	public void deleteGroup(String group) {
		need(RightConstants.MANAGE);
		if (group == null || !texts(group).isEmpty()) {
			throw new IllegalStateException("the group " + group + " is not empty");
		}
		store.root.removeContent(store.find("textgroup", "name", group));
	}

	/** A group's name in a locale: the text of group atoms:TRANSLATE_GROUP whose alias is that name, else the name. */
	public String getTranslatedTextForGroup(String group, Locale locale) {
		for (Element e : texts("atoms:TRANSLATE_GROUP")) {
			if (group.equals(e.getAttributeValue("alias"))) {
				return translated(e, locale, group);
			}
		}
		return group;
	}

	/** The texts of a group (null: the default group), each with the caller's right. */
	public Document listTexts(String group) {
		final Element root = new Element("texts");
		for (Element e : texts(group)) {
			root.addContent(copy(e));
		}
		return new Document(root);
	}

	public Document getAllTranslations(int id) {
		return new Document(copy(text(id)));
	}

	public Document getAllTranslations(String globalAlias) {
		return new Document(copy(global(globalAlias)));
	}

	/** Creates a text in a group, with an alias, and its text as default text or, with a locale, in that locale. */
	public int createText(String alias, String group, String text, Locale locale) {
		need(RightConstants.WRITE);
		final Element e = newText(alias, group);
		set(e, locale, text, true);
		return Integer.parseInt(e.getAttributeValue("id"));
	}

	/** Creates a text that takes a global alias, and the texts of the one that already has it. */
	public int createText(String alias, String group, String globalAlias) {
		need(RightConstants.MANAGE);
		final Element e = newText(alias, group);
		if (globalAlias != null) {
			for (Element t : store.list("text")) {
				if (globalAlias.equals(t.getAttributeValue("global_alias"))) {
					e.addContent(t.cloneContent());
					break;
				}
			}
			e.setAttribute("global_alias", globalAlias);
		}
		return Integer.parseInt(e.getAttributeValue("id"));
	}

	public int copyText(int id) {
		need(RightConstants.WRITE);
		final Element e = newText(null, group(text(id)));
		e.addContent(text(id).cloneContent());
		return Integer.parseInt(e.getAttributeValue("id"));
	}

	public void deleteText(int id) {
		need(RightConstants.MANAGE);
		store.root.removeContent(text(id));
	}

	public String getGroup(int id) {
		return group(text(id));
	}

	/** Moves a text to another group (null: the default group); true when it moved. */
	public boolean setGroup(int id, String group) {
		need(RightConstants.MANAGE);
		final Element e = text(id);
		if (StringHelper.equals(group, group(e))) {
			return false;
		}
		attribute(e, "group", group);
		return true;
	}

	/** The alias's text id, -1 when no text has it. */
	public int getTextIDFromAlias(String alias) {
		final Element e = store.find("text", "alias", alias == null ? "" : alias);
		return e == null ? -1 : Integer.parseInt(e.getAttributeValue("id"));
	}

	/** Sets or (null) clears a text's alias; an alias that another text has is refused. */
	public void setTextAlias(int id, String alias) {
		need(RightConstants.MANAGE);
		final int other = getTextIDFromAlias(alias);
		if (alias != null && other >= 0 && other != id) {
			throw new IllegalArgumentException("#NAME:" + alias);
		}
		attribute(text(id), "alias", alias);
	}

	public String getTextGlobalAlias(int id) {
		return text(id).getAttributeValue("global_alias");
	}

	public void setTextGlobalAlias(int id, String alias) {
		need(RightConstants.MANAGE);
		attribute(text(id), "global_alias", alias);
	}

	public String getTranslatedText(int id, Locale locale, String defaut) {
		return translated(text(id), locale, defaut);
	}

	public String getTranslatedText(String globalAlias, Locale locale, String defaut) {
		return translated(global(globalAlias), locale, defaut);
	}

	public String getTranslatedText(int id, Locale locale) {
		return translated(text(id), locale, null);
	}

	public String getTranslatedText(String globalAlias, Locale locale) {
		return translated(global(globalAlias), locale, null);
	}

	/** Sets a text in a locale (null: the default text); an empty text removes it. True when it changed. */
	public boolean updateText(int id, String text, Locale locale) {
		final Element e = text(id);
		need(RightConstants.WRITE, e);
		final boolean changed = set(e, locale, text, false);
		words(e);
		return changed;
	}

	/** Sets the texts of the map's locales (the null key: the default text). True when one changed. */
	public boolean updateText(int id, Map<Locale, String> changes) {
		final Element e = text(id);
		need(RightConstants.WRITE, e);
		boolean changed = false;
		for (Map.Entry<Locale, String> change : changes.entrySet()) {
			changed |= set(e, change.getKey(), change.getValue(), false);
		}
		words(e);
		return changed;
	}

	/** A text by locale, its default text under the null key. */
	public HashMap<Locale, String> getTranslationMapLocaleToString(int id) {
		final HashMap<Locale, String> map = new HashMap<Locale, String>();
		for (Object o : text(id).getChildren("t")) {
			map.put(StringHelper.parseLocale(((Element) o).getAttributeValue("locale")), ((Element) o).getText());
		}
		return map;
	}

	/** The caller's level on the translator. */
	private int level() {
		return store.right(user, "TRANSLATOR");
	}

	/** The caller's level on a text: on MM for a text that a media element names, else on the translator. */
	private int level(Element text) {
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter()); i.hasNext();) {
			for (Object a : ((Element) i.next()).getAttributes()) {
				if (((Attribute) a).getName().startsWith("idt") && ((Attribute) a).getValue().equals(text.getAttributeValue("id"))) {
					return store.right(user, "MM");
				}
			}
		}
		return level();
	}

	private void need(int level, Element text) {
		if (level(text) < level) {
			throw new SecurityException("#RIGHT");
		}
	}

	private void need(int level) {
		if (level() < level) {
			throw new SecurityException("#RIGHT");
		}
	}

	private Element text(int id) {
		final Element e = id >= KEYWORDS ? keyword(store.find("keyword", "id", String.valueOf(id - KEYWORDS))) : store.find("text", "id", String.valueOf(id));
		if (e == null) {
			throw new IllegalArgumentException("no text " + id);
		}
		return e;
	}

	/** A text's group: its group attribute, else the atoms group of the media texts when a media element names it by an idt attribute. */
	private String group(Element text) {
		if (text.getAttribute("group") != null) {
			return text.getAttributeValue("group");
		}
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter()); i.hasNext();) {
			final Element e = (Element) i.next();
			for (Object a : e.getAttributes()) {
				if (((Attribute) a).getName().startsWith("idt") && ((Attribute) a).getValue().equals(text.getAttributeValue("id"))) {
					return MEDIA_GROUPS.get(e.getName() + '/' + ((Attribute) a).getName());
				}
			}
		}
		return null;
	}

	/** A media keyword (a text child per language id) as a text of group atoms:MM_KEYWORD, its id plus KEYWORDS; null for null. */
	private Element keyword(Element keyword) {
		if (keyword == null) {
			return null;
		}
		final Element text = new Element("text").setAttribute("id", String.valueOf(KEYWORDS + Integer.parseInt(keyword.getAttributeValue("id"))))
				.setAttribute("group", "atoms:MM_KEYWORD");
		for (Object o : keyword.getChildren("text")) {
			final Element language = store.find("language", "id", ((Element) o).getAttributeValue("id"));
			if (language != null) {
				text.addContent(new Element("t").setAttribute("locale", language.getAttributeValue("locale")).setText(((Element) o).getText()));
			}
		}
		return text;
	}

	/** Writes the words of a keyword back from its text (the languages of the store's languages). */
	private void words(Element text) {
		final int id = Integer.parseInt(text.getAttributeValue("id"));
		if (id < KEYWORDS) {
			return;
		}
		final Element keyword = store.find("keyword", "id", String.valueOf(id - KEYWORDS));
		keyword.removeChildren("text");
		for (Element language : store.list("language")) {
			final Element t = t(text, StringHelper.parseLocale(language.getAttributeValue("locale")));
			if (t != null) {
				keyword.addContent(new Element("text").setAttribute("id", language.getAttributeValue("id")).setText(t.getText()));
			}
		}
	}

	private Element global(String globalAlias) {
		final Element e = store.find("text", "global_alias", globalAlias == null ? "" : globalAlias);
		if (e == null) {
			throw new IllegalArgumentException("no text with global alias " + globalAlias);
		}
		return e;
	}

	private List<Element> texts(String group) {
		final List<Element> texts = new ArrayList<Element>();
		for (Element e : store.list("keyword")) {
			if ("atoms:MM_KEYWORD".equals(group)) {
				texts.add(keyword(e));
			}
		}
		for (Element e : store.list("text")) {
			if (StringHelper.equals(group, group(e))) {
				texts.add(e);
			}
		}
		return texts;
	}

	private Element newText(String alias, String group) {
		if (alias != null && getTextIDFromAlias(alias) >= 0) {
			throw new IllegalArgumentException("#NAME:" + alias);
		}
		final Element e = newText(store, group, null);
		attribute(e, "alias", alias);
		return e;
	}

	/** A new text of a group (null: the default group) with this default text (null: none), added to the store. */
	static Element newText(Store store, String group, String text) {
		final Element e = new Element("text").setAttribute("id", String.valueOf(store.nextId("text")));
		attribute(e, "group", group);
		set(e, null, text, false);
		store.root.addContent(e);
		return e;
	}

	/** A text as the client reads it: with the caller's right, a default child and a traduction child (code, country) per locale. */
	private Element copy(Element text) {
		final Element e = new Element("text").setAttribute("right", String.valueOf(level(text)));
		for (Object a : text.getAttributes()) {
			e.setAttribute((Attribute) ((Attribute) a).clone());
		}
		for (Object o : text.getChildren("t")) {
			final Locale locale = StringHelper.parseLocale(((Element) o).getAttributeValue("locale"));
			e.addContent((locale == null ? new Element("default")
					: new Element("traduction").setAttribute("code", locale.getLanguage()).setAttribute("country", locale.getCountry())).setText(((Element) o).getText()));
		}
		return e;
	}

	private static void attribute(Element e, String name, String value) {
		if (value == null) {
			e.removeAttribute(name);
		} else {
			e.setAttribute(name, value);
		}
	}

	/** The t child of a locale (null: the default text), or null. */
	private static Element t(Element text, Locale locale) {
		final String key = locale == null ? "" : StringHelper.localeToString(locale);
		for (Object o : text.getChildren("t")) {
			if (((Element) o).getAttributeValue("locale", "").equals(key)) {
				return (Element) o;
			}
		}
		return null;
	}

	/** The text in the locale, else in its language, else the default text, else defaut. */
	static String translated(Element text, Locale locale, String defaut) {
		Element t = locale == null ? null : t(text, locale);
		if (t == null && locale != null) {
			t = t(text, new Locale(locale.getLanguage()));
		}
		if (t == null) {
			t = t(text, null);
		}
		return t == null ? defaut : t.getText();
	}

	/** Sets (or with an empty value removes) the text of a locale, null for the default text; true when it changed. */
	private static boolean set(Element text, Locale locale, String value, boolean keepEmpty) {
		Element t = t(text, locale);
		if (value == null || value.length() == 0 && !keepEmpty) {
			return t != null && text.removeContent(t);
		}
		if (t == null) {
			t = new Element("t");
			text.addContent(locale == null ? t : t.setAttribute("locale", StringHelper.localeToString(locale)));
		} else if (value.equals(t.getText())) {
			return false;
		}
		t.setText(value);
		return true;
	}

	/** The translation web service: GET ?command=get&id=<global aliases, comma-separated> answers the shared texts of each alias (one text per xml:lang) in a text child named by its atoms:translate_alias, none when it has none. */
	@Override
	protected void plain(HttpExchange exchange) throws IOException {
		final String query = String.valueOf(exchange.getRequestURI().getRawQuery());
		if (!query.matches("(.*&)?command=get(&.*)?")) {
			super.plain(exchange);
			return;
		}
		final Element root = new Element("translations");
		synchronized (store) {
			for (String alias : URLDecoder.decode(query.replaceFirst("^(.*&)?id=([^&]*).*$", "$2"), StandardCharsets.UTF_8).split(",")) {
				final Element shared = store.find("shared", "alias", alias);
				if (shared != null) {
					root.addContent(((Element) shared.clone()).setName("text").setAttribute("translate_alias", alias, ATomsNamespaceHelper.NAMESPACE));
				}
			}
		}
		final byte[] bytes = new XMLOutputter().outputString(new Document(root)).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/* Collections (ClientTranslations) */

	public String[] getCollections() {
		final List<Element> collections = store.list("collection");
		final String[] names = new String[collections.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = collections.get(i).getAttributeValue("name");
		}
		return names;
	}

	public void createCollection(String collection) {
		needCollections(RightConstants.MANAGE);
		if (collection == null || collection.trim().length() == 0 || store.find("collection", "name", collection) != null) {
			throw new IllegalArgumentException("#NAME:" + collection);
		}
		store.root.addContent(new Element("collection").setAttribute("name", collection).addContent(new Element("collection")));
	}

	public void removeCollection(String collection) {
		needCollections(RightConstants.MANAGE);
		store.root.removeContent(collection(collection));
	}

	/** The collection's terms: term name desc type (text|html) manage date. */
	public Document getCollection(String collection) {
		return new Document((Element) collection(collection).getChild("collection").clone());
	}

	public void updateCollection(String collection, Document doc) {
		needCollections(RightConstants.MANAGE);
		final Element e = collection(collection);
		locked(e);
		e.removeChild("collection");
		e.addContent(0, doc.detachRootElement().setName("collection"));
	}

	public String[] getTranslations(String collection) {
		final List<?> translations = collection(collection).getChildren("translation");
		final String[] names = new String[translations.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((Element) translations.get(i)).getAttributeValue("language");
		}
		return names;
	}

	public void addTranslation(String collection, String language) {
		needCollections(RightConstants.MANAGE);
		if (language == null || language.trim().length() == 0 || find(collection(collection), language) != null) {
			throw new IllegalArgumentException("#NAME:" + language);
		}
		collection(collection).addContent(new Element("translation").setAttribute("language", language));
	}

	public void removeTranslation(String collection, String language) {
		needCollections(RightConstants.MANAGE);
		collection(collection).removeContent(translation(collection, language));
	}

	/** A language's texts, one child per term, named after it. */
	public Document getTranslation(String collection, String language) {
		final Element e = (Element) translation(collection, language).clone();
		e.removeAttribute("lock");
		e.removeAttribute("locker");
		return new Document(e);
	}

	public void updateTranslation(String collection, String language, Document doc) {
		needCollections(RightConstants.WRITE);
		final Element old = translation(collection, language);
		locked(old);
		final Element e = doc.detachRootElement().setName("translation").setAttribute("language", language);
		attribute(e, "lock", old.getAttributeValue("lock"));
		attribute(e, "locker", old.getAttributeValue("locker"));
		collection(collection).setContent(collection(collection).indexOf(old), e);
	}

	public boolean lockCollection(String collection) {
		return lock(collection(collection));
	}

	public boolean lockTranslation(String collection, String language) {
		return lock(translation(collection, language));
	}

	public void unlockCollection(String collection) {
		unlock(collection(collection));
	}

	public void unlockTranslation(String collection, String language) {
		unlock(translation(collection, language));
	}

	private void needCollections(int level) {
		if (store.right(user, "TRANSLATE") < level) {
			throw new SecurityException("#RIGHT");
		}
	}

	private Element collection(String name) {
		final Element e = store.find("collection", "name", name == null ? "" : name);
		if (e == null) {
			throw new IllegalArgumentException("no collection " + name);
		}
		return e;
	}

	private static Element find(Element collection, String language) {
		for (Object o : collection.getChildren("translation")) {
			if (((Element) o).getAttributeValue("language").equals(language)) {
				return (Element) o;
			}
		}
		return null;
	}

	private Element translation(String collection, String language) {
		final Element e = find(collection(collection), language);
		if (e == null) {
			throw new IllegalArgumentException("no translation " + language + " in " + collection);
		}
		return e;
	}

	/** True when no other client holds the lock, which the caller then takes. */
	private boolean lock(Element e) {
		if (e.getAttributeValue("lock") != null && !e.getAttributeValue("lock").equals(uid)) {
			return false;
		}
		e.setAttribute("lock", uid).setAttribute("locker", user.getAttributeValue("login"));
		return true;
	}

	private void unlock(Element e) {
		if (uid.equals(e.getAttributeValue("lock"))) {
			e.removeAttribute("lock");
			e.removeAttribute("locker");
		}
	}

	/** Refuses a change while another client holds the lock. */
	private void locked(Element e) {
		if (e.getAttributeValue("lock") != null && !e.getAttributeValue("lock").equals(uid)) {
			throw new IllegalStateException("#LOCK:" + e.getAttributeValue("locker"));
		}
	}
}
