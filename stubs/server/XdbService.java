/*
 * Part of the server stand-in (see StandInServer): the /servlet/XDB endpoint, called by the
 * client's ClientXML. Each public method answers the client method of the same name.
 */
package server;

import be.belvino.util.Item;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Element;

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

	// media: the documents that use a resource or a file (see RepositoryService.referring) //////

	public ArrayList<Item> getAnyLinksToResourceWithName(int idr) {
		return new ArrayList<Item>(RepositoryService.referring(store, "idr", "IDR", String.valueOf(idr)));
	}

	public ArrayList<Item> getLinksToMediaWithName(int idr) {
		return getAnyLinksToResourceWithName(idr);
	}

	public ArrayList<Item> getLinksToFileWithName(int idf) {
		return new ArrayList<Item>(RepositoryService.referring(store, "idf", "ID", String.valueOf(idf)));
	}

	/** The logins of the users, who are the authors of documents and files. */
	public ArrayList<String> getAllAuthors() {
		final ArrayList<String> authors = new ArrayList<String>();
		for (Element e : store.list("user")) {
			authors.add(e.getAttributeValue("login"));
		}
		return authors;
	}
}
