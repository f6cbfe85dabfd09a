/*
 * Part of the server stand-in (see StandInServer): the /servlet/Manager endpoint (users, groups and
 * rights), called by the client's ClientUSER. Each public method answers the client method of the
 * same name. Groups and users share one id space; a group may have a parent group, a user belongs
 * to the groups listed in its groups attribute. Rules are right elements (module, filter, level) of
 * a group or user, evaluated by Store.right. The file calls work in the stand-in's own directory
 * (Store.fileRoot).
 */
package server;

import be.belvino.users.RightConstants;
import be.belvino.util.Code;
import be.belvino.util.StringHelper;
import be.belvino.util.data.StringTriple;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;

@SuppressWarnings("unchecked")
public class ManagerService extends Service {

	/** The modules that have rights. */
	public String[] getModules() {
		final List<Element> modules = store.list("module");
		final String[] codes = new String[modules.size()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = modules.get(i).getAttributeValue("code");
		}
		return codes;
	}

	/** Sets the caller's password, sent encrypted; an empty one is refused. */
	public void changePasword(String password) {
		password = StringHelper.decrypt(password);
		if (password == null || password.length() == 0) {
			throw new IllegalArgumentException("changePasword: empty password refused");
		}
		user.setAttribute("password", password);
	}

	// ---- groups and users (Users tab, pickers) ----

	/** The group or user with this id; an unknown id is an error. */
	private Element holder(String id) {
		final Element holder = store.holder(id);
		if (holder == null) {
			throw new IllegalArgumentException("no such group or user: " + id);
		}
		return holder;
	}

	private Element group(String id) {
		final Element group = holder(id);
		if (Store.isUser(group)) {
			throw new IllegalArgumentException("not a group: " + id);
		}
		return group;
	}

	private Element user(String id) {
		final Element user = holder(id);
		if (!Store.isUser(user)) {
			throw new IllegalArgumentException("not a user: " + id);
		}
		return user;
	}

	/** A group's name; a user's record name, by default first and last name. */
	private static String name(Element holder) {
		if (!Store.isUser(holder)) {
			return holder.getAttributeValue("name");
		}
		final String name = holder.getAttributeValue("record", (holder.getAttributeValue("firstname", "") + " " + holder.getAttributeValue("lastname", "")).trim());
		return name.length() > 0 ? name : holder.getAttributeValue("login");
	}

	/** Sets an attribute, or removes it when the value is null or blank. */
	private static void set(Element e, String name, String value) {
		if (value == null || value.trim().length() == 0) {
			e.removeAttribute(name);
		} else {
			e.setAttribute(name, value);
		}
	}

	/** The groups, nested as category elements (id, name) under a groups root. */
	public Document getGroups() {
		return new Document(groups(new Element("groups"), ""));
	}

	private Element groups(Element parent, String id) {
		for (Element group : store.list("group")) {
			if (group.getAttributeValue("parent", "").equals(id)) {
				final String idg = group.getAttributeValue("id");
				parent.addContent(groups(new Element("category").setAttribute("id", idg).setAttribute("name", group.getAttributeValue("name")), idg));
			}
		}
		return parent;
	}

	/** The users of a group (of none for null), as (id, name, "U"); subgroups come with getGroups. */
	public ArrayList<StringTriple> getGroupMembers(String idg) {
		final ArrayList<StringTriple> members = new ArrayList<StringTriple>();
		for (Element user : store.list("user")) {
			final List<String> groups = Store.groupsOf(user);
			if (idg == null ? groups.isEmpty() : groups.contains(idg)) {
				members.add(new StringTriple(user.getAttributeValue("id"), name(user), "U"));
			}
		}
		return members;
	}

	/** The name of a group, or of a user. */
	public String getGroupName(String id) {
		return name(holder(id));
	}

	public String createGroup(String parent, String name) {
		final Element group = new Element("group").setAttribute("id", store.newId()).setAttribute("name", name);
		if (parent != null) {
			group.setAttribute("parent", group(parent).getAttributeValue("id"));
		}
		store.root.addContent(group);
		return group.getAttributeValue("id");
	}

