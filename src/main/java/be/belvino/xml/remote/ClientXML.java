/*
 * Client side of a remote document and category server. Nearly every public method forwards a
 * method name and boxed arguments to the inherited send and casts the reply. Around those calls it
 * keeps its own state: a list of document ids this client has locked, which is reported on every
 * check call, and time-limited caches for module rights, fetched documents, aliases, authors and
 * the category tree. The constructor logs in and loads the server properties before starting a
 * daemon thread that pings through check every minute. close stops that thread, logs out and
 * empties the caches.
 */
package be.belvino.xml.remote;

import be.belvino.geo.Coord;
import be.belvino.remote.RunnableClient;
import be.belvino.util.Code;
import be.belvino.util.FormItem;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.data.CacheObjectObjectTime;
import be.belvino.util.data.ListInt;
import be.belvino.util.data.TimeOutObject;
import be.belvino.xml.text.form.swing.FormPlayer;
import be.belvino.xml.xsl.DocumentProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

public final class ClientXML extends ClientXMLMetas implements InterfaceXML, Runnable, DocumentProvider {
	/**
	 * Used as the timeout for periodic check calls and as the second argument of the document
	 * cache.
	 */
	private static final int CHECK_TIMEOUT = 30000;
	/**
	 * Interval between keep-alive checks in the background thread: 60 * 1000 = 60000 ms.
	 */
	final static long PING = 60 * 1000;
	public final String id_user;
	/**
	 * Ids of documents fetched with toLock set; guarded by its own monitor and sent to the server,
	 * in reverse order, on every check.
	 */
	private ListInt locks;
	private Properties properties;
	/**
	 * Volatile because the constructor and close write it while the ping thread reads it in its
	 * loop condition.
	 */
	private volatile boolean running;
	/**
	 * Module name to right level, filled in batches by getRightsOnModules.
	 */
	private CacheObjectObjectTime<String, Integer> rightCache = new CacheObjectObjectTime<String, Integer>(64, 10 * 1000);
	/**
	 * Fetched documents keyed by getCacheKey(id, version); entries are dropped for version -1 when
	 * a document is updated, deleted or destroyed.
	 */
	private CacheObjectObjectTime<Long, Document> docCache =new CacheObjectObjectTime<Long, Document>(32, CHECK_TIMEOUT);
	/**
	 * Alias lookups, with keys "C:" plus alias for categories and "D:" plus alias for documents,
	 * so both kinds share one cache without clashing.
	 */
	private CacheObjectObjectTime<String, Integer> aliasCache=new CacheObjectObjectTime<String, Integer>(2048, 120000);
	/**
	 * Last category tree received; its lastModified attribute drives the incremental refresh in
	 * getCategories.
	 */
	private Document categories;
	/**
	 * Author names cached as an array, created with 5*60*1000 as its second argument.
	 */
	private final TimeOutObject<String[]> userList=new TimeOutObject<String[]>(null, 5*60*1000);
	
	public ClientXML(URL url, String login, String passwd)
	throws Exception {
		super(url, login, passwd);
		System.out.println("java: vendor=" + System.getProperty("java.vendor")
			+ ", version=" + System.getProperty("java.version")
			+ ", vm=" + System.getProperty("java.vm.version"));
		System.out.println("os: name=" + System.getProperty("os.name")
			+ ", arch=" + System.getProperty("os.arch")
			+ ", version=" + System.getProperty("os.version"));
		// Must exist before check runs on the next line, since check reads it to build the lock
		// string.
		locks = new ListInt();
		// The login check returns the user id; any failure here aborts construction before the
		// ping thread is started.
		id_user = check(true, false, null);
		// The properties are loaded once here and kept; getProperties returns this value and never
		// fetches it again.
		multipleSend(new RunnableClient() {
			public void runClient()  throws Exception {
				properties = (Properties) ClientXML.this.send("getProperties");
			}
		});
		// Set before the thread starts, so run does not see false and exit at once.
		running = true;
		Thread thread = new Thread(this);
		// A daemon thread does not keep the JVM alive once every non-daemon thread has ended.
		thread.setDaemon(true);
		thread.start();
	}

	public void close() {
		// Cleared first so the ping thread, once woken by notifyAll below, leaves its loop instead
		// of sending another check.
		running = false;
		super.close();
		// Emptying the locks before the logout check means that check sends only ";".
		synchronized (locks) {
			locks.clear();
		}
		try {
			// Logout is best effort; the connection may already be gone after super.close.
			check(false, true, null);
		} catch(Exception e) {
			// donnot care if this fails
		}
		synchronized(rightCache) {
			rightCache.clear();
		}
		synchronized(docCache) {
			docCache.clear();
		}
		synchronized(aliasCache) {
			aliasCache.clear();
		}
		// notifyAll needs the monitor of this object; it ends the wait in run early rather than
		// after up to a full PING.
		synchronized (this) {
			notifyAll();
		}
	}
	
