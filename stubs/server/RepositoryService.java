/*
 * Part of the server stand-in (see StandInServer): the /servlet/Repository endpoint (media), called
 * by the client's ClientMM. Each public method answers the client method of the same name, its
 * arguments read by position as the client's screens send them.
 *
 * The media data are elements of the store (see data.xml): format, quality, mmcategory (nested),
 * resource with its file children, keyword; their names and texts are text elements, by idt. The
 * bytes of the files are kept in a folder of the stand-in's: a temporary copy, made at first use, of
 * the media folder beside the data file, where a file is named by its id and extension. Plain GETs
 * serve those files (IDR, ID), their thumbnails (IDQ=mini) and the keywords of a language (WORD).
 */
package server;

import be.belvino.remote.StateConstants;
import be.belvino.repository.CRC;
import be.belvino.users.RightConstants;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.data.StringTriple;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;

public class RepositoryService extends Service {

	/** The quality of thumbnails, and their size in pixels. */
	private static final String THUMBNAIL = "10";
	private static final int THUMB_SIZE = 80;
	/** Most files that searchFiles answers; more sets its overflow flag. */
	private static final int MAX_FILES = 500;
	/** Extensions whose content searchFiles reads as text. */
	private static final Set<String> TEXTS = new HashSet<String>(Arrays.asList("txt", "html", "htm", "xml", "csv"));

	/** The folder of the file bytes of each store. */
	private static final Map<Store, File> FOLDERS = new WeakHashMap<Store, File>();
	/** The parts of a file sent so far with sendFilePart, by client uid. */
	private static final Map<String, File> PARTS = new HashMap<String, File>();

	// meta info, languages //////////////////////////////////////////////

	/**
	 * The server's languages (langues/langue id code locale), formats (formats/format id media ext)
	 * and qualities (qualites/qualite id, its name in the language); for a resource, also its
	 * category (idc), the categories it is linked to (links) and its texts (ressource/description,
	 * remarque).
	 */
	public Document getMetaInfo(String idr, String idLanguage) {
		final Element root = new Element("metainfo");
		final Element resource = idr == null ? null : find("resource", idr);
		final Locale locale = locale(idLanguage);
		if (resource != null) {
			root.setAttribute("idc", resource.getAttributeValue("idc"));
			root.setAttribute("links", resource.getAttributeValue("links", "").trim().replace(' ', ','));
			root.addContent(new Element("ressource")
					.addContent(new Element("description").setText(text(resource, "idtDescription", locale)))
					.addContent(new Element("remarque").setText(text(resource, "idtRemarque", locale))));
		}
		final Element languages = new Element("langues");
		for (Element e : store.list("language")) {
			languages.addContent(new Element("langue").setAttribute("id", e.getAttributeValue("id"))
					.setAttribute("code", e.getAttributeValue("locale")).setAttribute("locale", e.getAttributeValue("locale"))
					.setAttribute("name", e.getAttributeValue("name")));
		}
		final Element formats = new Element("formats");
		for (Element e : store.list("format")) {
			formats.addContent(new Element("format").setAttribute("id", e.getAttributeValue("id"))
					.setAttribute("media", e.getAttributeValue("media")).setAttribute("ext", e.getAttributeValue("ext")));
		}
		final Element qualities = new Element("qualites");
		for (Element e : store.list("quality")) {
			qualities.addContent(new Element("qualite").setAttribute("id", e.getAttributeValue("id")).setText(text(e, "idt", locale)));
		}
		return new Document(root.addContent(languages).addContent(formats).addContent(qualities));
	}

	// categories ////////////////////////////////////////////////////////

	/** The category tree: nested category elements (id idp idt state [alias] [color]) named in the language. */
	public Document getCategories(String idLanguage) {
		final Element root = new Element("categories");
		addCategories(root, store.root, null, locale(idLanguage));
		return new Document(root);
	}

	@SuppressWarnings("unchecked")
	private void addCategories(Element to, Element from, String idp, Locale locale) {
		for (Element c : (List<Element>) from.getChildren("mmcategory")) {
			final Element e = new Element("category").setAttribute("id", c.getAttributeValue("id"))
					.setAttribute("idt", c.getAttributeValue("idt")).setAttribute("state", c.getAttributeValue("state", "0"))
					.setText(text(c, "idt", locale));
			if (idp != null) {
				e.setAttribute("idp", idp);
			}
			for (String a : new String[] { "alias", "color" }) {
				if (c.getAttribute(a) != null) {
					e.setAttribute(a, c.getAttributeValue(a));
				}
			}
			to.addContent(e);
			addCategories(e, c, c.getAttributeValue("id"), locale);
		}
	}

	/** Creates a category under another (null: at the top), named in a language (null: in all); answers its idc, its parent and its idt. */
	public StringTriple createSubCategory(String idp, String idLanguage, String name) {
		right(RightConstants.WRITE, idp);
		final Element parent = idp == null ? store.root : category(idp);
		final Element category = new Element("mmcategory").setAttribute("id", store.nextIdInTree("mmcategory"))
				.setAttribute("state", "0");
		category.setAttribute("idt", store.createText(name, locales(idLanguage)));
		parent.addContent(category);
		return new StringTriple(category.getAttributeValue("id"), idp, category.getAttributeValue("idt"));
	}

	/** Exchanges the places of two sibling categories. */
	public boolean swapCategories(String idc1, String idc2) {
		right(RightConstants.WRITE, idc1);
		final Element a = category(idc1), b = category(idc2);
		final Element parent = a.getParentElement();
		if (parent != b.getParentElement()) {
			return false;
		}
		final int ia = parent.indexOf(a), ib = parent.indexOf(b);
		parent.removeContent(a);
		parent.removeContent(b);
		if (ia < ib) {
			parent.addContent(ia, b);
			parent.addContent(ib, a);
		} else {
			parent.addContent(ib, a);
			parent.addContent(ia, b);
		}
		return true;
	}

	/** Deletes an empty category: false when it is locked, or holds categories, resources or links. */
	public boolean deleteCategory(String idc) {
		right(RightConstants.WRITE, idc);
		final Element category = category(idc);
		if (locked(category) || !category.getChildren("mmcategory").isEmpty()) {
			return false;
		}
		for (Element resource : store.list("resource")) {
			if (idc.equals(resource.getAttributeValue("idc")) || links(resource).contains(idc)) {
				return false;
			}
		}
		category.detach();
		removeText(category.getAttributeValue("idt"));
		return true;
	}

	/** Moves a category under another (null: to the top); false when it is locked or the target is inside it. */
	public boolean moveCategory(String target, String idc) {
		right(RightConstants.WRITE, idc);
		right(RightConstants.WRITE, target);
		final Element category = category(idc);
		final Element parent = target == null ? store.root : category(target);
		for (Element e = parent; e != null; e = e.getParentElement()) {
			if (e == category) {
				return false;
			}
		}
		if (locked(category)) {
			return false;
		}
		category.detach();
		parent.addContent(category);
		return true;
	}

	/** Whether the caller has this level on a category (see Store.right). */
	public boolean hasRightOnCategory(String idc, int level) {
		return store.right(user, "MM", scopes(idc)) >= level;
	}

	/** Whether the caller has this level on a resource: its own rules, then its category's. */
	public boolean hasRightOnDocument(String idr, int level) {
		final List<String> scopes = new ArrayList<String>(Arrays.asList(scopes(find("resource", idr).getAttributeValue("idc"))));
		scopes.add(0, "D" + idr);
		return store.right(user, "MM", scopes.toArray(new String[scopes.size()])) >= level;
	}

