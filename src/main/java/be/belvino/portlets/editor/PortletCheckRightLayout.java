/*
 * Flow layout whose zones are named sets of boolean flags, one flag per entry in RIGHTS. The zones
 * are read from the layout element's "zone" children and written back by save(), where only flags
 * that are true become "true" attributes. The edit dialog shows them in a table working on copied
 * arrays, and they are copied back into the layout only when the dialog is applied.
 */
package be.belvino.portlets.editor;

import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.ObjectPair;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

/**
 * Layout de filtre de droits : chaque zone est associée à un ensemble de droits.
 */
class PortletCheckRightLayout extends PortletFlowLayout {

	/**Le nom du layout*/
	public final static String NAME = "Filtre de droits";
	/**La classe du layout*/
	public final static String CLASS = "be.belvino.portlets.layout.CheckRightLayout";
	/**La déclaration de par défaut du layout*/
	public final static String DEF = "<component><container>"
		+ "<layout class=\"be.belvino.portlets.layout.CheckRightLayout\">"
		+ "<zone name=\"docRead\"   docManage=\"true\" docWrite=\"true\" docRead=\"true\"/>"
		+ "<zone name=\"docWrite\"  docManage=\"true\" docWrite=\"true\"/>"
		+ "<zone name=\"docManage\" docManage=\"true\"/>"
		+ "<zone name=\"catRead\"   catManage=\"true\" catWrite=\"true\" catRead=\"true\"/>"
		+ "<zone name=\"catWrite\"  catManage=\"true\" catWrite=\"true\"/>"
		+ "<zone name=\"catManage\" catManage=\"true\"/>"
		+ "</layout></container></component>";

	public final static String ICON = "images/user.gif";

	/**
	 * The order fixes each flag's index in the boolean arrays and its table column (index i is
	 * column i+1).
	 */
	private final String[] RIGHTS = {"docNone", "docRead", "docWrite", "docManage", "docNotPresent", "catNone", "catRead", "catWrite", "catManage", "catNotPresent"};
	/**
	 * TreeMap, so getZones() and save() list zones sorted by name.
	 */
	private final Map<String, boolean[]> zones = new TreeMap<String, boolean[]>();

	/**
	 * Constructeur
	 */
	PortletCheckRightLayout(PortletEditorComponent editor, Element elem, Iterator<Element> iter, Element parent, String arg)
		throws Exception {
		super(editor, iter, parent, arg);
		// A name for which getStringOrNull yields null fails the load, and a repeated name throws
		// IllegalArgumentException.
		for (Element e : (List<Element>)elem.getChildren("zone")) {
			String s = StringHelper.getStringOrNull(e.getAttributeValue("name"));
			if (s==null) {
				throw new NullPointerException("Missing zone name");
			}
			if (zones.containsKey(s)){
				throw new IllegalArgumentException("Zone " + s + " already defined");
			}
			boolean rights[] = new boolean[RIGHTS.length];
			for (int i = 0; i < RIGHTS.length; i++) {
				// Only the exact value "true" sets a flag. The default "docWrite" zone, for
				// instance, gets docWrite and docManage set and the other eight cleared.
				rights[i] = "true".equals(e.getAttributeValue(RIGHTS[i]));
			}
			zones.put(s, rights);
		}
	}

	Icon getIcon() {
		return ToolkitHelper.getIcon(ICON);
	}

	String getComponentName() {
		return NAME;
	}

	String [] getZones() {
		return zones.keySet().toArray(new String[zones.size()]);
	}

	Element save()
		throws Exception {
		Element content = super.save();
		Element e = content.getChild("container");
		Element e1 = new Element("layout").setAttribute("class",CLASS);
		Element e2;
		for (Map.Entry<String, boolean[]> entry : zones.entrySet()) {
			e1.addContent(e2 = new Element("zone"));
			e2.setAttribute("name", entry.getKey());
			boolean rights[] = entry.getValue();
			for (int i = 0; i < RIGHTS.length; i++) {
				// False flags are omitted, which the constructor reads back as false.
				if (rights[i]) e2.setAttribute(RIGHTS[i], "true");
			}
		}
		// The layout element is inserted first in the container, before the children.
		e.addContent(0, e1);
		return content;
	}

	protected DialogConfig getEditDialog(AbstractPortletLayout parent, Wrapper w)
		throws Exception {
		return new DialogConfigUnknown(parent, w);
	}

	protected class DialogConfigUnknown extends DialogConfigLayout {

		private final Model model;

