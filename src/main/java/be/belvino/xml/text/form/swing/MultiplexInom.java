/*
 * Shows a grid of cells, one for each pair of row and column nodes that XPath selects from a JDOM
 * document. Each cell holds a combo box of states and three text fields for begin, end and
 * duration. setContent runs the five XPath expressions and fills four parallel component arrays
 * indexed by row and column, reusing earlier components whose row and column keys match; it
 * rebuilds the table model only when the key layout changed. getContent writes the components back
 * as "row" and "col" elements. The table renderer and editor hand out the cell panels themselves,
 * so the user edits the components directly and the model never stores values.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.awt.Utils;
import be.belvino.ui.player.Link;
import be.belvino.util.Code;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jaxen.JaxenException;
import org.jdom.Element;

/**
 * Multiplexeertabel.
 */
public class MultiplexInom extends JPanel implements SwingItem.LargeText {

	private String DocStaat;
	/**
	 * XPath expressions evaluated against the container's whole document. The row and column
	 * expressions define the grid, and the other three give begin, end and duration values for
	 * each column.
	 */
	private String xpathRow;
	private String xpathCol;
	private String XheureDebut;
	private String XheureFin;
	private String Xduree;
    
	//Beschikbaarheid van de lijn in te vullen
	Object[] modelEtat;
	JComboBox cbEtat;
	Link cell;
	JTextField cellDebut;
	JTextField cellFin;
	JTextField cellDuree;
	/**
	 * Item selected in each newly created combo box. The items themselves come from modelEtat,
	 * which must be filled before a non-empty grid is built, because every new box copies it.
	 */
	Item etatDefault = null;
	/**
	 * The four grids are all sized rows × columns by setContent, and the same [row][col] in each
	 * belongs to one table cell. Each component carries its keys in the "$row" and "$col" client
	 * properties.
	 */
	private JComboBox[][] fields;
	private JTextField [][] fieldsDebut;
	private JTextField [][] fieldsFin;
	private JTextField [][] fieldsDuree;
	/**
	 * Set by setContent when the row or column XPath throws; getContent then returns without
	 * touching the container.
	 */
	private boolean xpathFailed;

    private final Model model = new Model();
    private final JTable table;
    private final JList rowHeader;

