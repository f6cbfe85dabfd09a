/*
 * Part of the server stand-in (see StandInServer): the in-memory store. It is the element tree of
 * the data file (data.xml in this folder, which describes its elements), read once at start, plus
 * the open sessions. The services read and change it while holding its lock; nothing is written back
 * to the file.
 */
package server;

import be.belvino.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;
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

	// -------------------- documents tab (XML module) --------------------

	/** Documents locked for editing: id to the uid and login of the client that holds the lock. */
	public final Map<Integer, String[]> locks = new HashMap<Integer, String[]>();

	/** The root category (id 0): its category children are the top of the tree. */
	public Element categories() {
		return find("category", "id", "0");
	}

	/** The category with this id anywhere in the tree, or null. */
	public Element category(int id) {
		final Element root = categories();
		if (id == 0 || root == null) {
			return root;
		}
		for (Iterator<?> i = root.getDescendants(new ElementFilter("category")); i.hasNext();) {
			final Element e = (Element) i.next();
			if (String.valueOf(id).equals(e.getAttributeValue("id"))) {
				return e;
			}
		}
		return null;
	}

	/** The document with this id, deleted or not, or null. */
	public Element document(int id) {
		return find("document", "id", String.valueOf(id));
	}

	/** One more than the highest id of the elements with this name (categories: the whole tree). */
	public int nextId(String name) {
		int max = 0;
		final Iterator<?> i = name.equals("category") ? categories().getDescendants(new ElementFilter(name)) : list(name).iterator();
		while (i.hasNext()) {
			max = Math.max(max, StringHelper.parseInt(((Element) i.next()).getAttributeValue("id"), 0));
		}
		return max + 1;
	}

	/** Marks a category and its ancestors changed: a new modif counter, and the tree's date. */
	public void touch(Element category) {
		final Element root = categories();
		final String modif = String.valueOf(StringHelper.parseLong(root.getAttributeValue("modif"), 0) + 1);
		for (Element e = category; e != null && e.getName().equals("category"); e = e.getParentElement()) {
			e.setAttribute("modif", modif);
		}
		root.setAttribute("modif", modif);
		root.setAttribute("lastModified", String.valueOf(System.currentTimeMillis()));
	}

	/** The ids of a document's categories, the main one first. */
	public List<Integer> categoriesOf(Element document) {
		final List<Integer> list = new ArrayList<Integer>();
		for (String s : document.getAttributeValue("categories", "").split(" ")) {
			if (s.length() > 0) {
				list.add(Integer.valueOf(s));
			}
		}
		return list;
	}

	/** A version of a document (-1 or an unknown id: the last one), or null if it has none. */
	@SuppressWarnings("unchecked")
	public Element version(Element document, int id) {
		final List<Element> versions = document.getChildren("version");
		for (Element v : versions) {
			if (String.valueOf(id).equals(v.getAttributeValue("id"))) {
				return v;
			}
		}
		return id >= 0 || versions.isEmpty() ? null : versions.get(versions.size() - 1);
	}

	/** The content (root element) of a version of a document, -1 for the last one, or null. */
	public Element content(Element document, int version) {
		final Element v = version(document, version);
		return v == null || v.getChildren().isEmpty() ? null : (Element) v.getChildren().get(0);
	}

	/** The metas held as meta children of an element. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> metas(Element holder) {
		final Map<String, String> map = new LinkedHashMap<String, String>();
		for (Element e : (List<Element>) holder.getChildren("meta")) {
			map.put(e.getAttributeValue("name"), e.getAttributeValue("value"));
		}
		return map;
	}

	/** Sets (null: removes) a meta child of an element; true if it changed. */
	@SuppressWarnings("unchecked")
	public static boolean setMeta(Element holder, String name, String value) {
		for (Element e : (List<Element>) holder.getChildren("meta")) {
			if (e.getAttributeValue("name").equals(name)) {
				if (value == null) {
					e.detach();
					return true;
				}
				final boolean changed = !value.equals(e.getAttributeValue("value"));
				e.setAttribute("value", value);
				return changed;
			}
		}
		if (value != null) {
			holder.addContent(new Element("meta").setAttribute("name", name).setAttribute("value", value));
		}
		return value != null;
	}
}
