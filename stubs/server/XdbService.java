/*
 * Part of the server stand-in (see StandInServer): the /servlet/XDB endpoint, called by the
 * client's ClientXML. Each public method answers the client method of the same name.
 */
package server;

import be.belvino.util.FormItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Document;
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

	// --- Documents, categories and mappings, as the reporting jobs call them -------------------
	// A document of the store is a document element (id, name, category, alias, modified in ms,
	// deleted, lock) holding its content as its one child element; its type is that element's name.
	// A category element has id, name, alias, parent and meta children. Ids from 2^24 up are rows
	// of a mapped table (ReportingService).

	/** The document element with this id, deleted or not, or null. */
	static Element document(Store store, int id) {
		return store.find("document", "id", String.valueOf(id));
	}

	private Element existing(int id) {
		final Element document = document(store, id);
		if (document == null || "true".equals(document.getAttributeValue("deleted"))) {
			throw new IllegalArgumentException("no document " + id);
		}
		return document;
	}

	private static Element content(Element document) {
		return (Element) document.getChildren().get(0);
	}

	private static void setContent(Element document, Document doc) {
		document.removeContent();
		document.addContent((Element) doc.getRootElement().clone());
		document.setAttribute("modified", String.valueOf(System.currentTimeMillis()));
	}

	public Integer getCategoryForAlias(String alias) {
		final Element category = store.find("category", "alias", alias);
		return category == null ? -1 : Integer.parseInt(category.getAttributeValue("id"));
	}

	public Integer getDocumentForAlias(String alias) {
		final Element document = store.find("document", "alias", alias);
		return document == null ? -1 : Integer.parseInt(document.getAttributeValue("id"));
	}

	/** The latest change of a document of the category, 0 when it has none. */
	public Long getLastModifiedForCategoryContent(Integer idc) {
		long last = 0;
		for (Element document : store.list("document")) {
			if (idc.toString().equals(document.getAttributeValue("category"))) {
				last = Math.max(last, Long.parseLong(document.getAttributeValue("modified", "0")));
			}
		}
		return last;
	}

	/**
	 * The documents of the category whose fields match: TAG is the type; any other key (but
	 * SUB_CATEGORIES) names elements or attributes of the content, one of which holds the value.
	 */
	@SuppressWarnings("unchecked")
	public Document searchDocuments(Integer idc, Map<String, ?> fields) {
		final Element content = new Element("content");
		for (Element document : store.list("document")) {
			if (!idc.toString().equals(document.getAttributeValue("category")) || "true".equals(document.getAttributeValue("deleted"))) {
				continue;
			}
			boolean match = true;
			for (Map.Entry<String, ?> field : fields.entrySet()) {
				final String value = String.valueOf(field.getValue()).toLowerCase();
				if ("TAG".equals(field.getKey())) {
					match &= content(document).getName().equals(field.getValue());
				} else if (!"SUB_CATEGORIES".equals(field.getKey())) {
					boolean found = false;
					for (Iterator<Object> it = content(document).getDescendants(); it.hasNext() && !found; ) {
						final Object o = it.next();
						if (o instanceof Element) {
							final Element e = (Element) o;
							final String text = field.getKey().equals(e.getName()) ? e.getText() : e.getAttributeValue(field.getKey());
							found = text != null && text.toLowerCase().contains(value);
						}
					}
					match &= found;
				}
			}
			if (match) {
				content.addContent(new Element("document").setAttribute("ID", document.getAttributeValue("id"))
						.setAttribute("NAME", document.getAttributeValue("name", "")).setAttribute("TYPE", content(document).getName()));
			}
		}
		return new Document(new Element("search").addContent(content));
	}

	public Long getLastModified(Integer id) {
		return id >= ReportingService.MAPPED ? 0L : Long.parseLong(existing(id).getAttributeValue("modified", "0"));
	}

	/** The latest content (no versions are kept); a lock is taken by the caller's user. */
	public Document getDocument(Integer id, Integer version, Boolean lock) throws Exception {
		if (id >= ReportingService.MAPPED) {
			return ReportingService.getRow(store, id);
		}
		final Element document = existing(id);
		final String holder = document.getAttributeValue("lock");
		if (lock) {
			if (holder != null && !holder.equals(user.getAttributeValue("id"))) {
				throw new IllegalStateException("#LOCK:" + holder);
			}
			document.setAttribute("lock", user.getAttributeValue("id"));
		}
		return new Document((Element) content(document).clone());
	}

	public void unlock(Integer id) {
		final Element document = document(store, id);
		if (document != null && user.getAttributeValue("id").equals(document.getAttributeValue("lock"))) {
			document.removeAttribute("lock");
		}
	}

	public String getDocumentName(Integer id) throws Exception {
		return id >= ReportingService.MAPPED ? ReportingService.getRowName(store, id) : existing(id).getAttributeValue("name");
	}

	public String getDocumentType(Integer id) {
		return id >= ReportingService.MAPPED ? ReportingService.mapping(store, id).getAttributeValue("tag") : content(existing(id)).getName();
	}

	/** Rights on documents are the user's right on the XML module. */
	public Boolean hasRightOnDocument(Integer id, Integer right) {
		return store.right(user, "XML") >= right;
	}

	public Boolean updateDocument(Integer id, String name, Document doc) throws Exception {
		if (id >= ReportingService.MAPPED) {
			ReportingService.updateRow(store, id, name, doc);
		} else {
			final Element document = existing(id);
			setContent(document, doc);
			document.setAttribute("name", name);
		}
		return Boolean.TRUE;
	}

	public void updateDocument(Integer id, Document doc) throws Exception {
		updateDocument(id, getDocumentName(id), doc);
	}

	/** A new document in the category, or a new row when a mapping keeps its documents there. */
	public Integer addDocument(String name, Document doc, Integer idc) throws Exception {
		for (Element mapping : store.list("mapping")) {
			if (idc.toString().equals(mapping.getAttributeValue("category")) && doc.getRootElement().getName().equals(mapping.getAttributeValue("tag"))) {
				return ReportingService.insertRow(store, mapping, name, doc);
			}
		}
		int id = 0;
		for (Element document : store.list("document")) {
			id = Math.max(id, Integer.parseInt(document.getAttributeValue("id")));
		}
		final Element document = new Element("document").setAttribute("id", String.valueOf(++id)).setAttribute("name", name)
				.setAttribute("category", idc.toString());
		setContent(document, doc);
		store.root.addContent(document);
		return id;
	}

	/** To the trash; a row is deleted from its table. */
	public void deleteDocument(Integer id) throws Exception {
		if (id >= ReportingService.MAPPED) {
			ReportingService.deleteRow(store, id);
		} else {
			existing(id).setAttribute("deleted", "true");
		}
	}

	public void destroyDocument(Integer id) throws Exception {
		if (id >= ReportingService.MAPPED) {
			ReportingService.deleteRow(store, id);
		} else if (document(store, id) != null) {
			document(store, id).detach();
		}
	}

	/** A meta of the category; inherited: else the nearest of its parents that has it. */
	@SuppressWarnings("unchecked")
	public String getCategoryMeta(Integer idc, String name, Boolean inherited) {
		for (Element category = store.find("category", "id", idc.toString()); category != null; category = store.find("category", "id", category.getAttributeValue("parent", ""))) {
			for (Element meta : (List<Element>) category.getChildren("meta")) {
				if (name.equals(meta.getAttributeValue("name"))) {
					return meta.getAttributeValue("value");
				}
			}
			if (!inherited) {
				break;
			}
		}
		return null;
	}

	public String getDocumentTypeMeta(String type, String name) {
		return getDocumentTypeMetas(type).get(name);
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, String> getDocumentTypeMetas(String type) {
		final HashMap<String, String> metas = new HashMap<String, String>();
		final Element doctype = store.find("doctype", "name", type);
		for (Element meta : doctype == null ? new ArrayList<Element>() : (List<Element>) doctype.getChildren("meta")) {
			metas.put(meta.getAttributeValue("name"), meta.getAttributeValue("value"));
		}
		return metas;
	}

	/** The forms (swingForm documents) for documents of this type: their tag attribute. */
	public ArrayList<FormItem> listForms(String type, String tag) {
		final ArrayList<FormItem> forms = new ArrayList<FormItem>();
		for (Element document : store.list("document")) {
			final Element content = content(document);
			if ("swingForm".equals(content.getName()) && !"true".equals(document.getAttributeValue("deleted")) && content.getAttributeValue("tag", "").equals(tag)) {
				forms.add(new FormItem(Integer.parseInt(document.getAttributeValue("id")), tag, tag + ": " + document.getAttributeValue("name")));
			}
		}
		return forms;
	}

	/** The mappings of tables to documents, for the SQL wizard. */
	@SuppressWarnings("unchecked")
	public Document getMappings() {
		final Element root = new Element("x");
		for (Element mapping : store.list("mapping")) {
			root.addContent((Element) mapping.clone());
		}
		return new Document(root);
	}

	/** The tables, columns and foreign keys of a mapping's database. */
	public Document getMappingInfos(Integer id) throws Exception {
		ReportingService.mapping(store, id << 24);
		return ReportingService.describe(store);
	}
}
