package be.belvino.util;

import org.jdom.Namespace;

/**
 * Constant names for elements and attributes in the atoms namespace. The class cannot be
 * instantiated.
 */
public final class ATomsNamespaceHelper
{
	private ATomsNamespaceHelper() {}
	
	/**
	 * The URI identifies the namespace. Changing it stops lookups from matching attributes in
	 * existing documents.
	 */
	public final static String NAMESPACE_URI		= "http://www.vendor.example/atoms";
	public final static String NAMESPACE_PREFIX		= "atoms";
	/**
	 * Attributes below are read with this namespace, not as plain names. FormHelper reads
	 * translate this way.
	 */
	public final static Namespace NAMESPACE			= Namespace.getNamespace(NAMESPACE_PREFIX, NAMESPACE_URI);
	
	/**
	 * translate="true" marks an element that FormHelper.filterLocale swaps for its localized
	 * content.
	 */
	public final static String ATTRIBUTE_TRANSLATE			= "translate";
	public final static String ATTRIBUTE_VALID				= "valid";
	public final static String ATTRIBUTE_NO_TRANSLATE			= "noTranslate";
	public final static String ATTRIBUTE_ID_TEXTE			= "id_texte";
	public final static String ATTRIBUTE_IDD					= "idd";
	public final static String ATTRIBUTE_IDC					= "idc";
	public final static String ATTRIBUTE_IDR					= "idr";
	public final static String ATTRIBUTE_IDM					= "idm";
	public final static String ATTRIBUTE_IDF					= "idf";
	public final static String ATTRIBUTE_IDCMM				= "idcmm";
	public final static String ATTRIBUTE_PARAMETERS			= "parameters";
	public final static String ATTRIBUTE_DOC_ALIAS			= "doc_alias";
	public final static String ATTRIBUTE_CAT_ALIAS			= "cat_alias";
	public final static String ATTRIBUTE_CATMM_ALIAS			= "catmm_alias";
	public final static String ATTRIBUTE_LINK_NAME			= "linkname";
	public final static String ATTRIBUTE_LINK_TYPE			= "linktype";
	public final static String ATTRIBUTE_DOC_TYPE			= "doctype";
	public final static String ATTRIBUTE_HREF				= "href";
	public final static String ATTRIBUTE_TYPE				= "type";
	public final static String ATTRIBUTE_TRANSLATE_ALIAS		= "translate_alias";
	public final static String ATTRIBUTE_TRANSLATE_MODIFIED	= "translate_modified";
	
	/**
	 * This element name has the same text as the ATTRIBUTE_MAILING_SYSTEM_VARIABLE attribute name,
	 * but the two are separate constants.
	 */
	public final static String ELEMENT_MAILING_SYSTEM_VARIABLE			= "mailingSystemVariable";
	public final static String ELEMENT_MAILING_USER_VARIABLE				= "mailingUserVariable";
	
	// Cette balise officialise un contenu conditionnel à l'intérieur d'un texte
	public final static String ELEMENT_MAILING_CONDITIONNAL_CONTENT		= "mailingConditionnalContent";
	
	// Cet attribut permet d'indiquer que le texte de l'élément doit être remplacé par son équivalent dans les données système
	public final static String ATTRIBUTE_MAILING_SYSTEM_VARIABLE			= "mailingSystemVariable";
	
	// Cet attribut définit un nom de variable dont la valeur doit être substituée lors de l'envoi
	public final static String ATTRIBUTE_MAILING_USER_VARIABLE_SUBSTITUTION	= "mailingUserVariableSubstitution";
	
	// Cet attribut indique que le contenu de l'élément doit être ignoré lors d'un envoi de newsletter en fonction de l'utilisateur inscrit
	public final static String ATTRIBUTE_MAILING_IGNORE_TEXT				= "mailingIgnoreText";
	
	public final static String ATTRIBUTE_ORIGINAL_ID						= "original_id";
	
	/**
	 * Deprecated; do not use in new code.
	 */
	@Deprecated
	public final static String ATTRIBUTE_VIEW						= "view";
	
	public final static String ATTRIBUTE_MODIFIED					= "modified";
}
