/*
 * Builds, from the Swing form definitions of a document type, a set of columns that map form
 * components onto elements of a document's XML data, so that values can be read out as text and
 * written back. Shared holds the window, parameters, remote XML client and the language list, and
 * caches the decimal format the user picks. An AbstractType subclass lists the forms for its tag,
 * resolves includes and walks each form tree in parseForm, which turns each named, supported
 * component into one or more Column objects keyed by slash path. Each Column registers itself in
 * the type's columns map when constructed, so its index is its insertion order. export reads a
 * value after a per-document right check, and set verifies a value and writes it, spreading
 * multi-line values over table rows.
 */
package be.belvino.xml.edit.module.export;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractWindow;
import be.belvino.remote.Client;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.FormItem;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.data.CacheIntObject;
import be.belvino.util.data.ObjectPair;
import be.belvino.xml.remote.ClientXML;
import be.belvino.xml.text.form.swing.FormPlayer;
import be.belvino.xml.text.form.swing.SwingItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

abstract class Shared implements RunnableClient {
    protected final AbstractWindow main;
    protected final Params params;
    protected final ClientXML client;
    protected final HashMap<String, AbstractType> types = new HashMap<String, AbstractType>();
	/**
	 * Null until the user picks a separator in getDecimalFormat(String); once set, later calls
	 * return it without asking again.
	 */
	protected DecimalFormat decimalFormat;
	protected ObjectPair<Charset, char[]> csvparams = null;
    /**
     * Holds "def" first, then one entry per configured locale in order; a translated field gets
     * one column per entry, in this same order.
     */
    protected final LinkedHashSet<String> languages;

