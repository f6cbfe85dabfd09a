/*
 * Shows an attendance grid: each row and column node found by XPath in a JDOM document gets one
 * cell, and each cell holds a status combo box and start and end time fields. setContent runs the
 * row, column, start and end XPaths and rebuilds the three parallel component grids. It reuses old
 * components whose row and column keys still match, so user input survives a refresh. The Model is
 * rebuilt only when the layout changed. getContent writes the grid back as row and column elements
 * with ids, times and time-in-milliseconds attributes. It refreshes first unless forced, and it
 * skips the write when a row or column XPath failed.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.awt.Utils;
import be.belvino.util.Code;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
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

public class MultiplexIfpm extends JPanel implements SwingItem.LargeText {

    /**
     * XPath for the row nodes; evaluated against the whole document in setContent.
     */
    private String xpathRow;
    private String xpathCol;
    private String XheureDebut;
    private String XheureFin;
    /**
     * Template components: find, findDebut and findFin build new cells from them, and the combo's
     * name becomes the child element name written by getContent.
     */
    JComboBox cell;
    JTextField cellDebut;
    JTextField cellFin;

    /**
     * Parallel grids indexed [row][column]; all three always have the same dimensions because
     * setContent reallocates them together.
     */
    private JComboBox[][] fields;
    private JTextField[][] fieldsDebut;
    private JTextField[][] fieldsFin;
    /**
     * Set when the row or column XPath throws; getContent then leaves the element untouched
     * instead of clearing it.
     */
    private boolean xpathFailed;

    private final Model model;
    private final JTable table;
    private final JList rowHeader;

    public MultiplexIfpm() {

        model = new Model();
        cell = new JComboBox();
        cell.setName("col");

        cellDebut = new JTextField();
        cellDebut.setBounds(0,0, cellDebut.getWidth(),30);
        cellDebut.setName("heure_debut");

        cellFin = new JTextField();
        cellFin.setName("heure_fin");
        cellFin.setBounds(0,0, cellFin.getWidth(),30);

        // Each table cell's value is a whole JPanel built by Model.update, so the renderer and
        // editor below both just return that panel and the user edits its components directly.
        table = new JTable(model);
        table.setDefaultRenderer(JPanel.class, new TableCellRenderer() {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                return (JPanel)value;
            }

        });

        table.setDefaultEditor(JPanel.class, new TableCellEditor() {

            // No value is ever handed back; stopCellEditing always succeeds, and Model.setValueAt
            // only fires an update, because edits already live in the embedded components.
            public Object getCellEditorValue() { return null; }
            public boolean isCellEditable(EventObject anEvent) { return true; }
            public boolean shouldSelectCell(EventObject anEvent) { return true; }
            public boolean stopCellEditing() { return true; }
            public void cancelCellEditing() { }
            public void addCellEditorListener(CellEditorListener l) { }
            public void removeCellEditorListener(CellEditorListener l) { }

            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                return (JPanel)value;
            }

        });

        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        // The header list below copies this height so its labels stay aligned with the 90-pixel
        // rows.
        table.setRowHeight(90);

        setLayout(new BorderLayout());

        JScrollPane s = new JScrollPane(table);
        rowHeader = new JList(new HeaderModel());
        rowHeader.setCellRenderer(new HeaderRenderer());
        rowHeader.setFixedCellWidth(180);
        rowHeader.setFixedCellHeight(table.getRowHeight());
        s.setRowHeaderView(rowHeader);

        add(s, BorderLayout.CENTER);

        // With a null element all lists are empty, so this builds a 0×0 grid; because there is no
        // previous grid, equalsTo fails and the model and header are initialised.
        setContent(null, null, false);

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

    public void setXheureDebut(String xheureDebut) {
        XheureDebut = xheureDebut;
    }

    public String getXheureFin() {
        return XheureFin;
    }

    public void setXheureFin(String xheureFin) {
        XheureFin = xheureFin;
    }
    public String getXpathRow() {
        return xpathRow;
    }

    public void setXpathRow(String xpathRow) {
        this.xpathRow = xpathRow;
    }

    /**
     * Rebuilds the grids from e's document. When force is true it also loads each cell's values
     * from e's matching row/column child; item is touched only when the layout changed.
     */
    void setContent(Element e, SwingItem item, boolean force) {

        List rows = null, cols = null,heureDebut = null,heureFin = null;
        xpathFailed = false;

        if (e != null){
            // The XPaths run against the whole document, not just e. A failed expression is
            // printed and treated as an empty list; a failed row or column one keeps getContent
            // from rewriting e.
            try { rows = JDomHelper.getXPath(xpathRow).selectNodes(e.getDocument()); } catch (JaxenException ex) { xpathFailed = true; ex.printStackTrace(); }
            try { cols = JDomHelper.getXPath(xpathCol).selectNodes(e.getDocument()); } catch (JaxenException ex) { xpathFailed = true; ex.printStackTrace(); }
            try { heureDebut = JDomHelper.getXPath(XheureDebut).selectNodes(e.getDocument()); } catch (JaxenException ex) { ex.printStackTrace(); }
            try { heureFin = JDomHelper.getXPath(XheureFin).selectNodes(e.getDocument()); } catch (JaxenException ex) { ex.printStackTrace(); }
        }

        // Missing or failed lists become empty, so a failed XPath yields zero rows or columns
        // rather than a null.
        if (rows == null) { rows = new LinkedList(); }
        if (cols == null) { cols = new LinkedList(); }
        if (heureDebut == null){heureDebut = new LinkedList(); }
        if (heureFin == null){heureFin = new LinkedList(); }

        int nRows = rows.size();
        int nCols = cols.size();


        // The previous grids are kept so matching components can be reused and so the new layout
        // can be compared with the old one.
        JComboBox[][] old = fields;
        fields = new JComboBox[nRows][nCols];

        JTextField[][] oldHeureDebut = fieldsDebut;
        fieldsDebut = new JTextField[nRows][nCols];

        JTextField[][] oldHeureFin = fieldsFin;
        fieldsFin = new JTextField[nRows][nCols];



        int iRow = 0;
        for (Object row: rows) {

            Code codeRow = toCode(row);
            int iCol = 0;
            // The existing row element in e whose id equals this row's code; with force it
            // supplies each cell's stored values.
            Element r = JDomHelper.findSonWithAttribute(e, "id", codeRow.id);

            // The start and end iterators restart for every row and advance once per column, so
            // column j always pairs with the j-th start and end node. Each list must hold at least
            // as many nodes as there are columns.
            Iterator itrHeureDebut = heureDebut.iterator();
            Iterator itrHeureFin = heureFin.iterator();

            for (Object col: cols) {

                Code codeCol = toCode(col);
                Code codeHD = toCode(itrHeureDebut.next());
                Code codeHF = toCode(itrHeureFin.next());
                fields[iRow][iCol] = find(old, codeRow, codeCol);
                fieldsDebut[iRow][iCol] = findDebut(oldHeureDebut, codeRow, codeHD);
                fieldsFin[iRow][iCol] = findFin(oldHeureFin, codeRow, codeHF);

                if (force) {
                    // If no child of r has this column's id, the cell keeps its current or default
                    // values.
                    Element r2 = JDomHelper.findSonWithAttribute(r, "id", codeCol.id);
                    if (r2 != null) {
                        SwingItem.setContent(fields[iRow][iCol], r2);
                        SwingItem.setContent(fieldsDebut[iRow][iCol], r2,"heure_debut");
                        SwingItem.setContent(fieldsFin[iRow][iCol], r2,"heure_fin");
                    }

                }
                iCol++;
            }
            iRow++;
        }

        // Same keys at every position means the layout is unchanged: the old arrays are restored
        // and the table is not rebuilt, so open editors and panels stay valid.
        if (equalsTo(old) && equalsToDebut(oldHeureDebut)&& equalsToFin(oldHeureFin)) {
            fields = old;
            fieldsDebut = oldHeureDebut;
            fieldsFin = oldHeureFin;
        } else {
            model.update(rows, cols);
            if (item != null) { item.touch(true); }
        }

    }

    /**
     * An element with a non-empty id gives Code(id, name attribute, or its text when the attribute
     * is absent). Anything else, e.g. an attribute or text node, is turned into a string that
     * serves as both id and name.
     */
    private Code toCode(Object o) {

        if (o instanceof Element) {
            Element e = (Element)o;
            String id = e.getAttributeValue("id");
            if (id != null && id.length() > 0) {
                String name = e.getAttributeValue("name");
                if (name == null) { name = e.getText(); }
                return new Code(id, name);
            }
        }		    
        String s = JDomHelper.toString(o);
        return new Code(s, s);
        

    }
    
    /**
     * Compares grids by position using the $row and $col Codes stored on each component, not by
     * the components themselves. A null source, a different row count or a different column count
     * means not equal.
     */
    private boolean equalsTo(JComboBox[][] src) {
        
        if (src == null) { return false; }
        if (src.length != fields.length) { return false; }
        
        for (int i = 0; i < src.length; i++) {
            if (src[i].length != fields[i].length) { return false; }
            for (int j = 0; j < src[i].length; j++) {
                JComboBox one = src[i][j];
                JComboBox two = fields[i][j];
                if (!one.getClientProperty("$row").equals(two.getClientProperty("$row"))) { return false; }
                if (!one.getClientProperty("$col").equals(two.getClientProperty("$col"))) { return false; }
            }
        }
        return true;
        
    }

    private boolean equalsToDebut(JTextField[][] src) {

        if (src == null) { return false; }
        if (src.length != fieldsDebut.length) { return false; }

        for (int i = 0; i < src.length; i++) {
            if (src[i].length != fieldsDebut[i].length) { return false; }
            for (int j = 0; j < src[i].length; j++) {
                JTextField one = src[i][j];
                JTextField two = fieldsDebut[i][j];
                if (!one.getClientProperty("$row").equals(two.getClientProperty("$row"))) { return false; }
                if (!one.getClientProperty("$col").equals(two.getClientProperty("$col"))) { return false; }
            }
        }
        return true;

    }
    private boolean equalsToFin(JTextField[][] src) {

        if (src == null) { return false; }
        if (src.length != fieldsFin.length) { return false; }

        for (int i = 0; i < src.length; i++) {
            if (src[i].length != fieldsFin[i].length) { return false; }
            for (int j = 0; j < src[i].length; j++) {
                JTextField one = src[i][j];
                JTextField two = fieldsFin[i][j];
                if (!one.getClientProperty("$row").equals(two.getClientProperty("$row"))) { return false; }
                if (!one.getClientProperty("$col").equals(two.getClientProperty("$col"))) { return false; }
            }
        }
        return true;

    }

    /**
     * Linear search of the old grid for the component keyed by row and col; the two breaks stop
     * both loops at the first match. With no match, a new combo is made from the template, keyed
     * and given this panel's font.
     */
    private JComboBox find(JComboBox[][] src, Code row, Code col) {
        
        JComboBox fb = null;
        if (src != null) {
            for (int i = 0; i < src.length; i++) {
                for (int j = 0; j < src[i].length; j++) {
                    if (fb != null) { break; }
                    JComboBox f = src[i][j];
                    if (f.getClientProperty("$row").equals(row)
                        && f.getClientProperty("$col").equals(col)) {
                        fb = f;
                    }
                }
                if (fb != null) { break; }
            }
        }
        if (fb == null) {
            fb = (JComboBox)DialogConfig.duplicate(cell);
            fb.putClientProperty("$row", row);
            fb.putClientProperty("$col", col);
            fb.setFont(getFont());
        }
        return fb;
        
    }

    /**
     * Same lookup as find, but keyed by the start-time node's Code. A new field's initial text is
     * that node's name.
     */
    private JTextField findDebut(JTextField[][] src, Code row, Code col) {

        JTextField fb = null;
        if (src != null) {
            for (int i = 0; i < src.length; i++) {
                for (int j = 0; j < src[i].length; j++) {
                    if (fb != null) { break; }
                    JTextField f = src[i][j];
                    if (f.getClientProperty("$row").equals(row)
                            && f.getClientProperty("$col").equals(col)) {
                        fb = f;
                    }
                }
                if (fb != null) { break; }
            }
        }
        if (fb == null) {
            fb = (JTextField)DialogConfig.duplicate(cellDebut);
            fb.putClientProperty("$row", row);
            fb.putClientProperty("$col", col);
            fb.setFont(getFont());
            fb.setText(col.name);
        }
        return fb;

    }

    /**
     * Same lookup as findDebut for end times; a new field starts with the end node's name as text.
     */
    private JTextField findFin(JTextField[][] src, Code row, Code col) {

        JTextField fb = null;
        if (src != null) {
            for (int i = 0; i < src.length; i++) {
                for (int j = 0; j < src[i].length; j++) {
                    if (fb != null) { break; }
                    JTextField f = src[i][j];
                    if (f.getClientProperty("$row").equals(row)
                            && f.getClientProperty("$col").equals(col)) {
                        fb = f;
                    }
                }
                if (fb != null) { break; }
            }
        }
        if (fb == null) {
            fb = (JTextField)DialogConfig.duplicate(cellFin);
            fb.putClientProperty("$row", row);
            fb.putClientProperty("$col", col);
            fb.setFont(getFont());
            fb.setText(col.name);
        }
        return fb;

    }

    /**
     * Without force the grid is first refreshed against e's current document, so the written rows
     * match the current XPath results. e's content is cleared only after the XPath check passes.
     */
    void getContent(Element e, SwingItem item, boolean force) {

        if (!force) { setContent(e, item, false); }
        if (xpathFailed) { return; }

        e.getContent().clear();

        // The child element name comes from the template combo; the constructor sets it to "col",
        // and "col" is also the fallback when it is empty.
        String childName = cell.getName();
        if (childName == null || childName.length() <= 0)
            childName = "col";

        for (int i = 0; i < fields.length; i++) {
            Element r = new Element("row");
            for (int j = 0; j < fields[i].length; j++) {
                Element c = new Element(childName);
                JComboBox f = fields[i][j];
                JTextField hd = fieldsDebut[i][j];
                JTextField hf = fieldsFin[i][j];

                if (j == 0) {
                    // The row id comes from the first cell's $row key, since every cell in a row
                    // shares it; a row with no columns is written without an id.
                    r.setAttribute("id", ((Code)f.getClientProperty("$row")).id);  

                }
                c.setAttribute("id", ((Code)f.getClientProperty("$col")).id);
                // Times are written both as typed and as milliseconds for the corresponding cell.
                if (hd != null){
                    c.setAttribute("heure_debut",hd.getText());
                    // The stored value is minutes times 60 times 1000, e.g. "08:30" gives 510 and
                    // then 30600000. It is written even when the parse yields 0, unlike
                    // heure_fin_ms below.
                    long m = HeureToMinute(hd.getText());
                    if (m > 0){
                        m = (m * 60) * 1000;
                    }

                    c.setAttribute("heure_debut_ms",String.valueOf(m));
                }
                if (hf != null) {
                    c.setAttribute("heure_fin",hf.getText());
                    // Unlike the start time, the end time's millisecond attribute is omitted when
                    // the parse gives 0 or less, e.g. for an empty field.
                    long m = HeureToMinute(hf.getText());
                    if (m > 0){
                        c.setAttribute("heure_fin_ms",String.valueOf((m * 60) * 1000));
                    }
                }

                // Writes the combo's state into the column element after the id and time
                // attributes are set.
                SwingItem.getContent(f, c);
                r.addContent(c);
            }
            e.addContent(r);
        }

    }

    /**
     * Parses "H:MM" or a bare hour into minutes since midnight: "08:30" gives 8*60 + 30 = 510 and
     * "8" gives 480. Each part that fails to parse contributes 0, and a string starting with ':'
     * takes the bare-hour branch, fails, and returns 0.
     */
    public long HeureToMinute(String heure){
        long lh = 0;
        if (heure.indexOf(":") > 0) {
            try {
                lh = (Long.parseLong(heure.substring(0,heure.indexOf(":"))) * 60) ;
            } catch (Exception e) {
            }
            try {
                lh = lh + Long.parseLong(heure.substring(heure.indexOf(":") + 1, heure.length()));
            } catch (Exception e) {
            }

        } else {
            try {
                lh = Long.parseLong(heure) * 60;
            } catch (Exception e) {
            }
        }
        return lh;
                
    }

    final class HeaderModel extends AbstractListModel {

        public int getSize() {
            return model.getRowCount();
        }

        public Object getElementAt(int index) {
            return model.getRowName(index);
        }

        void changed() {
            // Short.MAX_VALUE as the upper index covers any row count, so the whole header list
            // repaints after the model changes.
            fireContentsChanged(table, 0, Short.MAX_VALUE);
        }

    }

    /**
     * Draws row names as wrapped text, taking the table header's colours, font and border so the
     * row header looks like the column header.
     */
    final class HeaderRenderer extends JTextArea implements ListCellRenderer {

        HeaderRenderer() {
            setEditable(false);
            setOpaque(true);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setLineWrap(true);
            setWrapStyleWord(true);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
            JTableHeader h = table.getTableHeader();
            setForeground(h.getForeground());
            setBackground(h.getBackground());
            setFont(h.getFont());
            setText(value == null ? "" : value.toString());
            return this;
        }

    }

    /**
     * Holds row and column labels plus one JPanel per cell; all three arrays are replaced together
     * in update.
     */
    final class Model extends AbstractTableModel {

        private String[] colNames;
        private String[] rowNames;
        private JPanel[][] panels;

        public Class<?> getColumnClass(int columnIndex) {
            return JPanel.class;
        }

        public int getRowCount() {
            return (rowNames == null ? 0 : rowNames.length);
        }

        public int getColumnCount() {
            return (colNames == null ? 0 : colNames.length);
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

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // The edited value is ignored; this only triggers a repaint because the cell's
            // components already hold the change.
            fireTableCellUpdated(rowIndex, columnIndex);
        }

        /**
         * Must run after setContent has filled fields, fieldsDebut and fieldsFin for the same rows
         * and cols, since each panel embeds those components. A blank or missing name shows as
         * "?".
         */
        void update(List<?> rows, List<?> cols) {

            int nRows = rows.size();
            int nCols = cols.size();

            rowNames = new String[nRows];
            for (int i = 0; i < nRows; i++) {
                String s = StringHelper.getStringTrimOrNull(toCode(rows.get(i)).name);
                if (s == null) { s = "?"; }
                rowNames[i] = s;
            }

            colNames = new String[nCols];
            for (int i = 0; i < nCols; i++) {
                String s = StringHelper.getStringTrimOrNull(toCode(cols.get(i)).name);
                if (s == null) { s = "?"; }
                colNames[i] = s;
            }

            // Each panel puts the combo on top, the "Début"/"Fin" labels on the left and the
            // matching time fields beside them in a 2×1 grid.
            panels = new JPanel[getRowCount()][getColumnCount()];
            for (int i = 0; i < nRows; i++) {
                for (int j = 0; j < nCols; j++) {
                    JPanel p = new JPanel(new BorderLayout());
                    panels[i][j] = p;
                    JPanel labelPanel = new JPanel(new GridLayout(2, 1));
                    p.add(labelPanel, BorderLayout.WEST);
                    JPanel heureTextPanel = new JPanel(new GridLayout(2, 1));
                    p.add(heureTextPanel, BorderLayout.CENTER);
                    p.add(fields[i][j], BorderLayout.NORTH);
                    // Any selection other than "Présent" turns the combo red; the combo needs a
                    // selected item here, since its text is read.
                    if (!fields[i][j].getSelectedItem().toString().equals("Présent"))
                        fields[i][j].setBackground(Color.RED);
                    else
                        fields[i][j].setBackground(cell.getBackground());
                    labelPanel.add(new JLabel("Début", SwingConstants.RIGHT));
                    heureTextPanel.add(fieldsDebut[i][j]);
                    labelPanel.add(new JLabel("Fin", SwingConstants.RIGHT));
                    heureTextPanel.add(fieldsFin[i][j]);
                    Utils.setFont(p, getFont());
                }
            }

            // A structure change makes the table recreate its columns, so the fixed 160-pixel
            // widths below must be applied afterwards or they would be lost.
            fireTableStructureChanged();
            ((HeaderModel)rowHeader.getModel()).changed();

            TableColumnModel tcm = table.getColumnModel();
            for (int i = 0; i < nCols; i++) {
                tcm.getColumn(i).setMinWidth(160);
                tcm.getColumn(i).setMaxWidth(160);
                tcm.getColumn(i).setPreferredWidth(160);
            }

        }

    }

}
