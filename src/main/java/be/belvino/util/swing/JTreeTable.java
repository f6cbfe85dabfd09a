package be.belvino.util.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;

/**
 * This example shows how to create a simple JTreeTable component,
 * by using a JTree as a renderer and editor for the cells in a
 * particular column in the JTable.
 */
public class JTreeTable extends JTable
{
	/** A subclass of JTree. */
	public class TreeTableCellRenderer extends JTree implements TableCellRenderer
	{
		public TreeTableCellRenderer(TreeModel model) {super(model);}

		/** This is overridden to set the height to match that of the JTable. */
		public void setBounds(int x, int y, int w, int h) {super.setBounds(x, 0, w, JTreeTable.this.getHeight());}

		/** Sublcassed to translate the graphics such that the last visible row will be drawn at 0,0. */
		public void paint(Graphics g) {
			// The tree is laid out over the full table height from y 0, so painting shifts it up
			// to the current row: row 3 at 16 px rows moves it up 48 px.
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}
		/** TableCellRenderer method. Overridden to update the visible row. */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			if (isSelected)
				setBackground(table.getSelectionBackground());
			else
				setBackground(table.getBackground());
			// Remembered for paint, which runs after this call.
			visibleRow = row;
			return this;
		}
		protected int visibleRow;
	}

	/** TreeTableCellEditor implementation. Component returned is the JTree. */
	public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		/** Returns the tree as the editor component. */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int r, int c)
		{return tree;	}
	}

	/** Creates a new TreeTable instance with the specified TreeModel. */
	public JTreeTable(TreeTableModel treeModel)
	{
		super();

		tree = new TreeTableCellRenderer(treeModel);

		super.setModel(new TreeTableModelAdapter(treeModel, tree));

		// Force the JTable and JTree to share their row selection models.
		tree.setSelectionModel(new DefaultTreeSelectionModel()
		{ {JTreeTable.this.setSelectionModel(listSelectionModel);} });

		// Make the tree and table row heights the same.
		tree.setRowHeight(getRowHeight());

		// Install the tree editor renderer and editor.
		setDefaultRenderer(TreeTableModel.class, tree);
		// The editor returns the tree itself, so clicks in that column reach the tree.
		setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());

		// Show the grid.
		setShowGrid(true);

		// No intercell spacing
		tree.putClientProperty("JTree.lineStyle", "Angled");
		// Any intercell spacing would push table rows out of line with the tree rows.
		setIntercellSpacing(new Dimension(0, 0));

		setOpaque(false);
	}
	// The tree column never reports an editing row.
	public int getEditingRow() {
			return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1 : editingRow;
	}

	public JTree getTree() {return tree;}
	//------------------------------------------------------------------------------------------------------------------

	protected TreeTableCellRenderer tree;
}
