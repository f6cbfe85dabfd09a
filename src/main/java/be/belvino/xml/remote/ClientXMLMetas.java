/*
 * Client-side meta access that forwards every meta read and write to the server through send with
 * an operation name, and keeps a shared, time-limited cache for document-type metas and atoms
 * metas. Type metas are cached under "type:name" and atoms metas under ":name". An empty string
 * stores a meta the server reported as absent, so repeated misses do not reach the server again.
 * Writes and removals evict the affected keys before sending. The default language, locale,
 * validation flag and auto-validation map are loaded lazily from atoms metas and reset under the
 * cache lock when those metas change.
 */
package be.belvino.xml.remote;

import be.belvino.remote.Client;
import be.belvino.util.MetaHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.data.CacheObjectObjectTime;
import be.belvino.util.data.SetInt;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

abstract class ClientXMLMetas extends Client implements InterfaceXMLMetas {

	/**
	 * Every access is synchronized on this cache, and the same lock guards the four derived fields
	 * below.
	 */
	private final CacheObjectObjectTime<String, String> cacheMetas =
		new CacheObjectObjectTime<String, String>(512, 60000L);

	/**
	 * After a load this holds either a non-empty language or null, never "", because getATomsMeta
	 * turns "" into null; so "" reliably means a reload is due.
	 */
	private String defLanguage = ""; // <DEF_LANGUAGE>, "" = not loaded yet
	/**
	 * Set only together with defLanguage inside getDefaultLanguage, so it is meaningful only after
	 * that method has run.
	 */
	private Locale defLocale;
	/**
	 * null means not computed yet; reset by the atoms setters and removers.
	 */
	private Boolean validation = null;
	/**
	 * null means not computed yet; once computed it is always an unmodifiable map, possibly empty.
	 */
	private Map<Locale, Boolean> forceValidation = null;

