package be.belvino.remote;

/**
 * Réunit les constantes de description d'un état
 */
public interface StateConstants {

/*
 * Utilisation partielle de l'octet de droits pour déterminer les droits possibles sur l'icone
 */

	public static final int HIDDEN=1 << 0, KEYWORDS=1 << 0;
	public static final int LOCKED=1 << 1;

	public static final int SORT_BY_NAME=1 << 2,SORT_BY_POS=1 << 3;
	public static final int ALLOW_DOC=1 << 4;

	public static final int ALLOW_LINK=1 << 5;
	public static final int ALLOW_CAT=1 << 6;
	public static final int ALLOW_FOLDER=1 << 7;

	public static final int DEFINE_ALLOW=1 << 8;
	public static final int EXPANDED=1 << 31;
	public static final int META=1 << 30;

	public static final int ALIAS=1 << 29;
	public static final int FOLDER=1 << 28;
	public static final int LINK=1 << 27;
	public static final int TRANSLATE=1 << 26;
	public static final int INHERITED_LINK=1 << 25;
}
