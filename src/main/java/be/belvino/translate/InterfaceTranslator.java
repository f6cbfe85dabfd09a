package be.belvino.translate;

import java.util.Locale;

/** Interface utilisée par les clients pour utiliser le module de traduction coté serveur. */

public interface InterfaceTranslator extends InterfaceTranslatorCommon
{
	/**
	 * Retourne un booléen indiquant si l'utilisateur courant peut accéder en lecture, écriture, ... sur une catégorie.
	 * @param category Catégorie à traiter.
	 * @param operation Opération.
	 * @return Résultat.
	 */

	public boolean hasRightOnCategory(String category, int operation) throws Exception;

	/**
	 * Retourne un booléen indiquant si l'utilisateur courant peut accéder en lecture, écriture, ... sur un groupe.
	 * @param group Groupe à traiter.
	 * @param operation Opération.
	 * @return Résultat.
	 */

	public boolean hasRightOnGroup(String group, int operation) throws Exception;

	/**
	 * Rights check on a locale. The operation code is passed as for categories and groups.
	 */
	public boolean hasRightOnLocale(Locale locale, int operation) throws Exception;

	/**
	 * Rights check on a single text, identified by its L-ID.
	 */
	public boolean hasRightOnText(int textid, int operation) throws Exception;
}
