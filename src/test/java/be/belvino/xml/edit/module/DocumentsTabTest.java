/*
 * Tests the documents tab against the server started by StandIn.startForClient, through the
 * client's own classes and its seed data. Tests cover the category tree and its rules, listings
 * and searches, date ranges, previews, locking and saving, the trash, versions, links and editor
 * choice. One admin session is shared by all tests. Several tests change server state or static
 * client settings, and they restore those settings in finally blocks. Recorder is named in
 * XML_EDITOR metas so editor lookups can be checked without opening a real editor.
 */
package be.belvino.xml.edit.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belvino.StandIn;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.AbstractRequest;
import be.belvino.remote.Client;
import be.belvino.remote.StateConstants;
import be.belvino.util.Item;
import be.belvino.util.data.SetInt;
import be.belvino.util.data.StringPair;
import be.belvino.util.swing.JDateField;
import be.belvino.util.swing.JDateRange;
import be.belvino.util.swing.MapTableModel;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.remote.ClientXML;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.JEditorPane;
import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/**
 * The jobs of the documents tab through the client's own classes, logged in through the program's
 * login dialog, against the server stand-in started in-process with its seed data.
 */
public class DocumentsTabTest {

	/**
	 * Started once for the class in start() and stopped in stop().
	 */
	private static StandInServer server;
	/**
	 * Shared admin session; null if the login fails, which stop() checks.
	 */
	private static Params params;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.startForClient();
		AbstractModule.init("SansSerif", 12);
		params = StandIn.login("admin", "admin");
	}

	@AfterClass
	public static void stop() {
		if (params != null) {
			params.close();
		}
		server.stop();
	}

	private static List<Component> components(Container container) {
		final List<Component> list = new ArrayList<Component>();
		for (Component c : container.getComponents()) {
			list.add(c);
			if (c instanceof Container) {
				list.addAll(components((Container) c));
			}
		}
		return list;
	}

	/** The rows of a listing stream, by element name and ID. */
	private static Map<String, Element> rows(InputStream in) throws Exception {
		// Keys join the element name and its id, for example document10, shortcut11, category2 or
		// deleted13. Categories carry a lower-case id attribute and the other rows carry ID. A
		// repeated key keeps the last row.
		final Map<String, Element> rows = new HashMap<String, Element>();
		// Rows are the children of the content element; its labels sibling is read separately
		// where needed.
		for (Object o : new SAXBuilder().build(in).getRootElement().getChild("content").getChildren()) {
			final Element e = (Element) o;
			rows.put(e.getName() + (e.getName().equals("category") ? e.getAttributeValue("id") : e.getAttributeValue("ID")), e);
		}
		return rows;
	}

	private static Category category(Category root, int id) {
		// Returns null when the id is not in the loaded tree.
		final TreePath path = root.findPathTo(id, new TreePath(root));
		return path == null ? null : (Category) path.getLastPathComponent();
	}

	@Test
	public void treeCarriesStateBitsAndTagsThatLimitNewDocuments() throws Exception {
		final Category root = new Category(-1, "<root>");
		// Since -1 loads the whole tree, as the documents tab does on its first load.
		root.update(params, new SetInt(), params.clientXML.getCategoriesIfModifiedSince(-1).getRootElement(), new ArrayList<Category>(), true);
		final Category site = category(root, 1), news = category(root, 2), agenda = category(root, 3), models = category(root, 4);
		assertEquals("Actualités", news.toString());
		// Category -2 is the trash, which is part of the tree.
		assertNotNull("the trash", category(root, -2));
		// no own rules: everything; own rules (256): only the bits set
		assertTrue(site.allows(StateConstants.ALLOW_DOC) && site.allows(StateConstants.ALLOW_CAT));
		assertTrue(news.allows(StateConstants.ALLOW_DOC) && news.allows(StateConstants.ALLOW_LINK) && !news.allows(StateConstants.ALLOW_CAT) && !news.allows(StateConstants.ALLOW_FOLDER));
		assertTrue(!agenda.allows(StateConstants.ALLOW_DOC) && agenda.allows(StateConstants.ALLOW_CAT));
		// the tags of the nearest category that has some limit the types
		assertEquals("article", news.getTags(true));
		assertTrue(news.acceptDrop("article", 'D'));
		assertFalse(news.acceptDrop("stylesheet", 'D'));
		// Models (category 4) takes the stylesheet type that news refuses, and agenda takes no
		// documents at all.
		assertTrue(models.acceptDrop("stylesheet", 'D'));
		assertFalse(agenda.acceptDrop("article", 'D'));
		// The path the server gives for category 2, starting from no known tree.
		assertArrayEquals(new int[] {0, 1}, params.clientXML.findPathForCategory(null, 2));
	}

	@Test
	public void listingHasTheCategoryColumnsStreamedOrNot() throws Exception {
		// Each check runs once streamed and once not. The flag is static, and the finally puts
		// back its default for the other tests.
		for (boolean streaming : new boolean[] {true, false}) {
			AbstractRequest.USE_STREAMING = streaming;
			try {
				// Label index 2 is the Titre column of category 2; each call below opens a new
				// stream, since a stream is read once.
				final Document list = new SAXBuilder().build(Structure.getListInputStream(params, 2));
				assertEquals("Titre", ((Element) list.getRootElement().getChild("labels").getChildren("label").get(2)).getAttributeValue("name"));
				final Map<String, Element> rows = rows(Structure.getListInputStream(params, 2));
				assertEquals("Bienvenue sur le site", rows.get("document10").getAttributeValue("Titre"));
				assertEquals("true", rows.get("document10").getAttributeValue("Défaut"));
				// Category 5 lists document 11 as a shortcut row, not a document row.
				assertNotNull("a link", rows(Structure.getListInputStream(params, 5)).get("shortcut11"));
				assertNotNull(rows(Structure.getListInputStream(params, 1)).get("category2"));
			} finally {
				AbstractRequest.USE_STREAMING = true;
			}
		}
	}

	@Test
	public void searchFindsByFieldValueAndMissesOtherwise() throws Exception {
		final Map<String, Object> criteria = new HashMap<String, Object>();
		// The key is a field path in the document, and the search from category 1 includes its
		// sub-categories by default.
		criteria.put("/article/rubrique/#", "sport");
		assertEquals("[document12]", rows(Structure.getSearchInputStream(params, 1, criteria)).keySet().toString());
		// Limited to category 1 itself, the same search finds nothing, so document12 sits in a
		// sub-category.
		criteria.put("SUB_CATEGORIES", "false");
		assertTrue(rows(Structure.getSearchInputStream(params, 1, criteria)).isEmpty());
		criteria.clear();
		criteria.put("CONTENT", "parc");
		assertEquals("[document11]", rows(Structure.getSearchInputStream(params, 2, criteria)).keySet().toString());
		// A start time in milliseconds with no end; document11 falls before it and drops out.
		criteria.put("DATE", new StringPair("1733400000000", null));
		assertTrue(rows(Structure.getSearchInputStream(params, 2, criteria)).isEmpty());
		final JDateRange range = new JDateRange(params);
		((JDateField) range.getComponent(0)).setText("08/12/2024");
		((JDateField) range.getComponent(2)).setText("09/12/2024");
		criteria.clear();
		criteria.put("DATE", range.get());
		assertEquals("the day after the range (10/12) is out", "[document14]", rows(Structure.getSearchInputStream(params, 6, criteria)).keySet().toString());
		assertTrue(params.clientXML.getSearchFields(false).contains("/article/titre/#"));
	}

	@Test
	public void dateRangeEndsAtMidnightOnADaylightSavingDay() throws Exception {
		final TimeZone zone = TimeZone.getDefault();
		// The default zone is JVM-wide, so it is put back in the finally for other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Brussels"));
		try {
			final JDateRange range = new JDateRange(params);
			((JDateField) range.getComponent(2)).setText("27/10/2024");
			// The end of the range is the next day's midnight minus 1 ms, computed in the same
			// zone. On a day with an extra hour, the range still runs to that day's own midnight.
			assertEquals(String.valueOf(new GregorianCalendar(2024, Calendar.OCTOBER, 28).getTimeInMillis() - 1), range.get().s2);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void renamingAMetaKeyReplacesIt() {
		final Map<String, String> metas = new LinkedHashMap<String, String>();
		metas.put("OWNER", "editor");
		// Editing column 0 renames the key in the backing map; the LinkedHashMap keeps the order
		// the string comparison relies on.
		new MapTableModel(metas, "name", "value", null, true, null, null).setValueAt("AUTHOR", 0, 0);
		assertEquals("{AUTHOR=editor}", metas.toString());
	}

	@Test
	public void previewAppliesTheStylesheetOfTheRoot() throws Exception {
		// The property must be set before the panel is built, so the panel shows the preview.
		Client.loadProperties().setProperty("editor.xml.preview", "true");
		final PreviewPanel preview = new PreviewPanel(params);
		preview.setSelected(10);
		String html = null;
		for (Component c : components(preview)) {
			// HighlightTextPane is itself a JEditorPane, so it is excluded to read only the
			// rendered preview. The last match wins.
			if (c instanceof JEditorPane && !(c instanceof HighlightTextPane)) {
				html = ((JEditorPane) c).getText();
			}
		}
		// The title comes from document 10 and the language marker from the stylesheet.
		assertTrue(html, html.contains("Bienvenue sur le site") && html.contains("(fr)"));
	}

	@Test
	public void saveThenReadBackWhileLockedForOthers() throws Exception {
		final ClientXML client = params.clientXML;
		// The true argument locks document 12 for this session.
		final Document doc = client.getDocument(12, -1, true);
		doc.getRootElement().getChild("titre").setText("Match remis");
		final ClientXML other = new ClientXML(StandIn.url(server), "editor", "editor");
		try {
			// A second user's lock attempt is expected to fail with a #LOCK: error naming the
			// holder.
			other.getDocument(12, -1, true);
			fail("a locked document was locked again");
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("#LOCK:admin"));
		} finally {
			other.close();
		}
		// The save also renames the document, and the unlock frees it for others.
		assertTrue(client.updateDocument(12, "Match remis", doc));
		client.unlock(12);
		assertEquals("Match remis", client.getDocument(12).getRootElement().getChildText("titre"));
		assertEquals("Match remis", client.getDocumentName(12));
		// The save added a version to the one the seed data held.
		assertEquals(2, client.getVersions(12).size());
	}

	@Test
	public void newDocumentIsListedUntilDestroyed() throws Exception {
		final int idd = params.clientXML.addDocument("Nouveau document", new Document(new Element("article")), 2);
		assertEquals("article", params.clientXML.getDocumentType(idd));
		assertNotNull(rows(Structure.getListInputStream(params, 2)).get("document" + idd));
		// destroyDocument removes the document outright instead of sending it to the trash, so it
		// no longer appears anywhere.
		params.clientXML.destroyDocument(idd);
		assertNull(rows(Structure.getListInputStream(params, 2)).get("document" + idd));
	}

	@Test
	public void deleteGoesToTheTrashAndRestoreBringsBack() throws Exception {
		// A deleted row in the trash keeps where it came from: category 5 and its path.
		params.clientXML.deleteDocument(13);
		final Element deleted = rows(Structure.getListInputStream(params, -2)).get("deleted13");
		assertEquals("5", deleted.getAttributeValue("FROM"));
		assertEquals("/Archives", deleted.getAttributeValue("PATH"));
		assertNull(rows(Structure.getListInputStream(params, 5)).get("document13"));
		// restored into another category, as RESTORE_TRASH does with a chosen one
		assertTrue(params.clientXML.undeleteDocument(13));
		// Undelete alone is not the whole restore; the document is then placed in category 2, as a
		// chosen target would be.
		assertTrue(params.clientXML.setCategory(13, 2));
		assertNotNull(rows(Structure.getListInputStream(params, 2)).get("document13"));
		assertNull(rows(Structure.getListInputStream(params, -2)).get("deleted13"));
		// Once out of the trash there is nothing to undelete, so the call answers false.
		assertFalse(params.clientXML.undeleteDocument(13));
	}

	@Test
	public void freezingShowsAsFrozenAndMergeAndCompactDropVersions() throws Exception {
		final ClientXML client = params.clientXML;
		// Field 4 of a version row marks the frozen version; here it is on row 1 at the start.
		assertEquals("1", client.getVersions(10).get(1)[4]);
		// Freezing with -1 moves the mark to row 2, and the listing shows it as selected.
		client.freezeDocument(10, -1);
		assertNull(client.getVersions(10).get(1)[4]);
		assertEquals("1", client.getVersions(10).get(2)[4]);
		assertEquals("1", rows(Structure.getListInputStream(params, 2)).get("document10").getAttributeValue("selected"));
		client.unfreezeDocument(10);
		assertNull(rows(Structure.getListInputStream(params, 2)).get("document10").getAttributeValue("selected"));
		assertEquals("Premier jet.", client.getCachedDocument(10, 1).getRootElement().getChild("texte").getValue());
		// Merging versions 1 and 2 leaves version 2 as the first row. compact then keeps a single
		// version with the current content.
		client.mergeVersions(10, 1, 2);
		assertEquals("2", client.getVersions(10).get(0)[0]);
		client.compact(10);
		assertEquals(1, client.getVersions(10).size());
		assertEquals("Bienvenue sur le site", client.getDocument(10).getRootElement().getChildText("titre"));
	}

	@Test
	public void latestVersionsOfTwoDocumentsAreCachedApart() throws Exception {
		// Two documents read in a row each keep their own cached latest version.
		assertEquals("swingForm", params.clientXML.getCachedDocument(20).getRootElement().getName());
		assertEquals("stylesheet", params.clientXML.getCachedDocument(21).getRootElement().getName());
	}

	@Test
	public void documentNameAliasOwnerDefaultAndLinks() throws Exception {
		final ClientXML client = params.clientXML;
		// The one-argument update only renames document 11.
		assertTrue(client.updateDocument(11, "Festival"));
		assertEquals("Festival", client.getDocumentName(11));
		client.setAliasForDocument(11, "festival");
		assertEquals(11, client.getDocumentForAlias("festival"));
		client.setDocumentMeta(11, "OWNER", "editor");
		assertEquals("editor", client.getDocumentMetas(11).get("OWNER"));
		// Document 11 is made the document of category 5 and then removed again, so the lookup
		// returns null.
		client.setDocumentForCategory(5, 11);
		assertEquals(Integer.valueOf(11), client.getDocumentForCategory(5));
		client.removeDocumentForCategory(5);
		assertNull(client.getDocumentForCategory(5));
		final List<Item> to = client.getLinksToWithName(11);
		// Document 11 has one incoming link, from document 10.
		assertEquals(1, to.size());
		assertEquals(10, to.get(0).id);
		assertEquals(11, client.getLinksFromWithName(10).get(0).id);
	}

	@Test
	public void editorIsPickedByTypeMetaThenPredefinedThenForms() throws Exception {
		final ClientXML client = params.clientXML;
		try {
			// The meta value is a class name, then after ';' the args handed to it; Recorder
			// stores both.
			client.setDocumentTypeMeta("article", "XML_EDITOR", Recorder.class.getName() + ";grid.xml");
			assertTrue(Editor.edit(null, params, "article", 10, -1));
			assertArrayEquals(new String[] {Recorder.class.getName(), "grid.xml"}, Recorder.args);
			client.setDocumentTypeMeta("swingForm", "XML_EDITOR", Recorder.class.getName());
			Recorder.args = null;
			// With a null tag, the tag is taken from document 20's own type.
			assertTrue(Editor.edit(null, params, null, 20, -1));
			assertEquals("swingForm", Recorder.tag);
		} finally {
			// Clearing both metas lets the lookups below fall back to the predefined editors and
			// forms.
			client.setDocumentTypeMeta("article", "XML_EDITOR", null);
			client.setDocumentTypeMeta("swingForm", "XML_EDITOR", null);
		}
		assertTrue(Editor.predefinedEditors.containsKey("swingForm"));
		// Without a meta, article is edited through form document 20; documentTypeDefinition has
		// no editor.
		assertEquals("20", Editor.getEditorFor(null, params, "article", null));
		assertEquals("article: Article", Editor.getEditorsFor(params, "article")[0].name);
		assertNull(Editor.getEditorFor(null, params, "documentTypeDefinition", null));
	}

	@Test
	public void editInTheSelectionDialogOpensTheSelectedDocument() throws Exception {
		final Map<String, Object> query = new HashMap<String, Object>();
		query.put("TAG", "article");
		params.clientXML.setDocumentTypeMeta("article", "XML_EDITOR", Recorder.class.getName());
		try {
			Recorder.tag = null;
			// select runs on its own thread so this thread can wait, through StandIn.window, until
			// the dialog shows rows.
			new Thread(() -> DialogFilterDocuments.select(new javax.swing.JFrame(), params, null, null, query, 2, null)).start();
			final Window w = StandIn.window(d -> d instanceof DialogFilterDocuments && ((javax.swing.JTable) StandIn.field(d, "table")).getRowCount() > 0);
			// invokeAndWait makes the click finish on the event thread before Recorder.tag is
			// checked.
			javax.swing.SwingUtilities.invokeAndWait(() -> {
				((javax.swing.JTable) StandIn.field(w, "table")).setRowSelectionInterval(0, 0);
				((javax.swing.JButton) StandIn.field(w, "bEdit")).doClick();
				w.dispose();
			});
			assertEquals("article", Recorder.tag);
		} finally {
			params.clientXML.setDocumentTypeMeta("article", "XML_EDITOR", null);
		}
	}

	@Test
	public void rawXmlEditorSuggestsTheServerDtdAndBuildsItsSkeleton() throws Exception {
		// The server holds a DTD for article, which the raw editor uses to build a skeleton for an
		// empty document.
		assertNotNull(be.belvino.xml.edit.XMLEditor.getDTDFor(params, "article"));
		final int idd = params.clientXML.addDocument("Vide", new Document(new Element("article")), 2);
		try {
			// The class name in the array picks XMLEditor as the editor for the empty document.
			XmlEditor.edit(new String[] {"be.belvino.xml.edit.XMLEditor"}, null, params, "article", idd, -1, false, false, false);
			String text = null;
			for (Window w : Window.getWindows()) {
				if (w instanceof be.belvino.xml.edit.XMLEditor && w.isShowing()) {
					for (Component c : components(w)) {
						if (c instanceof HighlightTextPane) {
							text = ((HighlightTextPane) c).getText();
						}
					}
					w.dispose();
				}
			}
			// The skeleton holds a titre element from the DTD. The temporary document is destroyed
			// in the finally.
			assertTrue(text, text.contains("<titre"));
		} finally {
			params.clientXML.destroyDocument(idd);
		}
	}

	/** An editor named by an XML_EDITOR type meta; it records what it is given. */
	public static final class Recorder extends XmlEditor {
		static String[] args;
		static String tag;

		/**
		 * Constructors taking an owner window, with or without a modal flag, as the XmlEditor
		 * superclass has them.
		 */
		public Recorder(Window owner) {
			super(owner);
		}

		public Recorder(Window owner, boolean modal) {
			super(owner, modal);
		}

		@Override
		protected boolean edit(Params params, String tag, int idd, int idv, String[] args, boolean lock, boolean modal) {
			Recorder.args = args;
			Recorder.tag = tag;
			return true;
		}
	}
}
