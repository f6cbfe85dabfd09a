/*
 * Supplies a combo box with the string values of the nodes selected by an XPath over a document,
 * plus a selection. reload evaluates the expression and, only when the resulting strings differ
 * from the current list, replaces the list and fires a removal event for the old range, then an
 * added event for the new one. The selection is kept as a string, separate from the list.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComponent;

import org.jaxen.jdom.JDOMXPath;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;

public final class XPathModel extends AbstractListModel implements ComboBoxModel, LoaderModel {
	private final JDOMXPath xpath;
	private final ArrayList<String> list;
	private final ArrayList<String> tmp;
	private String selected;

	XPathModel(JDOMXPath xpath) {
		this.xpath = xpath;
		list = new ArrayList<String>();
		tmp = new ArrayList<String>();
	}

	@Override
	public boolean reload(Params params, Document doc, Element context, JComponent parent) {

		// tmp is filled on each reload and only compared with list afterwards, so an unchanged
		// result fires no events and returns false.
		tmp.clear();
		try {
			Object o;
			for (Object obj : xpath.selectNodes(doc)) {
				if (obj instanceof Element) {
					o = JDomHelper.getAllTexts((Element) obj);
				} else if (obj instanceof Attribute) {
					o = ((Attribute) obj).getValue();
				} else if (obj instanceof Text) {
					o = ((Text) obj).getText();
				} else {
					// Node types other than elements, attributes and text nodes are ignored.
					continue;
				}
				tmp.add((String) o);
			}
		} catch (Exception e) {
			// If evaluation fails, the strings collected before the failure are still compared
			// with list and may replace it.
			e.printStackTrace();
		}
		if (tmp.equals(list)) {
			return false;
		}
		int i = list.size();
		list.clear();
		if (i > 0) {
			fireIntervalRemoved(this, 0, i - 1);
		}
		list.addAll(tmp);
		i = list.size();
		if (i > 0) {
			fireIntervalAdded(this, 0, i - 1);
		}
		return true;
	}

	// ComboBoxModel
	@Override
	public void setSelectedItem(Object item) {
		String s;
		if (item == null) {
			s = null;
		} else {
			// Any item is stored by its toString; listeners are told only when the text actually
			// changes, with -1 as the index range.
			s = item.toString();
		}
		if (!StringHelper.equals(s, selected)) {
			selected = s;
			this.fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public Object getSelectedItem() {
		return selected;
	}

	// ListModel
	@Override
	public int getSize() {
		return list.size();
	}

	@Override
	public Object getElementAt(int index) {
		return list.get(index);
	}

	/**
	 * Returns the longest string among the selection and the list, or the first element when
	 * nothing is selected; on equal lengths the earlier candidate wins. Returns null for an empty
	 * list with no selection.
	 */
	@Override
	public String getPrototype() {
		String prototype = (String) this.getSelectedItem();
		for (int i = 0, j = this.getSize(); i < j; i++) {
			String o = (String) this.getElementAt(i);
			if (prototype == null || prototype.length() < o.length()) {
				prototype = o;
			}
		}
		return prototype;
	}
}
