/*
 * Builds a FilteredTableModel and a FilterDialog over it on the event thread, then checks that the
 * filter selected in the dialog's list is the one removed, that addRow from another thread does
 * not block while the dialog is open, and that an add with an empty date adds no filter. JUnit
 * makes a new instance for each test, so the two fields are never shared between tests.
 */
package be.belvino.util.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import be.belvino.StandIn;

import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The filter dialog over a filtered table model. */
public class FilterDialogTest {

	private FilteredTableModel ftm;
	private FilterDialog dialog;

	/** A model with one Integer column and the dialog over it, made on the event thread. */
	private void open() throws Exception {
		// invokeAndWait returns only once both fields are set, so the test can use them right
		// after.
		SwingUtilities.invokeAndWait(() -> {
			ftm = new FilteredTableModel(new JTable());
			ftm.addColumn("n", Integer.class);
			dialog = new FilterDialog((JFrame) null, ftm);
		});
	}

	@Test
	public void theFilterSelectedInTheListIsTheOneRemoved() throws Exception {
		open();
		SwingUtilities.invokeAndWait(() -> {
			ftm.createFilter(0, FilteredTableModel.GREATER_THAN, 1);
			ftm.createFilter(0, FilteredTableModel.LOWER_THAN, 9);
			// the first listed, "n <  9"
			((JList) StandIn.field(dialog, "constraintslist")).setSelectedIndex(0);
			((JButton) StandIn.field(dialog, "remove")).doClick();
			dialog.dispose();
		});
		// Only "n >  1" is left, although it was created first.
		assertEquals(1, ftm.getFilterCount());
		assertEquals("n >  1", ftm.getFilter(0).toString());
	}

	@Test
	public void aRowAddedFromAnotherThreadWhileTheDialogIsOpenIsAdded() throws Exception {
		open();
		final Thread worker = new Thread(() -> ftm.addRow(new Object[] {1}));
		worker.start();
		// The join has a limit, so an addRow that blocks fails the test rather than hanging it.
		worker.join(5000);
		assertFalse("addRow blocked", worker.isAlive());
		assertEquals(1, ftm.getRowCount());
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	public void anEmptyDateAddsNoFilter() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ftm = new FilteredTableModel(new JTable());
			ftm.addColumn("d", Date.class);
			dialog = new FilterDialog((JFrame) null, ftm);
			((JButton) StandIn.field(dialog, "add")).doClick();
			// A row added after the click does not change the count of filters.
			ftm.addRow(new Object[] {new Date()});
			dialog.dispose();
		});
		assertEquals(0, ftm.getFilterCount());
	}
}
