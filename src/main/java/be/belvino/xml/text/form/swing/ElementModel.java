/*
 * Shows the child elements of a JDOM element as table rows with two columns, each read from and
 * written to an attribute named by the column heading. When editable, one blank row follows the
 * children; entering a key there appends a new child, and clearing a row's key detaches that
 * child, with the matching table events fired.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.util.StringHelper;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

public class ElementModel extends AbstractTableModel {
	protected final Element element;
	public final String rowName, nameName, valueName;
	public final boolean editable;

	public ElementModel(
		Element element,
		String rowName,
		String keyName,
		String valueName,
		boolean editable) {
		this.element = element;
		this.rowName = rowName;
		this.nameName = keyName;
		this.valueName = valueName;
		this.editable = editable;
	}

	/** {@inheritDoc} */
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	/** {@inheritDoc} */
	public String getColumnName(int column) {
		return (column == 0) ? nameName : valueName;
	}

	/** {@inheritDoc} */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if(!editable) return false;
		// getValueAt gives null for the blank trailing row and for a child without a key, so its
		// value cell stays locked until a key is entered.
		if(columnIndex==1 && getValueAt(rowIndex, 0)==null) return false; // can't change value of new row
		return true;
	}

	/** {@inheritDoc} */
	public int getRowCount() {
		// The extra row is the blank entry row used to add a child.
		return element.getChildren().size() + (editable ? 1 : 0);
	}

	/** {@inheritDoc} */
	public int getColumnCount() {
		return 2;
	}

	/** {@inheritDoc} */
	public Object getValueAt(int rowIndex, int columnIndex) {
		List l = element.getChildren();
		if (rowIndex >= l.size())
			return null;
		// The column heading doubles as the attribute name.
		return ((Element) l.get(rowIndex)).getAttributeValue(
			getColumnName(columnIndex));
	}

	/** {@inheritDoc} */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if(!editable) return;
		List l = element.getChildren();
		int s = l.size();
		Element e;
		if (rowIndex >= s) {
			// Editing the blank row appends a child named rowName at index s.
			l.add(e = new Element(rowName));
			rowIndex = s;
		} else
			e = (Element) l.get(rowIndex);
		String name = getColumnName(columnIndex);
		String s2 = null;
		if (aValue != null) {
			// Values are trimmed, and an empty result counts as null and removes the attribute.
			s2 = aValue.toString().trim();
			if (s2.length() == 0)
				s2 = null;
		}
		if (s2 == null) {
			e.removeAttribute(name);
		} else {
			e.setAttribute(name, s2);
		}
		// A child left without a key is detached; for the blank row no delete event fires, since
		// that row was never a real child.
		if (StringHelper.isEmpty(e.getAttributeValue(nameName))) {
			e.detach();
			if (rowIndex != s) {
				fireTableRowsDeleted(rowIndex, rowIndex);
			}
		} else {
			fireTableCellUpdated(rowIndex, columnIndex);
			if (rowIndex == s) {
				// The row after the new child is the new blank row; with 2 children, a key typed
				// in row 2 appends the child there and reports row 3 as inserted.
				fireTableRowsInserted(s + 1, s + 1);
			}
		}
	}

}
