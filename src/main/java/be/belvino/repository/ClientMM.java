/*
 * Client for the "/servlet/Repository" servlet. Each public method passes a method name and its
 * arguments to the inherited send, boxing primitives first, and casts the returned Object to its
 * declared type. Unboxing results with booleanValue or intValue throws NullPointerException if the
 * response is null. Uploads in sendFile and newFile go through sendFileOrParts. Files of at most
 * 256 KiB are passed directly as the argument. Larger files are first sent as numbered parts
 * inside multipleSend, and the upload call then carries null in place of the file.
 */
package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.remote.Client;
import be.belvino.remote.RunnableClient;
import be.belvino.util.data.StringTriple;
import be.belvino.util.io.FileHelper;
import be.belvino.util.io.TempFile;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.jdom.Document;

public class ClientMM extends Client implements InterfaceMM
{
    /**
     * Thumbnail size used by AlteregoDropFilter when scaling copies.
     */
    public static final int THUMB_SIZE = 80;
    /**
     * 256 * 1024 = 262144 bytes, the largest file passed whole and the size of each part.
     */
    private static final int MAX_FILE_PART= 256 * 1024;
	public ClientMM(URL url, String login, String password) throws java.net.MalformedURLException
	{
		super(url, "/servlet/Repository", login, password);
		// 15 * 60 * 1000 = 900000, passed to setTimeOut.
		setTimeOut(15 * 60 * 1000);
	}
	
	public ClientMM(Client client) throws java.net.MalformedURLException
	{
		super(client, "/servlet/Repository");
		setTimeOut(15 * 60 * 1000);
	}

	public void sendFile(File file, String idf, String fileName) throws Exception
	{
		send("sendFile", sendFileOrParts(file, MAX_FILE_PART), idf, fileName);
	}

	public File getFile(String idf) throws Exception
	{
		return (File)send("getFile", idf);
	}
	
	public ArrayList<String[]> loadFiles(String idr, boolean throwIfEmpty) throws Exception
	{
		return (ArrayList<String[]>)send("loadFiles", idr, new Boolean(throwIfEmpty));
	}
	
	public String newFile(File file, String ext, String idr, String idLanguage, String quality, String login, String fileName, String pere, boolean color) throws Exception
	{
		// The returned String is what AlteregoDropFilter passes back as pere when uploading
		// thumbnails of this file.
		return (String)send("newFile", sendFileOrParts(file, MAX_FILE_PART), ext, idr, idLanguage, quality, login, fileName, pere, new Boolean(color));
	}

	public ArrayList<String[]> checkDoublon(String idf, String idLanguage, int crc1, int crc2, int size) throws Exception
	{
		// The two ints match CRC's crc1 and crc2, and size is sent along with them.
		return (ArrayList<String[]>)send("checkDoublon", idf, idLanguage, new Integer(crc1), new Integer(crc2), new Integer(size));
	}

	public void save(String idr, String name, String remark, String author, String idLanguage, int idc, boolean online, String login, String info) throws Exception
	{
		send("save", idr, name, remark, author, idLanguage, new Integer(idc), new Boolean(online), login, info);
	}
	
	public void deleteFile(String idf) throws Exception
	{
		send("deleteFile", idf);
	}
	
	public org.jdom.Document getMetaInfo(String idr, String idLanguage) throws Exception
	{
		return (org.jdom.Document)send("getMetaInfo", idr, idLanguage);		
	}

	public org.jdom.Document getRessourceInfo(String idr, String idLanguage) throws Exception
	{
		return (org.jdom.Document)send("getRessourceInfo", idr, idLanguage);
	}

	public org.jdom.Document getCategories(String idLanguage) throws Exception
	{
		return (org.jdom.Document)send("getCategories", idLanguage);
	}

	public ArrayList<String[]> search(String idLanguage, String idc, String exts, String langs, String quals, String keywords, int used) throws Exception
	{
		return (ArrayList<String[]>)send("search", idLanguage, idc, exts, langs, quals, keywords, new Integer(used));
	}

	public void deleteRessource(String idr) throws Exception
	{
		send("deleteRessource", idr);
	}

	public String createRessource(String idc, String idLanguage, String name) throws Exception
	{
		return (String)send("createRessource", idc, idLanguage, name);
	}

