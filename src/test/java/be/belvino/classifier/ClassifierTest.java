package be.belvino.classifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.belvino.StandIn;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.xml.edit.module.AbstractItemXML;
import be.belvino.xml.edit.module.Category;
import be.belvino.xml.edit.module.CategoryTree;

import java.awt.Window;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import server.StandInServer;

/** Automatic classification through ModuleClassifier's dialog against the server stand-in. */
public class ClassifierTest {

	/** Waits until the test holds, checked on the event thread. */
	private static void await(Callable<Boolean> test) throws Exception {
		final boolean[] ok = new boolean[1];
		for (int i = 0; i < 100 && !ok[0]; i++, Thread.sleep(100)) {
			SwingUtilities.invokeAndWait(() -> {
				try {
					ok[0] = test.call();
				} catch (Exception e) {
					ok[0] = false;
				}
			});
		}
		assertTrue(ok[0]);
	}

	/** Answers the next question of the dialog with its option at index. */
	private static void answer(ModuleClassifier dialog, int index) throws Exception {
		final JOptionPane[] pane = new JOptionPane[1];
		await(() -> {
			for (Window w : dialog.getOwnedWindows()) {
				if (w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
			return pane[0] != null;
		});
		SwingUtilities.invokeAndWait(() -> {
			if (pane[0].getSelectionValues() != null) {
				pane[0].setInputValue(pane[0].getSelectionValues()[index]);
			}
			pane[0].setValue(Integer.valueOf(index));
		});
	}

	@SuppressWarnings("unchecked")
	@Test
	public void findRanksTheCategoriesAddLinksAndAReindexCountsTheNewLink() throws Exception {
		final StandInServer server = StandIn.startForClient();
		AbstractModule.init("SansSerif", 12);
		final Params params = StandIn.login("admin", "admin");
		try {
			final AbstractItemXML doc = new AbstractItemXML(120, 111, "Accord mets et vins", "article", false, false) {
				@Override
				public String getValue(String key) {
					return null;
				}
			};
			final JFrame owner = new JFrame();
			SwingUtilities.invokeLater(() -> {
				try {
					ModuleClassifier.open(owner, params, 120, new AbstractItemXML[] {doc});
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			final ModuleClassifier[] dialog = new ModuleClassifier[1];
			await(() -> owner.getOwnedWindows().length > 0 && (dialog[0] = (ModuleClassifier) owner.getOwnedWindows()[0]).isShowing());
			final Map<Integer, InterfaceClassifier.Result> found = (Map<Integer, InterfaceClassifier.Result>) StandIn.field(dialog[0], "map");
			// opened on the document, its categories are found: "Accord mets et vins" shares more words with the wines, selected
			await(() -> found.size() == 2);
			assertEquals(0, found.get(111).position);
			assertEquals(1, found.get(112).position);
			assertEquals(111, ((Category) ((CategoryTree) StandIn.field(dialog[0], "tree")).getSelectionPath().getLastPathComponent()).getID());
			assertTrue(found.get(111).score < 1);
			// added to the wines, kept in the list; then the classifier indexed again finds it there whole
			SwingUtilities.invokeLater(((JButton) StandIn.field(dialog[0], "bAdd"))::doClick);
			answer(dialog[0], 1);
			await(() -> params.clientXML.getCategoryNames(111).toString().contains("Vins"));
			SwingUtilities.invokeLater(((JButton) StandIn.field(dialog[0], "bReset"))::doClick);
			answer(dialog[0], JOptionPane.YES_OPTION);
			SwingUtilities.invokeAndWait(((JButton) StandIn.field(dialog[0], "bFind"))::doClick);
			assertEquals(1, found.get(111).score, 0);
			SwingUtilities.invokeAndWait(((JButton) StandIn.field(dialog[0], "bClose"))::doClick);
		} finally {
			params.close();
			server.stop();
		}
	}
}
