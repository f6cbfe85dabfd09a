package be.belvino.xml.remote;

import be.belvino.remote.Remote;
import be.belvino.util.data.SetInt;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Meta operations on four scopes: documents by int id, document types by name, categories by int
 * id, and the database-wide "Atoms Metas". ClientXMLMetas caches only document-type metas and
 * Atoms metas. Their getters may therefore answer from the local cache, and they return null both
 * for a missing meta and for an empty value. Document and category metas are always fetched from
 * the server. The bulk setters setDocumentMetas, setDocumentTypeMetas, setCategoryMetas and
 * setATomsMetas leave existing metas that are not mentioned in place, so removing a meta needs the
 * matching remove method. The find methods return SetInt for document and category ids, and
 * Set<String> for type names. getCategoryMeta without withParent lets the implementation choose
 * whether parent categories are consulted. Every method may throw on communication or server
 * failure, and callers that cache results must expect that.
 */
public interface InterfaceXMLMetas extends Remote {

	/**
	 * suppression d'une méta sur un document existant
	 * @param id identifiant du document
	 * @param key clef de la méta à supprimer
	 * @return TRUE, si le document existait déjà
	 * @throws Exception si communication ou server exception
	 */
	public boolean removeDocumentMeta(int id, String key) throws Exception;

	/**
	 * suppression d'une méta sur un type existant
	 * @param docTypeName nom du type
	 * @param key clef de la méta à supprimer
	 * @return TRUE, si le type existait déjà
	 * @throws Exception si communication ou server exception
	 */
	public boolean removeDocumentTypeMeta(String docTypeName, String key) throws Exception;

	/**
	 * positionnement de plusieurs métas sur un type existant
	 * @param docTypeName nom du type
	 * @param values les métas du type
	 * (les métas existantes non mentionnées ne sont pas supprimées)
	 * @throws Exception si communication ou server exception
	 */
	public void setDocumentTypeMetas(
		String docTypeName,
		Map<String, String> values) throws Exception;

	/**
	 * positionnement de plusieurs métas sur un document existant
	 * @param id identifiant du document
	 * @param values les métas du document
	 * (les métas existantes non mentionnées ne sont pas supprimées)
	 * @throws Exception si communication ou server exception
	 */
	public void setDocumentMetas(int id, Map<String, String> values) throws Exception;

	/**
	 * positionnement d'une méta sur un type d'enregistrement
	 * @param docTypeName nom du type
	 * @param key clef de la méta
	 * @param value valeur de la méta
	 * @throws Exception si communication ou server exception
	 */
	public void setDocumentTypeMeta(
		String docTypeName,
		String key,
		String value) throws Exception;

	/**
	 * positionnement d'une méta sur un document
	 * @param id identifiant du document
	 * @param key clef de la méta
	 * @param value valeur de la méta
	 * @throws Exception si communication ou server exception
	 */
	public void setDocumentMeta(int id, String key, String value) throws Exception;

	/**
	 * récupération de la méta d'un document existant
	 * @param id identifiant du document
	 * @param name nom de la méta
	 * @return la valeur de la méta
	 * @throws Exception si communication ou server exception
	 */
	public String getDocumentMeta(int id, String name) throws Exception;

	/**
	 * récupération des métas d'un enregistrement
	 * @param docTypeName nom du type
	 * @param metaName nom de la méta
	 * @return la valeur de la méta ou null
	 * @throws Exception si communication ou server exception
	 */
	public String getDocumentTypeMeta(
		String docTypeName,
		String metaName) throws Exception;

	/**
	 * récupération de la clef de toutes les méta définie sur tous les documents
	 * @return un <code>Set<String></code> dont les éléments sont les clefs des métas
	 * définies sur les documents
	 * @throws Exception si communication ou server exception
	 */
	public Set<String> getAllDocumentMetas() throws Exception;

	/**
	 * récupération de la clef de toutes les méta définie sur tous les types
	 * @return un <code>Set<String></code> dont les éléments sont les clefs des méta
	 * définies sur les types
	 * @throws Exception si communication ou server exception
	 */
	public Set<String> getAllDocumentTypeMetas() throws Exception;

	/**
	 * récupération des métas d'un document
	 * @param id identifiant du document
	 * @return une <code>Map<String,String></code> dont les clefs sont les clefs des métas
	 * @throws Exception si communication ou server exception
	 */
	public Map<String, String> getDocumentMetas(int id) throws Exception;

	/**
	 * récupération des métas d'un type
	 * @param docTypeName le nom du type
	 * @return une <code>Map<String,String></code> dont les clefs sont les clefs des métas
	 * @throws Exception si communication ou server exception
	 */
	public Map<String, String> getDocumentTypeMetas(String docTypeName) throws Exception;

	/**
	 * trouve les documents d'un type, moyennant un filtre sur une méta demandée
	 * @param docTypeName le nom du type
	 * @param metaName la méta à filtrer
	 * @param metaValue la valeur de la méta
	 * @return un <code>Set<Integer></code> dont les éléments sont les identifiants
	 * des documents répondants au filtre
	 * @throws Exception si communication ou server exception
	 */
	public SetInt findDocumentsByMeta(
		String docTypeName,
		String metaName,
		String metaValue) throws Exception;

