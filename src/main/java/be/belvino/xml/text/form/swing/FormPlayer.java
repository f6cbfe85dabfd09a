/*
 * Opens an XML document in a Swing dialog driven by a form template, then saves, previews,
 * versions or prints it. edit_ loads the form (from SwingFormCache when available), strips its
 * metas and XSLT blocks into transformers, works out the user's right and lock, and hands over to
 * the private edit, which builds the UI around a SwingEditor. shouldSave and save share
 * currentDocument as the baseline that later edits are compared with. Include components inside
 * forms are expanded in place by resolveIncludes, either from the classpath or from another stored
 * form.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.Helper;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.MetaHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.IntIterator;
import be.belvino.util.data.TimeOutObject;
import be.belvino.util.documents.SwingFormCache;
import be.belvino.util.net.RemoteValidation;
import be.belvino.util.swing.DiffComponent;
import be.belvino.util.swing.TruncatedComboBoxRenderer;
import be.belvino.util.swing.translate.LocaleBorder;
import be.belvino.util.swing.translate.LocaleChangeEvent;
import be.belvino.util.swing.translate.LocaleChooser;
import be.belvino.util.swing.translate.LocaleChooserGroup;
import be.belvino.util.swing.translate.StatusComponent;
import be.belvino.util.swing.translate.TranslatedComponent;
import be.belvino.util.swing.translate.ValueStatus;
import be.belvino.util.swing.verifier.TextComponentInputVerifier;
import be.belvino.workflow.player.ModuleWF;
import be.belvino.xml.edit.module.DialogEditDocumentMetas;
import be.belvino.xml.edit.module.DialogRenameDocument;
import be.belvino.xml.remote.ClientXML;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.ui.player.XmlEditor;
import be.belvino.xml.xsl.AtomsURIResolver;
import be.belvino.xml.xsl.XSLHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMSource;
import org.w3c.dom.NodeList;

/**
 * Dialog that edits one document through a form. It listens to its own buttons, the category combo
 * box and its own window events, and routes each of them into close, save and the version actions
 * below.
 */
public class FormPlayer extends XmlEditor implements ActionListener, ItemListener, WindowListener {
    /**
     * Shared by every FormPlayer because it is static. getPublications reads it and builds the
     * list of publication categories whenever get() returns null.
     */
    private static final TimeOutObject<Item[]> publications = new TimeOutObject<Item[]>(null, 60000L);

    /**
     * Set in edit_ to -1 when idv is -1, otherwise to the document's last version id. shouldSave
     * compares it with idv, and a successful save resets both to -1.
     */
    private int lv;
    /**
     * Highest right found for idd: MANAGE, WRITE or READ. MANAGE adds the metas and version
     * buttons.
     */
    private int right;
    /**
     * Whether this window may change the document. It is cleared when the lock cannot be taken or
     * loading with the lock fails, so every save path checks it first.
     */
    private boolean editable;

    protected SwingEditor editor;
    private JTextField tfName;
    private JDOMXPath xpath;
    private JComboBox cbCategories;

    /**
     * bEditName exists only when the document is editable; bDelCat exists only when the document
     * has categories.
     */
    private JButton bSave, bClose, bMetas, bDelCat, bPreview, bEditName, bPrint;
    /**
     * Version popup entries, created only for editable documents with the MANAGE right. bDiff is
     * added only for administrators.
     */
    private JMenuItem bCompare, bDiff, bFreeze, bLoad;

    /**
     * alwaysSave comes from the form root attribute and lets the user save an incomplete or
     * rejected form after a confirmation. isCategory also becomes true from the type meta
     * IS_FOLDER.
     */
    private boolean alwaysSave, isCategory;
    /**
     * Folder id from getDocumentFolder. It stays 0 when none could be created, which makes
     * shouldSave report a change.
     */
    private int folder;
    /**
     * Maps each component's "meta" client property to its form item, so a unique-meta error raised
     * by the server can be traced back to the field that caused it.
     */
    private Map<String, Form.Item> storedMetaItems;
    /**
     * Items currently painted with the error colour after a unique-meta failure. They are
     * repainted and removed after the next successful save.
     */
    private Set<Form.Item> nonUniqueMetaItems;
	/**
	 * template is the form used for printing. currentDocument is the last loaded or saved state
	 * and the baseline for change detection.
	 */
	private Document template, currentDocument;
    private Element metas;
    /**
     * URL for remote validation, taken from the form's "remote_validation" meta. When it is null,
     * save skips the remote check.
     */
    private URL validation;
    /**
     * Name the server last reported. shouldSave compares it with the name computed from the edited
     * document.
     */
    private String currentName;
    /**
     * Cached result of getLastDocumentWithVersion used by Compare. A successful save clears it.
     */
    private Document lastDocumentWithVersion;
    /**
     * Version list built lazily by getVersions. Save, freeze and unfreeze set it back to null so
     * that it is fetched again.
     */
    private Item[] versions;
    private String previewURL;
    /**
     * Static, so the last chosen preview category is preselected in the next preview choice, even
     * in another window.
     */
    private static Item lastPreviewItem;
    private int idForm;
    private Transformer transformAtLoad, transformAtSave;
    private HashMap<Locale, JDOMXPath> xpathNames;
    /**
     * Two translation text ids from getDocumentNameTranslated. Index 0 receives the names as
     * written and index 1 the automatic names. They are fetched once per window, on the first save
     * that has NAME: metas.
     */
    private int[] translations;

    /**
     * Null when the cache could not be built. getForm and clearSwingFormCache then fall back to
     * fetching the form from the server every time.
     */
    private static final SwingFormCache cache;
    static {
        SwingFormCache cache1 = null;
        try {
            cache1 = new SwingFormCache();
        } catch(IOException e) {
            e.printStackTrace();
        }
        cache = cache1;
    }


    public FormPlayer(Window parent) {
        super(parent);
    }



    public FormPlayer(Window parent, boolean modal) {
        super(parent, modal);
    }

    /**
     * Does nothing when the static cache failed to initialise.
     */
    public static void clearSwingFormCache(ClientXML clientXML, int id) {
        if(cache != null) {
            cache.clear(clientXML, id);
        }
    }

    /**
     * Test mode used by FormEditor. There is no stored document (idd, idv and idForm are -1), args
     * is empty and the document starts as a bare root named after the form's tag. Save therefore
     * only shows the XML, and close asks nothing.
     */
    FormPlayer(FormEditor parent, Document form) throws Exception {
       super(parent, true);

       this.params = parent.params;
       // Drops the form's metas and expands includes before the tag is read, because edit() loads
       // this exact element tree.
       resolveIncludes(params, form.getRootElement());
       this.tag = form.getRootElement().getAttributeValue("tag");
       this.idd = -1;
       this.idv = -1;
       this.idForm = -1;
       this.readOnly = false;
       this.modal = true;
       args = new String[0];
       currentDocument = new Document(new Element(tag));
       editable = true;
       right = RightConstants.WRITE;
       edit("Test", new LinkedList<Item>(), null, form);
    }

    /**
     * A modal call runs edit_ directly. A non-modal call runs it inside a RunnableClient handed to
     * clientXML.multipleSend and returns the boolean that the runnable stored in r.
     */
    @Override

    protected boolean edit(Params params, final String tag, final int idd, final int idv, final String[] args, final boolean readOnly, final boolean modal)
    throws Exception {
        if(modal) {
            return edit_(params, tag, idd, idv, args, readOnly, modal);
        }
        final AtomicBoolean r = new AtomicBoolean();
        params.clientXML.multipleSend(new RunnableClient() {

            public void runClient() throws Exception {
                r.set(edit_(params, tag, idd, idv, args, readOnly, modal));
            }
        });
        return r.get();
    }

    /**
     * With a cache, the cached Document is returned as it is unless clone is true. Include
     * expansion passes true because moveContent takes the content out of the returned tree.
     * Without a cache, a fresh server copy is fetched and its includes are resolved while its
     * metas are kept.
     */
    private static Document getForm(Params params, int idForm, boolean clone) throws Exception {
        if(cache != null) {
            Document d = cache.getSwingForm(params, idForm);
            if(clone) {
                d = (Document)d.clone();
            }
            return d;
        } else {
            Document form = params.clientXML.getDocument(idForm, false);
            resolveIncludes(params, form.getRootElement(), false);
            return form;
        }
    }

