package be.belvino.util.swing.footer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table in its scroll pane with, under it, the rows of a TableFooterModel: each footer column
 * has the width, order and horizontal scroll of the table column above it, the footer labels as
 * its header, and the table's renderers. Without a footer model only the scroll pane is shown.
 */
public class JTableFooter extends JPanel implements TableModelListener, TableColumnModelListener, ChangeListener
{
	private final JTable table;
	private final JScrollPane scrollPane;
	private final TableFooterModel footerModel;
	private final JTable footer;
	private final JScrollPane footerPane;
	private final FooterTableModel footerTableModel;

	public JTableFooter(JTable table, TableFooterModel footerModel)
	{
		super(new BorderLayout());
		this.table = table;
		this.footerModel = footerModel;
		add(scrollPane = new JScrollPane(table), BorderLayout.CENTER);
		if (footerModel == null)
		{
			footer = null;
			footerPane = null;
			footerTableModel = null;
			return;
		}

		footerTableModel = new FooterTableModel();
		footer = new JTable(footerTableModel)
		{
			public TableCellRenderer getDefaultRenderer(Class<?> columnClass)
			{
				return JTableFooter.this.table.getDefaultRenderer(columnClass);
			}

			public Dimension getPreferredScrollableViewportSize()
			{
				return getPreferredSize();
			}
		};
		footer.setAutoCreateColumnsFromModel(false);
		footer.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		footer.setFocusable(false);
		footer.setRowSelectionAllowed(false);
		footer.getTableHeader().setReorderingAllowed(false);
		footer.getTableHeader().setResizingAllowed(false);
		footerPane = new JScrollPane(footer, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(footerPane, BorderLayout.SOUTH);

		table.getModel().addTableModelListener(this);
		table.getColumnModel().addColumnModelListener(this);
		scrollPane.getViewport().addChangeListener(this);

		footerModel.tableStructureChanged();
		syncColumns();
	}

	/**
	 * Rebuilds the footer columns from the table's columns, in their view order and widths.
	 */
	private void syncColumns()
	{
		TableColumnModel source = table.getColumnModel();
		TableColumnModel target = new DefaultTableColumnModel();
		for (int i = 0; i < source.getColumnCount(); i++)
		{
			TableColumn column = source.getColumn(i);
			TableColumn copy = new TableColumn(column.getModelIndex(), column.getWidth());
			copy.setHeaderValue(footerModel.getColumnName(column.getModelIndex()));
			target.addColumn(copy);
		}
		footer.setColumnModel(target);
		footer.getTableHeader().resizeAndRepaint();
		footerPane.revalidate();
		stateChanged(null);
	}

	private void delayedSync()
	{
		SwingUtilities.invokeLater(new Runnable() {public void run() {syncColumns();}});
	}

	/**
	 * A change of the table's columns makes the footer model build its columns again; any other
	 * change recomputes its values.
	 */
	public void tableChanged(TableModelEvent e)
	{
		if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW)
			footerModel.tableStructureChanged();
		else
			footerModel.tableDataChanged();
		footerTableModel.fireTableDataChanged();
		// The table rebuilds its own columns on the same event, maybe after this listener.
		delayedSync();
	}

	public void columnAdded(TableColumnModelEvent e) {delayedSync();}
	public void columnRemoved(TableColumnModelEvent e) {delayedSync();}
	public void columnMoved(TableColumnModelEvent e) {delayedSync();}
	public void columnMarginChanged(ChangeEvent e) {delayedSync();}
	public void columnSelectionChanged(ListSelectionEvent e) {}

	/**
	 * Keeps the footer scrolled horizontally like the table.
	 */
	public void stateChanged(ChangeEvent e)
	{
		Point p = scrollPane.getViewport().getViewPosition();
		footerPane.getViewport().setViewPosition(new Point(p.x, 0));
	}

	private final class FooterTableModel extends AbstractTableModel
	{
		public int getRowCount() {return footerModel.getRowCount();}
		public int getColumnCount() {return table.getModel().getColumnCount();}
		public String getColumnName(int column) {return footerModel.getColumnName(column);}
		public Class<?> getColumnClass(int column) {return footerModel.getColumnClass(column);}
		public Object getValueAt(int row, int column) {return footerModel.getValueAt(row, column);}
	}
}
