package be.belvino.util.swing;

import be.belvino.util.StringHelper;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This is a table renderer to use for any Integer column that contain a size. This
 * will display the value in a human readable way.
 * <p>
 * <em>Sub-classing is not supported, use the {@link #RENDERER}.
 */
public class FileSizeTableCellRenderer extends DefaultTableCellRenderer {

	/**
	 * One shared instance: each call resets the text, so it can serve several tables.
	 */
	public static FileSizeTableCellRenderer RENDERER = new FileSizeTableCellRenderer();

	private FileSizeTableCellRenderer() {
		super();
	}

	public static void register(JTable table) {
		// Applies to every Integer column of the table, not only size columns.
		table.setDefaultRenderer(Integer.class, RENDERER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value instanceof Integer) {
			setText(StringHelper.toFileSizeString(((Integer) value).intValue()));
		} else {
			// Non-Integer values, including null, are shown blank.
			setText(null);
		}
		return this;
	}
}
