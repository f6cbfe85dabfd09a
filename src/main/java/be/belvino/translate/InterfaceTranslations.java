package be.belvino.translate;

import org.jdom.Document;

/**
 * Server operations on collections and their per-language translations. Every call declares
 * Exception.
 */
public interface InterfaceTranslations
{
	/** Identifiants des modules 'translate' et 'translator'. */

	public final String translationsmodule = "TRANSLATE";
	/**
	 * Module identifiers, distinct for translate and translator.
	 */
	public final String translatormodule = "TRANSLATOR";


	/* Gestion des collections. */

	/** Retourne le nom de toutes les collections. */

	public String[] getCollections() throws Exception;

	/** Retourne le document d'une collection.
	 * @param collection Nom de la collection. */

	public Document getCollection(String collection) throws Exception;

	/** Ajoute une traduction à une collection.
	 * @param collection Nom de la collection.
	 * @param language Nom de la traduction. */

	public void addTranslation(String collection, String language) throws Exception;

	/** Met à jour une collection.
	 * @param collection Nom de la collection.
	 * @param doc Document à enregistrer. */

	public void updateCollection(String collection, Document doc) throws Exception;


	/* Gestion des traductions. */

	/** Retourne le nom de toutes les traductions d'une collection.
	 * @param collection Nom de la collection. */

	public String[] getTranslations(String collection) throws Exception;

	/** Retourne le document d'une traduction.
	 * @param collection Nom de la collection.
	 * @param language Nom de la traduction. */

	public Document getTranslation(String collection, String language) throws Exception;

	/** Efface une collection.
	 * @param collection Nom de la collection. */

	public void removeCollection(String collection) throws Exception;

	/** Efface une traduction.
	 * @param collection Nom de la collection.
	 * @param language Nom de la traduction.*/

	public void removeTranslation(String collection, String language) throws Exception;

	/** Met à jour une traduction.
	 * @param collection Nom de la collection.
	 * @param lang Traduction à mettre à jour.
	 * @param doc Document à enregistrer. */

	public void updateTranslation(String collection, String lang, Document doc) throws Exception;

	/** Créée une nouvelle collection.
	 * @param collection Nom de la collection. */

	public void createCollection(String collection) throws Exception;

	/* Gestion des verrous. */

	public boolean lockCollection(String collection) throws Exception;

	/**
	 * Takes the same collection and language pair as unlockTranslation.
	 */
	public boolean lockTranslation(String collection, String language) throws Exception;

	/**
	 * Takes the same collection name as lockCollection.
	 */
	public void unlockCollection(String collection) throws Exception;

	public void unlockTranslation(String collection, String language) throws Exception;
}