    /**
     * args[1] must hold the form id as an integer; a missing or non-numeric value throws before
     * anything is loaded.
     */
    private boolean edit_(Params params, String tag, int idd, int idv, String[] args, boolean readOnly, boolean modal)
    throws Exception {
        this.params = params;
        transformAtSave = transformAtLoad = null;
        idForm = Integer.parseInt(args[1]);
        Document form = getForm(params, idForm, false);
        Element root = form.getRootElement();
        String formTag = root.getAttributeValue("tag");
        // A null tag takes the form's tag. A different tag is rejected, so a document is never
        // shown with a form made for another type.
        if(tag == null) {
            tag = formTag;
        } else if(!tag.equals(formTag)) {
            throw new IllegalArgumentException("tag does not match " + tag + '/' + formTag);
        }
        // Inline stylesheets come from an XSLT "stylesheet" child of transform_at_load or
        // transform_at_save. The blocks are detached so that the editor never renders them as form
        // content.
        Document xslAtLoad = null, xslAtSave = null;
        Element xslBlock = root.getChild("transform_at_load");
	    if(xslBlock != null) {
	        xslBlock.detach();
		   Element xslElement = xslBlock.getChild("stylesheet", JDomHelper.XSLT_NAMESPACE);
		   if(xslElement != null) {
		       xslAtLoad = new Document((Element)xslElement.clone());
		   }
		 }
         xslBlock = root.getChild("transform_at_save");
	    if(xslBlock != null) {
	        xslBlock.detach();
		   Element xslElement = xslBlock.getChild("stylesheet", JDomHelper.XSLT_NAMESPACE);
		   if(xslElement != null) {
		       xslAtSave = new Document((Element)xslElement.clone());
		   }
		 }
        // Known meta names: "remote_validation" sets the validation URL; "transform_at_load" and
        // "transform_at_save" name a stylesheet by alias; "NAME:<locale>" holds an XPath for the
        // translated name in that locale. Other meta names are ignored.
        metas = root.getChild("metas");
        if(metas != null) {
            for(Iterator<Element> it = metas.getChildren("meta").iterator(); it.hasNext(); ) {
                Element meta = it.next();
    	        String metaName = meta.getAttributeValue("name");
    	        if(metaName.equals("remote_validation")) {
                    validation = params.clientXML.getURL(meta.getAttributeValue("value"));
    	        } else if(metaName.equals("transform_at_load")) {
    	            String xslAlias = meta.getAttributeValue("value");
    	            // A stylesheet found by alias replaces the inline one. When the alias resolves
    	            // to 0 or less, or the document is null, the inline stylesheet stays.
    	            int idXSL = params.clientXML.getDocumentForAlias(xslAlias);
                    if(idXSL > 0) {
                        Document xslFromDB = params.clientXML.getDocument(idXSL);
                        if(xslFromDB != null) {
                            xslAtLoad = xslFromDB;
                        }
                    }
    	        } else if(metaName.equals("transform_at_save")) {
                    String xslAlias = meta.getAttributeValue("value");
                    int idXSL = params.clientXML.getDocumentForAlias(xslAlias);
                    if(idXSL > 0) {
                        Document xslFromDB = params.clientXML.getDocument(idXSL);
                        if(xslFromDB != null) {
                            xslAtSave = xslFromDB;
                        }
                    }
    	        } else if(metaName.startsWith("NAME:")) {
    	            // The text after the 5-character "NAME:" prefix is the locale; for example
    	            // "NAME:fr" maps locale fr to the XPath in value.
    	            Locale locale = StringHelper.parseLocale(metaName.substring(5));
                    JDOMXPath xpath = JDomHelper.getXPath(meta.getAttributeValue("value"));
    	            if(xpathNames == null) {
    	                xpathNames = new HashMap<Locale, JDOMXPath>();
    	            }
    	            xpathNames.put(locale, xpath);
    	        }
            }
            metas.detach();
        }
        // One TransformerFactory and one URI resolver are shared by both stylesheets. Each
        // transformer then gets values only for the parameters that its stylesheet declares.
        if(xslAtLoad != null || xslAtSave != null) {
            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            AtomsURIResolver uriResolver = new AtomsURIResolver(params.clientXML, 100, 2000L);
            transformerFactory.setURIResolver(uriResolver);
            if(xslAtLoad != null) {
                transformAtLoad = transformerFactory.newTransformer(new JDOMSource(xslAtLoad));
                setParameters(params, transformAtLoad, XSLHelper.getParamNames(xslAtLoad, uriResolver), idd, idv);
            }
            if(xslAtSave != null) {
                transformAtSave = transformerFactory.newTransformer(new JDOMSource(xslAtSave));
                setParameters(params, transformAtSave, XSLHelper.getParamNames(xslAtSave, uriResolver), idd, idv);
            }
        }
        setTitle(I18n.AToms.tr("Editer") + " (" + idd + ')');
        // Rights are tested from strongest to weakest, so a user with MANAGE also passes the WRITE
        // test but is recorded as MANAGE.
        if(params.clientXML.hasRightOnDocument(idd, RightConstants.MANAGE)) {
            right = RightConstants.MANAGE;
        } else if(params.clientXML.hasRightOnDocument(idd, RightConstants.WRITE)) {
            right = RightConstants.WRITE;
        } else {
            right = RightConstants.READ;
        }
        // readOnly always wins. Without it, editable is set only when the right is at least WRITE
        // and keeps its previous value otherwise.
        if(readOnly) {
            editable = false;
        } else if(right >= RightConstants.WRITE) {
            editable = true;
        }

        if(editable) {
            try {
                // Loads with the third argument true and then takes the local lock. A failed lock
                // downgrades to read-only, and any exception reloads with false after an error
                // message.
                currentDocument = params.clientXML.getDocument(idd, idv, true);
                if(!lock(idd)) {
                    editable = false;
                }
            } catch(Exception e) {
                editable = false;
                currentDocument = params.clientXML.getDocument(idd, idv, false);
                params.showErrorMessage(this, e);
                // Declining the read-only offer makes edit_ return false before any UI is built.
                if(JOptionPane.showConfirmDialog(this, "Ouvrir en lecture (sans pouvoir modifier) ?",
                        I18n.AToms.tr("Erreur"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    return false;
                }
            }
        } else {
            currentDocument = params.clientXML.getDocument(idd, idv, false);
        }
        try {
            // Example: with idv 5 and a last version of 7, lv becomes 7. shouldSave then sees lv
            // != idv and treats the document as changed, so saving makes the old version the
            // current one.
            if(idv == -1) {
                lv = -1;
            } else {
                lv = params.clientXML.getLastVersionID(idd);
            }

            String previewURL;
            try {
                // The preview URL of the document type is preferred, with the global PREVIEW meta
                // as fallback. A lookup failure or a blank value disables the Preview button.
                previewURL = params.clientXML.getDocumentTypeMeta(currentDocument.getRootElement().getName(), "PREVIEW");
                if(previewURL == null) {
                    previewURL = params.clientXML.getATomsMeta("PREVIEW");
                }
            } catch(Exception e) {
                e.printStackTrace();
                previewURL = null;
            }
            if(previewURL != null) {
                previewURL = previewURL.trim();
                if(previewURL.length() == 0) {
                    previewURL = null;
                }
            }
            return edit(params.clientXML.getDocumentName(idd), params.clientXML.getCategoryNames(idd), previewURL, form);
        } catch(Exception e) {
            // Forcing modal to true makes the finally block release both locks when edit fails,
            // even for a non-modal window.
            modal = true;
            throw e;
        } finally {
            // Modal windows release the server lock and the local lock here; non-modal windows
            // release them in close or executeWorflow instead.
            if(editable && modal) {
                params.clientXML.unlock(idd);
                unlock(idd);
            }
        }
    }

    /**
     * Only parameters that the stylesheet declares are set, and unknown names are skipped. Server
     * lookups such as MAIN_IDC or FOLDER happen only when their parameter is requested.
     */
    public static void setParameters(Params params, Transformer transformer, Set<String> parameters, int idd, int idv)
    throws Exception {
        if(!parameters.isEmpty()) {
            Iterator<String> paramIterator = parameters.iterator();
            long now = System.currentTimeMillis();
            Calendar cal = null;
            while(paramIterator.hasNext()) {
                String name = paramIterator.next();
                if(name.equals("LOGIN")) {
                    transformer.setParameter(name, params.login);
                } else if(name.equals("IDU")) {
                    // Administrators get -1. Other users get the "id" attribute of their user-info
                    // root, parsed as an Integer.
                    transformer.setParameter(name, params.isAdmin() ? new Integer(-1) :
                        Integer.valueOf(params.clientUSER.getUserInfo().getRootElement().getAttributeValue("id")));
                } else if(name.equals("IDD")) {
                    transformer.setParameter(name, new Integer(idd));
                } else if(name.equals("IDV")) {
                    // An idv of -1 means the latest version, so the parameter receives the last
                    // version id.
                    transformer.setParameter(name, new Integer(idv > -1 ? idv : params.clientXML.getLastVersionID(idd)));
                } else if(name.equals("MAIN_IDC")) {
                    transformer.setParameter(name, new Integer(params.clientXML.getMainCategory(idd)));
                } else if(name.equals("MAIN_IDC_FOLDER")) {
                    transformer.setParameter(name, new Integer(params.clientXML.getFolderDocument(params.clientXML.getMainCategory(idd))));
                } else if(name.equals("FOLDER")) {
                    transformer.setParameter(name, new Integer(params.clientXML.getDocumentFolder(idd)));
                } else if(name.equals("CATEGORIES")) {
                    // The categories document is converted to DOM, and its first node (its root)
                    // is passed to XSLT as a node parameter. When there is no node, the parameter
                    // is left unset.
                    NodeList nodes = new DOMOutputter().output(params.clientXML.getCategories()).getChildNodes();
                    if(nodes.getLength() > 0) {
                        transformer.setParameter(name, nodes.item(0));
                    }
                } else if(name.startsWith("TIMESTAMP.")) {
                    if(name.equals("TIMESTAMP.MINUTE")) {
                        // Truncates epoch milliseconds to the start of the unit. For example, now
                        // = 125000 gives 125000 - 5000 = 120000 for MINUTE. Whole units are
                        // counted from the epoch, so the boundaries are in UTC.
                        transformer.setParameter(name, new Long(now - now%60000L));
                    } else if(name.equals("TIMESTAMP.HOURS")) {
                        transformer.setParameter(name, new Long(now - now%3600000L));
                    } else if(name.equals("TIMESTAMP.DAYS")) {
                        transformer.setParameter(name, new Long(now - now%86400000L));
                    }
                } else if(name.startsWith("TIME.")) {
                    // One calendar per call, so every TIME.* parameter reads the same instant.
                    // MONTH is zero-based as in Calendar, and HOUR is the 12-hour value while
                    // HOUR_OF_DAY is the 24-hour one.
                    if(cal == null) {
                        cal = new GregorianCalendar();
                    }
                    String tk = name.substring(5);
                    if(tk.equals("MINUTE")) {
                        transformer.setParameter(name, new Integer(cal.get(Calendar.MINUTE)));
                    } else if(tk.equals("HOUR")) {
                        transformer.setParameter(name, new Integer(cal.get(Calendar.HOUR)));
                    } else if(tk.equals("AM_PM")) {
                        transformer.setParameter(name, new Integer(cal.get(Calendar.AM_PM)));
                    } else if(tk.equals("HOUR_OF_DAY")) {
                        transformer.setParameter(name, new Integer(cal.get(Calendar.HOUR_OF_DAY)));
                    } else if(tk.equals("DAY_OF_MONTH")) {
                        transformer.setParameter(name, new Integer(cal.get(Calendar.DAY_OF_MONTH)));
                    } else if(tk.equals("DAY_OF_WEEK")) {
                        transformer.setParameter(name, new Integer(cal.get(Calendar.DAY_OF_WEEK)));
                    } else if(tk.equals("DAY_OF_WEEK_IN_MONTH")) {
                        transformer.setParameter(name, new Integer(cal.get(Calendar.DAY_OF_WEEK_IN_MONTH)));
                    } else if(tk.equals("WEEK_OF_MONTH")) {
                        transformer.setParameter(name, new Integer(cal.get(Calendar.WEEK_OF_MONTH)));
                    } else if(tk.equals("WEEK_OF_YEAR")) {
                        transformer.setParameter(name, new Integer(cal.get(Calendar.WEEK_OF_YEAR)));
                    } else if(tk.equals("MONTH")) {
                        transformer.setParameter(name, new Integer(cal.get(Calendar.MONTH)));
                    } else if(tk.equals("YEAR")) {
                        transformer.setParameter(name, new Integer(cal.get(Calendar.YEAR)));
                    }
                }
            }
        }
    }

    /**
     * Public entry point that also removes the form's own metas. getForm calls the three-argument
     * form with false to keep them.
     */
    public static void resolveIncludes(Params params, Element formElement) {
        resolveIncludes(params, formElement, true);
    }

    public static void resolveIncludes(Params params, Element formElement, boolean includeMetas) {
        if(includeMetas) {
            formElement.removeChild("metas");
        }
        resolveIncludes_(params, formElement);
    }

    /**
     * Returns how far the caller's loop should move: 1 when this element stays in place, 0 when it
     * was detached and replaced, so that the same position is examined again.
     */
    private static int resolveIncludes_(Params params, Element parent) {
        // Components whose class is an AbstractAutoTabbedPane are left as they are, and nothing
        // below them is searched for includes. An unknown class is only logged.
        if(parent.getName().equals("component")) {
            String className = parent.getAttributeValue("class");
            if(className != null) {
                try {
                    if(AbstractAutoTabbedPane.class.isAssignableFrom(Class.forName(className))) {
                        return 1;
                    }
                } catch(ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean include = false;
        final List includes = parent.getChildren();
        // An include is an element whose single child element is a component of class Include. The
        // whole wrapper is replaced, not just the component.
        if(includes.size() == 1) {
            Element child = (Element)includes.get(0);
            if(child.getName().equals("component")
            && "be.belvino.xml.text.form.swing.Include".equals(child.getAttributeValue("class"))) {
                include = true;
            }
        }
        if(include) {
            // The position is recorded before detaching so that the included content lands where
            // the wrapper stood.
            final Element parent1 = parent.getParentElement();
            final int index = parent1.getContent().indexOf(parent);
            parent.detach();
            Element beanChild = parent.getChild("component");
            boolean failed = true;
            final String slash = "string";
            // First source: a classpath resource named by the "Ressource" string property. Its
            // transform blocks and metas are removed before its content is moved in.
            Element temp = JDomHelper.getChildWithAttribute(beanChild, slash, "property", "Ressource");
            if(temp != null) {
                String id = StringHelper.getStringOrNull(temp.getTextTrim());
                if(id != null) {
                    URL url = FormPlayer.class.getClassLoader().getResource(id);
                    if(url == null) {
                        System.err.println("Warning: ressource not found for include: " + id);
                    } else {
                        try {
                            SAXBuilder jdomBuilder = new SAXBuilder();
                            Document doc = jdomBuilder.build(url);
                            Element formElement = doc.getRootElement();
                            formElement.removeChild("transform_at_load");
                            formElement.removeChild("transform_at_save");
                            formElement.removeChild("metas");
                            JDomHelper.moveContent(formElement, parent1, index);
                            failed = false;
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Second source, used when the resource gave nothing: the "Alias" property, then the
            // first "integer" child as a form id. An alias that resolves to a negative id falls
            // back to the integer, and an id of 0 inserts nothing while the wrapper stays removed.
            if(failed) {
                boolean idform = true;
                int idForm = 0;
                final String slash2 = "string";
                if((temp = JDomHelper.getChildWithAttribute(beanChild, slash2, "property", "Alias")) != null) {
                    String id = StringHelper.getStringTrimOrNull(temp.getText());
                    if(id != null) {
                        try {
                            idForm = params.clientXML.getDocumentForAlias(id);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        if(idForm < 0) {
                            System.err.println("Document not found for alias " + id + ", trying to load from id");
                            idForm = 0;
                        } else {
                            idform = false;
                        }
                    }
                }
                if(idform) {
                    idForm = StringHelper.parseInt(beanChild.getChildText("integer"), 0);
                }
                if(idForm != 0) {
                    try {
                        Document doc = getForm(params, idForm, true);
                        Element formElement = doc.getRootElement();
                        formElement.removeChild("transform_at_load");
                        formElement.removeChild("transform_at_save");
                        formElement.removeChild("metas");
                        JDomHelper.moveContent(formElement, parent1, index);
                    } catch(Exception e) {
                        // Failures whose text contains "#RIGHT" are not printed, so missing rights
                        // on an included form leave no log.
                        if(e.toString().indexOf("#RIGHT") < 0) e.printStackTrace();
                    }
                }
            }
            return 0;
        } else {
	        // The step comes from the recursive call. After a replacement the index stays put, so
	        // the moved content (and any include nested in it) is visited next.
	        for(int j = 0; j < includes.size(); j += resolveIncludes_(params, (Element)includes.get(j))) {
	        }
	        return 1;
        }
    }

    /**
     * Builds the dialog: a name row with categories and the editor in a scroll pane, then a button
     * row whose buttons depend on editable, right, preview URL and the PRINT meta. Finally the
     * document is loaded and the window is shown. It returns whether anything changed, and a
     * non-modal editable window always reports true.
     */
    private boolean edit(final String documentName, List<Item> categories, String previewURL, Document form) throws Exception {
        template = form;
        JDomHelper.clean(currentDocument.getRootElement());
        final String documentType = currentDocument.getRootElement().getName();
        currentName = documentName;
        final Toolbar toolBar = new Toolbar(params);
        if(!categories.isEmpty()) {
            // The first category's CSS styles the toolbar, so its choice depends on category
            // order.
            toolBar.loadCSS(categories.get(0).id);
        }
        final JPanel p = new JPanel(new BorderLayout());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(p, BorderLayout.CENTER);
        JLabel lName;
        JPanel left, center, east, panel;

        p.add(panel = new JPanel(new BorderLayout()), BorderLayout.NORTH);

        panel.add(left = new JPanel(new GridLayout(0, 1)), BorderLayout.WEST);
        panel.add(center = new JPanel(new GridLayout(0, 1)), BorderLayout.CENTER);
        panel.add(east = new JPanel(new GridLayout(0, 1)), BorderLayout.EAST);

        left.add(lName = new JLabel(I18n.AToms.tr("Nom") + " : "));

        JPanel name = new JPanel(new BorderLayout());
        center.add(name);
        name.add(tfName = new JTextField(documentName), BorderLayout.CENTER);
        if(editable) {
            name.add(bEditName = new JButton(ToolkitHelper.getIcon("images/16x16/pencil.png")), BorderLayout.EAST);
            bEditName.addActionListener(this);
        }
        east.add(new JPanel());

        if(!categories.isEmpty()) {
            left.add(new JLabel(I18n.AToms.tr("Cat\u00e9gories") + " : "));
            Vector<Item> v = new Vector<Item>();
            v.addAll(categories);
            center.add(cbCategories = new JComboBox(v));
            cbCategories.setFont(Params.FONT_MINI);
            cbCategories.addItemListener(this);
            cbCategories.setRenderer(new TruncatedComboBoxRenderer(320));
            east.add(bDelCat = new JButton(I18n.AToms.tr("Supprimer"), ToolkitHelper.getIcon("images/16x16/trash.png")));
            bDelCat.setEnabled(false);
            bDelCat.addActionListener(this);
        }
        Utils.setFont(panel, AbstractModule.MICRO_FONT);
        editor = new SwingEditor(toolBar, false);
        editor.setTransformAtLoad(transformAtLoad);
        editor.setTransformAtSave(transformAtSave);
        p.add(new JScrollPane(editor), BorderLayout.CENTER);

        JPanel pSouth;
        p.add(pSouth = new JPanel(new FlowLayout()), BorderLayout.SOUTH);

        pSouth.add(bSave = ToolkitHelper.createButton("SAVE"));
        bSave.addActionListener(this);
        bSave.setEnabled(editable);
        pSouth.add(bClose = ToolkitHelper.createButton("CLOSE"));
        bClose.addActionListener(this);
        if(editable && right == RightConstants.MANAGE) {
            pSouth.add(bMetas = new JButton(I18n.AToms.tr("M\u00e9ta-Informations"), ToolkitHelper.getIcon("images/32x32/server_information.png")));
            bMetas.addActionListener(this);
        }
        this.previewURL = previewURL;
        if(this.previewURL != null) {
            pSouth.add(new JSeparator());
         pSouth.add(bPreview = ToolkitHelper.createButton("PREVIEW"));
            bPreview.addActionListener(this);
        }
        if(editable && right == RightConstants.MANAGE) {
            pSouth.add(new JSeparator());
            JButton bVersion = new JButton(I18n.AToms.tr("Version"), ToolkitHelper.getIcon("images/32x32/clock_history_frame.png"));
            pSouth.add(bVersion);
            final JPopupMenu popup = new JPopupMenu();
            popup.add(bCompare = new JMenuItem(I18n.AToms.tr("Comparer"), ToolkitHelper.getIcon("images/16x16/select_by_difference.png"))).addActionListener(this);
            if(params.isAdmin()) {
                popup.add(bDiff = new JMenuItem(I18n.AToms.tr("Comparer XML"), ToolkitHelper.getIcon("images/16x16/clock_history_frame.png"))).addActionListener(this);
            }
            popup.add(bFreeze = new JMenuItem(I18n.AToms.tr("Geler"), ToolkitHelper.getIcon("images/16x16/temperature_1.png"))).addActionListener(this);
            popup.add(bLoad = new JMenuItem(I18n.AToms.tr("Charger"), ToolkitHelper.getIcon("images/16x16/database_go.png"))).addActionListener(this);
            bVersion.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    popup.show(bVersion, 0, 0);
                }
            });
        }
        if("true".equals(params.clientXML.getDocumentTypeMeta(documentType, "PRINT"))) {
            pSouth.add(bPrint = ToolkitHelper.createButton("PRINT"));
            bPrint.addActionListener(this);
        }
        // The form is loaded before the document is set, and the form items are collected in
        // between so that storedMetaItems reflects the form's components.
        editor.load(form);
        final List<Form.Item> items = new ArrayList<Form.Item>(32);
        storedMetaItems =  new HashMap<String, Form.Item>();
        nonUniqueMetaItems = new HashSet<Form.Item>();
        editor.findFormItems(items, true);
        for(Form.Item item: items) {
            String meta = (String)item.getComponent().getClientProperty("meta");
            if(meta != null) {
                // When two components declare the same meta, the later one replaces the earlier
                // one in the map and a warning is logged.
                if(storedMetaItems.put(meta, item) != null) {
                    System.err.println("Warning: @storeMeta property definied on multiple components");
                }
            }
        }
        editor.setDocument(currentDocument);
        editor.setEditable(false);

        // Rights are passed even when the form is disabled, so components can react to the user's
        // level on idd.
        editor.setRights(right, idd);
        if(!editable) {
            editor.setEnabled(false);
        }
        editor.getContent(true, false);
        alwaysSave = "true".equals(form.getRootElement().getAttributeValue("alwaysSave"));
        isCategory = "true".equals(form.getRootElement().getAttributeValue("isCategory"));
        if(!isCategory && idd > 0) {
            try {
                if("true".equals(params.clientXML.getDocumentTypeMeta(documentType, "IS_FOLDER"))) {
                    isCategory = true;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // A category-like document needs a folder. When getDocumentFolder returns 0,
        // setDocumentFolder is asked for one.
        if(isCategory && idd > 0) {
            folder = params.clientXML.getDocumentFolder(idd);
            if(folder == 0) {
                folder = params.clientXML.setDocumentFolder(idd, true);
            }
        }
        boolean noDefName = false;
        // With a defName attribute the name comes from that XPath; if the XPath fails to compile,
        // xpath stays null. The name field is typed by hand only when the form declares no defName
        // at all.
        try {
            String defName = form.getRootElement().getAttributeValue("defName");
            if(defName == null) {
                noDefName = true;
            } else {
                xpath = JDomHelper.getXPath(defName.trim());
            }
        } catch(Exception _ex) {
        }
        tfName.setEditable(editable && xpath == null && noDefName);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        lName.addMouseListener(new MouseAdapter() {


            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 3) {
                    showContent();
                }
            }
        });
        LocaleChooserGroup localeChooserGroup = editor.getLocaleChooserGroup(false);
        LocaleChooser localeChooser = null;
        if(localeChooserGroup != null) {
            (localeChooser = new LocaleChooser(localeChooserGroup)).setTranslatedComponent(new TranslatedForm());
            pSouth.add(localeChooser);
            JButton copyButton = TranslateBorder.getCopyButton(editor);
            if(copyButton != null) {
                pSouth.add(copyButton);
            }
        }
        Utils.setFont(pSouth, AbstractModule.MICRO_FONT);
        if(localeChooser != null) {
            localeChooser.setFont(AbstractModule.MINI_FONT.deriveFont(Font.BOLD, 14f));
        }
        Utils.pack(this, false, false);

        boolean modifiable = false;
        // Without defName, the type's XPATH_NAME meta decides whether a name is generated. With
        // defName, only a compiled XPath counts.
        boolean nameDefined;
        if(noDefName) {
            nameDefined = params.clientXML.getDocumentTypeMeta(documentType, "XPATH_NAME") != null;
        } else {
            nameDefined = xpath != null;
        }
        // A new document without a generated name: ask for a name right away
        if(
            editable
            && idd > 0
            && (idd & ~0xffffff) == 0
            && !nameDefined
            && currentName != null
            && currentName.startsWith(I18n.AToms.tr("Nouveau document"))
        ) {
            // Queued on the event thread so that the rename dialog opens once the event queue
            // handles it. bEditName exists here because editable is part of the condition.
            SwingUtilities.invokeLater(new Runnable() {


                public void run() {
                    bEditName.doClick();
                }
            });
        }
        setVisible(true);
        // Non-modal editable windows report true because the user keeps editing after this
        // returns.
        return isChanged() || (!modal && editable);
    }

    /**
     * Only in effect when the document is editable.
     */
    public void itemStateChanged(ItemEvent e) {
        if(editable  && e.getStateChange() == ItemEvent.SELECTED && e.getSource() == cbCategories) {
            // Index 0 is the first category, which cannot be deleted, so the delete button stays
            // disabled there.
            bDelCat.setEnabled(editable && cbCategories.getSelectedIndex() > 0);
        }
    }

    /**
     * Names made of exactly eight digits, such as "12345678", are kept as typed. Otherwise the
     * defName XPath supplies the name, falling back to the field text when it fails, and the
     * result goes through clear32.
     */
    private String getName(Document doc) {
        String name = tfName.getText().trim();
        if(name.length() == 8 && Pattern.matches("\\d\\d\\d\\d\\d\\d\\d\\d", name)) {
            return name;
        }
        if(xpath != null) {
            try {
                name = JDomHelper.evaluate(xpath, doc);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return StringHelper.clear32(name);
    }

    /**
     * Returns the edited document when it should be saved, or null when nothing needs saving.
     * Read-only windows always get null.
     */
    protected Document shouldSave() throws Exception {
        if(!editable) {
            return null;
        }
        Document doc1 = getCurrentDocument();
        // A mismatch means an older version was loaded, and saving it counts as a change even when
        // the content is identical.
        if(lv != idv) {
            return doc1;
        } else if(!currentName.equals(getName(doc1))) {
            return doc1;
        } else if(isCategory && folder == 0) {
            return doc1;
        } else {
            // The "valid" attribute is ignored when comparing both documents
            String currentValid = currentDocument.getRootElement().getAttributeValue("valid");
            if(currentValid != null) {
                currentDocument.getRootElement().removeAttribute("valid");
            }
            String newValid = doc1.getRootElement().getAttributeValue("valid");
            if(newValid != null) {
                doc1.getRootElement().removeAttribute("valid");
            }
            // The baseline's "valid" attribute is put back right after the comparison. doc1's
            // attribute is restored only when doc1 is returned, because it is discarded otherwise.
            boolean same = JDomHelper.equals(currentDocument, doc1);
            if(currentValid != null) {
                currentDocument.getRootElement().setAttribute("valid", currentValid);
            }
            // The editor can ask for a save even when the XML is unchanged, through
            // shouldAskToSave.
            if(same && !editor.shouldAskToSave()) {
                return null;
            }
            if(newValid != null) {
                doc1.getRootElement().setAttribute("valid", newValid);
            }
            return doc1;
        }
    }

    /**
     * Runs the checks, the remote validation, the transform, the translated names and the update,
     * in that order. Returns true on success; a null doc1 skips the update and just runs the
     * after-save steps.
     */
    protected boolean save(Document doc1) {
        try {
            if(!editable) {
                return false;
            }
            // An incomplete form blocks the save. With alwaysSave, the user may confirm and save
            // it anyway.
            if(!editor.areAllFieldsOk()) {
                if(!alwaysSave) {
                    JOptionPane.showMessageDialog(this, I18n.AToms.tr("Formulaire incomplet ou incorrect."));
                    return false;
                }
                if(JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Formulaire incomplet ou incorrect.\nSauver quand m\u00eame ?"),
                    I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                    return false;
                }
            }
            if(doc1 != null) {
                if(validation != null) {
                    // The hash is taken before the remote check and again after it. When the check
                    // rewrote doc1, the editor is reloaded so the user sees the returned content.
                    long checksum = JDomHelper.getLongHashCode(doc1);
                    String value = RemoteValidation.check(params.clientXML.id_user, String.valueOf(params.clientXML.getMainCategory(idd)), String.valueOf(idd), String.valueOf(idForm), doc1, validation,
                        I18n.AToms.getLocale());
                    if(checksum != JDomHelper.getLongHashCode(doc1)) {
                        editor.setDocument(doc1);
                    }
                    // A non-null result is the rejection message. Saving anyway marks the root
                    // with valid="false", which shouldSave ignores in later comparisons.
                    if(value != null) {
                        if(!alwaysSave) {
                            JOptionPane.showMessageDialog(this, value, I18n.AToms.tr("Sauver"), JOptionPane.WARNING_MESSAGE);
                            return false;
                        }
                        if(JOptionPane.showConfirmDialog(this, value + "\n"
                            + I18n.AToms.tr("Sauver quand m\u00eame ?"), I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                            return false;
                        }
                        doc1.getRootElement().setAttribute("valid", "false");
                    }
                }

                // Applied before the name is computed, so the name XPath sees the transformed
                // document.
                editor.transform(doc1);
                final String name = getName(doc1);
                if(xpathNames != null && !xpathNames.isEmpty()) {

                	final Document fdoc1 = doc1;
                    // Names are sent to the translator for each NAME: locale. Index 0 gets the raw
                    // text when the user may write it. Index 1 gets, per locale, the simplified
                    // text unless it already holds a value other than "-" that differs from the
                    // simplified index-0 value.
                    params.clientTranslator.multipleSend(new RunnableClient() {


                        public void runClient() throws Exception {
                            if(translations == null) {
                                translations = params.clientXML.getDocumentNameTranslated(idd);
                                // When no translation texts exist yet, they are created and then
                                // read again.
                                if(translations == null) {
                                    params.clientXML.setDocumentNameTranslated(idd, true);
                                    translations = params.clientXML.getDocumentNameTranslated(idd);
                                }
                            }
                            boolean trRight = params.clientTranslator.hasRightOnText(translations[0], RightConstants.WRITE);
                            boolean trAutoRight = params.clientTranslator.hasRightOnText(translations[1], RightConstants.WRITE);
                            HashMap<Locale, String> map = new HashMap<Locale, String>(xpathNames.size());
                            HashMap<Locale, String> autoMap = null;
                            Map<Locale, String> tr0 = null, tr1 = null;
                            if(trRight) {
                                tr0 = params.clientTranslator.getTranslationMapLocaleToString(translations[0]);
                            }
                            if(trAutoRight) {
                                autoMap = new HashMap<Locale, String>(xpathNames.size());
                                tr1 = params.clientTranslator.getTranslationMapLocaleToString(translations[1]);
                            }
                            for(Iterator<Map.Entry<Locale, JDOMXPath>> iterator = xpathNames.entrySet().iterator(); iterator.hasNext();) {
                                Map.Entry<Locale, JDOMXPath> entry = iterator.next();
                                final Locale locale = entry.getKey();
                                String text = StringHelper.getStringTrimOrNull(StringHelper.clear32(JDomHelper.evaluate(entry.getValue(), fdoc1)));
                                String simplifiedText = StringHelper.simplify(text);
                                map.put(locale, text);
                                if(autoMap != null) {
                                    String tr0Value = null, tr1Value = null;
                                    if(tr0 != null) {
                                        tr0Value = tr0.get(locale);
                                    }
                                    if(tr1 != null) {
                                        tr1Value = tr1.get(locale);
                                    }
                                    // When the user cannot write index 0, tr0 stays null and every
                                    // automatic name is regenerated from the new text.
                                    if(tr0Value == null || tr1Value == null || tr1Value.length() == 0 || tr1Value.equals("-") || tr1Value.equals(StringHelper.simplify(tr0Value))) {
                                        autoMap.put(locale, simplifiedText);
                                    } else {
                                        autoMap.put(locale, tr1Value);
                                    }
                                }
                            }
                            if(trRight) {
                                params.clientTranslator.updateText(translations[0], map);
                            }
                            if(trAutoRight) {
                                params.clientTranslator.updateText(translations[1], autoMap);
                            }
                        }
                    });
                }
                // Only a successful update moves the baseline, refreshes the name from the server
                // and drops the cached versions. lv and idv are reset in every case.
                if(params.clientXML.updateDocument(idd, name, doc1)) {
                    setChanged(false);
                    currentName = params.clientXML.getDocumentName(idd);
                    currentDocument = (Document)doc1.clone();
                    lastDocumentWithVersion = null;
                    versions = null;
                }
                lv = -1;
                idv = -1;
            }

            editor.executeAfterSave();
            if(!nonUniqueMetaItems.isEmpty()) {
                Iterator<Form.Item> iterator = nonUniqueMetaItems.iterator();
                while(iterator.hasNext()) {
                    iterator.next().getComponent().setBackground(TextComponentInputVerifier.COLOR_OK);
                    iterator.remove();
                }
            }
            bSave.setToolTipText(I18n.AToms.tr("Document sauv\u00e9"));
            // Fires the button's "postTip" action, when one is registered, to show the "saved"
            // tooltip once; the tooltip is then cleared so it does not appear on hover.
            Action postTip = bSave.getActionMap().get("postTip");
            if(postTip != null) {
                postTip.actionPerformed(new ActionEvent(bSave, ActionEvent.ACTION_PERFORMED, ""));
            }
            bSave.setToolTipText("");
            return true;
        } catch(Exception e) {
            String mes = e.getMessage();
            // A unique-meta error for a document meta ("doc" in group 1) paints the component
            // bound to that meta name (group 2) with the error colour and gives it focus. The next
            // successful save clears it.
            if(mes != null && mes.contains("#UNIQUE_META:")) {
                Matcher m = MetaHelper.UNIQUE_META_EXCEPTION_PATTERN.matcher(mes);
                if(m.matches() && "doc".equals(m.group(1))) {
                    Form.Item item = storedMetaItems.get(m.group(2));
                    System.out.println("meta: " + m.group(2));
                    if(item != null) {
                        item.getComponent().setBackground(TextComponentInputVerifier.COLOR_KO);
                        nonUniqueMetaItems.add(item);
                        Utils.requestFocus(item.getComponent());
                    }
                }
            }
            params.showErrorMessage(this, e);
            return false;
        }
    }

    /**
     * Only documents with an id above 0 are checked for changes. Cancel, closing the prompt, or a
     * failed save keeps the window open, and answering No discards the changes.
     */
    private void close() throws Exception {
        if(idd > 0) {
            try {
                Document d = shouldSave();
                if(d != null) {
                    final int rep = JOptionPane.showConfirmDialog(this,
                        I18n.AToms.tr("Le document a \u00e9t\u00e9 modifi\u00e9, souhaitez-vous le sauver ?"), I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_CANCEL_OPTION);
                    if(rep == JOptionPane.CANCEL_OPTION || rep == JOptionPane.CLOSED_OPTION) {
                        return;
                    }
                    if(rep == JOptionPane.YES_OPTION) {
                        if(!save(d)) {
                            return;
                        }
                    }
                }
            } catch(Exception e) {
                params.showErrorMessage(this, e);
                if(JOptionPane.showConfirmDialog(this,
                    I18n.AToms.tr("Une erreur s'est produite pendant la r\u00e9cup\u00e9ration du document,\nvoulez-vous fermer la fen\u00eatre sans enregistrer?"), "Error", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
            }
        }
        // The window is disposed before unlocking. The unlocks are limited to non-modal editable
        // windows, because edit_ releases the modal ones.
        dispose();
        if(editable && !modal) {
            try {
                params.clientXML.unlock(idd);
            } catch(Exception _ex) {
                _ex.printStackTrace();
            }
            try {
                unlock(idd);
            } catch(Exception _ex) {
                _ex.printStackTrace();
            }
            // When args[2] is "true" and nothing was changed, the document is destroyed and the
            // window is marked as changed.
            if(!isChanged() && args.length >= 3 && "true".equals(args[2])) {
                try {
                    params.clientXML.destroyDocument(idd);
                    setChanged(true);
                } catch(Exception _ex) {
                    _ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the current document's XML in a read-only text area, with a warning header when fields
     * are missing. It opens on a triple click on the name label or when Save is pressed without a
     * stored document.
     */
    private void showContent() {
        try {
            StringWriter writer = new StringWriter();
            Document doc = getCurrentDocument();
            if(!editor.areAllFieldsOk()) {
                writer.write(I18n.AToms.tr("CHAMPS MANQUANT !") + "\n-----------------------------------\n\n");
            }
            new XMLOutputter(Format.getPrettyFormat()).output(doc, writer);
            String content = writer.toString();
            int length = content.length();
            StringBuffer sb = new StringBuffer(length + 64);
            for(int i = 0; i < length; i++) {
                char c = content.charAt(i);
                // Characters above octal 177 (127) are shown as decimal references. For example,
                // 'é' (233) becomes "&#233;".
                if(c > '\177') {
                    sb.append("&#").append((int)c).append(';');
                } else {
                    sb.append(c);
                }
            }

            JTextArea textArea = new JTextArea(sb.toString(), 20, 60);
            textArea.setEditable(false);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            JOptionPane.showMessageDialog(this, new JScrollPane(textArea), "Test", JOptionPane.INFORMATION_MESSAGE);
        } catch(Exception e) {
            params.showErrorMessage(this, e);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        Object source;
        try {
            if((source = evt.getSource()) == null) {
                return;
            } else if(source == bSave) {
                // Without a stored document (FormEditor test mode), Save only displays the
                // generated XML.
                if(idd > 0) {
                    try {
                        // shouldSave returns null when nothing changed, and save(null) then runs
                        // only the after-save steps.
                        save(shouldSave());
                    } catch(JDOMException e) {
                        JOptionPane.showMessageDialog(this, e.getMessage());
                    }
                } else {
                    showContent();
                    return;
                }
            } else if(source == bMetas) {
                if(idd > 0 && tag != null && editable) {
                    DialogEditDocumentMetas.edit(this, params, idd, tag);
                }
            } else if(source == bEditName) {
                // After a rename the server name becomes the baseline, so shouldSave does not
                // report it as a change.
                if(idd > 0 && editable && DialogRenameDocument.edit(this, params, idd, null)) {
                    currentName = params.clientXML.getDocumentName(idd);
                    tfName.setText(currentName);
                    setChanged(false);
                }
            } else if(source == bClose) {
                close();
            } else if(source == bDelCat) {
                if(editable && idd > 0) {
                    Item item = (Item)cbCategories.getSelectedItem();
                    if(item != null && cbCategories.getSelectedIndex() > 0
                    && JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Souhaitez-vous supprimer ce lien ?"),
                        I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        // The link is removed on the server first, then from the combo box, and
                        // selection goes back to the first category.
                        params.clientXML.removeLink(idd, item.id);
                        ((DefaultComboBoxModel)cbCategories.getModel()).removeElement(item);
                        cbCategories.setSelectedIndex(0);
                        setChanged(false);
                    }
                }
            } else if(source == bPreview) {
                if(previewURL == null) {
                    return;
                }
                // A modified document must be saved or explicitly not saved before previewing.
                // Cancel, or a failed save, stops the preview.
                if(editable) {
                    Document d = shouldSave();
                    if(d != null) {
                        int rep = JOptionPane.showConfirmDialog(this,
                            I18n.AToms.tr("Le document a \u00e9t\u00e9 modifi\u00e9, souhaitez-vous le sauver ?"), I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_CANCEL_OPTION);
                        if(rep == JOptionPane.CANCEL_OPTION || rep == JOptionPane.CLOSED_OPTION) {
                            return;
                        }
                        if(rep == JOptionPane.YES_OPTION && !save(d)) {
                            return;
                        }
                    }
                }
                String url = previewURL;
                boolean query = url.indexOf('?') >= 0;
                // Example: "/p" with idd 42 gives "/p?IDD=42" and "/p?a=1" gives "/p?a=1&IDD=42".
                // "[:ID]" is replaced in place, and query still reflects whether the URL already
                // had a '?'.
                if(url.indexOf("[:ID]") >= 0) {
                    url = url.replace("[:ID]", String.valueOf(idd));
                } else if(query) {
                    url = url + "&IDD=" + idd;
                } else {
                    url = url + "?IDD=" + idd;
                    query = true;
                }
                LocaleChooserGroup localeChooserGroup = editor.getLocaleChooserGroup(false);
                // LANG is added from the current locale only when the URL does not set it already.
                if(localeChooserGroup != null && localeChooserGroup.getCurrentLocale() != null &&
                    url.indexOf("&LANG=") < 0 && url.indexOf("?LANG=") < 0) {
                        if(query) {
                            url = url + "&LANG=";
                        } else {
                            url = url + "?LANG=";
                            query = true;
                        }
                        url = url + StringHelper.localeToString(localeChooserGroup.getCurrentLocale());
                }
                if(url.indexOf("&IDC=") < 0 && url.indexOf("?IDC=") < 0) {
                    // With one publication category it is used directly. With several, the user
                    // picks one, and cancelling stops the preview. An id of 0 or less adds no IDC.
                    Item[] items = getPublications();
                    if(items.length > 0) {
                        int idc = -1;
                        if(items.length == 1) {
                            idc = items[0].id;
                        } else {
                            Item selectedItem = (Item)JOptionPane.showInputDialog(this,
                                I18n.AToms.tr("Choisissez une cat\u00e9gorie de pr\u00e9visualisation"), I18n.AToms.tr("Pr\u00e9visualisation"), JOptionPane.QUESTION_MESSAGE, null, items,
                                lastPreviewItem);
                            if(selectedItem == null) {
                                return;
                            }
                            lastPreviewItem = selectedItem;
                            idc = selectedItem.id;
                        }
                        if(idc > 0) {
                            if(query) {
                                url = url + "&IDC=" + idc;
                            } else {
                                url = url + "?IDC=" + idc;
                                query = true;
                            }
                        }
                    }
                }
                // The URL is made authenticated and resolved against the client host before it is
                // opened.
                ToolkitHelper.showDocument(new URL(params.clientXML.host,
                    params.clientXML.getAuthenticatedURL(url)));
            } else if(source == bPrint) {
                // Printing works from currentDocument, so unsaved edits must be saved first; when
                // there are none, it proceeds without asking.
                if(!saveForAction(I18n.AToms.tr("Imprimer"), false)) {
                    return;
                }
                new Printer(params, template, currentDocument, idd).print();
            } else if(source == bCompare) {
                if(lastDocumentWithVersion == null) {
                    lastDocumentWithVersion = JDomHelper.clean(params.clientXML.getLastDocumentWithVersion(idd));
                }
                Document d = JDomHelper.clean(editor.getDocument());
                // A document without "_version_" is always treated as different. The user must
                // accept reloading the last versioned document, otherwise the comparison is
                // cancelled.
                boolean differ = d.getRootElement().getAttributeValue("_version_") == null;
                if(differ || !JDomHelper.equals(lastDocumentWithVersion, d)) {
                    if(JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Recharger la derni\u00e8re version ?"), I18n.AToms.tr("Comparer"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                        return;
                    }
                    editor.setDocument((Document)lastDocumentWithVersion.clone());
                }
                Item[] items = getVersions();
                if(items.length == 0) {
                    return;
                }
                source = (Item)JOptionPane.showInputDialog(this, I18n.AToms.tr("Version \u00e0 comparer"), I18n.AToms.tr("Comparer"), JOptionPane.QUESTION_MESSAGE, null, items, items[0]);
                if(source == null) {
                    return;
                }
                editor.compareWithVersion(((Item)source).id);
                // Non-modal windows also open the chosen version in a second FormPlayer. The
                // screen is split into two halves, this window on the left and the version on the
                // right.
                if(!modal) {
                    FormPlayer f = new FormPlayer(getOwner(), false);
                    f.edit(params, tag, idd, ((Item)source).id, args, readOnly, modal);
                    Rectangle r = Utils.getScreenBounds();
                    setBounds(r.x, r.y, r.width / 2, r.height);
                    f.setBounds(r.x + r.width / 2, r.y, r.width / 2, r.height);
                }
            } else if(source == bDiff) {
                // Shows an XML diff between the saved baseline and the current edits in a
                // non-modal, resizable dialog.
                final DiffComponent dc = new DiffComponent(128, AbstractModule.MICRO_FONT);
                dc.setAttributesExpanded(true);
                dc.set(currentDocument, getCurrentDocument());
                JOptionPane pane = new JOptionPane(dc, JOptionPane.PLAIN_MESSAGE);
                JDialog d = pane.createDialog(this, I18n.AToms.tr("Comparer"));
                d.setResizable(true);
                d.setModal(false);
                d.setVisible(true);
            } else if(source == bFreeze) {
                Item[] items = getVersions();
                if(items.length == 0) {
                    return;
                }
                int lastUnfrozen;
                // Scans from the end for the first entry ending in "*"; when none matches, the
                // loop stops at index 0. That entry is preselected.
                for(lastUnfrozen = items.length - 1; lastUnfrozen > 0 && !items[lastUnfrozen].name.endsWith("*"); lastUnfrozen--) {
                }
                source = (Item)JOptionPane.showInputDialog(this, I18n.AToms.tr("Version \u00e0 geler"), I18n.AToms.tr("Gel/d\u00e9gel"), JOptionPane.QUESTION_MESSAGE, null, items, items[lastUnfrozen]);
                if(source == null) {
                    return;
                }
                // Choosing a starred (frozen) entry offers to unfreeze the document instead of
                // freezing again.
                if(((Item)source).name.endsWith("*")) {
                    if(JOptionPane.showConfirmDialog(this, I18n.AToms.tr("D\u00e9geler ?"), I18n.AToms.tr("Gel/d\u00e9gel"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        params.clientXML.unfreezeDocument(idd);
                        versions = null;
                        setChanged(false);
                    }
                    return;
                }
                params.clientXML.freezeDocument(idd, ((Item)source).id);
                versions = null;
                setChanged(false);
            } else if(source == bLoad) {
                Item[] items = getVersions();
                if(items.length == 0) {
                    return;
                }
                source = (Item)JOptionPane.showInputDialog(this, I18n.AToms.tr("Version \u00e0 charger"), I18n.AToms.tr("Charger"), JOptionPane.QUESTION_MESSAGE, null, items, items[0]);
                if(source != null) {
                    // Replaces the editor content only; the baseline is not touched, so shouldSave
                    // sees the loaded version as a change.
                    editor.setDocument(params.clientXML.getDocument(idd, ((Item)source).id, true));
                }
            }
        } catch(Exception e) {
            params.showErrorMessage(this, e);
        }
    }

    /**
     * Each server row gives s[0] as the id, s[1] as the label, s[2] as epoch milliseconds, and
     * s[4] equal to "1" adds " *". The rows are stored in reverse order, so the server's last row
     * becomes index 0.
     */
    private Item[]  getVersions() throws Exception {
        if(versions == null) {
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            ArrayList<String[]> v = params.clientXML.getVersions(idd);
            int l = v.size();
            versions = new Item[l];
            for(int i = 0; i < l; i++) {
                String[] s = v.get(i);
                versions[l - 1 - i] = new Item(Integer.parseInt(s[0]), s[1] + ": " + format.format(new Date(Long.parseLong(s[2])))
                    + ("1".equals(s[4]) ? " *" : ""));
            }
        }
        return versions;
    }

    /**
     * The default close operation does nothing, so closing the window always goes through close
     * and its save prompt.
     */
    public void windowClosing(WindowEvent e) {
        try {
            close();
        } catch(Exception e1) {
            params.showErrorMessage(this, e1);
        }
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Strips "_version_" from every element and cleans the tree, so comparisons with the baseline
     * ignore version markers.
     */
    public Document getCurrentDocument() {
        Document d = editor.getDocument();
        removeVersionInfo(d.getRootElement());
        JDomHelper.clean(d);
        return d;
    }

    public String getCurrentName() {
        return getName(getCurrentDocument());
    }

    /**
     * Recurses through every child element, and returns the same element for chaining.
     */
    private Element removeVersionInfo(Element e) {
        e.removeAttribute("_version_");
        for(Iterator<Element> iterator = e.getChildren().iterator(); iterator.hasNext(); removeVersionInfo(iterator.next())) {
        }
        return e;
    }

    /**
     * Without pending changes and without force, returns true and asks nothing. Otherwise the user
     * confirms, and save(d) decides the result, so a read-only window makes forced actions return
     * false.
     */
    private boolean saveForAction(String task, boolean forceChooseYesOption) throws Exception {
        final Document d = shouldSave();
        if(d == null && !forceChooseYesOption) {
            return true;
        }
        String mes = I18n.AToms.tr("Souhaitez-vous ex\u00e9cuter cette action :\n\"{0}\" ?", new Object[]{
            task
        });
        if(d != null) {
            mes += "\r\n\r\n" + I18n.AToms.tr("Il faudra sauver le formulaire au pr\u00e9alable.");
        }
        if(JOptionPane.showConfirmDialog(this, mes, I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return false;
        }
        return save(d);
    }

    /**
     * Works only for stored documents, and always asks for confirmation first. IDD is appended,
     * plus XPATH (UTF-8 URL-encoded) evaluated on e or on currentDocument when e is null.
     */
    void executeURL(String task, String url, boolean trustedAuthentication, String xpath, Element e)  {
        try {
            if(idd <= 0) {
                return;
            } else if(!saveForAction(task, true)) {
                return;
            }
            StringBuilder sb = new StringBuilder(url.length() + 80).append(url);
            if(url.indexOf('?') >= 0) {
                sb.append('&');
            } else {
                sb.append('?');
            }
            sb.append("IDD").append('=').append(idd);
            if(xpath != null) {
                String value = JDomHelper.evaluateXPath(xpath, e != null? e : currentDocument);
                sb.append("&XPATH").append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            url = sb.toString();
            // Only trusted actions turn the URL into an authenticated one.
            if(trustedAuthentication) {
                url = params.clientXML.getAuthenticatedURL(url);
            }
            ToolkitHelper.showDocument(params.clientXML.getURL(url));
        } catch(Exception e1) {
            params.showErrorMessage(this, e1);
        }
    }

    /**
     * Refuses when the workflow module is missing or the document is already in a workflow, then
     * saves after confirmation. The window is closed and unlocked before the task runs, so the
     * workflow sees the saved state.
     */
    void executeWorflow(String task, String name) {
        try {
            if(idd <= 0) {
                return;
            }
            ModuleWF mod = (ModuleWF)params.getMainFrame().getModule("WF", null, true);
            if(mod == null) {
                JOptionPane.showMessageDialog(this, I18n.AToms.tr("Le module workflow n'est pas activ\u00e9"), I18n.AToms.tr("Erreur"),
                    JOptionPane.WARNING_MESSAGE);
                return;
            } else if(params.clientWF.isInWorkflow(idd)) {
                JOptionPane.showMessageDialog(this, I18n.AToms.tr("Ce document est d\u00e9j\u00e0 en cours de traitement dans le workflow"),
                    I18n.AToms.tr("Erreur"), JOptionPane.WARNING_MESSAGE);
                return;
            } else if(!saveForAction(task, true)) {
                return;
            }
            dispose();
            if(editable && !modal) {
                try {
                   params.clientXML.unlock(idd);
                } catch(Exception e2) {
                    e2.printStackTrace();
                }
                try {
                    unlock(idd);
                } catch(Exception e3) {
                    e3.printStackTrace();
                }
            }
            params.clientWF.executeTask(idd, null, name, null);
            mod.initialize();
            mod.follow(idd);
        } catch(Exception e) {
            params.showErrorMessage(this, e);
        }
    }

    /**
     * Collects every category carrying the PUBLICATION meta, with its name, inside a
     * RunnableClient passed to multipleSend. The list is then sorted by text.
     */
    private Item[] getPublications() throws Exception {
        Item[] items = publications.get();
        if(items == null) {
            final ArrayList<Item> list = new ArrayList<Item>();
            params.clientXML.multipleSend(new RunnableClient() {


                public void runClient() throws Exception {
                    for(final IntIterator iterator = params.clientXML.findCategoriesByMeta("PUBLICATION", null)
                           .iterator(); iterator.hasNext();) {
                        int idc = iterator.next();
                        list.add(new Item(idc, params.clientXML.getCategoryName(idc)));
                    }
                }
            });
            list.toArray(items = new Item[list.size()]);
            Arrays.sort(items, Helper.COMPARATOR_ITEM_TEXT);
        }
        return items;
    }

    /**
     * Status shown by the locale chooser. It sums the statuses of every translated field for a
     * locale across the form's TranslateBorders.
     */
    private class TranslatedForm implements TranslatedComponent {


        public void localeChanged(LocaleChangeEvent localechangeevent) {
        }

        /**
         * The first INVALID field decides the result. Otherwise any DEFAULT field gives DEFAULT,
         * and VALID or REMOVED fields leave the result VALID. Borders that are not
         * TranslateBorders are skipped.
         */
        public ValueStatus getValueStatus(Locale locale) {
            LocaleChooserGroup localeChooserGroup = editor.getLocaleChooserGroup(true);
			LocaleBorder allBorders[] = localeChooserGroup.getAllBorders();
            boolean valid = true;
            for(int i2 = allBorders.length - 1; i2 >= 0; i2--) {
                if(allBorders[i2] instanceof TranslateBorder) {
                    TranslateBorder translateBorder = (TranslateBorder)allBorders[i2];
                    TranslatedComponent translatedComponent = translateBorder.getTranslatedComponent();
                    if(translatedComponent instanceof StatusComponent) {
                        ValueStatus valueStatus = ((StatusComponent)translatedComponent).getValueStatus(locale);
                        switch(valueStatus) {
                        case INVALID:
                            return ValueStatus.INVALID;

                        case DEFAULT:
                            valid = false;
                            break;
                        }
                    } else {
                        System.err.println("Border " + translateBorder + " does not have a StatusComponent");
                    }
                }
            }

            return valid ? ValueStatus.VALID : ValueStatus.DEFAULT;

        }

        /**
         * Example: 2 valid, 1 invalid, 1 default, with validation allowed, gives "2 validés 1 non
         * validé 1 par défaut (en attente de traduction)" in the source language. Without
         * validation, valid and invalid are merged into "présents". The method returns null when
         * every count is zero.
         */
        public String getDisplayValue(Locale locale) {
            LocaleChooserGroup localeChooserGroup = editor.getLocaleChooserGroup(true);
            final LocaleBorder allBorders[] = localeChooserGroup.getAllBorders();
            int valid = 0, invalid = 0, defaut = 0, defautNt = 0;
            for(int i2 = allBorders.length - 1; i2 >= 0; i2--) {
                if(allBorders[i2] instanceof TranslateBorder) {
                    TranslateBorder translateBorder = (TranslateBorder)allBorders[i2];
                    TranslatedComponent translatedComponent = translateBorder.getTranslatedComponent();
                    if(translatedComponent instanceof StatusComponent) {
                        ValueStatus valueStatus = ((StatusComponent)translatedComponent).getValueStatus(locale);
                        switch(valueStatus) {
                        case VALID:
                            valid++;
                            break;
                        case INVALID:
                            invalid++;
                            break;
                        case DEFAULT:
                            defaut++;
                            break;
                        case REMOVED:
                            defautNt++;
                            break;

                        }
                    } else {
                        System.err.println("Border " + translateBorder + " does not have a StatusComponent");
                    }
                }
            }
            final StringBuilder sb = new StringBuilder();
            if(localeChooserGroup.isValidationAllowed(locale)) {
                if(valid > 0) {
                    sb.append(I18n.AToms.trn("{0} valid\u00e9", "{0} valid\u00e9s", valid, valid));
                }
                if(invalid > 0) {
                    if(sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(I18n.AToms.trn("{0} non valid\u00e9", "{0} non valid\u00e9s", invalid, invalid));
                }
            } else {
                int presents = valid + invalid;
                if(presents > 0) {
                    sb.append(I18n.AToms.trn("{0} pr\u00e9sent", "{0} pr\u00e9sents", presents, presents));
                }
            }
            if(defaut > 0) {
                if(sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(I18n.AToms.trn("{0} par d\u00e9faut (en attente de traduction)", "{0} par d\u00e9faut (en attente de traduction)",
                    defaut, defaut));
            }
            if(defautNt > 0) {
                if(sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(I18n.AToms.trn("{0} par d\u00e9faut (ne pas traduire)", "{0} par d\u00e9faut (ne pas traduire)",
                    defautNt, defautNt));
            }
            return sb.length() == 0? null : sb.toString();
        }

    }

}