	/**
	 * trouve les catégories ayant une méta
	 * @param metaName la méta à filtrer
	 * @param metaValue la valeur de la méta
	 * @return un <code>Set<Integer></code> dont les éléments sont les identifiants
	 * des catégories
	 * @throws Exception si communication ou server exception
	 */
	public SetInt findCategoriesByMeta(
		String metaName,
		String metaValue) throws Exception;

	/**
	 * trouve les types de documents ayant une méta
	 * @param metaName la méta à filtrer
	 * @param metaValue la valeur de la méta
	 * @return un <code>Set<String></code> dont les éléments sont les noms des types
	 * @throws Exception si communication ou server exception
	 */
	public Set<String> findDocumentTypesByMeta(
		String metaName,
		String metaValue) throws Exception;

	/**
	 * récupère toutes les métas d'une catégorie
	 * @param id identifiant de la catégorie
	 * @return une <code>Map<String,String></code> dont les clefs sont les clefs des métas
	 * @throws Exception si communication ou server exception
	 */
	public Map<String, String> getCategoryMetas(int id) throws Exception;

	/**
	 * récupère toutes les clefs de méta définies sur les catégories
	 * @return un <code>Set<String></code> dont les éléments sont les clefs des métas
	 * @throws Exception si communication ou server exception
	 */
	public Set<String> getAllMetas() throws Exception;

	/**
	 * récupère le type ou la valeur d'une méta définie sur une catégorie
	 * @param id identifiant de la catégorie
	 * @param metaName clef de la méta
	 * @param withParent appliquer le critère ou non
	 * @return la méta ou null
	 * @throws Exception si communication ou server exception
	 */
	public String getCategoryMeta(
		int id,
		String metaName,
		boolean withParent) throws Exception;

	/**
	 * récupère le type ou la valeur d'une méta définie sur une catégorie
	 * @param id identifiant de la catégorie
	 * @param metaName clef de la méta
	 * @return la méta ou null
	 * @throws Exception si communication ou server exception
	 */
	public String getCategoryMeta(int id, String metaName) throws Exception;

	/**
	 * positionne un ensemble de métas définies sur une catégorie
	 * @param id identifiant de la catégorie
	 * @param metas une <code>Map<String,String></code> dont les éléments sont les métas à positionner
	 * (les métas existantes qui ne sont pas mentionnées ne sont pas supprimées)
	 * @throws Exception si communication ou server exception
	 */
	public void setCategoryMetas(int id, Map<String, String> metas) throws Exception;

	/**
	 * positionne une méta définie sur une catégorie
	 * @param id identifiant de la catégorie
	 * @param metaKey clef de la méta
	 * @param metaValue valeur de la méta
	 * @throws Exception si communication ou server exception
	 */
	public void setCategoryMeta(int id, String metaKey, String metaValue) throws Exception;

	/**
	 * suppression d'une méta sur une catégorie
	 * @param id identifiant de la catégorie
	 * @param key clef de la méta
	 * @return TRUE, si la méta a été supprimée
	 * @throws Exception si communication ou server exception
	 */
	public boolean removeCategoryMeta (int id, String key) throws Exception;

	/**
	 * retourne une meta definie dans les 'Atoms Metas'
	 * @param key clé de la meta
	 * @return String, la valeur
	 * @throws Exception si communication ou server exception
	 */
	public String getATomsMeta(String key) throws Exception;

	/**
	 * ajout d'une meta definie dans les 'Atoms Metas'
	 * @param key clé de la meta
	 * @param value valeur de la meta
	 * @throws Exception si communication ou server exception
	 */
	public void setATomsMeta(String key, String value) throws Exception;

	/**
	 * suppression d'une meta definie dans les 'Atoms Metas'
	 * @param key clé de la meta
	 * @throws Exception si communication ou server exception
	 */
	public boolean removeATomsMeta(String key) throws Exception;

	/**
	 * retourne toutes les clefs/metas definies dans les 'Atoms Metas'
	 * @return Map, List des metas avec key => valeur
	 * @throws Exception si communication ou server exception
	 */
	public Map<String, String> getATomsMetas() throws Exception;

	/**
	 * positionne un ensemble de métas définies sur les 'Atoms Metas'
	 * @param metas une <code>Map<String,String></code> dont les éléments sont les métas à positionner
	 * (les métas existantes qui ne sont pas mentionnées ne sont pas supprimées)
	 * @throws Exception si communication ou server exception
	 */
	public void setATomsMetas(Map<String, String> metas) throws Exception;

	/**
	 * Returns an InputStream with document infos to re-calculate all stored
	 * xpath with the associated stored text.
	 * Unknow xpaths will be removed during the process. 
	 * WARNING: Only advanced administrators
	 * should runs this function directly.
	 * @param type type of the documents to re-calculate
	 */
	public InputStream recalcStoredXpath(OutputStream out, String type)
		throws Exception;

	/**
	 * Retrieve all document types (in database)
	 * @return List of document types
	 */
	@SuppressWarnings("unchecked")
	public List<String> getAllDocumentTypes() throws Exception;
}
