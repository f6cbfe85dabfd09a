package be.belvino.xml.remote;

import be.belvino.geo.Coord;
import be.belvino.remote.Remote;
import be.belvino.util.FormItem;
import be.belvino.util.Item;
import be.belvino.util.data.ListInt;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jdom.Document;

/**
 * Remote contract for the XML document database, on top of the meta operations. The TYPE_FORM_*
 * constants are single-bit flags meant to be combined with |. TYPE_FORM_ANY is 0x1F (31), the OR
 * of the five form types. TYPE_FORM_ADMIN is 0x100 (256) and lies outside that mask, so testing
 * against TYPE_FORM_ANY never matches the admin bit. Every method declares Exception, since the
 * meta interface documents that it covers both communication and server errors.
 */
public interface InterfaceXML extends Remote, InterfaceXMLMetas {

	/** Type de formulaire JAVA / SWING */
	public static final int TYPE_FORM_SWING = 0x0001; // 1
	/** Type de formulaire HTML */
	public static final int TYPE_FORM_HTML = 0x0002; // 2
	/** Type de formulaire AJAX */
	public static final int TYPE_FORM_AJAX = 0x0004; // 4
	/** Type de formulaire d'affichage */
	public static final int TYPE_FORM_DISPLAY = 0x0008; // 8
	/** Type de formulaire pour modules */
	public static final int TYPE_FORM_MODULE = 0x0010; // 16
	/** Tous les types de formulaires */
	public static final int TYPE_FORM_ANY = TYPE_FORM_SWING | TYPE_FORM_HTML | TYPE_FORM_AJAX |
		TYPE_FORM_DISPLAY | TYPE_FORM_MODULE;

	/** Type de formulaire par défaut = {@link #TYPE_FORM_SWING} */
	public static final int TYPE_FORM_DEFAULT = TYPE_FORM_SWING;
	/** type admin */
	public static final int TYPE_FORM_ADMIN = 0x0100; // 256

	public ArrayList<Item> getCategoryNames(int rec) throws Exception;

	public String getDocumentName(int id) throws Exception;

	public void freezeDocument(int id, int version) throws Exception;

	public String getDocumentType(int id) throws Exception;

	public String[] getDocumentTypes(int[] ids) throws Exception;

	public long getLastModified(int id) throws Exception;

	public void indexDocument(int id) throws Exception;

	public String getCategoryName(int id) throws Exception;

	@SuppressWarnings("unchecked")
	public ArrayList<String[]> getDocuments(String type, int cat, boolean deep)
		throws Exception;

	public ArrayList<String[]> getVersions(int id) throws Exception;

	public boolean isCategoryInCategory(int rec, int parentCategoryId) throws Exception;

	public String checkLinks(int id) throws Exception;

	/** Destruction d'un document */
	public void destroyDocument(int id) throws Exception;

	public void indexAllDocuments(int id) throws Exception;

	@Deprecated
	public Document getDocumentWithVersions(int id) throws Exception;

	public boolean moveLink(int category, int documentId, int delta) throws Exception;

	public int yearlySequence(String seqname) throws Exception;

	public int sequence(String seqname, boolean first) throws Exception;

	public boolean setCategoryState(
		int category,
		int state,
		String color,
		String tags,
		String metas)
		throws Exception;

	/**
	 * Returns bare ids as a ListInt. The WithName variants return Item lists instead.
	 */
	public ListInt getLinksTo(int id) throws Exception;

	public List<Item> getLinksFromWithName(int id) throws Exception;

	public ListInt getLinksFrom(int docid) throws Exception;

	public List<Item> getLinksToWithName(int docid) throws Exception;

	@Deprecated
	@SuppressWarnings("unchecked")
	public List<String> searchField(
		String fieldName,
		String fieldValue,
		String sqlOperator,
		String[] documentTypes)
		throws Exception;

	/**
	 * Takes the same parameters as the deprecated searchField above, but returns List<String[]>
	 * instead of List<String>.
	 */
	@SuppressWarnings("unchecked")
	public List<String[]> searchFields(
		String fieldName,
		String fieldValue,
		String sqlOperator,
		String[] documentTypes)
		throws Exception;

	public void unfreezeDocument(int id) throws Exception;

	public void freezeCategory(int id) throws Exception;

	public void unfreezeCategory(int id) throws Exception;

	public int getLastVersionID(int id) throws Exception;

	public int getCategoryForAlias(String alias) throws Exception;

	public int getDocumentForAlias(String alias) throws Exception;

	public String getAliasForCategory(int id) throws Exception;

	public String getAliasForDocument(int id) throws Exception;

	public void setAliasForCategory(int id, String alias) throws Exception;

	public void setAliasForDocument(int id, String alias) throws Exception;

	/**
	 * Returns a boxed Integer, unlike the int-returning lookups around it. Assigning the result
	 * straight to an int throws NullPointerException when it is null.
	 */
	public Integer getDocumentForCategory(int cat) throws Exception;