	/**
	 * Holds the monitor of this object for its whole life, but wait releases it during each pause.
	 * nb counts consecutive failures only: any successful check resets it to 0.
	 */
	public synchronized void run() {
		int nb = 0;
		while (running) {
			try {
				// Returns after PING ms or when close calls notifyAll; running is checked again
				// because close may be the reason for waking.
				wait(PING);
				if (running) {
					check(false, false, null);
					nb = 0;
				}
 			} catch(Exception e) {
				// Socket errors are printed on one line because they repeat every minute while the
				// link is down.
				if ((e instanceof SocketException) || (e.getCause() instanceof SocketException)) {
					// do not display stack if socket is disconnected
					System.err.println("check: " + e);
				} else {
					e.printStackTrace();
				}
				// After 30 failures in a row, at least 30 minutes of pings, the client closes
				// itself; close sets running to false, which ends this loop.
				if (++nb == 30) {
					close();
				}
			}
		}
	}

	public String check(boolean toLogin, boolean toLogout, String hash)
	throws Exception {
		// Locks are encoded as ";" followed by each id and ";", e.g. locks [4, 9] give ";9;4;";
		// with no locks the string is just ";".
		StringBuilder buffer = new StringBuilder(80).append(';');
		synchronized (locks) {
			for (int i = locks.size() - 1; i >= 0; i--) {
				buffer.append(locks.get(i)).append(';');
			}
		}
		// Login and logout calls use send_ without an explicit timeout; only the periodic ping
		// passes CHECK_TIMEOUT.
		if (toLogin || toLogout) {
			return (String) send_(false, "check", toLogin, toLogout, buffer.toString());
		} else {
			return (String) send_(CHECK_TIMEOUT, false, "check", false, false,buffer.toString());
		}
	}

	/**
	 * The list comes back in server order, and only entries after the first are sorted, by name,
	 * through StringHelper.compareIgnoreAll.
	 */
	public ArrayList<Item> getCategoryNames(int value) throws Exception {
		ArrayList<Item> v = (ArrayList<Item>) send("getCategoryNames", new Integer(value));
		// A list of two holds one sortable entry, so sorting starts only from three entries.
		if (v != null && v.size() > 2)
			// on ne trie pas la première catégorie (".")
			Collections.sort(v.subList(1, v.size()), new Comparator<Item>() {
				public int compare(Item item1, Item item2) {
					return StringHelper.compareIgnoreAll(item1.name, item2.name);
				}
			});
		return v;
	}
	
	public int getMainCategory(int value)
	throws Exception {
		return ((Integer) send("getMainCategory", new Integer(value))).intValue();
	}

	/**
	 * The overloads that take no version pass -1 as the version and false for toLock.
	 */
	public Document getDocument(int value) throws Exception {
		return getDocument(value, false);
	}
	public Document getDocument(int value, int version) throws Exception {
		return getDocument(value, version, false);
	}
	public Document getDocument(int value, boolean toCheck)
	throws Exception {
		return getDocument(value, -1, toCheck);
	}

	/**
	 * Only ids this client recorded as locked are sent to the server; an unknown id returns
	 * without any call.
	 */
	public void unlock(int id) throws Exception {
		synchronized (locks) {
			// The lock is dropped from the local list before the server call, so a failing unlock
			// still stops it from being reported by check.
			if (!locks.remove(id)) {
				return;
			}
		}
		send("unlock", new Integer(id));
	}

	/**
	 * A null reply becomes an IOException, so callers, and getCachedDocument, never receive null
	 * from this method.
	 */
	public Document getDocument(int id, int version, boolean toLock)
	throws Exception {
		Document document = (Document) send("getDocument", new Integer(id), new Integer(version), new Boolean(toLock));
		if (document != null) {
			if (toLock) {
				synchronized (locks) {
					// The contains test keeps each id once, even when the same document is locked
					// twice.
					if (!locks.contains(id)) {
						locks.add(id);
					}
				}
			}
		} else {
			throw new IOException("document not found");
		}
		return document;
	}

	public String getDocumentName(int id) throws Exception {
		return (String) send("getDocumentName", new Integer(id));
	}

