/*
 * Edits two ordered lists kept in a string map: custom columns under the keys COLUMNS:0,
 * COLUMNS:1, … and search fields under SEARCH_FIELDS:0, …. Each value is an attribute map encoded
 * by StringHelper with a backslash escape. The constructor decodes the map into Column and Field
 * objects held in two ArrayLists, taking each list from the defaults when it comes out empty.
 * Three table models read and write those lists directly: ColumnModel and FieldModel behind the
 * editable tables, and SampleModel behind a header-only preview whose column widths can be
 * dragged. Button clicks and a one-shot width timer are handled in actionPerformed, and every
 * column change ends in update(), which rebuilds the preview. On OK, close validates every row,
 * removes the old numbered keys from the caller's map, and writes the lists back unless they match
 * the defaults exactly.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.auto.JTextComponentAuto;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.CompositeImageIcon;
import be.belvino.util.swing.SimpleDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Édition des colonnes personnalisées et des critères de recherche.
 */
final class DialogEditColumns extends SimpleDialog implements ListSelectionListener,
    JTextComponentAuto.CompletionFilter, TableColumnModelListener
{
	//------------------------------------------------------------------------

	/**
	 * Colonnes.
	 */
	private static final String[] COLUMNS = {
		"multi", "name", "tag", "type", "width", "editable"
	};

	//------------------------------------------------------------------------

	/**
	 * Champs.
	 */
	private static final String[] FIELDS = {
		"advanced", "name", "tag", "values"
	};

	//------------------------------------------------------------------------

	/**
	 * Tags par défaut.
	 */
	private final String[] def = new String[] {
		"TYPE",
		"NUM",
		"SCORE",
		"NAME",
		"TAG",
		"AUTHOR",
		"DATE",
		"ID",
		"CREATED"
	};

	//------------------------------------------------------------------------

	/**
	 * Référence vers les méta données.
	 */
	private final Map<String, String> metas;

	/**
	 * Référence vers les méta données par défaut.
	 */
	private final Map<String, String> defs;

	/**
	 * Colonnes.
	 */
	private final ArrayList<Column> columns;

	/**
	 * Champs.
	 */
	private final ArrayList<Field> fields;

	/**
	 * Model pour la table des colonnes.
	 */
	private final ColumnModel cmodel;

	/**
	 * Model pour la table de l'exemple.
	 */
	private final SampleModel smodel;

	/**
	 * Model pour la table des champs.
	 */
	private final FieldModel fmodel;

	/**
	 * Liste des colonnes.
	 */
	private final JTable ctable;

	/**
	 * Liste d'exemple.
	 */
	private final JTable stable;

	/**
	 * Liste des champs.
	 */
	private final JTable ftable;

	/**
	 * Bouton pour ajouter une colonne.
	 */
	private final JButton bAddC;

	/**
	 * Bouton pour monter une colonne.
	 */
	private final JButton bUpC;

	/**
	 * Bouton pour descendre une colonne.
	 */
	private final JButton bDownC;

	/**
	 * Bouton pour supprimer une colonne.
	 */
	private final JButton bDelC;

	/**
	 * Bouton pour ajouter un champ.
	 */
	private final JButton bAddF;

	/**
	 * Bouton pour monter un champ.
	 */
	private final JButton bUpF;

	/**
	 * Bouton pour descendre un champ.
	 */
	private final JButton bDownF;

	/**
	 * Bouton pour supprimer un champ.
	 */
	private final JButton bDelF;

	/**
	 * Nom de la colonne.
	 */
	private final JTextField tfName;

	/**
	 * Tag de la colonne.
	 */
	private final JTextField tfTag;

	/**
	 * Type de colonne.
	 */
	private final JComboBox cbType;

	/**
	 * Option MULTI de la colonne.
	 */
	private final JComboBox cbMulti;

	/**
	 * Timer pour mettre à jour la largeur des colonnes.
	 */
	private final Timer timer;

	/**
	 * Lock.
	 */
	private volatile boolean locked;

	//------------------------------------------------------------------------

	protected DialogEditColumns(JDialog parent, Params params, Map<String, String> metas, Element defs)
	{
		// Turns the XML defaults into the same key/value form as metas before delegating; a null
		// element yields null defaults, so neither list falls back.
		this(parent, params, metas, convert(defs));
	}

	//------------------------------------------------------------------------

	private static Map<String, String> convert(Element defs)
	{
		// With no defaults element there is no defaults map; the main constructor then skips both
		// fallbacks, and close always writes the lists.
		if (defs == null) {
			return null;
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		// One TreeMap is reused for each child; being sorted, it encodes attributes in a fixed
		// alphabetical order, the same order Column.save and Field.save produce through the
		// TreeMap close passes them, so close can compare encoded strings.
		TreeMap<String, String> tree = new TreeMap<String, String>();
		int idx = 0;
		// Each label child becomes COLUMNS:n with n counting from 0, e.g. three labels give
		// COLUMNS:0 to COLUMNS:2; only the attribute names listed in COLUMNS are copied, and
		// absent ones are left out.
		for (Element c : (List<Element>)defs.getChildren("label")) {
			tree.clear();
			for (String a : COLUMNS) {
				String v = c.getAttributeValue(a);
				if (v != null) {
					tree.put(a, v);
				}
			}
			map.put("COLUMNS:" + idx++, StringHelper.encodeToString(tree, '\\'));
		}
		// The counter restarts so search entries are numbered from 0, independently of the
		// columns.
		idx = 0;
		for (Element c : (List<Element>)defs.getChildren("search")) {
			tree.clear();
			for (String a : FIELDS) {
				String v = c.getAttributeValue(a);
				if (v != null) {
					tree.put(a, v);
				}
			}
			map.put("SEARCH_FIELDS:" + idx++, StringHelper.encodeToString(tree, '\\'));
		}
		return map;
	}

	//------------------------------------------------------------------------

	protected DialogEditColumns(JDialog parent, Params params, Map<String, String> metas, Map<String, String> defs)
	{
		super(parent, params, true);
		// metas is kept by reference: close edits the caller's map in place.
		this.metas = metas;
		this.defs = defs;
		// initialisation
		columns = new ArrayList<Column>();
		fields = new ArrayList<Field>();
		// Both lists load from the user's map first; each then falls back to the defaults only if
		// it came out empty, so a user with custom columns but no fields still gets the default
		// fields.
		fill(metas, true, true);
		if (defs != null) {
			if (columns.isEmpty()) {
				fill(defs, true, false);
			}
			if (fields.isEmpty()) {
				fill(defs, false, true);
			}
		}
		// model
		cmodel = new ColumnModel();
		ctable = new JTable(cmodel);
		// Single-row selection matches the buttons, which act on the one row returned by
		// getSelectedRow.
		ctable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ctable.setCellSelectionEnabled(false);
		ctable.setRowSelectionAllowed(true);
		ctable.setColumnSelectionAllowed(false);
		// Reordering is disabled so that view column indices stay equal to model indices, which
		// the editors installed by index in update() rely on.
		ctable.getTableHeader().setReorderingAllowed(false);
		// exemple
		smodel = new SampleModel();
		// The preview has no rows; only its header, one column per Column object, is shown.
		stable = new JTable(smodel);
		// model
		fmodel = new FieldModel();
		ftable = new JTable(fmodel);
		ftable.getTableHeader().setReorderingAllowed(false);
		// panels
		JPanel p1 = new JPanel(new BorderLayout());
		JPanel p2 = new JPanel(new BorderLayout());
		// icons
		ImageIcon iCols = ToolkitHelper.getIcon("images/32x32/table_select_column.png");
		ImageIcon iSearch = ToolkitHelper.getIcon("images/32x32/magnifier.png");
		// tabs
		JTabbedPane tabPane = new JTabbedPane();
		tabPane.addTab(I18n.AToms.tr("Colonnes personnalis\u00e9es"), iCols, p1);
		tabPane.addTab(I18n.AToms.tr("Crit\u00e8res de recherche"), iSearch, p2);
		// stuffs
		panelMain.add(tabPane, BorderLayout.CENTER);
		tabPane.setPreferredSize(new Dimension(800, 600));
		// critères de recherche
		p2.add(new JScrollPane(ftable), BorderLayout.CENTER);
		// sample
		JPanel p3 = new JPanel(new GridLayout(1, 1));
		p3.setBorder(new TitledBorder("Exemple"));
		p1.add(p3, BorderLayout.SOUTH);
		p3.setPreferredSize(new Dimension(0, 80));
		// Horizontal scrollbar always on, with auto-resize off below, lets preview columns keep
		// their own widths even when their total exceeds the panel.
		p3.add(new JScrollPane(stable,
			JScrollPane.VERTICAL_SCROLLBAR_NEVER,
			JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS));
		stable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		stable.getTableHeader().setReorderingAllowed(false);
		// Listening to the preview's column model is how header drags reach columnMarginChanged
		// and, through the timer, the stored widths.
		stable.getColumnModel().addColumnModelListener(this);
		// composants d'édition
		tfName = new JTextField();
		tfName.setToolTipText(I18n.AToms.tr("Commencez par _ pour ne pas traduire"));
		Utils.setFont(tfName, AbstractModule.MINI_FONT);
		tfTag = new JTextField();
		Utils.setFont(tfTag, AbstractModule.MINI_FONT);
		// Attaches auto-completion to the tag field, with this dialog as the CompletionFilter
		// whose filter() supplies the candidates.
		new JTextComponentAuto(tfTag, this);
		// Type choices for the Type column of ctable; the editor that uses them is installed in
		// update().
		cbType = new JComboBox(new String[] {
			"String",
			"int",
			"Boolean",
			"Date",
			"Time",
			"DocumentCategory",
			"Icon",
			"Online",
			"Template"
		});
		Utils.setFont(cbType, AbstractModule.MINI_FONT);
		// CONCAT is offered but stored as null, see ColumnModel.setValueAt.
		cbMulti = new JComboBox(new String[] {
			"CONCAT",
			"FIRST",
			"LAST",
			"MIN",
			"MAX",
			"SUM"
		});
		Utils.setFont(cbMulti, AbstractModule.MINI_FONT);
		// composants
		p1.add(new JScrollPane(ctable), BorderLayout.CENTER);
		JPanel p4 = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JPanel p5 = new JPanel(new FlowLayout(FlowLayout.CENTER));
		// bouton ajout colonne
		bAddC = new JButton(
			new CompositeImageIcon(iCols)
				.add(CompositeIcon.TOP_LEFT, ToolkitHelper.getIcon("images/16x16/add.png"))
		);
		bAddC.setToolTipText(I18n.AToms.tr("Nouvelle colonne"));
		p4.add(bAddC);
		// Every button reports to actionPerformed, which tells them apart by event source.
		bAddC.addActionListener(this);
		// bouton ajout field
		bAddF = new JButton(
			new CompositeImageIcon(iSearch)
				.add(CompositeIcon.TOP_LEFT, ToolkitHelper.getIcon("images/16x16/add.png"))
		);
		bAddF.setToolTipText(I18n.AToms.tr("Nouveau crit\u00e8re"));
		p5.add(bAddF);
		bAddF.addActionListener(this);
		// bouton monter colonne
		bUpC = new JButton(
			new CompositeImageIcon(iCols)
				.add(CompositeIcon.TOP_LEFT, ToolkitHelper.getIcon("images/mini_up.gif"))
		);
		bUpC.setToolTipText(I18n.AToms.tr("D\u00e9placer vers le haut"));
		p4.add(bUpC);
		// Move and delete buttons start disabled until valueChanged sees a selection; add stays
		// enabled, since with no selection it appends.
		bUpC.setEnabled(false);
		bUpC.addActionListener(this);
		// bouton monter field
		bUpF = new JButton(
			new CompositeImageIcon(iSearch)
				.add(CompositeIcon.TOP_LEFT, ToolkitHelper.getIcon("images/mini_up.gif"))
		);
		bUpF.setToolTipText(I18n.AToms.tr("D\u00e9placer vers le haut"));
		p5.add(bUpF);
		bUpF.setEnabled(false);
		bUpF.addActionListener(this);
		// bouton descendre colonne
		bDownC = new JButton(
			new CompositeImageIcon(iCols)
				.add(CompositeIcon.TOP_LEFT, ToolkitHelper.getIcon("images/mini_down.gif"))
		);
		bDownC.setToolTipText("D\u00e9placer vers le bas");
		p4.add(bDownC);
		bDownC.setEnabled(false);
		bDownC.addActionListener(this);
		// bouton desendre field
		bDownF = new JButton(
			new CompositeImageIcon(iSearch)
				.add(CompositeIcon.TOP_LEFT, ToolkitHelper.getIcon("images/mini_down.gif"))
		);
		bDownF.setToolTipText(I18n.AToms.tr("D\u00e9placer vers le bas"));
		p5.add(bDownF);
		bDownF.setEnabled(false);
		bDownF.addActionListener(this);
		// bouton supprimer colonne
		bDelC = new JButton(
			new CompositeImageIcon(iCols)
				.add(CompositeIcon.TOP_LEFT, ToolkitHelper.getIcon("images/16x16/trash.png"))
		);
		bDelC.setToolTipText(I18n.AToms.tr("Supprimer la colonne"));
		p4.add(bDelC);
		bDelC.setEnabled(false);
		bDelC.addActionListener(this);
		// bouton supprimer field
		bDelF = new JButton(
			new CompositeImageIcon(iSearch)
				.add(CompositeIcon.TOP_LEFT, ToolkitHelper.getIcon("images/16x16/trash.png"))
		);
		bDelF.setToolTipText(I18n.AToms.tr("Supprimer le crit\u00e8re"));
		p5.add(bDelF);
		bDelF.setEnabled(false);
		bDelF.addActionListener(this);
		// toolbar
		p1.add(p4, BorderLayout.NORTH);
		p2.add(p5, BorderLayout.NORTH);
		// Both tables share valueChanged, which recomputes all six buttons from both selections on
		// each event.
		ctable.getSelectionModel().addListSelectionListener(this);
		ftable.getSelectionModel().addListSelectionListener(this);
		Utils.setFont(this, AbstractModule.MINI_FONT);
		// timer
		timer = new Timer(1000, this);
		timer.setRepeats(false);
		// spacing
		int h = AbstractModule.MINI_FONT.getSize() + 12;
		ctable.setRowHeight(h);
		stable.setRowHeight(h);
		ftable.setRowHeight(h);
		// complete la table
		ftable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(tfTag));
		// mise à jour de l'exemple
		update();
		// open
		open();
	}

	//------------------------------------------------------------------------

	/**
	 * Charge une configuration.
	 *
	 * @param metas
	 *   Configuration.
	 * @param upColumns
	 *   <code>true</code> s'il faut charger les colonnes personnalisées.
	 * @param upFields
	 *   <code>true</code> s'il faut charger les champs.
	 */
	private void fill(Map<String, String> metas, boolean upColumns, boolean upFields)
	{
		// A single TreeMap is cleared and reused for each entry; the Column and Field constructors
		// copy its values at once and keep no reference to it.
		TreeMap<String, String> temp = new TreeMap<String, String>();
		if (upColumns) {
			int idx = 0;
			// Reads COLUMNS:0, COLUMNS:1, … until the first missing index; a gap ends loading,
			// e.g. with keys 0, 1 and 3 only two columns are loaded.
			for(;;) {
				String str = metas.get("COLUMNS:" + idx);
				if (str == null) {
					break;
				}
				temp.clear();
				// decodeToMap fills temp from the backslash-escaped form that encodeToString
				// writes.
				StringHelper.decodeToMap(str, temp, '\\');
				columns.add(new Column(temp));
				idx++;
			}
		}
		if (upFields) {
			int idx = 0;
			for(;;) {
				// Same numbering rule for search fields, stopping at the first gap.
				String str = metas.get("SEARCH_FIELDS:" + idx);
				if (str == null) {
					break;
				}
				temp.clear();
				StringHelper.decodeToMap(str, temp, '\\');
				fields.add(new Field(temp));
				idx++;
			}
		}
	}

	//------------------------------------------------------------------------

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		int idxC = ctable.getSelectedRow();
		int idxF = ftable.getSelectedRow();
		// Up needs a row above, down a row below, delete any selection; -1 (no selection) disables
		// all three for that table. E.g. with 4 rows and row 3 selected, up and delete are on and
		// down is off.
		bUpC.setEnabled(idxC > 0);
		bDownC.setEnabled(idxC >= 0 && idxC + 1 < ctable.getRowCount());
		bDelC.setEnabled(idxC >= 0);
		bUpF.setEnabled(idxF > 0);
		bDownF.setEnabled(idxF >= 0 && idxF + 1 < ftable.getRowCount());
		bDelF.setEnabled(idxF >= 0);
	}

	//------------------------------------------------------------------------

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Selections are read once before dispatch; -1 means no row is selected.
		int idxC = ctable.getSelectedRow();
		int idxF = ftable.getSelectedRow();
		Object o = e.getSource();
		// Timer fired: copies each preview column's current width into its Column by index, since
		// preview column i shows columns.get(i), then rebuilds the preview.
		if (o == timer) {
			int len = columns.size();
			for (int i = 0; i < len; i++) {
				columns.get(i).width = stable.getColumnModel().getColumn(i).getWidth();
			}
			update();
			return;
		} else
		if (o == bAddC) {
			// The new column goes after the selected row, or at the end with no selection, and
			// becomes selected so it can be edited at once; e.g. with row 1 selected it is
			// inserted at index 2.
			Column c = new Column();
			if (idxC < 0) {
				int idx = ctable.getRowCount();
				columns.add(c);
				// The insert event must follow the list change so the table reads the new row
				// count.
				cmodel.fireTableRowsInserted(idx, idx);
				ctable.getSelectionModel().setSelectionInterval(idx, idx);
			} else {
				columns.add(idxC + 1, c);
				cmodel.fireTableRowsInserted(idxC + 1, idxC + 1);
				ctable.getSelectionModel().setSelectionInterval(idxC + 1, idxC + 1);
			}
			update();
			return;
		} else
		if (o == bDelC) {
			if (idxC < 0) {
				return;
			}
			// Deletion needs OK in the confirmation; any other answer, including closing the
			// prompt, leaves the list untouched.
			if (JOptionPane.showConfirmDialog(bDelC, I18n.AToms.tr("Supprimer cette colonne ?"), I18n.AToms.tr("Confirmation"),
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			{
				return;
			}
			columns.remove(idxC);
			cmodel.fireTableRowsDeleted(idxC, idxC);
			update();
			return;
		} else
		if (o == bUpC) {
			if (idxC <= 0) {
				return;
			}
			// Swaps with the row above and moves the selection along, so repeated clicks keep
			// moving the same column; the update event covers both swapped rows.
			Column s1 = columns.get(idxC - 1);
			Column s2 = columns.get(idxC);
			columns.set(idxC - 1, s2);
			columns.set(idxC, s1);
			cmodel.fireTableRowsUpdated(idxC - 1, idxC);
			ctable.getSelectionModel().setSelectionInterval(idxC - 1, idxC - 1);
			update();
			return;
		} else
		if (o == bDownC) {
			if (idxC < 0 || idxC + 1 >= ctable.getRowCount()) {
				return;
			}
			// Mirror of the up move: swaps with the row below, and the guard above keeps the last
			// row from moving further.
			Column s1 = columns.get(idxC);
			Column s2 = columns.get(idxC + 1);
			columns.set(idxC, s2);
			columns.set(idxC + 1, s1);
			cmodel.fireTableRowsUpdated(idxC, idxC + 1);
			ctable.getSelectionModel().setSelectionInterval(idxC + 1, idxC + 1);
			update();
			return;
		} else
		if (o == bAddF) {
			// Fields follow the same insertion rule as columns; there is no update() call because
			// the preview shows columns only.
			Field f = new Field();
			if (idxF < 0) {
				int idx = ftable.getRowCount();
				fields.add(f);
				fmodel.fireTableRowsInserted(idx, idx);
				ftable.getSelectionModel().setSelectionInterval(idx, idx);
			} else {
				fields.add(idxF + 1, f);
				fmodel.fireTableRowsInserted(idxF + 1, idxF + 1);
				ftable.getSelectionModel().setSelectionInterval(idxF + 1, idxF + 1);
			}
			return;
		} else
		if (o == bDelF) {
			if (idxF < 0) {
				return;
			}
			if (JOptionPane.showConfirmDialog(bDelF, I18n.AToms.tr("Supprimer ce crit\u00e8re ?"), I18n.AToms.tr("Confirmation"),
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			{
				return;
			}
			// No update() here either: field changes do not affect the preview.
			fields.remove(idxF);
			fmodel.fireTableRowsDeleted(idxF, idxF);
			return;
		} else
		if (o == bUpF) {
			if (idxF <= 0) {
				return;
			}
			Field s1 = fields.get(idxF - 1);
			Field s2 = fields.get(idxF);
			fields.set(idxF - 1, s2);
			fields.set(idxF, s1);
			fmodel.fireTableRowsUpdated(idxF - 1, idxF);
			ftable.getSelectionModel().setSelectionInterval(idxF - 1, idxF - 1);
			return;
		} else
		if (o == bDownF) {
			if (idxF < 0 || idxF + 1 >= ftable.getRowCount()) {
				return;
			}
			Field s1 = fields.get(idxF);
			Field s2 = fields.get(idxF + 1);
			fields.set(idxF, s2);
			fields.set(idxF + 1, s1);
			fmodel.fireTableRowsUpdated(idxF, idxF + 1);
			ftable.getSelectionModel().setSelectionInterval(idxF + 1, idxF + 1);
			return;
		}
		// Sources not handled above, such as the dialog's own buttons, go to SimpleDialog.
		super.actionPerformed(e);
	}

	//------------------------------------------------------------------------

	/**
	 * Met à jour la table d'exemple.
	 */
	private void update()
	{
		// Reentrancy guard shared with columnMarginChanged: setting widths below fires margin
		// events on the preview's column model, and the flag keeps those from restarting the
		// timer.
		if (locked) {
			return;
		}
		locked = true;
		try {
			// A structure change makes the preview rebuild its TableColumns from SampleModel,
			// which resets their widths, so stored widths must be reapplied afterwards.
			smodel.fireTableStructureChanged();
			// taille
			int len = columns.size();
			for (int i = 0; i < len; i++) {
				// Only differing widths are set; e.g. a new Column of width 40 gets preferred and
				// current width 40 on its freshly created column.
				int w = columns.get(i).width;
				TableColumn c = stable.getColumnModel().getColumn(i);
				if (c.getPreferredWidth() != w) {
					c.setPreferredWidth(w);
					c.setWidth(w);
				}
			}
			// éditeurs
			if (ctable.getColumnModel().getColumn(0).getCellEditor() == null) {
				ctable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(tfName));
				// tfTag also backs the Tag editor of ftable, so both tables share the same
				// completion.
				ctable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(tfTag));
				ctable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(cbType));
				ctable.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(cbMulti));
			}
			// repaint
			stable.getTableHeader().repaint();
		} finally {
			// The guard is released even if a width call throws; otherwise the preview would never
			// refresh again.
			locked = false;
		}
	}

	//------------------------------------------------------------------------

	@Override
	public int getDelay()
	{
		return 500;
	}

	//------------------------------------------------------------------------

	@Override
	public int getMinChars()
	{
		return 1;
	}

	//------------------------------------------------------------------------

	@Override
	public int getVisibleRowCount()
	{
		return 16;
	}

	//------------------------------------------------------------------------

	@Override
	public JTextComponentAuto.CompletionFilter.Type getSeparator()
	{
		return JTextComponentAuto.CompletionFilter.Type.NONE;
	}

	//------------------------------------------------------------------------

	@Override
	public Iterator<String> filter(String value)
	{
		try {
			// TreeSet sorts the candidates and drops duplicates, so a tag found both in def and on
			// the server appears once.
			TreeSet<String> set = new TreeSet<String>();
			// Default tags match by case-sensitive prefix, e.g. "DA" gives DATE.
			for (String s : def) {
				if (s.startsWith(value)) {
					set.add(s);
				}
			}
			// regex
			try {
				// Compiling first checks that the input is a valid regex; an invalid one throws,
				// the catch below swallows it, and only the default matches are returned.
				Pattern.compile(value + ".*");
				SAXBuilder sax = new SAXBuilder();
				// Asks the server, through the client's XML URL, for index field names matching
				// value followed by .*, encoded as UTF-8; the text of each item element becomes a
				// candidate.
				Document d = sax.build(params.clientXML.getURL(
					"/servlet/XDB?T=LIST&CLASS=be.belvino.xml.db.list.IndexFieldsWithRegex&regex=" +
					URLEncoder.encode(value + ".*", "UTF-8")));
				for (Element item : (List<Element>)d.getRootElement().getChildren("item")) {
					set.add(item.getText());
				}
			} catch (Exception ignored) {
			}
			return set.iterator();
		} catch (Exception e) {
			// Any other failure is rethrown as IllegalStateException wrapping the cause.
			throw new IllegalStateException(e);
		}
	}

	//------------------------------------------------------------------------

	/**
	 * Colonne dans la table.
	 */
	private final class Column
	{
		/**
		 * Fields mirror the encoded attributes: name, tag and type are required by check(), a null
		 * multi means CONCAT, and editable only counts when tag starts with '/'.
		 */
		String name;
		String tag;
		String type;
		String multi;
		int width;
		boolean editable;

		/**
		 * A fresh column has type String and width 40 but no name or tag, so check() rejects it
		 * until both are filled.
		 */
		Column()
		{
			type = "String";
			width = 40;
		}

		/**
		 * Missing attributes stay null; editable needs exactly "true", and width falls back to the
		 * 80 passed to parseInt.
		 */
		Column(TreeMap<String, String> temp)
		{
			name = temp.get("name");
			tag = temp.get("tag");
			type = temp.get("type");
			multi = temp.get("multi");
			editable = "true".equals(temp.get("editable"));
			width = StringHelper.parseInt(temp.get("width"), 80);
		}

		/**
		 * Clears and refills the given map, so the caller can reuse one TreeMap; name, tag, type
		 * and width are always written, multi only when not CONCAT, editable only when set with a
		 * '/' tag.
		 */
		String save(Map<String, String> map)
		{
			map.clear();
			map.put("name", name);
			map.put("tag", tag);
			map.put("type", type);
			if (multi != null) {
				map.put("multi", multi);
			}
			map.put("width", String.valueOf(width));
			// In close, check() has already run on every column before any save, so tag is
			// non-null on that path.
			if (editable && tag.startsWith("/")) {
				map.put("editable", "true");
			}
			return StringHelper.encodeToString(map, '\\');
		}

		/**
		 * Returns the first problem as a translated message, or null when the column is valid;
		 * close uses it to select the row in error.
		 */
		String check()
		{
			if (name == null) {
				return I18n.AToms.tr("Le nom est obligatoire");
			}
			if (tag == null) {
				return I18n.AToms.tr("Le tag est obligatoire");
			}
			if (type == null) {
				return I18n.AToms.tr("Le type est obligatoire");
			}
			if (editable && !tag.startsWith("/")) {
				return I18n.AToms.tr("Le tag doit commencer par '/' pour \u00eatre \u00e9ditable");
			}
			return null;
		}
	}

	//------------------------------------------------------------------------

	/**
	 * Champ de recherche.
	 */
	private final class Field
	{
		String name;
		String tag;
		String values;
		boolean advanced;

		Field()
		{
		}

		/**
		 * advanced is read case-insensitively, unlike Column.editable.
		 */
		Field(TreeMap<String, String> temp)
		{
			name = temp.get("name");
			tag = temp.get("tag");
			values = temp.get("values");
			advanced = "true".equalsIgnoreCase(temp.get("advanced"));
		}

		/**
		 * Same reuse rule as Column.save; values and advanced are written only when set, so a new
		 * field encodes just name and tag.
		 */
		String save(Map<String, String> map)
		{
			map.clear();
			map.put("name", name);
			map.put("tag", tag);
			if (values != null) {
				map.put("values", values);
			}
			if (advanced) {
				map.put("advanced", "true");
			}
			return StringHelper.encodeToString(map, '\\');
		}

		/**
		 * Only name and tag are required; values may stay null.
		 */
		String check()
		{
			if (name == null) {
				return I18n.AToms.tr("Le nom est obligatoire");
			}
			if (tag == null) {
				return I18n.AToms.tr("Le tag est obligatoire");
			}
			return null;
		}
	}

	//------------------------------------------------------------------------

	/**
	 * Model pour l'exemple.
	 */
	private final class SampleModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			// No rows: the preview shows only headers, with the names and widths the user sets.
			return 0;
		}

		@Override
		public int getColumnCount()
		{
			return columns.size();
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return String.class;
		}

		@Override
		public String getColumnName(int column)
		{
			// Header text: a null name or '?' shows '?'; a leading underscore is stripped and the
			// rest shown as typed, e.g. "_Prix" shows Prix; any other name goes through
			// Structure.columnTitle.
			String name = StringHelper.getStringOrNull(columns.get(column).name);
			if (name == null || name.equals("?")) {
				return "?";
			} else
			if (name.startsWith("_")) {
				return name.substring(1);
			} else {
				return Structure.columnTitle(name);
			}
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			return null;
		}
	}

	//------------------------------------------------------------------------

	/**
	 * Model pour les colonnes.
	 */
	private final class ColumnModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			return columns.size();
		}

		@Override
		public int getColumnCount()
		{
			// Six columns in fixed order Name, Tag, Type, Width, Multi, Editable; getValueAt,
			// setValueAt and the editors set in update() rely on these indices.
			return 6;
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			switch (column) {
				// Integer for Width and Boolean for Editable let JTable pick number and checkbox
				// renderers and editors.
				case 3:
					return Integer.class;
				case 5:
					return Boolean.class;
				default:
					return String.class;
			}
		}

		@Override
		public String getColumnName(int column)
		{
			switch (column) {
				case 0:
					return I18n.AToms.tr("Nom");
				case 1:
					return I18n.AToms.tr("Tag");
				case 2:
					return I18n.AToms.tr("Type");
				case 3:
					return I18n.AToms.tr("Largeur");
				case 4:
					return I18n.AToms.tr("Multi");
				case 5:
					return I18n.AToms.tr("\u00c9ditable");
			}
			return null;
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// The Editable checkbox is only editable when the tag starts with '/', the same rule
			// that check() and save() apply.
			if (column != 5) {
				return true;
			}
			Column s = columns.get(row);
			return s.tag != null && s.tag.startsWith("/");
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			Column s = columns.get(row);
			switch (column) {
				case 0:
					return s.name;
				case 1:
					return s.tag;
				case 2:
					return s.type;
				case 3:
					return s.width;
				case 4:
					// A null multi is displayed as CONCAT, the combo's first choice.
					if (s.multi == null) {
						return "CONCAT";
					} else {
						return s.multi;
					}
				case 5:
					return s.editable;
			}
			return null;
		}

		@Override
		public void setValueAt(Object aValue, int row, int column)
		{
			Column s = columns.get(row);
			switch (column) {
				case 0:
					// Text goes through getStringTrimOrNull; a null result leaves the name missing
					// for check() to report.
					s.name = StringHelper.getStringTrimOrNull((String)aValue);
					break;
				case 1:
					s.tag = StringHelper.getStringTrimOrNull((String)aValue);
					// Changing the tag to one without a leading '/' clears editable, keeping the
					// rule that only '/' tags can be editable.
					if (s.tag == null || !s.tag.startsWith("/")) {
						s.editable = false;
					}
					break;
				case 2:
					s.type = StringHelper.getStringTrimOrNull((String)aValue);
					// An emptied type reverts to String instead of staying missing.
					if (s.type == null) {
						s.type = "String";
					}
					break;
				case 3:
					// Width is clamped to 8..1024, e.g. 2000 becomes 1024 and 3 becomes 8.
					s.width = Math.min(1024, Math.max(8, ((Integer)aValue).intValue()));
					break;
				case 4:
					s.multi = StringHelper.getStringTrimOrNull((String)aValue);
					// CONCAT is stored as null, so save() omits multi for it.
					if ("CONCAT".equals(s.multi)) {
						s.multi = null;
					}
					break;
				case 5:
					s.editable = Boolean.TRUE.equals(aValue);
					break;
			}
			// update() refreshes the preview header text and widths after every cell edit.
			cmodel.fireTableRowsUpdated(row, row);
			update();
		}
	}

	//------------------------------------------------------------------------

	/**
	 * Model pour les champs.
	 */
	private final class FieldModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			return fields.size();
		}

		@Override
		public int getColumnCount()
		{
			return 4;
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			// Only Advanced (index 3) is Boolean, which gives it a checkbox.
			return column == 3 ? Boolean.class : String.class;
		}

		@Override
		public String getColumnName(int column)
		{
			switch (column) {
				case 0:
					return I18n.AToms.tr("Nom");
				case 1:
					return I18n.AToms.tr("Tag");
				case 2:
					return I18n.AToms.tr("Valeurs");
				case 3:
					return I18n.AToms.tr("Avanc\u00e9");
			}
			return null;
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Every cell is editable; Tag uses tfTag with completion, installed in the
			// constructor.
			return true;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			Field f = fields.get(row);
			switch (column) {
				case 0:
					return f.name;
				case 1:
					return f.tag;
				case 2:
					return f.values;
				case 3:
					return f.advanced;
			}
			return null;
		}

		@Override
		public void setValueAt(Object aValue, int row, int column)
		{
			Field f = fields.get(row);
			switch (column) {
				case 0:
					f.name = StringHelper.getStringTrimOrNull((String)aValue);
					break;
				case 1:
					f.tag = StringHelper.getStringTrimOrNull((String)aValue);
					break;
				case 2:
					f.values = StringHelper.getStringTrimOrNull((String)aValue);
					break;
				case 3:
					f.advanced = Boolean.TRUE.equals(aValue);
					break;
			}
			// No update(): fields do not appear in the preview.
			fmodel.fireTableRowsUpdated(row, row);
		}
	}

	//------------------------------------------------------------------------

	@Override
	public void columnMarginChanged(ChangeEvent e)
	{
		// Skips the margin events that update() causes when it sets widths itself.
		if (locked) {
			return;
		}
		locked = true;
		try {
			// la colonne a-t-elle changé de taille ?
			boolean flag = false;
			int len = columns.size();
			for (int i = 0; i < len; i++) {
				// Compares each stored width with the live one; any difference, e.g. stored 80
				// against a dragged 95, restarts the timer instead of saving at once, so a whole
				// drag leads to one update.
				if (columns.get(i).width != stable.getColumnModel().getColumn(i).getWidth()) {
					flag = true;
				}
			}
			// rafraichissement
			if (flag) {
				timer.restart();
			}
		} finally {
			locked = false;
		}
	}

	//------------------------------------------------------------------------

	@Override
	public void columnAdded(TableColumnModelEvent e)
	{
		// rien à faire
	}

	//------------------------------------------------------------------------

	@Override
	public void columnMoved(TableColumnModelEvent e)
	{
		// rien à faire
	}

	//------------------------------------------------------------------------

	@Override
	public void columnRemoved(TableColumnModelEvent e)
	{
		// rien à faire
	}

	//------------------------------------------------------------------------

	@Override
	public void columnSelectionChanged(ListSelectionEvent e)
	{
		// rien à faire
	}

	//------------------------------------------------------------------------

	@Override
	protected String close(boolean ok) throws Exception
	{
		// Cancel changes nothing; the caller's map is left as it was.
		if (ok) {
			// stop l'édition
			try {
				// Ends any edit in progress so typed text reaches the model before validation;
				// getCellEditor is null when nothing is being edited, and the resulting exception
				// is ignored.
				ctable.getCellEditor().stopCellEditing();
			} catch (Exception ign) {
			}
			try {
				ftable.getCellEditor().stopCellEditing();
			} catch (Exception ign) {
			}
			// copie des valeurs par défaut pour la comparaison
			HashMap<String, String> map = null;
			// colonnes
			int len = columns.size();
			// Validation stops at the first invalid row, columns before fields: that row is
			// selected, scrolled into view and focused, and its message is returned instead of
			// saving.
			for (int i = 0; i < len; i++) {
				String error = columns.get(i).check();
				if (error != null) {
					ctable.getSelectionModel().setSelectionInterval(i, i);
					ctable.scrollRectToVisible(ctable.getCellRect(i, 0, true));
					Utils.requestFocus(ctable);
					return error;
				}
			}
			// champs
			int len2 = fields.size();
			for (int i = 0; i < len2; i++) {
				String error = fields.get(i).check();
				if (error != null) {
					ftable.getSelectionModel().setSelectionInterval(i, i);
					ftable.scrollRectToVisible(ftable.getCellRect(i, 0, true));
					Utils.requestFocus(ftable);
					return error;
				}
			}
			// Constantes
			String preC = "COLUMNS:";
			String preS = "SEARCH_FIELDS:";
			// enlève les anciennes clés
			TreeMap<String, String> temp = new TreeMap<String, String>();
			// Removes every existing COLUMNS: and SEARCH_FIELDS: key first, so shortened lists
			// leave no stale entries; e.g. going from 3 columns to 2 drops COLUMNS:2.
			for (Iterator<String> it = metas.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				if (key.startsWith(preC) || key.startsWith(preS)) {
					it.remove();
				}
			}
			// regarde s'il y a une différence
			if (defs != null) {
				// Works on a copy of defs, removing each key as it is compared; any key left over
				// means the defaults have more entries than the edited lists.
				map = new HashMap<String, String>(defs);
				boolean same = true;
				// colonnes
				for (int i = 0; i < len && same; i++) {
					String str = columns.get(i).save(temp);
					if (!StringHelper.equals(str, map.remove(preC + i))) {
						same = false;
					}
				}
				// champs de recherche
				for (int i = 0; i < len2 && same; i++) {
					String str = fields.get(i).save(temp);
					if (!StringHelper.equals(str, map.remove(preS + i))) {
						same = false;
					}
				}
				// comparaison
				if (same && !map.isEmpty()) {
					same = false;
				}
				// identique, on ne sauvegarde rien
				if (same) {
					// Lists equal to the defaults are not stored: with the old keys already
					// removed, metas keeps no entries, and the constructor then falls back to the
					// defaults.
					return null;
				}
			}
			// enregistre les colonnes
			for (int i = 0; i < len; i++) {
				Column s = columns.get(i);
				metas.put(preC + i, s.save(temp));
			}
			// enregistre les champs
			for (int i = 0; i < len2; i++) {
				Field h = fields.get(i);
				metas.put(preS + i, h.save(temp));
			}
		}
		// Null means success with no message to show.
		return null;
	}

	//------------------------------------------------------------------------
}
