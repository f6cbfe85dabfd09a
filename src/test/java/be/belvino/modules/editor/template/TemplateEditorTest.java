/*
 * Opens the template editor from a MainFrame logged into a StandInServer. It checks that a
 * template dialog with unsaved changes stays open when its close is cancelled. Setup runs once, in
 * order: the server, the fonts, the login Params, then the frame that needs them. stop closes the
 * frame before stopping the server. Modal questions are answered from the test thread by setting
 * the value of the JOptionPane that StandIn.pane returns, on the event thread.
 */
package be.belvino.modules.editor.template;

import static org.junit.Assert.assertTrue;

import be.belvino.StandIn;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.MainFrame;

import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** The template editor of the publication categories, opened from the program's main window, against the server stand-in. */
public class TemplateEditorTest {

	private static StandInServer server;
	private static Params params;
	private static MainFrame main;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.startForClient();
		AbstractModule.init("SansSerif", 12);
		params = StandIn.login("admin", "admin");
		main = StandIn.mainFrame(params);
	}

	@AfterClass
	public static void stop() throws Exception {
		StandIn.close(main);
		server.stop();
	}

	/**
	 * Depth-first search returning the first node that is a Template, or null when the subtree has
	 * none; a Template's own children are not searched.
	 */
	private static Template template(TreeNode node) {
		for (int i = 0; i < node.getChildCount(); i++) {
			final TreeNode child = node.getChildAt(i);
			final Template found = child instanceof Template ? (Template) child : template(child);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The value is set on the event thread, as Swing requires; setting it closes the pane's dialog
	 * with that answer.
	 */
	private static void answer(Object value) throws Exception {
		final JOptionPane pane = StandIn.pane();
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
	}

	@Test
	public void aTemplateWithUnsavedChangesStaysOpenWhenItsCloseIsCancelled() throws Exception {
		// open waits for its chooser to be answered, so it runs on its own thread while this
		// thread answers it.
		new Thread(() -> {
			try {
				TemplateEditor.open(main);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		final JOptionPane chooser = StandIn.pane();
		SwingUtilities.invokeAndWait(() -> {
			// Every item except the one containing "DEFAUT: Publication" leaves the input value
			// unchanged, so that item ends up selected before OK confirms.
			for (Object o : chooser.getSelectionValues()) {
				chooser.setInputValue(o.toString().contains("DEFAUT: Publication") ? o : chooser.getInputValue());
			}
			chooser.setValue(JOptionPane.OK_OPTION);
		});
		final TemplateEditor editor = (TemplateEditor) StandIn.window(w -> w instanceof TemplateEditor);
		// the page's clear div gets an id on opening: a change not saved yet
		SwingUtilities.invokeLater(() -> new DialogTemplate(editor, params, template(editor.root)));
		// The dialog is built with invokeLater, so the test thread is free to look for the window
		// it opens.
		final Window dialog = StandIn.window(w -> w instanceof DialogTemplate);
		// WINDOW_CLOSING goes through the dialog's own close handling, which asks about the
		// unsaved change; the CANCEL answer must leave both windows showing.
		SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		answer(JOptionPane.CANCEL_OPTION);
		// An empty invokeAndWait lets the events queued by the answer be handled before the check.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue("the dialog and its editor stay", dialog.isShowing() && editor.isShowing());
		SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		// Answering NO closes without keeping the change, and await polls until the editor itself
		// has closed too.
		answer(JOptionPane.NO_OPTION);
		StandIn.await(() -> !editor.isShowing());
	}
}
