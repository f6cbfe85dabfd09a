/*
 * Builds an SQL report screen: a search form made from the XML "params" cells, a sortable table
 * filled from a streamed XML result, an optional footer of aggregates, and commands to open,
 * create, duplicate, delete and export rows as CSV. getRequestParams turns the form into a
 * name-to-value map, getHandler supplies a SAX handler that buffers "meta" and "r" elements, and
 * each call to the handler's update moves them into TableModel, whose data events make FooterModel
 * recalculate. The form state lives in the shared components map, and computed fields and
 * reloading combos sit in runnables, which a 500 ms timer drives once the first request has been
 * built. The first flag makes saved column order and widths apply only to the first column set
 * loaded.
 */
package be.belvino.stats.module.sql;

import be.belvino.atoms.I18n;
import be.belvino.awt.ExtensionFileFilter;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.parser.Expression;
import be.belvino.parser.Parser;
import be.belvino.parser.VariableMap;
import be.belvino.parser.VariableSet;
import be.belvino.remote.Client;
import be.belvino.remote.RunnableClient;
import be.belvino.stats.module.AbstractReporting;
import be.belvino.stats.module.ReportingParams;
import be.belvino.util.Code;
import be.belvino.util.Filter;
import be.belvino.util.Helper;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.IntIterator;
import be.belvino.util.data.ListInt;
import be.belvino.util.data.ObjectPair;
import be.belvino.util.data.SetInt;
import be.belvino.util.io.CSVWriter;
import be.belvino.util.swing.CSVParametersDialog;
import be.belvino.util.swing.JDateField;
import be.belvino.util.swing.JDoubleSpinner;
import be.belvino.util.swing.JIntegerSpinner;
import be.belvino.util.swing.JSuggestedComboBox;
import be.belvino.util.swing.SimpleSortingTableModel;
import be.belvino.util.swing.TitledComponentPanel;
import be.belvino.util.swing.footer.JTableFooter;
import be.belvino.util.swing.footer.TableFooterModel;
import be.belvino.util.swing.verifier.RegexInputVerifier;
import be.belvino.util.swing.verifier.RequiredInputVerifier;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.edit.module.AbstractItemXML;
import be.belvino.xml.edit.module.PreviewPanel;
import be.belvino.xml.remote.ClientXML;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.XMLOutputter;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as its own listener for the sort checkbox, double-clicks, the timer and form actions,
 * expression variables, row selection, and row editing when no listener class is configured.
 */
public final class Reporting extends AbstractReporting implements ItemListener, MouseListener, ActionListener, VariableSet, ListSelectionListener, SQLReportingRowListener {
	
	/**
	 * Shared by the cell renderers and the CSV export; DateFormat is not thread-safe, so the
	 * renderers synchronize on these instances before formatting.
	 */
	private static final DateFormat DF1 = DateFormat.getDateInstance(DateFormat.SHORT);
	private static final DateFormat DF2 = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	private static final DateFormat DF3 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	
	/**
	 * One static renderer per date kind; plain java.util.Date columns reuse the timestamp format.
	 */
	private static final DateTableCellRenderer DATE_RENDERER = new DateTableCellRenderer(DF1);
	private static final DateTableCellRenderer TIME_RENDERER = new DateTableCellRenderer(DF2);
	private static final DateTableCellRenderer TIMESTAMP_RENDERER = new DateTableCellRenderer(DF3);
	private static final NumberRenderer NUMBER_RENDERER = new NumberRenderer();
	  
	/**
	 * Codes stored in Column.footerType; any value of zero or below means the column shows no
	 * aggregate, and -1 marks an unknown footer name.
	 */
	private static final int FOOTER_COUNT = 1;
	private static final int FOOTER_SUM = 2;
	private static final int FOOTER_AVERAGE = 3;
	private static final int FOOTER_MIN = 4;
	private static final int FOOTER_MAX = 5;
	private static final int FOOTER_COUNT_DISTINCT = 6;
	
	/**
	 * Sentinel for min and max: unparsable cells parse to it, so a column with no numeric value
	 * leaves footerValue null instead of showing the sentinel.
	 */
	private static final double MAX_DOUBLE = 1e300;
	private static final double MIN_DOUBLE = -1e300;

	
	// ----------------------------------------------------------------------------------------------------
	//
	// Objets.
	//
	// ----------------------------------------------------------------------------------------------------

	private final JTable table;
	/**
	 * Root panel returned by getComponent: the table with its footer in the center and the
	 * optional preview below.
	 */
	private final JPanel component;
	/**
	 * Null unless rparams.hasPreview(); every use checks for null first.
	 */
	private final PreviewPanel previewPanel;
	
	private final TableModel model;
	
	/**
	 * Null when there is no "params" element or its rows contain no td cells; getSearchComponent
	 * then returns null.
	 */
	private final JPanel pSearch;
	/**
	 * Manual sort toggle; while unchecked, rows keep the order in which the server sent them.
	 */
	private final JCheckBox cbTri;
	/**
	 * Form inputs keyed by their param name, in document order; loadComponent rejects duplicate
	 * names, and reset and getRequestParams both walk this map.
	 */
	private final LinkedHashMap<String, JComponent> components = new LinkedHashMap<String, JComponent>();

	/**
	 * Cleared on the first column set received, so saved column order and widths are restored
	 * once, not on every later structure change.
	 */
	private boolean first = true;

	/**
	 * Name of the result column that holds the document number; when null, double-click editing by
	 * default, delete, preview and selected items are all disabled.
	 */
	private final String idColumn;
	/**
	 * Read from the "mapping" attribute, default 0; document numbers are offset by mapping *
	 * 0x1000000 before they reach the editor, preview or server.
	 */
	private final int mapping;
	
	// parties dynamiques du formulaire.
	private Timer timer;
	/**
	 * Run on each timer tick while the table is showing: reloading combo models with a positive
	 * delay, and recalculating read-only fields.
	 */
	private ArrayList<Runnable> runnables = new ArrayList<Runnable>();

	/**
	 * Either an instance of the configured listener class, this report itself when only idColumn
	 * is set, or null when neither exists.
	 */
	private final SQLReportingRowListener listener;
	/**
	 * -1 when the "create" attribute is absent; allowCreate needs it to be above zero.
	 */
	private final int createCategory;
	/**
	 * Not final because SyntheticItemXML.getType fills it from the server when no "create"
	 * attribute gave one.
	 */
	private String createType;
	private final boolean allowEdit;
	private final boolean allowDelete;
	private final boolean allowCreate;
	
