/*
 * Part of the server stand-in (see StandInServer): the /servlet/XDB endpoint, called by the
 * client's ClientXML. Each public method answers the client method of the same name.
 */
package server;

import be.belvino.remote.StateConstants;
import be.belvino.translate.TranslateHelper;
import be.belvino.users.RightConstants;
import be.belvino.util.FormItem;
import be.belvino.util.Item;
import be.belvino.util.MetaHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.data.MapObjectInt;
import be.belvino.util.data.SetInt;
import be.belvino.util.data.StringPair;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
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
			if (session == null && !toLogin && store.ejected.contains(uid)) {
				throw new SecurityException("session ended by an administrator");
			}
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

	/** The ids of the caller's groups, with the groups they inherit from. */
	public HashSet<String> getAllGroups() {
		final HashSet<String> groups = new HashSet<String>();
		for (List<Element> level : store.holders(user)) {
			for (Element group : level) {
				groups.add(group.getAttributeValue("id"));
			}
		}
		groups.remove(user.getAttributeValue("id"));
		return groups;
	}

	// -------------------- documents tab (XML module): the category tree --------------------
	// Categories are nested category elements under the one with id 0, whose children are the top
	// of the tree; a category holds id, name, alias, state, color, tags, pos, modif, document (its
	// default document) and meta children. State bits: 1 hidden, 2 locked, 4 sort by name, 8 sort
	// by position, 16/32/64/128 allow documents/links/categories/folders, 256 own rules.

	/** The whole tree, or null when it has not changed since that date (-1: always the tree). */
	public Document getCategoriesIfModifiedSince(long date) {
		if (date >= 0 && date >= StringHelper.parseLong(store.categories().getAttributeValue("lastModified"), 0)) {
			return null;
		}
		return getCategories();
	}

	public Document getCategories() {
		return new Document(tree(store.categories(), true));
	}

	/** A category and its sub-tree. */
	public Document getCategories(int id) throws Exception {
		return new Document(tree(category(id), true));
	}

	public String getCategoryName(int id) {
		final Element category = store.category(id);
		return category == null ? null : category.getAttributeValue("name");
	}

	public int getCategoryForAlias(String alias) {
		final Element category = categoryForAlias(alias);
		return category == null ? -1 : Integer.parseInt(category.getAttributeValue("id"));
	}

	/** The ancestors of a category, from the root (or from the given category) down to its parent. */
	public int[] findPathForCategory(String root, int id) throws Exception {
		final List<Integer> path = path(category(id), root == null ? null : categoryForAlias(root));
		if (path == null) {
			return null;
		}
		path.remove(path.size() - 1);
		return toArray(path);
	}

	/** The path from the given category (or the root) down to a category of the document, both included. */
	public int[] findPathForDocument(String start, int idd) throws Exception {
		final Element from = start == null ? null : categoryForAlias(start);
		for (int idc : store.categoriesOf(document(idd))) {
			final List<Integer> path = path(store.category(idc), from);
			if (path != null) {
				return toArray(path);
			}
		}
		return null;
	}

	public boolean hasRightOnCategory(int idc, int right) {
		return store.category(idc) != null && store.right(user, "XML", store.scopes(null, store.category(idc))) >= right;
	}

	/** A category as the tree sends it: its own attributes, the metas encoded, the sub-categories if deep. */
	@SuppressWarnings("unchecked")
	private Element tree(Element category, boolean deep) {
		final Element e = new Element("category");
		for (Attribute a : (List<Attribute>) category.getAttributes()) {
			if (!a.getName().equals("document")) {
				e.setAttribute(a.getName(), a.getValue());
			}
		}
		final Map<String, String> metas = Store.metas(category);
		if (!metas.isEmpty()) {
			e.setAttribute("meta", StringHelper.encodeToString(metas));
		}
		boolean folders = false;
		for (Element d : store.list("document")) {
			folders |= d.getAttribute("folder") != null && d.getAttribute("deleted") == null && store.categoriesOf(d).contains(id(category));
		}
		e.setAttribute("hasFolder", folders ? "1" : "0");
		if (deep) {
			for (Element child : siblings(category)) {
				if (hasRightOnCategory(id(child), RightConstants.READ)) {
					e.addContent(tree(child, true));
				}
			}
		}
		return e;
	}

	private Element category(int id) throws Exception {
		final Element category = store.category(id);
		if (category == null) {
			throw new Exception("no category " + id);
		}
		return category;
	}

	/** A category by its alias or its id written as text, or null. */
	private Element categoryForAlias(String alias) {
		final Element category = store.category(StringHelper.parseInt(alias, -1));
		if (category != null) {
			return category;
		}
		final Element root = store.categories();
		for (Object o : descendants(root, "category")) {
			if (alias.equals(((Element) o).getAttributeValue("alias"))) {
				return (Element) o;
			}
		}
		return null;
	}

	/** The ids from an ancestor (null: the root) down to a category, both included; null if it is not below. */
	private static List<Integer> path(Element category, Element from) {
		final List<Integer> path = new ArrayList<Integer>();
		for (Element e = category; e != null && e.getName().equals("category"); e = e.getParentElement()) {
			path.add(0, id(e));
			if (e == from) {
				return path;
			}
		}
		return from == null && category != null ? path : null;
	}

	/** The elements below one, with this name (null: any), as a list. */
	private static List<Element> descendants(Element e, String name) {
		final List<Element> list = new ArrayList<Element>();
		for (java.util.Iterator<?> i = e.getDescendants(name == null ? new ElementFilter() : new ElementFilter(name)); i.hasNext();) {
			list.add((Element) i.next());
		}
		return list;
	}

	private static int id(Element e) {
		return Integer.parseInt(e.getAttributeValue("id"));
	}

	private static int[] toArray(List<Integer> list) {
		final int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	// -------------------- documents tab: listing and search --------------------
	// A listing is <list lastModified modif><labels id search?><label type name tag width multi
	// editable special/>…<search name tag advanced values/>…</labels><content>, then the sub-categories
	// and the documents (document, shortcut for a link, deleted in the trash, id -2) with one
	// attribute per column. The columns come from the metas COLUMNS:n and SEARCH_FIELDS:n of the
	// category or its nearest ancestor that has them.

	private static final String[][] DEFAULT_COLUMNS = {
		{"String", "TYPE", "100"}, {"String", "NAME", "260"}, {"String", "AUTHOR", "90"}, {"Date", "DATE", "90"}, {"int", "ID", "60"},
	};
	private static final String[][] DEFAULT_FIELDS = {
		{"CONTENT", null}, {"TAG", "true"}, {"AUTHOR", "true"}, {"DATE", "true"}, {"ID", "true"},
	};

	/** Plain XML when finalized (as the tree expands a node), else gzipped (as the table reads it). */
	public void listDocumentsAsStream(OutputStream out, int idc, boolean finalized) throws Exception {
		final Document list = listDocuments(idc);
		if (finalized) {
			new XMLOutputter().output(list, out);
		} else {
			StandInServer.gzip(out, list);
		}
	}

	public Document listDocuments(int idc) throws Exception {
		return listing(idc, null);
	}

	public void searchDocumentsAsStream(OutputStream out, int idc, Map<String, ?> criteria) throws Exception {
		StandInServer.gzip(out, listing(idc, criteria));
	}

	public Document searchDocuments(int idc, Map<String, ?> criteria) throws Exception {
		return listing(idc, criteria);
	}

	/** The index fields: one "/root/element/#" or "/root/element/@attribute" per value found in the documents. */
	public Collection<String> getSearchFields(boolean all) {
		final Set<String> fields = new TreeSet<String>();
		for (Element d : store.list("document")) {
			final Element content = store.content(d, -1);
			if (content != null) {
				fields(content, "", fields);
			}
		}
		return new ArrayList<String>(fields);
	}

	/** The authors of the versions of the documents, and of the media files. */
	public List<String> getAllAuthors() {
		final Set<String> authors = new TreeSet<String>();
		for (Element d : store.list("document")) {
			for (Object v : d.getChildren("version")) {
				authors.add(((Element) v).getAttributeValue("author"));
			}
		}
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter("file")); i.hasNext();) {
			authors.add(((Element) i.next()).getAttributeValue("author", ""));
		}
		authors.remove("");
		return new ArrayList<String>(authors);
	}

	private Document listing(int idc, Map<String, ?> criteria) throws Exception {
		final Element root = store.categories();
		final Element category = idc == -2 ? null : category(Math.max(idc, 0));
		if (category != null && !hasRightOnCategory(id(category), RightConstants.READ)) {
			throw new Exception("#RIGHT");
		}
		final Element list = new Element("list").setAttribute("lastModified", root.getAttributeValue("lastModified", "0"))
			.setAttribute("modif", (category == null ? root : category).getAttributeValue("modif", "0"));
		final Element labels = labels(idc, category);
		list.addContent(labels);
		final Element content = new Element("content");
		list.addContent(content);
		final List<Integer> ids = new ArrayList<Integer>();
		if (category != null && criteria == null) {
			for (Element o : siblings(category)) {
				if (hasRightOnCategory(id(o), RightConstants.READ)) {
					content.addContent(tree(o, false));
				}
			}
		}
		if (category != null) {
			ids.add(id(category));
			if (criteria != null && !"false".equals(criteria.get("SUB_CATEGORIES"))) {
				for (Object o : descendants(category, "category")) {
					if (hasRightOnCategory(id((Element) o), RightConstants.READ)) {
						ids.add(id((Element) o));
					}
				}
			}
		}
		final Set<Integer> done = new TreeSet<Integer>();
		for (int i : ids) {
			int num = 0;
			for (Element d : store.list("document")) {
				final List<Integer> categories = store.categoriesOf(d);
				if (d.getAttribute("deleted") != null || !categories.contains(i)) {
					continue;
				}
				num++;
				if ((criteria == null || matches(d, criteria)) && done.add(id(d))) {
					content.addContent(item(categories.get(0) == i || criteria != null && ids.contains(categories.get(0)) ? "document" : "shortcut", d, i, num, labels));
				}
			}
		}
		if (idc == -2) {
			for (Element d : store.list("document")) {
				if (d.getAttribute("deleted") != null && (criteria == null || matches(d, criteria))) {
					content.addContent(item("deleted", d, -2, 0, labels));
				}
			}
		}
		return new Document(list);
	}

	/** The columns and search fields of a category, from its metas or its nearest ancestor's. */
	private Element labels(int idc, Element category) {
		final Element labels = new Element("labels").setAttribute("id", String.valueOf(idc));
		if (category != null && "always".equals(Store.metas(category).get("SEARCH"))) {
			labels.setAttribute("search", "always");
		}
		Map<String, String> columns = null;
		Map<String, String> fields = null;
		for (Element e = category; e != null && e.getName().equals("category"); e = e.getParentElement()) {
			final Map<String, String> metas = Store.metas(e);
			if (columns == null && metas.containsKey("COLUMNS:0")) {
				columns = metas;
			}
			if (fields == null && metas.containsKey("SEARCH_FIELDS:0")) {
				fields = metas;
			}
		}
		if (columns == null) {
			for (String[] c : DEFAULT_COLUMNS) {
				labels.addContent(new Element("label").setAttribute("type", c[0]).setAttribute("name", c[1]).setAttribute("tag", c[1]).setAttribute("width", c[2]));
			}
		} else {
			for (int i = 0; columns.containsKey("COLUMNS:" + i); i++) {
				final Element label = new Element("label");
				for (Map.Entry<String, String> e : StringHelper.decodeToMap(columns.get("COLUMNS:" + i), null, '\\').entrySet()) {
					label.setAttribute(e.getKey(), e.getValue());
				}
				if (label.getAttributeValue("tag", "").startsWith("/")) {
					label.setAttribute("special", "true");
				}
				labels.addContent(label);
			}
		}
		if (fields == null) {
			for (String[] f : DEFAULT_FIELDS) {
				final Element search = new Element("search").setAttribute("name", f[0]).setAttribute("tag", f[0]);
				labels.addContent(f[1] == null ? search : search.setAttribute("advanced", f[1]));
			}
		} else {
			for (int i = 0; fields.containsKey("SEARCH_FIELDS:" + i); i++) {
				final Element search = new Element("search");
				for (Map.Entry<String, String> e : StringHelper.decodeToMap(fields.get("SEARCH_FIELDS:" + i), null, '\\').entrySet()) {
					search.setAttribute(e.getKey(), e.getValue());
				}
				labels.addContent(search);
			}
		}
		return labels;
	}

	/** One row of a listing: the document's own attributes and one attribute per column. */
	private Element item(String name, Element d, int idc, int num, Element labels) {
		final Element e = new Element(name).setAttribute("ID", d.getAttributeValue("id")).setAttribute("NAME", d.getAttributeValue("name"))
			.setAttribute("TYPE", type(d));
		for (Object o : labels.getChildren("label")) {
			final Element label = (Element) o;
			final String value = value(d, idc, num, label.getAttributeValue("tag", label.getAttributeValue("name")));
			if (value != null && !label.getAttributeValue("name").matches("ID|NAME|TYPE")) {
				e.setAttribute(label.getAttributeValue("name"), value);
			}
		}
		final String alias = d.getAttributeValue("alias");
		if (alias != null) {
			e.setAttribute("alias", alias);
		}
		for (Object v : d.getChildren("version")) {
			if (((Element) v).getAttribute("frozen") != null) {
				e.setAttribute("selected", "1");
			}
		}
		final String template = Store.metas(d).get("TEMPLATE_STATUS");
		e.setAttribute("TEMPLATE", template == null ? "0" : template);
		if (d.getAttribute("folder") != null) {
			e.setAttribute("folder", d.getAttributeValue("folder"));
			e.setAttribute("in", "true");
		}
		if (name.equals("deleted")) {
			final int from = store.categoriesOf(d).isEmpty() ? 0 : store.categoriesOf(d).get(0);
			e.setAttribute("FROM", String.valueOf(from));
			e.setAttribute("PATH", pathName(from));
		}
		e.setAttribute("modif", value(d, idc, num, "DATE"));
		return e;
	}

	/** A column's value for a document: a built-in name, "/root/element/#" or "…/@attribute", or a meta. */
	private String value(Element d, int idc, int num, String tag) {
		final List<?> versions = d.getChildren("version");
		switch (tag) {
		case "TYPE":
		case "TAG":
			return type(d);
		case "NAME":
			return d.getAttributeValue("name");
		case "ID":
			return d.getAttributeValue("id");
		case "AUTHOR":
			return versions.isEmpty() ? null : ((Element) versions.get(versions.size() - 1)).getAttributeValue("author");
		case "DATE":
			return versions.isEmpty() ? null : ((Element) versions.get(versions.size() - 1)).getAttributeValue("date");
		case "CREATED":
			return versions.isEmpty() ? null : ((Element) versions.get(0)).getAttributeValue("date");
		case "NUM":
			return String.valueOf(num);
		case "PATH":
			return pathName(store.categoriesOf(d).isEmpty() ? 0 : store.categoriesOf(d).get(0));
		case "DEFAULT":
			final Element category = store.category(idc);
			return String.valueOf(category != null && d.getAttributeValue("id").equals(category.getAttributeValue("document")));
		default:
			if (!tag.startsWith("/")) {
				return Store.metas(d).get(tag);
			}
			Element e = store.content(d, -1);
			final String[] path = tag.substring(1).split("/");
			if (e == null || !e.getName().equals(path[0])) {
				return null;
			}
			for (int i = 1; i < path.length && e != null; i++) {
				if (path[i].equals("#")) {
					break;
				} else if (path[i].startsWith("@")) {
					return e.getAttributeValue(path[i].substring(1));
				}
				e = e.getChild(path[i]);
			}
			return e == null ? null : e.getValue().trim();
		}
	}

	/** True when a document meets every criterion of a search. */
	private boolean matches(Element d, Map<String, ?> criteria) {
		for (Map.Entry<String, ?> c : criteria.entrySet()) {
			final String key = c.getKey();
			if (key.equals("SUB_CATEGORIES") || c.getValue() == null) {
				continue;
			}
			if (c.getValue() instanceof StringPair) {
				final StringPair range = (StringPair) c.getValue();
				final long date = StringHelper.parseLong(value(d, -1, 0, key.endsWith("@ms") ? key : key.equals("CREATED") ? "CREATED" : "DATE"), -1);
				if (range.s1 != null && date < Long.parseLong(range.s1) || range.s2 != null && date > Long.parseLong(range.s2)) {
					return false;
				}
				continue;
			}
			final String wanted = c.getValue().toString().trim().toLowerCase(Locale.ROOT);
			final String value;
			if (key.equals("CONTENT")) {
				final Element content = store.content(d, -1);
				value = d.getAttributeValue("name") + ' ' + (content == null ? "" : content.getValue());
			} else {
				value = value(d, -1, 0, key);
			}
			if (value == null) {
				return false;
			}
			final String text = value.toLowerCase(Locale.ROOT);
			if (key.matches("TAG|TYPE|AUTHOR|ID") ? !java.util.Arrays.asList(wanted.split("\\s+")).contains(text) : !containsAll(text, wanted)) {
				return false;
			}
		}
		return true;
	}

	private static boolean containsAll(String text, String words) {
		for (String word : words.split("\\s+")) {
			if (!text.contains(word.replace("*", ""))) {
				return false;
			}
		}
		return true;
	}

	private static void fields(Element e, String parent, Set<String> fields) {
		final String path = parent + '/' + e.getName();
		for (Object a : e.getAttributes()) {
			fields.add(path + "/@" + ((Attribute) a).getName());
		}
		if (e.getTextTrim().length() > 0) {
			fields.add(path + "/#");
		}
		for (Object child : e.getChildren()) {
			fields(((Element) child), path, fields);
		}
	}

	/** The names of a category and its ancestors, as "/Site/News". */
	private String pathName(int idc) {
		final StringBuilder sb = new StringBuilder();
		for (Element e = store.category(idc); e != null && e.getName().equals("category") && id(e) != 0; e = e.getParentElement()) {
			sb.insert(0, '/' + e.getAttributeValue("name"));
		}
		return sb.toString();
	}

	/** Plain GETs of the lists: document types (DocTypes), index fields (IndexFieldsWithRegex). */
	@Override
	protected void plain(HttpExchange exchange) throws IOException {
		final Map<String, String> query = new HashMap<String, String>();
		final String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			final int i = pair.indexOf('=');
			query.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		if ("POST".equals(exchange.getRequestMethod())) {
			sanitize(exchange);
			return;
		}
		final String list = "LIST".equals(query.get("T")) ? query.get("CLASS") : null;
		if (list == null || !list.endsWith(".DocTypes") && !list.endsWith(".IndexFieldsWithRegex")) {
			super.plain(exchange);
			return;
		}
		final Element r = new Element("r");
		synchronized (store) {
			if (list.endsWith(".DocTypes")) {
				for (String type : getAllDocumentTypes()) {
					r.addContent(new Element("item").setAttribute("code", type).setText(type));
				}
			} else {
				final Pattern regex = Pattern.compile(query.getOrDefault("regex", ".*"));
				for (String field : getSearchFields(true)) {
					if (regex.matcher(field).find()) {
						r.addContent(new Element("item").setText(field));
					}
				}
			}
		}
		final byte[] bytes = new XMLOutputter().outputString(new Document(r)).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	// -------------------- documents tab: documents and their versions --------------------
	// A document: <document id name categories="main link…" alias? deleted? folder?> with meta
	// children and version children <version id author date frozen?> holding the content.

	/** A version of a document (-1: the last), locked for the caller if asked. */
	public Document getDocument(int id, int version, boolean lock) throws Exception {
		if (id >= ReportingService.MAPPED) {
			return ReportingService.getRow(store, id);
		}
		final Element content = store.content(document(id), version);
		if (content == null) {
			return null;
		}
		if (lock) {
			checkLock(id);
			store.locks.put(id, new String[] {uid, user.getAttributeValue("login"), String.valueOf(System.currentTimeMillis())});
		}
		return new Document((Element) content.clone());
	}

	public void unlock(int id) {
		final String[] lock = store.locks.get(id);
		if (lock != null && lock[0].equals(uid)) {
			store.locks.remove(id);
		}
	}

	public String getDocumentName(int id) throws Exception {
		if (id >= ReportingService.MAPPED) {
			return ReportingService.getRowName(store, id);
		}
		return document(id).getAttributeValue("name");
	}

	public String getDocumentType(int id) throws Exception {
		if (id >= ReportingService.MAPPED) {
			return ReportingService.mapping(store, id).getAttributeValue("tag");
		}
		return type(document(id));
	}

	public String[] getDocumentTypes(int[] ids) throws Exception {
		final String[] types = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			final Element d = store.document(ids[i]);
			types[i] = d == null ? null : type(d);
		}
		return types;
	}

	public long getLastModified(int id) throws Exception {
		return StringHelper.parseLong(value(document(id), -1, 0, "DATE"), 0);
	}

	public int getLastVersionID(int id) throws Exception {
		final Element version = store.version(document(id), -1);
		return version == null ? -1 : id(version);
	}

	public int getMainCategory(int id) throws Exception {
		final List<Integer> categories = store.categoriesOf(document(id));
		return categories.isEmpty() ? -1 : categories.get(0);
	}

	/** The document's categories, the main one first, each named by its path. */
	public ArrayList<Item> getCategoryNames(int id) throws Exception {
		final ArrayList<Item> names = new ArrayList<Item>();
		for (int idc : store.categoriesOf(document(id))) {
			names.add(new Item(idc, pathName(idc)));
		}
		return names;
	}

	/** A new document, named, in a category; answers its id. */
	public int addDocument(String name, Document doc, int parent) throws Exception {
		for (Element mapping : store.list("mapping")) {
			if (String.valueOf(parent).equals(mapping.getAttributeValue("category")) && doc.getRootElement().getName().equals(mapping.getAttributeValue("tag"))) {
				return ReportingService.insertRow(store, mapping, name, doc);
			}
		}
		final Element category = category(parent);
		if (store.right(user, "XML") < RightConstants.WRITE) {
			throw new Exception("#RIGHT");
		}
		final int id = store.nextId("document");
		final Element d = new Element("document").setAttribute("id", String.valueOf(id)).setAttribute("name", name).setAttribute("categories", category.getAttributeValue("id"));
		store.root.addContent(d);
		addVersion(d, doc.getRootElement());
		return id;
	}

	/** Saves a new version under a (new) name. */
	public boolean updateDocument(int id, String name, Document doc) throws Exception {
		if (id >= ReportingService.MAPPED) {
			ReportingService.updateRow(store, id, name, doc);
			return true;
		}
		final Element d = editable(id);
		if (name != null && name.trim().length() > 0) {
			d.setAttribute("name", name.trim());
		}
		addVersion(d, doc.getRootElement());
		return true;
	}

	public void updateDocument(int id, Document doc) throws Exception {
		updateDocument(id, null, doc);
	}

	/** Renames; true if the name changed. */
	public boolean updateDocument(int id, String name) throws Exception {
		final Element d = editable(id);
		if (name == null || name.trim().length() == 0 || name.trim().equals(d.getAttributeValue("name"))) {
			return false;
		}
		d.setAttribute("name", name.trim());
		return true;
	}

	/** To the trash: the document keeps its categories, to be restored there. */
	public void deleteDocument(int id) throws Exception {
		if (id >= ReportingService.MAPPED) {
			ReportingService.deleteRow(store, id);
			return;
		}
		editable(id).setAttribute("deleted", String.valueOf(System.currentTimeMillis()));
		store.locks.remove(id);
	}

	/** Removes a document for good, with the references the categories hold to it. */
	public void destroyDocument(int id) throws Exception {
		if (id >= ReportingService.MAPPED) {
			ReportingService.deleteRow(store, id);
			return;
		}
		final Element d = editable(id);
		d.detach();
		store.locks.remove(id);
		if (d.getAttribute("folder") != null && store.category(Integer.parseInt(d.getAttributeValue("folder"))) != null) {
			destroy(store.category(Integer.parseInt(d.getAttributeValue("folder"))));
		}
		for (Object o : descendants(store.categories(), "category")) {
			if (d.getAttributeValue("id").equals(((Element) o).getAttributeValue("document"))) {
				((Element) o).removeAttribute("document");
			}
		}
	}

	/** Out of the trash, back into its categories that still exist; false if none is left. */
	public boolean undeleteDocument(int id) throws Exception {
		final Element d = document(id);
		final List<Integer> categories = store.categoriesOf(d);
		categories.removeIf(idc -> store.category(idc) == null);
		if (d.getAttribute("deleted") == null || categories.isEmpty()) {
			return false;
		}
		d.removeAttribute("deleted");
		setCategories(d, categories);
		return true;
	}

	/** Makes a category the main one of a document (a move); true if it changed. */
	public boolean setCategory(int idd, int idc) throws Exception {
		final Element d = editable(idd);
		category(idc);
		final List<Integer> categories = store.categoriesOf(d);
		if (!categories.isEmpty() && categories.get(0) == idc) {
			return false;
		}
		categories.remove(Integer.valueOf(idc));
		if (categories.isEmpty()) {
			categories.add(idc);
		} else {
			categories.set(0, idc);
		}
		setCategories(d, categories);
		return true;
	}

	/** Links a document into one more category; false if it was there. */
	public boolean addLink(int idd, int idc) throws Exception {
		final Element d = editable(idd);
		category(idc);
		final List<Integer> categories = store.categoriesOf(d);
		if (categories.contains(idc)) {
			return false;
		}
		categories.add(idc);
		setCategories(d, categories);
		return true;
	}

	/** Takes a document out of a category; its last category is kept unless toDelete, which trashes it. */
	public void removeLink(int idd, int idc, boolean toDelete) throws Exception {
		final Element d = editable(idd);
		final List<Integer> categories = store.categoriesOf(d);
		if (categories.size() > 1) {
			categories.remove(Integer.valueOf(idc));
			setCategories(d, categories);
		} else if (toDelete && categories.contains(idc)) {
			deleteDocument(idd);
		}
	}

	/** The versions, oldest first: id, author, date (ms), name, "1" when frozen. */
	public ArrayList<String[]> getVersions(int id) throws Exception {
		final ArrayList<String[]> list = new ArrayList<String[]>();
		final Element d = document(id);
		for (Object o : d.getChildren("version")) {
			final Element v = (Element) o;
			list.add(new String[] {v.getAttributeValue("id"), v.getAttributeValue("author"), v.getAttributeValue("date"), d.getAttributeValue("name"), v.getAttribute("frozen") == null ? null : "1"});
		}
		return list;
	}

	/** Freezes one version (-1: the last), the one shown by the site. */
	public void freezeDocument(int id, int version) throws Exception {
		final Element d = editable(id);
		final Element v = store.version(d, version);
		if (v == null) {
			throw new Exception("no version " + version + " of document " + id);
		}
		unfreezeDocument(id);
		v.setAttribute("frozen", "true");
	}

	public void unfreezeDocument(int id) throws Exception {
		for (Object o : editable(id).getChildren("version")) {
			((Element) o).removeAttribute("frozen");
		}
	}

	/** Merges two versions into the one kept: the other one is dropped, its freeze passes on. */
	public void mergeVersions(int id, int version, int keep) throws Exception {
		final Element d = editable(id);
		final Element dropped = store.version(d, version);
		final Element kept = store.version(d, keep);
		if (dropped == null || kept == null || dropped == kept) {
			throw new Exception("cannot merge versions " + version + " and " + keep + " of document " + id);
		}
		if (dropped.getAttribute("frozen") != null) {
			kept.setAttribute("frozen", "true");
		}
		dropped.detach();
	}

	/** Keeps only the last version and the frozen one. */
	public void compact(int id) throws Exception {
		final Element d = editable(id);
		final Element last = store.version(d, -1);
		for (Object o : new ArrayList<Object>(d.getChildren("version"))) {
			if (o != last && ((Element) o).getAttribute("frozen") == null) {
				((Element) o).detach();
			}
		}
	}

	/** The last version where each element carries _version_, the version it was last changed in. */
	public Document getLastDocumentWithVersion(int id) throws Exception {
		final Element d = document(id);
		final Element content = (Element) store.content(d, -1).clone();
		final List<?> versions = d.getChildren("version");
		markVersions(content, versions, new ArrayList<Integer>());
		return new Document(content);
	}

	@SuppressWarnings("unchecked")
	private void markVersions(Element e, List<?> versions, List<Integer> position) {
		int changed = 0;
		for (int v = versions.size() - 1; v >= 0; v--) {
			Element other = ((Element) versions.get(v)).getChildren().isEmpty() ? null : (Element) ((Element) versions.get(v)).getChildren().get(0);
			for (int i = 0; i < position.size() && other != null; i++) {
				final List<Element> children = other.getChildren();
				other = position.get(i) < children.size() ? children.get(position.get(i)) : null;
			}
			if (other == null || !new XMLOutputter().outputString(other).equals(new XMLOutputter().outputString(strip(e)))) {
				break;
			}
			changed = id((Element) versions.get(v));
		}
		final List<Element> children = e.getChildren();
		for (int i = 0; i < children.size(); i++) {
			position.add(i);
			markVersions(children.get(i), versions, position);
			position.remove(position.size() - 1);
		}
		e.setAttribute("_version_", String.valueOf(changed));
	}

	/** A copy without the _version_ marks. */
	private static Element strip(Element e) {
		final Element copy = (Element) e.clone();
		copy.removeAttribute("_version_");
		for (Object o : descendants(copy, null)) {
			((Element) o).removeAttribute("_version_");
		}
		return copy;
	}

	public boolean hasRightOnDocument(int id, int right) {
		return (id >= ReportingService.MAPPED || store.document(id) != null) && store.right(user, "XML", store.scopes(store.document(id), null)) >= right;
	}

	/** The documents whose content links to this one (atoms_idd), with their names. */
	public List<Item> getLinksToWithName(int id) {
		final List<Item> list = new ArrayList<Item>();
		for (Element d : store.list("document")) {
			if (d.getAttribute("deleted") == null && links(d).contains(id)) {
				list.add(new Item(id(d), d.getAttributeValue("name")));
			}
		}
		return list;
	}

	/** The documents that this one's content links to, with their names. */
	public List<Item> getLinksFromWithName(int id) throws Exception {
		final List<Item> list = new ArrayList<Item>();
		for (int idd : links(document(id))) {
			final Element d = store.document(idd);
			if (d != null) {
				list.add(new Item(idd, d.getAttributeValue("name")));
			}
		}
		return list;
	}

	/** The documents of a type (null: any) in a category (deep: and below): id, name, main category, alias, date, type. */
	public ArrayList<String[]> getDocuments(String type, int idc, boolean deep) throws Exception {
		final List<Integer> ids = new ArrayList<Integer>();
		ids.add(idc);
		if (deep) {
			for (Element e : descendants(category(idc), "category")) {
				ids.add(id(e));
			}
		}
		final ArrayList<String[]> list = new ArrayList<String[]>();
		for (Element d : store.list("document")) {
			final List<Integer> categories = store.categoriesOf(d);
			categories.retainAll(ids);
			if (d.getAttribute("deleted") == null && !categories.isEmpty() && (type == null || type.equals(type(d)))) {
				list.add(new String[] {d.getAttributeValue("id"), d.getAttributeValue("name"), String.valueOf(store.categoriesOf(d).get(0)),
					d.getAttributeValue("alias"), value(d, idc, 0, "DATE"), type(d)});
			}
		}
		return list;
	}

	/** The forms (swingForm documents) of a type (null: all), as "type: form name". */
	public List<FormItem> listForms(String lang, String type, int limit) {
		return listForms(lang, type);
	}

	public List<FormItem> listForms(String lang, String type) {
		final List<FormItem> forms = new ArrayList<FormItem>();
		for (Element d : store.list("document")) {
			final Element content = store.content(d, -1);
			if (d.getAttribute("deleted") == null && content != null && content.getName().equals("swingForm") && content.getAttributeValue("tag") != null
				&& (type == null || type.equals(content.getAttributeValue("tag")))) {
				forms.add(new FormItem(id(d), content.getAttributeValue("tag"), content.getAttributeValue("tag") + ": " + d.getAttributeValue("name")));
			}
		}
		return forms;
	}

	// -------------------- documents tab: aliases, metas, types, default documents --------------------

	public String getAliasForDocument(int id) throws Exception {
		return document(id).getAttributeValue("alias");
	}

	/** Sets (null: removes) the alias of a document; an alias names one document only. */
	public void setAliasForDocument(int id, String alias) throws Exception {
		final Element d = document(id);
		final Element other = alias == null ? null : store.find("document", "alias", alias);
		if (other != null && other != d) {
			throw new Exception("alias " + alias + " already names document " + other.getAttributeValue("id"));
		}
		if (alias == null) {
			d.removeAttribute("alias");
		} else {
			d.setAttribute("alias", alias);
		}
	}

	public int getDocumentForAlias(String alias) {
		final Element d = store.find("document", "alias", alias);
		return d == null || d.getAttribute("deleted") != null ? -1 : id(d);
	}

	public Map<String, String> getDocumentMetas(int id) throws Exception {
		return new HashMap<String, String>(Store.metas(document(id)));
	}

	public String getDocumentMeta(int id, String name) throws Exception {
		return Store.metas(document(id)).get(name);
	}

	public void setDocumentMeta(int id, String name, String value) throws Exception {
		Store.setMeta(document(id), name, value == null || value.length() == 0 ? null : value);
	}

	/** Replaces all the metas of a document. */
	public void setDocumentMetas(int id, Map<String, String> metas) throws Exception {
		final Element d = document(id);
		d.removeChildren("meta");
		for (Map.Entry<String, String> e : metas.entrySet()) {
			Store.setMeta(d, e.getKey(), e.getValue() == null || e.getValue().length() == 0 ? null : e.getValue());
		}
	}

	public boolean removeDocumentMeta(int id, String name) throws Exception {
		return Store.setMeta(document(id), name, null);
	}

	/** The names of the metas that documents hold. */
	public Set<String> getAllDocumentMetas() {
		final Set<String> names = new TreeSet<String>();
		for (Element d : store.list("document")) {
			names.addAll(Store.metas(d).keySet());
		}
		return names;
	}

	/** The non-deleted documents of a type (null: any) whose meta has this value (null: any). */
	public SetInt findDocumentsByMeta(String type, String name, String value) {
		final SetInt set = new SetInt();
		for (Element d : store.list("document")) {
			final Map<String, String> metas = Store.metas(d);
			if (d.getAttribute("deleted") == null && (type == null || type.equals(type(d))) && metas.containsKey(name) && (value == null || value.equals(metas.get(name)))) {
				set.add(id(d));
			}
		}
		return set;
	}

	/** A meta of a document type (doctype elements); swingForm's MODIFIED is the date of the last change of a form. */
	public String getDocumentTypeMeta(String type, String name) {
		if ("swingForm".equals(type) && "MODIFIED".equals(name)) {
			long modified = 0;
			for (Element d : store.list("document")) {
				if ("swingForm".equals(type(d))) {
					modified = Math.max(modified, StringHelper.parseLong(value(d, -1, 0, "DATE"), 0));
				}
			}
			return String.valueOf(modified);
		}
		return getDocumentTypeMetas(type).get(name);
	}

	public Map<String, String> getDocumentTypeMetas(String type) {
		final Element doctype = store.find("doctype", "tag", String.valueOf(type));
		return doctype == null ? new HashMap<String, String>() : new HashMap<String, String>(Store.metas(doctype));
	}

	/** Sets (null or "": removes) a meta of a document type. */
	public void setDocumentTypeMeta(String type, String name, String value) {
		Element doctype = store.find("doctype", "tag", type);
		if (doctype == null) {
			store.root.addContent(doctype = new Element("doctype").setAttribute("tag", type));
		}
		Store.setMeta(doctype, name, value == null || value.length() == 0 ? null : value);
	}

	public boolean removeDocumentTypeMeta(String type, String name) {
		final Element doctype = store.find("doctype", "tag", type);
		return doctype != null && Store.setMeta(doctype, name, null);
	}

	/** The types that have metas or documents. */
	public List<String> getAllDocumentTypes() {
		final Set<String> types = new TreeSet<String>();
		for (Element e : store.list("doctype")) {
			types.add(e.getAttributeValue("tag"));
		}
		for (Element d : store.list("document")) {
			if (type(d) != null) {
				types.add(type(d));
			}
		}
		return new ArrayList<String>(types);
	}

	public Integer getDocumentForCategory(int idc) throws Exception {
		final String document = category(idc).getAttributeValue("document");
		return document == null ? null : Integer.valueOf(document);
	}

	public void setDocumentForCategory(int idc, int idd) throws Exception {
		document(idd);
		category(idc).setAttribute("document", String.valueOf(idd));
	}

	public void removeDocumentForCategory(int idc) throws Exception {
		category(idc).removeAttribute("document");
	}

	/** The two translator texts of a document's name, or null while its name is not translated. */
	public int[] getDocumentNameTranslated(int id) throws Exception {
		final Element d = document(id);
		return d.getAttribute("trad") == null ? null : new int[] {Integer.parseInt(d.getAttributeValue("trad")), Integer.parseInt(d.getAttributeValue("trad-simple"))};
	}

	private Element document(int id) throws Exception {
		final Element d = store.document(id);
		if (d == null) {
			throw new Exception("no document " + id);
		}
		return d;
	}

	/** A document the caller may change: right 2 on XML, and no lock held by another client. */
	private Element editable(int id) throws Exception {
		final Element d = document(id);
		if (store.right(user, "XML") < RightConstants.WRITE) {
			throw new Exception("#RIGHT");
		}
		checkLock(id);
		return d;
	}

	private void checkLock(int id) throws Exception {
		final String[] lock = store.locks.get(id);
		if (lock != null && !lock[0].equals(uid) && store.sessions.containsKey(lock[0])) {
			throw new Exception("#LOCK:" + lock[1]);
		}
	}

	/** The type of a document: the root of its last version. */
	private String type(Element d) {
		final Element content = store.content(d, -1);
		return content == null ? null : content.getName();
	}

	private static void setCategories(Element d, List<Integer> categories) {
		final StringBuilder sb = new StringBuilder();
		for (int idc : categories) {
			sb.append(sb.length() == 0 ? "" : " ").append(idc);
		}
		d.setAttribute("categories", sb.toString());
	}

	/** Appends a version holding a copy of the content, by the caller, now. */
	private void addVersion(Element d, Element content) {
		int last = 0;
		for (Object o : d.getChildren("version")) {
			last = Math.max(last, id((Element) o));
		}
		d.addContent(new Element("version").setAttribute("id", String.valueOf(last + 1)).setAttribute("author", user.getAttributeValue("login"))
			.setAttribute("date", String.valueOf(System.currentTimeMillis())).addContent((Element) content.clone()));
	}

	/** The documents that the last version of a document links to (atoms_idd attributes). */
	private List<Integer> links(Element d) {
		final List<Integer> list = new ArrayList<Integer>();
		final Element content = store.content(d, -1);
		if (content != null) {
			for (Object o : descendants(content, null)) {
				final int idd = StringHelper.parseInt(((Element) o).getAttributeValue("atoms_idd"), -1);
				if (idd > 0 && !list.contains(idd)) {
					list.add(idd);
				}
			}
		}
		return list;
	}

	// -------------------- reporting --------------------
	// Ids from 2^24 up are rows of mapped tables (ReportingService): the document calls above hand
	// them over to it.

	/** The date of the latest version of a document of the category, 0 when it has none. */
	public long getLastModifiedForCategoryContent(int idc) throws Exception {
		long last = 0;
		for (Element d : store.list("document")) {
			if (store.categoriesOf(d).contains(idc) && d.getAttribute("deleted") == null) {
				last = Math.max(last, getLastModified(id(d)));
			}
		}
		return last;
	}

	/** A meta of a category; inherited: else the nearest of its ancestors that has it. */
	public String getCategoryMeta(int idc, String name, boolean inherited) throws Exception {
		for (Element e = category(idc); e != null && e.getName().equals("category"); e = inherited ? e.getParentElement() : null) {
			if (Store.metas(e).containsKey(name)) {
				return Store.metas(e).get(name);
			}
		}
		return null;
	}

	/** The mappings of tables to documents (mapping elements), for the SQL wizard. */
	public Document getMappings() {
		final Element root = new Element("x");
		for (Element mapping : store.list("mapping")) {
			root.addContent((Element) mapping.clone());
		}
		return new Document(root);
	}

	/** The tables, columns and foreign keys of a mapping's database. */
	public Document getMappingInfos(int id) throws Exception {
		ReportingService.mapping(store, id << 24);
		return ReportingService.describe(store);
	}

	// ---- sessions and their document locks (Connections tab) ----

	/** Sessions silent for longer than this are over (the client checks in every minute). */
	private static final long SESSION_TIMEOUT = 5 * 60 * 1000;

	/**
	 * The open sessions: user elements (idl: the client's uid as a number, login, start) with one
	 * lock element (id, idd, name, start) per document the session holds locked.
	 */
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
			for (Map.Entry<Integer, String[]> lock : store.locks.entrySet()) {
				if (lock.getValue()[0].equals(session.uid)) {
					final Element d = store.document(lock.getKey());
					user.addContent(new Element("lock").setAttribute("id", lock.getKey().toString()).setAttribute("idd", lock.getKey().toString())
							.setAttribute("name", d == null ? "#" + lock.getKey() : d.getAttributeValue("name")).setAttribute("start", lock.getValue()[2]));
				}
			}
			root.addContent(user);
		}
		return new Document(root);
	}

	/** Ends the session idl (idd 0) and releases its locks, or releases its lock on document idd. */
	public void ejectUser(long idl, int idd) {
		for (Iterator<Store.Session> i = store.sessions.values().iterator(); i.hasNext();) {
			final Store.Session session = i.next();
			if (Long.parseLong(session.uid, 36) == idl) {
				if (idd == 0) {
					i.remove();
					store.ejected.add(session.uid);
					store.locks.values().removeIf(lock -> lock[0].equals(session.uid));
				} else if (store.locks.containsKey(idd) && store.locks.get(idd)[0].equals(session.uid)) {
					store.locks.remove(idd);
				}
				return;
			}
		}
		throw new IllegalArgumentException("no such session: " + idl);
	}

	// -------------------- media: the documents that use a resource or a file (see RepositoryService.referring) --------------------

	public ArrayList<Item> getAnyLinksToResourceWithName(int idr) {
		return new ArrayList<Item>(RepositoryService.referring(store, "idr", "IDR", String.valueOf(idr)));
	}

	public ArrayList<Item> getLinksToMediaWithName(int idr) {
		return getAnyLinksToResourceWithName(idr);
	}

	public ArrayList<Item> getLinksToFileWithName(int idf) {
		return new ArrayList<Item>(RepositoryService.referring(store, "idf", "ID", String.valueOf(idf)));
	}

	// -------------------- document editors: rich text, spell check, document lists --------------------
	// Word lists: <spellcheck lang> holding the words as text, and the words that users added as
	// <added> children.

	/** The languages that have a word list. */
	public String[] getSpellCheckLanguages() {
		final List<String> languages = new ArrayList<String>();
		for (Element e : store.list("spellcheck")) {
			languages.add(e.getAttributeValue("lang"));
		}
		return languages.toArray(new String[languages.size()]);
	}

	/** The document with its unknown words marked and a words element of proposals; null when all are known. */
	public Document spellCheck(String lang, Document doc) throws Exception {
		final Element list = wordList(lang);
		final Element root = (Element) doc.getRootElement().clone();
		final Element words = RichText.spellCheck(root, RichText.words(list), added(list));
		return words == null ? null : new Document(root.addContent(words));
	}

	/** Adds a word to a language's list; false if it was known. */
	public boolean addWordToSpellCheck(String lang, String word) throws Exception {
		final Element list = wordList(lang);
		word = word.trim().toLowerCase(Locale.ROOT);
		if (word.length() == 0 || RichText.words(list).contains(word) || added(list).contains(word)) {
			return false;
		}
		list.addContent(new Element("added").setText(word));
		return true;
	}

	/** Removes a word that a user added; false if it was not one. */
	public boolean removeWordToSpellCheck(String lang, String word) throws Exception {
		for (Object o : wordList(lang).getChildren("added")) {
			if (((Element) o).getText().equalsIgnoreCase(word.trim())) {
				((Element) o).detach();
				return true;
			}
		}
		return false;
	}

	private Element wordList(String lang) throws Exception {
		final Element list = store.find("spellcheck", "lang", String.valueOf(lang));
		if (list == null) {
			throw new Exception("no word list for " + lang);
		}
		return list;
	}

	private static Set<String> added(Element list) {
		final Set<String> added = new TreeSet<String>();
		for (Object o : list.getChildren("added")) {
			added.add(((Element) o).getText().toLowerCase(Locale.ROOT));
		}
		return added;
	}

	/** Pasted HTML, posted as text/xml: answers it as XHTML. */
	private void sanitize(HttpExchange exchange) throws IOException {
		final byte[] bytes = new XMLOutputter().outputString(RichText.sanitize(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
			.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	// -------------------- document editors: type metas (form designer's Meta button) --------------------

	/** The names of the metas that document types hold. */
	public Set<String> getAllDocumentTypeMetas() {
		final Set<String> names = new TreeSet<String>();
		for (Element e : store.list("doctype")) {
			names.addAll(Store.metas(e).keySet());
		}
		return names;
	}

	/** Replaces the metas of a document type, creating the type's doctype element if needed. */
	public void setDocumentTypeMetas(String type, Map<String, String> metas) {
		Element doctype = store.find("doctype", "tag", type);
		if (doctype == null) {
			store.root.addContent(doctype = new Element("doctype").setAttribute("tag", type));
		}
		doctype.removeChildren("meta");
		for (Map.Entry<String, String> e : metas.entrySet()) {
			Store.setMeta(doctype, e.getKey(), e.getValue() == null || e.getValue().length() == 0 ? null : e.getValue());
		}
	}

	// -------------------- document editors: portlets and page templates --------------------

	/** The portlet classes (portlet elements of the store). */
	public String[] getPortletsList() {
		final List<Element> portlets = store.list("portlet");
		final String[] classes = new String[portlets.size()];
		for (int i = 0; i < classes.length; i++) {
			classes[i] = portlets.get(i).getAttributeValue("class");
		}
		return classes;
	}

	/** The categories (category elements at any depth) that have this meta, with this value unless null. */
	public SetInt findCategoriesByMeta(String name, String value) {
		final SetInt ids = new SetInt();
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter("category")); i.hasNext();) {
			final Element category = (Element) i.next();
			final String v = Store.metas(category).get(name);
			if (v != null && (value == null || value.equals(v))) {
				ids.add(Integer.parseInt(category.getAttributeValue("id")));
			}
		}
		return ids;
	}

	/* Web tool, preview browser and bug reports */

	/** Sets an AToms meta (null or empty: removes it): for admins, and for URLS_WEB_TOOL for WEB_TOOL level 3. */
	public void setATomsMeta(String name, String value) {
		if (!"-1".equals(user.getAttributeValue("id")) && !("URLS_WEB_TOOL".equals(name) && store.right(user, "WEB_TOOL") >= RightConstants.MANAGE)) {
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

	/** A meta of a category, inherited or not as the client's MetaHelper has it for that name (the form a MethodCall sends). */
	public String getCategoryMeta(int idc, String name) throws Exception {
		return getCategoryMeta(idc, name, MetaHelper.cat.isHerited(name));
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
		for (Element document : store.list("document")) {
			final Element content = store.content(document, -1);
			if (content != null && TranslateHelper.getTranslatedCount(content).get("*", 0) > 0) {
				types.add(content.getName());
			}
		}
		return new ArrayList<String>(types);
	}

	/** A category's name texts {name, simple name} (its attributes trad and trad-simple), null when its name is not translated. */
	public int[] getCategoryNameTranslated(int idc) throws Exception {
		final Element c = category(idc);
		return c.getAttribute("trad") == null ? null : new int[] {Integer.parseInt(c.getAttributeValue("trad")), Integer.parseInt(c.getAttributeValue("trad-simple"))};
	}

	/** Gives a category's name its texts (groups atoms:CAT_NAME and atoms:CAT_SIMPLE_NAME) or takes them away; true when it changed. */
	public boolean setCategoryNameTranslated(int idc, boolean translated) throws Exception {
		final Element c = category(idc);
		final boolean changed = translateName(c, translated, "CAT");
		if (changed) {
			store.touch(c);
		}
		return changed;
	}

	/** Gives a document's name its texts (groups atoms:DOC_NAME and atoms:DOC_SIMPLE_NAME) or takes them away; true when it changed. */
	public boolean setDocumentNameTranslated(int idd, boolean translated) throws Exception {
		return translateName(document(idd), translated, "DOC");
	}

	/** A document's name in a locale: its name text there, else its name. */
	public String getDocumentNameTranslated(int idd, Locale locale) throws Exception {
		final Element d = document(idd);
		final Element text = store.find("text", "id", d.getAttributeValue("trad", ""));
		return text == null ? d.getAttributeValue("name") : TranslateService.translated(text, locale, d.getAttributeValue("name"));
	}

	private boolean translateName(Element e, boolean translated, String kind) {
		if (store.right(user, "TRANSLATOR") < RightConstants.MANAGE) {
			throw new SecurityException("#RIGHT");
		}
		if (translated == (e.getAttribute("trad") != null)) {
			return false;
		}
		if (translated) {
			final String name = e.getAttributeValue("name");
			e.setAttribute("trad", TranslateService.newText(store, "atoms:" + kind + "_NAME", name).getAttributeValue("id"));
			e.setAttribute("trad-simple", TranslateService.newText(store, "atoms:" + kind + "_SIMPLE_NAME", StringHelper.simplify(name)).getAttributeValue("id"));
		} else {
			store.root.removeContent(store.find("text", "id", e.getAttributeValue("trad")));
			store.root.removeContent(store.find("text", "id", e.getAttributeValue("trad-simple")));
			e.removeAttribute("trad");
			e.removeAttribute("trad-simple");
		}
		return true;
	}

	/**
	 * The categories whose name is translated, gzipped: category idc name idtName rightName
	 * idtSimpleName rightSimpleName, with a name child holding a traduction (code, country) per locale.
	 */
	public void listTranslatedCategories(OutputStream out) throws IOException {
		final Element root = new Element("categories");
		for (Element c : descendants(store.categories(), "category")) {
			if (c.getAttribute("trad") != null) {
				root.addContent(names(new Element("category").setAttribute("idc", c.getAttributeValue("id")).setAttribute("name", c.getAttributeValue("name")), c));
			}
		}
		final GZIPOutputStream gzip = new GZIPOutputStream(out);
		new XMLOutputter().output(new Document(root), gzip);
		gzip.finish();
	}

	/**
	 * The documents of a type (null: of every type) whose last version has translated content:
	 * document idd right name lastModified type idc catname (and the name texts as for categories),
	 * with completed total (translated elements) and a count per language (none: the default).
	 */
	public void listTranslatedDocuments(OutputStream out, String type) throws Exception {
		final Element root = new Element("documents");
		for (Element d : store.list("document")) {
			final Element content = store.content(d, -1);
			final MapObjectInt<String> counts = content == null || d.getAttribute("deleted") != null ? null : TranslateHelper.getTranslatedCount(content);
			if (counts == null || counts.get("*", 0) == 0 || type != null && !type.equals(content.getName())) {
				continue;
			}
			final Element completed = new Element("completed").setAttribute("total", String.valueOf(counts.get("*", 0)));
			for (String lang : counts.keys(new String[0])) {
				if (!lang.equals("*")) {
					final Element count = new Element("count").setText(String.valueOf(counts.get(lang, 0)));
					completed.addContent(lang.length() == 0 ? count : count.setAttribute("lang", lang, Namespace.XML_NAMESPACE));
				}
			}
			final int idc = store.categoriesOf(d).isEmpty() ? 0 : store.categoriesOf(d).get(0);
			root.addContent(names(new Element("document"), d).setAttribute("idd", d.getAttributeValue("id")).setAttribute("right", String.valueOf(store.right(user, "XML")))
					.setAttribute("name", d.getAttributeValue("name")).setAttribute("lastModified", String.valueOf(getLastModified(id(d)))).setAttribute("type", content.getName())
					.setAttribute("idc", String.valueOf(idc)).setAttribute("catname", store.category(idc) == null ? "" : store.category(idc).getAttributeValue("name"))
					.addContent(completed));
		}
		new XMLOutputter().output(new Document(root), out);
	}

	/** Adds the name texts of a category or document (idtName, idtSimpleName, their rights, the name's translations). */
	private Element names(Element e, Element holder) {
		final Element text = store.find("text", "id", holder.getAttributeValue("trad", ""));
		final String right = String.valueOf(store.right(user, "TRANSLATOR"));
		e.setAttribute("idtName", holder.getAttributeValue("trad", "-1")).setAttribute("rightName", right)
				.setAttribute("idtSimpleName", holder.getAttributeValue("trad-simple", "-1")).setAttribute("rightSimpleName", right);
		if (text != null) {
			final Element name = new Element("name");
			for (Object o : text.getChildren("t")) {
				final Locale locale = StringHelper.parseLocale(((Element) o).getAttributeValue("locale"));
				if (locale != null) {
					name.addContent(new Element("traduction").setAttribute("code", locale.getLanguage()).setAttribute("country", locale.getCountry()).setText(((Element) o).getText()));
				}
			}
			e.addContent(name);
		}
		return e;
	}

	// -------------------- documents tab: category structure --------------------
	// A folder is a document with a folder attribute, the id of its own category: a category element
	// with folder="idd" nested in the document's main category. The tree leaves such categories out
	// (the listing shows their document instead); they hold documents like any other category.

	/** A new category, last among its siblings; answers its id. */
	public int createCat(int parent, String name) throws Exception {
		final Element p = changeable(parent, RightConstants.WRITE);
		if (name == null || name.trim().length() == 0) {
			throw new Exception("#NAME:" + name);
		}
		final int id = store.nextId("category");
		p.addContent(new Element("category").setAttribute("id", String.valueOf(id)).setAttribute("name", name.trim()).setAttribute("state", "0")
			.setAttribute("pos", String.valueOf(siblings(p).size() + 1)));
		store.touch(store.category(id));
		return id;
	}

	/** The sub-category of this name, made if there is none. */
	public int createOrFindCat(int parent, String name) throws Exception {
		for (Element e : siblings(category(parent))) {
			if (e.getAttributeValue("name").equals(name)) {
				return id(e);
			}
		}
		return createCat(parent, name);
	}

	public boolean renameCat(int idc, String name) throws Exception {
		final Element c = changeable(idc, RightConstants.WRITE);
		if (name == null || name.trim().length() == 0 || name.trim().equals(c.getAttributeValue("name"))) {
			return false;
		}
		c.setAttribute("name", name.trim());
		store.touch(c);
		return true;
	}

	/** Moves a category delta places among its siblings; false at either end. */
	public boolean moveCat(int idc, int delta) throws Exception {
		final Element c = changeable(idc, RightConstants.WRITE);
		final List<Element> siblings = siblings(c.getParentElement());
		final int from = siblings.indexOf(c), to = from + delta;
		if (idc <= 0 || to < 0 || to >= siblings.size()) {
			return false;
		}
		siblings.add(to, siblings.remove(from));
		for (int i = 0; i < siblings.size(); i++) {
			if (!String.valueOf(i + 1).equals(siblings.get(i).getAttributeValue("pos"))) {
				siblings.get(i).setAttribute("pos", String.valueOf(i + 1));
				store.touch(siblings.get(i));
			}
		}
		return true;
	}

	/** Moves a category under another one; false for the root, a locked one, or a parent inside it. */
	public boolean setParent(int idc, int parent) throws Exception {
		final Element c = changeable(idc, RightConstants.WRITE), p = changeable(parent, RightConstants.WRITE);
		if (idc <= 0 || isCategoryInCategory(parent, idc) || c.getParentElement() == p || (StringHelper.parseInt(c.getAttributeValue("state"), 0) & StateConstants.LOCKED) != 0) {
			return false;
		}
		store.touch(c.getParentElement());
		c.detach();
		c.setAttribute("pos", String.valueOf(siblings(p).size() + 1));
		p.addContent(c);
		store.touch(c);
		return true;
	}

	/** True when a category is the other one or lies below it. */
	public boolean isCategoryInCategory(int idc, int parent) throws Exception {
		for (Element e = category(idc); e != null && e.getName().equals("category"); e = e.getParentElement()) {
			if (id(e) == parent) {
				return true;
			}
		}
		return false;
	}

	/** Removes an empty category: no sub-category, no document, not even in the trash. */
	public boolean deleteCat(int idc) throws Exception {
		final Element c = changeable(idc, RightConstants.WRITE);
		if (idc <= 0 || !c.getChildren("category").isEmpty()) {
			return false;
		}
		for (Element d : store.list("document")) {
			if (store.categoriesOf(d).contains(idc)) {
				return false;
			}
		}
		store.touch(c.getParentElement());
		c.detach();
		return true;
	}

	/** Removes a category with all below it; documents that are nowhere else go too. */
	public void destroyCat(int idc) throws Exception {
		final Element c = changeable(idc, RightConstants.MANAGE);
		if (idc <= 0) {
			throw new Exception("#RIGHT");
		}
		destroy(c);
	}

	private void destroy(Element c) {
		final List<Integer> ids = new ArrayList<Integer>();
		for (Element e : descendants(c, "category")) {
			ids.add(id(e));
		}
		ids.add(id(c));
		for (Element d : new ArrayList<Element>(store.list("document"))) {
			final List<Integer> categories = store.categoriesOf(d);
			if (categories.removeAll(ids)) {
				if (categories.isEmpty()) {
					d.detach();
					store.locks.remove(id(d));
				} else {
					setCategories(d, categories);
				}
			}
		}
		store.touch(c.getParentElement());
		c.detach();
	}

	public String getAliasForCategory(int idc) throws Exception {
		return category(idc).getAttributeValue("alias");
	}

	/** Sets (null: removes) the alias of a category; an alias names one category only. */
	public void setAliasForCategory(int idc, String alias) throws Exception {
		final Element c = changeable(idc, RightConstants.MANAGE);
		final Element other = alias == null ? null : categoryForAlias(alias);
		if (other != null && other != c && alias.equals(other.getAttributeValue("alias"))) {
			throw new Exception("alias " + alias + " already names category " + other.getAttributeValue("id"));
		}
		set(c, "alias", alias);
		store.touch(c);
	}

	/** The state bits, colour, tags and metas (encoded map) of a category; true if one changed. */
	public boolean setCategoryState(int idc, int state, String color, String tags, String metas) throws Exception {
		final Element c = changeable(idc, RightConstants.WRITE);
		final Map<String, String> map = StringHelper.decodeToMap(metas, new java.util.LinkedHashMap<String, String>());
		map.values().removeIf(v -> v == null || v.length() == 0);
		if (String.valueOf(state).equals(c.getAttributeValue("state")) && StringHelper.equals(color, c.getAttributeValue("color"))
			&& StringHelper.equals(tags, c.getAttributeValue("tags")) && map.equals(Store.metas(c))) {
			return false;
		}
		c.setAttribute("state", String.valueOf(state));
		set(c, "color", color);
		set(c, "tags", tags);
		c.removeChildren("meta");
		for (Map.Entry<String, String> e : map.entrySet()) {
			Store.setMeta(c, e.getKey(), e.getValue());
		}
		store.touch(c);
		return true;
	}

	public Map<String, String> getCategoryMetas(int idc) throws Exception {
		return new HashMap<String, String>(Store.metas(category(idc)));
	}

	/** The names of the metas that categories hold. */
	public Set<String> getAllMetas() {
		final Set<String> names = new TreeSet<String>();
		for (Element c : descendants(store.categories(), "category")) {
			names.addAll(Store.metas(c).keySet());
		}
		return names;
	}

	/** Freezes the last version of each document of the category (unfreeze: none stays frozen). */
	public void freezeCategory(int idc) throws Exception {
		for (int idd : documentsIn(idc)) {
			freezeDocument(idd, -1);
		}
	}

	public void unfreezeCategory(int idc) throws Exception {
		for (int idd : documentsIn(idc)) {
			unfreezeDocument(idd);
		}
	}

	/**
	 * Copies a category and its sub-categories (not its folders) under a target, the copy named
	 * name; its documents, and its folders, are linked into the copies if asked. Answers the copy's id.
	 */
	public int copyCategory(int idc, int target, String name, boolean linkDocuments, boolean linkFolders) throws Exception {
		final Element c = category(idc);
		if (idc <= 0 || isCategoryInCategory(target, idc)) {
			throw new Exception("cannot copy category " + idc + " into " + target);
		}
		final int id = createCat(target, name);
		copyContent(c, store.category(id), linkDocuments, linkFolders);
		return id;
	}

	private void copyContent(Element from, Element to, boolean linkDocuments, boolean linkFolders) throws Exception {
		for (Attribute a : new Attribute[] {from.getAttribute("state"), from.getAttribute("color"), from.getAttribute("tags")}) {
			if (a != null) {
				to.setAttribute(a.getName(), a.getValue());
			}
		}
		for (Map.Entry<String, String> e : Store.metas(from).entrySet()) {
			Store.setMeta(to, e.getKey(), e.getValue());
		}
		for (Element d : store.list("document")) {
			final List<Integer> categories = store.categoriesOf(d);
			if (d.getAttribute("deleted") == null && categories.contains(id(from)) && (d.getAttribute("folder") == null ? linkDocuments : linkFolders)) {
				categories.add(id(to));
				setCategories(d, categories);
			}
		}
		for (Element child : siblings(from)) {
			copyContent(child, store.category(createCat(id(to), child.getAttributeValue("name"))), linkDocuments, linkFolders);
		}
	}

	/** The folder category of a document, 0 if it has none. */
	public int getDocumentFolder(int idd) throws Exception {
		return StringHelper.parseInt(document(idd).getAttributeValue("folder"), 0);
	}

	/** Gives a document a folder category in its main category, if it has none (newFolder); answers it. */
	public int setDocumentFolder(int idd, boolean newFolder) throws Exception {
		final Element d = editable(idd);
		if (getDocumentFolder(idd) > 0 || !newFolder) {
			return getDocumentFolder(idd);
		}
		final Element main = category(store.categoriesOf(d).get(0));
		final int id = store.nextId("category");
		main.addContent(new Element("category").setAttribute("id", String.valueOf(id)).setAttribute("name", d.getAttributeValue("name")).setAttribute("state", "0")
			.setAttribute("folder", String.valueOf(idd)));
		d.setAttribute("folder", String.valueOf(id));
		store.touch(store.category(id));
		return id;
	}

	/** The document of a folder category, 0 for a plain category. */
	public int getFolderDocument(int idc) throws Exception {
		return StringHelper.parseInt(category(idc).getAttributeValue("folder"), 0);
	}

	/** The category, if the caller has this right on it. */
	private Element changeable(int idc, int right) throws Exception {
		final Element c = category(idc);
		if (!hasRightOnCategory(idc, right)) {
			throw new Exception("#RIGHT");
		}
		return c;
	}

	/** The sub-categories of a category that are not folders, by position. */
	@SuppressWarnings("unchecked")
	private static List<Element> siblings(Element parent) {
		final List<Element> list = new ArrayList<Element>();
		for (Element e : (List<Element>) parent.getChildren("category")) {
			if (e.getAttribute("folder") == null) {
				list.add(e);
			}
		}
		list.sort((a, b) -> Integer.compare(StringHelper.parseInt(a.getAttributeValue("pos"), 0), StringHelper.parseInt(b.getAttributeValue("pos"), 0)));
		return list;
	}

	/** The documents of a category, not in the trash. */
	private List<Integer> documentsIn(int idc) throws Exception {
		category(idc);
		final List<Integer> ids = new ArrayList<Integer>();
		for (Element d : store.list("document")) {
			if (d.getAttribute("deleted") == null && store.categoriesOf(d).contains(idc)) {
				ids.add(id(d));
			}
		}
		return ids;
	}

	/** Sets an attribute, or removes it for null or blank. */
	private static void set(Element e, String name, String value) {
		if (value == null || value.trim().length() == 0) {
			e.removeAttribute(name);
		} else {
			e.setAttribute(name, value.trim());
		}
	}

	// -------------------- documents tab: copying and ordering documents --------------------

	/** A copy of a version (-1: the last) of a document in a category, named; a name taken there is refused (#NAME:). */
	public int copyDocument(int idd, int version, String name, int idc) throws Exception {
		final Element d = document(idd);
		final Element content = store.content(d, version);
		for (int other : documentsIn(idc)) {
			if (store.document(other).getAttributeValue("name").equals(name)) {
				throw new Exception("#NAME:" + name);
			}
		}
		if (content == null) {
			throw new Exception("no version " + version + " of document " + idd);
		}
		final int id = addDocument(name, new Document((Element) content.clone()), idc);
		for (Map.Entry<String, String> e : Store.metas(d).entrySet()) {
			Store.setMeta(store.document(id), e.getKey(), e.getValue());
		}
		return id;
	}

	/** Moves a document delta places among the documents of a category (the listing's order); false at either end. */
	public boolean moveLink(int idc, int idd, int delta) throws Exception {
		editable(idd);
		final List<Integer> ids = documentsIn(idc);
		final int from = ids.indexOf(idd), to = from + delta;
		if (from < 0 || to < 0 || to >= ids.size()) {
			return false;
		}
		final Element a = store.document(idd), b = store.document(ids.get(to));
		final int ia = store.root.indexOf(a), ib = store.root.indexOf(b);
		final Element first = ia < ib ? a : b, second = ia < ib ? b : a;
		second.detach();
		first.detach();
		store.root.addContent(Math.min(ia, ib), second);
		store.root.addContent(Math.max(ia, ib), first);
		store.touch(category(idc));
		return true;
	}

	// -------------------- documents tab: maintenance --------------------

	/** Indexes the documents of a category (-1: the root) and below: each gets the date it was indexed. */
	public void indexAllDocuments(int idc) throws Exception {
		idc = Math.max(idc, 0);
		changeable(idc, RightConstants.MANAGE);
		final List<Integer> ids = new ArrayList<Integer>();
		ids.add(idc);
		for (Element e : descendants(category(idc), "category")) {
			ids.add(id(e));
		}
		final String now = String.valueOf(System.currentTimeMillis());
		for (Element d : store.list("document")) {
			final List<Integer> categories = store.categoriesOf(d);
			categories.retainAll(ids);
			if (!categories.isEmpty()) {
				d.setAttribute("indexed", now);
			}
		}
	}

	/** Writes the whole store to a zip file (data.xml), the last backup. */
	public void backupAllDocuments() throws Exception {
		if (store.right(user, "XML") < RightConstants.MANAGE) {
			throw new Exception("#RIGHT");
		}
		final java.io.File file = java.io.File.createTempFile("backup", ".zip");
		file.deleteOnExit();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("data.xml"));
			new XMLOutputter().output(new Document((Element) store.root.clone()), zip);
			zip.closeEntry();
		}
		store.lastBackup = file;
	}

	public java.io.File getLastBackup() throws Exception {
		if (store.right(user, "XML") < RightConstants.MANAGE || store.lastBackup == null) {
			throw new Exception(store.lastBackup == null ? "no backup yet" : "#RIGHT");
		}
		return store.lastBackup;
	}

	/** Keeps of each document only its last version and its frozen one. */
	public void compactAllDocuments() throws Exception {
		if (store.right(user, "XML") < RightConstants.MANAGE) {
			throw new Exception("#RIGHT");
		}
		for (Element d : store.list("document")) {
			if (!d.getChildren("version").isEmpty()) {
				compact(id(d));
			}
		}
	}

	/**
	 * The links (atoms_idd) of the documents of a category and below to documents that are missing
	 * or in the trash: &lt;deadLinks&gt;&lt;document id name&gt;&lt;link to&gt;name&lt;/link&gt;…
	 */
	public Document findDeadLinks(int idc) throws Exception {
		final Element root = new Element("deadLinks");
		for (String[] row : getDocuments(null, idc, true)) {
			final Element d = store.document(Integer.parseInt(row[0]));
			Element e = null;
			for (Element link : descendants(store.content(d, -1) == null ? new Element("x") : store.content(d, -1), null)) {
				final int to = StringHelper.parseInt(link.getAttributeValue("atoms_idd"), -1);
				final Element target = to > 0 ? store.document(to) : null;
				if (to > 0 && (target == null || target.getAttribute("deleted") != null)) {
					if (e == null) {
						root.addContent(e = new Element("document").setAttribute("id", row[0]).setAttribute("name", row[1]));
					}
					e.addContent(new Element("link").setAttribute("to", String.valueOf(to)).setText(link.getAttributeValue("name", "")));
				}
			}
		}
		return new Document(root);
	}

	// -------------------- documents tab: metas --------------------

	/** Replaces the server metas. */
	public void setATomsMetas(Map<String, String> metas) throws Exception {
		if (store.right(user, "XML") < RightConstants.MANAGE) {
			throw new Exception("#RIGHT");
		}
		store.root.removeChildren("meta");
		int at = 0;
		for (Map.Entry<String, String> e : new java.util.TreeMap<String, String>(metas).entrySet()) {
			if (e.getValue() != null && e.getValue().length() > 0) {
				store.root.addContent(at++, new Element("meta").setAttribute("name", e.getKey()).setAttribute("value", e.getValue()));
			}
		}
	}

	/**
	 * Stores again, as document metas, the values that the type metas STORE_META_LAST:name (the last
	 * version) and STORE_META_CURRENT:name (the frozen one, else the last) take by their XPath in the
	 * documents of a type (null: all); writes one line per document, as UTF-8 text.
	 */
	public void recalcStoredXpath(OutputStream out, String type) throws Exception {
		final java.io.PrintWriter writer = new java.io.PrintWriter(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8));
		int count = 0;
		for (Element d : store.list("document")) {
			final Map<String, String> metas = getDocumentTypeMetas(type(d));
			if (d.getAttribute("deleted") != null || type(d) == null || type != null && !type.equals(type(d))) {
				continue;
			}
			final StringBuilder line = new StringBuilder();
			for (Map.Entry<String, String> m : metas.entrySet()) {
				final boolean last = m.getKey().startsWith("STORE_META_LAST:");
				if (!last && !m.getKey().startsWith("STORE_META_CURRENT:")) {
					continue;
				}
				Element version = last ? null : frozen(d);
				final Element content = version == null ? store.content(d, -1) : (Element) version.getChildren().get(0);
				final String name = m.getKey().substring(m.getKey().indexOf(':') + 1);
				final String value = org.jdom.xpath.XPath.newInstance(m.getValue()).valueOf(new Document((Element) content.clone()));
				Store.setMeta(d, name, value == null || value.length() == 0 ? null : value);
				line.append(' ').append(name).append('=').append(value);
			}
			if (line.length() > 0) {
				count++;
				writer.println(d.getAttributeValue("id") + " " + d.getAttributeValue("name") + ":" + line);
			}
		}
		writer.println(count + " document(s)");
		writer.flush();
	}

	private static Element frozen(Element d) {
		for (Object o : d.getChildren("version")) {
			if (((Element) o).getAttribute("frozen") != null && !((Element) o).getChildren().isEmpty()) {
				return (Element) o;
			}
		}
		return null;
	}

	/**
	 * Brings the translator texts of the translated names (attributes trad and trad-simple of
	 * categories and documents) up to date with the names: the default text takes the name (the URL
	 * name: simplified), and so does each server language whose text is missing or still the former
	 * default; a text changed by hand keeps its value unless overwrite. Writes one line per change,
	 * as UTF-8 text.
	 */
	public void updateTranslations(OutputStream out, boolean overwrite) throws Exception {
		if (store.right(user, "XML") < RightConstants.MANAGE) {
			throw new Exception("#RIGHT");
		}
		final java.io.PrintWriter writer = new java.io.PrintWriter(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8));
		final List<Element> named = descendants(store.categories(), "category");
		named.addAll(store.list("document"));
		int count = 0;
		for (Element e : named) {
			for (String attribute : new String[] {"trad", "trad-simple"}) {
				final String idt = e.getAttributeValue(attribute);
				if (store.text(idt) == null) {
					continue;
				}
				final String name = attribute.equals("trad") ? e.getAttributeValue("name") : StringHelper.simplify(e.getAttributeValue("name"));
				final String former = store.text(idt, null);
				for (Element language : store.list("language")) {
					final Locale locale = StringHelper.parseLocale(language.getAttributeValue("locale"));
					final String text = store.text(idt, locale);
					if (!name.equals(text) && (text == null || text.equals(former) || overwrite)) {
						store.setText(idt, locale, name);
						count++;
						writer.println(e.getName() + " " + e.getAttributeValue("id") + " (" + locale + "): " + text + " -> " + name);
					}
				}
				store.setText(idt, null, name);
			}
		}
		writer.println(count + " texte(s)");
		writer.flush();
	}

	// -------------------- documents tab: v1 forms --------------------
	// A v1 form is a template element (name, modified) of the store holding the designer's zone; a
	// plain GET of /template/<name>.xml answers it (see template below).

	/** The names of the v1 forms. */
	public ArrayList<String> getForms() {
		final ArrayList<String> names = new ArrayList<String>();
		for (Element e : store.list("template")) {
			names.add(e.getAttributeValue("name"));
		}
		java.util.Collections.sort(names);
		return names;
	}

	/** Saves (or makes) the template of a v1 form. */
	public void updateTemplate(String name, Document template) throws Exception {
		if (store.right(user, "FORM") < RightConstants.WRITE || name == null || name.trim().length() == 0) {
			throw new Exception(name == null || name.trim().length() == 0 ? "#NAME:" + name : "#RIGHT");
		}
		Element e = store.find("template", "name", name);
		if (e == null) {
			store.root.addContent(e = new Element("template").setAttribute("name", name));
		}
		e.removeContent();
		e.addContent((Element) template.getRootElement().clone());
		e.setAttribute("modified", String.valueOf(System.currentTimeMillis()));
	}

	public void copyForm(String name, String copy) throws Exception {
		updateTemplate(copy, new Document((Element) ((Element) form(name, copy).getChildren().get(0)).clone()));
	}

	public void renameForm(String name, String newName) throws Exception {
		form(name, newName).setAttribute("name", newName).setAttribute("modified", String.valueOf(System.currentTimeMillis()));
	}

	public void deleteForm(String name) throws Exception {
		form(name, null).detach();
	}

	/** A v1 form that the caller may change, when the other name is still free. */
	private Element form(String name, String other) throws Exception {
		final Element e = store.find("template", "name", String.valueOf(name));
		if (e == null || store.right(user, "FORM") < RightConstants.WRITE) {
			throw new Exception(e == null ? "no form " + name : "#RIGHT");
		}
		if (other != null && (other.trim().length() == 0 || store.find("template", "name", other) != null)) {
			throw new Exception("#NAME:" + other);
		}
		return e;
	}

	/** A plain GET of /template/<name>.xml: the template of that v1 form; false if there is none. */
	static boolean template(Store store, HttpExchange exchange, String path) throws IOException {
		final byte[] bytes;
		final long modified;
		synchronized (store) {
			final Element e = path.endsWith(".xml") ? store.find("template", "name", path.substring(10, path.length() - 4)) : null;
			if (e == null) {
				return false;
			}
			bytes = new XMLOutputter().outputString(new Document((Element) ((Element) e.getChildren().get(0)).clone())).getBytes(StandardCharsets.UTF_8);
			modified = StringHelper.parseLong(e.getAttributeValue("modified"), 0);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.Instant.ofEpochMilli(modified).atOffset(java.time.ZoneOffset.UTC)));
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		return true;
	}
}
