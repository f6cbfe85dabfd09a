/*
 * A Swing internal frame that lists a database table's columns, one row each, with a tick box, the
 * column's name, its type name and its size. A BitSet holds the ticks, with one bit per position
 * in the columns array. The table model, setSelected, isSelected and clear all read or write that
 * BitSet; the three methods find a column's position by reference identity. The frame's visibility
 * is kept in step with a separate JCheckBox: ticking the box shows the frame, and showing or
 * hiding the frame sets the box and asks the owning panel to update. getY gives the panel-relative
 * height of a column's row.
 */
package be.belvino.stats.module.sql.wizard;

import be.belvino.database.Column;
import be.belvino.database.Table;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.BitSet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/** Fenêtre montrant le contenu d'une table sous forme graphique. */

public class TableFrame extends JInternalFrame implements ItemListener
{
	/** Constructeur.
	 * @param panel Panel contenant la fenêtre.
	 * @param table Table à afficher. */

	TableFrame(DatabasePanel panel, Table table)
	{
		// The boolean arguments make the frame closable but not resizable, maximizable or
		// iconifiable; the title reads "type: name".
		super(table.type + ": " +table.name, false, true, false, false);
		this.panel = panel;
		this.table = table;
		columns = table.getColumns();
		// Bit i belongs to columns[i]. All bits start cleared, so no column is ticked at first.
		selected = new BitSet(columns.length);

		setLayout(new BorderLayout());

		check = new JCheckBox(getTitle(), false);
  	 	check.setFont(DatabasePanel.FONT);
		check.addItemListener(this);

		jt = new JTable(new Model());
   		jt.setFont(DatabasePanel.FONT);
		// The table is not placed in a scroll pane, which is what would show its header, so the
		// header is added by hand above it.
		add(jt.getTableHeader(), BorderLayout.NORTH);
		add(jt, BorderLayout.CENTER);
		// Column 0 (tick box) is fixed at 16 pixels and column 3 (size) at 48, so only the name
		// and type columns grow.
		jt.getColumnModel().getColumn(0).setMinWidth(16);
		jt.getColumnModel().getColumn(0).setMaxWidth(16);
		jt.getColumnModel().getColumn(1).setPreferredWidth(128);
		jt.getColumnModel().getColumn(2).setPreferredWidth(128);
		jt.getColumnModel().getColumn(3).setMinWidth(48);
		jt.getColumnModel().getColumn(3).setMaxWidth(48);
		// Names of indexed columns are shown in bold and primary-key columns in italic; a column
		// that is both gets BOLD|ITALIC. Indexing columns by row is correct because the table has
		// no row sorter, so view rows match array positions.
		jt.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
			@Override
                        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSel, boolean hasFocus, int row, int col) {
				super.getTableCellRendererComponent(table, value, isSel, hasFocus, row, col);
				Column cl = columns[row];
				Font font = DatabasePanel.FONT;
				if(cl.indexed || cl.primary) {
					int style = 0;
					if(cl.indexed)
						style |= Font.BOLD;
					if(cl.primary)
						style |= Font.ITALIC;
					font = font.deriveFont(style);
				}
				// The font is set on every call because one renderer component paints every row,
				// so a plain column must get the base font back.
				setFont(font);
				return this;
			}
		});

		// Listener fermeture:

		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
                        public void internalFrameClosed(InternalFrameEvent event) {
				check.setSelected(false);
				panel.update(true);
			}
		});

		// The packed size becomes the minimum size. The frame then stays hidden until its checkbox
		// is ticked.
		pack();
		Dimension size = getSize();
		setMinimumSize(size);
		setSize(size);
		setVisible(false);
	}

	JComponent getComponent()
	{
		// Each call wraps the frame in a new scroll pane.
		return new JScrollPane(this);
	}

	@Override
        public void itemStateChanged(ItemEvent e) {
		// A JCheckBox fires an item event only when its state changes. So a round trip through
		// setVisible, which sets the box again, ends after one pass.
		if(e.getSource() == check)
			setVisible(check.isSelected());
	}

	/** Définit si l'on doit interroger la colonne à l'origine de l'événement.
	 * @param column Colonne à traiter.
	 * @param selected Booléen déterminant si la colonne doit être interrogée. */

	void setSelected(Column column, boolean selected)
	{
		// A column not in this table leaves the bits unchanged.
		for(int i=columns.length-1 ; i>=0 ; i--)
			if(columns[i] == column) {
				this.selected.set(i, selected);
				break;
			}
	}


	/** Retourne un booléen indiquant si l'on doit interroger la colonne à l'origine de l'événement.
	 * @param column Colonne à traiter.
	 * @return Résultat. */

	boolean isSelected(Column column)
	{
		// A column not in this table counts as not selected.
		for(int i=columns.length-1 ; i>=0 ; i--)
			if(columns[i] == column)
				return selected.get(i);
		return false;
	}

	public int getY(Column column)
	{
		for(int i=0 ; i<columns.length ; i++)
			if(columns[i] == column) {
				// The centre of the row's tick-box cell is used. For example, if rows are 16
				// pixels high, row 2 spans 32 to 48, so y 40 in table coordinates is converted to
				// panel coordinates. A column that is not found gives 0.
				Rectangle rc = jt.getCellRect(i, 0, false);
				Point p = SwingUtilities.convertPoint(jt, rc.x + rc.width/2,  rc.y + rc.height/2, panel);
				return p.y;
			}
		return 0;
	}

	@Override
        public void setVisible(boolean visible)
	{
		// panel is null if this runs before the constructor assigns fields. The guard keeps the
		// call from reaching check or panel in that case.
		if(panel != null) {
			if(visible)
				panel.setLocation(this);
			check.setSelected(visible);
		}
		super.setVisible(visible);
		// The panel is updated after the visibility change so it sees the new state.
		if(panel != null)
			panel.update(true);
		if(visible)
			toFront();
	}

	void selectColumn(Column column)
	{
		for(int i=0 ; i<columns.length ; i++)
			if(columns[i] == column) {
				// Selects only the column's row. An unknown column changes nothing.
				jt.setRowSelectionInterval(i, i);
				return;
			}
	}

	/** Modèle de tableau affichant les colonnes de la table. */

	private final class Model extends AbstractTableModel
	{
		@Override
                public int getRowCount()
		{
			return columns.length;
		}

		@Override
                public int getColumnCount()
		{
			// Four columns: tick, name, type and size. The width settings in the constructor rely
			// on this order.
			return 4;
		}

		@Override
                public String getColumnName(int column)
		{
			switch(column) {
			case 0:
				return "";
			case 1:
				return "Nom";
			case 2:
				return "Type";
			case 3:
				return "Taille";
			default:
				return null;
			}
		}

		@Override
                public Class<?> getColumnClass(int column)
		{
			switch(column) {
			case 0:
				// Boolean.class makes JTable draw and edit column 0 as a check box.
				return Boolean.class;
			case 1:
				return String.class;
			case 2:
				return String.class;
			case 3:
				return Integer.class;
			default:
				return null;
			}
		}

		@Override
                public Object getValueAt(int row, int column)
		{
			Column cl = columns[row];
			switch(column) {
			case 0:
				return selected.get(row);
			case 1:
				return cl.name;
			case 2:
				return cl.typeName;
			case 3:
				return cl.size;
			default:
				return null;
			}
		}

		@Override
                public void setValueAt(Object value, int row, int col)
		{
	   		// Only Boolean values written to column 0 are stored. Any other write is ignored.
	   		if(row < 0 || row >= getRowCount() || col != 0 || !(value instanceof Boolean))
				return;
			selected.set(row, ((Boolean)value).booleanValue());
			fireTableCellUpdated(row, col);
			// Every tick or untick by the user makes the panel update.
			panel.update(true);
		}

		@Override
                public boolean isCellEditable(int row, int col)
		{
			return col == 0;
		}
	}

	public void clear()
	{
		// Unticks every column. Unlike setValueAt, this notifies neither the table nor the panel.
		selected.clear();
	}

	final JCheckBox check;
	private final JTable jt;
	private final DatabasePanel panel;
	final Table table;
	private final Column[] columns;
	private final BitSet selected;
}
