/*
 * Tests the documents tab's work on categories, rights, copies and links, CSV import, backups,
 * metas, translations and v1 forms. Some tests call ClientXML or clientUSER directly. Others open
 * a client dialog while a background driver thread answers each window in turn, as a user would.
 * The server and the login session are static and shared by every test, so changes made by one
 * test stay on the server for the others. Document 67, for example, is rewritten by both CSV tests
 * and by the v1 forms test.
 */
package be.belvino.xml.edit.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import be.belvino.StandIn;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.remote.StateConstants;
import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;
import be.belvino.util.data.SetInt;
import be.belvino.util.swing.CSVParametersDialog;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.edit.module.export.Import;
import be.belvino.xml.remote.ClientXML;
import be.belvino.xml.ui.player.Player;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/**
 * The jobs of the documents tab on categories, rights, copies and links, export and import,
 * maintenance, metas, translations and v1 forms, through the client's own classes and dialogs, logged
 * in through the program's login dialog, against the server stand-in started in-process.
 */
public class DocumentsTabCategoriesAndMaintenanceTest {

	/**
	 * Started once for the class in start() and stopped in stop().
	 */
	private static StandInServer server;
	/**
	 * The session from the login, shared by all tests; it stays null if the login throws, which
	 * stop() checks.
	 */
	private static Params params;

	@BeforeClass
	public static void start() throws Exception {
		// Order matters: the server must be up before the login reaches it, and the module fonts
		// are set before any dialog is built.
		server = StandIn.startForClient();
		AbstractModule.init("SansSerif", 12);
		params = StandIn.login("admin", "admin");
	}

	@AfterClass
	public static void stop() {
		// When start() failed at the login, params is null but the server may still be running, so
		// it is still stopped below.
		if (params != null) {
			params.close();
		}
		server.stop();
	}

	private static void drive(Predicate<Window> test, Consumer<Window> action) {
		// Packs one test/action pair into the step array that drive(Object[]) walks.
		drive(new Object[] {test, action});
	}

	private static void drive(Predicate<Window> t1, Consumer<Window> a1, Predicate<Window> t2, Consumer<Window> a2) {
		// Two pairs, handled in order: the second test is only tried once a window has matched the
		// first.
		drive(new Object[] {t1, a1, t2, a2});
	}

