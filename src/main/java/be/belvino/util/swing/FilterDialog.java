/*
 * Non-modal dialog for adding and removing comparison filters on a FilteredTableModel. The top row
 * holds a column combo, an operator combo, a value editor chosen to match the selected column's
 * class, and an add button. The center list shows the model's filters newest first, and the side
 * button removes the selected one. The dialog registers on the model as both table and filter
 * listener, so the combo and the list are refilled whenever the model changes, including after the
 * dialog's own add and remove. The operator combo's index is passed as the constraint code.
 */
package be.belvino.util.swing;

import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
* An utility dialog for the filtering of a table
*/
public class FilterDialog
	extends JDialog
	implements	ItemListener,
				ListSelectionListener,
				TableModelListener,
				FilterListener {

	/**
	 * close dialog
	 */
	public JButton close;

	private FilteredTableModel ftm;
	private JPanel toppane;
	private JComboBox column;
	private JComboBox constraint;
	private JTextField reftext;
	private JIntegerSpinner refint;
	private JDoubleSpinner refdouble;
	private JDateField refdate;
	/**
	 * The value editor currently placed in grid cell 2 of toppane, or null before any column is
	 * selected; AddListener checks it by identity to decide how to read the value.
	 */
	private JComponent addedref;
	private JButton add;
	private JButton remove;
	private JList constraintslist;
	private DefaultListModel constraintslistmodel;

	/**
	* Creates a FilterDialog for a given table model.
	*/
	public FilterDialog(JDialog dialog, FilteredTableModel ftm) throws HeadlessException {
		// false makes the dialog non-modal, so the table under it stays usable while filters are
		// edited.
		super(dialog, false);
		init(ftm);
	}

	/**
	* Creates a FilterDialog for a given table model.
	*/
	public FilterDialog(JFrame frame, FilteredTableModel ftm) throws HeadlessException {
		super(frame, false);
		init(ftm);
	}

	private void init(FilteredTableModel ftm) {
		this.ftm = ftm;

		// create components
		column = new JComboBox();
		// The listener is attached before any items are added, so when reloadColumns fills the
		// combo, the first item becomes selected and changeRef runs.
		column.addItemListener(this);
		constraint = new JComboBox();
		// Item order must match the model's constants (LOWER_THAN = 0 … NOT_EQUALS_TO = 5),
		// because the selected index is sent as the constraint code.
		constraint.addItem("< "); // LOWER_THAN
		constraint.addItem("<="); // LOWER_THAN_OR_EQUALS_TO
		constraint.addItem("=="); // EQUALS_TO
		constraint.addItem(">="); // GREATER_THAN_OR_EQUALS_TO
		constraint.addItem("> "); // GREATER_THAN
		constraint.addItem("!="); // NOT_EQUALS_TO
		reftext = new JTextField();
		refint = new JIntegerSpinner(
			Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 1);
		refdouble = new JDoubleSpinner(
			Double.MIN_VALUE, Double.MAX_VALUE, 0d, .1d);
		refdate = new JDateField(null, null, null, this.ftm.dateformat, true, true);

		// apply layout
		getContentPane().setLayout(new BorderLayout());

		// top pane : column, constraint, reference value and add button on one row
		getContentPane().add(toppane = new JPanel(), BorderLayout.NORTH);
		// Grid cells on row 0: 0 column, 1 operator, 2 value editor (placed by changeRef, the only
		// cell that stretches), 3 add button.
		toppane.setLayout(new GridBagLayout());
		toppane.add(
			column,
			new GridBagConstraints(
				0, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		toppane.add(
			constraint,
			new GridBagConstraints(
				1, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		toppane.add(
			add = new JButton(),
			new GridBagConstraints(
				3, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add.setIcon(ToolkitHelper.getIcon("images/mini_new.gif"));
		// At this point the column combo is still empty, so this call places no editor.
		changeRef();
		add.addActionListener(new AddListener());

		// center : filter list
		getContentPane().add(new JScrollPane(
			constraintslist = new JList()), BorderLayout.CENTER);
		constraintslist.addListSelectionListener(this);

		// east : button pane
		JPanel buttonpane;
		getContentPane().add(buttonpane = new JPanel(), BorderLayout.EAST);
		buttonpane.setLayout(new FlowLayout());
		buttonpane.add(remove = new JButton());
		remove.addActionListener(new RemoveListener());
		remove.setIcon(ToolkitHelper.getIcon("images/mini_del.gif"));
		remove.setEnabled(false);

		// bottom : close
		JPanel bottompane;
		getContentPane().add(bottompane = new JPanel(), BorderLayout.SOUTH);
		bottompane.setLayout(new FlowLayout());
		bottompane.add(close = new JButton("Fermer"));
		close.addActionListener(new CloseListener());
		close.setIcon(ToolkitHelper.getIcon("images/cancel.gif"));

		// misc
		constraintslistmodel = new DefaultListModel();
		constraintslist.setModel(constraintslistmodel);
		// Because of these registrations, the createFilter and removeFilter calls made by this
		// dialog come back through filterChanged and tableChanged to refill the list.
		this.ftm.addTableModelListener(this);
		this.ftm.addFilterListener(this);
		reloadColumns();
		reloadFilters();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		Utils.pack(this);
	}

	/**
	 * Swaps the value editor to suit the selected column's class. The numeric editors are reused
	 * and reset to 0 with a fitting range. For example, a Short column gives refint the range
	 * -32768..32767, and a Float column gives refdouble ±Float.MAX_VALUE. Date columns get
	 * refdate, and any other class gets the text field, whose String value the model compares
	 * against each cell's toString().
	 */
	private void changeRef() {
		// Removes the old editor first so that cell 2 never holds two editors.
		if(addedref != null) toppane.remove(addedref);
		// With no selection (for example after removeAllItems), the cell is left empty.
		if(column.getSelectedIndex() > -1) {
			Class c = ftm.getColumnClass(column.getSelectedIndex());
			if(Byte.class.isAssignableFrom(c)) {
				refint.setMinimum(Byte.MIN_VALUE);
				refint.setMaximum(Byte.MAX_VALUE);
				refint.setIntegerValue(0);
				addedref = refint;
			} else
			if(Short.class.isAssignableFrom(c)) {
				refint.setMinimum(Short.MIN_VALUE);
				refint.setMaximum(Short.MAX_VALUE);
				refint.setIntegerValue(0);
				addedref = refint;
			} else
			if(Integer.class.isAssignableFrom(c)) {
				refint.setMinimum(Integer.MIN_VALUE);
				refint.setMaximum(Integer.MAX_VALUE);
				refint.setIntegerValue(0);
				addedref = refint;
			} else
			if(Long.class.isAssignableFrom(c)) {
				refint.setMinimum(Integer.MIN_VALUE);
				refint.setMaximum(Integer.MAX_VALUE);
				refint.setIntegerValue(0);
				addedref = refint;
			} else
			if(Float.class.isAssignableFrom(c)) {
				refdouble.setMinimum(-Float.MAX_VALUE);
				refdouble.setMaximum(Float.MAX_VALUE);
				refdouble.setDoubleValue(0f);
				addedref = refdouble;
			} else
			if(Double.class.isAssignableFrom(c)) {
				refdouble.setMinimum(-Double.MAX_VALUE);
				refdouble.setMaximum(Double.MAX_VALUE);
				refdouble.setDoubleValue(0d);
				addedref = refdouble;
			} else
			if(Date.class.isAssignableFrom(c)) {
				addedref = refdate;
			} else {
				addedref = reftext;
			}
			toppane.add(
				addedref,
				new GridBagConstraints(
					2, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			// The grid changed after layout, so it must be laid out again for the new editor to
			// show.
			toppane.revalidate();
			addedref.repaint();
		}
	}

	public void itemStateChanged(ItemEvent ie) {
		// column selection change the content type
		changeRef();
	}

	public void valueChanged(ListSelectionEvent e) {
		// constraint added or constraint selected
		// -> remove button enabled or disabled
		remove.setEnabled(constraintslist.getSelectedIndex() > -1);
	}

	/**
	 * The value -1 (ALL_COLUMNS) also comes with plain data-change events, so this refill also
	 * runs after every filter change. Refilling resets the combo selection, which reruns
	 * changeRef.
	 */
	public void tableChanged(TableModelEvent e) {
		// columns were changed
		if(e.getColumn() == -1) reloadColumns();
	}

	public void filterChanged() { reloadFilters(); }

	/**
	 * Refills the column combo and the filter list on the event thread. From another thread it is
	 * queued with invokeLater: the caller may hold the model's lock, which the refill needs.
	 */
	private void reloadColumns() {
		Runnable r = new Runnable() {
			public void run() {
				column.removeAllItems();
				for(int i=0; i<ftm.getColumnCount(); i++) {
					column.addItem(ftm.getColumnName(i));
				}
				constraintslistmodel.clear();
				for(int i=ftm.getFilterCount()-1; i>=0; i--) {
					constraintslistmodel.addElement(ftm.getFilter(i));
				}
			}
		};
		// On the event thread the refill runs at once, so the combo is ready before init
		// continues.
		if(SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
	}

	/**
	 * Used for filter changes, where the columns stay the same; the list is rebuilt in reverse to
	 * show the newest filter first.
	 */
	private void reloadFilters() {
		Runnable r = new Runnable() {
			public void run() {
				constraintslistmodel.clear();
				for(int i=ftm.getFilterCount()-1; i>=0; i--) {
					constraintslistmodel.addElement(ftm.getFilter(i));
				}
			}
		};
		if(SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
	}

	private class AddListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Builds the reference value in the column's own wrapper type so that compareTo
			// against the cells works. If the editor and the type do not match, or the date field is
			// empty or unreadable, nothing is added.
			Comparable o;
			// The column class is read again when the button is clicked, so an editor that no
			// longer matches the column falls through to one of the returns below.
			Class c = ftm.getColumnClass(column.getSelectedIndex());
			if(addedref == reftext)
				o = reftext.getText();
			else
			if(addedref == refint) {
				// The spinner gives an int, which is narrowed or widened to the column's exact
				// wrapper class; the range set in changeRef keeps Byte and Short values in bounds.
				if(Byte.class.isAssignableFrom(c))
					o = new Byte((byte)refint.getIntegerValue());
				else
				if(Short.class.isAssignableFrom(c))
					o = new Short((short)refint.getIntegerValue());
				else
				if(Integer.class.isAssignableFrom(c))
					o = new Integer(refint.getIntegerValue());
				else
				if(Long.class.isAssignableFrom(c))
					o = new Long(refint.getIntegerValue());
				else
					return;
			} else
			if(addedref == refdouble) {
				if(Float.class.isAssignableFrom(c))
					o = new Float((float)refdouble.getDoubleValue());
				else
				if(Double.class.isAssignableFrom(c))
					o = new Double(refdouble.getDoubleValue());
				else
					return;
			} else
			if(addedref == refdate)
				o = refdate.getDate();
			else
				return;
			// Only a date field that returns null reaches this check.
			if(o == null) return;
			// The model adds the filter, refilters, and notifies filterChanged, which refills the
			// list.
			ftm.createFilter(
				column.getSelectedIndex(),
				constraint.getSelectedIndex(), o);
		}
	}

	/**
	 * Does nothing when no filter is selected. The list shows the filters newest first, so list
	 * index j is filter count - 1 - j.
	 */
	private class RemoveListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int j = constraintslist.getSelectedIndex();
			// Example: with 3 filters, list row 0 is filter 3 - 1 - 0 = 2, the newest.
			if(j > -1) ftm.removeFilter(ftm.getFilterCount() - 1 - j);
		}
	}

	private class CloseListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Same end as closing the window, since the default close operation is
			// DISPOSE_ON_CLOSE.
			dispose();
		}
	}

}
