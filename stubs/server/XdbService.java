/*
 * Part of the server stand-in (see StandInServer): the /servlet/XDB endpoint, called by the
 * client's ClientXML. Each public method answers the client method of the same name.
 */
package server;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;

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
			if (session == null && !toLogin && store.ejected.contains(uid)) {
				throw new SecurityException("session ended by an administrator");
			}
			if (session == null || toLogin) {
				store.sessions.put(uid, session = new Store.Session(uid, user));
			}
			session.last = System.currentTimeMillis();
			session.locks = held(session, locks);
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

	// ---- sessions and their document locks (Connections tab) ----

	/** Sessions silent for longer than this are over (the client checks in every minute). */
	private static final long SESSION_TIMEOUT = 5 * 60 * 1000;

	/** The reported locks less those released by ejectUser; a released id no longer reported is forgotten. */
	static String held(Store.Session session, String locks) {
		final List<String> ids = Arrays.asList((locks == null ? "" : locks).split(";"));
		session.released.retainAll(ids);
		session.since.keySet().retainAll(ids);
		final StringBuilder held = new StringBuilder(";");
		for (String id : ids) {
			if (id.length() > 0 && !session.released.contains(id)) {
				held.append(id).append(';');
				session.since.putIfAbsent(id, System.currentTimeMillis());
			}
		}
		return held.toString();
	}

	/** The open sessions: user elements (idl, login, start) with one lock element (id, idd, name, start) per locked document. */
	public Document getLoggedInfos() {
		final Element root = new Element("sessions");
		for (Iterator<Store.Session> i = store.sessions.values().iterator(); i.hasNext();) {
			final Store.Session session = i.next();
			if (System.currentTimeMillis() - session.last > SESSION_TIMEOUT) {
				i.remove();
				continue;
			}
			final Element user = new Element("user").setAttribute("idl", Long.toString(Long.parseLong(session.uid, 36)))
					.setAttribute("login", session.user.getAttributeValue("login")).setAttribute("start", Long.toString(session.start));
			for (String idd : session.locks.split(";")) {
				if (idd.length() > 0 && !session.released.contains(idd)) {
					user.addContent(new Element("lock").setAttribute("id", idd).setAttribute("idd", idd).setAttribute("name", documentName(idd))
							.setAttribute("start", Long.toString(session.since.getOrDefault(idd, session.last))));
				}
			}
			root.addContent(user);
		}
		return new Document(root);
	}

	/** The name of a document element of the store with this id (not one of a module's own), else a plain label. */
	private String documentName(String idd) {
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter("document")); i.hasNext();) {
			final Element e = (Element) i.next();
			Element parent = e.getParentElement();
			while (parent != null && !"module".equals(parent.getName())) {
				parent = parent.getParentElement();
			}
			if (parent == null && idd.equals(e.getAttributeValue("id")) && e.getAttributeValue("name") != null) {
				return e.getAttributeValue("name");
			}
		}
		return "Document " + idd;
	}

	/** Ends the session idl (idd 0), or releases its lock on document idd. */
	public void ejectUser(long idl, int idd) {
		for (Iterator<Store.Session> i = store.sessions.values().iterator(); i.hasNext();) {
			final Store.Session session = i.next();
			if (Long.parseLong(session.uid, 36) == idl) {
				if (idd == 0) {
					i.remove();
					store.ejected.add(session.uid);
				} else {
					session.released.add(String.valueOf(idd));
					session.locks = session.locks.replace(";" + idd + ";", ";");
				}
				return;
			}
		}
		throw new IllegalArgumentException("no such session: " + idl);
	}
}