	public void setGroupName(String id, String name) {
		group(id).setAttribute("name", name);
	}

	/** Deletes a user, or a group that has neither subgroups nor members (else false). */
	public boolean deleteGroup(String id) {
		final Element holder = holder(id);
		if (!Store.isUser(holder) && (!groups(new Element("g"), id).getChildren().isEmpty() || !getGroupMembers(id).isEmpty())) {
			return false;
		}
		return holder.detach() != null;
	}

	/** Deletes a group with its subgroups; its members stay, out of it. */
	public void destroyGroup(String id) {
		final Element group = group(id);
		for (Element sub : new ArrayList<Element>(store.list("group"))) {
			if (id.equals(sub.getAttributeValue("parent"))) {
				destroyGroup(sub.getAttributeValue("id"));
			}
		}
		for (Element user : store.list("user")) {
			removeFromGroup(id, user.getAttributeValue("id"));
		}
		group.detach();
	}

	/** {login, password (never sent: ""), first name, last name, mail, remarks, record name, locked}. */
	public String[] getUserInfo(String idu) {
		final Element user = user(idu);
		return new String[] { user.getAttributeValue("login"), "", user.getAttributeValue("firstname", ""), user.getAttributeValue("lastname", ""),
				user.getAttributeValue("mail", ""), user.getAttributeValue("info", ""), name(user), String.valueOf("true".equals(user.getAttributeValue("locked"))) };
	}

	/** The caller, as a user element without password and rules. */
	public Document getUserInfo() {
		final Element copy = new Element("user");
		for (Object a : user.getAttributes()) {
			if (!"password".equals(((Attribute) a).getName())) {
				copy.setAttribute((Attribute) ((Attribute) a).clone());
			}
		}
		return new Document(copy);
	}

	/**
	 * Changes user idu, or creates it in group idg when idu is null; answers its id. The login must be
	 * free; an empty password keeps the current one (a new user needs one); a blank record name
	 * means first and last name.
	 */
	public String setUserInfo(String idg, String idu, String login, String password, String first, String last, String mail, String info, String record) {
		Element user = idu == null ? null : user(idu);
		final Element other = store.find("user", "login", login == null ? "" : login.trim());
		if (login == null || login.trim().length() == 0 || other != null && other != user) {
			throw new IllegalArgumentException("login missing or already used: " + login);
		}
		if (user == null) {
			if (password == null || password.length() == 0) {
				throw new IllegalArgumentException("a new user needs a password");
			}
			user = new Element("user").setAttribute("id", store.newId());
			set(user, "groups", idg == null ? null : group(idg).getAttributeValue("id"));
			store.root.addContent(user);
		}
		user.setAttribute("login", login.trim());
		if (password != null && password.length() > 0) {
			user.setAttribute("password", password);
		}
		set(user, "firstname", first);
		set(user, "lastname", last);
		set(user, "mail", mail);
		set(user, "info", info);
		set(user, "record", record);
		return user.getAttributeValue("id");
	}

	public void setLocked(String idu, boolean locked) {
		user(idu).setAttribute("locked", String.valueOf(locked));
	}

	/** A copy of user idu (groups, rules, password) under another login; answers its id. */
	public String duplicateUser(String idu, String login) {
		final Element copy = (Element) user(idu).clone();
		if (login == null || login.trim().length() == 0 || store.find("user", "login", login.trim()) != null) {
			throw new IllegalArgumentException("login missing or already used: " + login);
		}
		copy.setAttribute("id", store.newId()).setAttribute("login", login.trim());
		store.root.addContent(copy);
		return copy.getAttributeValue("id");
	}

	public int countGroups(String idu) {
		return Store.groupsOf(user(idu)).size();
	}

	/** Adds a user to a group. */
	public void addToGroup(String idg, String idu) {
		final String id = group(idg).getAttributeValue("id");
		final List<String> groups = Store.groupsOf(user(idu));
		if (!groups.contains(id)) {
			groups.add(id);
			Store.setGroups(user(idu), groups);
		}
	}