	/**
	 * The "request" child of rem is required, since its attributes are read without a null check;
	 * the order matters because model needs table, and allowEdit, allowDelete and allowCreate
	 * depend on listener, idColumn and createCategory being settled first.
	 */
	@SuppressWarnings("unchecked")
	public Reporting(ReportingParams rparams, int idd, Element rem) throws Exception {
	    super(rparams, idd, rem);

	    this.table = new JTable();

	    // The model takes the table so its layout code can read and move the table's columns.
	    this.model = new TableModel(this.table);
	    this.table.setModel(this.model);

	    // Renderers are chosen by the class that TableModel.getColumnClass returns for each
	    // column, which Column derives from the SQL type.
	    this.table.setDefaultRenderer(java.sql.Date.class, DATE_RENDERER);
	    this.table.setDefaultRenderer(java.sql.Time.class, TIME_RENDERER);
	    this.table.setDefaultRenderer(java.sql.Timestamp.class, TIMESTAMP_RENDERER);
	    this.table.setDefaultRenderer(java.util.Date.class, TIMESTAMP_RENDERER);
	    this.table.setDefaultRenderer(Number.class, NUMBER_RENDERER);
	    this.table.setDefaultRenderer(Double.class, NUMBER_RENDERER);
	    this.table.setDefaultRenderer(Float.class, NUMBER_RENDERER);
	    
	    // Auto-resize is off so the widths from Column or from saved preferences are kept instead
	    // of being stretched to fit.
	    this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	    
	    cbTri = new JCheckBox(I18n.AToms.tr("Tri manuel"), false);
	    cbTri.addItemListener(this);
	    this.model.setSorting(cbTri.isSelected());
	    
	    Element rrem = rem.getChild("request");
	    this.mapping = StringHelper.parseInt(rrem.getAttributeValue("mapping"), 0);
	    
	    this.idColumn = rrem.getAttributeValue("idd");

	    // A listener class must have a public no-argument constructor and implement
	    // SQLReportingRowListener; a wrong name or type throws from the constructor and aborts
	    // building the report.
	    String listenerClassName = rrem.getAttributeValue("listener");
	    if (listenerClassName != null) {
	    	this.listener = (SQLReportingRowListener) Class.forName(listenerClassName).newInstance();
	    } else if (this.idColumn != null) {
	    	this.listener = this;
	    } else {
	    	this.listener = null;
	    }
	    // The double-click handler is added only when some listener can edit a row.
	    if (this.listener != null) {
	    	this.table.addMouseListener(this);
	    }

	    this.allowEdit = this.listener != null;
	    
	    // Deleting needs both the id column and delete="true", compared ignoring case.
	    this.allowDelete = this.idColumn != null && "true".equalsIgnoreCase(rrem.getAttributeValue("delete"));
	    
	    // The "create" attribute holds a category alias and a document type separated by ';'; the
	    // alias is resolved through clientXML, and creating is allowed only when that gives a
	    // positive category and a type is present.
	    String createString = rrem.getAttributeValue("create");
	    if (createString != null) {
	    	Tokenizer st = new Tokenizer(createString, ';');
		    this.createCategory = rparams.getParams().clientXML.getCategoryForAlias(st.nextToken());
	    	this.createType = st.nextToken();
	    } else {
	    	this.createCategory = -1;
	    	this.createType = null;
	    }
	    this.allowCreate = this.createCategory > 0 && this.createType != null;
	    
	    Element params = rem.getChild("params");
	    if (params != null) {
	    	
	    	// First pass finds the grid width as the widest row, counting colspan with default 1;
	    	// a row of one plain td and one td with colspan="3" counts as 4 columns.
	    	int cols = 0;
	    	for (Iterator i0 = params.getChildren("tr").iterator(); i0.hasNext(); ) {
	    		int colsHere = 0;
	    		for (Iterator i1 = ((Element) i0.next()).getChildren("td").iterator(); i1.hasNext(); ) {
	    			colsHere += StringHelper.parseInt(((Element) i1.next()).getAttributeValue("colspan"), 1);
	    		}
	    		cols = Math.max(cols, colsHere);
	    	}

	    	// No td anywhere gives zero columns, and then no search panel is built.
	    	if (cols <= 0) {
	    		pSearch = null;
	    	} else {

	    		pSearch = new JPanel(new TableLayout(cols, true, true));

	    		for (Iterator i0 = params.getChildren("tr").iterator(); i0.hasNext(); ) {
	    			for (Iterator i1 = ((Element) i0.next()).getChildren("td").iterator(); i1.hasNext(); ) {
	    				Element p = (Element) i1.next();

	    				int rowSpan = StringHelper.parseInt(p.getAttributeValue("rowspan"), 1);
	    				int colSpan = StringHelper.parseInt(p.getAttributeValue("colspan"), 1);

	    				// Constraint string for TableLayout carrying the cell's row and column
	    				// spans; the H and V flags are passed as written.
	    				String constraints = "R=" + rowSpan + ",C=" + colSpan + ",H=F,V=T";

	    				// Each text or element child of a td becomes one component; several are
	    				// laid side by side in a one-row grid.
	    				List content = p.getContent(JDomHelper.FILTER_ELEMENT_AND_TEXT);

	    				JPanel pp = new JPanel(new GridLayout(1, 0));
	    				Object xpp;
	    				for (Iterator i2 = content.iterator(); i2.hasNext(); ) {
	    					pp.add(loadComponent(i2.next()));
	    				}

	    				// A cell with one component adds it directly rather than its wrapper
	    				// panel, and an empty cell adds nothing.
	    				if (pp.getComponentCount() == 1)
	    					xpp = (JComponent) pp.getComponent(0);
	    				else if (pp.getComponentCount() == 0)
	    					xpp = null;
	    				else
	    					xpp = pp;

	    				if (xpp != null) {
	    					pSearch.add((JComponent) xpp, constraints);
	    					// Text fields placed directly in a cell reload the report on Enter
	    					// through actionPerformed.
	    					if (xpp instanceof JTextField)
	    						((JTextField) xpp).addActionListener(this);
	    				}

	    			}

	    		}
	    		
	    	}

	    } else {
	    	pSearch = null;
	    }
	    
	    
	    // With no "footer" element the footer model stays null and JTableFooter gets null.
	    FooterModel footer = null;
	    Element footerRem = rem.getChild("footer");
	    if (footerRem != null) {
	    	footer = new FooterModel(footerRem);
	    }
	    
	    
	    this.component = new JPanel(new BorderLayout());
		this.component.add(new TitledComponentPanel(this.cbTri, new JTableFooter(this.table, footer)), BorderLayout.CENTER);
	    
		if (rparams.hasPreview()) {
			this.previewPanel = new PreviewPanel(rparams.getParams());
			this.component.add(this.previewPanel, BorderLayout.SOUTH);
		} else {
			this.previewPanel = null;
		}
		
		
	    Utils.setFont(this.component, AbstractModule.MICRO_FONT);
	    
	    // Created here but started lazily by getRequestParams and stopped by forget.
	    this.timer = new Timer(500, this);
	    
	    // Without edit or delete rights no selection listener is added, so OPEN, DELETE_DOC and
	    // DUPLICATE are never enabled by selection.
	    if (this.allowEdit || this.allowDelete)
	    	this.table.getSelectionModel().addListSelectionListener(this);
		
	}

	public JTable getTable() {
		return this.table;
	}
	
	public int getCreateCategory() {
		return this.createCategory;
	}
	
	/**
	 * Turning manual sort off reloads the report so rows come back in server order; the header is
	 * repainted so its sort marks match the new state.
	 */
	public void itemStateChanged(ItemEvent ie) {
		if (ie.getSource() == this.cbTri) {
			try {
				boolean selected = this.cbTri.isSelected();
				this.model.setSorting(selected);
				this.table.getTableHeader().repaint();
				if (!selected) {
					rparams.reload(true);
				}
			} catch (Exception e) {
				rparams.getParams().showErrorMessage(this.table, e);
			}
		}
	}

	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}

	/**
	 * Only a double-click on an actual row edits; rowAtPoint returns -1 below the last row. The
	 * report reloads only when the edit reports a change.
	 */
	public void mouseClicked(MouseEvent e) {
		try {
			if (e.getSource() == this.table && e.getClickCount() == 2 && this.listener != null) {
				int row = this.table.rowAtPoint(e.getPoint());
				if (row >= 0) {
					if (edit(row))
						rparams.reload(true);
				}
			}
		} catch (Exception ex) {
			rparams.getParams().showErrorMessage(this.table, ex);
		}
	}
	
	/**
	 * Passes the listener the current form values and the clicked row as column name to raw text,
	 * in column order; two columns with the same name keep only the later value, and if a form
	 * field fails verification the request map holds only the fields before it.
	 */
	private boolean edit(int row) throws Exception {
		HashMap<String, String> hRequest = new HashMap<String, String>();
		getRequestParams(hRequest);

		Map<String, String> hRow = new LinkedHashMap<String, String>();
		for (int col = 0; col < this.model.getColumnCount(); col++)
			hRow.put(this.model.getColumnName(col), this.model.getDataAt(row, col));

		return this.listener.edit(this, rparams.getWindow(), hRequest, hRow);
	}
	
/**
 * Builds one input for a param element; "type" is required even when "combo" is set. Each branch
 * stores an INITIAL_VALUE client property that reset restores later.
 */
