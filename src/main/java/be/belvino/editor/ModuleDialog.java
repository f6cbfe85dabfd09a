/*
 * A modal dialog that shows one module, looked up by name, and returns the items the user picked
 * in result. The constructor builds a private JDialog subclass and hands it to the superclass as
 * the window. It then fetches the module, puts OK and Cancel in a panel at the bottom and the
 * module's split in the centre, applies the starting selection and packs. OK closes the dialog
 * only when mayClose accepts the selection. On close, the module is deselected and the window
 * bounds are written to the client properties before the module's end and the save.
 */
package be.belvino.editor;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.remote.Client;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.ArrayIterator;
import be.belvino.xml.edit.module.ATomsDocumentListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public abstract class ModuleDialog extends AbstractWindow {
	/**
	 * A modal JDialog that is also a document listener and passes documentChanged on to listener.
	 * The constructor points listener at the owning ModuleDialog; any event that arrives before
	 * then is dropped.
	 */
	private static final class DialogDocumentListener extends JDialog implements ATomsDocumentListener {
		ATomsDocumentListener listener;

		DialogDocumentListener(Frame frame) {
			super(frame, true);
		}

		DialogDocumentListener(Dialog dialog) {
			super(dialog, true);
		}

		public void documentChanged(String code, int idd) {
			if (null != listener) {
				listener.documentChanged(code, idd);
			}
		}
	}

	protected final JDialog dialog;
	private final JButton[] buttons;
	private final boolean multi;
	protected final JPanel buttonPannel;

	public final Object args;
	public Object[] result;

	/** The dialog is always modal */
	public ModuleDialog(Params params, Window owner, String name, Object args, boolean multi, Object selection)
			throws Exception {
		// The owner must be a Dialog or a Frame; any other Window fails the Frame cast with a
		// ClassCastException.
		super(params, owner instanceof Dialog ? new DialogDocumentListener((Dialog) owner)
				: new DialogDocumentListener((Frame) owner));
		// super.owner is the DialogDocumentListener passed just above, so this cast always
		// succeeds.
		this.dialog = (JDialog) super.owner;
		this.args = args;
		((DialogDocumentListener) dialog).listener = this;
		this.multi = multi;
		// A null module aborts construction with an IOException whose message is "#RIGHT".
		this.selected = getModule(name, args, false);
		if (null == selected) {
			throw new IOException("#RIGHT");
		}
		dialog.getContentPane().setLayout(new BorderLayout());

		buttonPannel = new JPanel(new FlowLayout());
		dialog.getContentPane().add(buttonPannel, BorderLayout.SOUTH);

		// Index 1 holds OK and index 0 holds Cancel. OK is added to the panel first, so it shows
		// on the left, while the button iterator returns Cancel first.
		buttons = new JButton[2];
		buttonPannel.add(buttons[1] = ToolkitHelper.createButton("OK"));
		buttons[1].setActionCommand("OK");
		buttons[1].addActionListener(this);

		buttonPannel.add(buttons[0] = ToolkitHelper.createButton("CANCEL"));
		buttons[0].setActionCommand("CANCEL");
		buttons[0].addActionListener(this);

		addModule(selected);
		// The selection is applied only after addModule has placed the module in the content pane.
		selected.setSelection(selection);
		selected.select();

		Utils.pack(dialog);
	}

	public void executeCommand(JComponent src, String command) throws Exception {
		// Cancel closes the dialog without touching result, so result stays null unless an earlier
		// OK set it.
		if (command == "CANCEL") {
			dialog.dispose();
		} else if (command == "OK") {
			Object[] sel = selected.getSelectedItems();
			// When the selection is rejected, the dialog stays open and result is unchanged.
			if (mayClose(sel, true)) {
				result = sel;
				dialog.dispose();
			}
		} else {
			super.executeCommand(src, command);
		}
	}

	/**
	 * A null selection is never accepted. In multi mode the selection needs at least one item;
	 * otherwise it needs exactly one, so two items with multi false return false.
	 */
	protected boolean mayClose(Object[] s, boolean some) {
		if (null == s) {
			return false;
		}
		if (multi) {
			if (s.length <= 0) {
				return false;
			}
		} else {
			if (s.length != 1) {
				return false;
			}
		}
		return true;
	}

	protected void updateSelection(Object[] s) {
		// Keeps the module's OK action enabled only while the current selection would pass
		// mayClose.
		selected.setEnabled("OK", mayClose(s, false));
	}

	protected Iterator<AbstractButton> getAbstractButtonIterator() {
		return new ArrayIterator<AbstractButton>(buttons);
	}

	protected void addModule(AbstractModule module) {
		super.addModule(module);
		dialog.getContentPane().add(module.split, BorderLayout.CENTER);
	}

	/**
	 * Closing the window behaves like Cancel: result is not set.
	 */
	public void windowClosing(WindowEvent e) {
		dialog.dispose();
	}

	public void windowClosed(WindowEvent e) {
		if (null != selected) {
			selected.deselect(true);
		}

		// The bounds are stored under the dialog.xml.bounds keys before the module's end receives
		// the same properties, and saveProperties runs last so the module's changes are saved too.
		Properties properties = Client.loadProperties();
		Rectangle r = owner.getBounds();
		properties.setProperty("dialog.xml.bounds.x", String.valueOf(r.x));
		properties.setProperty("dialog.xml.bounds.y", String.valueOf(r.y));
		properties.setProperty("dialog.xml.bounds.width", String.valueOf(r.width));
		properties.setProperty("dialog.xml.bounds.height", String.valueOf(r.height));
		selected.end(properties);
		Client.saveProperties();
	}
}