	public void removeFromGroup(String idg, String idu) {
		final List<String> groups = Store.groupsOf(user(idu));
		if (groups.remove(idg)) {
			Store.setGroups(user(idu), groups);
		}
	}

	/** Groups (id, null, name) and users (id, login, name) whose name or login holds the text, ignoring case. */
	public ArrayList<String[]> findUserOrGroup(String text, boolean users, boolean groups) {
		final String t = text == null ? "" : text.toLowerCase();
		final ArrayList<String[]> found = new ArrayList<String[]>();
		for (Element e : new ArrayList<Element>(store.root.getChildren())) {
			final boolean user = "user".equals(e.getName());
			if ((user ? users : groups && "group".equals(e.getName()))
					&& (name(e).toLowerCase().contains(t) || user && e.getAttributeValue("login").toLowerCase().contains(t))) {
				found.add(new String[] { e.getAttributeValue("id"), user ? e.getAttributeValue("login") : null, name(e) });
			}
		}
		return found;
	}

	// ---- rules ----

	/**
	 * The rules of a group or user (idg, or else idu) and those it inherits from its groups, the
	 * farthest first: rows {holder id, module, filter, name of the scope, level}.
	 */
	public ArrayList<String[]> getRights(String idg, String idu) {
		final List<List<Element>> holders = store.holders(holder(idg != null ? idg : idu));
		final ArrayList<String[]> rules = new ArrayList<String[]>();
		for (int n = holders.size() - 1; n >= 0; n--) {
			for (Element holder : holders.get(n)) {
				for (Element rule : (List<Element>) holder.getChildren("right")) {
					final String module = rule.getAttributeValue("module"), filter = rule.getAttributeValue("filter", "");
					rules.add(new String[] { holder.getAttributeValue("id"), module, filter, scopeName(module, filter), rule.getAttributeValue("level") });
				}
			}
		}
		return rules;
	}

	/** Sets the rule of a group or user on a module scope ("" the module, C or D and an id); level 0 removes it. */
	public void setRight(String id, String module, String filter, int level) {
		final Element holder = holder(id);
		final String scope = filter == null ? "" : filter;
		for (Iterator<?> i = holder.getChildren("right").iterator(); i.hasNext();) {
			final Element rule = (Element) i.next();
			if (module.equals(rule.getAttributeValue("module")) && scope.equals(rule.getAttributeValue("filter", ""))) {
				if (level == 0) {
					i.remove();
				} else {
					rule.setAttribute("level", String.valueOf(level));
				}
				return;
			}
		}
		if (level != 0) {
			final Element rule = new Element("right").setAttribute("module", module).setAttribute("level", String.valueOf(level));
			set(rule, "filter", scope);
			holder.addContent(rule);
		}
	}

	/** The name of a rule's category (C) or document (D): a group or user for USER, else from the module's tree when it has one. */
	private String scopeName(String module, String filter) {
		if (filter.length() < 2) {
			return "";
		}
		final String id = filter.substring(1);
		if ("USER".equals(module)) {
			return store.holder(id) == null ? "" : name(store.holder(id));
		}
		final Element e = find(module, filter.charAt(0) == 'C' ? "category" : "document", id);
		return e == null ? "" : e.getAttributeValue("name");
	}

	// ---- categories and documents of a module, for rules on them (DialogRight, DialogPickCat, DialogPickDoc) ----

	/**
	 * The element of a module with this name and id in its tree: category and document elements
	 * nested under the module's element. XML and MM keep theirs at their own endpoints (attributes
	 * categories and documents of their module element).
	 */
	private Element find(String module, String name, String id) {
		final Element m = store.find("module", "code", module);
		for (Iterator<?> i = m == null ? null : m.getDescendants(new ElementFilter(name)); i != null && i.hasNext();) {
			final Element e = (Element) i.next();
			if (e.getAttributeValue("id", "").equals(id)) {
				return e;
			}
		}
		return null;
	}