    /**
     * Simple class names of the components that parseForm accepts; the package prefix is stripped
     * before lookup, and an element whose class is not listed is skipped along with everything
     * under it.
     */
    protected static final Set<String> components = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("JLabel", "JTextArea", "JTextField", "JPasswordField",
            "JSlider", "JComboBox", "JTextFieldWithoutPaste", "JScrollPane", "JPanel", "JTabbedPane", "JSplitPane", "Geo",
            "HtmlEditor", "JList", "JCheckBox", "JRadioButton", "JDateField", "JDoubleSpinner", "JIntegerSpinner", "HtmlEditor",
            "ExpertHtmlEditor", "AutoTable", "JTree")));

    protected Shared(final AbstractWindow main) throws Exception {
    	this.main = main;
    	params = main.params;
    	client = params.clientXML;

        // Example: locales fr and nl give the languages def, then the string form of fr, then of
        // nl; the set drops any repeated entry.
        Locale [] locales = params.getLocales();
        languages = new LinkedHashSet<String>();
        languages.add("def");
        for (int i=0; i<locales.length; i++)
        	languages.add(StringHelper.localeToString(locales[i]));
    }

	/**
	 * createColumn calls this for JDoubleSpinner and Geo components; a null result leaves spinners
	 * unformatted and drops Geo columns.
	 */
	protected abstract DecimalFormat getDecimalFormat();

	/**
	 * Asks the user once for the decimal separator (comma or point) and returns the resulting format,
	 * or null if no choice was made.
	 * */
	DecimalFormat getDecimalFormat(String title) {
		// The dialog is shown only while no format is cached, so a refused or closed dialog leads
		// to the question being asked again on the next call.
		if (decimalFormat==null) {
			JOptionPane opt = new JOptionPane(title, JOptionPane.QUESTION_MESSAGE);
			opt.setOptions((new String[] {I18n.AToms.tr("Virgule")+" (3,14159)",I18n.AToms.tr("Point")+" (3.14159)"}));
			JDialog dial = opt.createDialog(client.getDialog(), I18n.AToms.tr("Nombre d\u00e9cimal"));
			dial.setVisible(true);
			// The title parameter is reused to hold the label of the chosen option.
			title = (String) opt.getValue();
			if (title == null)
				return null;
			int separator;
			// The option labels carry an example after the word, such as "(3,14159)", so the
			// choice is matched by its translated prefix rather than by equality.
			if (title.startsWith(I18n.AToms.tr("Virgule")))
			    separator = ',';
			else if (title.startsWith(I18n.AToms.tr("Point")))
			    separator = '.';
			else
			    return null;
			// getDecimalFormatSymbols returns a copy, so the changed symbols must be set back on
			// the format for the new separator to take effect.
			decimalFormat = new DecimalFormat();
			StringHelper.setSimpleFormat(decimalFormat);
			DecimalFormatSymbols formatSymbols = decimalFormat.getDecimalFormatSymbols();
			formatSymbols.setDecimalSeparator((char)separator);
			decimalFormat.setDecimalFormatSymbols(formatSymbols);
		    }
		return decimalFormat;
	}

    /**
     * Column table for one document type; subclasses supply reject, which the constructor calls
     * when the type yields nothing to export.
     */
    protected abstract class AbstractType {
        protected final String tag;
        /**
         * Keyed by column path, such as "wine/label" or "wine/label@fr"; the insertion order
         * matches each column's index.
         */
        protected final LinkedHashMap<String, Column> columns = new LinkedHashMap<String, Column>();
        /**
         * Maps the path of each AutoTable and Geo component to its class name, since those
         * components do not map onto one plain column.
         */
        protected final HashMap<String,String> specials = new HashMap<String,String>();
	
        AbstractType(final String tag) throws Exception {
            this.tag = tag;
            client.setDialogTitle("Type "+tag);
            // When no form exists for the tag, reject is called and the map stays empty.
            List<FormItem> list = client.listForms(null, tag, 1);
            if (list.isEmpty()) {
            	reject();
            	return;
            }
            // The two fixed columns take indexes 0 and 1, ahead of every form column; they are
            // plain Column objects, whose getValue returns null and whose setRow writes nothing.
            new Column(null, "id", null, 1, false);
            new Column(null, "nom", null, 1, false);

            // Each form is fetched and its includes are resolved before parsing, so included
            // components get columns too; parsing starts with the tag as the root path.
            for (FormItem item : list) {
            	Element element = client.getDocument(item.id).getRootElement();
            	FormPlayer.resolveIncludes(params, element);
            	parseForm(element, tag, false);
            }

            // Two or fewer columns means no form component produced a column, so the type is
            // rejected.
            if (columns.size() <= 2) { // 'id' et 'nom'
            	reject();
            	return;
            }
        }
	
	protected abstract void reject() throws IOException;
	
	protected void close() throws IOException {
	}
	/**
	 * Recursive walk of a form element tree; path is the slash path built from the component names
	 * met so far, and insideTable tells whether the walk is below an AutoTable row.
	 */
	private void parseForm(final Element element, final String path, final boolean insideTable) throws Exception {
            for (Iterator iter=element.getChildren().iterator(); iter.hasNext();) {
                String childPath = path;
                boolean childInsideTable = insideTable;
                final Element e = (Element) iter.next();
                if (e.getName().equals("component")) {
                    String comp = e.getAttributeValue("class");
                    if (comp != null) {
                        // Example: the class "javax.swing.JTextField" becomes "JTextField".
                        int i = comp.lastIndexOf('.');
                        if (i >= 0)
				comp = comp.substring(i+1);
                        // unknown components are skipped together with their children
                        if (!components.contains(comp))
                            continue;
                        // manageOnly wins over writeOnly; with neither flag the column needs only
                        // read access, which checkRight treats as always granted.
                        final int right;
                        if ("true".equals(e.getAttributeValue("manageOnly")))
                        	right = RightConstants.MANAGE;
                        else if ("true".equals(e.getAttributeValue("writeOnly")))
                        	right = RightConstants.WRITE;
                        else
                        	right = RightConstants.READ;
                        // Components without a non-empty Name property add no column, but their
                        // children are still walked with the unchanged path.
                        final Element name = JDomHelper.getChildWithAttribute(e, "string", "property", "Name");
                        if (name != null) {
                            String basename = name.getTextTrim();
                            if (basename.length() > 0) {
                                // Example: tag "wine" and Name "label" give the path "wine/label".
                                childPath = childPath + '/' + basename;

                            	// A path already seen, for instance from an earlier form of the
                            	// same type, is skipped along with its subtree.
                            	if (columns.containsKey(childPath))
                            	    continue;

                            	boolean translate = false;
                            	// The labelled block ends the scan at the first boolean property
                            	// "@translate" whose text is "true".
                            	specials: {
                                	for (Element b : (List<Element>)e.getChildren("boolean")) {
                                	    if ("@translate".equals(b.getAttributeValue("property")) && b.getTextTrim().equals("true")) {
                                			translate = true;
                                			break specials;
                                	    }
                                	}
                                }
                            	// A translated field such as "wine/label" becomes
                            	// "wine/label@def", then one column per locale.
                            	if (translate) {
                                	for (String language : languages)
                                	    createColumn(right, childPath+'@'+language, comp, e, insideTable);
                            	} else
                            	    createColumn(right, childPath, comp, e, insideTable);

                            	// createColumn makes no column for an AutoTable; it is only
                            	// recorded in specials, and its children are walked under the row
                            	// path and marked as table cells.
                            	if (comp.equals("AutoTable")) {
                            	    specials.put(childPath, comp);
                            	    Element rowtag = JDomHelper.getChildWithAttribute(e, "string", "property", "RowName");
                            	    // An AutoTable without a usable RowName has its children
                            	    // skipped entirely.
                            	    if (rowtag == null)
                            	        continue;
                            	    String rowbasename = rowtag.getTextTrim();
                            	    if (rowbasename.length() <= 0)
                            	        continue;
                            	    // Example: table "wine/grapes" with RowName "grape" gives
                            	    // children paths like "wine/grapes/grape/variety".
                            	    childPath += '/'+rowbasename;
                            	    childInsideTable = true;
                            	}
                            }
                        }
                    }
                }

                if (childPath != null)
                    parseForm(e, childPath, childInsideTable);
            }
        }
	/**
	 * Picks the Column subclass from the component class; containers such as JPanel, JScrollPane
	 * or AutoTable match no branch and add nothing here.
	 */
	private void createColumn(final int right, String basename, String comp, Element e, boolean insideTable) throws Exception {
            // Guards against a second column for the same path, which would make the Column
            // constructor throw.
            if (columns.containsKey(basename))
                return;
            if (comp.equals("JLabel"))
                new ColumnText(e, basename, comp, right, insideTable);
            else if (comp.equals("JTextArea"))
                new ColumnText(e, basename, comp, right, insideTable);
            else if (comp.equals("JSlider"))
                new ColumnText(e, basename, comp, right, insideTable);
            else if (comp.equals("JRadioButton"))
                new ColumnText(e, basename, comp, right, insideTable);
            else if (comp.equals("JDateField"))
                new ColumnText(e, basename, comp, right, insideTable);
            else if (comp.equals("JComboBox"))
                new ColumnCombo(e, basename, comp, right, insideTable);
            else if (comp.equals("JIntegerSpinner"))
                new ColumnAttribute(e, basename, comp, right, insideTable, "int", null, true);
            else if (comp.equals("JDoubleSpinner"))
                new ColumnAttribute(e, basename, comp, right, insideTable, "double", getDecimalFormat(), true);
            else if (comp.equals("JTextField") || comp.equals("JPasswordField") || comp.equals("JTextFieldWithoutPaste")) {
                // A text field with an "@attribute" property is stored in that attribute; without
                // one, its value is the element text.
                Element attr = JDomHelper.getChildWithAttribute(e, "string", "property", "@attribute");
                if (attr != null && attr.getTextTrim().length() > 0)
                    new ColumnAttribute(e, basename, comp, right, insideTable, attr.getTextTrim(), null, false);
                else
                    new ColumnText(e, basename, comp, right, insideTable);
            } else if (comp.equals("JList"))
                new ColumnList(e, basename, comp, right, insideTable);
            else if (comp.equals("JTree"))
                new ColumnTree(e, basename, comp, right, insideTable);
            else if (comp.equals("JCheckBox"))
                new ColumnAttribute(e, basename, comp, right, insideTable, "boolean", null, false);
            else if (comp.equals("Geo")) {
                // Geo needs a decimal format; if the user makes no choice, the component gets no
                // column and is not recorded in specials.
                DecimalFormat format = getDecimalFormat();
                if (format != null) {
                	new ColumnAttribute(e, basename+"@latitude", comp, right, insideTable, "latitude", format, false);
                	new ColumnAttribute(e, basename+"@longitude", comp, right, insideTable, "longitude", format, false);
                	specials.put(basename, comp);
                }
            } else if (comp.equals("HtmlEditor") || comp.equals("ExpertHtmlEditor"))
                new ColumnHtml(e, basename, comp, right, insideTable);
	}
	
	/**
	 * One exported field: the form component definition, its data path, the right needed to see
	 * it, and whether it lives in table rows.
	 */
	protected class Column {
            final Element definition;
            final String path;
            final String component;
            /**
             * Taken from the map size just before this column is added, so it equals the column's
             * position in export order.
             */
            final int index;
            final int right;
            final boolean table;
            final Verifier verifier;
		
            /**
             * The constructor adds the column to the enclosing type's columns map itself, so
             * building an instance is enough to register it.
             */
            Column(final Element definition, final String path, final String component, final int right, final boolean table) {
                this.definition = definition;
                this.path = path;
                this.component = component;
                this.right = right;
                this.table = table;
                this.index = columns.size();
                if (columns.put(path, this) != null)
                    throw new IllegalStateException("duplicate column " + path);
                this.verifier = Verifier.getVerifier(component, definition);
            }

            /**
             * READ columns are always visible; MANAGE and WRITE are checked on the server for the
             * given document id.
             */
            final boolean checkRight(final int id) throws Exception {
                switch (right) {
                case RightConstants.MANAGE:
                	return client.hasRightOnDocument(id, RightConstants.MANAGE);
                case RightConstants.WRITE:
                	return client.hasRightOnDocument(id, RightConstants.WRITE);
                default:
                	return true;
                }
            }
            
            /**
             * Returns null when the right is missing. For table columns, prev is the text gathered
             * so far from earlier rows and each row value is trimmed and appended after a CRLF,
             * with null becoming empty; example: prev "a" and value " b " give "a\r\nb".
             */
            final String export(final int id, final Element data, final String prev) throws Exception {
                if (!checkRight(id))
                    return null;
                final String value = getValue(data, id);
                if (table) {
                    final String s = StringHelper.getStringTrimOrEmpty(value);
                    return prev == null ? s : prev+"\r\n"+s;
                }
                return value;
            }
            
            /**
             * Default ignores the id; ColumnTree overrides this form because it needs the id to
             * load its model.
             */
            protected String getValue(final Element data, final int id) {
                return getValue(data);
            }
            
            protected String getValue(final Element data) {
                return null;
            }
            
            /**
             * For a non-table column the whole value is verified and then written. For a table
             * column, data is a cell whose parent is a row and whose grandparent holds all the
             * rows, and the value is split into one line per row.
             */
            void set(final Element data, final String value, final int id) throws IOException {
                if (!table) {
                    if (!verifier.verify(value))
                        throw new IOException(I18n.AToms.tr("valeur non permise pour la colonne {0}", new Object[] {path})+": "+value);
                    setRow(data, value, id);
                    return;
                }
                
                final String row = data.getParentElement().getName();
                final Element expand = data.getParentElement().getParentElement();
                
                // Lines go to rows by position; example: "x\r\ny" with one existing row updates
                // that row and appends a new row for "y", and any rows past the last line are left
                // unchanged.
                @SuppressWarnings("unchecked") final List<Element> rows = expand.getChildren(row);
                // readLine splits on CR, LF or CRLF, matching the CRLF join in export; an empty
                // value gives no lines and writes nothing.
                final BufferedReader reader = new BufferedReader(new StringReader(value));
                int pos = 0;

                for (String s; (s=reader.readLine()) != null; pos++) {
                    if (!verifier.verify(s))
                        throw new IOException(I18n.AToms.tr("valeur non permise pour la colonne {0}", new Object[] {path})+": "+value);
                    final Element line;
                    if (pos < rows.size())
                        line = rows.get(pos);
                    else
                        expand.addContent(line = new Element(row));

                    
                    // A row missing this cell gets a new child with the same name as data.
                    Element id2 = line.getChild(data.getName());
                    if (id2 == null)
                        line.addContent(id2 = new Element(data.getName()));

                    setRow(id2, s, id);
                }
            }
            
            /**
             * Default ignores the id and writes nothing through the two-argument form; subclasses
             * override one of the two.
             */
            protected void setRow(final Element data, final String value, final int id) throws IOException {
                setRow(data, value);
            }
            
            protected void setRow(final Element data, final String value) throws IOException {
            }
	}
	
	/**
	 * Stores the value as element text, read back trimmed.
	 */
	private final class ColumnText extends Column {
            ColumnText(final Element definition, final String path, final String component, final int right, final boolean table) {
                super(definition, path, component, right, table);
            }
	    
            @Override
	    protected String getValue(final Element data) {
                return data.getTextTrim();
            }

            @Override
            protected void setRow(final Element data, final String value) throws IOException {
                data.setText(value);
            }
	}

	/**
	 * Adds a code-to-label map taken from the component's model, used to fill the "text" attribute
	 * that holds a readable label.
	 */
	private abstract class ColumnWithModel extends Column {
            final protected HashMap<String,String> idToText;

            ColumnWithModel(final Element definition, final String path, final String component, final int right, final boolean table) throws Exception {
                super(definition, path, component, right, table);

                String url = null;
                Element special = JDomHelper.findSonWithAttribute(definition, "property", "@model.URL");
                if (special != null)
                    url = StringHelper.getStringTrimOrNull(special.getText());

                
                final HashMap<String,String> map = new HashMap<String,String>();
                if (url != null) {
                    // The model URL is resolved against params.host; each "item" child maps its
                    // "code" attribute to its trimmed text.
                    Element root = (new SAXBuilder()).build(Client.proxy.get(new URL(params.host, url))).getRootElement();
                    for (Element item : (List<Element>)root.getChildren("item"))
                	map.put(item.getAttributeValue("code"), item.getTextTrim());
                } else {
                    Element model = definition.getChild("model");
                    // Inline models are used only when they declare no loader; each "code" child
                    // maps its "id" attribute to its text.
                    if (model != null && model.getAttributeValue("loader") == null) {
                        for (Element code : (List<Element>)model.getChildren("code"))
                            map.put(code.getAttributeValue("id"), code.getText());
                    }
                }
                // An empty map becomes null, and subclasses then skip writing labels.
                idToText = map.isEmpty() ? null : map;
            }
	}
	
	/**
	 * Stores the selected code as text, plus a "text" attribute with its label, or the code itself
	 * when the model has no label for it.
	 */
	private final class ColumnCombo extends ColumnWithModel {

            ColumnCombo(final Element definition, final String path, final String component, final int right, final boolean table) throws Exception {
                super(definition, path, component, right, table);
            }
	    
            @Override
	    protected String getValue(final Element data) {
		return data.getTextTrim();
            }

            @Override
            protected void setRow(final Element data, final String value) throws IOException {
                data.setText(value);
                
                if (value != null && idToText != null) {
                    String text = idToText.get(value);
		    if (text == null)
                        text = value;
                    data.setAttribute("text", text);
                }
            }
	}
	
	/**
	 * Exports the "selected" children as one trimmed value per CRLF-separated line.
	 */
	private final class ColumnList extends ColumnWithModel {

            ColumnList(Element definition, String path, String component, int right, boolean table) throws Exception {
                super(definition, path, component, right, table);
            }

            @Override
            protected String getValue(final Element data) {
                StringBuilder b = new StringBuilder();
                for (Element item : (List<Element>)data.getChildren("selected")) {
                    if (b.length() != 0) b.append("\r\n");
                    b.append(item.getTextTrim());
                }
                return b.toString();
	    }
	    
            @Override
	    protected void setRow(final Element data, String value) throws IOException {
                data.removeContent();
                
                final BufferedReader reader = new BufferedReader(new StringReader(value));
                for (String s; (s=reader.readLine()) != null; ) {
                    s = s.trim();
                    Element element = new Element("selected").setText(s);
                    if (s != null && idToText != null) {
                        String text = idToText.get(s);
			if (text != null)
                            element.setAttribute("text", text);
                    }
                    data.addContent(element);
                }
	    }
	}
	
	/**
	 * Reads and writes the value in one named attribute, optionally through the user's decimal
	 * format.
	 */
	private final class ColumnAttribute extends Column {
	    final private boolean hasContent; // Cet attribut a t'il un contenu si l'attribut est null ? (composant avec valeur integer par défaut)
	    final private String attribute;
	    final private DecimalFormat format;

            ColumnAttribute(final Element definition, final String path, final String component, final int right, final boolean table, final String attribute, final DecimalFormat format, final boolean hasContent) {
                super(definition, path, component, right, table);
                this.attribute = attribute;
                this.format = format;
                this.hasContent = hasContent;
            }

            /**
             * Example: a stored "3.5" is exported with the chosen separator in place of the point;
             * a value that does not parse as a double exports as null.
             */
            @Override
            protected String getValue(final Element data) {
                String value = data.getAttributeValue(attribute);
                
                if (value == null && hasContent)
                    value = data.getText();
                if (format != null && value != null && value.length() != 0)
                    try {
                        return format.format(Double.parseDouble(value));
                    } catch (Exception e) {
                        return null;
                    }
                return value;
	    }

            @Override
	    protected void setRow(final Element data, String value) throws IOException {
                if (format != null) {
                    try {
                        value = String.valueOf(format.parse(value));
                    } catch (Exception e) {
                        throw new IOException(I18n.AToms.tr("nombre incorrect pour la colonne {0}", new Object[] {path})+": "+value);
                    }
                }
                data.setAttribute(attribute, value);
                if (hasContent)
                    data.setText(value);
            }
	}
	
	/**
	 * Exports labels chosen from a tree model that is loaded from a URL for each document; models
	 * are cached by document id.
	 */
	private final class ColumnTree extends Column {
            final String url;
            final boolean authenticate;
            final boolean multiple;
            final CacheIntObject<Document> modelCache = new CacheIntObject<Document>(8);
		
            ColumnTree(final Element definition, final String path, final String component, final int right, final boolean table) {
                super(definition, path, component, right, table);

                this.url = JDomHelper.getChildWithAttribute(definition, "string", "property", "@model.URL").getTextTrim();
                final Element authenticateItem = JDomHelper.getChildWithAttribute(definition, "boolean", "property", "@model.Authenticate");
                this.authenticate = authenticateItem != null && "true".equalsIgnoreCase(authenticateItem.getTextTrim());
                final Element multipleItem = JDomHelper.getChildWithAttribute(definition, "boolean", "property", "@selection.multiple");
                this.multiple = multipleItem != null && "true".equalsIgnoreCase(multipleItem.getTextTrim());
            }

            /**
             * The Item passed to the model loader is built from the document id and the name of
             * the data's root element.
             */
            private Document getModel(final Element data, final int id) throws Exception {
		Document model = modelCache.get(id);
		if (model == null) {
                    final Item item = new Item(id, data.getDocument().getRootElement().getName());
                    model = SwingItem.getModelFromURL(params, url, item, authenticate);
                    modelCache.put(id, model);
                }
                return model;
	    }

            @Override
	    protected String getValue(final Element data, final int id) {
                if (!multiple) {
                    return data.getAttributeValue("text");
                }
                StringBuilder b = new StringBuilder();
                for (Element item : (List<Element>)data.getChildren("selected")) {
                    if (b.length() != 0)
                        b.append("\r\n");
                    String text = item.getAttributeValue("text");
                    if (text != null && text.length() > 0)
                        b.append(text);
                }
                return b.toString();
	    }
	    
            /**
             * Scans every descendant of the model for the first "item" element whose trimmed text
             * equals the value and returns its "text" attribute; no match raises an IOException.
             */
            private String findValue(final Element data, final int id, final String value) throws Exception {
                final Document model = getModel(data, id);
                for (Iterator<Content> iter=model.getDescendants(); iter.hasNext();) {
                    final Content item = iter.next();
                    if (item instanceof Element) {
                        final Element e = (Element) item;
                        if (e.getName().equals("item") && e.getTextTrim().equals(value))
                            return e.getAttributeValue("text");
                    }
                }
                throw new IOException(I18n.AToms.tr("valeur non d\u00e9finie")+": "+value);
            }
	    
            @Override
            protected void setRow(final Element data, String value, final int id) throws IOException {
                try {
                    data.removeContent();
                    data.removeAttribute("text");
            
                    final BufferedReader reader = new BufferedReader(new StringReader(value));
                    for (String s; (s=reader.readLine()) != null; ) {
                        s = s.trim();
                        if (s.length() == 0)
                            continue;
                        String text = findValue(data, id, s);
                        if (!multiple) {
                            data.setAttribute("text", s).setText(text);
                            return;
                        } else
                            data.addContent(new Element("selected").setAttribute("text", s).setText(text));
                    }
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e.getMessage());	
                }
            }
	}
	
	/**
	 * Exports the element's mixed content as pretty-printed XML and parses it back on import.
	 */
	private final class ColumnHtml extends Column {
            final private XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

            ColumnHtml(final Element definition, final String path, final String component, final int right, final boolean table) {
                super(definition, path, component, right, table);
            }

            @Override
	    protected String getValue(final Element data) {
                return outputter.outputString(data.getContent());
            }

            @Override
	    protected void setRow(final Element data, final String value) throws IOException {
                // Wrapping in an html element gives the parser a single root even when the value
                // holds several sibling elements or bare text.
                final String content = "<html>"+value+"</html>";
                try {
                    Element e = (new SAXBuilder()).build(new StringReader(content)).getRootElement();
                    // Content is removed only after a successful parse, so invalid XHTML leaves
                    // the existing content unchanged.
                    data.removeContent();
                    JDomHelper.moveContent(e, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException(I18n.AToms.tr("xhtml non valide pour la colonne {0}", new Object[] {path}));
                }
	    }
	}
    }
}
