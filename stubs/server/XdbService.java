/*
 * Part of the server stand-in (see StandInServer): the /servlet/XDB endpoint, called by the
 * client's ClientXML. Each public method answers the client method of the same name.
 */
package server;

import java.util.Arrays;
import java.util.HashSet;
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

	// -------------------- used by the workflow --------------------

	/** The ids of the caller's groups. */
	public HashSet<String> getAllGroups() {
		final HashSet<String> groups = new HashSet<String>(Arrays.asList(user.getAttributeValue("groups", "").split(" ")));
		groups.remove("");
		return groups;
	}
}
