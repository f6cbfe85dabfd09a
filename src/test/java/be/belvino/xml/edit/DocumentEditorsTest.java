/*
 * Drives each document editor through its own Swing components against a server started once for
 * the class, with one shared admin Params. A daemon thread looks at every window each 100 ms and
 * answers login dialogs as well as option panes, first setting every text field to admin, so a
 * modal window never blocks a test. Editors are opened from a separate thread because Editor.edit
 * may block; each is then taken as the first new showing window of the expected class, and
 * saveAndRead clicks Enregistrer, waits for a new version on the server and returns the stored
 * root. Helpers poll with 100 ms pauses, giving up after 50 or 100 tries.
 */
package be.belvino.xml.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.belvino.StandIn;
import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.modules.editor.config.jdom.LocalizedHTML;
import be.belvino.ui.player.Geo;
import be.belvino.ui.player.Link;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.syntax.JEditTextArea;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.JTree;
import javax.swing.text.Position;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/**
 * Each document editor opened on a seed document of its type, as the documents tab opens it,
 * changed through its own components, saved and read back, against the in-process stand-in.
 * Messages the editors show (JOptionPane) are answered with their default button.
 */
public class DocumentEditorsTest {

	private static StandInServer server;
	private static Params params;
	/**
	 * volatile, so the answering thread sees the false that stop writes and leaves its loop.
	 */
	private static volatile boolean running = true;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.startForClient();
		AbstractModule.init("SansSerif", 12);
		// Each matching window is handled later on the event thread, where Swing components must
		// be touched; the showing check is repeated there because the window may have closed in
		// between.
		final Thread answer = new Thread() {
			@Override
			public void run() {
				while (running) {
					for (final Window w : Window.getWindows()) {
						// A be.belvino.remote.Dialog is answered even without an option pane, and
						// every JTextField in the window is set to admin, the login and password
						// these tests use.
						if (w.isShowing() && (w instanceof be.belvino.remote.Dialog || !components(w, JOptionPane.class).isEmpty())) {
							SwingUtilities.invokeLater(() -> {
								for (JTextField f : components(w, JTextField.class)) {
									f.setText("admin");
								}
								if (w.isShowing() && ((javax.swing.RootPaneContainer) w).getRootPane().getDefaultButton() != null) {
									((javax.swing.RootPaneContainer) w).getRootPane().getDefaultButton().doClick();
								}
							});
						}
					}
					pause();
				}
			}
		};
		// Daemon, so the polling loop cannot keep the JVM alive after the tests end.
		answer.setDaemon(true);
		answer.start();
		// Params is built after the answering thread starts, so any dialog it shows while
		// connecting gets answered.
		params = new Params("xml");
	}

	@AfterClass
	public static void stop() {
		running = false;
		// params is still null if start failed before building it.
		if (params != null) {
			params.close();
		}
		server.stop();
	}

	/** Clicks c until it has the focus. */
	private static void focus(Component c) throws Exception {
		// Each try sends a synthetic press at (5,5) and waits 100 ms; after 50 tries it returns
		// without error, and any later assertion that needs the focus then fails.
		for (int i = 0; i < 50 && !c.isFocusOwner(); i++) {
			SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
			pause();
		}
	}

	/** A showing frame with the rich-text editor, loaded with html, under its tool bar. */
	private static JFrame show(Toolbar toolbar, HtmlEditor editor, String html) throws Exception {
		final JFrame frame = new JFrame();
		// All component work runs on the event thread and finishes before this returns, so the
		// caller gets a loaded editor that is already shown.
		SwingUtilities.invokeAndWait(() -> {
			frame.add(toolbar, BorderLayout.NORTH);
			frame.add(editor);
			editor.load(html);
			frame.setSize(500, 200);
			frame.setVisible(true);
		});
		return frame;
	}

	/**
	 * An interruption becomes an unchecked exception, so helpers and lambdas need not declare it.
	 */
	private static void pause() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> components(Container container, Class<T> type) {
		final List<T> list = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				list.add((T) c);
			}
			if (c instanceof Container) {
				list.addAll(components((Container) c, type));
			}
		}
		return list;
	}

	/** Runs an editor's edit in its own thread (it may be modal) and answers its window once showing. */
	private static <T extends Window> T open(Class<T> type, final Callable<?> edit) throws Exception {
		// Windows already open are excluded, so a window left over from an earlier test is not
		// taken for the new one.
		final List<Window> before = Arrays.asList(Window.getWindows());
		new Thread(() -> {
			try {
				// Failures are only printed; a failed edit shows up as the AssertionError from
				// showing after about ten seconds.
				edit.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		return showing(type, before);
	}

	private static <T extends Window> T showing(Class<T> type, List<Window> before) {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && !before.contains(w)) {
					return type.cast(w);
				}
			}
			pause();
		}
		throw new AssertionError("no " + type.getName() + " shown");
	}

	/** Clicks the button with this text, once enabled, later on the event thread, as a user would. */
	private static void click(Container c, String text) {
		// The text must match exactly, and the button is awaited for up to five seconds until it
		// is enabled; the click is queued, so a modal dialog it opens does not block the test
		// thread.
		for (int i = 0; i < 50; i++) {
			for (final AbstractButton b : components(c, AbstractButton.class)) {
				if (text.equals(b.getText()) && b.isEnabled()) {
					SwingUtilities.invokeLater(b::doClick);
					return;
				}
			}
			pause();
		}
		throw new AssertionError("no button " + text);
	}

	/** Saves with the editor's own button, then closes the window and reads the document back. */
	private static Element saveAndRead(final Window editor, int idd) throws Exception {
		// The version count before saving is the baseline: the save counts as done once the server
		// lists one more version, polled for up to five seconds, and the window is disposed on the
		// event thread before the count is asserted.
		final int versions = params.clientXML.getVersions(idd).size();
		click(editor, I18n.AToms.tr("Enregistrer"));
		for (int i = 0; i < 50 && params.clientXML.getVersions(idd).size() == versions; i++) {
			pause();
		}
		SwingUtilities.invokeAndWait(editor::dispose);
		assertEquals("a new version", versions + 1, params.clientXML.getVersions(idd).size());
		return params.clientXML.getDocument(idd, -1, false).getRootElement();
	}

	private static Callable<Boolean> editing(final String type, final int idd) {
		// Every document here is opened with no owner window and -1 as the last argument.
		return () -> Editor.edit(null, params, type, idd, -1);
	}

	@Test
	public void swingFormDesignerInsertsAConfiguredComponent() throws Exception {
		final Window editor = open(be.belvino.xml.text.form.swing.FormEditor.class, editing("swingForm", 20));
		final SwingEditor form = components(editor, SwingEditor.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			// The press, release and click are sent in the order a real click produces, 5 pixels
			// in from the designer's top-right corner.
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
				form.dispatchEvent(new MouseEvent(form, id, System.currentTimeMillis(), 0, form.getWidth() - 5, 5, 1, false, MouseEvent.BUTTON1));
			}
		});
		click(editor, I18n.AToms.tr("Champs"));
		// The menu overload returns true while no showing item has the text JTextField, so the
		// loop retries up to 50 times and stops once the item is clicked.
		for (int i = 0; i < 50 && click(Window.getWindows(), "JTextField"); i++) {
			pause();
		}
		// An empty before list accepts any showing DialogConfig.
		final Window config = showing(be.belvino.xml.text.form.swing.DialogConfig.class, Arrays.asList(new Window[0]));
		SwingUtilities.invokeAndWait(() -> {
			for (JTextField f : components(config, JTextField.class)) {
				// Fields are told apart by their component name, here the Name property.
				if ("Name".equals(f.getName())) {
					f.setText("auteur");
				}
			}
		});
		click(config, I18n.AToms.tr("OK"));
		final Element saved = saveAndRead(editor, 20);
		assertTrue(new XMLOutputter().outputString(saved), new XMLOutputter().outputString(saved).contains("<string property=\"Name\">auteur</string>"));
	}

	/** Clicks a menu item with this text in a showing popup; false once clicked. */
	private static boolean click(Window[] windows, String text) {
		// Menu items in every window are searched, since a popup may sit in a window of its own;
		// only showing items count.
		for (Window w : windows) {
			for (javax.swing.JMenuItem item : components(w, javax.swing.JMenuItem.class)) {
				if (item.isShowing() && text.equals(item.getText())) {
					SwingUtilities.invokeLater(item::doClick);
					return false;
				}
			}
		}
		return true;
	}

	@Test
	public void articleStyleMenuOffersTheClassesOfTheSiteStyleSheet() throws Exception {
		final Window editor = open(be.belvino.xml.text.form.swing.FormPlayer.class, editing("article", 11));
		HtmlEditor found = null;
		// The loop keeps the last HtmlEditor named texte, or null if there is none.
		for (HtmlEditor h : components(editor, HtmlEditor.class)) {
			found = "texte".equals(h.getName()) ? h : found;
		}
		final HtmlEditor text = found;
		focus(text);
		// Ctrl+A selects all of the field's text, so the chosen style covers the whole paragraph.
		SwingUtilities.invokeAndWait(() -> text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, 'a')));
		click(editor, I18n.AToms.tr("Style"));
		for (int i = 0; i < 50 && click(Window.getWindows(), "chapeau"); i++) {
			pause();
		}
		final String saved = new XMLOutputter().outputString(saveAndRead(editor, 11));
		// The saved span carries chapeau, the class picked from the Style menu, around the
		// paragraph's whole text.
		assertTrue(saved, saved.contains("<span class=\"chapeau\">Trois jours de musique au parc.</span>"));
	}

	@Test
	public void htmlFormEditorKeepsItsFieldsUnderANewName() throws Exception {
		final Window editor = open(be.belvino.xml.text.form.html.FormEditor.class, editing("htmlForm", 200));
		// The first text field holds the form's name: after saving, the server's document name
		// must be the new one, and the second paragraph's select must still hold both options.
		SwingUtilities.invokeAndWait(() -> components(editor, JTextField.class).get(0).setText("Contact"));
		final Element saved = saveAndRead(editor, 200);
		assertEquals("Contact", params.clientXML.getDocumentName(200));
		assertEquals(2, ((Element) saved.getChildren("p").get(1)).getChild("select").getChildren("option").size());
	}

	@Test
	public void htmlFormEditorSavesASubmitButtonWithoutText() throws Exception {
		// The document is created on the server for this test, so its submit input has no text of
		// its own.
		final int idd = params.clientXML.addDocument("Bouton", new org.jdom.Document(new Element("htmlForm")
			.addContent(new Element("p").addContent(new Element("input").setAttribute("type", "submit")))), 40);
		final Window editor = open(be.belvino.xml.text.form.html.FormEditor.class, editing("htmlForm", idd));
		SwingUtilities.invokeAndWait(() -> components(editor, JTextField.class).get(0).setText("Envoi"));
		assertEquals("submit", saveAndRead(editor, idd).getChild("p").getChild("input").getAttributeValue("type"));
	}

	@Test
	public void textEditorSavesTheStyleSheetText() throws Exception {
		final Window editor = open(CSSEditor.class, editing("cascadingStyleSheet", 201));
		SwingUtilities.invokeAndWait(() -> {
			final JEditTextArea area = components(editor, JEditTextArea.class).get(0);
			area.setText(area.getText() + "\np { margin: 0; }");
		});
		assertTrue(saveAndRead(editor, 201).getText().endsWith("p { margin: 0; }"));
	}

	@Test
	public void htmlFormEditorKeepsAFieldTextLongerThanItsMaximumCut() throws Exception {
		final int idd = params.clientXML.addDocument("Champ", new org.jdom.Document(new Element("htmlForm").addContent(new Element("p")
			.addContent(new Element("input").setAttribute("type", "text").setAttribute("maxlength", "3").setAttribute("value", "abcdef")))), 40);
		final Window editor = open(be.belvino.xml.text.form.html.FormEditor.class, editing("htmlForm", idd));
		SwingUtilities.invokeAndWait(() -> components(editor, JTextField.class).get(0).setText("Code"));
		assertEquals("abc", saveAndRead(editor, idd).getChild("p").getChild("input").getAttributeValue("value"));
	}

	@Test
	public void xsltEditorSavesACompiledStylesheet() throws Exception {
		final Window editor = open(be.belvino.xml.xsl.XSLTEditor.class, editing("stylesheet", 21));
		SwingUtilities.invokeAndWait(() -> {
			final HighlightTextPane pane = components(editor, HighlightTextPane.class).get(0);
			pane.setText(pane.getText().replace("<h1>", "<h1 class=\"titre\">"));
		});
		assertTrue(new XMLOutputter().outputString(saveAndRead(editor, 21)).contains("<h1 class=\"titre\">"));
	}

	@Test
	public void htmlFormSavesACheckBoxWithoutValue() throws Exception {
		// The editor is built without a tool bar; getText writes the empty input with a space
		// before '/>'.
		final HtmlEditor form = new HtmlEditor(true);
		SwingUtilities.invokeAndWait(() -> form.load("<p><input type=\"checkbox\" name=\"copie\"/> Recevoir une copie</p>"));
		assertEquals("<p><input type=\"checkbox\" name=\"copie\" /> Recevoir une copie</p>", form.getText());
	}

	@Test
	public void moduleEditorStoresTheFieldsOfItsModel() throws Exception {
		// Giving the html field in the second category's sheet of model 203 the alias WELCOME
		// before opening module config 204 lets the test find that alias in the locales menu.
		final org.jdom.Document model = params.clientXML.getDocument(203, -1, false);
		((Element) model.getRootElement().getChildren("category").get(1)).getChild("sheet").getChild("html").setAttribute("alias", "WELCOME");
		params.clientXML.updateDocument(203, model);
		final Window editor = open(be.belvino.modules.editor.ModuleEditor.class, editing("moduleConfig", 204));
		// The fields are built after the window shows, so the test waits for at least three text
		// fields.
		for (int i = 0; i < 50 && components(editor, JTextField.class).size() < 3; i++) {
			pause();
		}
		SwingUtilities.invokeAndWait(() -> {
			for (JTextField f : components(editor, JTextField.class)) {
				if ("À la une".equals(f.getText())) {
					f.setText("Brèves");
				}
			}
		});
		// The flag of the aliased rich-text field opens the locales menu with its alias item.
		final JTree tree = components(editor, JTree.class).get(0);
		// getNextMatch finds the first row, searching forward from row 0, whose text starts with
		// Présentation, and selecting that row shows the field's LocalizedHTML.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.getRowForPath(tree.getNextMatch("Présentation", 0, Position.Bias.Forward))));
		StandIn.await(() -> !components(editor, LocalizedHTML.class).isEmpty());
		final LocalizedHTML intro = components(editor, LocalizedHTML.class).get(0);
		// bFlag and popup are private fields, read through StandIn.field.
		SwingUtilities.invokeAndWait(((AbstractButton) StandIn.field(intro, "bFlag"))::doClick);
		StandIn.await(() -> {
			final JPopupMenu popup = (JPopupMenu) StandIn.field(intro, "popup");
			return popup != null && popup.isShowing() && components(popup, JMenuItem.class).stream().anyMatch(i -> "@: WELCOME".equals(i.getText()) && i.isVisible());
		});
		SwingUtilities.invokeAndWait(() -> ((JPopupMenu) StandIn.field(intro, "popup")).setVisible(false));
		final Element saved = saveAndRead(editor, 204);
		// The saved module keeps its type news and has a data element named titre that holds the
		// new text.
		assertEquals("news", saved.getAttributeValue("type"));
		boolean found = false;
		for (Object o : saved.getChildren("data")) {
			found |= "titre".equals(((Element) o).getAttributeValue("name")) && "Brèves".equals(((Element) o).getText());
		}
		assertTrue(new XMLOutputter().outputString(saved), found);
	}

	@Test
	public void portletPageEditorKeepsItsZonesAndConfigEditorItsConfig() throws Exception {
		// The page is saved unchanged, and its zones must still refer to documents 207 and 209.
		final Window page = open(be.belvino.portlets.editor.PortletEditor.class, editing("pageConfig", 208));
		final Element saved = saveAndRead(page, 208);
		assertEquals("Accueil", saved.getChild("header").getChildText("title"));
		final String xml = new XMLOutputter().outputString(saved);
		assertTrue(xml, xml.contains("atoms_idd=\"207\"") && xml.contains("atoms_idd=\"209\""));
		final Window portlet = open(be.belvino.portlets.editor.PortletConfigEditor.class, editing("portletConfig", 207));
		// The second text field holds the portlet name, and the count setting of 5 must survive
		// unchanged.
		SwingUtilities.invokeAndWait(() -> components(portlet, JTextField.class).get(1).setText("Actualités"));
		final Element config = saveAndRead(portlet, 207);
		assertEquals("Actualités", config.getChildText("portletName"));
		assertEquals("5", config.getChild("config").getChildText("count"));
	}

	@Test
	public void gridPlayerEditsTheEventThroughItsGridFile() throws Exception {
		final Window editor = open(NewEditor.class, editing("evenement", 210));
		SwingUtilities.invokeAndWait(() -> {
			for (JTextField f : components(editor, JTextField.class)) {
				if ("Parc communal".equals(f.getText())) {
					f.setText("Kiosque du parc");
				}
			}
		});
		assertEquals("Kiosque du parc", saveAndRead(editor, 210).getChildText("lieu"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void spellCheckMarksUnknownWordsUntilAdded() throws Exception {
		// the rich-text editor and its tool bar, as TranslationEditor shows them
		final Toolbar toolbar = new Toolbar(params);
		final HtmlEditor editor = new HtmlEditor(toolbar);
		final JFrame frame = show(toolbar, editor, "<p>Un concert au parcc</p>");
		try {
			final AbstractButton spell = (AbstractButton) StandIn.field(toolbar, "bSpell");
			// propositions maps each unknown word to its suggestions; the live map is read, so
			// later checks see the editor's updates.
			final Map<String, String[]> proposals = (Map<String, String[]>) StandIn.field(editor, "propositions");
			// The loop requests focus until the spell button is enabled, for up to about five
			// seconds.
			for (int i = 0; i < 50 && !spell.isEnabled(); i++) {
				SwingUtilities.invokeAndWait(editor::requestFocus);
				pause();
			}
			SwingUtilities.invokeAndWait(spell::doClick);
			assertEquals("parc", proposals.get("parcc")[0]);
			// a double click on the marked word (the last of the caret's line) opens its proposals, and its button adds it
			final Point at = (Point) StandIn.field(editor, "caretPoint");
			// caretPoint gives a y on the caret's line, and the double click 5 px from the right
			// edge and 2 px above it lands on that line's last word.
			final List<Window> before = Arrays.asList(Window.getWindows());
			SwingUtilities.invokeLater(() -> {
				for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
					editor.dispatchEvent(new MouseEvent(editor, id, System.currentTimeMillis(), 0, editor.getWidth() - 5, at.y - 2, 2, false, MouseEvent.BUTTON1));
				}
			});
			final Window dialog = showing(JDialog.class, before);
			// The button text is the translated Ajouter followed by the word.
			click(dialog, I18n.AToms.tr("Ajouter") + " parcc");
			for (int i = 0; i < 50 && dialog.isShowing(); i++) {
				pause();
			}
			// After the word is added, a second check finds no unknown words.
			SwingUtilities.invokeAndWait(spell::doClick);
			assertTrue(proposals.isEmpty());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
		// sanitize drops the script element but keeps b, and the result's root holds a body child
		// with the cleaned markup.
		final Element pasted = params.clientXML.sanitize("<p>Du <b>gras</b><script>x()</script></p>").getRootElement().getChild("body");
		assertEquals("<p>Du <b>gras</b></p>", new XMLOutputter().outputString(pasted.getChild("p")));
	}

	@Test
	public void enterInAListItemFollowedByANestedListSplitsTheItem() throws Exception {
		final Toolbar toolbar = new Toolbar(params);
		final HtmlEditor editor = new HtmlEditor(toolbar);
		final JFrame frame = show(toolbar, editor, "<ul><li><p>un</p><ul><li>deux</li></ul></li></ul>");
		try {
			focus(editor);
			// Enter is pressed at the caret where focus left it, and the saved list must start
			// with a new empty item before the untouched item and its nested list.
			SwingUtilities.invokeAndWait(() -> editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
			final String saved = new XMLOutputter().outputString(editor.save());
			assertTrue(saved, saved.contains("<ul><li /><li><p>un</p><ul><li>deux</li></ul></li></ul>"));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void richTextLoadsAListNestedAfterText() throws Exception {
		final HtmlEditor editor = new HtmlEditor();
		SwingUtilities.invokeAndWait(() -> editor.load("<ul><li>Un<ul><li>Deux</li></ul></li></ul>"));
		// the sub-list is loaded as a list beside the text's paragraph, not as one unknown element in it
		assertEquals("<ul><li><p>Un</p><ul><li>Deux</li></ul></li></ul>", editor.getText());
	}

	@Test
	public void mapFieldShowsItsPositionFromTheEmbeddedServer() throws Exception {
		final Geo geo = new Geo();
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(geo);
			frame.pack();
			frame.setVisible(true);
			// Latitude, longitude and zoom are passed as strings; the page is polled for up to
			// five seconds until its text holds the longitude, then all three are checked.
			geo.set(params, "50.8466", "4.3528", "12");
		});
		try {
			String page = "";
			for (int i = 0; i < 50 && !page.contains("4.3528"); i++) {
				pause();
				for (JEditorPane pane : components(geo, JEditorPane.class)) {
					page = pane.getText();
				}
			}
			assertTrue(page, page.contains("50.8466") && page.contains("4.3528") && page.contains("12"));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void inputWithoutATypeIsKeptAsATextField() throws Exception {
		final HtmlEditor editor = new HtmlEditor(new Toolbar(params));
		final String[] saved = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			editor.load("<p>Nom <input name=\"nom\" /></p>");
			saved[0] = new XMLOutputter().outputString(editor.save());
		});
		assertTrue(saved[0], saved[0].contains("<input type=\"text\" name=\"nom\""));
	}

	@Test
	public void linkComboShowsTheDocumentsLoadedOnceShown() throws Exception {
		final Link link = new Link();
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			link.setCombo(true);
			link.setMask("news;article");
			frame.add(link);
			frame.pack();
			frame.setVisible(true);
		});
		try {
			final JComboBox<?> combo = components(link, JComboBox.class).get(0);
			// This is the width of the combo before any params are set; once documents matching
			// news;article are loaded, it must hold more than one item and be wider.
			final int width = combo.getPreferredSize().width;
			SwingUtilities.invokeAndWait(() -> link.setParams(params));
			assertTrue(combo.getItemCount() > 1 && combo.getPreferredSize().width > width);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void autoCompleteLinkKeepsTheLinkSetAfterASuggestionQuery() throws Exception {
		final Link link = new Link();
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			link.setAutoComplete(true);
			link.setMask("news;article");
			link.setParams(params);
			frame.add(link);
			frame.pack();
			frame.setVisible(true);
		});
		try {
			final JTextField field = components(link, JTextField.class).get(0);
			SwingUtilities.invokeAndWait(() -> field.setText("Ma"));
			// The test waits until the auto-complete query has started, then sets the link
			// directly; id and idc must keep the values just set.
			StandIn.await(() -> (Boolean) StandIn.field(StandIn.field(link, "autoComplete"), "started"));
			SwingUtilities.invokeAndWait(() -> link.set(params, "10", "2", "Bienvenue", "article", null));
			assertEquals("10", link.id);
			assertEquals("2", link.idc);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void linkTreeSetTwiceStillTogglesADocumentOnce() throws Exception {
		final be.belvino.xml.text.form.swing.LinkTree tree = new be.belvino.xml.text.form.swing.LinkTree();
		tree.setRootCategory("news");
		tree.setRowName("r");
		tree.setLinkName("l");
		final Element content = new Element("links");
		SwingUtilities.invokeAndWait(() -> {
			tree.set(params);
			// After set is called twice, one click on the first row must still write exactly one
			// row element.
			tree.set(params);
			final java.awt.Rectangle leaf = tree.getRowBounds(0);
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, leaf.x + 5, leaf.y + 5, 1, false, MouseEvent.BUTTON1));
			try {
				// getContent is private, so it is called by reflection to write the selection into
				// content.
				final java.lang.reflect.Method get = tree.getClass().getDeclaredMethod("getContent", Element.class);
				get.setAccessible(true);
				get.invoke(tree, content);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(1, content.getChildren("r").size());
	}

	@Test
	public void copyEndingBeforeAnInlineElementLeavesItOut() throws Exception {
		// Each element follows the selected text directly, whether it is a known inline element or
		// an unknown one.
		for (String element : new String[] {"<foo/>", "<a name=\"x\"/>", "<audio src=\"x.mp3\"/>", "<input type=\"text\" name=\"n\"/>",
			"<img src=\"images/ok.gif\"/>"}) {
			final HtmlEditor editor = new HtmlEditor();
			final java.awt.datatransfer.Clipboard clipboard = new java.awt.datatransfer.Clipboard("test");
			SwingUtilities.invokeAndWait(() -> {
				editor.load("<p>ab" + element + "cd</p>");
				try {
					final java.lang.reflect.Method select = be.belvino.xml.text.Editor.class.getDeclaredMethod("select", int.class, int.class);
					select.setAccessible(true);
					// select(0, 2) covers the two characters ab and ends just before the element.
					select.invoke(editor, 0, 2);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				editor.getTransferHandler().exportToClipboard(editor, clipboard, javax.swing.TransferHandler.COPY);
			});
			final Element copied = (Element) clipboard.getData(be.belvino.xml.text.clipboard.XmlSelection.XML_FLAVOR);
			// The copy must hold only ab inside html and p, whatever element follows the
			// selection.
			assertEquals(element, "<html><p>ab</p></html>", new XMLOutputter().outputString(copied));
		}
	}
}