	/**
	 * @param url url de connexion au serveur
	 * @param user username
	 * @param password password
	 */
	ClientXMLMetas(URL url, String user, String password) throws Exception {
		// All remote calls of this client go to the "/servlet/XDB" path of the given server URL.
		super(url, "/servlet/XDB", user, password);
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		super.close();
		// Runs after the base close, so no cached meta outlives the connection.
		synchronized (cacheMetas) {
			cacheMetas.clear();
		}
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public SetInt findDocumentsByMeta(
		String docTypeName,
		String metaName,
		String metaValue) throws Exception {
		return (SetInt)send("findDocumentsByMeta", docTypeName, metaName, metaValue);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public Set<String> getAllDocumentMetas() throws Exception {
		return (Set<String>)send("getAllDocumentMetas");
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public Set<String> getAllDocumentTypeMetas() throws Exception {
		return (Set<String>)send("getAllDocumentTypeMetas");
	}

	/** {@inheritDoc} */
	public String getDocumentMeta(int id, String name) throws Exception {
		return (String)send("getDocumentMeta", id, name);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public Map<String, String> getDocumentMetas(int id) throws Exception {
		return (Map<String, String>)send("getDocumentMetas", id);
	}

	/** {@inheritDoc} */
	public String getDocumentTypeMeta(String docTypeName,String metaName) throws Exception {
		// Checked explicitly because string concatenation would otherwise silently build a key
		// such as "null:name" and cache under it.
		if (docTypeName == null || metaName == null) {
			throw new NullPointerException();
		}
		// For example, type "news" and meta "icon" give the key "news:icon".
		final String key = docTypeName + ':' + metaName;
		String string;
		synchronized (cacheMetas) {
			string = cacheMetas.get(key);
		}
		// On a miss for a predefined meta, the whole type is loaded once; that call stores every
		// predefined key (server value, predefined default or ""), so the second lookup normally
		// hits.
		if (string == null && MetaHelper.PREFINED_TYPE_METAS.contains(metaName)) {
			getDocumentTypeMetas(docTypeName);
			synchronized (cacheMetas) {
				string = cacheMetas.get(key);
			}
		}
		if (string == null) {
			string = (String)send("getDocumentTypeMeta", docTypeName, metaName);
			// Absence is cached as "" so the next call skips the server; lines below map "" back
			// to null, so a meta whose value really is empty is also reported as null.
			if (string == null) string = "";
			synchronized (cacheMetas) {
				cacheMetas.put(key, string);
			}
		}
		if (string.length() > 0) return string;
		return null;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public Map<String, String> getDocumentTypeMetas(String docTypeName) throws Exception {
		// Always queries the server, then refreshes this type's cache entries from the answer.
		final Map<String, String> map =
			(Map<String, String>)send("getDocumentTypeMetas", docTypeName);
		synchronized (cacheMetas) {
			// clean cache
			final String prefix = docTypeName + ':';
			for (Iterator<String> i = cacheMetas.getKeyList().iterator(); i.hasNext();) {
				String key = i.next();
				// The prefix includes the colon so type "news" does not match keys of a type such
				// as "newsletter".
				if (!key.startsWith(prefix)) continue; 
				String v = cacheMetas.get(key);
				// Only entries with a non-empty value are evicted; cached "" markers stay unless
				// the loops below overwrite them.
				if (v != null && v.length() > 0) cacheMetas.remove(key);
			}
			for (Map.Entry<String, String> e: map.entrySet()) {
				cacheMetas.put(prefix + e.getKey(), e.getValue());
			}
			// update cache
			for (Iterator<String> i = MetaHelper.PREFINED_TYPE_METAS.iterator(); i.hasNext();) {
				String key = i.next();
				// Predefined metas the server returned are already stored above; the rest get a
				// default so later lookups do not query the server.
				if (map.containsKey(key)) continue;
				String[] tab =
					MetaHelper.getPredefinedValues(MetaHelper.type.class, key);
				String v = "";
				// The first predefined value serves as the default; with none, "" marks the meta
				// as absent.
				if (tab != null) v = tab[0];
				cacheMetas.put(prefix + key, v);
			}
		}
		return map;
	}

	/** {@inheritDoc} */
	public boolean removeDocumentMeta(int id, String name) throws Exception {
		return (Boolean)send("removeDocumentMeta", id, name);
	}

	/** {@inheritDoc} */
	public boolean removeDocumentTypeMeta(String docTypeName,String metaName) throws Exception {
		// Evicted before sending, so even if the call fails the next read goes back to the server.
		synchronized (cacheMetas) { // clean cache
			cacheMetas.remove(docTypeName + ':' + metaName);
		}
		return (Boolean)send("removeDocumentTypeMeta", docTypeName, metaName);
	}

	/** {@inheritDoc} */
	public void setDocumentMeta(int id, String key, String value) throws Exception {
		send("setDocumentMeta", id, key, value);
	}

	/** {@inheritDoc} */
	public void setDocumentMetas(int id, Map<String, String> metas) throws Exception {
		send("setDocumentMetas", id, metas);
	}

	/** {@inheritDoc} */
	public void setDocumentTypeMeta(
		String docTypeName,
		String key,
		String value) throws Exception {
		synchronized (cacheMetas) { // clean cache
			cacheMetas.remove(docTypeName + ':' + key);
		}
		send("setDocumentTypeMeta", docTypeName, key, value);
	}

	/** {@inheritDoc} */
	public void setDocumentTypeMetas(String docTypeName, Map<String, String> values)
		throws Exception {
		synchronized (cacheMetas) { // clean cache
			// Clears the whole cache, including atoms metas and other types, not just keys of
			// docTypeName.
			cacheMetas.clear();
		}
		send("setDocumentTypeMetas", docTypeName, values);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public Set<String> getAllMetas() throws Exception {
		return (Set<String>)send("getAllMetas");
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public SetInt findCategoriesByMeta(String name, String value) throws Exception {
		return (SetInt)send("findCategoriesByMeta", name, value);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public Set<String> findDocumentTypesByMeta(String name, String value) throws Exception {
		return (Set<String>)send("findDocumentTypesByMeta", name, value);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public Map<String, String> getCategoryMetas(int id) throws Exception {
		return (Map<String, String>)send("getCategoryMetas", new Integer(id));
	}

	/** {@inheritDoc} */
	public String getCategoryMeta(int id, String name, boolean hereit) throws Exception {
		return (String)send("getCategoryMeta", id, name, hereit);
	}

	/** {@inheritDoc} */
	public String getCategoryMeta(int id, String name) throws Exception {
		// Whether the lookup includes parent categories is decided per meta name by
		// MetaHelper.cat.isHerited.
		return getCategoryMeta(id, name, MetaHelper.cat.isHerited(name));
	}

	/** {@inheritDoc} */
	public boolean removeCategoryMeta(int id, String name) throws Exception {
		return (Boolean)send("removeCategoryMeta", id, name);
	}

	/** {@inheritDoc} */
	public void setCategoryMeta(int id, String name, String value) throws Exception {
		send("setCategoryMeta", id, name, value);
	}

	/** {@inheritDoc} */
	public void setCategoryMetas(int id, Map<String, String> metas) throws Exception {
		send("setCategoryMetas", id, metas);
	}

	/** {@inheritDoc} */
	public String getATomsMeta(String name) throws Exception {
		// Atoms keys have an empty type part, e.g. "DEF_LANGUAGE" becomes ":DEF_LANGUAGE", which
		// keeps them apart from any "type:name" key with a non-empty type.
		final String key = ':' + name;
		String string;
		synchronized (cacheMetas) {
			string = cacheMetas.get(key);
		}
		// Same scheme as getDocumentTypeMeta: a miss on a predefined atoms meta loads all atoms
		// metas first.
		if (string == null && MetaHelper.PREFINED_ATOMS_METAS.contains(name)) {
			getATomsMetas();
			synchronized (cacheMetas) {
				string = cacheMetas.get(key);
			}
		}
		if (string == null) {
			string = (String)send("getATomsMeta", name);
			if (string == null) string = "";
			synchronized (cacheMetas) {
				cacheMetas.put(key, string);
			}
		}
		if (string.length() > 0) return string;
		return null;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public Map<String, String> getATomsMetas() throws Exception {
		final Map<String, String> map = (Map<String, String>)send("getATomsMetas");
		synchronized (cacheMetas) {
			// clean cache
			for (Iterator<String> i = cacheMetas.getKeyList().iterator(); i.hasNext();) {
				String key = i.next();
				// Only keys starting with ':' are atoms entries; document-type keys begin with
				// their type name.
				if (key.charAt(0) != ':') continue; 
				String v = cacheMetas.get(key);
				if (v != null && v.length() > 0) cacheMetas.remove(key);
			}
			for (Map.Entry<String, String> e: map.entrySet()) {
				cacheMetas.put(':' + e.getKey(), e.getValue());
			}
			// update cache
			for (Iterator<String> i = MetaHelper.PREFINED_ATOMS_METAS.iterator(); i.hasNext();) {
				String key = i.next();
				if (map.containsKey(key)) continue;
				// Defaults come from the atoms set of predefined values, not the type set used for
				// document types.
				String[] tab = MetaHelper.getPredefinedValues(MetaHelper.atoms.class, key);
				String v = "";
				if (tab != null) v = tab[0];
				cacheMetas.put(':' + key, v);
			}
		}
		return map;
	}

	/** {@inheritDoc} */
	public boolean removeATomsMeta(String name) throws Exception {
		synchronized (cacheMetas) {
			cacheMetas.remove(':' + name); // clean cache
			// Resetting the derived value makes its getter reload it through getATomsMeta on the
			// next call.
			if ("TRANSLATION_VALIDATION".equals(name)) {
				validation = null;
			} else if ("TRANSLATION_AUTO_VALIDATION".equals(name)) {
				forceValidation = null;
			} else if ("DEF_LANGUAGE".equals(name)) {
				defLanguage = "";
			}
		}
		return (Boolean)send("removeATomsMeta", name);
	}

	/** {@inheritDoc} */
	public void setATomsMeta(String name, String value) throws Exception {
		synchronized (cacheMetas) { // clean cache
			cacheMetas.remove(':' + name);
			if ("TRANSLATION_VALIDATION".equals(name)) {
				validation = null;
			} else if ("TRANSLATION_AUTO_VALIDATION".equals(name)) {
				forceValidation = null;
			} else if ("DEF_LANGUAGE".equals(name)) {
				defLanguage = "";
			}
		}
		send("setATomsMeta", name, value);
	}

	/** {@inheritDoc} */
	public void setATomsMetas(Map<String, String> m) throws Exception {
		synchronized (cacheMetas) {
			// clean cache
			cacheMetas.clear();
			validation = null;
			forceValidation = null;
			defLanguage = "";
		}
		send("setATomsMetas", m);
	}

	public InputStream recalcStoredXpath(OutputStream out, String type) throws Exception {
		return (InputStream)send("recalcStoredXpath", null, type);
	}

	@SuppressWarnings("unchecked")
	public List<String> getAllDocumentTypes() throws Exception {
		return (List<String>)send("getAllDocumentTypes");
	}

	/**
	 * Get the default language of the database<br/>
	 * Return <code>null</code> if undefined
	 * @return language of the DEF_LANGUAGE meta
	 */
	public String getDefaultLanguage() {
		synchronized (cacheMetas) {
			// The lock is held across getATomsMeta, which locks the same monitor again; Java
			// monitors are reentrant, and concurrent callers then load only once.
			if ("".equals(this.defLanguage)) {
				try {
					this.defLanguage = getATomsMeta("DEF_LANGUAGE");
					if (this.defLanguage == null) {
						this.defLocale = null;
					} else {
						this.defLocale = StringHelper.parseLocale(this.defLanguage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On failure defLanguage stays "", so the next call retries the load.
					return null;
				}
			}
			return this.defLanguage;
		}
	}

	/**
	 * Get the default <code>Locale</code> of the database<br/>
	 * Return <code>null</code> if undefined
	 * @return the <code>Locale</code> parsed from the default language
	 */
	public Locale getDefaultLocale() {	
		// Called only for its side effect of loading defLocale.
		getDefaultLanguage();
		return this.defLocale;
	}

	/**
	 * Indicates if we need to validate translations in this database.
	 * Based on the TRANSLATION_VALIDATION meta.
	 * @return <code>false</code> if TRANSLATION_VALIDATION = <i>false</i>
	 */
	public boolean isTranslationValidationRequired() {
		synchronized (cacheMetas) {
			if (this.validation == null) {
				try {
					// Anything but exactly "false", including an absent meta (null) or "FALSE",
					// means validation is required.
					this.validation = !"false".equals(
						getATomsMeta("TRANSLATION_VALIDATION"));
				} catch (Exception e) {
					e.printStackTrace();
					// Failure defaults to required and leaves validation null, so the next call
					// retries.
					return true;
				}
			}
			return this.validation.booleanValue();
		}
	}

	/**
	 * Get Forced Auto-Validation rules.
	 * <br/>Based on the TRANSLATION_AUTO_VALIDATION meta: locales separated by ';',
	 * a locale prefixed with ':' maps to <code>TRUE</code>, otherwise to <code>FALSE</code>.
	 * @return <code>null</code> if translation validation isn't required
	 */
	public Map<Locale, Boolean> getTranslationAutoValidation() {
		synchronized (cacheMetas) {
			// Checked first, so the map is never parsed when validation is off.
			if (!isTranslationValidationRequired()) return null;
			if (this.forceValidation == null) {
				String langs;
				try {
					langs = getATomsMeta("TRANSLATION_AUTO_VALIDATION");
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				if (langs == null) {
					// An absent meta is cached as an empty map, so it is not fetched again.
					this.forceValidation = Collections.emptyMap();
				} else {
					this.forceValidation = new HashMap<Locale, Boolean>();
					// Example: "fr;:nl;" yields fr mapped to FALSE and nl mapped to TRUE; the
					// empty token after the last ';' is skipped, and a repeated locale keeps its
					// last flag.
					final Tokenizer tokenizer = new Tokenizer(langs, ';');
					while (tokenizer.hasMoreTokens()) {
						String lang = tokenizer.nextToken();
						if (lang.length() == 0) continue;
						final Boolean bln;
						if (lang.charAt(0) == ':') {
							bln = Boolean.TRUE;
							lang = lang.substring(1);
						} else {
							bln = Boolean.FALSE;
						}
						this.forceValidation.put(StringHelper.parseLocale(lang), bln);
					}
				}
				// Wrapped so callers cannot alter the cached map shared by later calls.
				this.forceValidation = Collections.unmodifiableMap(forceValidation);
			}
			return this.forceValidation;
		}
	}
}