	/** Acts on the event thread on each window that shows and meets its test, in turn, as a user would. */
	private static void drive(Object[] steps) {
		// Windows already handled; without this list a dialog still showing after its action could
		// match a later step's test.
		final List<Window> done = new ArrayList<Window>();
		// The polling runs on its own thread so the test thread can go on to open the windows that
		// this thread answers.
		new Thread(() -> {
			// Steps alternate test (even index) and action (odd index), and step advances by 2 per
			// match. The cap of 600 rounds of 50 ms gives up after about 30 seconds, silently
			// dropping any unmatched steps.
			for (int step = 0, i = 0; step < steps.length && i < 600; i++) {
				for (Window w : Window.getWindows()) {
					@SuppressWarnings("unchecked")
					final Predicate<Window> test = (Predicate<Window>) steps[step];
					if (w.isShowing() && !done.contains(w) && test.test(w)) {
						done.add(w);
						@SuppressWarnings("unchecked")
						final Consumer<Window> action = (Consumer<Window>) steps[step + 1];
						// Swing components are touched only on the event thread; the driver does
						// not wait for the action to finish before polling for the next step.
						SwingUtilities.invokeLater(() -> action.accept(w));
						step += 2;
						// Only one window is matched per round; the scan starts again with the
						// next step after the sleep.
						break;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt ends the driver, leaving later steps unhandled.
					return;
				}
			}
		}).start();
	}

	/**
	 * Depth-first, each container before its children, so find returns the outermost match first.
	 */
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

	/** The first component of a window of this class whose text, if any asked, is this one. */
	private static <T extends Component> T find(Window w, Class<T> type, String text) {
		for (Component c : components(w)) {
			// A text is only compared on AbstractButton, so with a non-null text any other
			// component type never matches.
			if (type.isInstance(c) && (text == null || c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
		}
		// When called inside a driver action this is thrown on the event thread, not the test
		// thread; the test then fails on its own later asserts.
		throw new AssertionError("no " + type.getSimpleName() + " " + text + " in " + w);
	}

	/** Selects a category as a click does, its parent shown (expanding it loads its children). */
	private static void select(CategoryTree tree, int idc) {
		// The parent is expanded first so the child's node is loaded; the second findPathTo then
		// finds it in the loaded tree.
		tree.expandPath(tree.findPathTo(idc).getParentPath());
		tree.setSelectionPath(tree.findPathTo(idc));
	}

	/** The category tree as the documents tab builds it. */
	private static Category tree() throws Exception {
		// A placeholder root that holds the categories read from the server.
		final Category root = new Category(-1, "<root>");
		// Since -1 asks for every category, so the whole tree is loaded, with an empty set and
		// list to start from.
		root.update(params, new SetInt(), params.clientXML.getCategoriesIfModifiedSince(-1).getRootElement(), new ArrayList<Category>(), true);
		return root;
	}

	/**
	 * Looks only at direct category children of the root element and returns null when no name
	 * matches.
	 */
	private static Element child(Document tree, String name) {
		for (Object o : tree.getRootElement().getChildren("category")) {
			if (name.equals(((Element) o).getAttributeValue("name"))) {
				return (Element) o;
			}
		}
		return null;
	}

	@Test
	public void categoryIsMadeEditedMovedAndDeletedOnlyWhenEmpty() throws Exception {
		final ClientXML client = params.clientXML;
		// A new category under category 1, deleted again at the end so other tests see the tree
		// unchanged.
		final int idc = client.createCat(1, "Sport");
		final Map<String, String> metas = new HashMap<String, String>();
		metas.put("COLUMNS:0", "name=NAME;tag=NAME;type=String;width=120;");
		// Sets the state bits, colour, allowed tags and encoded metas in one call. The COLUMNS:0
		// meta adds a list column of width 120, which the listing at 174 reports.
		assertTrue(client.setCategoryState(idc, 0x150, "#ff0000", "article", StringHelper.encodeToString(metas)));
		assertTrue(client.renameCat(idc, "Sports"));
		assertTrue(client.moveCat(idc, -1));
		final Category root = tree();
		// Reloads the tree so the checks below read what the server stored, not what was sent.
		final Category sports = (Category) root.findPathTo(idc, new javax.swing.tree.TreePath(root)).getLastPathComponent();
		assertEquals("Sports", sports.toString());
		assertTrue(sports.allows(StateConstants.ALLOW_DOC) && !sports.allows(StateConstants.ALLOW_LINK) && sports.allows(StateConstants.ALLOW_CAT));
		assertEquals("article", sports.getTags(false));
		assertEquals("120", ((Element) client.listDocuments(idc).getRootElement().getChild("labels").getChildren("label").get(0)).getAttributeValue("width"));
		final Element site = client.getCategories(1).getRootElement();
		// After moveCat with -1, the renamed category is expected second to last among category
		// 1's children.
		assertEquals("Sports", ((Element) site.getChildren("category").get(site.getChildren("category").size() - 2)).getAttributeValue("name"));
		final int idd = client.addDocument("Résultats", new Document(new Element("article")), idc);
		// deleteCat refuses a category that still holds a document. destroyDocument removes the
		// document outright, so the second delete succeeds.
		assertFalse("not empty", client.deleteCat(idc));
		client.destroyDocument(idd);
		assertTrue(client.deleteCat(idc));
	}

	@Test
	public void copyOfACategoryGoesOutsideItselfWithLinksToItsDocuments() throws Exception {
		final Category root = tree();
		final Category site = (Category) root.findPathTo(1, new javax.swing.tree.TreePath(root)).getLastPathComponent();
		final AtomicReference<String> refused = new AtomicReference<String>();
		// The action first selects category 60, a target inside the copied category 1, and records
		// whether Copie stays enabled. It then picks 110 and clicks. The links option makes the
		// copy refer to the existing documents.
		drive(w -> w instanceof DialogCopyCategory, w -> {
			final CategoryTree tree = find(w, CategoryTree.class, null);
			final AbstractButton copy = find(w, AbstractButton.class, "Copie");
			find(w, AbstractButton.class, "Liens vers les documents").setSelected(true);
			select(tree, 60);
			refused.set(tree.getSelectedCategory().getID() + " " + copy.isEnabled());
			select(tree, 110);
			copy.doClick();
		});
		// Returns true once the copy is done through the click made by the driver.
		assertTrue(DialogCopyCategory.execute(new JFrame(), params, root, site));
		assertEquals("a target inside the copied category is refused", "60 false", refused.get());
		// The copy lands under 110 with a prefixed name and keeps the sub-category order, with
		// Actualités first.
		final Element copy = child(params.clientXML.getCategories(110), "Copie de Site");
		assertNotNull(copy);
		final Element news = (Element) copy.getChildren("category").get(0);
		assertEquals("Actualités", news.getAttributeValue("name"));
		// Document 12 is now also placed in the copy, which shows that links were made instead of
		// new documents.
		assertTrue(params.clientXML.getCategoryNames(12).toString().contains("/Thèmes/Copie de Site/Actualités"));
	}

	@Test
	public void rightSetOnACategoryHoldsForThatUser() throws Exception {
		// Gives user 61 right 258 on category 2, which is written as C2.
		params.clientUSER.setRight("61", "XML", "C2", 258);
		final List<String[]> rows = params.clientUSER.getRightsOnXMLCategory(2, "*");
		assertEquals(1, rows.size());
		// The row holds the user id, the right, the user's display name, a U kind and the category
		// id.
		assertArrayEquals(new String[] {"61", "258", "Rémi Reader", "U", "2"}, rows.get(0));
		assertEquals(2, params.clientUSER.getRightOnCategory("61", "XML", "2", false));
		assertTrue(params.clientUSER.getRightsOnXMLCategory(60, "*").isEmpty());
		// A second session as reader checks the right from that user's side: write on category 2
		// only, and no manage.
		final ClientXML reader = new ClientXML(StandIn.url(server), "reader", "reader");
		try {
			assertTrue(reader.hasRightOnCategory(2, RightConstants.WRITE));
			assertFalse(reader.hasRightOnCategory(2, RightConstants.MANAGE));
			assertFalse(reader.hasRightOnCategory(3, RightConstants.WRITE));
		} finally {
			reader.close();
		}
	}

	@Test
	public void movingALinkTakesItOutOfItsCategoryAndCopyingRenames() throws Exception {
		// The item stands for document 11 seen from category 5. getValue answers null for every
		// key.
		final AbstractItemXML link = new AbstractItemXML(5, 11, "Festival d'été", "article", true, false) {
			@Override
			public String getValue(String key) {
				return null;
			}
		};
		// In DialogCopy the action chooses Déplacer, selects category 60 and clicks Copie, so the
		// link is moved, not duplicated.
		drive(w -> w instanceof DialogCopy, w -> {
			final AbstractButton copy = find(w, AbstractButton.class, "Copie");
			find(w, AbstractButton.class, "Déplacer").setSelected(true);
			final CategoryTree tree = find(w, CategoryTree.class, null);
			select(tree, 60);
			copy.doClick();
		});
		DialogCopy.execute(new JFrame(), params, tree(), 5, new AbstractItemXML[] {link});
		// Document 11 is now listed in categories 2 and 60, and no longer in 5.
		assertEquals(Arrays.asList(2, 60), Arrays.asList(ids(params.clientXML.getCategoryNames(11))));
		final int copy = params.clientXML.copyDocument(12, -1, "Copie de Match de dimanche", 2);
		try {
			// The copy of 12 already holds this name in category 2, so the server is expected to
			// refuse with a #NAME: error.
			params.clientXML.copyDocument(12, -1, "Match de dimanche", 2);
			throw new AssertionError("a name taken in the category");
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("#NAME:"));
		}
		// Only the document name changed; the copied content keeps its original titre.
		assertEquals("Match de dimanche", params.clientXML.getDocument(copy).getRootElement().getChildText("titre"));
	}

	private static Integer[] ids(List<be.belvino.util.Item> items) {
		// Item ids, in list order.
		final Integer[] ids = new Integer[items.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = items.get(i).id;
		}
		return ids;
	}

	@Test
	public void csvImportReadsItsHeaderThenUpdatesAndAdds() throws Exception {
		// The header maps id, the document name (nom) and form fields given as tag/field paths.
		// The row with id 67 updates that document, and the row with an empty id adds a new one.
		final String log = importCsv("\"id\",\"nom\",\"annonce/titre\",\"annonce/prix\"\n\"67\",\"Vélo\",\"Vélo de course\",\"80\"\n"
			+ "\"\",\"Table\",\"Table en chêne\",\"40\"\n",
			"<swingForm tag='annonce'><component class='javax.swing.JTextField'><string property='Name'>titre</string></component>"
				+ "<component class='javax.swing.JTextField'><string property='Name'>prix</string></component></swingForm>");
		// The import log names the form tag taken from the header.
		assertTrue(log, log.contains("'annonce'"));
		assertEquals("Vélo de course", params.clientXML.getDocument(67).getRootElement().getChildText("titre"));
		assertEquals("Vélo", params.clientXML.getDocumentName(67));
		assertTrue(params.clientXML.getDocuments("annonce", 61, false).stream().anyMatch(d -> d[1].equals("Table")));
	}

	@Test
	public void csvImportTakesAHeaderWithOneColumnAfterTheName() throws Exception {
		// A header with a single field column after the name is enough for the update.
		final String log = importCsv("\"id\",\"nom\",\"annonce/titre\"\n\"67\",\"Vélo\",\"Vélo de ville\"\n",
			"<swingForm tag='annonce'><component class='javax.swing.JTextField'><string property='Name'>titre</string></component></swingForm>");
		assertEquals(log, "Vélo de ville", params.clientXML.getDocument(67).getRootElement().getChildText("titre"));
	}

	/** Imports the csv text into category 61, with the form saved for its time in category 4; the import's log. */
	private static String importCsv(String text, String form) throws Exception {
		// Temp file written as UTF-8 so the accented values arrive intact.
		final File csv = File.createTempFile("annonces", ".csv");
		Files.write(csv.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The form is saved in category 4 only for the length of this import and destroyed before
		// returning.
		final int idForm = params.clientXML.addDocument("Annonce", new SAXBuilder().build(new java.io.StringReader(form)), 4);
		final AtomicReference<String> log = new AtomicReference<String>();
		// A file chooser and an option pane are nested inside their windows, so these tests search
		// the whole component tree.
		final Predicate<Window> chooser = w -> components(w).stream().anyMatch(c -> c instanceof JFileChooser);
		final Predicate<Window> message = w -> components(w).stream().anyMatch(c -> c instanceof JOptionPane);
		// Three windows are answered in order: the chooser gets the CSV file, the parameters
		// dialog gets OK, and the closing message's text is kept as the log.
		drive(new Object[] {chooser, (Consumer<Window>) w -> {
			find(w, JFileChooser.class, null).setSelectedFiles(new File[] {csv});
			find(w, JFileChooser.class, null).approveSelection();
		}, (Predicate<Window>) w -> w instanceof CSVParametersDialog, (Consumer<Window>) w -> find(w, AbstractButton.class, "OK").doClick(),
			message, (Consumer<Window>) w -> {
				log.set(find(w, JTextArea.class, null).getText());
				w.dispose();
			}});
		// The owner window accepts every object and ignores closing; 61 is the target category.
		new Import(new AbstractWindow(params, new JFrame()) {
			@Override
			public boolean accept(Object obj) {
				return true;
			}

			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
			}
		}, 61);
		// Waits up to 200 × 50 ms, about 10 seconds, for the message; the result is null if it
		// never shows.
		for (int i = 0; i < 200 && log.get() == null; i++) {
			Thread.sleep(50);
		}
		params.clientXML.destroyDocument(idForm);
		return log.get();
	}

	@Test
	public void backupCompactAndDeadLinks() throws Exception {
		final ClientXML client = params.clientXML;
		// The lien element points at document 9999, which the dead-link scan of category 120 is
		// expected to report.
		final int idd = client.addDocument("Renvois", new Document(new Element("article").addContent(new Element("lien").setAttribute("atoms_idd", "9999"))), 120);
		final Element dead = client.findDeadLinks(120).getRootElement().getChild("document");
		assertEquals(String.valueOf(idd), dead.getAttributeValue("id"));
		assertEquals("9999", dead.getChild("link").getAttributeValue("to"));
		client.backupAllDocuments();
		// The backup zip is expected to hold a data.xml with more than 10 document elements.
		try (ZipFile zip = new ZipFile(client.getLastBackup())) {
			assertTrue(new SAXBuilder().build(zip.getInputStream(zip.getEntry("data.xml"))).getRootElement().getChildren("document").size() > 10);
		}
		client.compactAllDocuments();
		// Compacting all documents leaves document 10 with two versions.
		assertEquals(2, client.getVersions(10).size());
	}

	@Test
	public void metasAndStoredXPathsAndTranslatedNames() throws Exception {
		final ClientXML client = params.clientXML;
		final Map<String, String> metas = client.getATomsMetas();
		metas.put("MAX_BAD_LOGS", "5");
		// Metas are written back as a whole map, so the map read above is changed and sent in
		// full.
		client.setATomsMetas(metas);
		assertEquals("5", client.getATomsMeta("MAX_BAD_LOGS"));
		assertTrue(client.getAllDocumentTypeMetas().contains("STORE_META_LAST:MAILING_EMAIL"));
		// An outdated value is stored so the recalculation below is seen to replace it.
		client.setDocumentMeta(102, "MAILING_EMAIL", "old@example.org");
		// Recomputes the stored MAILING_EMAIL meta of contact documents from their content. The
		// stream reports each change.
		try (InputStream in = client.recalcStoredXpath(null, "contact")) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("102 Alice Martin: MAILING_EMAIL=alice@example.org"));
		}
		assertEquals("alice@example.org", client.getDocumentMeta(102, "MAILING_EMAIL"));
		assertTrue(client.setCategoryNameTranslated(111, true));
		// The translation ids of category 111's name; trads[0] is the entry that gets a Dutch
		// text.
		final int[] trads = client.getCategoryNameTranslated(111);
		final Map<java.util.Locale, String> nl = new HashMap<java.util.Locale, String>();
		nl.put(new java.util.Locale("nl"), "Wijnen");
		params.clientTranslator.updateText(trads[0], nl);
		assertTrue(client.renameCat(111, "Vignobles"));
		// After the rename only the French text is reported as updated, and the Dutch translation
		// is left alone.
		try (InputStream in = client.updateTranslations(null, false)) {
			final String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(text, text.contains("category 111 (fr): null -> Vignobles") && !text.contains("Wijnen"));
		}
		assertEquals("Wijnen", params.clientTranslator.getTranslationMapLocaleToString(trads[0]).get(new java.util.Locale("nl")));
	}