	public long getLastModified(int documentId) throws Exception {
		return ((Long) send("getLastModified", new Integer(documentId))).longValue();
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Builds a list of codes from a remote XML file: each "item" child of the root gives one Code
	 * made of its "code" attribute and its text, in document order.
	 */
	public ArrayList<Code> getCodeList(String filename)
	throws Exception {
		Element item;
		SAXBuilder builder = new SAXBuilder();
		// External general and parameter entities are turned off so parsing never pulls in files
		// or URLs named in the document.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(getRemoteFile(filename));
		ArrayList<Code> v = new ArrayList<Code>();
		// Only direct children named "item" are read; other elements and deeper levels are
		// ignored.
		for (Iterator<Element> i = doc.getRootElement().getChildren("item").iterator(); i.hasNext();) {
			item = i.next();
			v.add(new Code(item.getAttributeValue("code"), item.getText()));
		}
		return v;
	}

	public String getDocumentType(int id) throws Exception {
		return (String) send("getDocumentType", new Integer(id));
	}
	
	/**
	 * The array is wrapped in a one-element Object[] so that it is sent as a single argument.
	 */
	public String[] getDocumentTypes(int[] documentIds) throws Exception {
		return (String[]) send("getDocumentTypes", new Object[]{documentIds});
	}

	/**
	 * Called by each updateDocument overload that takes a document, before the send.
	 */
	private void clearCache(int id, Document doc) {
		synchronized (docCache) {
			// Only the version -1 entry is evicted; entries cached under explicit version numbers
			// stay.
			docCache.remove(getCacheKey(id, -1));
		}
		// A document whose root element is "swingForm" also has its entry in the form player's
		// cache cleared.
		if (doc != null && doc.getRootElement().getName().equals("swingForm")) {
			FormPlayer.clearSwingFormCache(this, id);
		}
	}
	public boolean updateDocument(int id, String name, Document doc)
	throws Exception {
		clearCache(id, doc);
		return ((Boolean) send("updateDocument", new Integer(id), name, doc)).booleanValue();
	}

	public void updateDocument(int id, Document doc) throws Exception {
		clearCache(id, doc);
		send("updateDocument", new Integer(id), doc);
	}

	public boolean updateDocument(int id, String name, Document doc, boolean toCheck)
	throws Exception {
		clearCache(id, doc);
		return ((Boolean) send("updateDocument", new Integer(id), name, doc, new Boolean(toCheck))).booleanValue();
	}

	public void updateDocument(int id, Document doc, boolean toCheck)
	throws Exception {
		clearCache(id, doc);
		send("updateDocument", new Integer(id), doc, new Boolean(toCheck));
	}

	public void indexDocument(int id) throws Exception {
		send("indexDocument", new Integer(id));
	}
	public void updateTemplate(String docType, Document doc) throws Exception {
		send("updateTemplate", docType, doc);
	}
	public int addDocument(String name, Document doc, int parent) throws Exception {
		return ((Integer) send("addDocument", name, doc, new Integer(parent))).intValue();
	}
	public int copyDocument(int documentId, int version, String name, int categoryId)
	throws Exception {
		return ((Integer) send("copyDocument", new Integer(documentId), new Integer(version), name, new Integer(categoryId))).intValue();
	}
	/**
	 * Returns a deep copy of the stored tree, so callers can change it without touching the copy
	 * used for the next incremental check.
	 */
	public Document getCategories() throws Exception {
		Document docs;
		try {
			// On the first call categories is still null, so this line throws, the catch runs and
			// the full tree is fetched; a missing or bad lastModified attribute ends the same way.
			docs=getCategoriesIfModifiedSince(Long.parseLong(categories.getRootElement().getAttributeValue("lastModified")));
		} catch(Exception e) {
			docs=(Document)send("getCategories");
		}
		// A null reply means the tree has not changed since that date, so the stored tree is kept.
		if(docs!=null) categories=docs;
		return (Document)categories.clone();
	}
	/**
	 * Returns null when nothing changed; otherwise the new tree, after rebuilding the category
	 * aliases from it. Any failure falls back to the full tree, and in that case the alias cache
	 * is not rebuilt.
	 */
	public Document getCategoriesIfModifiedSince(long date)
	throws Exception {
		try {
			Document cats=(Document) send("getCategoriesIfModifiedSince", new Long(date));
			//update aliasCache avec le tree si modifié
			if(cats!=null) {
				synchronized (aliasCache) {
					// Removes every category alias first so that aliases deleted on the server do
					// not linger.
					for(String k : aliasCache.getKeyList())
	                   if(k.startsWith("C:"))  aliasCache.remove(k);
					// Walks every "category" element at any depth, not only the top level.
					for (Iterator i = cats.getDescendants(new ElementFilter("category")); i.hasNext();) {
						Element category = (Element) i.next();
						String alias=category.getAttributeValue("alias");
						// Only categories that carry an alias attribute are cached, mapped to
						// their numeric id attribute.
						if (alias != null)   aliasCache.put("C:"+alias, Integer.valueOf(category.getAttributeValue("id")));
					}
				}
			}
			return cats; 
		} catch(Exception e) {
			//if error return full document
			return (Document) send("getCategories");
		}
	}
	public Document getCategories(int value) throws Exception {
		return (Document) send("getCategories", new Integer(value));
	}
	public String getCategoryName(int value) throws Exception {
		return (String) send("getCategoryName", new Integer(value));
	}

	public ArrayList<String[]> getDocuments(String type, int category, boolean deep)
	throws Exception {
		return (ArrayList<String[]>) send("getDocuments", type, new Integer(category), new Boolean(deep));
	}

	public ArrayList<String[]> getVersions(int value)
	throws Exception {
		return (ArrayList<String[]>) send("getVersions", new Integer(value));
	}
	public Set<String> getAllGroups() throws Exception {
		return (Set<String>) send("getAllGroups");
	}
	public boolean isCategoryInCategory(int category, int parent) throws Exception {
		return ((Boolean) send("isCategoryInCategory", new Integer(category), new Integer(parent))).booleanValue();
	}
	public boolean setCategory(int documentId, int categoryId) throws Exception {
		return ((Boolean) send("setCategory", new Integer(documentId), new Integer(categoryId))).booleanValue();
	}
	public boolean setParent(int category, int parent) throws Exception {
		return ((Boolean) send("setParent", new Integer(category), new Integer(parent))).booleanValue();
	}
	public boolean renameCat(int category, String newName) throws Exception {
		return ((Boolean) send("renameCat", new Integer(category), newName)).booleanValue();
	}
	public boolean moveCat(int category, int delta) throws Exception {
		return ((Boolean) send("moveCat", new Integer(category), new Integer(delta))).booleanValue();
	}
	public boolean moveLink(int category, int documentId, int delta) throws Exception {
		return ((Boolean) send("moveLink", new Integer(category), new Integer(documentId), new Integer(delta))).booleanValue();
	}
	public int createCat(int parent, String name) throws Exception {
		return ((Integer) send("createCat", new Integer(parent), name)).intValue();
	}
	public int createOrFindCat(int parent, String name) throws Exception {
		return ((Integer) send("createOrFindCat", new Integer(parent), name)).intValue();
	}
	public boolean deleteCat(int value) throws Exception {
		return ((Boolean) send("deleteCat", new Integer(value))).booleanValue();
	}
	public boolean addLink(int documentId, int categoryId) throws Exception {
		return ((Boolean) send("addLink", new Integer(documentId), new Integer(categoryId))).booleanValue();
	}

	public void removeLink(int documentId, int categoryId) throws Exception {
		removeLink(documentId, categoryId, false);
	}

	public void removeLink(int documentId, int categoryId, boolean toDelete)
	throws Exception {
		send("removeLink", new Integer(documentId), new Integer(categoryId), new Boolean(toDelete));
	}
	@SuppressWarnings("unchecked")
	public ArrayList<String> getForms() throws Exception {
		return (ArrayList<String>) send("getForms");
	}
	public void deleteDocument(int id) throws Exception {
		synchronized (docCache) {
			docCache.remove(getCacheKey(id, -1));
		}
		send("deleteDocument", new Integer(id));
	}
	public void destroyDocument(int id) throws Exception {
		synchronized (docCache) {
			docCache.remove(getCacheKey(id, -1));
		}
		send("destroyDocument", new Integer(id));
	}
	public void compact(int id) throws Exception {
		send("compact", new Integer(id));
	}

	public void compactAllDocuments() throws Exception {
		send("compactAllDocuments");
	}

	public void backupAllDocuments() throws Exception {
		send("backupAllDocuments");
	}

	public File getLastBackup() throws Exception {
		return (File) send("getLastBackup");
	}

	public void copyForm(String name, String copy) throws Exception {
		send("copyForm", name, copy);
	}
	public void renameForm(String name, String newName) throws Exception {
		send("renameForm", name, newName);
	}
	public void deleteForm(String name) throws Exception {
		send("deleteForm", name);
	}
	public void sendAutoMail(String module, Document config, File image, File attachment)
	throws Exception {
		send("sendAutoMail", module, config, image, attachment);
	}
	@Deprecated
	public Document getDocumentWithVersions(int id) throws Exception {
		return (Document) send("getDocumentWithVersions", new Integer(id));
	}
	public void indexAllDocuments(int category) throws Exception {
		send("indexAllDocuments", new Integer(category));
	}
	public boolean hasRightOnCategory(int category, int right) throws Exception {
		return ((Boolean) send("hasRightOnCategory", new Integer(category), new Integer(right))).booleanValue();
	}
	public boolean hasRightOnDocument(int document, int right) throws Exception {
		return ((Boolean) send("hasRightOnDocument", new Integer(document), new Integer(right))).booleanValue();
	}
	/**
	 * True when the stored level is at least the one asked for, e.g. right 3 with 2 required gives
	 * true.
	 */
	public boolean hasRightOnModule(String module, int right) throws Exception {
		return getRightsOnModules(new String[] {module})[0] >= right;
	}
	/**
	 * All-or-nothing cache: the answer comes from the cache only when every module is present.
	 * Otherwise the full array is requested and every entry is stored again. The whole method runs
	 * under the cache monitor, server call included.
	 */
	public int[] getRightsOnModules(String[] modules) throws Exception {
		// on ne va au serveur que si tous la valeur n'est pas encore en cache
		synchronized(rightCache) {
			int[] rights=new int[modules.length];
			boolean here=true;
			// Stops at the first miss, because a single miss already means a server request.
			for(int i=0; i<modules.length; i++) {
				Integer r=rightCache.get(modules[i]);
				if(r==null) {
					here=false;
					break;
				} else rights[i]=r;
			}
			if(here) return rights;
			// The server reply must have one entry per module, in the same order, since the loop
			// below indexes it with i.
			rights=(int[]) send("getRightsOnModules", new Object[]{modules});
			for(int i=0; i<modules.length; i++)
				rightCache.put(modules[i], rights[i]);
			return rights;
		}
	}
	public Document listDocuments(int category) throws Exception {
		return (Document) send("listDocuments", new Integer(category));
	}
	public <T> Document searchDocuments(int category, Map<String, T> map) throws Exception {
		return (Document) send("searchDocuments", new Integer(category), map);
	}
	public String checkLinks(int category) throws Exception {
		return (String) send("checkLinks", new Integer(category));
	}
	public int sequence(String id, boolean increment) throws Exception {
		return ((Integer) send("sequence", id, new Boolean(increment))).intValue();
	}
	public int yearlySequence(String id) throws Exception {
		return ((Integer) send("yearlySequence", id)).intValue();
	}
	public String[] getSpellCheckLanguages() throws Exception {
		return (String[]) send("getSpellCheckLanguages");
	}
	public Document spellCheck(String language, Document doc) throws Exception {
		return (Document) send("spellCheck", language, doc);
	}
	public boolean addWordToSpellCheck(String language, String word) throws Exception {
		return ((Boolean) send("addWordToSpellCheck", language, word)).booleanValue();
	}
	public boolean removeWordToSpellCheck(String language, String word) throws Exception {
		return ((Boolean) send("removeWordToSpellCheck", language, word)).booleanValue();
	}
	public Document getMap(String coord, double x, double y, int width, int height, int zoom) throws Exception {
		return (Document) send("getMap", coord, new Double(x), new Double(y), new Integer(width), new Integer(height), new Integer(zoom));
	}
	public void mergeVersions(int document, int version, int keep)
	throws Exception {
		send("mergeVersions", new Integer(document), new Integer(version), new Integer(keep));
	}
	public void mergeVersions(int document) throws Exception {
		send("mergeVersions", new Integer(document));
	}
	public Coord getCoord(String table, String hname, String number, String zipcode, String city)
	throws Exception {
		return (Coord) send( "getCoord", table, hname, number, zipcode, city);
	}
	public boolean setCategoryState(int id, int state, String color, String tags, String metas) throws Exception {
		return ((Boolean) send("setCategoryState", new Integer(id), new Integer(state), color, tags, metas)).booleanValue();
	}
	public ListInt getLinksTo(int id) throws Exception {
		return (ListInt) send("getLinksTo", new Integer(id));
	}

	public List<Item> getLinksToWithName(int id) throws Exception {
		return (List<Item>) send("getLinksToWithName", new Integer(id));
	}

	public ListInt getLinksFrom(int id) throws Exception {
		return (ListInt) send("getLinksFrom", new Integer(id));
	}
	public List<Item> getLinksFromWithName(int id) throws Exception {
		return (List<Item>) send("getLinksFromWithName", new Integer(id));
	}

	/** @deprecated  Replaced by {@link #searchFields} */
	@Deprecated
	public List<String> searchField(String field, String operator, String match, String[] parameters) throws Exception {
		return (List<String>) send("searchField", field, operator, match, parameters);
	}
	public List<String[]> searchFields(String field, String operator, String match, String[] parameters) throws Exception {
		return (List<String[]>) send("searchFields", field, operator, match, parameters);
	}
	public void freezeDocument(int documentId, int version) throws Exception {
		send("freezeDocument", new Integer(documentId), new Integer(version));
	}
	public void unfreezeDocument(int documentId) throws Exception {
		send("unfreezeDocument", new Integer(documentId));
	}
	public void freezeCategory(int categoryId) throws Exception {
		send("freezeCategory", new Integer(categoryId));
	}
	public void unfreezeCategory(int categoryId) throws Exception {
		send("unfreezeCategory", new Integer(categoryId));
	}
	public String getAuthenticatedURL(String url) throws Exception {
		return (String) send("getAuthenticatedURL", url);
	}

	public int getLastVersionID(int documentId) throws Exception {
		return ((Integer) send("getLastVersionID", new Integer(documentId))).intValue();
	}
	public boolean updateDocument(int id, String name) throws Exception {
		return ((Boolean) send("updateDocument", new Integer(id), name)).booleanValue();
	}
	
	/**
	 * Returns -1 for null or empty input. An alias that parses as an int is returned as that
	 * number without a lookup, e.g. "42" gives 42.
	 */
	public int getCategoryForAlias(String alias) throws Exception {
		if(alias==null || alias.length()==0) return -1;
		try {
			int value=Integer.parseInt(alias);
			return value;
		} catch(NumberFormatException nfe) { }
		
		// The "C:" prefix matches the keys written by getCategoriesIfModifiedSince and
		// setAliasForCategory.
		String key="C:"+alias;
		Integer value;
		synchronized(aliasCache) {
			value=aliasCache.get(key);
		}
		// The server is called outside the cache monitor, so two threads may both query the same
		// alias; the later put simply overwrites.
		if(value==null) {
			value=(Integer)send("getCategoryForAlias", alias);
			// A null reply is cached as -1 so unknown aliases are not asked for again on every
			// call.
			if(value==null) value=-1;
			synchronized(aliasCache) {
				// Values of 0 or below are stored with an explicit 30*1000 argument, apart from
				// the default used for found ids.
				if(value>0)
					aliasCache.put(key, value);
				else
					aliasCache.put(key, value, 30*1000);
			}
		}
		return value;
	}

	/**
	 * Same steps as getCategoryForAlias, but keyed with the "D:" prefix and the document lookup on
	 * the server.
	 */
	public int getDocumentForAlias(String alias) throws Exception {
		if(alias==null || alias.length()==0) return -1;
		try {
			int value=Integer.parseInt(alias);
			return value;
		} catch(NumberFormatException nfe) { }
		
		String key="D:"+alias;
		Integer value;
		synchronized(aliasCache) {
			value=aliasCache.get(key);
		}
		if(value==null) {
			value=(Integer)send("getDocumentForAlias", alias);
			if(value==null) value=-1;
			synchronized(aliasCache) {
				if(value>0) aliasCache.put(key, value);
				else aliasCache.put(key, value, 30*1000);
			}
		}
		return value;
	}	

	public String getAliasForCategory(int category) throws Exception {
		return (String) send("getAliasForCategory", new Integer(category));
	}

	public String getAliasForDocument(int documentId) throws Exception {
		return (String) send("getAliasForDocument", new Integer(documentId));
	}

	/**
	 * The cache is changed only after the server call returns, so a failing call leaves the cached
	 * aliases as they were.
	 */
	public void setAliasForCategory(int category, String alias)	throws Exception {
		Integer cat=Integer.valueOf(category);
		send("setAliasForCategory", cat, alias);
		synchronized (aliasCache) {
			// removeValue drops every cached key whose value equals this id, whatever its prefix,
			// so any old alias for it disappears.
			aliasCache.removeValue(cat);
			if(alias!=null) 
				aliasCache.put("C:"+alias, cat);
		}
	}
	/**
	 * Mirrors setAliasForCategory with the "D:" prefix.
	 */
	public void setAliasForDocument(int documentId, String alias) throws Exception {
		Integer cat=Integer.valueOf(documentId);
		send("setAliasForDocument", cat, alias);
		synchronized (aliasCache) {
			aliasCache.removeValue(cat);
			if(alias!=null) 
				aliasCache.put("D:"+alias, cat);
		}
	}
	
	public Integer getDocumentForCategory(int categoryId) throws Exception {
		return ((Integer) send("getDocumentForCategory", new Integer(categoryId)));
	}
	
	public void removeDocumentForCategory(int categoryId) throws Exception {
		send("removeDocumentForCategory", new Integer(categoryId));
	}
	
	public void setDocumentForCategory(int categoryId, int documentId) throws Exception {
		send("setDocumentForCategory", new Integer(categoryId), new Integer(documentId));
	}
	public String checkLuceneQuery(String query) throws Exception {
		return (String)send("checkLuceneQuery", query);
	}
	public int getUserRecord() throws Exception {
		return ((Integer) send("getUserRecord")).intValue();
	}
	
	/**
	 * The server is given null where the caller's stream would go, and the reply is returned as
	 * the stream to read.
	 */
	public InputStream listDocumentsAsStream(OutputStream os, int category, boolean finalized) throws Exception {
		return (InputStream)send("listDocumentsAsStream", null, new Integer(category), new Boolean(finalized));
	}

	public <T> InputStream searchDocumentsAsStream(OutputStream os, int category, Map<String, T> map) throws Exception {
		return (InputStream)send("searchDocumentsAsStream", null, new Integer(category), map);
	}

	/**
	 * The reply is gzip-compressed; the wrapper decompresses it as it is read and throws
	 * IOException if it does not start with a gzip header.
	 */
	public InputStream searchDocumentsAsStream(OutputStream os, Document query) throws Exception {
		return new GZIPInputStream((InputStream)send("searchDocumentsAsStream", null, query));
	}
	
	public int setDocumentFolder(int document, boolean newFolder) throws Exception {
		return (Integer)send("setDocumentFolder", new Integer(document), new Boolean(newFolder));
	}

	public boolean setDocumentFolder(int document, int sourceDocument) throws Exception {
		return (Boolean)send("setDocumentFolder", new Integer(document), new Integer(sourceDocument));
	}
	
	public int getDocumentFolder(int document) throws Exception {
		return (Integer)send("getDocumentFolder", new Integer(document));
	}
	
	public int getFolderDocument(int folder) throws Exception {
		return (Integer)send("getFolderDocument", new Integer(folder));
	}
	
	public Document getLastDocumentWithVersion(int document) throws Exception {
		return (Document)send("getLastDocumentWithVersion", new Integer(document));
	}
	
	/**
	 * Compares the first two numeric parts of the ATOMS_SERVER_VERSION meta with major.minor. For
	 * example "1.7.2" against (1, 6) gives true, and "1.5" gives false. A missing, short or
	 * unparsable version, or a failing meta lookup, gives false.
	 */
	public boolean isServerAfterOrEqualsTo(int major, int minor) {
		String version;
		try {
			version=getATomsMeta("ATOMS_SERVER_VERSION");
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		if(version==null) return false;
		// Only the first two tokens are read; anything after the minor number is ignored.
		Tokenizer tok=new Tokenizer(version, '.');
		if(!tok.hasNext()) return false;
		int cmajor=StringHelper.parseInt(tok.nextToken(), -1);
		// Any negative parse result counts as unknown and makes the check fail.
		if(cmajor<0) return false;
		if(!tok.hasNext()) return false;
		int cminor=StringHelper.parseInt(tok.nextToken(), -1);
		if(cminor<0) return false;
		// A higher major wins whatever the minors, e.g. "2.0" is after 1.6.
		if(cmajor>major)
			return true;
		if(cmajor<major)
			return false;
		return cminor>=minor;
	}
	
	@SuppressWarnings("unchecked")
	public List<FormItem> listForms(String lang, String type, int limit) throws Exception {
		// Only servers at 1.6 or later get the limit; older servers get the two-argument call, and
		// the limit is not applied.
		if(isServerAfterOrEqualsTo(1,6))
			return (List<FormItem>)send("listForms", lang, type, new Integer(limit));
		return listForms(lang, type);
	}

	@SuppressWarnings("unchecked")
	public List<FormItem> listForms(String lang, String type) throws Exception {
		return (List<FormItem>)send("listForms", lang, type);
	}

	public Document getLoggedInfos() throws Exception {
		return (Document) send("getLoggedInfos");
	}

	public Document findDeadLinks(int categoryId) throws Exception {
		return (Document) send("findDeadLinks", new Integer(categoryId));
	}

	public void ejectUser(long idSession, int documentId) throws Exception {
		send("ejectUser", new Long(idSession), new Integer(documentId));
	}

	public void destroyCat(int category) throws Exception {
		send("destroyCat", new Integer(category));
	}
	
	public int[] findPathForDocument(String start, int documentId) throws Exception {
		return (int[])send("findPathForDocument", start, new Integer(documentId));
	}
	public int[] findPathForCategory(String root, int categoryId) throws Exception {
		return (int[])send("findPathForCategory", root, new Integer(categoryId));
	}

	public String[] getPortletsList() throws Exception {
		return (String[])send("getPortletsList");
	}

	public Collection<String> getSearchFields(boolean all) throws Exception {
		return (Collection<String>)send("getSearchFields", all);
	}
	
	public int addFile(String docType, int parent, File file) throws Exception {
		return ((Integer) send("addFile", docType, new Integer(parent), file)).intValue();
	}
	
	public File getFile(int id, int version, boolean toLock)
	throws Exception {
		return (File) send("getFile", new Integer(id), new Integer(version), new Boolean(toLock));
	}
	
	public boolean updateFile(int id, String docType, File file)
	throws Exception {
		return ((Boolean) send("updateFile", new Integer(id), docType, file)).booleanValue();
	}

	public int copyCategory(
		int category,
		int target,
		String name,
		boolean linkDocuments,
		boolean linkFolders)
	throws Exception {
		return ((Integer) send("copyCategory", new Integer(category), new Integer(target), name, new Boolean(linkDocuments), new Boolean(linkFolders))).intValue();
	}

	public int[] getCategoryNameTranslated(int id) throws Exception {
		return (int[]) send("getCategoryNameTranslated", new Integer(id));
	}
	
	public int[] getDocumentNameTranslated(int id) throws Exception {
		return (int[]) send("getDocumentNameTranslated", new Integer(id));
	}
	
	public String getDocumentNameTranslated(int id, Locale locale) throws Exception {
		return (String) send("getDocumentNameTranslated", new Integer(id), locale);
	}
	
	public boolean setCategoryNameTranslated(int category, boolean valueBool) throws Exception {
		return (Boolean) send("setCategoryNameTranslated", new Integer(category), new Boolean(valueBool));
	}

	public boolean setDocumentNameTranslated(int document, boolean valueBool) throws Exception {
		return (Boolean) send("setDocumentNameTranslated", new Integer(document), new Boolean(valueBool));
	}
	public boolean undeleteDocument(int id) throws Exception {
		return (Boolean) send("undeleteDocument", new Integer(id));
	}
	
	public long getLastModifiedForCategoryContent(int category) throws Exception {
		return (Long) send("getLastModifiedForCategoryContent", new Integer(category));
	}
	
	public Document getCachedDocument(int id) throws Exception {
		return getCachedDocument(id, -1);
	}
	
	/**
	 * Packs id and version into one long key so each (id, version) pair gets its own cache entry.
	 */
	private Long getCacheKey(int documentId, int version) {
		// The id fills the high 32 bits and the version, masked to unsigned, the low 32: id 5 with
		// version -1 gives 0x5FFFFFFFF.
		return (((long)documentId)<<32)|(version & 0xffffffffL);
	}
	
	/**
	 * Misses go through getDocument with toLock false, so caching never records a lock.
	 */
	public Document getCachedDocument(int id, int version) throws Exception {
		Long key=getCacheKey(id, version);
		Document doc;
		// The fetch runs while the cache monitor is held, so other callers of the cache wait for
		// the server reply.
		synchronized (docCache) {
			doc=docCache.get(key);
			if(doc==null) {
				// getDocument throws instead of returning null, so a null document is never
				// cached.
				doc=getDocument(id, version);
				docCache.put(key, doc);
			}
		}
		return doc;
	}
	
	public Document getMappingInfos(int mapping) throws Exception {
		return (Document)send("getMappingInfos", mapping);
	}

	public Document getMappings() throws Exception {
		return (Document)send("getMappings");
	}

	public InputStream updateTranslations(OutputStream os, boolean overwrite) throws Exception {
		return (InputStream)send("updateTranslations", (OutputStream) null, overwrite);
	}
	
	/**
	 * Posts the text, encoded as UTF-8, straight to the server URL instead of going through send,
	 * and parses the XML reply.
	 */
	public Document sanitize(String code) throws Exception {
		byte[] b = code.getBytes("UTF-8");
		// posts the XML directly to the server URL and parses the reply
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true );
		con.setUseCaches(false);
		con.setRequestMethod("POST");
		// The length is the byte count after encoding, not the character count: "é" is one
		// character but two bytes.
		con.setRequestProperty("Content-Length", String.valueOf(b.length));
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		con.connect();
		OutputStream dos = con.getOutputStream();
		try {
			dos.write(b);
			dos.flush();
			InputStream dis = con.getInputStream();
			try {
				// Entity expansion is restricted here as in getCodeList, since the reply is parsed
				// as untrusted XML.
				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				return builder.build(dis);
			} finally {
				dis.close();
			}
		} finally {
			dos.close();
		}
	}

	public InputStream getAutoCompletion(OutputStream os, int maxItems, String luceneQuery, Set<String> fieldNames) throws Exception {
		return (InputStream)send("getAutoCompletion", null, maxItems, luceneQuery, fieldNames);
	}
	
	public InputStream listTranslatedDocuments(OutputStream os, String type) throws Exception {
		return (InputStream)send("listTranslatedDocuments", null, type);
	}
	
	@SuppressWarnings("unchecked")
	public List<String> listTranslatedDocumentTypes() throws Exception {
		return (List<String>)send("listTranslatedDocumentTypes");
	}

	public InputStream listTranslatedCategories(OutputStream os) throws Exception {
		return (InputStream)send("listTranslatedCategories", (OutputStream) null);
	}
	
	public List<Item> getAnyLinksToResourceWithName(int id) throws Exception {
		return (List<Item>) send("getAnyLinksToResourceWithName", id);
	}

	public List<Item> getLinksToFileWithName(int id) throws Exception {
		return (List<Item>) send("getLinksToFileWithName", id);
	}
	
	public List<Item> getLinksToMediaWithName(int id) throws Exception {
		return (List<Item>) send("getLinksToMediaWithName", id);
	}

	@SuppressWarnings("unchecked")
	public List<String> getAllAuthors() throws Exception {
		// A cache hit returns a fixed-size list backed by the stored array; a miss returns the
		// list received from the server.
		String[] list=userList.get();
		if (list!=null) return Arrays.asList(list);
		List<String> users=(List<String>) send("getAllAuthors");
		// The array copy is stored, so later changes to the returned server list do not reach the
		// cache.
		userList.set(users.toArray(new String[users.size()]));
		return users;
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getKeyWords(String text, String unknownParam, Locale locale)throws Exception {
		return (List<String>)send("getKeyWords", text, unknownParam, locale);
	}

}