	public boolean swapCategories(String idc1, String idc2) throws Exception
	{
		return ((Boolean)send("swapCategories", idc1, idc2)).booleanValue();
	}

	public StringTriple createSubCategory(String idp, String idLanguage, String name) throws Exception
	{
		return (StringTriple)send("createSubCategory", idp, idLanguage, name);
	}

	public boolean deleteCategory(String idc) throws Exception
	{
		return ((Boolean)send("deleteCategory", idc)).booleanValue();
	}

	public boolean moveCategory(String target, String idc) throws Exception
	{
		return ((Boolean)send("moveCategory", target, idc)).booleanValue();
	}

	public boolean moveRessource(String idc, String idr) throws Exception
	{
		return ((Boolean)send("moveRessource", idc, idr)).booleanValue();
	}

	public boolean createLink(String idc, String idr) throws Exception
	{
		return ((Boolean)send("createLink", idc, idr)).booleanValue();
	}

	public boolean removeLink(String idc, String idr, boolean sub) throws Exception
	{
		return ((Boolean)send("removeLink", idc, idr, new Boolean(sub))).booleanValue();		
	}

	public boolean hasRightOnCategory(String idc, int level) throws Exception
	{
		return ((Boolean)send("hasRightOnCategory", idc, new Integer(level))).booleanValue();		
	}

	public boolean hasRightOnDocument(String idr, int level) throws Exception
	{
		return ((Boolean)send("hasRightOnDocument", idr, new Integer(level))).booleanValue();		
	}

	public void setRessourceName(String idr, String name, String idLanguage) throws Exception
	{
		send("setRessourceName", idr, name, idLanguage);
	}

	public void indexAll() throws Exception
	{
		send("indexAll");		
	}

	public int clean() throws Exception
	{
		return ((Integer)send("clean")).intValue();
	}

	public Document searchDocuments(String str, boolean precise, String cat1, String cat2, String docType, String field, int nbReponses, int page, Date date1, Date date2, String proprio, String creator, boolean contenu) throws Exception
	{
		return (Document)send("searchDocuments", str, new Boolean(precise), cat1, cat2, docType, field, new Integer(nbReponses), new Integer(page), date1, date2, proprio, creator, new Boolean(contenu));
	}

    public InputStream searchRessourceAsStream(OutputStream out, Document query) throws Exception
    {
        // The result of send is assumed to be gzip data; the GZIPInputStream constructor reads the
        // gzip header immediately and throws if it is missing.
        return new GZIPInputStream((InputStream)send("searchRessourceAsStream", out, query));
    }

	public boolean isIndexStarted() throws Exception
	{
		return ((Boolean)send("isIndexStarted")).booleanValue();
	}

	public Document searchImages(String idLanguage, Map<String,?> options) throws Exception
	{
		return (Document)send("searchImages", idLanguage, options);
	}

	public int[] setKeywords(String idr, String idLanguage, String[] keywords) throws Exception
	{
		return (int[])send("setKeywords", idr, idLanguage, keywords);
	}

	public String[] getKeywords(String idr, String idLanguage) throws Exception
	{
		return (String[])send("getKeywords", idr, idLanguage);
	}

	public void setTranslations(Document document) throws Exception
	{
		send("setTranslations", document);
	}

	public Document getTranslations(String idc) throws Exception
	{
		return (Document)send("getTranslations", idc);
	}

	public int setState(String idc, int state) throws Exception
	{
		return ((Integer)send("setState", idc, new Integer(state))).intValue();
	}

	public Document getKeywords(String[] idrs) throws Exception
	{
		// Wrapping idrs in Object[] makes the String[] a single argument of send instead of being
		// spread as its argument list.
		return (Document)send("getKeywords", new Object[] { idrs });
	}

	public void setKeywords(Document doc) throws Exception
	{
		send("setKeywords", doc);
	}
	
	public void changeKeyword(String[] idrs, String id, boolean add) throws Exception
	{
		send("changeKeyword", idrs, id, new Boolean(add));
	}
	
	public void touchRessource(String idr) throws Exception
	{
		send("touchRessource", idr);
	}

	public void setColor(String idc, String color) throws Exception
	{
		send("setColor", idc, color);
	}