	public void setDocumentForCategory(int cat, int doc) throws Exception;

	public int getMainCategory(int docid) throws Exception;

	public boolean setCategory(int docid, int dest) throws Exception;

	public boolean setParent(int category, int dest) throws Exception;

	public boolean renameCat(int id, String newname) throws Exception;

	public boolean moveCat(int id, int delta) throws Exception;

	public int createCat(int parent, String name) throws Exception;

	public int createOrFindCat(int parent, String name) throws Exception;

	public boolean addLink(int documentId, int categoryId) throws Exception;

	public void removeLink(int documentId, int categoryId, boolean documentdelete)
		throws Exception;

	/** Compression de tous les documents */
	public void compactAllDocuments() throws Exception;

	/** Backup de tous les documents de la base */
	public void backupAllDocuments() throws Exception;

	/** Retourne le dernier backup de la database */
	public File getLastBackup() throws Exception;

	public int setDocumentFolder(int docid, boolean newFolder) throws Exception;
	
	/**
	 * An int second argument selects this overload and a boolean selects the one above. The two
	 * also differ in return type, boolean here and int there.
	 */
	public boolean setDocumentFolder(int docid, int folderid) throws Exception;
	
	/**
	 * Retourne le dossier d'un document
	 * @param docid l'id du document
	 * @return Id du dossier, -1 si le dossier n'existe pas
	 */
	public int getDocumentFolder(int docid) throws Exception;

	public int getFolderDocument(int folderid) throws Exception;

	/**
	 * Retourne le dernier document existant en versionné. <br/>
	 * Ajoute le nombre de versions aux attributs 'size' <br/>
	 * Le document est tjrs unlocké <br/> 
	 * @param docid l'id du document
	 * @return Le document XML.
	 */
	public Document getLastDocumentWithVersion(int docid) throws Exception;

	public Document findDeadLinks(int rec) throws Exception;

	public Collection<String> getSearchFields(boolean simple) throws Exception;

	public boolean setDocumentNameTranslated(int id, boolean translated) throws Exception;

	public int[] getDocumentNameTranslated(int id) throws Exception;

	public String getDocumentNameTranslated(int id, Locale locale) throws Exception;

	public boolean setCategoryNameTranslated(int id, boolean translated) throws Exception;

	public int[] getCategoryNameTranslated(int id) throws Exception;

	/** Restauration d'un document supprimé */
	public boolean undeleteDocument(int id) throws Exception;

	public long getLastModifiedForCategoryContent(int rec) throws Exception;

	public int copyDocument(int id, int version, String name, int categoryId) throws Exception;

	/** Récupération d'un document */
	public Document getDocument(int id, int version, boolean toLock) throws Exception;

	/** unlock document */
	public void unlock(int id) throws Exception;

	public String check(boolean toLogin, boolean toLogout, String what) throws Exception;

	/** Retourne les propriétés du serveur de la base */
	public Properties getProperties() throws Exception;

	/**
	 * Update existing document
	 * @param id id of document to update
	 */
	public void updateDocument(int id, Document document) throws Exception;

	/**
	 * Update a single text field of a single document. Either use it on external
	 * datas or be carefull as all html tags will be dropped !!!
	 * @param id
	 * @param name
	 * @throws Exception
	 */
	public boolean updateDocument(int id, String name) throws Exception;

	/**
	 * Between the two-argument updateDocument overloads above, a literal null second argument is
	 * ambiguous between String and Document and will not compile without a cast. The String form
	 * replaces a single text field and drops all HTML tags.
	 */
	public void updateDocument(int id, Document document, boolean unlock) throws Exception;

	public boolean updateDocument(int id, String name, Document document) throws Exception;
	
	public boolean updateDocument(int id, String name, Document document, boolean unlock) throws Exception;

	public void updateTemplate(String name, Document document) throws Exception;

	public int addDocument(String name, Document document, int categoryId) throws Exception;

	/** Retourne le tree des catégories */
	public Document getCategories() throws Exception;
	
	/**
	 * Returns <code>null</code> if <code>time</code> >= last modification time of categories.
	 * @param time
	 * @throws Exception
	 */
	public Document getCategoriesIfModifiedSince(long time) throws Exception;

	/**
	 * Overload of the no-argument getCategories, taking a category record.
	 */
	public Document getCategories(int rec) throws Exception;

	public Set<String> getAllGroups() throws Exception;

	@SuppressWarnings("unchecked")
	public ArrayList<String> getForms() throws Exception;

	public void copyForm(String source, String dest) throws Exception;

	public void renameForm(String src, String dest) throws Exception;

	public void deleteForm(String name) throws Exception;

	/** sendAutoMail avec dossier */
	public void sendAutoMail(String module, Document config, File image, File attachment) throws Exception;

	public Document listDocuments(int category) throws Exception;

	/**
	 * Query values are of the caller's type T. searchDocumentsAsStream takes the same Map form.
	 */
	public <T> Document searchDocuments(int category, Map<String, T> query) throws Exception;