    /**
     * The three text fields are templates that find copies for each new cell. The closing
     * setContent call has a null container, so every list is empty and the table starts with no
     * rows, no columns and no combo boxes.
     */
    public MultiplexInom() {
    	cell = new Link();
    	cell.setName("col");
    	cellDebut = new JTextField();
    	cellDebut.setName("begin_uur");
    	cellFin = new JTextField();
    	cellFin.setName("eind_uur");
    	cellDuree = new JTextField();
    	cellDuree.setName("duur");
    	
        table = new JTable(model);
        // Cells hold whole JPanels, so the renderer returns the stored panel as is.
        table.setDefaultRenderer(JPanel.class, new TableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                return (JPanel)value;
            }
        });
        // The editor also returns the live panel, so clicks reach the real combo box and text
        // fields. getCellEditorValue returns null and Model.setValueAt ignores the value, because
        // the edited data stays in the components.
        table.setDefaultEditor(JPanel.class, new TableCellEditor() {
            public Object getCellEditorValue() {
                return null;
            }

            public boolean isCellEditable(EventObject event) {
                return true;
            }

            public boolean shouldSelectCell(EventObject event) {
                return true;
            }

            public boolean stopCellEditing() {
                return true;
            }

            public void cancelCellEditing() {
            }

            public void addCellEditorListener(CellEditorListener listener) {
            }

            public void removeCellEditorListener(CellEditorListener listener) {
            }

            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                return (JPanel)value;
            }
        });
        // Columns keep the fixed width of 160 set in Model.update instead of being stretched to
        // the viewport; wide grids scroll sideways.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        // Row height 110 leaves room for the combo box plus three text lines. The row header
        // copies this height so that header rows line up with table rows.
        table.setRowHeight(110);

        setLayout(new BorderLayout());
        JScrollPane scrollpane = new JScrollPane(table);
        // Row names come from the same Model through HeaderModel and are shown in a fixed
        // 200-pixel column beside the table.
        rowHeader = new JList(new HeaderModel());
        rowHeader.setCellRenderer(new HeaderRenderer());
        rowHeader.setFixedCellWidth(200);
        rowHeader.setFixedCellHeight(table.getRowHeight());
        scrollpane.setRowHeaderView(rowHeader);
        add(scrollpane, BorderLayout.CENTER);
        setContent(null, null, false);
    }

    
    public String getDocStaat() 
	{
		return this.DocStaat;
	}

	public void setDocStaat(String s) 
	{
		this.DocStaat = s;	
	}
	
	public String getXpathCol() {
		return xpathCol;
	}
	public void setXpathCol(String xpathCol) {
		this.xpathCol = xpathCol;
	}

	public String getXheureDebut() {
		return XheureDebut;
	}
	public void setXheureDebut(String heureDebut) {
		XheureDebut = heureDebut;
	}

	public String getXheureFin() {
		return XheureFin;
	}

	public void setXheureFin(String heureFin) {
		XheureFin = heureFin;
	}

	public String getXpathRow() {
		return xpathRow;
	}
	public void setXpathRow(String xpathRow) {
		this.xpathRow = xpathRow;
	}

	public String getXduree() {
		return Xduree;
	}
	public void setXduree(String xduree) {
		Xduree = xduree;
	}

	/**
	 * Evaluates the XPath expressions, rebuilds the component grids and, when the key layout
	 * changed, the table model. manualy decides whether attribute values stored in the container
	 * overwrite the components. A null container gives an empty grid.
	 */
	void setContent(Element container, SwingItem field, boolean manualy) {
        List rows = null;
        List cols = null;
        List Debut = null;
        List Fin = null;
        List Duree = null;
        // Reset on each call so that a failure on an earlier document does not block getContent.
        this.xpathFailed = false;
        if (container != null) {
            try {
                // Only failures of the row and column expressions set xpathFailed; a failed begin,
                // end or duration expression just leaves an empty list.
                rows = JDomHelper.getXPath(this.xpathRow).selectNodes(container.getDocument());
            } catch (JaxenException e) {
                this.xpathFailed = true;
                e.printStackTrace();
            }
            try {
                cols = JDomHelper.getXPath(this.xpathCol).selectNodes(container.getDocument());
                } catch (JaxenException e) {
                    this.xpathFailed = true;
                    e.printStackTrace();
                }
            try {
                Debut = JDomHelper.getXPath(this.XheureDebut).selectNodes(container.getDocument());
            } catch (JaxenException e) {
                e.printStackTrace();
            }
            try {
                Fin = JDomHelper.getXPath(this.XheureFin).selectNodes(container.getDocument());
                } catch (JaxenException e) {
                    e.printStackTrace();
                }
            try {
                Duree = JDomHelper.getXPath(this.Xduree).selectNodes(container.getDocument());
                } catch (JaxenException e) {
                    e.printStackTrace();
                }
        }
        // A list left null, by a null container or a failed expression, becomes empty, so the
        // loops below run zero times.
        if (rows == null) {
            rows = new LinkedList();
        }
        if (cols == null) {
            cols = new LinkedList();
        }
        if (Debut == null) {
            Debut = new LinkedList();
        }
        if (Fin == null) {
            Fin = new LinkedList();
        }
        if (Duree == null) {
            Duree = new LinkedList();
        }
        final int rowCount = rows.size();
        final int colCount = cols.size();
        // The old arrays are kept so that find can return the same component for a row and column
        // key it saw before, which preserves what the user typed.
        final JComboBox[][] oldFields = this.fields;
        this.fields = new JComboBox[rowCount][colCount];

        final JTextField[][] oldFieldsDebut = this.fieldsDebut;
        this.fieldsDebut = new JTextField[rowCount][colCount];

        final JTextField[][] oldFieldsFin = this.fieldsFin;
        this.fieldsFin = new JTextField[rowCount][colCount];

        final JTextField[][] oldFieldsDuree = this.fieldsDuree;
        this.fieldsDuree = new JTextField[rowCount][colCount];

        int row = 0;
        for (Object r: rows) {
            Code rowCode = toCode(r);
            int col = 0;
            // The container child whose id equals the row id holds the stored values for this row;
            // its own children are matched by column id below.
            Element rowElem = JDomHelper.findSonWithAttribute(container, "id", rowCode.id);

            // The begin, end and duration lists restart for each row and advance once per column,
            // so their nth entry belongs to column n of every row.
            final Iterator itDebut = Debut.iterator();
            final Iterator itFin = Fin.iterator();
            final Iterator itDuree = Duree.iterator();
            
            for (Object c : cols) {
                Code colCode = toCode(c);
                // For an entry without an id, the key joins row id, column index and value with
                // commas. For example, row "12", column 0 and value "08:00" give "12,0,08:00", so
                // text fields in different cells get different keys.
                Code DebutCode = toCode(itDebut.next(), rowCode.id + "," + col);
                Code FinCode = toCode(itFin.next(), rowCode.id + "," + col);
                Code DureeCode = toCode(itDuree.next(), rowCode.id + "," + col);
                fields[row][col] = find(oldFields, rowCode, colCode);
                
                fieldsDebut[row][col] = find(oldFieldsDebut, rowCode, DebutCode, cellDebut);
                fieldsFin[row][col] = find(oldFieldsFin, rowCode, FinCode, cellFin);
                fieldsDuree[row][col] = find(oldFieldsDuree, rowCode, DureeCode, cellDuree);
                
                Object value = null;
                Element elem = JDomHelper.findSonWithAttribute(rowElem, "id", colCode.id);
                if (elem != null) {
                	value = elem.getAttributeValue("duur");
                	// Only when manualy is set do the stored attributes overwrite the components.
                	// Otherwise reused components keep their current content, and new text fields
                	// keep the text that find gave them.
                	if (manualy) {
                		// The staat attribute is mapped to the combo item with that id; a missing
                		// or unknown value selects null.
                		fields[row][col].setSelectedItem(getValueCombo(elem.getAttributeValue("staat")));
                		SwingItem.setContent(fieldsDebut[row][col], elem, "begin_uur");
                		SwingItem.setContent(fieldsFin[row][col], elem, "eind_uur");
                		fieldsDuree[row][col].setText(elem.getAttributeValue("duur"));
                	}
                }
                col++;
            }
            row++;
        }

        // Keep the existing components when the grid layout did not change
        boolean rebuild = true;
        // The comparison looks only at the keys, not at component identity. When all keys match,
        // the old arrays are put back, because the table panels hold the old components and
        // getContent must read the components that are on screen.
        if (equalsTo(oldFields) && equalsTo(oldFieldsDebut, fieldsDebut) && equalsTo(oldFieldsFin, fieldsFin) && equalsToDuur(oldFieldsDuree, fieldsDuree)) {
            fields = oldFields;
            fieldsDebut = oldFieldsDebut;
            fieldsFin = oldFieldsFin;
            fieldsDuree = oldFieldsDuree;
            rebuild = false;
        }
        if (rebuild) {
            // update reads the newly filled fields arrays, so it must run after the loops above.
            model.update(rows, cols);
            if (field!=null) {
            	field.touch(true);
            }
        }
    }

	/**
	 * Scans modelEtat for the item whose id equals val parsed as an int; for example, "2" finds
	 * the item with id 2. A null or non-numeric val, or a null modelEtat, throws inside the try,
	 * which prints the stack trace and returns null. No match also returns null.
	 */
	private Item getValueCombo(String val) {
		try {
			for(int i=0; i<modelEtat.length;i++) {
				if (((Item) modelEtat[i]).id == Integer.parseInt(val)) {
					return (Item) modelEtat[i];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	
	/**
	 * An element with a non-empty id yields that id together with its name attribute, or its text
	 * when it has no name. Any other node, including an element without an id, uses
	 * JDomHelper.toString of the node as both id and name.
	 */
	private Code toCode(Object obj) {
        if (obj instanceof Element) {
            Element elem = (Element)obj;
            String id = elem.getAttributeValue("id");

            if ((id != null) && (id.length() > 0)) {
                String name = elem.getAttributeValue("name");
                if (name == null) {
                    name = elem.getText();
                }
                return new Code(id, name);
            }
        }
        String col = JDomHelper.toString(obj);
        return new Code(col, col);
    }
	
	 /**
	  * Works like toCode(Object) for elements with an id. Otherwise the id is prefixed with RowCol
	  * and a comma while the name stays the plain string, so the name becomes a new field's
	  * visible text and the id its key.
	  */
	 private Code toCode(Object obj, String RowCol) {
        if (obj instanceof Element) {
            Element elem = (Element)obj;
            String id = elem.getAttributeValue("id");

            if ((id != null) && (id.length() > 0)) {
                String name = elem.getAttributeValue("name");
                if (name == null) {
                    name = elem.getText();
                }
                return new Code(id, name);
            }
        }
        String col = JDomHelper.toString(obj);
        return new Code(RowCol+","+col, col);
    }
	
    /**
     * Compares the old combo grid with this.fields by shape and by the row and column keys at each
     * position, using equals. A null or empty old grid returns false, so the first fill, and any
     * fill after an empty grid, always rebuilds the model.
     */
    private boolean equalsTo(JComboBox[][] oldFields) {
        if ((oldFields == null) || (oldFields.length == 0)) {
            return false;
        }
        if (oldFields.length != fields.length) {
            return false;
        }
        for (int row = 0; row < oldFields.length; row++) {
            if (oldFields[row].length != fields[row].length) {
                return false;
            }
            for (int col = 0; col < oldFields[row].length; col++) {
                JComboBox oldBox = oldFields[row][col];
                JComboBox newBox = fields[row][col];
                if (!oldBox.getClientProperty("$row").equals(newBox.getClientProperty("$row"))) {
                    return false;
                }
                if (!oldBox.getClientProperty("$col").equals(newBox.getClientProperty("$col"))) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Performs the same shape and key check for text-field grids, taking both grids as arguments.
     */
    private boolean equalsTo(JTextField[][] oldFields,JTextField[][] newFields) {
        if ((oldFields == null) || (oldFields.length == 0)) {
            return false;
        }
        if (oldFields.length != newFields.length) {
            return false;
        }
        for (int row = 0; row < oldFields.length; row++) {
            if (oldFields[row].length != newFields[row].length) {
                return false;
            }
            for (int col = 0; col < oldFields[row].length; col++) {
                JTextField oldBox = oldFields[row][col];
                JTextField newBox = newFields[row][col];
                if (!oldBox.getClientProperty("$row").equals(newBox.getClientProperty("$row"))) {
                    return false;
                }
                if (!oldBox.getClientProperty("$col").equals(newBox.getClientProperty("$col"))) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Column keys are compared as strings after ".0" is appended to any string that has no dot, or
     * whose first dot is its first character. For example, "3" becomes "3.0" and then equals a key
     * whose string form is "3.0".
     */
    private boolean equalsToDuur(JTextField[][] oldFields,JTextField[][] newFields) {
        if ((oldFields == null) || (oldFields.length == 0)) {
            return false;
        }
        if (oldFields.length != newFields.length) {
            return false;
        }
        for (int row = 0; row < oldFields.length; row++) {
            if (oldFields[row].length != newFields[row].length) {
                return false;
            }
            for (int col = 0; col < oldFields[row].length; col++) {
                JTextField oldBox = oldFields[row][col];
                JTextField newBox = newFields[row][col];
                if (!oldBox.getClientProperty("$row").equals(newBox.getClientProperty("$row"))) {
                    return false;
                }
                String oldcol =  oldBox.getClientProperty("$col").toString();
                if (oldcol.indexOf(".")<=0)
                	oldcol += ".0"; 
                
                String newcol =  newBox.getClientProperty("$col").toString();
                if (newcol.indexOf(".")<=0)
                	newcol += ".0"; 
                
                if (!oldcol.equals(newcol)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Searches the whole old grid, not only the same position, so a row or column that moved keeps
     * its box; the first match in row-major order wins. code holds the row key and row holds the
     * column key. Without a match, a new box gets its own copy of the modelEtat array, the default
     * item and both keys.
     */
    private JComboBox find(JComboBox[][] oldFeatures, Code code, Code row) {
        JComboBox box = null;
        if (oldFeatures != null) {
            for (int r = 0; (r < oldFeatures.length) && (box == null); r++) {
                for (int c = 0; (c < oldFeatures[r].length) && (box == null); c++) {
                    JComboBox feature0 = oldFeatures[r][c];
                    if (feature0.getClientProperty("$row").equals(code)) {
                        if (feature0.getClientProperty("$col").equals(row)) {
                            box = feature0;
                        }
                    }
                }
            }
        }
        if (box == null) {
        	box = new JComboBox(modelEtat.clone());
        	box.setSelectedItem(etatDefault);
            box.putClientProperty("$row", code);
            box.putClientProperty("$col", row);
            box.setFont(this.getFont());
        }
        return box;
    }
    
    /**
     * Runs the same search for text fields. A new field is a DialogConfig.duplicate of celletxt,
     * and its text starts as the column key's name, which for begin, end and duration is the value
     * their XPath selected.
     */
    private JTextField find(JTextField[][] oldFeatures, Code code, Code row, JTextField celletxt) {
    	JTextField box = null;
        if (oldFeatures != null) {
            for (int r = 0; (r < oldFeatures.length) && (box == null); r++) {
                for (int c = 0; (c < oldFeatures[r].length) && (box == null); c++) {
                	JTextField feature0 = oldFeatures[r][c];
                    if (feature0.getClientProperty("$row").equals(code)) {
                        if (feature0.getClientProperty("$col").equals(row)) {
                            box = feature0;
                        }
                    }
                }
            }
        }
        if (box == null) {
        	box = (JTextField) DialogConfig.duplicate(celletxt);
            box.putClientProperty("$row", code);
            box.putClientProperty("$col", row);
            box.setFont(this.getFont());
            box.setText(row.name);
        }
        return box;
    }

	/**
	 * Unless manualy is set, the grid is first rebuilt from container. Then, unless the row or
	 * column XPath failed, all content of container is replaced by one "row" element per grid row.
	 */
	void getContent(Element container, SwingItem field, boolean manualy) {
        if (!manualy) {
            setContent(container, field, false);
        }
        // Without this return, a failed row or column XPath would leave empty grids, and the clear
        // below would wipe the container.
        if (this.xpathFailed) {
            return;
        }
        container.getContent().clear();
        String cellName = "col";
        for (int r = 0; r < fields.length; r++) {
            Element rowElem = new Element("row");
            for (int c = 0; c < fields[r].length; c++) {
                Element cell = new Element(cellName);
                JComboBox feature = fields[r][c];
                JTextField celledebut = fieldsDebut[r][c];
                JTextField cellefin = fieldsFin[r][c];
                JTextField celleduree = fieldsDuree[r][c];
                
                // The row id is taken from the first cell's combo box, so a row with no columns is
                // written without an id.
                if (c == 0) {
                    rowElem.setAttribute("id", ((Code)feature.getClientProperty("$row")).id);
                }
                Code colName = (Code)feature.getClientProperty("$col");
                try {
                    // id_date is the column id parsed as day/month/year in the default time zone,
                    // given in milliseconds. When the id does not parse, the stack trace is
                    // printed and id_date is left out.
                    cell.setAttribute("id_date", String.valueOf(new SimpleDateFormat("dd/MM/yyyy").parse(colName.id).getTime()));
                } catch (Exception e) {
					e.printStackTrace();
				}
                cell.setAttribute("id", colName.id);
                
                if (celledebut != null) {
                	cell.setAttribute("begin_uur", celledebut.getText());
                	// HeureToMinute returns minutes, which are multiplied by 60*1000. For example,
                	// "08:30" gives 510 minutes and then 30600000. A value of 0 or less is written
                	// unchanged.
                	long milli = HeureToMinute(celledebut.getText());
                	if (milli>0)
                		milli = milli*60*1000; 
                	
                	cell.setAttribute("begin_uur_ms", String.valueOf(milli));
                }
                
                // Unlike begin_uur_ms, eind_uur_ms is written only for a positive minute count, so
                // an empty or unparsable end time leaves it out.
                if (cellefin != null) {
                	cell.setAttribute("eind_uur", cellefin.getText());
                	long milli = HeureToMinute(cellefin.getText());
                	if (milli>0)
                		cell.setAttribute("eind_uur_ms", String.valueOf(milli*60*1000));
                }
                
                if (celleduree != null)
                	cell.setAttribute("duur", celleduree.getText());
                
                // A combo box with no selection writes no staat attribute.
                Item etat = (Item)feature.getSelectedItem();
                if (etat != null)
                	cell.setAttribute("staat", String.valueOf(etat.id));
                rowElem.addContent(cell);
            }
            container.addContent(rowElem);
        }
    }
    
    /**
     * Reads "h:m" as hours × 60 + minutes, and a plain number as hours × 60; for example, "08:30"
     * gives 510 and "2" gives 120. Each part that does not parse counts as 0, so "8:xx" gives 480.
     * A string starting with ":" takes the plain-number path and gives 0. heure must not be null,
     * since indexOf is called outside the try blocks.
     */
    public long HeureToMinute(String heure) {
        long totalMinutes = 0;
        if (heure.indexOf(":")>0) { 
	        try {
	            totalMinutes = Long.parseLong(heure.substring(0, heure.indexOf(":"))) * 60;
	        } catch (Exception ex) {
	        }
	        try {
	            totalMinutes += Long.parseLong(heure.substring(heure.indexOf(":")+1, heure.length()));
	        } catch (Exception ex) {
	        }
        }else {
        	try {
	            totalMinutes = Long.parseLong(heure)* 60;
	        } catch (Exception ex) {
	        }
        }
        return totalMinutes;
    }

    /**
     * One text area serves every row header. It copies the table header's colours and font on each
     * call, and word wrapping lets long row names span several lines within the 110-pixel row.
     */
    final class HeaderRenderer extends JTextArea implements ListCellRenderer {
        HeaderRenderer() {
            setEditable(false);
            setOpaque(true);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setLineWrap(true);
            setWrapStyleWord(true);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JTableHeader header = table.getTableHeader();
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setFont(header.getFont());
            setText((value == null) ? "" : value.toString());
            return this;
        }
    }

    /**
     * Exposes the Model's row names to the row header list and keeps no state of its own.
     */
    final class HeaderModel extends AbstractListModel {
        public int getSize() {
            return model.getRowCount();
        }

        public Object getElementAt(int index) {
            return model.getRowName(index);
        }

        /**
         * Reports a change from 0 to Short.MAX_VALUE so the list repaints every row, whatever the
         * new count is.
         */
        void changed() {
            fireContentsChanged(table, 0, Short.MAX_VALUE);
        }
    }

    /**
     * Its names and panels are replaced together by update and read by the table and by
     * HeaderModel; the counts are 0 until update has run.
     */
    final class Model extends AbstractTableModel {
        private String[] colNames;
        private String[] rowNames;
        private JPanel[][] panels;

        public Class<?> getColumnClass(int columnIndex) {
            return JPanel.class;
        }

        public int getRowCount() {
            return (rowNames == null) ? 0 : rowNames.length;
        }

        public int getColumnCount() {
            return (colNames == null) ? 0 : colNames.length;
        }

        public String getColumnName(int columnIndex) {
            return colNames[columnIndex];
        }

        public String getRowName(int rowIndex) {
            return rowNames[rowIndex];
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            return panels[rowIndex][columnIndex];
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        /**
         * Stores nothing, because the edited data lives in the components; it only asks the table
         * to repaint the cell.
         */
        public void setValueAt(Object value, int row, int column) {
            fireTableCellUpdated(row, column);
        }

        /**
         * Builds names and panels for the grid setContent has just filled. The combo and
         * text-field arrays must have the same rowCount × colCount shape as rows and cols.
         */
        void update(List<?> rows, List<?> cols) {
            final int rowCount = rows.size();
            final int colCount = cols.size();
            this.rowNames = new String[rowCount];
            for(int row=0; row<rowCount; row++) {
                // Names are trimmed, and a blank or missing name shows as "?".
                String name = StringHelper.getStringTrimOrNull(toCode(rows.get(row)).name);
                if (name == null) {
                    name = "?";
                }
                rowNames[row] = name;
            }

            this.colNames = new String[colCount];
            for(int col=0; col<colCount; col++) {
                String name = StringHelper.getStringTrimOrNull(toCode(cols.get(col)).name);
                if (name == null) {
                    name = "?";
                }
                colNames[col] = name;
            }
            
            
            
            this.panels = new JPanel[getRowCount()][getColumnCount()];
            for(int row=0; row<rowCount; row++) {
                for(int col=0; col<colCount; col++) {
                    // Each panel puts the combo box on top and three label and field pairs below,
                    // in two 3×1 grids, so label n lines up with field n.
                    JPanel panel = new JPanel(new BorderLayout());
                    this.panels[row][col] = panel;
                    JPanel labels = new JPanel(new GridLayout(3,1));
                    panel.add(labels, BorderLayout.WEST);
                    JPanel fs = new JPanel(new GridLayout(3,1));
                    panel.add(fs, BorderLayout.CENTER);
                    panel.add(fields[row][col], BorderLayout.NORTH);
                    // A selected index of 0 or less, meaning no selection or the first item, marks
                    // the box red.
                    if (fields[row][col].getSelectedIndex()<=0) {
                    	fields[row][col].setBackground(Color.RED);
                    } else {
                    	fields[row][col].setBackground(UIManager.getColor("ComboBox.background"));
                    }
                    	
                    labels.add(new JLabel("Begin", SwingConstants.RIGHT));
                    fs.add(fieldsDebut[row][col]);
                    labels.add(new JLabel("Einde", SwingConstants.RIGHT));
                    fs.add(fieldsFin[row][col]);
                    labels.add(new JLabel("Uurs", SwingConstants.RIGHT));
                    fs.add(fieldsDuree[row][col]);
                    
                    Utils.setFont(panel, getFont());
                }
            }
            // fireTableStructureChanged makes the table recreate its columns, so the widths below
            // must be set after it. The row header list has its own model and is notified
            // separately.
            fireTableStructureChanged();
            ((HeaderModel)rowHeader.getModel()).changed();

            final TableColumnModel colModel = table.getColumnModel();
            for(int i=0; i<colCount; i++) {
                // Setting min, max and preferred width to 160 fixes each column at that width, and
                // resizing is also disabled in the header.
                colModel.getColumn(i).setMinWidth(160);
                colModel.getColumn(i).setMaxWidth(160);
                colModel.getColumn(i).setPreferredWidth(160);
            }
        }
    }
}