	public String getCategoryForAlias(String alias) throws Exception
	{
	    // Null or empty aliases return null without a request.
	    if (alias == null || alias.length() == 0)
	        return null;
	    
	    try
	    {
		    // A numeric alias is its own id and is normalised without a request, for example
		    // "0042" becomes "42"; only non-numeric aliases reach the server.
		    return String.valueOf(Integer.parseInt(alias));
	    } catch (NumberFormatException e)
	    {
	    }
		
		return (String)send("getCategoryForAlias", alias);		
	}

	public String getAliasForCategory(String idc) throws Exception
	{
		return (String)send("getAliasForCategory", idc);
	}

	public void setAliasForCategory(String idc, String alias) throws Exception
	{
		send("setAliasForCategory", idc, alias);
	}

	public void sendFilePart(File part, int index) throws Exception
	{
		send("sendFilePart", part, new Integer(index));
	}
	
	private File sendFileOrParts(final File file, final int partsize) throws Exception
	{
		// A null path or a path that is not a regular file throws FileNotFoundException carrying
		// "null" or the path.
		if (file == null || !file.isFile())
			throw new java.io.FileNotFoundException(String.valueOf(file));
		final long size = file.length();
		if (size <= partsize)
			return file;
		// nb is size / partsize rounded down, so the last partial part is numbered nb. For
		// example, 600000 bytes gives nb = 2 and parts 0, 1 and 2 of 262144, 262144 and 75712
		// bytes.
		multipleSend(I18n.AToms.tr("Envoi des morceaux du fichier ({0}/{1})",0,(int)(size / partsize)), new RunnableClient()
		{
			public void runClient() throws Exception
			{
				long total = 0;
				// One temp file is overwritten for every part and deleted after the last one or on
				// failure.
				File dest = TempFile.createTempFile("split", ".part");
				try
				{
					FileInputStream in = new FileInputStream(file);
					try
					{
						int part = 0;
						int nb = (int)(size / partsize);
						while (total < size)
						{
							setDialogTitle(I18n.AToms.tr("Envoi des morceaux du fichier ({0}/{1})", part, nb));
							FileOutputStream out = new FileOutputStream(dest);
							long copied;
							try
							{
								copied = FileHelper.copy(in,out,partsize);
							} finally
							{
								out.close();
							}
							// A non-positive copy count ends the loop, and the size check below
							// then decides whether that was premature.
							if (copied <= 0)
								break;
							sendFilePart(dest, part);
							total += copied;
							part++;
						}
						// Fewer bytes than the length measured at the start, for example from a
						// file that shrank, raise EOFException.
						if (total != size)
							throw new java.io.EOFException("unexpected eof (" + total + "/" + size + ")");
					} finally
					{
						in.close();
					}
				} finally
				{
					dest.delete();
				}
			}
		});
		// null tells the caller's send that the file went through sendFilePart instead of as an
		// argument.
		return null;
	}
	
	public void deployWAR(String idr) throws Exception
	{
		send("deployWAR", idr);
	}

	public void setSelected(String idf, String idLanguage, boolean selected) throws Exception
	{
		send("setSelected", idf, idLanguage, new Boolean(selected));
	}

	public void moveFile(int idf1, int idf2) throws Exception
	{
		send("moveFile", idf1, idf2);
	}

	public InputStream destroyCategory(OutputStream out, String idc) throws Exception
	{
		return (InputStream)send("destroyCategory", null, idc);
	}

	public int getCategoryNameTranslated(String idc) throws Exception
	{
		return ((Integer)send("getCategoryNameTranslated", idc)).intValue();
	}

	public InputStream listTranslatedRessources(OutputStream outputStream) throws Exception
	{
		// The cast makes null a single argument of send rather than a null argument array.
		return (InputStream)send("listTranslatedRessources", (OutputStream)null);
	}

	public InputStream listTranslatedCategories(OutputStream outputStream) throws Exception
	{
		return (InputStream)send("listTranslatedCategories", (OutputStream)null);
	}

	public org.jdom.Document searchFiles(String idLanguage, Map<String,?> options) throws Exception
	{
		return (org.jdom.Document)send("searchFiles", idLanguage, options);
	}
}
// ClientMM