	/** Sets the colour of a category, "#rrggbb" (null: none). */
	public void setColor(String idc, String color) {
		right(RightConstants.WRITE, idc);
		set(category(idc), "color", color);
	}

	public String getAliasForCategory(String idc) {
		return category(idc).getAttributeValue("alias");
	}

	/** Sets the alias of a category (null: none); an alias used by another category is refused. */
	public void setAliasForCategory(String idc, String alias) {
		right(RightConstants.MANAGE, idc);
		final String other = alias == null ? null : getCategoryForAlias(alias);
		if (other != null && !other.equals(idc)) {
			throw new IllegalArgumentException("#NAME:" + alias);
		}
		set(category(idc), "alias", alias);
	}

	/** The category with this alias, null if none. */
	public String getCategoryForAlias(String alias) {
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter("mmcategory")); i.hasNext();) {
			final Element c = (Element) i.next();
			if (alias.equals(c.getAttributeValue("alias"))) {
				return c.getAttributeValue("id");
			}
		}
		return null;
	}

	/** Sets the state of a category (1 keywords, 2 locked); a category with an alias stays locked. Answers the state kept. */
	public int setState(String idc, int state) {
		right(RightConstants.WRITE, idc);
		final Element category = category(idc);
		if (category.getAttribute("alias") != null) {
			state |= StateConstants.LOCKED;
		}
		category.setAttribute("state", String.valueOf(state));
		return state;
	}

	/** The idt of the name of a category. */
	public int getCategoryNameTranslated(String idc) {
		return Integer.parseInt(category(idc).getAttributeValue("idt"));
	}

	/**
	 * Deletes a category with all it holds: one byte per thing removed, 1 for a category, 2 for a
	 * link, 3 for a resource.
	 */
	public void destroyCategory(OutputStream out, String idc) throws IOException {
		right(RightConstants.MANAGE, idc);
		final Element category = category(idc);
		final Set<String> ids = subtree(idc, true);
		for (Element resource : new ArrayList<Element>(store.list("resource"))) {
			if (ids.contains(resource.getAttributeValue("idc"))) {
				deleteRessource(resource.getAttributeValue("id"));
				out.write(3);
				continue;
			}
			final List<String> links = links(resource);
			if (links.removeAll(ids)) {
				out.write(2);
				setLinks(resource, links);
			}
		}
		for (Iterator<?> i = category.getDescendants(new ElementFilter("mmcategory")); i.hasNext();) {
			removeText(((Element) i.next()).getAttributeValue("idt"));
			out.write(1);
		}
		removeText(category.getAttributeValue("idt"));
		category.detach();
		out.write(1);
	}

	// resources /////////////////////////////////////////////////////////

	/** Creates a resource in a category, named in a language (null: in all); answers its idr. */
	public String createRessource(String idc, String idLanguage, String name) {
		right(RightConstants.WRITE, idc);
		category(idc);
		final Element resource = new Element("resource").setAttribute("id", String.valueOf(store.nextId("resource"))).setAttribute("idc", idc)
				.setAttribute("online", "0").setAttribute("modified", String.valueOf(System.currentTimeMillis()));
		resource.setAttribute("idtDescription", store.createText(name, locales(idLanguage)));
		for (String a : new String[] { "idtRemarque", "idtAuthor", "idtInfo" }) {
			resource.setAttribute(a, store.createText(null));
		}
		store.root.addContent(resource);
		return resource.getAttributeValue("id");
	}

	/** Deletes a resource, its texts and its files. */
	@SuppressWarnings("unchecked")
	public void deleteRessource(String idr) throws IOException {
		final Element resource = find("resource", idr);
		right(RightConstants.WRITE, resource.getAttributeValue("idc"));
		for (Element file : new ArrayList<Element>((List<Element>) resource.getChildren("file"))) {
			bytes(file).delete();
		}
		for (String a : new String[] { "idtDescription", "idtRemarque", "idtAuthor", "idtInfo" }) {
			removeText(resource.getAttributeValue(a));
		}
		resource.detach();
	}

	/** Moves a resource to a category, where it stops being a link. */
	public boolean moveRessource(String target, String idr) {
		if (target == null) {
			return false;
		}
		right(RightConstants.WRITE, target);
		final Element resource = find("resource", idr);
		right(RightConstants.WRITE, resource.getAttributeValue("idc"));
		final List<String> links = links(resource);
		links.remove(target);
		setLinks(resource, links);
		resource.setAttribute("idc", target);
		return true;
	}

	/** Links a resource into a category; false when it is there already. */
	public boolean createLink(String target, String idr) {
		right(RightConstants.WRITE, target);
		final Element resource = find("resource", idr);
		final List<String> links = links(resource);
		if (target.equals(resource.getAttributeValue("idc")) || links.contains(target)) {
			return false;
		}
		links.add(target);
		setLinks(resource, links);
		return true;
	}

	/** Removes the link of a resource from a category (sub: and from the categories below it); false if there was none. */
	public boolean removeLink(String idc, String idr, boolean sub) {
		right(RightConstants.WRITE, idc);
		final Element resource = find("resource", idr);
		final List<String> links = links(resource);
		final boolean removed = links.removeAll(subtree(idc, sub));
		setLinks(resource, links);
		return removed;
	}

	/**
	 * The resources of a category (links included) whose files pass the filters, each a row: [0]
	 * idr, [1] name, [2] alternative text, [3] idc, [4] "n,l1.l2" languages of the files,
	 * [5] "n,e1,e2" extensions, [6] "n,q1,q2" qualities, [7] R (resource) or L (link), [8] online
	 * "1", [9] number of files, [10] copyright, [11] modified (ms). exts, langs and quals are lists
	 * of ids (null: any); keywords are words that the texts, keywords or file names hold; used is 1
	 * for resources that documents use, -1 for the others (then in all categories when idc is null),
	 * 0 for all.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String[]> search(String idLanguage, String idc, String exts, String langs, String quals, String keywords,
			int used) throws IOException {
		folder();
		final Locale locale = locale(idLanguage);
		final Set<String> formats = ids(exts), languages = ids(langs), qualities = ids(quals);
		final ArrayList<String[]> rows = new ArrayList<String[]>();
		for (Element resource : store.list("resource")) {
			final boolean own = resource.getAttributeValue("idc").equals(idc);
			if (idc != null && !own && !links(resource).contains(idc)
					|| used != 0 && referring("idr", "IDR", resource.getAttributeValue("id")).isEmpty() == (used > 0)
					|| keywords != null && !matches(resource, keywords.split("\\s+"), locale)) {
				continue;
			}
			final Set<String> l = new TreeSet<String>(), e = new TreeSet<String>(), q = new TreeSet<String>();
			boolean passes = formats == null && languages == null && qualities == null;
			for (Element file : (List<Element>) resource.getChildren("file")) {
				final Element format = format(file);
				final String lang = file.getAttributeValue("lang", "0");
				if ((formats == null || format != null && formats.contains(format.getAttributeValue("id")))
						&& (qualities == null || qualities.contains(file.getAttributeValue("quality")))
						&& (languages == null || languages.contains(lang) || "0".equals(lang))) {
					passes = true;
				}
				final Locale fl = locale(lang);
				if (fl != null) {
					l.add(fl.getLanguage());
				}
				e.add(file.getAttributeValue("ext").toLowerCase());
				q.add(file.getAttributeValue("quality"));
			}
			if (passes) {
				rows.add(new String[] { resource.getAttributeValue("id"), text(resource, "idtDescription", locale),
						text(resource, "idtRemarque", locale), resource.getAttributeValue("idc"), l.size() + "," + String.join(".", l),
						list(e), list(q), own || idc == null ? "R" : "L", resource.getAttributeValue("online", "0"),
						String.valueOf(resource.getChildren("file").size()), text(resource, "idtAuthor", locale),
						resource.getAttributeValue("modified", "0") });
			}
		}
		return rows;
	}

	/**
	 * A resource, in a language (its texts in that language, else their default, for editing): root
	 * ressource (idr idc name online) with description, remarque, author, info and its files.
	 */
	@SuppressWarnings("unchecked")
	public Document getRessourceInfo(String idr, String idLanguage) throws IOException {
		folder();
		final Element resource = find("resource", idr);
		final Locale locale = locale(idLanguage);
		final Element root = new Element("ressource").setAttribute("idr", idr).setAttribute("idc", resource.getAttributeValue("idc"))
				.setAttribute("name", exact(resource, "idtDescription", locale)).setAttribute("online", resource.getAttributeValue("online", "0"));
		root.addContent(new Element("description").setText(exact(resource, "idtDescription", locale)));
		root.addContent(new Element("remarque").setText(exact(resource, "idtRemarque", locale)));
		root.addContent(new Element("author").setText(exact(resource, "idtAuthor", locale)));
		root.addContent(new Element("info").setText(exact(resource, "idtInfo", locale)));
		for (Element file : (List<Element>) resource.getChildren("file")) {
			final Element e = new Element("file").setAttribute("idf", file.getAttributeValue("id"));
			for (String a : new String[] { "ext", "quality", "width", "height", "size", "lang", "name", "pere" }) {
				if (file.getAttribute(a) != null) {
					e.setAttribute(a, file.getAttributeValue(a));
				}
			}
			final Element format = format(file);
			e.setAttribute("media", format == null ? "X" : format.getAttributeValue("media"));
			e.setAttribute("selected", file.getAttributeValue("selected", "false"));
			root.addContent(e);
		}
		return new Document(root);
	}

	/** Sets the name of a resource in a language. */
	public void setRessourceName(String idr, String name, String idLanguage) {
		final Element resource = find("resource", idr);
		right(RightConstants.WRITE, resource.getAttributeValue("idc"));
		store.setText(resource.getAttributeValue("idtDescription"), locale(idLanguage), name);
		touch(resource);
	}

	/** Saves the texts of a resource in a language, its category and its online flag (see DialogFichier). */
	public void save(String idr, String description, String remark, String author, String idLanguage, int idc, boolean online,
			String login, String info) {
		final Element resource = find("resource", idr);
		right(RightConstants.WRITE, resource.getAttributeValue("idc"));
		final Locale locale = locale(idLanguage);
		store.setText(resource.getAttributeValue("idtDescription"), locale, description);
		store.setText(resource.getAttributeValue("idtRemarque"), locale, remark);
		store.setText(resource.getAttributeValue("idtAuthor"), locale, author);
		store.setText(resource.getAttributeValue("idtInfo"), locale, info);
		if (idc >= 0 && !String.valueOf(idc).equals(resource.getAttributeValue("idc"))) {
			moveRessource(String.valueOf(idc), idr);
		}
		resource.setAttribute("online", online ? "1" : "0");
		touch(resource);
	}

	public void touchRessource(String idr) {
		touch(find("resource", idr));
	}

	// files /////////////////////////////////////////////////////////////

	/** A file's bytes. */
	public File getFile(String idf) throws IOException {
		return bytes(find("file", idf));
	}

	/**
	 * The files of a resource, each a row: [0] idf, [1] idr, [2] quality, [3] extension, [4]
	 * language, [5] width, [6] height, [7] size, [8] parent file, [9] modified (ms), [10] author,
	 * [11] file name.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String[]> loadFiles(String idr, boolean throwIfEmpty) throws IOException {
		folder();
		final ArrayList<String[]> rows = new ArrayList<String[]>();
		for (Element f : (List<Element>) find("resource", idr).getChildren("file")) {
			rows.add(new String[] { f.getAttributeValue("id"), idr, f.getAttributeValue("quality"), f.getAttributeValue("ext").toLowerCase(),
					f.getAttributeValue("lang", "0"), f.getAttributeValue("width", "-1"), f.getAttributeValue("height", "-1"),
					f.getAttributeValue("size"), f.getAttributeValue("pere"), f.getAttributeValue("modified"), f.getAttributeValue("author"),
					f.getAttributeValue("name") });
		}
		if (rows.isEmpty() && throwIfEmpty) {
			throw new FileNotFoundException("no file in resource " + idr);
		}
		return rows;
	}

	/**
	 * Adds a file to a resource: its bytes (null: the parts sent before with sendFilePart), its
	 * extension, language (null: none), quality (null: the default one), author, name, the file it
	 * is made from (null: none; it then replaces a file made from the same one in the same quality)
	 * and whether it has colours. Answers its idf.
	 */
	@SuppressWarnings("unchecked")
	public String newFile(File file, String ext, String idr, String idLanguage, String quality, String login, String name,
			String pere, boolean colour) throws IOException {
		final Element resource = find("resource", idr);
		right(RightConstants.WRITE, resource.getAttributeValue("idc"));
		if (quality == null) {
			quality = defaultQuality();
		}
		if (pere != null) {
			find("file", pere);
			for (Element other : new ArrayList<Element>((List<Element>) resource.getChildren("file"))) {
				if (pere.equals(other.getAttributeValue("pere")) && quality.equals(other.getAttributeValue("quality"))) {
					deleteFile(other.getAttributeValue("id"));
				}
			}
		}
		final Element e = new Element("file").setAttribute("id", store.nextIdInTree("file")).setAttribute("ext", ext.toUpperCase())
				.setAttribute("quality", quality).setAttribute("lang", idLanguage == null ? "0" : idLanguage)
				.setAttribute("color", String.valueOf(colour)).setAttribute("selected", "false");
		set(e, "pere", pere);
		resource.addContent(e);
		store(e, file, login, name);
		touch(resource);
		return e.getAttributeValue("id");
	}

	/** Replaces the bytes of a file (null: the parts sent before with sendFilePart), named anew. */
	public void sendFile(File file, String idf, String name) throws IOException {
		final Element e = find("file", idf);
		right(RightConstants.WRITE, e.getParentElement().getAttributeValue("idc"));
		store(e, file, user.getAttributeValue("login"), name);
		touch(e.getParentElement());
	}

	/** One part of a file too large for one call; part 0 starts a new file. */
	public void sendFilePart(File part, int index) throws IOException {
		synchronized (PARTS) {
			File parts = PARTS.get(uid);
			if (index == 0 || parts == null) {
				parts = File.createTempFile("stand-in", ".parts");
				parts.deleteOnExit();
				PARTS.put(uid, parts);
			}
			try (OutputStream out = new FileOutputStream(parts, true)) {
				Files.copy(part.toPath(), out);
			}
		}
	}

	/** Deletes a file and the files made from it. */
	@SuppressWarnings("unchecked")
	public void deleteFile(String idf) throws IOException {
		final Element file = find("file", idf);
		final Element resource = file.getParentElement();
		right(RightConstants.WRITE, resource.getAttributeValue("idc"));
		for (Element other : new ArrayList<Element>((List<Element>) resource.getChildren("file"))) {
			if (idf.equals(other.getAttributeValue("pere"))) {
				deleteFile(other.getAttributeValue("id"));
			}
		}
		bytes(file).delete();
		file.detach();
		touch(resource);
	}

	/** Marks a file as the chosen version in its language, or not; marking one unmarks the others. */
	@SuppressWarnings("unchecked")
	public void setSelected(String idf, String idLanguage, boolean selected) {
		final Element file = find("file", idf);
		right(RightConstants.WRITE, file.getParentElement().getAttributeValue("idc"));
		if (selected) {
			for (Element other : (List<Element>) file.getParentElement().getChildren("file")) {
				if (other.getAttributeValue("lang", "0").equals(file.getAttributeValue("lang", "0"))) {
					other.setAttribute("selected", "false");
				}
			}
		}
		file.setAttribute("selected", String.valueOf(selected));
	}

	/** Exchanges the places of two files of a resource. */
	public void moveFile(int idf1, int idf2) {
		final Element a = find("file", String.valueOf(idf1)), b = find("file", String.valueOf(idf2));
		final Element resource = a.getParentElement();
		right(RightConstants.WRITE, resource.getAttributeValue("idc"));
		if (resource != b.getParentElement()) {
			throw new IllegalArgumentException("files of different resources");
		}
		final int ia = resource.indexOf(a), ib = resource.indexOf(b);
		resource.removeContent(a);
		resource.removeContent(b);
		resource.addContent(Math.min(ia, ib), ia < ib ? b : a);
		resource.addContent(Math.max(ia, ib), ia < ib ? a : b);
		touch(resource);
	}

	/**
	 * The files that pass the filters of the map (see SubModuleFiles.reload), at most MAX_FILES:
	 * root @overflow with one file element each (idf idr ext quality width height ms size lang author
	 * name text alt link online media score), its text the start of a text document's content.
	 */
	@SuppressWarnings("unchecked")
	public Document searchFiles(String idLanguage, Map<String, Object> map) throws IOException {
		folder();
		final Locale locale = locale(idLanguage);
		final String idc = (String) map.get("IDC");
		final Set<String> categories = idc == null ? null : subtree(idc, "true".equals(map.get("SUB")));
		final Element root = new Element("files");
		int count = 0;
		for (Element resource : store.list("resource")) {
			final boolean link = categories != null && !categories.contains(resource.getAttributeValue("idc"));
			if (link && !links(resource).removeAll(categories) || !is(map, "IDR", resource.getAttributeValue("id"))
					|| !contains(map, "COPYRIGHT", text(resource, "idtAuthor", locale))
					|| map.get("KEYWORD") != null && !hasWord(resource, map.get("KEYWORD").toString())) {
				continue;
			}
			final String name = text(resource, "idtDescription", locale), alt = text(resource, "idtRemarque", locale);
			for (Element file : (List<Element>) resource.getChildren("file")) {
				final Element format = format(file);
				final String media = format == null ? "X" : format.getAttributeValue("media");
				final String text = TEXTS.contains(file.getAttributeValue("ext").toLowerCase())
						? new String(Files.readAllBytes(bytes(file).toPath()), StandardCharsets.UTF_8) : null;
				final int width = number(file, "width"), height = number(file, "height"), size = number(file, "size");
				final long modified = Long.parseLong(file.getAttributeValue("modified"));
				final String orientation = map.get("ORIENTATION") == null ? null : height > width ? "1" : "2";
				if (!is(map, "IDF", file.getAttributeValue("id")) || !is(map, "IDMS", media)
						|| !in(map, "IDFS", format == null ? null : format.getAttributeValue("id"))
						|| !in(map, "IDQS", file.getAttributeValue("quality"))
						|| !"0".equals(file.getAttributeValue("lang")) && !in(map, "IDLS", file.getAttributeValue("lang"))
						|| !in(map, "ORIENTATION", orientation)
						|| map.get("COULEUR") != null && !map.get("COULEUR").toString().equals(file.getAttributeValue("color"))
						|| !contains(map, "TEXT", name + " " + alt + " " + file.getAttributeValue("name"))
						|| !contains(map, "FILENAME", file.getAttributeValue("name"))
						|| !contains(map, "CONTENT", text == null ? "" : text)
						|| map.get("AUTHOR") != null && !map.get("AUTHOR").toString().equalsIgnoreCase(file.getAttributeValue("author"))
						|| map.get("SELECTED") != null && !"true".equals(file.getAttributeValue("selected"))
						|| !between(map, "WIDTH", width) || !between(map, "HEIGHT", height) || !between(map, "SIZE", size)
						|| map.get("DATE_MIN") != null && modified < ((Date) map.get("DATE_MIN")).getTime()
						|| map.get("DATE_MAX") != null && modified > ((Date) map.get("DATE_MAX")).getTime()) {
					continue;
				}
				if (++count > MAX_FILES) {
					return new Document(root.setAttribute("overflow", "true"));
				}
				final Element e = new Element("file").setAttribute("idf", file.getAttributeValue("id"))
						.setAttribute("idr", resource.getAttributeValue("id")).setAttribute("ext", file.getAttributeValue("ext"))
						.setAttribute("quality", file.getAttributeValue("quality")).setAttribute("width", String.valueOf(width))
						.setAttribute("height", String.valueOf(height)).setAttribute("ms", String.valueOf(modified))
						.setAttribute("size", String.valueOf(size)).setAttribute("lang", file.getAttributeValue("lang", "0"))
						.setAttribute("author", file.getAttributeValue("author", "")).setAttribute("name", file.getAttributeValue("name"))
						.setAttribute("text", name).setAttribute("alt", alt).setAttribute("link", String.valueOf(link))
						.setAttribute("online", resource.getAttributeValue("online", "0")).setAttribute("media", media);
				if (map.get("CONTENT") != null) {
					e.setAttribute("score", "100");
				}
				if (text != null && "D".equals(media)) {
					e.setText(text.substring(0, Math.min(text.length(), 300)));
				}
				root.addContent(e);
			}
		}
		return new Document(root.setAttribute("overflow", "false"));
	}

	/**
	 * The files with these checksums (the client's CRC: Adler-32 and CRC-32, each folded to an int)
	 * and this size, other than idf, each a row: [0] the name of its resource in the language, [1]
	 * its category, [2] its idr, [3] its idf.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String[]> checkDoublon(String idf, String idLanguage, int crc1, int crc2, int size) throws IOException {
		folder();
		final ArrayList<String[]> rows = new ArrayList<String[]>();
		for (Element resource : store.list("resource")) {
			for (Element file : (List<Element>) resource.getChildren("file")) {
				if (number(file, "size") == size && !file.getAttributeValue("id").equals(idf)) {
					final CRC crc = new CRC(bytes(file));
					if (crc.crc1 == crc1 && crc.crc2 == crc2) {
						rows.add(new String[] { text(resource, "idtDescription", locale(idLanguage)), resource.getAttributeValue("idc"),
								resource.getAttributeValue("id"), file.getAttributeValue("id") });
					}
				}
			}
		}
		return rows;
	}

	/** The image files of a category (SUB "true": and of the categories below it): file elements idf idr quality [pere]. */
	@SuppressWarnings("unchecked")
	public Document searchImages(String idLanguage, Map<String, Object> map) {
		final String idc = (String) map.get("IDC");
		final Set<String> categories = idc == null ? null : subtree(idc, "true".equals(map.get("SUB")));
		final Element root = new Element("files");
		for (Element resource : store.list("resource")) {
			if (categories != null && !categories.contains(resource.getAttributeValue("idc"))) {
				continue;
			}
			for (Element file : (List<Element>) resource.getChildren("file")) {
				final Element format = format(file);
				if (format != null && "I".equals(format.getAttributeValue("media"))) {
					final Element e = new Element("file").setAttribute("idf", file.getAttributeValue("id"))
							.setAttribute("idr", resource.getAttributeValue("id")).setAttribute("quality", file.getAttributeValue("quality"));
					set(e, "pere", file.getAttributeValue("pere"));
					root.addContent(e);
				}
			}
		}
		return new Document(root);
	}

	// maintenance ///////////////////////////////////////////////////////

	/** The stand-in's searches read the store itself, so its index is always up. */
	public boolean isIndexStarted() {
		return true;
	}

	/** Reads again the size, dimensions and colour of every file from its bytes. */
	@SuppressWarnings("unchecked")
	public void indexAll() throws IOException {
		right(RightConstants.MANAGE);
		for (Element resource : store.list("resource")) {
			for (Element file : (List<Element>) resource.getChildren("file")) {
				describe(file, bytes(file));
			}
		}
	}

	/** Deletes the resources that have no file and that no document uses; answers how many. */
	public int clean() throws IOException {
		right(RightConstants.MANAGE);
		int count = 0;
		for (Element resource : new ArrayList<Element>(store.list("resource"))) {
			if (resource.getChildren("file").isEmpty() && referring("idr", "IDR", resource.getAttributeValue("id")).isEmpty()) {
				deleteRessource(resource.getAttributeValue("id"));
				count++;
			}
		}
		return count;
	}

	/** Deploys the WAR file of a resource: the stand-in has no web container, it records when. */
	@SuppressWarnings("unchecked")
	public void deployWAR(String idr) {
		final Element resource = find("resource", idr);
		right(RightConstants.MANAGE, resource.getAttributeValue("idc"));
		for (Element file : (List<Element>) resource.getChildren("file")) {
			if ("WAR".equals(file.getAttributeValue("ext"))) {
				resource.setAttribute("deployed", String.valueOf(System.currentTimeMillis()));
				return;
			}
		}
		throw new IllegalArgumentException("no WAR file in resource " + idr);
	}

	// keywords //////////////////////////////////////////////////////////

	/**
	 * All keywords: keyword elements (id, count) with one text per language (id); count is how many
	 * of these resources have it (null: of all resources).
	 */
	@SuppressWarnings("unchecked")
	public Document getKeywords(String[] idrs) {
		final Element root = new Element("keywords");
		for (Element keyword : store.list("keyword")) {
			int count = 0;
			for (Element resource : store.list("resource")) {
				if ((idrs == null || Arrays.asList(idrs).contains(resource.getAttributeValue("id")))
						&& keywords(resource).contains(keyword.getAttributeValue("id"))) {
					count++;
				}
			}
			final Element e = (Element) keyword.clone();
			root.addContent(e.setAttribute("count", String.valueOf(count)));
		}
		return new Document(root);
	}

	/** Saves the keywords edited in the document of getKeywords: state bits 1 created, 2 modified, 4 deleted. */
	@SuppressWarnings("unchecked")
	public void setKeywords(Document document) {
		right(RightConstants.WRITE);
		for (Element e : (List<Element>) document.getRootElement().getChildren("keyword")) {
			final int state = StringHelper.parseInt(e.getAttributeValue("state"), 0);
			final Element keyword = e.getAttribute("id") == null ? null : find("keyword", e.getAttributeValue("id"));
			if ((state & 4) != 0) {
				if (keyword != null) {
					for (Element resource : store.list("resource")) {
						final List<String> list = keywords(resource);
						list.remove(keyword.getAttributeValue("id"));
						resource.setAttribute("keywords", String.join(" ", list));
					}
					keyword.detach();
				}
			} else if ((state & 3) != 0) {
				final Element target = keyword != null ? keyword : new Element("keyword").setAttribute("id", String.valueOf(store.nextId("keyword")));
				target.removeChildren("text");
				for (Element text : (List<Element>) e.getChildren("text")) {
					target.addContent(new Element("text").setAttribute("id", text.getAttributeValue("id")).setText(text.getText()));
				}
				if (keyword == null) {
					store.root.addContent(target);
				}
			}
		}
	}

	/** Adds a keyword to these resources, or removes it. */
	public void changeKeyword(String[] idrs, String id, boolean add) {
		find("keyword", id);
		for (String idr : idrs) {
			final Element resource = find("resource", idr);
			right(RightConstants.WRITE, resource.getAttributeValue("idc"));
			final List<String> list = keywords(resource);
			list.remove(id);
			if (add) {
				list.add(id);
			}
			resource.setAttribute("keywords", String.join(" ", list));
		}
	}

	/** The keywords of a resource in a language. */
	public String[] getKeywords(String idr, String idLanguage) {
		final List<String> words = new ArrayList<String>();
		for (String id : keywords(find("resource", idr))) {
			final String word = word(find("keyword", id), idLanguage);
			if (word != null) {
				words.add(word);
			}
		}
		return words.toArray(new String[words.size()]);
	}

	/**
	 * Sets the keywords of a resource that have a word in a language (its others stay); a word that
	 * is no keyword yet makes one. Answers the ids of the keywords.
	 */
	public int[] setKeywords(String idr, String idLanguage, String[] words) {
		final Element resource = find("resource", idr);
		right(RightConstants.WRITE, resource.getAttributeValue("idc"));
		final List<String> list = new ArrayList<String>();
		for (String id : keywords(resource)) {
			if (word(find("keyword", id), idLanguage) == null) {
				list.add(id);
			}
		}
		final int[] ids = new int[words.length];
		for (int i = 0; i < words.length; i++) {
			Element found = null;
			for (Element keyword : store.list("keyword")) {
				if (words[i].equalsIgnoreCase(word(keyword, idLanguage))) {
					found = keyword;
				}
			}
			if (found == null) {
				found = new Element("keyword").setAttribute("id", String.valueOf(store.nextId("keyword")))
						.addContent(new Element("text").setAttribute("id", idLanguage).setText(words[i].toUpperCase()));
				store.root.addContent(found);
			}
			if (!list.contains(found.getAttributeValue("id"))) {
				list.add(found.getAttributeValue("id"));
			}
			ids[i] = Integer.parseInt(found.getAttributeValue("id"));
		}
		resource.setAttribute("keywords", String.join(" ", list));
		return ids;
	}

	// translations //////////////////////////////////////////////////////

	/**
	 * The texts of a category and of all it holds, in every language: translations/category (name)
	 * with its translation of type C, an mm element with the translations of its resources (RD
	 * description, RA alternative text, RR copyright) and its categories; then translations/keywords
	 * (K) and translations/qualities (Q). A translation has the id of its text, or of its keyword,
	 * and one text child per language id.
	 */
	public Document getTranslations(String idc) {
		final Element root = new Element("translations");
		root.addContent(translations(category(idc)));
		final Element keywords = new Element("keywords");
		for (Element keyword : store.list("keyword")) {
			final Element translation = new Element("translation").setAttribute("type", "K").setAttribute("id", keyword.getAttributeValue("id"));
			for (Element language : store.list("language")) {
				final String word = word(keyword, language.getAttributeValue("id"));
				if (word != null) {
					translation.addContent(new Element("text").setAttribute("id", language.getAttributeValue("id")).setText(word));
				}
			}
			keywords.addContent(translation);
		}
		final Element qualities = new Element("qualities");
		for (Element quality : store.list("quality")) {
			qualities.addContent(translation("Q", quality.getAttributeValue("idt")));
		}
		return new Document(root.addContent(keywords).addContent(qualities));
	}

	@SuppressWarnings("unchecked")
	private Element translations(Element category) {
		final Element e = new Element("category").setAttribute("id", category.getAttributeValue("id"))
				.setAttribute("name", text(category, "idt", locale));
		e.addContent(translation("C", category.getAttributeValue("idt")));
		final Element mm = new Element("mm");
		for (Element resource : store.list("resource")) {
			if (resource.getAttributeValue("idc").equals(category.getAttributeValue("id"))) {
				mm.addContent(translation("RD", resource.getAttributeValue("idtDescription")));
				mm.addContent(translation("RA", resource.getAttributeValue("idtRemarque")));
				mm.addContent(translation("RR", resource.getAttributeValue("idtAuthor")));
			}
		}
		e.addContent(mm);
		for (Element child : (List<Element>) category.getChildren("mmcategory")) {
			e.addContent(translations(child));
		}
		return e;
	}

	private Element translation(String type, String idt) {
		final Element translation = new Element("translation").setAttribute("type", type).setAttribute("id", idt);
		for (Element language : store.list("language")) {
			final String text = store.text(idt, StringHelper.parseLocale(language.getAttributeValue("locale")));
			if (text != null) {
				translation.addContent(new Element("text").setAttribute("id", language.getAttributeValue("id")).setText(text));
			}
		}
		return translation;
	}

	/** Saves the translations of the document of getTranslations that were changed (touched). */
	@SuppressWarnings("unchecked")
	public void setTranslations(Document document) {
		right(RightConstants.WRITE);
		for (Iterator<?> i = document.getRootElement().getDescendants(new ElementFilter("translation")); i.hasNext();) {
			final Element translation = (Element) i.next();
			if (translation.getAttribute("touched") == null) {
				continue;
			}
			final Element keyword = "K".equals(translation.getAttributeValue("type")) ? find("keyword", translation.getAttributeValue("id")) : null;
			for (Element text : (List<Element>) translation.getChildren("text")) {
				if (keyword == null) {
					store.setText(translation.getAttributeValue("id"), locale(text.getAttributeValue("id")), text.getText());
				} else {
					final Element word = find(keyword, text.getAttributeValue("id"));
					if (word == null) {
						keyword.addContent(new Element("text").setAttribute("id", text.getAttributeValue("id")).setText(text.getText()));
					} else {
						word.setText(text.getText());
					}
				}
			}
		}
	}

	// plain requests ////////////////////////////////////////////////////

	/**
	 * GET ?WORD=&LANG=l: the keywords of a language, one a line. GET ?IDR=r and/or ID=f: the file f,
	 * else the chosen file of r (IDQ=mini: its thumbnail, made from the image when it has none).
	 */
	@Override
	protected void plain(HttpExchange exchange) throws IOException {
		final Map<String, String> query = new HashMap<String, String>();
		final String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			final int eq = pair.indexOf('=');
			query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		final byte[] bytes;
		String type = "application/octet-stream";
		synchronized (store) {
			if (query.containsKey("WORD")) {
				final Set<String> words = new TreeSet<String>();
				for (Element keyword : store.list("keyword")) {
					final String word = word(keyword, query.get("LANG"));
					if (word != null && word.startsWith(query.get("WORD").toUpperCase())) {
						words.add(word);
					}
				}
				bytes = (String.join("\n", words) + "\n").getBytes(StandardCharsets.UTF_8);
				type = "text/plain; charset=UTF-8";
			} else {
				Element file = null;
				if (query.containsKey("ID")) {
					file = findOrNull("file", query.get("ID"));
				} else if (query.containsKey("IDR")) {
					file = main(findOrNull("resource", query.get("IDR")));
				}
				if (file == null) {
					super.plain(exchange);
					return;
				}
				if ("mini".equals(query.get("IDQ"))) {
					bytes = thumbnail(file);
					type = "image/jpeg";
				} else {
					bytes = Files.readAllBytes(bytes(file).toPath());
					final String ext = file.getAttributeValue("ext").toLowerCase();
					if (ImageIO.getImageReadersBySuffix(ext).hasNext()) {
						type = "image/" + ("jpg".equals(ext) ? "jpeg" : ext);
					}
				}
			}
		}
		if (bytes == null) {
			super.plain(exchange);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** The file that stands for a resource: its chosen file, else its first one that is no thumbnail. */
	@SuppressWarnings("unchecked")
	private static Element main(Element resource) {
		Element first = null;
		for (Element file : resource == null ? new ArrayList<Element>() : (List<Element>) resource.getChildren("file")) {
			if (!THUMBNAIL.equals(file.getAttributeValue("quality"))) {
				if ("true".equals(file.getAttributeValue("selected"))) {
					return file;
				}
				first = first == null ? file : first;
			}
		}
		return first;
	}

	/** The thumbnail of a file: itself if it is one, else the one made from it, else its image scaled down; null if none. */
	@SuppressWarnings("unchecked")
	private byte[] thumbnail(Element file) throws IOException {
		if (!THUMBNAIL.equals(file.getAttributeValue("quality"))) {
			for (Element other : (List<Element>) file.getParentElement().getChildren("file")) {
				if (THUMBNAIL.equals(other.getAttributeValue("quality")) && file.getAttributeValue("id").equals(other.getAttributeValue("pere"))) {
					return Files.readAllBytes(bytes(other).toPath());
				}
			}
			final BufferedImage image = ImageIO.read(bytes(file));
			if (image == null) {
				return null;
			}
			final int max = Math.max(image.getWidth(), image.getHeight());
			final int w = Math.max(1, image.getWidth() * THUMB_SIZE / Math.max(max, THUMB_SIZE));
			final int h = Math.max(1, image.getHeight() * THUMB_SIZE / Math.max(max, THUMB_SIZE));
			final BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, java.awt.Color.WHITE, null);
			g.dispose();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(scaled, "jpg", out);
			return out.toByteArray();
		}
		return Files.readAllBytes(bytes(file).toPath());
	}

	// documents that use media, for XdbService ///////////////////////////

	/**
	 * The documents of the store (document elements, id and name) whose last version uses a media:
	 * by an attribute with this local name and value (an MM field's idr or idf), or by a URL with
	 * key=value.
	 */
	static List<Item> referring(Store store, String attribute, String key, String value) {
		final Pattern url = Pattern.compile("[?&]" + key + "=" + value + "(?!\\d)");
		final List<Item> items = new ArrayList<Item>();
		for (Element document : store.list("document")) {
			final Element version = store.version(document, -1);
			search:
			for (Iterator<?> i = (version == null ? document : version).getDescendants(); i.hasNext();) {
				final Object o = i.next();
				if (o instanceof Element) {
					for (Object a : ((Element) o).getAttributes()) {
						final Attribute at = (Attribute) a;
						if (at.getName().equals(attribute) && at.getValue().equals(value) || url.matcher(at.getValue()).find()) {
							items.add(new Item(document.getAttributeValue("id"), document.getAttributeValue("name")));
							break search;
						}
					}
				} else if (o instanceof org.jdom.Text && url.matcher(((org.jdom.Text) o).getText()).find()) {
					items.add(new Item(document.getAttributeValue("id"), document.getAttributeValue("name")));
					break;
				}
			}
		}
		return items;
	}

	private List<Item> referring(String attribute, String key, String value) {
		return referring(store, attribute, key, value);
	}

	// helpers ///////////////////////////////////////////////////////////

	/** Refuses a change to a user below this level on the media. */
	private void right(int level) {
		right(level, null);
	}

	/** Refuses a change to a user below this level on a category (null: on the media). */
	private void right(int level, String idc) {
		if (store.right(user, "MM", scopes(idc)) < level) {
			throw new SecurityException("#RIGHT");
		}
	}

	/** The rule scopes (see Store.right) of a category: "C" and its id, then its parents'; none for null. */
	private String[] scopes(String idc) {
		final List<String> scopes = new ArrayList<String>();
		for (Element c = idc == null ? null : category(idc); c != null && c.getName().equals("mmcategory"); c = c.getParentElement()) {
			scopes.add("C" + c.getAttributeValue("id"));
		}
		return scopes.toArray(new String[scopes.size()]);
	}

	/** The element with this name and id, at any depth; an unknown id is an error. */
	private Element find(String name, String id) {
		final Element e = findOrNull(name, id);
		if (e == null) {
			throw new IllegalArgumentException("no " + name + " " + id);
		}
		return e;
	}

	private Element findOrNull(String name, String id) {
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter(name)); id != null && i.hasNext();) {
			final Element e = (Element) i.next();
			if (id.equals(e.getAttributeValue("id"))) {
				return e;
			}
		}
		return null;
	}

	private Element category(String idc) {
		return find("mmcategory", idc);
	}

	/** The text child of a keyword with this language id, or null. */
	@SuppressWarnings("unchecked")
	private static Element find(Element keyword, String idLanguage) {
		for (Element text : (List<Element>) keyword.getChildren("text")) {
			if (text.getAttributeValue("id").equals(idLanguage)) {
				return text;
			}
		}
		return null;
	}

	private static String word(Element keyword, String idLanguage) {
		final Element text = find(keyword, idLanguage);
		return text == null ? null : text.getText();
	}

	/** The ids of a category and, with sub, of all the categories below it. */
	private Set<String> subtree(String idc, boolean sub) {
		final Set<String> ids = new HashSet<String>();
		ids.add(idc);
		for (Iterator<?> i = sub ? category(idc).getDescendants(new ElementFilter("mmcategory")) : null; i != null && i.hasNext();) {
			ids.add(((Element) i.next()).getAttributeValue("id"));
		}
		return ids;
	}

	/** Locked: by its state, by an alias, or because a category below it is. */
	private static boolean locked(Element category) {
		if (category.getAttribute("alias") != null || (StringHelper.parseInt(category.getAttributeValue("state"), 0) & StateConstants.LOCKED) != 0) {
			return true;
		}
		for (Iterator<?> i = category.getDescendants(new ElementFilter("mmcategory")); i.hasNext();) {
			if (locked((Element) i.next())) {
				return true;
			}
		}
		return false;
	}

	private static List<String> links(Element resource) {
		return words(resource.getAttributeValue("links"));
	}

	private static void setLinks(Element resource, List<String> links) {
		resource.setAttribute("links", String.join(" ", links));
	}

	private static List<String> keywords(Element resource) {
		return words(resource.getAttributeValue("keywords"));
	}

	private static List<String> words(String value) {
		final List<String> list = new ArrayList<String>();
		for (String s : value == null ? new String[0] : value.trim().split("\\s+")) {
			if (s.length() > 0) {
				list.add(s);
			}
		}
		return list;
	}

	/** The comma-separated ids as a set, null for null. */
	private static Set<String> ids(String csv) {
		return csv == null ? null : new HashSet<String>(Arrays.asList(csv.split(",")));
	}

	/** "n,a,b" */
	private static String list(Set<String> set) {
		return set.size() + "," + String.join(",", set);
	}

	private static void set(Element e, String attribute, String value) {
		if (value == null) {
			e.removeAttribute(attribute);
		} else {
			e.setAttribute(attribute, value);
		}
	}

	private static int number(Element e, String attribute) {
		return StringHelper.parseInt(e.getAttributeValue(attribute), -1);
	}

	private static void touch(Element resource) {
		resource.setAttribute("modified", String.valueOf(System.currentTimeMillis()));
	}

	/** The locale of a language id, null if it is none. */
	private Locale locale(String idLanguage) {
		final Element language = idLanguage == null ? null : store.find("language", "id", idLanguage);
		return language == null ? null : StringHelper.parseLocale(language.getAttributeValue("locale"));
	}

	/** The locale of a language id, else all the languages' locales. */
	private Locale[] locales(String idLanguage) {
		final List<Locale> list = new ArrayList<Locale>();
		for (Element language : store.list("language")) {
			if (idLanguage == null || idLanguage.equals(language.getAttributeValue("id"))) {
				list.add(StringHelper.parseLocale(language.getAttributeValue("locale")));
			}
		}
		return list.toArray(new Locale[list.size()]);
	}

	/** The text named by an idt attribute, in a locale; else its default, else its first translation, else "". */
	private String text(Element e, String attribute, Locale locale) {
		final Element text = store.text(e.getAttributeValue(attribute));
		String value = locale == null ? null : store.text(e.getAttributeValue(attribute), locale);
		if (value == null && text != null) {
			value = store.text(e.getAttributeValue(attribute), null);
			if (value == null && text.getChild("t") != null) {
				value = text.getChild("t").getText();
			}
		}
		return value == null ? "" : value;
	}

	/** The text named by an idt attribute, in a locale, else its default, else "". */
	private String exact(Element e, String attribute, Locale locale) {
		String value = store.text(e.getAttributeValue(attribute), locale);
		value = value == null ? store.text(e.getAttributeValue(attribute), null) : value;
		return value == null ? "" : value;
	}

	private void removeText(String idt) {
		final Element text = store.text(idt);
		if (text != null) {
			text.detach();
		}
	}

	/** Whether the texts, keywords or file names of a resource hold every word. */
	@SuppressWarnings("unchecked")
	private boolean matches(Element resource, String[] words, Locale locale) {
		final StringBuilder sb = new StringBuilder();
		for (String a : new String[] { "idtDescription", "idtRemarque", "idtAuthor", "idtInfo" }) {
			sb.append(text(resource, a, locale)).append(' ');
		}
		for (String id : keywords(resource)) {
			for (Element text : (List<Element>) find("keyword", id).getChildren("text")) {
				sb.append(text.getText()).append(' ');
			}
		}
		for (Element file : (List<Element>) resource.getChildren("file")) {
			sb.append(file.getAttributeValue("name")).append(' ');
		}
		final String all = sb.toString().toLowerCase();
		for (String word : words) {
			if (!all.contains(word.toLowerCase())) {
				return false;
			}
		}
		return true;
	}

	/** Whether a keyword of a resource is this word in some language. */
	@SuppressWarnings("unchecked")
	private boolean hasWord(Element resource, String word) {
		for (String id : keywords(resource)) {
			for (Element text : (List<Element>) find("keyword", id).getChildren("text")) {
				if (text.getText().equalsIgnoreCase(word)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean is(Map<String, Object> map, String key, String value) {
		return map.get(key) == null || map.get(key).toString().equals(value);
	}

	private static boolean in(Map<String, Object> map, String key, String value) {
		return map.get(key) == null || ids(map.get(key).toString()).contains(value);
	}

	private static boolean contains(Map<String, Object> map, String key, String value) {
		return map.get(key) == null || value != null && value.toLowerCase().contains(map.get(key).toString().toLowerCase());
	}

	private static boolean between(Map<String, Object> map, String key, int value) {
		final Object min = map.get(key + "_MIN"), max = map.get(key + "_MAX");
		return (min == null || value >= ((Number) min).intValue()) && (max == null || value <= ((Number) max).intValue());
	}

	/** The meta MM_DEFAULT_QUALITY, else the first quality that is not the thumbnails'. */
	private String defaultQuality() {
		final String quality = store.metas().get("MM_DEFAULT_QUALITY");
		if (quality != null) {
			return quality;
		}
		for (Element e : store.list("quality")) {
			if (!THUMBNAIL.equals(e.getAttributeValue("id"))) {
				return e.getAttributeValue("id");
			}
		}
		return THUMBNAIL;
	}

	/** The format of a file's extension, or null. */
	private Element format(Element file) {
		for (Element format : store.list("format")) {
			if (format.getAttributeValue("ext").equalsIgnoreCase(file.getAttributeValue("ext"))) {
				return format;
			}
		}
		return null;
	}

	/** The folder of the file bytes, made at first use from the media folder beside the data file. */
	@SuppressWarnings("unchecked")
	private File folder() throws IOException {
		synchronized (FOLDERS) {
			File folder = FOLDERS.get(store);
			if (folder == null) {
				folder = Files.createTempDirectory("stand-in-media").toFile();
				folder.deleteOnExit();
				final File[] seeds = new File(store.folder, "media").listFiles();
				for (File seed : seeds == null ? new File[0] : seeds) {
					final File copy = new File(folder, seed.getName());
					copy.deleteOnExit();
					Files.copy(seed.toPath(), copy.toPath());
				}
				FOLDERS.put(store, folder);
				for (Element resource : store.list("resource")) {
					for (Element file : (List<Element>) resource.getChildren("file")) {
						describe(file, bytes(file));
					}
				}
			}
			return folder;
		}
	}

	/** Where the bytes of a file are. */
	private File bytes(Element file) throws IOException {
		return new File(folder(), file.getAttributeValue("id") + "." + file.getAttributeValue("ext").toLowerCase());
	}

	/** Keeps new bytes for a file (null: the parts sent with sendFilePart), with its author and name. */
	private void store(Element e, File file, String login, String name) throws IOException {
		if (file == null) {
			synchronized (PARTS) {
				file = PARTS.remove(uid);
			}
			if (file == null) {
				throw new FileNotFoundException("no file and no part sent");
			}
		}
		final File bytes = bytes(e);
		bytes.deleteOnExit();
		Files.copy(file.toPath(), bytes.toPath(), StandardCopyOption.REPLACE_EXISTING);
		e.setAttribute("author", login == null ? "" : login).setAttribute("name", name == null ? file.getName() : name);
		e.setAttribute("modified", String.valueOf(System.currentTimeMillis()));
		describe(e, bytes);
	}

	/** Sets the size of a file from its bytes, and the dimensions of an image (and whether it has colours, when unknown). */
	private static void describe(Element file, File bytes) throws IOException {
		file.setAttribute("size", String.valueOf(bytes.length()));
		if (file.getAttribute("modified") == null) {
			file.setAttribute("modified", String.valueOf(bytes.lastModified()));
		}
		final BufferedImage image = bytes.length() > 0 ? ImageIO.read(bytes) : null;
		if (image != null) {
			file.setAttribute("width", String.valueOf(image.getWidth())).setAttribute("height", String.valueOf(image.getHeight()));
			boolean colour = false;
			for (int i = 0; i < image.getWidth() * image.getHeight() && !colour && file.getAttribute("color") == null; i++) {
				final int rgb = image.getRGB(i % image.getWidth(), i / image.getWidth());
				colour = (rgb >> 16 & 0xff) != (rgb >> 8 & 0xff) || (rgb >> 8 & 0xff) != (rgb & 0xff);
			}
			if (file.getAttribute("color") == null) {
				file.setAttribute("color", String.valueOf(colour));
			}
		}
	}

	/* Translations tab: media texts and category names */

	/**
	 * The media categories (mmcategory elements, the idt of their name), gzipped: category idc idtName
	 * rightName, with a name child holding a traduction (code, country) per locale.
	 */
	public void listTranslatedCategories(OutputStream out) throws IOException {
		final Element root = new Element("categories");
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter("mmcategory")); i.hasNext();) {
			final Element c = (Element) i.next();
			root.addContent(translations(new Element("category").setAttribute("idc", c.getAttributeValue("id")), "name", "Name", c.getAttributeValue("idt")));
		}
		final GZIPOutputStream gzip = new GZIPOutputStream(out);
		new XMLOutputter().output(new Document(root), gzip);
		gzip.finish();
	}

	/**
	 * The resources with their four texts: ressource idr idc catname and idt/right of Description,
	 * Remarque, Author and Info, with a description child holding its traductions.
	 */
	public void listTranslatedRessources(OutputStream out) throws IOException {
		final Element root = new Element("ressources");
		for (Element r : store.list("resource")) {
			final Element e = new Element("ressource").setAttribute("idr", r.getAttributeValue("id")).setAttribute("idc", r.getAttributeValue("idc", "-1"));
			for (Iterator<?> i = store.root.getDescendants(new ElementFilter("mmcategory")); i.hasNext();) {
				final Element c = (Element) i.next();
				if (c.getAttributeValue("id").equals(r.getAttributeValue("idc"))) {
					final Element name = store.find("text", "id", c.getAttributeValue("idt", ""));
					e.setAttribute("catname", name == null ? "" : TranslateService.translated(name, locale, name.getChildText("t")));
				}
			}
			for (String text : new String[] {"Remarque", "Author", "Info"}) {
				translations(e, null, text, r.getAttributeValue("idt" + text));
			}
			root.addContent(translations(e, "description", "Description", r.getAttributeValue("idtDescription")));
		}
		new XMLOutputter().output(new Document(root), out);
	}

	/** Adds idtX and rightX (a right on MM) for a text, and with a child name, a child holding its traductions. */
	private Element translations(Element e, String child, String name, String idt) {
		e.setAttribute("idt" + name, idt == null ? "-1" : idt).setAttribute("right" + name, String.valueOf(store.right(user, "MM")));
		final Element text = idt == null ? null : store.find("text", "id", idt);
		if (child != null && text != null) {
			final Element translations = new Element(child);
			for (Object o : text.getChildren("t")) {
				final Locale l = StringHelper.parseLocale(((Element) o).getAttributeValue("locale"));
				if (l != null) {
					translations.addContent(new Element("traduction").setAttribute("code", l.getLanguage()).setAttribute("country", l.getCountry()).setText(((Element) o).getText()));
				}
			}
			e.addContent(translations);
		}
		return e;
	}
}
