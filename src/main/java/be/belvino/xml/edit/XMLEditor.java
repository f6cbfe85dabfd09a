/*
 * Shows an XML document as highlighted text, using a DTD found for its root element to drive
 * highlighting and to build a skeleton for an empty editable document. DTDs come first from a
 * classpath properties table mapping names to files, then from an in-memory cache, then from
 * server documents whose DTD_FOR meta names the element. loadFromDocument builds the text pane and
 * highlighter, and getDocumentToSave reads back from that highlighter, so loadFromDocument must
 * run first.
 */
package be.belvino.xml.edit;

import be.belvino.atoms.Params;
import be.belvino.util.JDomHelper;
import be.belvino.util.data.CacheObjectObject;
import be.belvino.util.data.SetInt;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;
import be.belvino.util.swing.editor.xml.dtd.DTD;
import be.belvino.xml.ui.player.AbstractEditor;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Properties;

import javax.swing.JScrollPane;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class XMLEditor
    extends AbstractEditor
{
    private static final String PROPERTIES_FILE = "dtd/dtd.properties";
    private static final URL PROPERTIES_URL;
    private static final Properties PROPERTIES;

    static
    {
        // charge les propriétés (correspondances entre noms qualifiés des master nodes et fichiers dtd)
        PROPERTIES = new Properties();
        // A missing resource is reported by printing the exception. PROPERTIES then stays empty
        // and PROPERTIES_URL null, so lookups fall through to the cache and the server.
        PROPERTIES_URL = XMLEditor.class.getClassLoader().getResource(PROPERTIES_FILE);

        try
        {
            if (PROPERTIES_URL==null) {
                throw new FileNotFoundException(PROPERTIES_FILE);
            }
            InputStream in = new BufferedInputStream(PROPERTIES_URL.openStream());
            try {
                PROPERTIES.load(in);
            }
            finally {
                in.close();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static final CacheObjectObject<String, DTD> CACHE = new CacheObjectObject<String, DTD>(8);

    public static DTD getDTDFor(String masterNodeQualifiedName)
        throws
            java.net.MalformedURLException,
            java.io.IOException
    {
        // Without params the server search is skipped, so only the properties table and the cache
        // can answer.
        return getDTDFor(null, masterNodeQualifiedName);
    }

    public static DTD getDTDFor(Params params, String masterNodeQualifiedName)
        throws
            java.net.MalformedURLException,
            java.io.IOException
    {
        // charge la dtd référencée dans les propriétés
        String fileName = PROPERTIES.getProperty(masterNodeQualifiedName);
        if (fileName!=null) {
            // DTDs named in the table are resolved relative to the properties file and never go
            // into CACHE.
            return DTD.get(new URL(PROPERTIES_URL, fileName));
        }
        // recherche dans le cache
        synchronized (CACHE)
        {
            // The lock covers only this read. Two callers that miss together both query the
            // server, and the later put wins.
            DTD ret = CACHE.get(masterNodeQualifiedName);
            if (ret!=null) {
                return ret;
            }
        }
        // recherche un document documentTypeDefinition dont la méta DTD_FOR correspond au master node
        if (params!=null)
        {
            try
            {
                SetInt set = params.clientXML.findDocumentsByMeta("documentTypeDefinition", "DTD_FOR", masterNodeQualifiedName);
                // No match returns null without caching, so the next call queries the server
                // again.
                if (set.isEmpty()) {
                    return null;
                }
                // With several matches, the first one the set's iterator yields is used. Its root
                // element's text is the DTD, converted with the platform default charset.
                Document doc = params.clientXML.getDocument(set.iterator().next());
                DTD ret = new DTD(new ByteArrayInputStream(doc.getRootElement().getText().getBytes()));
                synchronized (CACHE) {
                    CACHE.put(masterNodeQualifiedName, ret);
                }
                return ret;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // rien
        return null;
    }

    public static DTD getDTD(String fileName)
        throws
            java.net.MalformedURLException,
            java.io.IOException
    {
        // When PROPERTIES_URL is null, a relative file name makes this URL constructor throw
        // MalformedURLException.
        return DTD.get(new URL(PROPERTIES_URL, fileName));
    }

    //--- init 1/c ------------------------------------------------------------------------------------------------------

    private HighlightTextPane textpane;
    private XmlHighlighter highlighter;
    private DTD dtd;

    //--- constructeur 1/a ----------------------------------------------------------------------------------------------

    public XMLEditor(Window parent)
    {
        this(parent, true);
    }

    public XMLEditor(Window parent, boolean isModal)
    {
        super(parent, isModal);
    }

    //--- virtual 1/c ---------------------------------------------------------------------------------------------------

    protected boolean isMinWidth()
    {
        return false;
    }

    protected boolean isMinHeight()
    {
        return false;
    }

    //--- implémentation 1/d --------------------------------------------------------------------------------------------

    protected void loadFromDocument(Document document) throws Exception
    {
        highlighter = new XmlHighlighter();
        textpane = new HighlightTextPane(highlighter);
        textpane.setEditable(isEditable());

        dtd = null;
        try {
            // The lookup uses the root element's name. An error is shown, and the document is then
            // displayed without a DTD.
            dtd = getDTDFor(params, document.getRootElement().getName());
        }
        catch (Exception ex) {
            params.showErrorMessage(this, ex);
        }

        if (dtd!=null) {
            highlighter.setDTD(dtd);
        }

        try
        {
            // An editable document whose root has no content and no attributes is replaced by the
            // parsed dtd.create() output when a DTD was found. A parse failure keeps the original
            // document.
            if (isEditable() && (dtd!=null) && (document.getRootElement().getContent().isEmpty()) && (document.getRootElement().getAttributes().isEmpty())) {
                document = JDomHelper.clean(new SAXBuilder().build(new StringReader(dtd.create())));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        highlighter.setDocument(document);
        mainPanel.add(new JScrollPane(textpane), BorderLayout.CENTER);
    }

    protected Document getDocumentToSave() throws Exception {
        // The highlighter's current document, cleaned, is what gets saved, so edits made in the
        // text pane are included.
        return JDomHelper.clean(highlighter.getDocument());
    }

    protected boolean isEmpty(Document document) throws Exception {
        // Never reports empty, whatever the content.
        return false;
    }
}
