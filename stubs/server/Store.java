/*
 * Part of the server stand-in (see StandInServer): the in-memory store. It is the element tree of
 * the data file (data.xml in this folder, which describes its elements), read once at start, plus
 * the open sessions. The services read and change it while holding its lock; nothing is written back
 * to the file.
 */
package server;

import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

@SuppressWarnings("unchecked")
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
		seed = new File(folder, "files");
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
		return checkLogin(find("user", "login", login == null ? "" : login), login, password);
	}

	public Map<String, String> metas() {
		final Map<String, String> map = new HashMap<String, String>();
		for (Element e : list("meta")) {
			map.put(e.getAttributeValue("name"), e.getAttributeValue("value"));
		}
		return map;
	}

	/** The user's right on a module (see the rules below), 0 if none. */
	public int right(Element user, String module) {
		return right(user, module, new String[0]);
	}

	// ---- users, groups, rules, named locks and the file manager's directory (ManagerService) ----

	/** Named locks (ClientUSER getLock) by name: {login of the holder, start in ms}. */
	public final Map<String, String[]> namedLocks = new LinkedHashMap<String, String[]>();
	/** Uids of the clients whose session was ended by ejectUser. */
	public final Set<String> ejected = new HashSet<String>();
	/** Failed logins in a row per login, against the meta MAX_BAD_LOGS. */
	private final Map<String, Integer> badLogins = new HashMap<String, Integer>();
	/** The folder copied into the file manager's directory when first used (files/ beside the data file). */
	private final File seed;
	private File fileRoot;

	/** The group or user with this id (groups and users share one id space), or null. */
	public Element holder(String id) {
		final Element group = find("group", "id", id == null ? "" : id);
		return group != null ? group : find("user", "id", id == null ? "" : id);
	}

	public static boolean isUser(Element holder) {
		return "user".equals(holder.getName());
	}

	/** A fresh id for a group or a user: one more than the highest. */
	public String newId() {
		int max = 0;
		for (Element e : (List<Element>) root.getChildren()) {
			if ("group".equals(e.getName()) || "user".equals(e.getName())) {
				max = Math.max(max, Integer.parseInt(e.getAttributeValue("id")));
			}
		}
		return String.valueOf(max + 1);
	}

	/** The ids of the groups a user is member of, or the parent of a group (none at the top). */
	public static List<String> groupsOf(Element holder) {
		final String ids = isUser(holder) ? holder.getAttributeValue("groups", "") : holder.getAttributeValue("parent", "");
		return ids.trim().length() == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(ids.trim().split(" +")));
	}

	public static void setGroups(Element user, List<String> groups) {
		user.setAttribute("groups", String.join(" ", groups));
	}

	/** The holder, then the groups it inherits from by nearness: its groups, their parents, and so on (each once). */
	public List<List<Element>> holders(Element holder) {
		final List<List<Element>> levels = new ArrayList<List<Element>>();
		final Set<Element> seen = new HashSet<Element>();
		List<Element> level = new ArrayList<Element>(Collections.singletonList(holder));
		while (!level.isEmpty()) {
			seen.addAll(level);
			levels.add(level);
			final List<Element> next = new ArrayList<Element>();
			for (Element e : level) {
				for (String id : groupsOf(e)) {
					final Element group = find("group", "id", id);
					if (group != null && !seen.contains(group) && !next.contains(group)) {
						next.add(group);
					}
				}
			}
			level = next;
		}
		return levels;
	}

	/**
	 * The level (0 to 3) that a user or group has on a module, or on a part of it. Scopes are the
	 * rule filters from the most specific up, such as "D12", "C5" (the document's category), "C2"
	 * (its parent); the module itself ("") comes last. Rules count from the module down to the
	 * most specific scope, and at each scope from the farthest holder to the nearest (the groups of
	 * the groups, the groups, the user or group itself): a positive rule sets the level, a negative
	 * rule -n keeps it below n; of equally near holders the highest result counts. A rule moved 256
	 * from 0 is not inherited: it counts on the first category scope only.
	 */
	public int right(Element holder, String module, String... scopes) {
		int first = 0;
		while (first < scopes.length && !scopes[first].startsWith("C")) {
			first++;
		}
		final List<List<Element>> holders = holders(holder);
		int level = 0;
		for (int i = scopes.length; i >= 0; i--) {
			final String filter = i == scopes.length ? "" : scopes[i];
			for (int n = holders.size() - 1; n >= 0; n--) {
				Integer found = null;
				for (Element h : holders.get(n)) {
					for (Element rule : (List<Element>) h.getChildren("right")) {
						int l = Integer.parseInt(rule.getAttributeValue("level"));
						if (!module.equals(rule.getAttributeValue("module")) || !filter.equals(rule.getAttributeValue("filter", ""))
								|| Math.abs(l) > RightConstants.NOT_INHERITED && filter.startsWith("C") && i != first) {
							continue;
						}
						l = Math.abs(l) > RightConstants.NOT_INHERITED ? l - Integer.signum(l) * RightConstants.NOT_INHERITED : l;
						final int result = l > 0 ? l : Math.min(level, -l - 1);
						found = found == null ? result : Math.max(found, result);
					}
				}
				if (found != null) {
					level = found;
				}
			}
		}
		return level;
	}

	/**
	 * The rule scopes (see right) of an XML document, "D" and its id then those of its main
	 * category, or of a category: "C" and its id, then its parents' up to the root (left out).
	 */
	public String[] scopes(Element document, Element category) {
		final List<String> scopes = new ArrayList<String>();
		if (document != null) {
			scopes.add("D" + document.getAttributeValue("id"));
			category = categoriesOf(document).isEmpty() ? null : category(categoriesOf(document).get(0));
		}
		for (Element c = category; c != null && c.getName().equals("category") && !"0".equals(c.getAttributeValue("id")); c = c.getParentElement()) {
			scopes.add("C" + c.getAttributeValue("id"));
		}
		return scopes.toArray(new String[0]);
	}

	/** Like authenticate; a locked user is refused, and MAX_BAD_LOGS failures in a row lock the user. */
	private Element checkLogin(Element user, String login, String password) {
		if (user == null || "true".equals(user.getAttributeValue("locked"))) {
			return null;
		}
		if (user.getAttributeValue("password", "").equals(password)) {
			badLogins.remove(login);
			return user;
		}
		final int bad = badLogins.getOrDefault(login, 0) + 1;
		final String max = metas().get("MAX_BAD_LOGS");
		badLogins.put(login, bad);
		if (max != null && Integer.parseInt(max) > 0 && bad >= Integer.parseInt(max)) {
			user.setAttribute("locked", "true");
			badLogins.remove(login);
		}
		return null;
	}

	/** The file manager's directory: a temporary copy of the seed folder, made on first use, deleted at exit. */
	public File fileRoot() throws IOException {
		if (fileRoot == null) {
			final File root = Files.createTempDirectory("stand-in-files").toFile();
			if (seed.isDirectory()) {
				final Path from = seed.toPath();
				try (Stream<Path> paths = Files.walk(from)) {
					for (Path p : (Iterable<Path>) paths::iterator) {
						final Path to = root.toPath().resolve(from.relativize(p).toString());
						if (!Files.exists(to)) {
							Files.copy(p, to);
						}
					}
				}
			}
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try (Stream<Path> paths = Files.walk(root.toPath())) {
					paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				} catch (IOException ignore) {
					// left to the system's temporary files
				}
			}));
			fileRoot = root;
		}
		return fileRoot;
	}

	// -------------------- documents tab (XML module) --------------------

	/** Documents locked for editing: id to the uid and login of the client that holds the lock, and its start (ms). */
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

	// -------------------- documents tab: backups and metas --------------------

	/** The last backup of the documents (XdbService.backupAllDocuments), or null. */
	public File lastBackup;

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

	// -------------------- texts, and ids in nested elements (media) --------------------

	/** One more than the highest numeric id of the elements with this name, at any depth. */
	public String nextIdInTree(String name) {
		int max = 0;
		for (Iterator<?> i = root.getDescendants(new ElementFilter(name)); i.hasNext();) {
			max = Math.max(max, StringHelper.parseInt(((Element) i.next()).getAttributeValue("id"), 0));
		}
		return String.valueOf(max + 1);
	}

	/** The text with this id (a text element: one t child per locale, the one without a locale is the default), or null. */
	public Element text(String idt) {
		return idt == null ? null : find("text", "id", idt);
	}

	/** The translation of a text in a locale (null: its default), null when there is none. */
	@SuppressWarnings("unchecked")
	public String text(String idt, Locale locale) {
		final Element text = text(idt);
		if (text != null) {
			final String key = locale == null ? "" : locale.toString().replace('_', '-');
			for (Element t : (List<Element>) text.getChildren("t")) {
				if (t.getAttributeValue("locale", "").equals(key)) {
					return t.getText();
				}
			}
		}
		return null;
	}

	/** Sets the translation of a text in a locale (null: its default); a null value removes it. */
	@SuppressWarnings("unchecked")
	public void setText(String idt, Locale locale, String value) {
		final Element text = text(idt);
		final String key = locale == null ? "" : locale.toString().replace('_', '-');
		for (Element t : (List<Element>) text.getChildren("t")) {
			if (t.getAttributeValue("locale", "").equals(key)) {
				if (value == null) {
					text.removeContent(t);
				} else {
					t.setText(value);
				}
				return;
			}
		}
		if (value != null) {
			final Element t = new Element("t").setText(value);
			if (locale != null) {
				t.setAttribute("locale", key);
			}
			text.addContent(t);
		}
	}

	/** A new text, with this value in each locale given (none: an empty text); answers its id. */
	public String createText(String value, Locale... locales) {
		final String idt = String.valueOf(nextId("text"));
		root.addContent(new Element("text").setAttribute("id", idt));
		for (Locale locale : locales) {
			setText(idt, locale, value);
		}
		return idt;
	}
}
