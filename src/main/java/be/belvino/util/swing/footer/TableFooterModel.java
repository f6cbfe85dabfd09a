package be.belvino.util.swing.footer;

/**
 * Content of a JTableFooter: rows of values under the columns of the table, indexed like the
 * table's model columns, each column with a label. JTableFooter tells it when the table's data or
 * columns change, so it can compute its values again.
 */
public interface TableFooterModel
{
	Class<?> getColumnClass(int columnIndex);

	String getColumnName(int columnIndex);

	int getRowCount();

	Object getValueAt(int rowIndex, int columnIndex);

	void tableDataChanged();

	void tableStructureChanged();
}
