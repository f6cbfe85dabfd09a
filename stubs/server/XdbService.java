/*
 * Part of the server stand-in (see StandInServer): the /servlet/XDB endpoint, called by the
 * client's ClientXML. Each public method answers the client method of the same name.
 */
package server;

import be.belvino.translate.TranslateHelper;
import be.belvino.util.data.SetInt;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.output.XMLOutputter;

public class XdbService extends Service {

	/**
	 * Login, logout or keep-alive of the calling client; locks are the ids it holds (";7;4;").
	 * Answers the user's id, "-1" for the admin.
	 */
	public String check(boolean toLogin, boolean toLogout, String locks) {
		if (toLogout) {
			store.sessions.remove(uid);
		} else {
			Store.Session session = store.sessions.get(uid);
			if (session == null || toLogin) {
				store.sessions.put(uid, session = new Store.Session(uid, user));
			}
			session.last = System.currentTimeMillis();
			session.locks = locks;
		}
		return user.getAttributeValue("id");
	}

	/** The caller's own data, its password left out. */
	public Properties getProperties() {
		final Properties properties = new Properties();
		for (Object o : user.getAttributes()) {
			final Attribute attribute = (Attribute) o;
			if (!"password".equals(attribute.getName())) {
				properties.setProperty(attribute.getName(), attribute.getValue());
			}
		}
		return properties;
	}

	public Map<String, String> getATomsMetas() {
		return store.metas();
	}

	public String getATomsMeta(String name) {
		final Element meta = store.find("meta", "name", name);
		return meta == null ? null : meta.getAttributeValue("value");
	}

	public int[] getRightsOnModules(String[] modules) {
		final int[] rights = new int[modules.length];
		for (int i = 0; i < modules.length; i++) {
			rights[i] = store.right(user, modules[i]);
		}
		return rights;
	}

	/* Web tool, preview browser and bug reports */

	/** Sets an AToms meta (null or empty: removes it): for admins, and for URLS_WEB_TOOL for WEB_TOOL level 3. */
	public void setATomsMeta(String name, String value) {
		if (!"-1".equals(user.getAttributeValue("id")) && !("URLS_WEB_TOOL".equals(name) && store.right(user, "WEB_TOOL") >= 3)) {
			throw new SecurityException("#RIGHT");
		}
		final Element meta = store.find("meta", "name", name);
		if (value == null || value.length() == 0) {
			store.root.removeContent(meta);
		} else if (meta == null) {
			store.root.addContent(new Element("meta").setAttribute("name", name).setAttribute("value", value));
		} else {
			meta.setAttribute("value", value);
		}
	}

	/**
	 * A URL for the browser: one on this machine (or relative) gets a parameter "session" with a new
	 * session cookie value of the caller, which the stand-in knows; others come back unchanged.
	 */
	public String getAuthenticatedURL(String url) throws Exception {
		final String host = url.startsWith("/") ? null : new URL(url).getHost();
		if (host != null && !InetAddress.getByName(host).isLoopbackAddress()) {
			return url;
		}
		final String cookie = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
		store.cookies.put(cookie, user);
		return url + (url.indexOf('?') < 0 ? '?' : '&') + "session=" + cookie;
	}

	/** The categories (category elements at any depth) that have this meta, with this value unless null. */
	public SetInt findCategoriesByMeta(String name, String value) {
		final SetInt ids = new SetInt();
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter("category")); i.hasNext();) {
			final Element category = (Element) i.next();
			final String v = meta(category, name);
			if (v != null && (value == null || value.equals(v))) {
				ids.add(Integer.parseInt(category.getAttributeValue("id")));
			}
		}
		return ids;
	}

	/** A category's meta, inherited from its parents when asked; null when none. */
	public String getCategoryMeta(int id, String name, boolean inherited) {
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter("category")); i.hasNext();) {
			Element category = (Element) i.next();
			if (category.getAttributeValue("id").equals(String.valueOf(id))) {
				String value = meta(category, name);
				while (value == null && inherited && category.getParentElement() != null && "category".equals(category.getParentElement().getName())) {
					category = category.getParentElement();
					value = meta(category, name);
				}
				return value;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static String meta(Element category, String name) {
		for (Element meta : (List<Element>) category.getChildren("meta")) {
			if (name.equals(meta.getAttributeValue("name"))) {
				return meta.getAttributeValue("value");
			}
		}
		return null;
	}

	/** Records a mail that the program sends (a bug report: its XML, a screenshot, an attachment) as an automail element. */
	public void sendAutoMail(String module, Document config, File image, File attachment) {
		final Element mail = new Element("automail").setAttribute("module", module).setAttribute("login", user.getAttributeValue("login"))
				.setAttribute("date", String.valueOf(System.currentTimeMillis()));
		mail.addContent(config.detachRootElement());
		for (File file : new File[] {image, attachment}) {
			if (file != null) {
				mail.addContent(new Element("file").setAttribute("name", file.getName()).setAttribute("length", String.valueOf(file.length())));
			}
		}
		store.root.addContent(mail);
		System.out.println("automail " + module + " from " + user.getAttributeValue("login") + ": " + new XMLOutputter().outputString(mail));
	}

	/* Translations tab: XML documents and categories */

	/** The types (root names) of the documents whose last version has translated content (atoms:translate). */
	public List<String> listTranslatedDocumentTypes() {
		final TreeSet<String> types = new TreeSet<String>();
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter("document")); i.hasNext();) {
			final Element content = content((Element) i.next());
			if (content != null && TranslateHelper.getTranslatedCount(content).get("*", 0) > 0) {
				types.add(content.getName());
			}
		}
		return new ArrayList<String>(types);
	}

	/** The content of a document's last version (its last version child), null when it has none. */
	@SuppressWarnings("unchecked")
	private static Element content(Element document) {
		final List<Element> versions = document.getChildren("version");
		return versions.isEmpty() || versions.get(versions.size() - 1).getChildren().isEmpty() ? null
				: (Element) versions.get(versions.size() - 1).getChildren().get(0);
	}
}