		DialogConfigUnknown(AbstractPortletLayout parent, Wrapper w) throws Exception {
			super(parent, w);
			addToGeneralPanel("Zones : ", new JScrollPane(new JTable(model = new Model())), 0.0);
			setVisible();
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// Delete with exactly one child, once confirmed, sets the dialog's element to that
				// child's saved XML and closes. Any other action goes to the standard handling,
				// and errors are shown through params.
				if (e.getSource() == bDelete && wrappers.size() == 1 && JOptionPane.showConfirmDialog(this, "Extraire le composant interne ?") == JOptionPane.YES_OPTION) {
					element = wrappers.get(0).save();
					close(null);
				} else {
					super.actionPerformed(e);
				}
			} catch (Exception ex) {
				params.showErrorMessage(this, ex);
			}
		}

		protected String close(boolean apply) throws Exception {
			// A non-null result from the superclass is returned as is, and the zones stay
			// untouched.
			String s = super.close(apply);
			if (s!=null) return s;
			if (apply) {
				// On apply, the zones are replaced wholesale by copies of the table rows, so the
				// layout does not share arrays with the model.
				zones.clear();
				for (ObjectPair<String, boolean[]> z : model.zones) {
					boolean[] b = new boolean[RIGHTS.length];
					System.arraycopy(z.o2, 0, b, 0, RIGHTS.length);
					zones.put(z.o1, b);
				}
			}
			return null;
		}

		private class Model extends AbstractTableModel {

			/**
			 * Copies of the layout's zones, so editing the table changes nothing until the dialog
			 * is applied.
			 */
			List<ObjectPair<String, boolean[]>> zones = new ArrayList<ObjectPair<String, boolean[]>>();

			Model() {
				for (Map.Entry<String, boolean[]> z : PortletCheckRightLayout.this.zones.entrySet()) {
					boolean[] b = new boolean[RIGHTS.length];
					System.arraycopy(z.getValue(), 0, b, 0, RIGHTS.length);
					zones.add(new ObjectPair<String, boolean[]>(z.getKey(), b));
				}
			}
			public int getColumnCount() {
				return RIGHTS.length + 1;
			}

			public String getColumnName(int column) {
				if (column == 0) return "Zone";
				if (column > 0 && column <= RIGHTS.length) return RIGHTS[column - 1];
				return null;
			}

			public Class<?> getColumnClass(int column) {
				if (column == 0) return String.class;
				if (column > 0 && column <= RIGHTS.length) return Boolean.class;
				return null;
			}

			public int getRowCount() {
				// One extra blank row at the end is where a new zone is entered.
				return zones.size() + 1;
			}

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return true;
			}

			public Object getValueAt(int row, int col) {
				if (col < 0 || col > RIGHTS.length) throw new IllegalArgumentException("Wrong column index " + col);
				if (row < 0 || row > zones.size()) throw new IllegalArgumentException("Wrong column index " + col);
				if (row < zones.size()) {
					ObjectPair<String, boolean[]> z = zones.get(row);
					if (col == 0) return z.o1;
					return new Boolean(z.o2[col - 1]);
				}
				// The blank row shows an empty name and unticked flags.
				if (col == 0) return "";
				return Boolean.FALSE;
			}

			public void setValueAt(Object value, int row, int col) {
				if (col < 0 || col > RIGHTS.length) throw new IllegalArgumentException("Wrong column index " + col);
				if (row < 0 || row > zones.size()) throw new IllegalArgumentException("Wrong column index " + col);
				try {
					if (row < zones.size()) {
						ObjectPair<String, boolean[]> z = zones.get(row);
						if (col == 0) {
							// Renaming ignores an unchanged name or one for which getStringOrNull
							// yields null, and rejects a name that another row already uses.
							if (!value.equals(z.o1) && StringHelper.getStringOrNull((String)value) != null) {
								for (int i = 0; i < zones.size(); i++) {
									if (i == row) continue;
									if (value.equals(zones.get(i).o1)) {
										throw new IllegalArgumentException("La zone " + value + " existe déjà");
									}
								}
								z.o1 = (String)value;
							}
						} else {
							z.o2[col - 1] = ((Boolean)value).booleanValue();
						}
						fireTableRowsUpdated(row, row);
					} else if (col == 0 && StringHelper.getStringOrNull((String)value) != null) {
						for (ObjectPair<String, boolean[]> zone : zones) {
							if (value.equals(zone.o1)) {
								throw new IllegalArgumentException("La zone " + value + " existe déjà");
							}
						}
						zones.add(new ObjectPair<String, boolean[]>((String)value, new boolean[RIGHTS.length]));
						fireTableRowsInserted(row, row);
					}
				} catch (RuntimeException e) {
					// Runtime errors such as duplicate names are shown in a message box instead of
					// reaching the table.
					JOptionPane.showMessageDialog(null, e, "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}

	}

}
