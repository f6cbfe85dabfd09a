/*
 * Edits the ORDER BY list of the query wizard as a table of column and direction rows, followed by
 * one extra blank row used to add entries. Choosing a column in the blank row appends an ascending
 * entry. Choosing the empty item in a filled row deletes that row. update() refills the column
 * choices from the visible tables and drops entries whose column is no longer offered. Each edit
 * asks the panel to refresh, and save() and load() store the entries as XML by table and column
 * name.
 */
package be.belvino.stats.module.sql.wizard;

import be.belvino.database.Column;
import be.belvino.database.Table;

import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

final class TabOrderBy extends DragDropTabTable<TabOrderBy.Order>
{
    /**
     * Holds the editor's choices: Column.EMPTY first, then every column of the visible tables; it
     * is rebuilt by update().
     */
    private final DefaultComboBoxModel cbModel;
    private final Model model;

    TabOrderBy(final DatabasePanel panel)
    {
        super(panel);

        setModel(model = new Model());

        final DefaultComboBoxModel cbModel = this.cbModel = new DefaultComboBoxModel();
        final JComboBox editor = new JComboBox(cbModel);
        editor.setFont(DatabasePanel.FONT);

        getColumnModel().getColumn(0).setPreferredWidth(192);
        getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(editor));

        setRowHeight(24);
    }

    JComponent getComponent()
    {
        return new JScrollPane(this);
    }

    void update()
    {
        // Collects the columns of visible tables in frame order; a LinkedHashSet keeps that order
        // and drops duplicates.
        final LinkedHashSet<Column> setCols = new LinkedHashSet<Column>(256);

        for (final TableFrame frame : panel.getTables())
        {
            if (!frame.isVisible())
                continue;

            for (final Column col : frame.table.getColumns())
                setCols.add(col);
        }

        cbModel.removeAllElements();
        cbModel.addElement(Column.EMPTY);
        for (final Column col : setCols)
            cbModel.addElement(col);

        boolean mustFire=false;
        for (int i=0,size=data.size();i<size;)
        {
            if (setCols.contains(data.get(i).column))
            {
                ++i;
                continue;
            }

            data.remove(i);
            // After a removal the bound shrinks and i is not advanced, so the element that shifted
            // down is checked next.
            --size;
            mustFire=true;
        }

        if (mustFire)
            model.fireTableDataChanged();
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        super.valueChanged(e);

        // Selecting a row highlights its column in the panel; the trailing blank row has index
        // data.size() and is skipped.
        final int row = getSelectedRow();
        if (row < 0 || row >= data.size())
            return;

        final Order order = data.get(row);
        panel.selectColumn(order.column);
    }

    static final class Order
    {
        Column column;
        /**
         * true means ascending; false adds " DESC" when the SQL is built.
         */
        boolean asc;

        Order(final Column column, final boolean asc)
        {
            this.column = column;
            this.asc = asc;
        }
    }

    private final class Model extends AbstractTableModel
    {
        @Override
        public int getRowCount()
        {
            // One extra row past the data serves as the blank row for adding an entry.
            return data.size() + 1;
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public String getColumnName(final int columnIndex)
        {
            switch (columnIndex)
            {
                case 0:
                    return "Table.Colonne";
                case 1:
                    return "Ascendant";
                default:
                    return null;
            }
        }

        @Override
        public Class<?> getColumnClass(final int columnIndex)
        {
            switch (columnIndex)
            {
                case 0:
                    return Column.class;
                case 1:
                    return Boolean.class;
                default:
                    return null;
            }
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex)
        {
            // The blank row shows null in both cells.
            if (rowIndex == getRowCount() - 1)
                return null;
            final Order order = data.get(rowIndex);
            switch (columnIndex)
            {
                case 0:
                    return order.column;
                case 1:
                    return order.asc;
                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(final Object value, final int rowIndex, final int columnIndex)
        {
            if (rowIndex < 0 || rowIndex >= getRowCount() || value == null)
                return;
            if (rowIndex == getRowCount() - 1)
            {
                // On the blank row only a real column in column 0 has an effect: it appends an
                // ascending Order; other values are ignored.
                if (columnIndex == 0 && value instanceof Column && value != Column.EMPTY)
                {
                    final Column column = (Column)value;
                    data.add(new Order(column, true));
                    fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
                    // Here the panel refresh runs at once, not through invokeLater as for the
                    // other edits.
                    panel.update(true);
                }
                return;
            }
            final Order order = data.get(rowIndex);
            switch (columnIndex)
            {
                case 0:
                    // Picking the empty item removes the row, so data never holds Column.EMPTY.
                    if (value == Column.EMPTY)
                    {
                        data.remove(rowIndex);
                        fireTableRowsDeleted(rowIndex, rowIndex);
                    }
                    else
                    {
                        order.column = (Column) value;
                        fireTableRowsUpdated(rowIndex, rowIndex);
                    }
                    break;
                case 1:
                    // Column 1 is declared as Boolean.class, so its value arrives as a Boolean.
                    order.asc = (Boolean) value;
                    fireTableCellUpdated(rowIndex, columnIndex);
                    break;
            }

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    panel.update(true);
                }
            });
        }

        @Override
        public boolean isCellEditable(final int rowIndex, final int columnIndex)
        {
            // Column 0 is editable on every row, the blank one included; the direction cell only
            // on rows that exist.
            return columnIndex == 0 || rowIndex < data.size();
        }
    }

    Element save(final Element root)
    {
        for (final Order order : data)
        {
            // A column is stored by its table name and column name; dir is "true" or "false".
            root.addContent(new Element("order").setAttribute("table", order.column.table.name).setAttribute("name", order.column.name).setAttribute("dir", String.valueOf(order.asc))); //NOI18N
        }

        return root;
    }

    /**
     * Replaces data with the orders under root; entries whose table or column is not found are
     * skipped, and a null root leaves the list empty.
     */
    public void load(final Element root) {
        data.clear();

        if (root == null)
            return;

        for (final Element e : (List<Element>)root.getChildren("order")) { //NOI18N
            final Table table = panel.database.getTable(e.getAttributeValue("table")); //NOI18N
            if (table == null)
                continue;
            final Column col = table.getColumn(e.getAttributeValue("name")); //NOI18N
            if (col != null)
                data.add(new Order(col, Boolean.parseBoolean(e.getAttributeValue("dir")))); //NOI18N
        }
    }
}
