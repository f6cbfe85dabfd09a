package be.belvino.translate;

import be.belvino.remote.Remote;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;

/**
 * Extends Remote. Every method declares Exception, so callers must handle failures of any call.
 */
public interface InterfaceTranslatorCommon extends Remote
{
    /**
     * Fixed language codes fr, nl and en, in that order.
     */
    public final String[] STATIC_LANGUAGES = {"fr", "nl", "en"};

    public Locale[] getLocales() throws Exception;
    public Locale getLocale(Locale locale) throws Exception;


	/**
	 * Retourne l'ID du L-ID liée à un alias.
	 * @param alias Alias à traiter.
	 */

	public int getTextIDFromAlias(String alias) throws Exception;

	/**
	 * Lie un alias à un L-ID.
	 * @param id L-ID à associer.
	 * @param alias Nom de l'alias.
	 */

	public void setTextAlias(int id, String alias) throws Exception;

	/**
	 * Retourne l'alias GLOBAL associé à un L-ID.
	 */

	public String getTextGlobalAlias(int id) throws Exception;

    /**
     * Setter paired with getTextGlobalAlias for the same L-ID.
     */
    public void setTextGlobalAlias(int id, String alias) throws Exception;

	/**
	 * Retourne la traduction courante du texte représenté par un L-ID.
	 * @param id  L-ID dont le texte est voulu.
	 * @param locale Locale dans lequel le texte sera retourné.
	 * @param defaut Texte par défaut si aucune traduction n'existe.
	 */

	public String getTranslatedText(int id, Locale locale, String defaut) throws Exception;

	/**
	 * Retourne la traduction courante du texte représenté par un alias GLOBAL.
	 * @param alias Global-alias dont le texte est voulu.
	 * @param locale Locale dans lequel le texte sera retourné.
	 * @param defaut Texte par défaut si aucune traduction n'existe.
	 */

	public String getTranslatedText(String alias, Locale locale, String defaut) throws Exception;


	/**
	 * Retourne la traduction du texte représenté par un L-ID.
	 * @param id  L-ID dont le texte est voulu.
	 * @param loc Locale dans lequel le texte sera retourné.
	 */

	public String getTranslatedText(int id, Locale loc) throws Exception;

	/**
	 * Retourne la traduction du texte représenté par un alias GLOBAL.
	 * @param alias Global-alias dont le texte est voulu.
	 * @param loc Locale dans lequel le texte sera retourné.
	 */

	public String getTranslatedText(String alias, Locale loc) throws Exception;


	/**
	 * Retourne toutes les traductions associées à un L-ID.
	 * @param id L-ID pour lequel on veut récupérer toutes les traductions.
	 */

	public Document getAllTranslations(int id) throws Exception;

	/**
	 * Retourne toutes les traductions associées à un alias global.
	 * @param alias Global-alias pour lequel on veut récupérer toutes les traductions.
	 */

	public Document getAllTranslations(String alias) throws Exception;

	/**
	 * Crée le texte associé à un L-ID, dans un ou plusieurs groupes de L-ID.
	 */

	public int createText(String alias, String group, String globalAlias) throws Exception;
	/**
	 * Same as above, plus a locale forcing which language the text is stored under.
	 */
	public int createText(String alias, String group, String text, Locale forcelocale) throws Exception;
	/**
	 * Variant without alias, with a forced locale.
	 */
	public int createText(String groups, String text, Locale forcelocale) throws Exception;

	/**
	 * Efface un L-ID et sa traduction.
	 * @param id L-ID à effacer.
	 */

	public void deleteText(int id) throws Exception;

	/**
	 * Duplique le texte associé à un L-ID.
	 * @param oldid Old L-ID à copier.
	 * @return Le L-ID généré.
	 */

	public int copyText(int oldid) throws Exception;

	/**
	 * Met à jour le texte associé à un L-ID.
	 * @param id L-ID à modifier.
	 * @param text Nouveau texte.
	 * @param locale Locale du texte.
	 * @return Retourne true si le texte a été activé.
	 */

	public boolean updateText(int id, String text, Locale locale) throws Exception;

	/**
	 * Met à jour les textes associés à un L-ID.
	 * @param id L-ID à modifier.
	 * @param changes Map associant une locale à un texte.
	 * @return Retourne true si le texte a été activé.
	 */

	public boolean updateText(int id, Map<Locale, String> changes) throws Exception;

	/** Retourne toutes les traductions d'un L-ID sous la forme d'une Map associant une locale à un texte. */

	public Map<Locale, String> getTranslationMapLocaleToString(int id) throws Exception;

	/**
	 * Créée un groupe de L-IDs.
	 * @param group Nom du groupe à créer.
	 */

	public void createGroup(String group) throws Exception;

	/**
	 * Efface un groupe de L-IDs.
	 * @param group Nom du groupe à effacer.
	 */

	public void deleteGroup(String group) throws Exception;

	/**
	 * Liste les groupes de L-IDs.
	 * @return Liste des groupes.
	 */

	public List<String> listGroups() throws Exception;


	/**
	 * Retourne le texte traduit d'un groupe.
	 * @param group Nom du groupe dont le texte est voulu.
	 * @param locale Locale du texte voulu.
	 */

	public String getTranslatedTextForGroup(String group, Locale locale) throws Exception;

	/**
	 * Retourne les L-IDs d'un groupe et leurs textes.
	 * @param group Nom du groupe dont on veut retourner la liste des L-ID.
	 * @return Document contenant les L-ID(s).
	 */

	public Document listTexts(String group) throws Exception;

	/**
	 * Retourne le ou les groupes auxquels est rattaché un L-ID.
	 * @param id L-ID à tester.
	 * @return Groupe rattaché.
	 */

	public String getGroup(int id) throws Exception;

	/**
	 * Rattache un L-ID à un groupe.
	 * @param id L-ID à associer.
	 * @param group Groupe auquel on veut l'associer.
	 */

	public boolean setGroup(int id, String group) throws Exception;
}
