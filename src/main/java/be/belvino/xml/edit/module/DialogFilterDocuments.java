/*
 * A modal picker that lists XML documents from a search stream in a sortable table and hands back
 * the id of the chosen one as text. The static select method opens the dialog on the nearest frame
 * or dialog; the modal setVisible call in init blocks until the dialog is disposed, and select
 * then reads the select field. A Swing timer ticking every 150 ms drives loading. When
 * shouldReload holds a past time, the timer starts a Loader thread, then polls it to move rows
 * into data and the model, and finally turns sorting back on and reselects the wanted document.
 * Editing or adding a document schedules a new load by setting shouldReload to a future time.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.SetInt;
import be.belvino.util.swing.SimpleSortingTableModel;
import be.belvino.xml.edit.Editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdom.Document;
import org.jdom.Element;

public final class DialogFilterDocuments extends JDialog implements
		ActionListener, ListSelectionListener, MouseListener {

	private Params params;

	// INTERFACE

	private TableModel model;
	private JTable table;

	// INITIALISATION + ETATS ---------------------------------------------------------------------

	private String tag;
	private int idc;
	/**
	 * Id of the document to preselect, and after closing the result; 0 or below means none.
	 */
	private int select;
	private SetInt filter;
	private Document template;
	private Map<String, Object> query;

	// ACTUALISATION

	private Timer timer;
	/**
	 * 0 means no load is pending; any other value is the time in ms after which the timer starts a
	 * load. It starts at 1, so the first tick loads at once.
	 */
	private long shouldReload = 1;
	private ArrayList<ItemXML> data = new ArrayList<ItemXML>();
	private DefaultTableCellRenderer renderer;
	/**
	 * Blink phase passed to the structure when rendering while the renderer is flagged as
	 * indexing.
	 */
	private boolean state;
	private Structure structure;
	private Loader loader;

	// === ACTIONS ===

	private JButton bOk, bCancel, bEdit, bAdd;

	// === CONSTRUCT ===

	private DialogFilterDocuments(Frame owner, Params params, Document template, SetInt filter,
			Map<String, Object> query, int idc, String select) throws Exception {
		super(owner, true);
		init(owner, params, template, filter, query, idc, select);
	}

	private DialogFilterDocuments(Dialog owner, Params params, Document template, SetInt filter,
			Map<String, Object> query, int idc, String select) throws Exception {
		super(owner, true);
		init(owner, params, template, filter, query, idc, select);
	}

	private void init(final Window owner, final Params params, final Document template,
			final SetInt filter, final Map<String, Object> query, final int idc, String select)
			throws Exception {
		this.params = params;
		this.filter = filter;
		// -1 is the fallback given to the parser when the text is not a number.
		this.select = StringHelper.parseInt(select, -1);
		this.template = template;
		// A preselected id outside the filter is dropped, so it can never be returned without
		// being picked.
		if ((filter != null) && !filter.contains(this.select)) {
			this.select = -1;
		}
		this.idc = idc;

		this.query = query;
		// query must not be null. Its TAG entry, when a template is given, must equal the
		// template's root element name, or construction fails and select returns the original
		// value.
		this.tag = (String) query.get("TAG");
		if ((this.tag != null) && (template != null)) {
			String rootName = template.getRootElement().getName();
			if (!this.tag.equals(rootName)) {
				throw new IllegalArgumentException("tag does not match template " + this.tag + "/" + rootName);
			}
		}

		setTitle(I18n.AToms.tr("Sélection"));
		getContentPane().setLayout(new BorderLayout());

		table = new JTable();
		// The table's String renderer is shared with the model and the structure, which set icons
		// and the "indexing" client property on it.
		renderer = (DefaultTableCellRenderer) table.getDefaultRenderer(String.class);
		// The model installs itself on the table, so the table must exist first.
		model = new TableModel();
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel p;
		getContentPane().add(p = new JPanel(new FlowLayout()), BorderLayout.SOUTH);
		p.add(bOk = ToolkitHelper.createButton("OK"));
		bOk.addActionListener(this);
		bOk.setEnabled(false);
		p.add(bEdit = ToolkitHelper.createButton("EDIT"));
		bEdit.addActionListener(this);
		bEdit.setEnabled(false);
		if ((template != null) && (this.tag != null)) {
			p.add(bAdd = ToolkitHelper.createButton("NEW"));
			bAdd.addActionListener(this);
		}
		p.add(bCancel = ToolkitHelper.createButton("CANCEL"));
		bCancel.addActionListener(this);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);
		table.addMouseListener(this);

		Utils.pack(this);

		// The timer must start before setVisible, because that call blocks until the modal dialog
		// closes.
		timer = new Timer(150, this);
		timer.start();
		setVisible(true);
	}

	// AJOUTER / DETRUIRE LISTENERS , CALLBACK ----------------------------------------------------

	public void actionPerformed(ActionEvent evt) {
		try {
			Object src = evt.getSource();
			if (src == timer) {
				// After the dialog is disposed, the timer stops itself and interrupts any running
				// loader.
				if (!isShowing()) {
					timer.stop();
					if (loader != null) {
						loader.interrupt();
						loader = null;
					}
					return;
				}
				// Example: after an edit sets shouldReload to now + 500, the first tick past that
				// half second starts a fresh Loader, with sorting off while rows arrive.
				if ((shouldReload != 0) && (System.currentTimeMillis() > shouldReload)) {
					shouldReload = 0;
					renderer.putClientProperty("indexing", null);
					if (loader != null)
						loader.interrupt();
					loader = new Loader();
					model.setSorting(false);
					loader.start();
				} else if (loader != null) {
					boolean exit = false;
					try {
						// true means the load goes on, so the loader is kept. false or an
						// exception ends the load in the finally block.
						exit = loader.update(data, model);
					} catch (Throwable t) {
						params.showErrorMessage(table, t);
					} finally {
						if (exit)
							return;

						loader = null;
						model.setSorting(true);
						table.getSelectionModel().clearSelection();
						if (select <= 0)
							return;

						// The first row whose id matches gets selected, which also enables OK and
						// Edit through valueChanged.
						for (int i = 0, c = data.size(); i < c; i++) {
							if (data.get(i).getIDD() == select) {
								table.getSelectionModel().addSelectionInterval(i, i);
								break;
							}
						}
					}
				} else {
					// With no loader running, state is true on odd seconds while indexing is
					// flagged, and the table repaints only when the phase flips.
					boolean oldState = state;
					state = (renderer.getClientProperty("indexing") == null) ? false
							: (((System.currentTimeMillis() / 1000) & 1L) != 0);
					if (state != oldState)
						table.repaint(100);
				}
				return;
			}
			if (src == bCancel) {
				// -1 makes select return null.
				select = -1;
				dispose();
				return;
			}
			if ((src == bAdd) && (template != null) && (tag != null)) {
				String name = I18n.AToms.tr("Nouveau document");
				if (name == null)
					return;

				int newid = -1;
				boolean error = true;
				// The document is created on the server before editing. If Editor.edit returns
				// false or throws, the finally block destroys it.
				newid = params.clientXML.addDocument(name, template, idc);

				try {
					if (Editor.edit(this, params, tag, newid, -1)) {
						select = newid;
						// After a confirmed edit, the new id is preselected and a load runs one
						// second later.
						shouldReload = System.currentTimeMillis() + 1000;
						error = false;
					}
				} finally {
					// the new document is dropped unless the edit was confirmed
					if (error)
						params.clientXML.destroyDocument(newid);
				}
				return;
			}

			if (src == bEdit) {
				edit(table.getSelectedRow());
				return;
			}

			if (src == bOk) {
				int p = table.getSelectedRow();
				if (p < 0)
					return;
				ItemXML selected = data.get(p);
				// Rows with an id of 0 or below cannot be returned, and the dialog stays open.
				if (selected.getIDD() > 0) {
					select = selected.getIDD();
					dispose();
				}
				return;
			}
		} catch (Exception exc) {
			params.showErrorMessage(this, exc);
		}
	}

	// ----------------------------------------------------------------------------------------

	public void valueChanged(ListSelectionEvent e) {
		try {
			int p = table.getSelectedRow();
			bOk.setEnabled(p >= 0);
			bEdit.setEnabled(p >= 0);
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	// ----------------------------------------------------------------------------------------

	public static String select(Component owner, Params params, Document template, SetInt filter,
			Map<String, Object> query, int idc, String doc) {
		try {
			// Returns null when the dialog was cancelled or nothing was chosen. Returns doc
			// unchanged when no owning frame or dialog is found or construction throws.
			Window w = Utils.getFirstFrameOrDialog(owner);
			DialogFilterDocuments dlg = null;
			if (w instanceof Frame)
				dlg = new DialogFilterDocuments((Frame) w, params, template, filter, query, idc, doc);
			else if (w instanceof Dialog)
				dlg = new DialogFilterDocuments((Dialog) w, params, template, filter, query, idc, doc);
			else
				return doc;
			return dlg.select <= 0 ? null : String.valueOf(dlg.select);
		} catch (Exception exc) {
			exc.printStackTrace();
			return doc;
		}
	}

	// LOADER -------------------------------------------------------------------------------------

	private final class Loader extends AbstractLoader<ItemXML> {

		protected void progress(int pos) {
		}

		/**
		 * Only document items that pass the filter are kept; returning false skips the item.
		 */
		protected boolean add(ItemXML item) {
			if (!item.isDocument())
				return false;
			if ((filter != null) && !filter.contains(item.getIDD()))
				return false;
			tmp.add(item);
			return true;
		}

		protected boolean shouldStop() {
			// A loader also stops once it is superseded, because a new load replaces the loader
			// field.
			return super.shouldStop() || (loader != this);
		}

		protected void askForReload() {
			// Schedules a load 7.5 s ahead only when none is pending, so an earlier scheduled load
			// is never pushed back.
			if (shouldReload == 0)
				shouldReload = System.currentTimeMillis() + 7500;
		}

		protected void setLabels(Element elt) {
			// Columns come from a Structure built from the element. The table structure is rebuilt
			// only when it differs, so an unchanged layout is kept.
			Structure s = new Structure(params, elt, null);
			if (!s.equals(structure)) {
				structure = s;
				model.fireTableStructureChanged();
			}
		}

		protected void setLastModified() {
		}

		protected InputStream getStream() throws Exception {
			return Structure.getSearchInputStream(params, idc, query);
		}
	}

	// MODELE + RENDERER --------------------------------------------------------------------------

	private final class TableModel extends SimpleSortingTableModel {

		TableModel() {
			super(DialogFilterDocuments.this.table);
			table.setModel(this);
		}

		public int getColumnCount() {
			// Zero columns until the first loader has supplied a structure.
			return structure == null ? 0 : structure.getColumnCount();
		}

		public int getRowCount() {
			return data.size();
		}

		public Object getValueAt(int row, int col) {
			renderer.setIcon(null);
			if (structure == null)
				return null;
			ItemXML item = data.get(row);
			Object ret = structure.getValue(item, col, renderer, state);
			// While the renderer reports indexing, a load is scheduled 10 s ahead if none is
			// pending.
			if ((renderer.getClientProperty("indexing") != null) & (shouldReload == 0)) {
				shouldReload = System.currentTimeMillis() + 10000;
			}
			return ret;
		}

		public Class<?> getColumnClass(int column) {
			return structure.getColumnClass(column);
		}

		public String getColumnName(int column) {
			return structure.getColumnName(column);
		}

		/**
		 * Sorting in the base class reorders data in place through this swap.
		 */
		protected void swap(int i, int j) {
			ItemXML a = data.get(i), b = data.get(j);
			data.set(i, b);
			data.set(j, a);
		}

		public int compare(int row1, int row2) {
			if (structure == null)
				return 0;
			ItemXML i1 = data.get(row1), i2 = data.get(row2);
			// Non-document items always come before documents, whatever the direction; only the
			// structure comparison is negated when reverse is set.
			boolean a = !i1.isDocument(), b = !i2.isDocument();
			if (a && !b)
				return -1;
			if (!a && b)
				return 1;
			int o = structure.compare(i1, i2, getOrder());
			return reverse ? -o : o;
		}
	}

	// -- DIVERS

	public void mouseClicked(MouseEvent evt) {
		try {
			if (evt.getSource() != table)
				return;
			if (evt.getClickCount() != 2)
				return;

			// rowAtPoint gives -1 below the last row, which edit ignores.
			edit(table.rowAtPoint(evt.getPoint()));
		} catch (Exception exc) {
			params.showErrorMessage(this, exc);
		}
	}

	/** Edits the document of row p, from a double click or Edit. */
	private void edit(int p) throws Exception {
		if (p < 0)
			return;

		ItemXML selected = data.get(p);
		if (selected.getIDD() <= 0)
			return;

		// The edited id becomes the selection, so after a saved edit it is reselected by the load
		// half a second later.
		select = selected.getIDD();
		if (Editor.edit(this, params, tag, select, -1))
			shouldReload = System.currentTimeMillis() + 500;
	}

	public void mousePressed(MouseEvent evt) {
	}

	public void mouseReleased(MouseEvent evt) {
	}

	public void mouseEntered(MouseEvent evt) {
	}

	public void mouseExited(MouseEvent evt) {
	}

}
