/*
 * Starts a server and logs in once, then opens the main window, whose tabs, menus and dialogs the
 * tests drive on the event thread as a user would. The helpers find a component by predicate, menu
 * items included, click a command button of the selected tab once it is enabled, and run a modal
 * editor on its own thread so that it can be closed through its window. Tests cover a group of
 * texts made and deleted in the Translations tab, a translation locked by a second proxy that
 * opens read-only, editors cancelled by their window, a collection with a term and an English
 * translation, a media keyword renamed through the translator, and two XML checks on
 * TranslateHelper. The static main window is shared by all tests and is closed before the server
 * stops.
 */
package be.belvino.translate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.belvino.StandIn;
import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.MainFrame;
import be.belvino.remote.ClientProxy;
import be.belvino.repository.ClientMM;
import be.belvino.util.Code;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** The Translations tab and the collections, through the program's main window and the client's translator proxies, against the server stand-in. */
public class TranslatorTest {

	private static StandInServer server;
	private static Params params;
	private static MainFrame main;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.startForClient();
		AbstractModule.init("SansSerif", 12);
		params = StandIn.login("admin", "admin");
		// The main window is built from the logged-in params, and every UI test reaches its tabs
		// through it.
		main = StandIn.mainFrame(params);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The window is closed before the server stops, while its session can still reach the
		// server.
		StandIn.close(main);
		server.stop();
	}

	/** The first component under c, menus too, that meets the test. */
	private static Component find(Container c, Predicate<Component> test) {
		// A JMenu keeps its items in its popup, so getMenuComponents is needed to search menus;
		// other containers give their direct children.
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			// A child is tested before its own children, so the search is depth-first and returns
			// the first match; null when nothing matches.
			final Component found = test.test(child) ? child : child instanceof Container ? find((Container) child, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the button of this command in the selected tab, once enabled, as a user would. */
	private static void click(String command) throws Exception {
		// Only the selected tab is searched, so the right tab must be selected before click is
		// called.
		final Container tab = (Container) ((JTabbedPane) StandIn.field(main, "tabs")).getSelectedComponent();
		final AbstractButton button = (AbstractButton) find(tab, c -> c instanceof AbstractButton && command.equals(((AbstractButton) c).getActionCommand()));
		// Waits for the button to be enabled, then clicks it later on the event thread, so a modal
		// dialog opened by the click does not block the test thread.
		StandIn.await(button::isEnabled);
		SwingUtilities.invokeLater(button::doClick);
	}

	@Test
	public void aGroupMadeInTheTabTakesATextWrittenInALocaleAndIsDeletedOnlyOnceEmpty() throws Exception {
		final ModuleTranslator module = (ModuleTranslator) main.getModule("TRANSLATOR", null, true);
		final JTabbedPane tabs = (JTabbedPane) StandIn.field(main, "tabs");
		final JTree tree = (JTree) StandIn.field(module, "categories");
		SwingUtilities.invokeAndWait(() -> {
			// The tab is looked up by the module title followed by two spaces, as it appears in
			// the tabbed pane.
			tabs.setSelectedIndex(tabs.indexOfTab(module.title + "  "));
			// Selecting the groups node under the root makes it the place where NEW_CAT creates
			// the group.
			tree.setSelectionPath(new TreePath(new Object[] {StandIn.field(module, "rootnode"), StandIn.field(module, "groupsnode")}));
		});
		click("NEW_CAT");
		final JOptionPane name = StandIn.pane();
		SwingUtilities.invokeAndWait(() -> {
			name.setInputValue("Boutons");
			// Setting OK on the input pane closes it with "Boutons" as the group name.
			name.setValue(JOptionPane.OK_OPTION);
		});
		// The group's submodule appears once the new group is shown, and NEW_DOC is clicked only
		// after that.
		StandIn.await(() -> StandIn.field(module, "submodule") instanceof SubModuleTranslator);
		click("NEW_DOC");
		final JOptionPane text = StandIn.pane();
		SwingUtilities.invokeAndWait(() -> {
			((JTextArea) find((Container) text.getMessage(), c -> c instanceof JTextArea)).setText("OK");
			text.setValue(JOptionPane.OK_OPTION);
		});
		final JTable table = (JTable) StandIn.field(StandIn.field(module, "submodule"), "texts");
		// Waits until the new text "OK" is listed as the table's only row.
		StandIn.await(() -> table.getRowCount() == 1);
		// typed in the English cell
		SwingUtilities.invokeAndWait(() -> {
			// The column is found by its identifier "en", so this does not depend on the column
			// order.
			table.editCellAt(0, table.getColumnModel().getColumnIndex("en"));
			((JTextField) table.getEditorComponent()).setText("Okay");
			// stopCellEditing commits the typed value; the server then returns it as the English
			// text of the id held in column 0.
			table.getCellEditor().stopCellEditing();
		});
		assertEquals("Okay", params.clientTranslator.getTranslatedText((Integer) table.getValueAt(0, 0), Locale.ENGLISH));
		// the group holds a text: its deletion is refused, shown, and the group stays
		click("DELETE_CAT");
		final JOptionPane refused = StandIn.pane();
		// OK dismisses the message that refuses the deletion.
		SwingUtilities.invokeAndWait(() -> refused.setValue(JOptionPane.OK_OPTION));
		assertTrue(module.getVisibleGroups().contains(new Code("Boutons", null)));
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		click("DELETE_DOC");
		final JOptionPane delete = StandIn.pane();
		// The first option of the confirmation confirms the deletion of the selected text.
		SwingUtilities.invokeAndWait(() -> delete.setValue(delete.getOptions()[0]));
		StandIn.await(() -> table.getRowCount() == 0);
		click("DELETE_CAT");
		// With its only text gone, the same command now removes the group.
		StandIn.await(() -> !module.getVisibleGroups().contains(new Code("Boutons", null)));
	}

	@Test
	public void aTranslationLockedByAnotherClientOpensReadOnlyInTheCollections() throws Exception {
		// A second translations proxy takes the lock, so the editor opened below finds "menus",
		// "en" locked by someone else.
		final ClientTranslations other = (ClientTranslations) ClientProxy.getSpecializedClient(params.clientXML, ClientTranslations.class);
		assertTrue(other.lockTranslation("menus", "en"));
		try {
			// Tools > Collections
			SwingUtilities.invokeLater(((JMenuItem) find(((JFrame) main.owner).getJMenuBar(), c -> TranslateModule.class.getName().equals(c.getName())))::doClick);
			// Waits for the Collections window opened by the menu item.
			final TranslateModule collections = (TranslateModule) StandIn.window(w -> w instanceof TranslateModule);
			final JTree tree = (JTree) StandIn.field(collections, "tree");
			SwingUtilities.invokeAndWait(() -> {
				for (int i = 0; i < tree.getRowCount(); i++) {
					// A TreePath prints as "[a, b]", so this picks the row of the "en" translation
					// under "menus".
					if (tree.getPathForRow(i).toString().endsWith("menus, en]")) {
						tree.setSelectionRow(i);
					}
				}
			});
			// Clicked later because the edit shows a modal message that the test must answer.
			SwingUtilities.invokeLater(((JButton) StandIn.field(collections, "bEdit"))::doClick);
			final JOptionPane locked = StandIn.pane();
			assertEquals(I18n.AToms.tr("Cette traduction est verrouillée en écriture par un autre utilisateur.\nVous ne pourrez pas enregistrer vos modifications."), locked.getMessage());
			SwingUtilities.invokeAndWait(() -> locked.setValue(JOptionPane.OK_OPTION));
			final Window editor = StandIn.window(w -> w instanceof TranslationEditor);
			// The editor has no OK button, so changes cannot be saved.
			assertNull("no OK to save", StandIn.field(editor, "bok"));
			SwingUtilities.invokeAndWait(((JButton) StandIn.field(editor, "bcancel"))::doClick);
			SwingUtilities.invokeAndWait(((JButton) StandIn.field(collections, "bClose"))::doClick);
		} finally {
			// The lock is released even when a check fails, so other tests can lock this
			// translation.
			other.unlockTranslation("menus", "en");
		}
	}

	/** What the modal editor opened by edit returns once closed with its window's close button. */
	private static Document closedByTheWindow(Callable<Document> edit, Class<?> editor) throws Exception {
		// The modal edit blocks its caller, so it runs in a FutureTask on a new thread while this
		// thread finds and closes its window.
		final FutureTask<Document> task = new FutureTask<Document>(edit);
		new Thread(task).start();
		final Window w = StandIn.window(editor::isInstance);
		// WINDOW_CLOSING is what the window's close button sends; task.get then waits for edit to
		// return.
		SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		return task.get();
	}

	@Test
	public void aCollectionEditorClosedByItsWindowIsCancelled() throws Exception {
		final ClientTranslations client = (ClientTranslations) ClientProxy.getSpecializedClient(params.clientXML, ClientTranslations.class);
		// Null is what edit returns when the editor is cancelled.
		assertNull(closedByTheWindow(() -> CollectionEditor.edit(null, "menus", params, client.getCollection("menus"), true), CollectionEditor.class));
	}

	@Test
	public void aTranslationEditorClosedByItsWindowIsCancelled() throws Exception {
		final ClientTranslations client = (ClientTranslations) ClientProxy.getSpecializedClient(params.clientXML, ClientTranslations.class);
		assertNull(closedByTheWindow(() -> TranslationEditor.edit(null, "menus en", params, client.getCollection("menus"), client.getTranslation("menus", "en"), 3, true), TranslationEditor.class));
	}

	@Test
	public void collectionCreatedAndTermAddedListBack() throws Exception {
		final ClientTranslations collections = (ClientTranslations) ClientProxy.getSpecializedClient(params.clientXML, ClientTranslations.class);
		collections.createCollection("footer");
		// The collection is locked before its terms are updated and unlocked afterwards.
		assertTrue(collections.lockCollection("footer"));
		final Document terms = collections.getCollection("footer");
		CollectionEditor.insertNewTerm(terms, "copyright");
		collections.updateCollection("footer", terms);
		collections.unlockCollection("footer");
		collections.addTranslation("footer", "en");
		final Document en = collections.getTranslation("footer", "en");
		TranslateHelper.updateTranslation(collections.getCollection("footer"), en);
		en.getRootElement().getChild("copyright").setText("All rights reserved");
		collections.updateTranslation("footer", "en", en);

		assertTrue(java.util.Arrays.asList(collections.getCollections()).contains("footer"));
		assertEquals("copyright", ((Element) collections.getCollection("footer").getRootElement().getChildren("term").get(0)).getAttributeValue("name"));
		assertArrayEquals(new String[] {"en"}, collections.getTranslations("footer"));
		assertEquals("All rights reserved", collections.getTranslation("footer", "en").getRootElement().getChildText("copyright"));
	}

	@Test
	public void aMediaKeywordTranslatedHereIsTheMediaKeyword() throws Exception {
		// Takes the second text element of the MM_KEYWORD list, whose English name is SUN.
		final Element keyword = (Element) params.clientTranslator.listTexts("atoms:MM_KEYWORD").getRootElement().getChildren("text").get(1);
		final Map<Locale, String> names = params.clientTranslator.getTranslationMapLocaleToString(Integer.parseInt(keyword.getAttributeValue("id")));
		assertEquals("SUN", names.get(Locale.ENGLISH));
		names.put(Locale.ENGLISH, "SUNSHINE");
		// updateText returns true when the new names are stored.
		assertTrue(params.clientTranslator.updateText(Integer.parseInt(keyword.getAttributeValue("id")), names));
		// the media keeps its words by language id, 3 being English
		assertTrue(new XMLOutputter().outputString(new ClientMM(params.clientXML).getKeywords((String[]) null)).contains("<text id=\"1\">SOLEIL</text><text id=\"2\">ZON</text><text id=\"3\">SUNSHINE</text>"));
	}

	@Test
	public void aTranslatedElementNestedInATranslationIsStoredAsLoaded() throws Exception {
		final String page = "<page xmlns:atoms=\"http://www.vendor.example/atoms\"><titre atoms:translate=\"true\"><titre xml:lang=\"fr\"><p atoms:translate=\"true\"><p xml:lang=\"fr\">Bonjour</p></p></titre></titre></page>";
		final Element content = new org.jdom.input.SAXBuilder().build(new java.io.StringReader(page)).getRootElement();
		// A load transform followed by a save transform must give back the page exactly as
		// written, nested translations included.
		TranslateHelper.transformDocumentForTranslationAtLoad(content);
		TranslateHelper.transformDocumentForTranslationAtSave(content);
		assertEquals(page, new XMLOutputter().outputString(content));
	}

	@Test
	public void aTranslationNestedUnderAnotherChildIsCountedOnce() throws Exception {
		final String page = "<page xmlns:atoms=\"http://www.vendor.example/atoms\"><titre atoms:translate=\"true\"><titre xml:lang=\"fr\">Titre</titre><note><p atoms:translate=\"true\"><p xml:lang=\"fr\">Bonjour</p></p></note></titre></page>";
		final Element content = new org.jdom.input.SAXBuilder().build(new java.io.StringReader(page)).getRootElement();
		// getTranslatedCount gives a count per key, with 0 as the default here; the p nested under
		// note is counted once beside titre, so both "*" and "fr" give 2.
		assertEquals(2, TranslateHelper.getTranslatedCount(content).get("*", 0));
		assertEquals(2, TranslateHelper.getTranslatedCount(content).get("fr", 0));
	}
}
