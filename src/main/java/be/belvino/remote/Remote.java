package be.belvino.remote;

/**
 * Interface regroupant les constantes commune aux interfaces Client et Agent.
 */
public interface Remote {
	/** Séquence qui marque le début d'un flux d'erreur */
	public static final byte[] ERROR_ID=new byte[]{-89, 35, 64, 65, 84, 79, 77, 83, 64, 35, -89};
	/**
	 * Encodage utilisé pour les données échangées avec le serveur.
	 */
	public static final String ENCODING_SIMPLE="UTF-8";

	/**
	 * Encodage utilisé pour l'upload.
	 */
	public static final String ENCODING_UPLOAD="ISO-8859-1";
}