	private boolean has(String module, String name, String attribute) {
		final Element m = store.find("module", "code", module);
		return m != null && ("true".equals(m.getAttributeValue(attribute)) || m.getDescendants(new ElementFilter(name)).hasNext());
	}

	public boolean hasCategories(String module) {
		return "USER".equals(module) ? !store.list("group").isEmpty() : has(module, "category", "categories");
	}

	public boolean hasDocuments(String module) {
		return "USER".equals(module) ? !store.list("user").isEmpty() : has(module, "document", "documents");
	}

	/** The category tree of a module as nested category elements (id, name); the groups for USER. */
	public Document getCategories(String module) {
		if ("USER".equals(module)) {
			return getGroups();
		}
		final Element m = store.find("module", "code", module);
		return new Document(categories(m == null ? new Element("none") : m, new Element("categories")));
	}

	private static Element categories(Element from, Element to) {
		for (Element c : (List<Element>) from.getChildren("category")) {
			to.addContent(categories(c, new Element("category").setAttribute("id", c.getAttributeValue("id")).setAttribute("name", c.getAttributeValue("name"))));
		}
		return to;
	}

	/** The documents of a category (the users of a group for USER). */
	public ArrayList<Code> listDocuments(String module, String idc) {
		final ArrayList<Code> documents = new ArrayList<Code>();
		if ("USER".equals(module)) {
			for (StringTriple member : getGroupMembers(idc)) {
				documents.add(new Code(member.s1, member.s2));
			}
		} else if (find(module, "category", idc) != null) {
			for (Element d : (List<Element>) find(module, "category", idc).getChildren("document")) {
				documents.add(new Code(d.getAttributeValue("id"), d.getAttributeValue("name")));
			}
		}
		return documents;
	}

	/** The ids of the categories holding a document (the groups of a user for USER). */
	public ArrayList<String> getContainingCategories(String module, String id) {
		if ("USER".equals(module)) {
			return new ArrayList<String>(Store.groupsOf(user(id)));
		}
		final ArrayList<String> categories = new ArrayList<String>();
		final Element m = store.find("module", "code", module);
		for (Iterator<?> i = m == null ? null : m.getDescendants(new ElementFilter("document")); i != null && i.hasNext();) {
			final Element d = (Element) i.next();
			if (id.equals(d.getAttributeValue("id"))) {
				categories.add(d.getParentElement().getAttributeValue("id"));
			}
		}
		return categories;
	}

	// ---- named locks (Connections tab) ----

	/** Takes a named lock for a login (the caller's for null): false when another login holds it. */
	public boolean getLock(String name, String login) {
		final String holder = login == null ? user.getAttributeValue("login") : login;
		final String[] lock = store.namedLocks.get(name);
		if (lock == null) {
			store.namedLocks.put(name, new String[] { holder, Long.toString(System.currentTimeMillis()) });
		}
		return lock == null || lock[0].equals(holder);
	}

	public String getLockLogin(String name) {
		final String[] lock = store.namedLocks.get(name);
		return lock == null ? null : lock[0];
	}

	public boolean releaseLock(String name) {
		return store.namedLocks.remove(name) != null;
	}

	/** The named locks by holder: user elements (login) with lock elements (id, name, start). */
	public Document listLocks() {
		final Map<String, Element> users = new LinkedHashMap<String, Element>();
		for (Map.Entry<String, String[]> lock : store.namedLocks.entrySet()) {
			users.computeIfAbsent(lock.getValue()[0], login -> new Element("user").setAttribute("login", login)).addContent(
					new Element("lock").setAttribute("id", lock.getKey()).setAttribute("name", lock.getKey()).setAttribute("start", lock.getValue()[1]));
		}
		return new Document(new Element("locks").setContent(new ArrayList<Element>(users.values())));
	}

	// ---- files (Files tab): paths such as "/" or "/docs/a.txt" in the stand-in's own directory ----