	public String[] getSpellCheckLanguages() throws Exception;

	public Document spellCheck(String lang, Document document) throws Exception;

	public boolean addWordToSpellCheck(String lang, String word) throws Exception;

	public boolean removeWordToSpellCheck(String lang, String word) throws Exception;

	public Document getMap(
		String debug,
		double lat,
		double lon,
		int width,
		int height,
		int marks)
		throws Exception;

	public Coord getCoord(
		String streetName,
		String streetNumber,
		String city,
		String zipcode,
		String country)
		throws Exception;

	/**
	 * Merges diference of versions [a] thru [b] against [c]
	 * @param id
	 * @param version
	 * @param keep
	 * @throws Exception
	 */
	public void mergeVersions(int id, int version, int keep) throws Exception;

	/**
	 * Merged and uncheck all non FREEZED versions in one
	 * @param id
	 * @throws Exception
	 */
	public void mergeVersions(int id) throws Exception;

	/** Teste une requête de recherche lucene */
	public String checkLuceneQuery(String query) throws Exception;

	/**
	 * Authentifie une URL avec un ticket temporel, utiliserr par la webdll pour
	 * définir l'id user authentifié
	 */
	public String getAuthenticatedURL(String uri) throws Exception;

	/** @return Record admin (contenu) de l'utilisateur */
	public int getUserRecord() throws Exception;

	/** @return true si le user possède des droits sur une catégorie */
	public boolean hasRightOnCategory(int cat, int rights) throws Exception;
	
	/** @return true si le user possède des droits sur un document */
	public boolean hasRightOnDocument(int doc, int rights) throws Exception;

	/** @return true si un type de document possède un rights */
	public boolean hasRightOnModule(String type_name, int rights) throws Exception;
	
	/** @return L'ensemble des droits sur un ou plusieurs types de documents */
	public int[] getRightsOnModules(String[] types) throws Exception;
	
	/** Suppression d'un document pour une catégory */
	public void removeDocumentForCategory(int categoryid) throws Exception;
	
	/** Suppression d'un document */
	public void deleteDocument(int rec) throws Exception;

	/** Compression d'un document */
	public void compact(int rec) throws Exception;
	
	/** {@link #listDocuments(int)} */
	public InputStream listDocumentsAsStream(OutputStream out, int category, boolean relativeDate) throws Exception;
	
	/** {@link #searchDocuments(int, Map)} */
	public <T> InputStream searchDocumentsAsStream(OutputStream out, int category, Map<String, T> mapQuery) throws Exception;

	/** {@link #searchDocuments(int, Map)} with all criterias embeded within {@link Document} */
	public InputStream searchDocumentsAsStream(OutputStream out, Document document) throws Exception;

	/** {@link #getForms()} */
	public List<FormItem> listForms(String module, String portlet, int formFlag) throws Exception;

	/**
	 * The three-argument overload above takes formFlag as a mask built from the TYPE_FORM_*
	 * constants, so several form types can be requested in one call.
	 */
	public List<FormItem> listForms(String module,String portlet) throws Exception;
	
	/** Retourne les infos de connexion d'une database */
	public Document getLoggedInfos() throws Exception;
	
	/** Éjection d'un utilisateur authentifié */ 
	public void ejectUser(long id, int documentId) throws Exception;
	
	/** Destruction d'une catégorie */
	public void destroyCat(int id) throws Exception;

	public int[] findPathForDocument(String start, int rec) throws Exception;

	public int[] findPathForCategory(String root, int id) throws Exception;

	public String[] getPortletsList() throws Exception;

	public File getFile(int rec, int version, boolean atoms) throws Exception;

	public int addFile(String id, int parent, File f) throws Exception;

	public boolean updateFile(int rec, String id, File f) throws Exception;

	public int copyCategory(
		int id,
		int targetcat,
		String newname,
		boolean linkDocuments,
		boolean linkFolders)
		throws Exception;

	public InputStream updateTranslations(OutputStream out, boolean overwrite) throws Exception;

	public Document getMappings() throws Exception;
	public Document getMappingInfos(int rec) throws Exception;

	public InputStream getAutoCompletion(
		OutputStream out, int type, String text, Set<String> metas) throws Exception;

	public InputStream listTranslatedDocuments(OutputStream out, String entityType) throws Exception;

	@SuppressWarnings("unchecked")
	public List<String> listTranslatedDocumentTypes() throws Exception;

	public InputStream listTranslatedCategories(OutputStream out) throws Exception;

	public List<Item> getAnyLinksToResourceWithName(int id) throws Exception;

	public List<Item> getLinksToFileWithName(int id) throws Exception;

	public List<Item> getLinksToMediaWithName(int id) throws Exception;

	@SuppressWarnings("unchecked")
	public List<String> getAllAuthors() throws Exception;

	public List<String> getKeyWords(String txt, String lang, Locale locale) throws Exception;

}