private JComponent loadParam(Element rparam) throws Exception {

		String type = rparam.getAttributeValue("type");
		if (type == null) {
			throw new NullPointerException("no type");
		}

		String def = rparam.getAttributeValue("def");
		String help = rparam.getAttributeValue("help");

		JComponent xpp;
		// A "combo" attribute takes precedence over the type: the value is the combo's source
		// passed to the SQL combo models.
		if (rparam.getAttributeValue("combo") != null) {

			String url = rparam.getAttributeValue("combo");

			// Editable combos (the default unless editable="false") use a suggest model and a
			// delay of at least 1000 ms; a non-editable combo joins runnables only when its delay
			// is positive.
			int reload_delay = StringHelper.parseInt(rparam.getAttributeValue("delay"), -1);

			JComboBox cb;
			if (!"false".equalsIgnoreCase(rparam.getAttributeValue("editable"))) {
				if (reload_delay <= 0)
					reload_delay = 1000;
				cb = new JSuggestedComboBox(new SQLComboboxEditableModel(rparams.getModule(), idd, url, reload_delay));
			} else {
				SQLComboboxReloadModel cbm = new SQLComboboxReloadModel(rparams.getModule(), idd, url, reload_delay);
				if (reload_delay > 0)
					runnables.add(cbm);
				cb = new JComboBox(cbm);
			}
			cb.addActionListener(this);
			// The prototype display value sets the combo width to "size" characters, default 16,
			// of the wide letter H.
			char[] predisplayed = new char[StringHelper.parseInt(rparam.getAttributeValue("size"), 16)];
			Arrays.fill(predisplayed, 'H');
			cb.setPrototypeDisplayValue(new String(predisplayed));
			xpp = cb;
			if (help != null)
				xpp.setToolTipText(help);
			// Captures the selection present after the model is built, so reset can restore it.
			xpp.putClientProperty("INITIAL_VALUE", cb.getSelectedItem());
			return xpp;

		}

		if (type.equalsIgnoreCase("string")) {

			final JTextField tf;
			// Text fields default to 8 columns; def may be null, which leaves the field empty.
			xpp = tf = new JTextField(def, StringHelper.parseInt(rparam.getAttributeValue("size"), 8));
			xpp.putClientProperty("INITIAL_VALUE", def);
			
			String regex = rparam.getAttributeValue("regex");
			boolean required = "true".equalsIgnoreCase(rparam.getAttributeValue("required"));
			// The verifier objects are not kept here; getRequestParams later reads whatever
			// InputVerifier the field holds and refuses the request if it fails.
			if (regex != null) {
				new RegexInputVerifier(tf, regex, required);
			} else if (required) {
				new RequiredInputVerifier(tf);
			}

			if (help != null)
				xpp.setToolTipText(help);
			
			// A calculated field is read-only and recomputed on each timer tick with this report
			// as the variable set, so the expression can use other params by name. A failed
			// evaluation prints its trace and clears the field, and setText is skipped when the
			// text is unchanged.
			String calculate = rparam.getAttributeValue("calculate");
			if (calculate != null) {
				tf.setEditable(false);
				final Expression e = Parser.parse(calculate);
				this.runnables.add(new Runnable() {
					public void run() {
						String newOne = null;
						try {
							newOne = e.evaluateToString(Reporting.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (newOne == null)
							newOne = "";
						String oldOne = tf.getText();
						if (!oldOne.equals(newOne)) {
							tf.setText(newOne);
						}
					}
				});
			}

		} else
			
		if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("short") || type.equalsIgnoreCase("byte")) {
			
			// Spinner bounds start at the range of the named Java type, and min and max attributes
			// can only narrow them: for type "byte" with max="500", max stays 127.
			int rmin, rmax;
			if (type.equalsIgnoreCase("short")) {
				rmin = Short.MIN_VALUE;
				rmax = Short.MAX_VALUE;
			} else if (type.equalsIgnoreCase("byte")) {
				rmin = Byte.MIN_VALUE;
				rmax = Byte.MAX_VALUE;
			} else {
				rmin = Integer.MIN_VALUE;
				rmax = Integer.MAX_VALUE;
			}
			
			int min = Math.max(rmin, StringHelper.parseInt(rparam.getAttributeValue("min"), rmin));
			int max = Math.min(rmax, StringHelper.parseInt(rparam.getAttributeValue("max"), rmax));

			// An absent or unparsable default falls back to the minimum.
			int value = StringHelper.parseInt(def, min);
			xpp = new JIntegerSpinner(min, max, value);
			xpp.putClientProperty("INITIAL_VALUE", value);
			
			((JIntegerSpinner) xpp).setStepSize(StringHelper.parseInt(rparam.getAttributeValue("step"), 1));

			if (help != null)
				xpp.setToolTipText(help);

		} else

		if (type.equalsIgnoreCase("double") || type.equalsIgnoreCase("float")) {
			
			// Float and double ranges are symmetric around zero; min and max attributes narrow
			// them the same way as for integers, and the default falls back to min.
			double rmin, rmax;
			if (type.equalsIgnoreCase("float")) {
				rmin = -Float.MAX_VALUE;
				rmax = Float.MAX_VALUE;
			} else if (type.equalsIgnoreCase("double")) {
				rmin = -Double.MAX_VALUE;
				rmax = Double.MAX_VALUE;
			} else {
				rmin = Integer.MIN_VALUE;
				rmax = Integer.MAX_VALUE;
			}
			
			double min = Math.max(rmin, StringHelper.parseDouble(rparam.getAttributeValue("min"), rmin));
			double max = Math.min(rmax, StringHelper.parseDouble(rparam.getAttributeValue("max"), rmax));
			double value = StringHelper.parseDouble(def, min);

			xpp = new JDoubleSpinner(min, max, value);
			xpp.putClientProperty("INITIAL_VALUE", value);
			((JDoubleSpinner) xpp).setStepSize(StringHelper.parseDouble(rparam.getAttributeValue("step"), 1d));

			if (help != null)
				xpp.setToolTipText(help);

		} else if (type.equalsIgnoreCase("boolean")) {

			// The default must be exactly "true" here, case-sensitive, unlike the other flags
			// which ignore case.
			boolean b = "true".equals(def);
			xpp = new JCheckBox(rparam.getAttributeValue("label"), b);
			xpp.putClientProperty("INITIAL_VALUE", b);
			if (help != null)
				xpp.setToolTipText(help);

		} else if (type.equalsIgnoreCase("timestamp") || type.equalsIgnoreCase("date") || type.equalsIgnoreCase("time")) {

			// An explicit "format" wins; otherwise the locale formats match the date, time and
			// timestamp renderers. min and max must parse with this format or the whole report
			// fails to build.
			String format = rparam.getAttributeValue("format");
			SimpleDateFormat sdf = null;
			if (format != null)
				sdf = new SimpleDateFormat(format);
			else if (type.equalsIgnoreCase("timestamp"))
				sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
			else if (type.equalsIgnoreCase("time"))
				sdf = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM);
			else
				sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);

			java.util.Date min = null;
			String sz = rparam.getAttributeValue("min");
			if (sz != null)
				min = sdf.parse(sz);
			
			java.util.Date max = null;
			sz = rparam.getAttributeValue("max");
			if (sz != null)
				max = sdf.parse(sz);

			// A default that does not parse as a date is read as an expression with now, day and
			// hour in milliseconds; a value of one day before now yields the current time minus
			// 86400000.
			java.util.Date value = null;
			if (def != null) {
				try {
					value = sdf.parse(def);
				} catch (ParseException pe) {
					// la valeur par défaut peut être une expression (now, day, hour).
					Expression ea = Parser.parse(def);
					long millis = new Double(ea.evaluateToDouble(new VariableSet() {

						public Object function(String name, Object[] params) throws NoSuchMethodException {
							return VariableMap.defaultFunction(name, params);
						}

						public Object get(String name) throws NoSuchFieldException {
							if (name.equalsIgnoreCase("now"))
								return new Long(System.currentTimeMillis());
							if (name.equalsIgnoreCase("day"))
								return new Long(24 * 3600 * 1000);
							if (name.equalsIgnoreCase("hour"))
								return new Long(3600 * 1000);
							throw new NoSuchFieldException(name);
						}

					})).longValue();
					if (type.equals("date")) {
						// For dates the computed moment is cut to local midnight, so a default of
						// now shows today's date with no time part.
						Calendar cx = Calendar.getInstance();
						cx.setTime(new java.sql.Date(millis));
						if (type.equals("date")) {
							cx.set(Calendar.HOUR_OF_DAY, 0);
							cx.set(Calendar.MINUTE, 0);
							cx.set(Calendar.SECOND, 0);
							cx.set(Calendar.MILLISECOND, 0);
						}
						value = cx.getTime();
					}
				}
			}

			// The timestamp flag is true only for the timestamp type; value, min and max may each
			// be null.
			JDateField dateField = new JDateField(value, min, max, sdf, type.equalsIgnoreCase("timestamp"), true);
			xpp = dateField;
			xpp.putClientProperty("INITIAL_VALUE", value);

			if (help != null)
				xpp.setToolTipText(help);
			
			// A required date field gets a verifier, so an empty date blocks the request in
			// getRequestParams.
			if ("true".equalsIgnoreCase(rparam.getAttributeValue("required"))) {
				new RequiredInputVerifier(dateField);
			}

		} else

		if (type.equalsIgnoreCase("other") && "Options".equalsIgnoreCase(rparam.getAttributeValue("class"))) {
			xpp= new Options(rparams.getModule(), idd, rparam);
		} else 
			
		if (type.equalsIgnoreCase("submit")) {
			JButton jb = new JButton(rparam.getAttributeValue("name"));
			if (help != null)
				jb.setToolTipText(help);
			jb.addActionListener(this);
			xpp = jb;
		} else 
			
		if (type.equalsIgnoreCase("reset")) {
			JButton jb = new JButton(rparam.getAttributeValue("name"));
			jb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					reset();
				}
			});
			xpp = jb;
		} else  
			
			throw new IllegalArgumentException("invalid type " + type);
		
		return xpp;
	}

	/**
	 * Maps td content to components: text becomes a right-aligned label, a param element becomes a
	 * registered input, formatting tags become an HTML label of the serialized element, and any
	 * other element throws.
	 */
	private JComponent loadComponent(Object xpp) throws Exception {

		if (xpp instanceof Text) {
			return new JLabel(((Text) xpp).getText(), SwingConstants.RIGHT);
		} else if (xpp instanceof Element) {
			Element rpp = (Element) xpp;
			String name = rpp.getName();
			if (name.equals("param")) {
				String alias = rpp.getAttributeValue("name");
				if (alias == null)
					throw new IllegalArgumentException("no name for " + name);
				// The param is built before the duplicate check, so a repeated name still throws,
				// only after its component exists.
				JComponent cxpp = loadParam(rpp);
				if (components.containsKey(alias))
					throw new IllegalArgumentException("duplicate param " + alias);
				// Hidden params stay in components and are still sent with every request.
				if ("true".equalsIgnoreCase(rpp.getAttributeValue("hidden"))) {
					cxpp.setVisible(false);
				}
				// The name is the request key and the value getRequestParams returns when
				// verification fails.
				cxpp.setName(alias);
				components.put(alias, cxpp);
				
				return cxpp;
			} else if (name.equalsIgnoreCase("i") || name.equalsIgnoreCase("em") || name.equalsIgnoreCase("b") || name.equalsIgnoreCase("strong") || name.equalsIgnoreCase("u") || name.equalsIgnoreCase("font")
					|| name.equalsIgnoreCase("sub") || name.equalsIgnoreCase("sup")) {
				return new JLabel("<html>" + (new XMLOutputter()).outputString(rpp) + "</html>");
			} else
				throw new IllegalArgumentException("invalid element " + name);
		} else {
			return null;
		}
	}

	
	/**
	 * Integral values are formatted as longs and other numbers as doubles with at most four
	 * fraction digits; a non-number reaches the default renderer as null and shows blank.
	 */
	static final class NumberRenderer extends DefaultTableCellRenderer {
		
		private final DecimalFormat format;

		NumberRenderer() {
			this.format = new DecimalFormat();
			StringHelper.setSimpleFormat(this.format);
			this.format.setMaximumFractionDigits(4);
			this.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			String s = null;
			if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
				// The DecimalFormat is shared through a static renderer and is not thread-safe, so
				// formatting is synchronized.
				synchronized (this.format) {
					s = this.format.format(((Number) value).longValue());
				}
			} else if (value instanceof Number) {
				synchronized (this.format) {
					s = this.format.format(((Number) value).doubleValue());
				}
			}
			return super.getTableCellRendererComponent(table, s, isSelected, hasFocus, row, column);
		}
		
	}
	
	/**
	 * Date columns hold Long millisecond values (see Column.getValueAt), so a Long is turned into
	 * a Date before formatting; anything else shows blank.
	 */
	static final class DateTableCellRenderer extends DefaultTableCellRenderer {
		
		private final DateFormat format;
		
		DateTableCellRenderer(DateFormat format) {
			this.format = format;
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			java.util.Date date = null;
			if (value instanceof Long) {
				date = new java.util.Date(((Long) value).longValue());
			} else if (value instanceof java.util.Date) {
				date = (java.util.Date) value;
			}
			String s;
			if (date != null) {
				synchronized (format) {
					s = this.format.format(date);
				}
			} else {
				s = null;
			}
			return super.getTableCellRendererComponent(table, s, isSelected, hasFocus, row, column);
		}
		
	}
	
	
	/**
	 * Stops the timer and calls reset(null), which saves the current column layout and drops all
	 * rows.
	 */
	protected void forget() {
		this.timer.stop();
		this.model.reset(null);
	}
	
	/**
	 * Export becomes available as soon as the table component is shown.
	 */
	protected JComponent getComponent() {
		this.rparams.setEnabled("EXPORT", true);
		return this.component;
	}

	/**
	 * A new scroll pane wraps the same search panel on each call.
	 */
	protected JComponent getSearchComponent() {
		if (pSearch == null) {
			return null;
		} else {
			return new JScrollPane(pSearch);
		}
	}
	
	/**
	 * A fresh handler per request, so a stopped or failed load leaves no state behind for the next
	 * one.
	 */
	protected AbstractReporting.Handler getHandler() {
		return new SQLHandler();
	}

	protected Icon getIcon() {
		return ToolkitHelper.getIcon("images/16x16/database_table.png");
	}

	
	/**
	 * Restores each input from INITIAL_VALUE by exact class, so only combos match subclasses; a
	 * failure on one input is printed and the others are still reset before the report reloads.
	 */
	private void reset() {
		for (JComponent xpp: components.values()) {
			try {
				Class<?> clss = xpp.getClass();
				Object value = xpp.getClientProperty("INITIAL_VALUE");
				if (clss == JTextField.class) {
					((JTextField) xpp).setText((String) value);
				} else if (clss == JIntegerSpinner.class) {
					((JIntegerSpinner) xpp).setValue(value);
				} else if (clss == JDoubleSpinner.class) {
					((JDoubleSpinner) xpp).setValue(value);
				} else if (clss == JCheckBox.class) {
					((JCheckBox) xpp).setSelected(((Boolean) value).booleanValue());
				} else if (clss == JDateField.class) {
					((JDateField) xpp).setDate((java.util.Date) value);
				} else if (JComboBox.class.isAssignableFrom(clss)) {
					((JComboBox) xpp).setSelectedItem(value);
				} else if (clss == Options.class) {
					((Options) xpp).reset();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		rparams.reload(true);
	}
	
	
	// ----------------------------------------------------------------------------------------------------
	//
	// getRequestParam.
	//
	// ----------------------------------------------------------------------------------------------------

	protected String getRequestParams(Map<String, String> params) {
		
		// The timer starts on the first request, so runnables only run once a load has been asked
		// for.
		if (!this.runnables.isEmpty() && !this.timer.isRunning())
			this.timer.start();
		
		for (JComponent xpp: this.components.values()) {

			Class<?> clss = xpp.getClass();
			
			InputVerifier verifier = xpp.getInputVerifier();
			if (verifier != null) {
				if (!verifier.verify(xpp))
					return xpp.getName();
			}
				
			String sle = null;

			if (clss == JTextField.class) {
				sle = ((JTextField) xpp).getText();
			} else if (clss == JIntegerSpinner.class) {
				Integer oi = (Integer) ((JIntegerSpinner) xpp).getValue();
				if (oi != null)
					sle = String.valueOf(oi);
			} else if (clss == JDoubleSpinner.class) {
				Double od = (Double) ((JDoubleSpinner) xpp).getValue();
				if (od != null)
					sle = String.valueOf(od);
			} else if (clss == JCheckBox.class) {
				sle = String.valueOf(((JCheckBox) xpp).isSelected());
			} else if (clss == JDateField.class) {
				java.util.Date date = ((JDateField) xpp).getDate();
				if (date != null)
					sle = String.valueOf(date.getTime());
			} else if (JComboBox.class.isAssignableFrom(clss)) {
				Object o = ((JComboBox) xpp).getSelectedItem();
				if (o instanceof Code)
					sle = ((Code) o).id;
			} else if (clss == Options.class) {
				sle = ((Options) xpp).getValue();
			}

			if (sle != null && !params.containsKey(xpp.getName()))
				params.put(xpp.getName(), sle);

		}

		return null;

	}
	
	/**
	 * The status shown is the number of loaded rows.
	 */
	protected String getStatus() {
		return String.valueOf(this.model.getRowCount());
	}

	// ----------------------------------------------------------------------------------------------------
	//
	// FooterModel.
	//
	// ----------------------------------------------------------------------------------------------------

	private final class FooterModel implements TableFooterModel {
		
		/**
		 * Cloned so the footer keeps its own detached copy of the footer description.
		 */
		private final Element element;
		/**
		 * Model indices of columns that got an aggregate in tableStructureChanged; recalc walks
		 * only these.
		 */
		private final ListInt columns = new ListInt();
		
		FooterModel(Element rem) {
			this.element = (Element) rem.clone();
		}
		
		/**
		 * The footer cell takes the class of its computed value, so a Double or Date footer uses
		 * the number or date renderer; otherwise it renders as text.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			Column column = model.getColumn(columnIndex);
			if (column != null && column.footerName != null && column.footerType > 0 && column.footerValue != null) {
				return column.footerValue.getClass();
			}
			return String.class;
		}
		
		/**
		 * A single space, not an empty string, for columns without an aggregate.
		 */
		public String getColumnName(int columnIndex) {
			Column column = model.getColumn(columnIndex);
			if (column != null && column.footerName != null && column.footerType > 0) {
				return column.footerName;
			}
			return " ";
		}
		
		public int getRowCount() {
			return 1;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			if (rowIndex != 0) {
				return null;
			}
			Column column = model.getColumn(columnIndex);
			if (column != null && column.footerName != null && column.footerType > 0) {
				return column.footerValue;
			}
			return null;
		}
		
		/**
		 * Recomputes each listed column from the raw cell strings: unparsable or null cells count
		 * as 0 for a sum, are skipped for an average, and never win a min or max. A null
		 * footerValue means no result.
		 */
		private void recalc() {

			int rowCount = table.getRowCount();

			for (IntIterator it = this.columns.iterator(); it.hasNext(); ) {
				
				int columnIndex = it.next();
				Column column = model.getColumn(columnIndex);
				if (column != null && column.footerType > 0) {
					column.footerValue = null;
					switch(column.footerType) {
						// Counts non-null cells only; cells sent as empty with n="1" are null, so
						// SQL nulls are not counted.
						case FOOTER_COUNT: {
							int v = 0;
							for (int row = 0; row < rowCount; row++) {
								if (model.getDataAt(row, columnIndex) != null) {
									v++;
								}
							}
							column.footerValue = new Integer(v);
							break;
						}
						// Cells "2", "x" and "3.5" give 2 + 0 + 3.5 = 5.5.
						case FOOTER_SUM: {
							double v = 0;
							for (int row = 0; row < rowCount; row++) {
								v += StringHelper.parseDouble(model.getDataAt(row, columnIndex), 0d);
							}
							column.footerValue = new Double(v);
							break;
						}
						// Cells "2", "x" and "4" give (2 + 4) / 2 = 3.0; a column with no numeric
						// cell keeps footerValue null.
						case FOOTER_AVERAGE: {
							double v = 0;
							int count = 0;
							for (int row = 0; row < rowCount; row++) {
								double nv = StringHelper.parseDouble(model.getDataAt(row, columnIndex), Double.NaN);
								if (!Double.isNaN(nv)) {
									v += nv;
									count++;
								}
							}
							if (count != 0) {
								column.footerValue = new Double(v / count);
							}
							break;
						}
						// Numbers, dates and booleans are compared as parsed doubles of their raw
						// text, which for dates is milliseconds; strings use the word comparator,
						// and other column classes get no value.
						case FOOTER_MAX: {
							if (Number.class.isAssignableFrom(column.getColumnClass()) || java.util.Date.class.isAssignableFrom(column.getColumnClass()) || column.getColumnClass() == Boolean.class) {
								double v = -MAX_DOUBLE;
								for (int row = 0; row < rowCount; row++) {
									double nv = StringHelper.parseDouble(model.getDataAt(row, columnIndex), -MAX_DOUBLE);
									if (nv > v) {
										v = nv;
									}
								}
								if (v > -MAX_DOUBLE) {
									column.footerValue = new Double(v);
								}
							} else if (column.getColumnClass() == String.class) {
								String v = null;
								for (int row = 0; row < rowCount; row++) {
									String nv = model.getDataAt(row, columnIndex);
									if (nv != null && (v == null || Helper.APLHABETICAL_OR_NUMERIC_WORD_COMPARATOR.compare(v, nv) < 0)) {
										v = nv;
									}
								}
								column.footerValue = v;
							}
							break;
						}
						// Mirror of the maximum with the sentinel on the high side, so a column
						// where nothing parses keeps a null footer.
						case FOOTER_MIN: {
							if (Number.class.isAssignableFrom(column.getColumnClass()) || java.util.Date.class.isAssignableFrom(column.getColumnClass()) || column.getColumnClass() == Boolean.class) {
								double v = MAX_DOUBLE;
								for (int row = 0; row < rowCount; row++) {
									double nv = StringHelper.parseDouble(model.getDataAt(row, columnIndex), MAX_DOUBLE);
									if (nv < v) {
										v = nv;
									}
								}
								if (v < MAX_DOUBLE) {
									column.footerValue = new Double(v);
								}
							} else if (column.getColumnClass() == String.class) {
								String v = null;
								for (int row = 0; row < rowCount; row++) {
									String nv = model.getDataAt(row, columnIndex);
									if (nv != null && (v == null || Helper.APLHABETICAL_OR_NUMERIC_WORD_COMPARATOR.compare(v, nv) > 0)) {
										v = nv;
									}
								}
								column.footerValue = v;
							}
							break;
						}
						// Counts distinct raw strings, ignoring nulls; "a", "a" and "b" give 2.
						case FOOTER_COUNT_DISTINCT: {
							Set<String> set = new HashSet<String>();
							for (int row = 0; row < rowCount; row++) {
								String nv = model.getDataAt(row, columnIndex);
								if (nv != null) {
									set.add(nv);
								}
							}
							column.footerValue = set.size();
							break;
						}
					}
					// A numeric result on a date column becomes a Date again, so the average of
					// two timestamps shows as their midpoint.
					if (column.footerValue instanceof Double && java.util.Date.class.isAssignableFrom(column.getColumnClass())) {
						column.footerValue = new java.util.Date(((Double) column.footerValue).longValue());
					}
				}
				
			}


		}
		
		/**
		 * Called on every data change, which includes each reset and each batch of rows added.
		 */
		public void tableDataChanged() {
			recalc();
		}
		
		/**
		 * Each footer "column" element needs both name and value or is skipped, and the label
		 * defaults to the value. A name with no matching result column is skipped because
		 * getColumn(-1) is null; an unknown value name gives footerType -1 and hides that footer.
		 */
		public void tableStructureChanged() {

			List children = this.element.getChildren("column");
			for (Iterator it = children.iterator(); it.hasNext(); ) {

				Element column = (Element) it.next(); 
				
				String name = column.getAttributeValue("name");
				if (name == null)
					continue;

				String value = column.getAttributeValue("value");
				if (value == null)
					continue;
				
				String label = column.getAttributeValue("label");
				if (label == null)
					label = value;

				int idx = model.findColumn(name);
				
				Column c = model.getColumn(idx);
				if (c == null)
					continue;
				
				c.footerName = label;
				if (value.equalsIgnoreCase("count")) {
					c.footerType = FOOTER_COUNT;
				} else if (value.equalsIgnoreCase("sum")) {
					c.footerType = FOOTER_SUM;
				} else if (value.equalsIgnoreCase("average")) {
					c.footerType = FOOTER_AVERAGE;
				} else if (value.equalsIgnoreCase("min")) {
					c.footerType = FOOTER_MIN;
				} else if (value.equalsIgnoreCase("max")) {
					c.footerType = FOOTER_MAX;
				} else if (value.equalsIgnoreCase("count_distinct")) {
					c.footerType = FOOTER_COUNT_DISTINCT;
				} else {
					c.footerType = -1;
				}
				c.footerValue = null;

				this.columns.add(idx);
			
			}
			
			tableDataChanged();
			
		}
		
	}

	
	// ----------------------------------------------------------------------------------------------------
	//
	// CLASS Column.
	//
	// ----------------------------------------------------------------------------------------------------

	private final class Column {
		
		/**
		 * Display name, index, SQL type and class are fixed when the metadata is read; equals
		 * compares only index, type and name.
		 */
		final String name;
		final int index;
		final int type;
		final Class<?> columnClass;
		final int width;
		
		/**
		 * Set by FooterModel and read by its getters; they stay on this Column until the column
		 * set changes.
		 */
		String footerName;
		int footerType = -1;
		Object footerValue;

		Class<?> getColumnClass() {
			return this.columnClass;
		}
		
		String getColumnName() {
			return this.name;
		}

		/**
		 * Used by TableModel.reset to decide whether new metadata changes the structure; width and
		 * class do not take part.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof Column))
				return false;
			Column other = (Column) o;
			return this.index == other.index && this.type == other.type && this.name.equals(other.name);
		}
		
		/**
		 * The label falls back to the ID attribute and then to "C" plus the 1-based position, so
		 * an unnamed third column is "C3".
		 */
		Column(Element rceo, int idx) {
			
			this.index = idx;
			
			String label = rceo.getAttributeValue("label");
			if (label == null || label.trim().length() == 0) {
				label = rceo.getAttributeValue("ID");
				if (label == null || label.trim().length() == 0)
					label = "C" + (idx + 1);
			}
			this.name = label;

			// A missing or non-numeric "type" attribute throws NumberFormatException and aborts
			// the metadata load.
			int type = Integer.parseInt(rceo.getAttributeValue("type"));

			// cf. javadoc java.sql.Types.
			int width;
			Class<?> columnClass;
			// Maps java.sql.Types codes to the class used for rendering and sorting and to a
			// default pixel width.
			switch(type) {
				case Types.VARCHAR: case Types.CHAR: {
					columnClass = String.class;
					width = 200;
					break;
				}
				case Types.TINYINT: {
					columnClass = Byte.class;
					width = 60;
					break;
				}
				case Types.SMALLINT: {
					columnClass = Short.class;
					width = 60;
					break;
				}
				case Types.DECIMAL: {
					columnClass = BigDecimal.class;
					width = 120;
					break;
				}
				case Types.INTEGER: {
					columnClass = Integer.class;
					width = 80;
					break;
				}
				case Types.BIGINT: {
					columnClass = Long.class;
					width = 120;
					break;
				}
				case Types.DOUBLE: case Types.NUMERIC: {
					columnClass = Double.class;
					width = 120;
					break;
				}
				case Types.REAL: case Types.FLOAT: {
					columnClass = Float.class;
					width = 120;
					break;
				}
				case Types.BOOLEAN: {
					columnClass = Boolean.class;
					width = 40;
					break;
				}
				case Types.DATE: {
					columnClass = java.sql.Date.class;
					width = 200;
					break;
				}
				case Types.TIME: {
					columnClass = java.sql.Time.class;
					width = 200;
					break;
				}
				case Types.TIMESTAMP: {
					columnClass = java.sql.Timestamp.class;
					width = 200;
					break;
				}
				// Unknown types are printed to stderr and treated as VARCHAR, so getValueAt
				// returns their text unchanged.
				default : {
					System.err.println("invalid type " + type);
					columnClass = String.class;
					type = Types.VARCHAR;
					width = 40;
					break;
				}
			}

			// A size of 1 to 63 can only narrow the column: size 10 with a 12-point font gives 10
			// * 3 * 12 / 4 = 90, so min(200, 90) = 90.
			int nsize = StringHelper.parseInt(rceo.getAttributeValue("size"), -1);
			if (nsize > 0 && nsize < 64) {
				int nwidth = nsize * 3 * table.getFont().getSize() / 4;
				width = Math.min(width, nwidth);
			}

			this.type = type;
			this.width = width;
			this.columnClass = columnClass;

		}

		/**
		 * Converts a raw cell string to the column's class; only doubles and floats accept a comma
		 * as decimal mark ("3,5" gives 3.5). Dates stay Long milliseconds for the renderers and
		 * export, a boolean is true only for "1", and bad numeric text throws
		 * NumberFormatException.
		 */
		private Object getValueAt(String cc) {

			if (cc == null)
				return null;
			
			switch (this.type) {

			case Types.INTEGER:
				return Integer.valueOf(cc);

			case Types.TINYINT:
				return Byte.valueOf(cc);

			case Types.SMALLINT:
				return Short.valueOf(cc);

			case Types.DOUBLE:
			case Types.NUMERIC:
				return Double.valueOf(cc.replace(',', '.'));

			case Types.FLOAT:
			case Types.REAL:
				return Float.valueOf(cc.replace(',', '.'));

			case Types.DECIMAL:
				return new BigDecimal(cc);

			case Types.BIGINT:
				return Long.valueOf(cc);

			case Types.VARCHAR:
			case Types.CHAR:
				return cc;

			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return Long.valueOf(cc);

			case Types.BOOLEAN:
				return "1".equals(cc);

			default:
				return "?";

			}

		}

	}
	
	
	// ----------------------------------------------------------------------------------------------------
	//
	// CLASS TableModel.
	//
	// ----------------------------------------------------------------------------------------------------
	
	private final class TableModel extends SimpleSortingTableModel {
		
		/**
		 * The raw string cells, one array per row sized to getColumnCount at insertion; null marks
		 * an SQL null.
		 */
		private final ArrayList<Column> columns = new ArrayList<Column>();
		private final ArrayList<String[]> data = new ArrayList<String[]>();
		
		public TableModel(JTable table) {
			super(table);
			// At construction there are no columns yet, so this only clears rows and fires a data
			// change.
			reset(null);
		}
		
		/**
		 * Always drops the rows. A null head saves the current column layout; a non-null head
		 * replaces the columns only if they differ, which rebuilds the table's column model.
		 */
		@SuppressWarnings("unchecked")
		void reset(Element head) {
			
			this.data.clear();
			
			try {
				
				if (head == null) {
					
					// mémorise l'ordre et la largeur des colonnes.
					TableColumnModel cm = table.getColumnModel();
					
					// The layout is saved only when the view shows exactly these columns, so the
					// placeholder column is never stored.
					if (this.columns.size() > 0 && cm.getColumnCount() == this.columns.size()) {
						
						Properties properties = Client.loadProperties();
						
						// Stored per report as "modelIndex:width;" per view position;
						// "2:150;0:80;1:200;" means view position 0 shows model column 2 at 150
						// pixels.
						String key = "reporting.columns." + Reporting.this.idd + "/" + Reporting.this.id;
						StringBuilder sb = new StringBuilder(128);
						
						for (int col = 0, cols = cm.getColumnCount(); col < cols; col++) {
							sb.append(table.convertColumnIndexToModel(col)).append(':').append(cm.getColumn(col).getPreferredWidth()).append(';');
						}
						
						properties.setProperty(key, sb.toString());
						
						Client.saveProperties();
						
					}
					
				} else {
				
					ArrayList<Column> cols = new ArrayList<Column>();
					for (Iterator it = head.getChildren("column").iterator(); it.hasNext(); ) {
						cols.add(new Column((Element) it.next(), cols.size()));
					}
					// Identical metadata keeps the current columns, so a reload does not reset
					// widths or order the user set in this session.
					if (cols.size() != this.columns.size() || !this.columns.equals(cols)) {
						
						this.columns.clear();
						this.columns.addAll(cols);
						fireTableStructureChanged();
						
						if (first) {
							
							first = false;
							
							TableColumnModel cm = table.getColumnModel();
							
							String s = Client.loadProperties().getProperty("reporting.columns." + Reporting.this.idd + "/" + Reporting.this.id);
							// The saved layout is used only when its entry count equals the column
							// count. For "2:150;0:80;1:200;": v=0 moves view 2 to 0, giving model
							// order 2,0,1; v=1 finds model 0 already at view 1; v=2 finds model 1
							// at view 2.
							if (s != null && Tokenizer.count(s, ';') == getColumnCount()) {

								int v = 0;
								for (Tokenizer st = new Tokenizer(s, ';'); st.hasMoreTokens(); v++) {
									String tok = st.next();
									int idx = tok.indexOf(':');
									int from = Integer.parseInt(tok.substring(0, idx));
									int to = table.convertColumnIndexToView(from);
									if (to != v) {
										table.moveColumn(to, v);
									}
									int width = Integer.parseInt(tok.substring(idx + 1));
									cm.getColumn(v).setPreferredWidth(width);
								}
							
							} else {
								// Without a usable saved layout each column gets its default width
								// from Column.
								for (int col = 0, columnCount = getColumnCount(); col < columnCount; col++) {
									Column c = getColumn(col);
									if (c != null) { 
										cm.getColumn(col).setPreferredWidth(c.width);
									}
								}
							}
							
						}
						
					}
				
				}
				
			} finally {
				// Fires even when reading the layout or metadata throws, so the table and footer
				// never keep showing cleared rows.
				fireTableDataChanged();
			}
			
		}
		
		/**
		 * Returns null for any index out of range, including the -1 that findColumn gives for an
		 * unknown name, which callers rely on.
		 */
		private Column getColumn(int columnIndex) {
			if (columnIndex < 0 || columnIndex >= this.columns.size()) {
				return null;
			} else {
				return this.columns.get(columnIndex);
			}
		}

		public Class<?> getColumnClass(int columnIndex) {
			Column column = getColumn(columnIndex);
			if (column == null)
				return String.class;
			else
				return column.getColumnClass();
		}

		public String getColumnName(int columnIndex) {
			Column column = getColumn(columnIndex);
			// Placeholder header shown before any metadata has arrived.
			if (column == null)
				return "loading...";
			else
				return column.getColumnName();
		}

		/**
		 * Exchanges two stored rows in place; getValueAt and getDataAt read this same list, so
		 * both see the new order.
		 */
		protected void swap(int i, int j) {
			String[] tmp = this.data.get(i);
			this.data.set(i, this.data.get(j));
			this.data.set(j, tmp);
		}
		
		/**
		 * At least one column so the "loading..." placeholder shows before metadata arrives.
		 */
		public int getColumnCount() {
			return Math.max(1, this.columns.size());
		}

		public int getRowCount() {
			return this.data.size();
		}

		/**
		 * Typed value for the renderers and export; getDataAt below returns the raw string used by
		 * footers, editing and id lookups.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (rowIndex < 0 || rowIndex >= this.data.size())
				return null;
			Column column = getColumn(columnIndex);
			if (column == null)
				return null;
			String[] row = this.data.get(rowIndex);
			if (columnIndex >= row.length)
				return null;
			return column.getValueAt(row[columnIndex]);
		}
		
		String getDataAt(int rowIndex, int columnIndex) {
			if (rowIndex < 0 || rowIndex >= this.data.size())
				return null;
			Column column = getColumn(columnIndex);
			if (column == null)
				return null;
			String[] row = this.data.get(rowIndex);
			if (columnIndex >= row.length)
				return null;
			return row[columnIndex];
		}
		
		/**
		 * Each "r" element's children fill cells by position; extra children beyond the known
		 * columns are dropped. Empty text with n="1" becomes null, while empty text without it
		 * stays "". Rows added before an exception are still announced by the finally block.
		 */
		@SuppressWarnings("unchecked")
		void addAll(ArrayList<Element> coll) {
			int oldSize = this.data.size();
			try {
				int cols = getColumnCount();
				for (int ir = 0, inr = coll.size(); ir < inr; ir++) {
					Element r = coll.get(ir);
	        		int c = 0;
					String[] ds = new String[cols];
					for (Iterator it = r.getChildren().iterator(); it.hasNext(); c++) {
						Element e = (Element) it.next();
						if (getColumn(c) != null) {
							String ccdata = e.getText();
		        			if (ccdata.length() == 0 && "1".equals(e.getAttributeValue("n")))
		        				ccdata = null;
		        			ds[c] = ccdata;
						}
					}
					this.data.add(ds);
				}
			} finally {
				int newSize = this.data.size();
				if (newSize > oldSize) {
					this.fireTableRowsInserted(oldSize, newSize - 1);
				}
			}
		}

	}

	
	// ----------------------------------------------------------------------------------------------------
	//
	// CLASS SQLHandler.
	//
	// ----------------------------------------------------------------------------------------------------

	private final class SQLHandler extends DefaultHandler implements AbstractReporting.Handler {
		
		/**
		 * endElement, stop and update synchronize on the handler, so buffered metadata and rows
		 * pass from the parser to update in one piece; exception keeps the first error only.
		 */
		private Exception exception;
		private Element element;
		private boolean stopped;
		private Element stmeta; 
		private ArrayList<Element> tmp = new ArrayList<Element>();

		public ContentHandler getContentHandler() {
			return this;
		}

		public synchronized void stop(Exception ex) {
			if (this.exception == null) {
				this.exception = ex;
			}
			this.stopped = true;
		}

		/**
		 * Moves pending metadata first so columns exist before rows are added, then the buffered
		 * rows. It returns true while loading goes on and false once stopped; an error is shown
		 * later on the event thread in a scrollable dialog.
		 */
		public synchronized boolean update() {
			if (this.stmeta != null) {
				model.reset(this.stmeta);
				this.stmeta = null;
			}
			if (!this.tmp.isEmpty()) {
				model.addAll(tmp);
				this.tmp.clear();
			}
			if (this.stopped) {
				if (this.exception != null) {
			        this.exception.printStackTrace();
			        final JTextArea jta = new JTextArea(this.exception.toString(), 20, 80);
			        Utils.setFont(jta, AbstractModule.MICRO_FONT);
			        SwingUtilities.invokeLater(new Runnable() {
						public void run() {
			        		JOptionPane.showMessageDialog(Utils.getFirstWindow(table), new JScrollPane(jta), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
			        	}
			        });
				}
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Copies attributes by local name; the element has no namespace.
		 */
		private Element create(String nom, Attributes attrs) {
			Element nouveau = new Element(nom);
			int attrCount = attrs.getLength();
			for (int i = 0; i < attrCount; i++) {
				nouveau.setAttribute(attrs.getLocalName(i), attrs.getValue(i));
			}
			return nouveau;
		}
		
		/**
		 * Only top-level meta, r and error elements start a captured tree; other top-level
		 * elements such as a wrapper are ignored, while everything nested inside a captured
		 * element becomes its child.
		 */
		public void startElement(String uri, String localName, String name, Attributes attrs) throws SAXException {
			if (this.element != null) {
				Element r;
				this.element.addContent(r = create(localName, attrs));
				this.element = r;
			} else if (localName.equals("meta") || localName.equals("r") || localName.equals("error")) {
				this.element = create(localName, attrs);
			}
		}

		public synchronized void endElement(String uri, String localName, String name) throws SAXException {
			if (this.element != null) {
				String consumed = this.element.getName();	
				if (consumed != localName)
					throw new SAXException("invalid tag " + this.element.getName() + "/" + localName);
				// A closing element with no parent ends a captured tree: meta replaces any pending
				// metadata, r is buffered for update, and error throws with its text, which ends
				// the parse.
				Element parent = this.element.getParentElement();
				if (parent == null) {
					if (localName.equals("meta")) {
						this.stmeta = this.element;
					} else if (localName.equals("r")) {
						this.tmp.add(this.element);
					} else if (localName.equals("error")) {
						throw new SAXException(this.element.getText());
					} else {
						throw new SAXException("invalid tag " + localName);
					}
				}
				this.element = parent;
			}
		}

		/**
		 * Text outside a captured element is dropped.
		 */
		public void characters(char ch[], int start, int length) throws SAXException {
			if (this.element != null) {
				this.element.addContent(new String(ch, start, length));
			}
		}

		/**
		 * Marks the end of the result, so the next update flushes what is left and returns false.
		 */
		public void endDocument() throws SAXException {
			this.stopped = true;
		}
		
	}


	// ----------------------------------------------------------------------------------------------------
	//
	// ACTION LISTENER.
	//
	// ----------------------------------------------------------------------------------------------------
	
	public void actionPerformed(ActionEvent e) {
		// Timer ticks run the runnables only while the table is visible; any other component event
		// (Enter in a text field, a combo selection, a submit button) reloads the report.
		if (e.getSource() == this.timer) {
			if (this.runnables.isEmpty() || !this.table.isShowing())
				return;
			for (Iterator it = this.runnables.iterator(); it.hasNext(); ) {
				((Runnable) it.next()).run();
			}
		} else if (e.getSource() instanceof JComponent) {
			rparams.reload(true);
		}
	}

	
	// ----------------------------------------------------------------------------------------------------
	//
	// VariableSet.
	//
	// ----------------------------------------------------------------------------------------------------
	
	public Object function(String name, Object[] params) throws NoSuchMethodException {
		// Expressions get the default function set.
		return VariableMap.defaultFunction(name, params);
	}

	/**
	 * Each variable lookup rebuilds the whole request map, so calculated fields always see current
	 * values. An unknown name, or a verification failure before that name is reached, yields null
	 * rather than an exception.
	 */
	private Map<String, String> localMap = new HashMap<String, String>();
	public Object get(String name) throws NoSuchFieldException {
		this.localMap.clear();
		this.getRequestParams(this.localMap);
		return this.localMap.get(name);
	}

	
	// ----------------------------------------------------------------------------------------------------
	//
	// SQLReportingRowListener.
	//
	// ----------------------------------------------------------------------------------------------------

	public boolean edit(Reporting reporting, Window parent, Map<String, String> hRequest, Map<String, String> hRow) throws Exception {
		// Non-numeric or non-positive ids edit nothing and return false. With mapping 2 and id 15
		// the editor opens 15 + 2 * 16777216 = 33554447.
		int idd = StringHelper.parseInt(hRow.get(this.idColumn), -1);
    	if (idd > 0) {
        		int window_idd = idd + this.mapping * 0x1000000;
    	    	Filter filter = null;
    	    	try {
        			int categoryIDD = getCreateCategory();
        			if (categoryIDD > 0) {
        				ClientXML clientXML = rparams.getParams().clientXML;
                        // The category's FORMS meta lists document aliases separated by ';';
                        // unknown aliases give -1 and are removed, and the editor is filtered to
                        // the rest only if some remain.
                        String category_forms = clientXML.getCategoryMeta(categoryIDD, "FORMS", true);
                        if (category_forms != null) {
                            final SetInt allowed = new SetInt();
                            String[] split = category_forms.split(";");
                            for (String s: split) {
                                allowed.add(clientXML.getDocumentForAlias(s.trim()));
                            }
                            allowed.remove(-1);
                            if (!allowed.isEmpty()) {
                                filter = new Filter<Item>() {
                                        public boolean accept(Item item) {
                                            return allowed.contains(item.id);
                                        }
                                };  
                            }
                        }
        			}
                } catch (Exception ex) {
                	// A failure while building the filter is printed and the editor opens without
                	// one.
                	ex.printStackTrace();
                }
        		if (Editor.edit(parent, rparams.getParams(), null, window_idd, -1, false, true, false, null, false, filter)) {
        			return true;
        		}
    	}
		return false;
	}


	// -----------------------------------------------------------------------------
	//
	// ITEM & SELECTION.
	//
	// -----------------------------------------------------------------------------

	public void valueChanged(ListSelectionEvent e) {
		// Selection sets the command buttons: OPEN and the preview need exactly one row with edit
		// rights and an id column, DELETE_DOC follows allowDelete for any non-empty selection, and
		// DUPLICATE also needs create rights and a single row.
		int[] selectedRows = this.table.getSelectedRows();
		if (selectedRows == null || selectedRows.length == 0) {
			rparams.setEnabled("OPEN", false);
			rparams.setEnabled("DELETE_DOC", false);
			rparams.setEnabled("DUPLICATE", false);
			if (this.previewPanel != null) {
				this.previewPanel.setSelected(-1);
			}
		} else {
			if (this.allowEdit && selectedRows.length == 1 && this.idColumn != null) {
				rparams.setEnabled("OPEN", true);
				int columnIndex = this.model.findColumn(this.idColumn);
				// Only positive ids get the mapping offset; -1 for an unparsable id clears the
				// preview.
				int idd = StringHelper.parseInt(this.model.getDataAt(selectedRows[0], columnIndex), -1);
				if (idd > 0)
					idd += this.mapping * 0x1000000;
				if (this.previewPanel != null) {
					this.previewPanel.setSelected(idd);
				}
			} else {
				rparams.setEnabled("OPEN", false);
				if (this.previewPanel != null) {
					this.previewPanel.setSelected(-1);
				}
			}
			rparams.setEnabled("DELETE_DOC", this.allowDelete);
			rparams.setEnabled("DUPLICATE", this.allowEdit && this.allowCreate && selectedRows.length == 1);
		}
	}


	// ----------------------------------------------------------------------------------------------------
	//
	// Commandes.
	//
	// ----------------------------------------------------------------------------------------------------

	protected boolean executeCommand(String command) throws Exception {

		// Commands are matched by reference, so callers must pass these same string constants;
		// string literals are interned, so a literal with the same text matches.
		if (command == "RELOAD") {
	            rparams.reload(true);
	            return true;
	        }

	        if (command == "NEW_DOC") {
	            // The document is created before editing; if the editor returns false the new
	            // document is destroyed, so no empty document is left.
	            int nidd = rparams.getParams().clientXML.addDocument(I18n.AToms.tr("Nouveau document"), rparams.createDocument(this.createType), this.createCategory);
	            if (Editor.edit(rparams.getWindow(), rparams.getParams(), this.createType, nidd, -1, false, true, false)) {
	            	rparams.reload(true);
	            } else {
					rparams.getParams().clientXML.destroyDocument(nidd);
	            }
	        	
	        	return true;
	        }

	        // Nothing happens on an empty table or a cancelled dialog. A ".csv" suffix is added
	        // when missing, an existing file needs confirmation, and the CSV dialog supplies the
	        // charset and the two characters passed to CSVWriter.
	        if (command == "EXPORT") {

	            int rowCount = this.model.getRowCount();
	            if (rowCount <= 0)
	                return true;

	            File current = AbstractWindow.getCurrentDir("import/export");
	            JFileChooser fc = new JFileChooser(current);
	            fc.setDialogTitle(I18n.AToms.tr("Exporter"));
	            fc.setFileFilter(new ExtensionFileFilter("*.csv", "csv"));

	            if (fc.showSaveDialog(this.table) != JFileChooser.APPROVE_OPTION)
	                return true;

	            File file = fc.getSelectedFile();
	            
	            if (file != null) {

	            	AbstractWindow.setCurrentDir("import/export", fc.getCurrentDirectory().getAbsoluteFile());
	            	
	            	String path = file.getPath();
	            	if (!path.toLowerCase().endsWith(".csv"))
	            		file = new File(path + ".csv");

	            	if (!file.isFile() || JOptionPane.showConfirmDialog(this.table, I18n.AToms.tr("Un fichier existe déjà avec ce nom, remplacer ce fichier ?")) == JOptionPane.YES_OPTION) {

	            		ObjectPair configuration = CSVParametersDialog.getCSVParametersWithCharset(this.table);
	            		if (configuration == null)
	            			return true;
	            		
	            		CSVWriter writer = new CSVWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), (Charset) configuration.o1)), ((char[]) configuration.o2)[0], ((char[]) configuration.o2)[1]);
	            		try {
		            		int columnCount = this.model.getColumnCount();
		            		BitSet isDate = new BitSet(columnCount);
		            		for (int i = 0; i < columnCount; i++) {
		            			writer.putField(this.model.getColumnName(i));
		            			// Date columns are remembered so their Long millisecond values are
		            			// written as formatted text instead of raw numbers.
		            			if (java.util.Date.class.isAssignableFrom(this.model.getColumnClass(i))) {
		            				isDate.set(i);
		            			}
		            		}
		            		writer.newLine();
		            		for (int row = 0; row < rowCount; row++) {
		            			for (int column = 0; column < columnCount; column++) {
		            				Object value = this.model.getValueAt(row, column);
		            				if (value != null && isDate.get(column)) {
		            					if (value instanceof java.util.Date) {
		            						if (value instanceof java.sql.Timestamp)
		            							value = DF3.format((java.sql.Timestamp) value);
		            						else if (value instanceof java.sql.Time)
		            							value = DF2.format((java.sql.Time) value);
		            						else if (value instanceof java.sql.Date)
		            							value = DF1.format((java.sql.Date) value);
		            						else
		            							value = DF3.format((java.util.Date) value);
		            					} else if (value instanceof Long) {
		            						value = DF3.format(new java.util.Date(((Long) value).longValue()));
		            					}
		            				}
		            				writer.putField(value);
		            			}
		            			writer.newLine();
		            		}
	            		} finally {
		            		// Closing in finally releases the file even when writing a row fails.
		            		writer.close(true);
	            		}

	                }
	            	
	            }
	            
	            return true;
	        }
        

	        // The remaining commands need a selection; with none they count as handled and do
	        // nothing.
	        int[] rows = this.table.getSelectedRows();
	        if (rows == null || rows.length == 0) {
	        	return true;
	        }
	        
	        if (command == "OPEN") {
	        	if (rows.length == 1) {
	        		if (edit(rows[0])) { 
	        			rparams.reload(true);
	        		}
	        	}
	            return true;
	        }

	        int columnIndex = this.model.findColumn(this.idColumn);

	        // Copies the selected document's name and content into a new document of
	        // createCategory, opens it, and reloads whether or not the editor saves.
	        if (command == "DUPLICATE") {
	        	if (rows.length == 1) {
	        		int idd = StringHelper.parseInt(this.model.getDataAt(rows[0], columnIndex), -1);
	        		if (idd > 0) {
				        int idd2 = idd + this.mapping * 0x1000000;
				        String docName = rparams.getParams().clientXML.getDocumentName(idd2);
				        Document doc = rparams.getParams().clientXML.getDocument(idd2);
				        int xidd = rparams.getParams().clientXML.addDocument(docName, doc, this.createCategory);
				        rparams.getParams().clientXML.updateDocument(xidd, docName, doc);
				        Editor.edit(rparams.getWindow(), rparams.getParams(), this.createType, xidd, -1, false, true, false);
			            rparams.reload(true);
	        		}
	        	}
	            return true;
	        }

	        // The message picks singular or plural from the row count. Ids are read before the
	        // reload changes the rows, rows with a non-positive id are skipped, and the report
	        // reloads in finally even if a deletion throws.
	        if (command == "DELETE_DOC") {
	        	if (JOptionPane.showConfirmDialog(this.table, 
	        		I18n.AToms.trn("{0} ligne à supprimer.\nVoulez-vous supprimer ces lignes de la base de données ?", 
	        			"{0} lignes à supprimer.\nVoulez-vous supprimer ces lignes de la base de données ?", rows.length, rows.length),
	        		I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
	        		final int[] idds = new int[rows.length];
	        		for (int i = 0; i < rows.length; i++) {
	        			idds[i] = StringHelper.parseInt(this.model.getDataAt(rows[i], columnIndex), -1);
	        		}
	        		try {
		        		rparams.getParams().clientXML.multipleSend(new RunnableClient() {
							public void runClient() throws Exception {
								for (int i = 0; i < idds.length; i++) {
									rparams.getParams().clientXML.setDialogTitle((i + 1) + "/" + idds.length);
				        			if (idds[i] > 0) {
										rparams.getParams().clientXML.deleteDocument(idds[i] + mapping * 0x1000000);
				        			}
								}
							}
		        		});
	        		} finally {
						rparams.reload(true);
	        		}
	        	}
	        	return true;
	        }
	        
	        // False tells the caller this report did not handle the command.
	        return false;

	}


	// -----------------------------------------------------------------------------
	//
	// AbstractItemXML.
	//
	// -----------------------------------------------------------------------------

	private final class SyntheticItemXML extends AbstractItemXML {

		/**
		 * Row index in the model at creation time; getValue reads that row, so a later reload can
		 * point it at a different record.
		 */
		private int row;

		SyntheticItemXML(int row, int idd) {
			super(-1, idd, null, Reporting.this.createType, false, false);
			this.row = row;
		}

		/**
		 * Values come from getValueAt, so date columns yield millisecond strings; an unknown
		 * column or a null cell gives null.
		 */
		public String getValue(String alias) {
			int columnIndex = Reporting.this.model.findColumn(alias);
			if (columnIndex < 0)
				return null;
			Object value = Reporting.this.model.getValueAt(row, columnIndex);
			if (value == null)
				return null;
			return value.toString();
		}

		/**
		 * The type is looked up from the server once and cached in the outer createType, so later
		 * items reuse it; a failed lookup stores "?".
		 */
		public String getType() {
			if (this.type == null) {
				if (Reporting.this.createType == null) {
					try {
						Reporting.this.createType = rparams.getParams().clientXML.getDocumentType(getIDD());
					} catch (Exception e) {
						Reporting.this.createType = "?";
					}
				}
				this.type = Reporting.this.createType;
			}
			return this.type;
		}

		/**
		 * A failed name lookup falls back to type plus the low 24 bits of the id: 0x200000F &
		 * 0xFFFFFF is 15.
		 */
		public String toString() {
			if (this.name == null) {
				try {
					this.name = rparams.getParams().clientXML.getDocumentName(getIDD());
				} catch (Exception e) {
					this.name = this.getType() + " " + (getIDD() & 0xFFFFFF);
				}
			}
			return this.name;
		}
		
	}
	
	/**
	 * Returns null with no id column, a negative mapping, no selection or a missing id column. The
	 * id is ORed with (mapping & 0x7F) << 24: mapping 2 and id 15 give 33554432 | 15 = 33554447,
	 * and an unparsable id stays -1 because -1 has every bit set.
	 */
	public AbstractItemXML[] getSelectedItems() {
		if (this.idColumn == null || this.mapping < 0)
			return null;
		int[] rows = this.table.getSelectedRows();
		if (rows == null || rows.length == 0)
			return null;
		int columnIndex = this.model.findColumn(this.idColumn);
		if (columnIndex < 0)
			return null;
		AbstractItemXML[] items = new AbstractItemXML[rows.length];
		int mapping = (this.mapping & 0x7F) << 24;
		for (int i = 0; i < rows.length; i++) {
			int row = rows[i];
			int idd = StringHelper.parseInt(this.model.getDataAt(row, columnIndex), -1);
			items[i] = new SyntheticItemXML(row, mapping | idd);
		}
		return items;
	}
	
	public boolean getAllowCreate() {
		return this.allowCreate;
	}

	/**
	 * Searches from the last row upward and selects and scrolls to the first match found; ids
	 * compare with the same OR form as getSelectedItems, so a number from there finds its row
	 * again.
	 */
	public AbstractItemXML select(int idd) {
		if (idd > 0 && this.idColumn != null && this.mapping >= 0) {
			int columnIndex = this.model.findColumn(this.idColumn);
			if (columnIndex < 0)
				return null;
			int mapping = (this.mapping & 0x7F) << 24;
			for (int i = this.model.getRowCount() - 1; i >= 0; i--) {
				if (idd == (mapping | StringHelper.parseInt(this.model.getDataAt(i, columnIndex), -1))) {
			    	this.table.getSelectionModel().setSelectionInterval(i, i);
			    	this.table.scrollRectToVisible(this.table.getCellRect(i, 0, true));
			    	return new SyntheticItemXML(i, idd);
				}
			}
		}
		return null;
	}

}