	private File file(String path) throws IOException {
		final File root = store.fileRoot().getCanonicalFile();
		final File file = new File(root, path == null ? "" : path).getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath())) {
			throw new IllegalArgumentException("outside the file manager's directory: " + path);
		}
		return file;
	}

	/** A directory's entries, by name: directory elements (modified) and file elements (length, modified), each holding its name. */
	public Document listFiles(String path) throws IOException {
		final File[] files = file(path).listFiles();
		if (files == null) {
			throw new FileNotFoundException("no such directory: " + path);
		}
		Arrays.sort(files);
		final Element root = new Element("files");
		for (File f : files) {
			final Element e = new Element(f.isDirectory() ? "directory" : "file").setText(f.getName()).setAttribute("modified", Long.toString(f.lastModified()));
			root.addContent(f.isDirectory() ? e : e.setAttribute("length", Long.toString(f.length())));
		}
		return new Document(root);
	}

	public File loadFile(String path) throws IOException {
		final File file = file(path);
		if (!file.isFile()) {
			throw new FileNotFoundException("no such file: " + path);
		}
		return file;
	}

	/** Writes a file; null deletes the file or empty directory. */
	public void saveFile(String path, File data) throws IOException {
		final File file = file(path);
		if (data != null) {
			file.getParentFile().mkdirs();
			Files.copy(data.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else if (file.equals(store.fileRoot().getCanonicalFile()) || !file.delete()) {
			throw new IOException("cannot delete (missing, or a directory not empty): " + path);
		}
	}

	public void createDirectory(String path) throws IOException {
		final File file = file(path);
		if (!file.isDirectory() && !file.mkdirs()) {
			throw new IOException("cannot create the directory " + path);
		}
	}

	public void createFile(String path) throws IOException {
		if (!file(path).createNewFile()) {
			throw new IOException("already exists: " + path);
		}
	}

	public void renameFile(String from, String to) throws IOException {
		final File target = file(to);
		if (target.exists() || !file(from).renameTo(target)) {
			throw new IOException("cannot rename " + from + " to " + to);
		}
	}

	// ---- rights on a category of the documents tab (DialogRightsOnCategory) ----

	/**
	 * The XML rules of the groups and users whose name holds the filter ('*': any text), set on a category or, when
	 * inherited, on one of its ancestors: rows {holder id, level (beyond ±256: not inherited), name,
	 * "U" or "G", id of the rule's category}.
	 */
	public ArrayList<String[]> getRightsOnXMLCategory(int idc, String filter) {
		final Element category = store.category(idc);
		if (category == null) {
			throw new IllegalArgumentException("no category " + idc);
		}
		final List<String> scopes = Arrays.asList(store.scopes(null, category));
		final java.util.regex.Pattern text = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(filter == null ? "" : filter.trim()).replace("*", "\\E.*\\Q"),
			java.util.regex.Pattern.CASE_INSENSITIVE);
		final ArrayList<String[]> rows = new ArrayList<String[]>();
		for (Element holder : (List<Element>) store.root.getChildren()) {
			if (!holder.getName().equals("group") && !Store.isUser(holder) || !text.matcher(name(holder)).find()) {
				continue;
			}
			for (Element rule : (List<Element>) holder.getChildren("right")) {
				final String scope = rule.getAttributeValue("filter", "");
				final int level = Integer.parseInt(rule.getAttributeValue("level"));
				if ("XML".equals(rule.getAttributeValue("module")) && scopes.contains(scope) && (Math.abs(level) <= RightConstants.NOT_INHERITED || scope.equals("C" + idc))) {
					rows.add(new String[] {holder.getAttributeValue("id"), String.valueOf(level), name(holder), Store.isUser(holder) ? "U" : "G", scope.substring(1)});
				}
			}
		}
		return rows;
	}

	/** The level that a group or user has on a category of a module (XML: of the documents tab), its rules and its groups' counted. */
	public int getRightOnCategory(String id, String module, String idc, boolean xml) {
		final Element category = store.category(StringHelper.parseInt(idc, -1));
		return store.right(holder(id), module, "XML".equals(module) && category != null ? store.scopes(null, category) : new String[] {"C" + idc});
	}
}
