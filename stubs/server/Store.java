/*
 * Part of the server stand-in (see StandInServer): the in-memory store. It is the element tree of
 * the data file (data.xml in this folder, which describes its elements), read once at start, plus
 * the open sessions. The services read and change it while holding its lock; nothing is written back
 * to the file.
 */
package server;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class Store {

	/** One logged-in client, by the uid that its ClientXML sends with every call. */
	public static final class Session {
		public final String uid;
		public final Element user;
		public final long start = System.currentTimeMillis();
		public long last = start;
		/** The ids that the client reports as locked, as sent with check: ";7;4;". */
		public String locks = ";";

		Session(String uid, Element user) {
			this.uid = uid;
			this.user = user;
		}
	}

	/** The root element of the data. */
	public final Element root;
	/** The folder of the data file, which holds the stand-in's other files. */
	public final File folder;
	/** Open sessions by client uid. */
	public final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	/** Users by the value of the session cookie handed out to their program. */
	public final Map<String, Element> cookies = new HashMap<String, Element>();

	public Store(File file) throws Exception {
		root = new SAXBuilder().build(file).getRootElement();
		folder = file.getAbsoluteFile().getParentFile();
	}

	/** The children of the root with this name. */
	@SuppressWarnings("unchecked")
	public List<Element> list(String name) {
		return root.getChildren(name);
	}

	/** The first child of the root with this name whose attribute has this value, or null. */
	public Element find(String name, String attribute, String value) {
		for (Element e : list(name)) {
			if (e.getAttributeValue(attribute, "").equals(value)) {
				return e;
			}
		}
		return null;
	}

	/** The user with this login and password, or null. */
	public Element authenticate(String login, String password) {
		final Element user = find("user", "login", login == null ? "" : login);
		return user != null && user.getAttributeValue("password", "").equals(password) ? user : null;
	}

	public Map<String, String> metas() {
		final Map<String, String> map = new HashMap<String, String>();
		for (Element e : list("meta")) {
			map.put(e.getAttributeValue("name"), e.getAttributeValue("value"));
		}
		return map;
	}

	/** The user's right on a module: the highest of its own rights and its groups' rights, 0 if none. */
	public int right(Element user, String module) {
		int right = right(user, module, 0);
		for (String idg : user.getAttributeValue("groups", "").split(" ")) {
			final Element group = find("group", "id", idg);
			if (group != null) {
				right = right(group, module, right);
			}
		}
		return right;
	}

	@SuppressWarnings("unchecked")
	private static int right(Element holder, String module, int right) {
		for (Element e : (List<Element>) holder.getChildren("right")) {
			if (module.equals(e.getAttributeValue("module"))) {
				right = Math.max(right, Integer.parseInt(e.getAttributeValue("level")));
			}
		}
		return right;
	}
}
