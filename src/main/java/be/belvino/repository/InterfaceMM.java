/*
 * Declares, as signatures only, the remote operations a repository client calls for files,
 * resources, categories, keywords, translations, rights, indexing and search, so behaviour depends
 * entirely on the implementation behind it. Every method declares throws Exception, leaving
 * callers to handle any remote failure. Results come back as JDOM Documents, lists of String
 * arrays, plain values or streams. MatchDropFilter uses newFile to upload an image and its scaled
 * copies.
 */
package be.belvino.repository;

import be.belvino.remote.Remote;
import be.belvino.util.data.StringTriple;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.jdom.Document;

public interface InterfaceMM extends Remote
{
    /**
     * Holds 10, the same value MatchDropFilter passes as the string "10" in its Q_THUMBNAIL
     * uploads.
     */
    int THUMB_QUALITY = 10;

    /**
     * Two upload paths exist: sendFile takes a whole file with idf and a name, while sendFilePart
     * takes one piece plus its index.
     */
    void sendFile(File file, String idf, String fileName) throws Exception;

    File getFile(String idf) throws Exception;

    /**
     * Rows come back as String arrays whose layout is set by the implementation.
     */
    ArrayList<String[]> loadFiles(String idr, boolean throwIfEmpty) throws Exception;

    /**
     * MatchDropFilter passes one of its Q_ codes as quality, and passes the value returned by an
     * earlier call as pere to tie a thumbnail to that upload.
     */
    String newFile(File file, String ext, String idr, String idLanguage, String quality, String login, String fileName, String pere, boolean color) throws Exception;

    ArrayList<String[]> checkDoublon(String idf, String idLanguage, int crc1, int crc2, int size) throws Exception;

    void save(String idr, String name, String remark, String author, String idLanguage, int idc, boolean online, String login, String info) throws Exception;

    void deleteFile(String idf) throws Exception;

    Document getMetaInfo(String idr, String idLanguage) throws Exception;

    Document getRessourceInfo(String idr, String idLanguage) throws Exception;

    /**
     * final on an interface parameter has no effect on callers or implementations.
     */
    Document getCategories(final String idLanguage) throws Exception;

    /**
     * Every filter except used is passed as a String; matches come back as String-array rows.
     */
    ArrayList<String[]> search(String idLanguage, final String idc, final String exts, final String langs, final String quals, final String keywords, final int used) throws Exception;

    void deleteRessource(String idr) throws Exception;

    String createRessource(String idc, String idLanguage, String name) throws Exception;

    boolean swapCategories(String idc1, String idc2) throws Exception;

    StringTriple createSubCategory(String idp, String idLanguage, String name) throws Exception;

    boolean deleteCategory(String idc) throws Exception;

    boolean moveCategory(String target, String idc) throws Exception;

    boolean moveRessource(String idc, String idr) throws Exception;

    boolean createLink(String idc, String idr) throws Exception;

    boolean removeLink(final String idc, final String idr, boolean sub) throws Exception;

    void setRessourceName(String idr, String name, String idLanguage) throws Exception;

    void touchRessource(String idr) throws Exception;

    boolean hasRightOnCategory(String idc, int level) throws Exception;

    boolean hasRightOnDocument(String idr, int level) throws Exception;

    int clean() throws Exception;

    void indexAll() throws Exception;

    /**
     * Takes thirteen parameters, including a date range, a result limit, a sort field and a
     * direction.
     */
    Document searchDocuments(String query, boolean fieldsOnly, String sfield, String sword, String categoryPath, String categoryData, int searchType, int maxResult, Date dateStart, Date dateEnd, String sortField, String type, boolean descending) throws Exception;

    /**
     * Like destroyCategory and the two list methods, this takes an OutputStream and returns an
     * InputStream.
     */
    InputStream searchRessourceAsStream(OutputStream out, Document query) throws Exception;

    boolean isIndexStarted() throws Exception;

    /**
     * Options travel as a Map with unspecified value types, so which keys matter is up to the
     * implementation; searchFiles works the same way.
     */
    Document searchImages(String idLanguage, Map<String, ?> options) throws Exception;

    String[] getKeywords(String idr, String idLanguage) throws Exception;

    int[] setKeywords(String idr, String idLanguage, String[] keywords) throws Exception;

    Document getTranslations(String idc) throws Exception;

    void setTranslations(Document translations) throws Exception;

    int setState(String idc, int state) throws Exception;

    void setColor(String idc, String color) throws Exception;

    /**
     * getKeywords and setKeywords are overloaded: one form works on a single idr with idLanguage,
     * the other on an idrs array or a whole Document.
     */
    Document getKeywords(String[] idrs) throws Exception;

    void changeKeyword(String[] idrs, String id, boolean add) throws Exception;

    void setKeywords(Document keywords) throws Exception;

    String getCategoryForAlias(String alias) throws Exception;

    String getAliasForCategory(String idc) throws Exception;

    void setAliasForCategory(String idc, String alias) throws Exception;

    void sendFilePart(File part, int index) throws Exception;

    void deployWAR(String idr) throws Exception;

    void setSelected(String idf, String idLanguage, boolean selected) throws Exception;

    /**
     * Unlike the other file methods, which take idf as a String, this one takes its two
     * identifiers as ints.
     */
    void moveFile(int idf1, int idf2) throws Exception;

    InputStream destroyCategory(OutputStream out, String idc) throws Exception;

    int getCategoryNameTranslated(String idc) throws Exception;

    InputStream listTranslatedRessources(final OutputStream outputStream) throws Exception;

    InputStream listTranslatedCategories(final OutputStream outputStream) throws Exception;

    Document searchFiles(String idLanguage, Map<String, ?> options) throws Exception;
}
