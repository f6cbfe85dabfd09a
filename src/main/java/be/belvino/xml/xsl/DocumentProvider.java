package be.belvino.xml.xsl;

import java.util.Locale;

import org.jdom.Document;

/**
 * Supplies documents and metadata by document id (idd) and version (idv) to AtomsURIResolver.
 * getDocumentType names the root for noContent requests, and a negative getMainCategory adds no
 * attribute.
 */
public interface DocumentProvider {
    /**
     * Get the id for a given alias
     */
    public int getDocumentForAlias(String alias) throws Exception;

    /**
     * Get the alias for a document
     */
    public String getAliasForDocument(int idd) throws Exception;

    /**
     * Get the Document representation for a document id
     */
    public Document getDocument(int idd) throws Exception;

    /**
     * Get the Document representation for a specific version of a document
     */
    public Document getDocument(int idd, int idv) throws Exception;

    /**
     * Get the name for a document id
     */
    public String getDocumentName(int idd) throws Exception;

    /**
     * Get the translated name for a document id
     */
    public String getDocumentNameTranslated(int idd, Locale locale) throws Exception;

    /**
     * Get the type of a document
     */
    public String getDocumentType(int idd) throws Exception;

    /**
     * Get the mainCategory id for a document
     */
    public int getMainCategory(int idd) throws Exception;
}
