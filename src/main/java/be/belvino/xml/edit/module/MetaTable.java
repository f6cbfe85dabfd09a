/*
 * Shows a map of meta names to values as a three-column table (name, value, info) backed by a
 * MapTableModel built on that map, with info text supplied per name by MetaHelper. When the table
 * is editable, the name column edits through an editable combo that offers known names not yet in
 * the map, and the value column through a combo refilled for each row from MetaHelper's predefined
 * values. An optional Check greys out read-only keys and filters names, imports and exports.
 * Exports and imports move entries between the map and a properties file the user picks.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.util.MetaHelper;
import be.belvino.util.swing.MapTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public final class MetaTable extends JTable {

	/**
	 * Field initializers run only after the super constructor returns, so getModel() already
	 * returns the anonymous MapTableModel passed to super below.
	 */
	private final MapTableModel model = (MapTableModel) getModel();
	private final Class<? extends MetaHelper.Meta> cl;
	private final Set<String> metanames;
	private final Set<String> predefined;
	private final Map<String, String> metas;
	private final DefaultComboBoxModel modelNames;
	private final JComboBox comboNames;
	private final DefaultComboBoxModel modelValues;
	private final JComboBox comboValues;
	private final MapTableModel.Check check;

	public MetaTable(final Class<? extends MetaHelper.Meta> cl, Set<String> predefined, Set<String> metanames, Map<String, String> metas, final boolean editable, final MapTableModel.Check check) {
		super(new MapTableModel(metas, "name", "value", "info", editable, check, new MapTableModel.Info() {

			public String getInfo(String name) {
				return MetaHelper.getInfo(cl, name);
			}
		}) {

			// After a name is written into column 0, a meta with predefined values must hold one
			// of them; otherwise its value is reset to the first one. Example: predefined
			// {"yes","no"} and current value "maybe" (or none) leaves i at -1, so "yes" is stored
			// and the table refreshed.
			public void setValueAt(Object value, int row, int column) {
				super.setValueAt(value, row, column);
				Object name = getValueAt(row, column);
				if (column == 0 && name != null) {
					String meta = name.toString();
					if (meta.length() <= 0) {
						return;
					}
					String[] predef = MetaHelper.getPredefinedValues(cl, meta);
					if (predef != null && predef.length != 0) {
						String val = map.get(meta);
						int i = -1;
						if (val != null) {
							// Scans backwards and stops on a match; i ends at -1 only when no
							// predefined value equals val, and stays -1 when val is null.
							for (i = predef.length - 1; i >= 0; i--) {
								if (val.equals(predef[i])) {
									break;
								}
							}
						}
						if (i < 0) {
							map.put(meta, predef[0]);
							fireTableDataChanged();
						}
					} else {
						return;
					}
				} else {
					return;
				}
			}
		});
		this.check = check;
		this.cl = cl;
		this.predefined = predefined;
		this.metanames = metanames;
		this.metas = metas;
		if (editable) {
			modelNames = new DefaultComboBoxModel();
			comboNames = new JComboBox(modelNames);
			comboNames.setEditable(true);
			// updateCombo reads metanames, predefined, metas and check, so those fields must be
			// assigned above before this call.
			updateCombo();
			getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(comboNames));
			modelValues = new DefaultComboBoxModel();
			comboValues = new JComboBox(modelValues);
			getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(comboValues) {

				// Runs each time a value cell starts editing and refills the choices for that
				// row's name. The combo stays free-text when the name has no predefined values, or
				// when the list contains an empty string; {"", "A"} gives an editable combo
				// offering "" and "A".
				public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
					modelValues.removeAllElements();
					String name = (String) getValueAt(row, 0);

					String[] predef = MetaHelper.getPredefinedValues(cl, name);
					boolean editable;
					if (predef == null) {
						editable = true;
					} else {
						editable = false;
						for (int i = 0; i < predef.length; i++) {
							modelValues.addElement(predef[i]);
							if (predef[i].length() == 0) {
								editable = true;
							}
						}
					}
					comboValues.setEditable(editable);
					return super.getTableCellEditorComponent(table, value, isSelected, row, column);
				}
			});
			// Lets tableChanged rebuild the name choices after the model changes, so names already
			// used drop out of the combo.
			model.addTableModelListener(this);
			Utils.setFont(comboNames, AbstractModule.MICRO_FONT);
			Utils.setFont(comboValues, AbstractModule.MICRO_FONT);
		} else {
			modelNames = null;
			modelValues = null;
			comboNames = null;
			comboValues = null;
		}

		if (check != null) {
			setDefaultRenderer(String.class, new DefaultTableCellRenderer() {

				// Colours every cell of a row from its key and value: grey when the key is
				// read-only, red when a key ending in "?" names a read-only base key (for example
				// "lang?" with "lang" read-only), red when MetaHelper.check rejects the value,
				// black otherwise. Installed only when a Check is given, and only for columns
				// reported as String.
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					String key = (String) getValueAt(row, 0);
					String val = (String) getValueAt(row, 1);
					if (!check.isEditable(key)) {
						comp.setForeground(Color.GRAY);
					} else if (key != null && key.endsWith("?") && !check.isEditable(key.substring(0, key.length() - 1))) {
						comp.setForeground(Color.RED);
					} else if (!MetaHelper.check(cl, key, val)) {
						comp.setForeground(Color.RED);
					} else {
						comp.setForeground(Color.BLACK);
					}
					return comp;
				}
			});
		}

		Utils.setFont(this, AbstractModule.MICRO_FONT);
		TableColumnModel cm = getColumnModel();
		cm.getColumn(0).setPreferredWidth(128);
		cm.getColumn(1).setPreferredWidth(128);
		cm.getColumn(2).setPreferredWidth(512);
		setRowHeight(AbstractModule.MICRO_FONT.getSize() + 12);
		setShowGrid(true);
	}

	/**
	 * Over a row, combines MetaHelper's info and regex for that name; info "Date" with regex "\d+"
	 * gives "Date. Format: \d+". With neither the tooltip is null; off the rows the JTable default
	 * is used.
	 */
	public String getToolTipText(MouseEvent event) {
		int row = rowAtPoint(event.getPoint());
		if (row >= 0 && row < getRowCount()) {
			String name = (String) getValueAt(row, 0);
			String info = MetaHelper.getInfo(cl, name);
			Pattern regex = MetaHelper.getRegex(cl, name);
			if (info == null && regex == null) {
				return null;
			} else if (info == null) {
				return regex.pattern();
			} else if (regex == null) {
				return info;
			} else {
				return info + ". " + "Format: " + regex.pattern();
			}
		}
		return super.getToolTipText(event);
	}

	/**
	 * Lets callers refresh the view after changing the map directly, as importMetas does.
	 */
	public void fireTableDataChanged() {
		model.fireTableDataChanged();
	}

	public void tableChanged(TableModelEvent event) {
		super.tableChanged(event);
		// comboNames is null for read-only tables, and also while the JTable constructor is still
		// running, since it calls tableChanged when it installs the model.
		if (comboNames != null) {
			updateCombo();
		}
	}

	/**
	 * Choices are the sorted union of metanames and predefined, minus names already present in
	 * metas, plus an empty entry that sorts first. Example: metanames {a,b}, predefined {c}, metas
	 * holding b gives "", a, c. Each entry, the empty one included, is then dropped when check
	 * reports it read-only.
	 */
	private void updateCombo() {
		modelNames.removeAllElements();
		TreeSet tree = new TreeSet(metanames);
		tree.addAll(predefined);
		tree.removeAll(metas.keySet());
		tree.add("");
		for (Iterator i = tree.iterator(); i.hasNext();) {
			String meta = (String) i.next();
			if (check == null || check.isEditable(meta)) {
				modelNames.addElement(meta);
			}
		}
	}

	/**
	 * Returns null when the save dialog is cancelled or replacing an existing file is declined;
	 * otherwise writes the entries with the given comment and returns the file. I/O errors
	 * propagate, and the stream is closed in the finally block even when store fails.
	 */
	public File exportMetas(File dircur, String name, String comment) throws IOException {
		JFileChooser fc = new JFileChooser(dircur);
		fc.setMultiSelectionEnabled(false);
		fc.setSelectedFile(new File("meta-" + name + ".properties"));
		if (fc.showSaveDialog(Utils.getFirstFrameOrDialog(this)) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File fileex = fc.getSelectedFile();
		if (fileex.exists() && JOptionPane.showConfirmDialog(Utils.getFirstFrameOrDialog(this), I18n.AToms.tr("Le fichier {0} existe, voulez-vous le remplacer?", new Object[] { fileex.toString() }), I18n.AToms.tr("Le fichier existe"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
			return null;
		}
		Properties prop = new MetaProperties();

		if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(Utils.getFirstFrameOrDialog(this), I18n.AToms.tr("Voulez-vous inclure les métas en lecture seule?"), I18n.AToms.tr("Export"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
			// Answering yes copies every entry, read-only ones included; any other answer keeps
			// only keys the check allows, or all of them when there is no check.
			prop.putAll(metas);
		} else {
			for (final Map.Entry<String, String> entry : metas.entrySet()) {
				if (check == null || check.isEditable(entry.getKey())) {
					prop.setProperty(entry.getKey(), entry.getValue());
				}
			}
		}

		FileOutputStream out = new FileOutputStream(fileex);
		try {
			prop.store(out, comment);
		} finally {
			out.close();
		}
		return fileex;
	}

	/**
	 * Loads the chosen properties file and merges its editable keys into metas, overwriting values
	 * under the same key and leaving other entries untouched. Returns null when the dialog is
	 * cancelled.
	 */
	public File importMetas(File dircur) throws IOException {
		JFileChooser fc = new JFileChooser(dircur);
		fc.setMultiSelectionEnabled(false);

		if (fc.showOpenDialog(Utils.getFirstFrameOrDialog(this)) == JFileChooser.APPROVE_OPTION) {
			Properties prop = new Properties();
			File fileex = fc.getSelectedFile();

			FileInputStream in = new FileInputStream(fileex);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
			for (Enumeration e = prop.propertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				if (check == null || check.isEditable(key))
					metas.put(key, prop.getProperty(key));
			}

			fireTableDataChanged();
			return fileex;
		} else {
			return null;
		}
	}

}