	@Test
	public void v1FormsAreListedCopiedAndADocumentOpensInThePlayerAndSaves() throws Exception {
		final ClientXML client = params.clientXML;
		// Form copy, rename and delete leave the form list as it was before.
		client.copyForm("annonce", "vente");
		client.renameForm("vente", "offre");
		assertEquals(Arrays.asList("annonce", "offre"), client.getForms());
		client.deleteForm("offre");
		assertEquals(Arrays.asList("annonce"), client.getForms());
		final Map<String, String> metas = client.getATomsMetas();
		// v1 forms are switched on only inside the try, and the finally sends the metas back
		// without the key.
		metas.put("ENABLE_V1_FORMS", "true");
		client.setATomsMetas(metas);
		try {
			// In the Player, every text field holding only digits is set to 95, then the document
			// is saved and the window closed. A following option-pane window is disposed.
			drive(w -> w instanceof Player, w -> {
				for (Component c : components(w)) {
					if (c instanceof JTextField && ((JTextField) c).getText().matches("[0-9]+")) {
						((JTextField) c).setText("95");
					}
				}
				find(w, AbstractButton.class, "Enregistrer").doClick();
				find(w, AbstractButton.class, "Fermer").doClick();
			}, w -> components(w).stream().anyMatch(c -> c instanceof JOptionPane), w -> w.dispose());
			// Opens document 67 with no tag and version -1.
			Editor.edit(new JFrame(), params, null, 67, -1);
		} finally {
			metas.remove("ENABLE_V1_FORMS");
			client.setATomsMetas(metas);
		}
		// The value typed in the Player reached the server as prix.
		assertEquals("95", client.getDocument(67).getRootElement().getChildText("prix"));
	}
}
