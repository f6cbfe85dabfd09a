package be.belvino.classifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.belvino.StandIn;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.xml.edit.module.AbstractItemXML;
import be.belvino.xml.edit.module.Category;
import be.belvino.xml.edit.module.CategoryTree;

import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import server.StandInServer;

/** Automatic classification through ModuleClassifier's dialog against the server stand-in. */
public class ClassifierTest {

	/** Answers the next question with its option at index. */
	private static void answer(int index) throws Exception {
		final JOptionPane pane = StandIn.pane();
		SwingUtilities.invokeAndWait(() -> {
			// For a prompt with a list, the option at index is set as input value too; setting the
			// value then closes the pane and hands the index back.
			if (pane.getSelectionValues() != null) {
				pane.setInputValue(pane.getSelectionValues()[index]);
			}
			pane.setValue(Integer.valueOf(index));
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
			// invokeLater lets the test thread go on and wait for the dialog while the event
			// thread builds and shows it.
			SwingUtilities.invokeLater(() -> {
				try {
					ModuleClassifier.open(owner, params, 120, new AbstractItemXML[] {doc});
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			final ModuleClassifier dialog = (ModuleClassifier) StandIn.window(w -> w instanceof ModuleClassifier);
			final Map<Integer, InterfaceClassifier.Result> found = (Map<Integer, InterfaceClassifier.Result>) StandIn.field(dialog, "map");
			// opened on the document, its categories are found and the best, the wines, selected
			StandIn.await(() -> found.size() == 2);
			assertEquals(111, ((Category) ((CategoryTree) StandIn.field(dialog, "tree")).getSelectionPath().getLastPathComponent()).getID());
			// Before any link is added, the best category still scores below 1.
			assertTrue(found.get(111).score < 1);
			// added to the wines, kept in the list; then the classifier indexed again finds it there whole
			SwingUtilities.invokeLater(((JButton) StandIn.field(dialog, "bAdd"))::doClick);
			answer(1);
			StandIn.await(() -> params.clientXML.getCategoryNames(111).toString().contains("Vins"));
			// Reset asks a question first, which is answered yes.
			SwingUtilities.invokeLater(((JButton) StandIn.field(dialog, "bReset"))::doClick);
			answer(JOptionPane.YES_OPTION);
			// invokeAndWait returns only once the search triggered by the click has ended, so the
			// scores can be read at once.
			SwingUtilities.invokeAndWait(((JButton) StandIn.field(dialog, "bFind"))::doClick);
			assertEquals(1, found.get(111).score, 0);
			SwingUtilities.invokeAndWait(((JButton) StandIn.field(dialog, "bClose"))::doClick);
		} finally {
			// The session closes before the server it talks to stops.
			params.close();
			server.stop();
		}
	}
}
