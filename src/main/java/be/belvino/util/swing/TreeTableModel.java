package be.belvino.util.swing;

import javax.swing.tree.TreeModel;

/**
 * The model used by <code>TreeTable</code>
 */
public interface TreeTableModel extends TreeModel {

  /**
   * Return the number of columns.
   */
  int getColumnCount();

  /**
   * Return the column name.
   * 
   * @param column
   */
  String getColumnName(int column);

  /**
   * Return the class of the data in the column.
   * 
   * @param column
   */
  Class getColumnClass(int column);

  /**
   * Return the value of the object for the given column index.
   * 
   * @param node
   * @param column
   */
  Object getValueAt(Object node, int column);

  /**
   * Return true if the cell is editable.
   * 
   * @param node
   * @param column
   */
  boolean isCellEditable(Object node, int column);

  /**
   * Set the value for the object at the given column index.
   * 
   * @param aValue
   * @param node
   * @param column
   */
  void setValueAt(Object aValue, Object node, int column);
}
