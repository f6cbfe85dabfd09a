package be.belvino.util.swing;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
* This table model is sorted on a column. Its content is filtered by
* conditions. When its content change, the table is notified. This table
* model supports 6 kinds of filtering constraints on a Comparable class or on
* a class implementing toString().<br/>
* This table model does not support cell edition.<br/>
* This table model is not efficient for large datas.
*/
public class FilteredTableModel
	extends ArrowTableModel
	implements Comparator<ArrayList<Object>>, MouseListener {

	/**
	 * Constraint is an evaluation "lesser than"
	 */
	public static final int LOWER_THAN = 0;

	/**
	 * Constraint is an evaluation "lesser than or equals to"
	 */
	public static final int LOWER_THAN_OR_EQUALS_TO = 1;

	/**
	 * Constraint is an equality evaluation
	 */
	public static final int EQUALS_TO = 2;

	/**
	 * Constraint is an evaluation "greater than or equals to"
	 */
	public static final int GREATER_THAN_OR_EQUALS_TO = 3;

	/**
	 * Constraint is an evaluation "greater than"
	 */
	public static final int GREATER_THAN = 4;

	/**
	 * Constraint is an inequality evaluation
	 */
	public static final int NOT_EQUALS_TO = 5;

	/**
	 * The date format used when the content of a cell is a date (rendering)
	 */
	public SimpleDateFormat dateformat = new SimpleDateFormat("kk:mm dd/MM/yyyy");

	private Vector<FilterListener> listeners = new Vector<FilterListener>(); // filter listeners
	/**
	 * Every row added, including those hidden by filters.
	 */
	private ArrayList<ArrayList<Object>> datas = new ArrayList<ArrayList<Object>>(); // datas
	/**
	 * The rows that pass every filter, sorted. Table row indexes refer to this list. filter()
	 * replaces it rather than clearing it.
	 */
	private ArrayList<ArrayList<Object>> filtered; // filtered datas
	private ArrayList<String> columns = new ArrayList<String>(); // columns names
	private ArrayList<Class<?>> columnstype = new ArrayList<Class<?>>(); // columns types
	private ArrayList<FilterConstraint> filters; // filters

	/**
	* Creates a new model on a table and install a mouse listener
	* to allow sorting (by clicks in the table header).
	* @param table the table to which this model is linked
	*/
	public FilteredTableModel(JTable table) {
		super(table);
		filtered = new ArrayList<ArrayList<Object>>();
		filters = new ArrayList<FilterConstraint>();
		// Header clicks choose the sort column.
		table.getTableHeader().addMouseListener(this);
		// Date cells are shown with dateformat.
		table.setDefaultRenderer(Date.class, new DateRenderer());
	}

	/**
	* Adds a filter listener that will be notified by
	* each filter changed.
	*/
	public void addFilterListener(FilterListener ml) {
		if(ml == null) throw new NullPointerException("the listener cannot be null");
		listeners.add(ml);
	}

	/**
	* Removes a filter listener.
	*/
	public void removeFilterListener(FilterListener ml) {
		listeners.remove(ml);
	}

	/**
	* Notify the listeners that the filters have been modified.
	*/
	protected void fireFilterChanged() {
		// Listeners are notified in the order they were added, and a listener added twice is
		// notified twice.
		for(int i=0; i<listeners.size(); i++)
			listeners.get(i).filterChanged();
	}

	/**
	* Adds a column. Calls addColumn(String, Class, Object[]).
	* @param name the name of the column
	* @param type the type of the column
	*/
	public void addColumn(String name, Class<?> type) {
		addColumn(name, type, null);
	}

	/**
	* Adds a column.
	* @param name the name of the column
	* @param type the type of the column
	* @param defaults the values to be set in the existing rows, by row index
	*/
	public synchronized
		void addColumn(String name, Class<?> type, Object[] defaults) {
		// Existing rows shorter than the old column count are first padded with null so the new
		// value lands in the new column. Example: with defaults of length 2 and three rows, row 2
		// gets null.
		if(type == null) throw new NullPointerException("type cannot be null");
		int l = columns.size();
		columns.add(name);
		columnstype.add(type);
		for(int i=datas.size()-1; i>=0; i--) {
			ArrayList<Object> lo = datas.get(i);
			while(lo.size() < l) lo.add(null);
			if(defaults != null && defaults.length > i) lo.add(defaults[i]);
			else lo.add(null);
		}
		fireTableStructureChanged();
	}

	/**
	 * adds a row without refreshing the table
	 * @param row the values of the row, one per column
	 * @return true if the row is displayed by the model
	 */
	public synchronized boolean addRowWithoutNotify(Object[] row) {
		// Cells past the column count are dropped and missing ones become null. A cell must be of
		// the column type or a subclass of it.
		if(row == null) throw new NullPointerException("row cannot be null");
		ArrayList<Object> v = new ArrayList<Object>();
		for(int i=0; i<columns.size(); i++) {
			if(i < row.length) {
				if(row[i] != null && !columnstype.get(i).isAssignableFrom(row[i].getClass()))
					throw new IllegalArgumentException("wrong type for element " + i);
				v.add(row[i]);
			} else
			v.add(null);
		}
		// The row is kept in datas even when hidden, so removing the filter later shows it.
		datas.add(v);
		// Returns before sorting, so a hidden row leaves the display untouched and addRow fires
		// nothing.
		for(FilterConstraint fc: filters) if(fc.remove(v)) return false;
		filtered.add(v);
		// The whole view is resorted on each add.
		Collections.sort(filtered, this);
		return true;
	}

	/**
	 * adds a row
	 * @param row the values of the row, one per column
	 */
	public synchronized void addRow(Object[] row) {
		if(addRowWithoutNotify(row)) fireTableDataChanged();
	}

	/**
	 * removes every rows from this table model
	 */
	public synchronized void clear() {
		datas.clear();
		int os = filtered.size();
		filtered.clear();
		if(os > 0) fireTableRowsDeleted(0, os - 1);
	}

	/**
	* Gets the column type for an index.
	*/
	@SuppressWarnings("unchecked") public synchronized
		Class<?> getColumnClass(int col) {
		return columnstype.get(col);
	}

	/**
	* Gets the column name for an index.
	*/
	@SuppressWarnings("unchecked") public synchronized
		String getColumnName(int col) {
		return columns.get(col);
	}

	/**
	* Gets the number of row displayed by this table.
	*/
	public synchronized int getRowCount() {
		return filtered.size();
	}

	/**
	* Gets the number of column displayed by this table.
	*/
	public synchronized int getColumnCount() {
		return columns.size();
	}

	/**
	* Gets the content of a cell.
	*/
	@SuppressWarnings("unchecked") public synchronized
		Object getValueAt(int row, int col) {
		return filtered.get(row).get(col);
	}

	/**
	* Removes a column by its index.
	* @param index the index of the column to remove, between 0 and
	* the number of columns minus 1.
	* Every filters concerning this column is removed and the FilterListeners
	* are notified if some filters have been removed.
	*/
	@SuppressWarnings("unchecked") public synchronized
		void removeColumn(int index) {
		if(index < 0 || index >= columns.size())
			throw new IndexOutOfBoundsException("wrong index");
		columns.remove(index);
		columnstype.remove(index);
		if(order == columns.size() && order > 0) order--;
		int l = columns.size()-1;
		ArrayList al;
		for(int i=datas.size()-1; i>=0; i--) {
			al = datas.get(i);
			if(al.size() > index) al.remove(index);
			while(al.size() < l) al.add(null);
		}
		boolean filterschanged = false;
		// Filters on the removed column are dropped, and those on later columns shift down one
		// index to follow their column.
		for(Iterator<FilterConstraint> i=filters.iterator(); i.hasNext(); ) {
			FilterConstraint fc = i.next();
			if(fc.col == index) {
				i.remove();
				filterschanged = true;
			} else if(fc.col > index) {
				fc.col--;
				filterschanged = true;
			}
		}
		if(filterschanged) {
			filter();
			fireFilterChanged();
		}
		fireTableStructureChanged();
	}

	/**
	* Creates a new filter. The created filter is immediately used for filtering
	* the table content and filterChanged is called on each FilterListeners.
	* @param col the column concerned by the filter
	* @param constraint the constraint. It must be of one of the following values :
	* LOWER_THAN, LOWER_THAN_OR_EQUALS_TO, EQUALS_TO, GREATER_THAN_OR_EQUALS_TO, GREATER_THAN, NOT_EQUALS_TO.
	* @param ref the reference value. It must inherits the Comparable class or implement correctly toString().
	*/
	public synchronized
		FilterConstraint createFilter(int col, int constraint, Comparable<?> ref) {
		FilterConstraint fc = new FilterConstraint(col, constraint, ref);
		filters.add(fc);
		filter();
		fireFilterChanged();
		return fc;
	}

	/**
	 * gets a filter by its index
	 * @param index
	 * @return the filter at the given index
	 * @throws IndexOutOfBoundsException if the index doesn't exists
	 */
	public synchronized FilterConstraint getFilter(int index) {
		return filters.get(index);
	}

	/**
	 * gets the number of filters applied to this model
	 * @return the number of filters
	 */
	public synchronized int getFilterCount() {
		return filters.size();
	}

	/**
	 * removes a filter from the table and notifies the listeners
	 * @param filterindex the index of the filter to remove
	 */
	public synchronized void removeFilter(int filterindex) {
		filters.remove(filterindex);
		filter();
		fireFilterChanged();
	}

	/**
	 * Rebuilds the view from datas. Row events cover only the change in size, counted from row 0:
	 * going from 10 to 7 rows fires deleted 0 to 2, then a full data change.
	 */
	private void filter() {
		int os = filtered.size();
		if(filters.isEmpty()) {
			filtered = new ArrayList<ArrayList<Object>>(datas);
		} else {
			filtered = new ArrayList<ArrayList<Object>>();
			O : for(ArrayList<Object> a: datas) {
				for(FilterConstraint fc: filters) if(fc.remove(a)) continue O;
				filtered.add(a);
			}
		}
		Collections.sort(filtered, this);
		int ns = filtered.size();
		if(os > ns) fireTableRowsDeleted(0, os - ns - 1);
		else if(os < ns) fireTableRowsInserted(0, ns - os - 1);
		fireTableDataChanged();
	}

	/**
	 * Orders rows on column order. With reverse false, greater values come first and null cells
	 * come last; reverse flips both. Cells that are not both Comparable count as equal.
	 */
	public int compare(ArrayList<Object> o1, ArrayList<Object> o2) {
		Object e1 = o1.get(order);
		Object e2 = o2.get(order);
		if(e1 == null) return (e2 == null)? 0 : Boolean.valueOf(reverse).booleanValue()? -1 : 1;
		else if(e2 == null) return Boolean.valueOf(reverse).booleanValue()? 1 : -1;
		else if(e1 instanceof Comparable && e2 instanceof Comparable) {
			if(reverse) return ((Comparable)e1).compareTo(e2);
			else return ((Comparable)e2).compareTo(e1);
		} else return 0;
	}

	public void mouseClicked(MouseEvent e) {
		int col = table.getTableHeader().columnAtPoint(e.getPoint());
		if(col > -1) {
			synchronized(this) {
				// A click on a new column starts without reverse, and a second click on the same
				// column flips it.
				if(col != order) { order = col; reverse = false; }
				else reverse = !reverse;
				Collections.sort(filtered, this);
				fireTableDataChanged();
			}
		}
	}

	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	/**
	 * One filter: a row is hidden when its cell in col fails the comparison with ref.
	 */
	@SuppressWarnings("unchecked") public class FilterConstraint {

		private int col, constraint;
		private Comparable ref;

		private FilterConstraint(int col, int constraint, Comparable ref) {
			// Rejects constraint values outside the six constants.
			switch(constraint) {
			case LOWER_THAN: case LOWER_THAN_OR_EQUALS_TO:
			case EQUALS_TO: case GREATER_THAN_OR_EQUALS_TO:
			case GREATER_THAN: case NOT_EQUALS_TO:
				this.col = col;
				this.constraint = constraint;
				this.ref = ref;
				break;
			default: throw new IllegalStateException("unknown comparison type");
			}
		}

		/**
		 * Returns true when the row must be hidden. For ordering constraints a null cell is always
		 * hidden. With a String reference the cell is compared through toString(), so numbers
		 * compare as text and "10" sorts before "9".
		 */
		private boolean remove(ArrayList<Object> a) {
			Object o2 = a.get(col);
			if(ref instanceof String && o2 != null) o2 = o2.toString();
			switch(constraint) {
			// Keeps the cell only when cell is less than ref, that is when ref.compareTo(cell) is
			// greater than 0.
			case LOWER_THAN: return o2 == null || ref.compareTo(o2) <= 0;
			case LOWER_THAN_OR_EQUALS_TO: return o2 == null || ref.compareTo(o2) < 0;
			// A null cell never equals ref, so it is hidden under EQUALS_TO and kept under
			// NOT_EQUALS_TO.
			case EQUALS_TO: return !ref.equals(o2);
			case GREATER_THAN_OR_EQUALS_TO: return o2 == null || ref.compareTo(o2) > 0;
			case GREATER_THAN: return o2 == null || ref.compareTo(o2) >= 0;
			case NOT_EQUALS_TO: return ref.equals(o2);
			default: throw new IllegalStateException("unknown comparison type");
			}
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(columns.get(col));
			switch(constraint) {
			case LOWER_THAN: sb.append(" <  "); break;
			case LOWER_THAN_OR_EQUALS_TO: sb.append(" <= "); break;
			case EQUALS_TO: sb.append(" == "); break;
			case GREATER_THAN_OR_EQUALS_TO: sb.append(" >= "); break;
			case GREATER_THAN: sb.append(" >  "); break;
			case NOT_EQUALS_TO: sb.append(" != "); break;
			default: sb.append(" ?? ");
			}
			// Dates use the model's format so the list matches the cells.
			if(ref instanceof Date) sb.append(dateformat.format((Date)ref));
			else sb.append(ref);
			return sb.toString();
		}

	}

	private class DateRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Only registered for Date columns, so any non-null value here is cast to Date.
			return super.getTableCellRendererComponent(table, value == null ? null : dateformat.format((Date)value), isSelected, hasFocus, row, column);
		}
	}

}
