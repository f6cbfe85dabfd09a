package be.belvino.util.swing;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of a TreeTableModel: holds the root and the TreeModelListeners. Subclasses give the
 * children and the columns.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel
{
	protected Object root;
	protected EventListenerList listenerList = new EventListenerList();

	public AbstractTreeTableModel(Object root)
	{
		this.root = root;
	}

	public Object getRoot() {return root;}

	public boolean isLeaf(Object node) {return getChildCount(node) == 0;}

	/** Values are edited through setValueAt, not through tree paths. */
	public void valueForPathChanged(TreePath path, Object newValue) {}

	public void addTreeModelListener(TreeModelListener l) {listenerList.add(TreeModelListener.class, l);}
	public void removeTreeModelListener(TreeModelListener l) {listenerList.remove(TreeModelListener.class, l);}

	public Class getColumnClass(int column) {return Object.class;}

	/** Only the tree column is editable, so clicks there reach the tree. */
	public boolean isCellEditable(Object node, int column) {return getColumnClass(column) == TreeTableModel.class;}

	public void setValueAt(Object aValue, Object node, int column) {}

	/**
	 * Tells the listeners that everything below the last node of path changed.
	 */
	protected void fireTreeStructureChanged(Object source, Object[] path)
	{
		Object[] listeners = listenerList.getListenerList();
		TreeModelEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == TreeModelListener.class)
			{
				if (e == null)
					e = new TreeModelEvent(source, path);
				((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
			}
		}
	}
}
