package be.belvino.util.swing;

/**
 * Base of the cell editors of this package: the listener handling and fireEditingStopped/Canceled
 * of Swing's AbstractCellEditor, with no value of its own unless a subclass gives one.
 */
abstract class AbstractCellEditor extends javax.swing.AbstractCellEditor
{
	public Object getCellEditorValue() {return null;}
}
