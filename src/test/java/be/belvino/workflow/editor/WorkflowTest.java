/*
 * Runs the workflow client classes against one server started before all tests, with a shared
 * admin ClientXML and ClientWF that are closed and stopped after them. The tests cover the graph
 * editor's load and save round trip and the workflow lock, actor settings surviving clone and
 * save, one document's path from entry through arrows to an automatic end, the category filter on
 * triggers, and the editor window staying open when its save prompt is closed. Because the server
 * and its store are shared, each test sees the documents and workflow state that earlier tests
 * left behind.
 */
package be.belvino.workflow.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belvino.StandIn;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.workflow.actor.Actor;
import be.belvino.workflow.actor.computer.CreateFromMail;
import be.belvino.workflow.remote.Arrow;
import be.belvino.workflow.remote.ClientWF;
import be.belvino.workflow.remote.Structure;
import be.belvino.workflow.remote.UserInfosFromClientXML;
import be.belvino.xml.remote.ClientXML;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.output.XMLOutputter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** The workflow jobs through the client's classes, against the server stand-in and its seed data. */
public class WorkflowTest {

	/**
	 * Set once before any test runs and shared by all of them.
	 */
	static StandInServer server;
	static ClientXML admin;
	static ClientWF wf;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.startForClient();
		admin = new ClientXML(StandIn.url(server), "admin", "admin");
		wf = new ClientWF(admin);
	}

	@AfterClass
	public static void stop() {
		admin.close();
		server.stop();
	}

	/**
	 * Each login opens its own ClientXML on the admin's host, using the login as its password.
	 */
	private static ClientWF login(String who) throws Exception {
		return new ClientWF(new ClientXML(admin.host, who, who));
	}

	/**
	 * Writes each arrow element as one line, so two arrow lists compare as strings with their
	 * order and attributes included.
	 */
	private static String arrows(List<Element> arrows) {
		final StringBuilder sb = new StringBuilder();
		for (Element e : arrows) {
			sb.append(new XMLOutputter().outputString(e)).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void graphSavedFromTheEditorLoadsBackWithItsArrowsAndActors() throws Exception {
		// The admin takes the lock, so another user's attempt must fail while it is held.
		assertTrue(wf.lockWorkflow());
		assertFalse(login("editor").lockWorkflow());
		final WorkflowGraph graph = new WorkflowGraph(null);
		graph.load(wf.loadWorkflow());
		// These are the counts of actor classes the graph found, 35 computer and 19 human, so
		// adding or removing an actor class changes them.
		assertEquals(35, graph.computerActorClasses.size());
		assertEquals(19, graph.humanActorClasses.size());
		final org.jdom.Document saved = graph.save();
		wf.saveWorkflow(saved);
		final org.jdom.Document loaded = wf.loadWorkflow();
		// Saving and then loading must give back the same arrows in the same order, six in the
		// seed workflow.
		assertEquals(arrows(saved.getRootElement().getChildren("arrow")), arrows(loaded.getRootElement().getChildren("arrow")));
		assertEquals(6, loaded.getRootElement().getChildren("arrow").size());
		// Once unlocked, saving the same document must be refused with a message containing not
		// locked.
		wf.unlockWorkflow();
		try {
			wf.saveWorkflow(saved);
			fail("saved without the lock");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not locked"));
		}
	}

	@Test
	public void metasActorIsCopiedAndSavedWithItsClassAndMetas() throws Exception {
		// A SetMetas arrow with one STATUS meta is loaded, cloned, and the clone is saved into a
		// bare arrow element; the output must equal the input, so the clone keeps both the class
		// attribute and the config.
		final Element arrow = new Element("arrow").setAttribute("class", "be.belvino.workflow.actor.computer.SetMetas");
		arrow.addContent(new Element("config").addContent(new Element("meta").setAttribute("id", "STATUS").setText("publié")));
		final Element saved = new Element("arrow");
		((Actor) Actor.load(null, arrow, false).clone()).save(saved);
		assertEquals(new XMLOutputter().outputString(arrow), new XMLOutputter().outputString(saved));
	}

	@Test
	public void documentEntersMovesAlongArrowsAndLeavesByTheComputerArrow() throws Exception {
		try {
			// Document 999 is absent from the seed data, so entering it must fail.
			wf.executeTask(999, null, "redaction", null);
			fail("entered a document that does not exist");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no document 999"));
		}
		// With no source state, the admin's call enters document 14 directly into redaction.
		wf.executeTask(14, null, "redaction", null);
		assertTrue(wf.isInWorkflow(14));
		assertEquals("[redaction, 14]", rows(wf.getDocuments(new String[] { "redaction" }), 14));
		try {
			wf.executeTask(14, null, "redaction", null);
			fail("entered twice");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already in the workflow"));
		}
		// the editor's tasks: the arrows of group Rédacteurs
		final ClientXML editorXML = new ClientXML(admin.host, "editor", "editor");
		// Built with the editor's user infos, the structure keeps only the arrows that user may
		// run, which is the single arrow Rédiger.
		final Structure structure = new Structure(null, wf.loadWorkflow(), new UserInfosFromClientXML(editorXML));
		final ArrayList<String> names = new ArrayList<String>();
		for (Arrow a : structure.getAllArrows()) {
			names.add(a.name);
		}
		assertEquals("[Rédiger]", names.toString());
		final ClientWF editor = new ClientWF(editorXML);
		try {
			// No arrow leads from redaction to publie, so the move fails with no arrow.
			editor.executeTask(14, "redaction", "publie", null);
			fail("moved with no arrow");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no arrow"));
		}
		editor.executeTask(14, "redaction", "relecture", "NOTE=a;b");
		assertEquals("[relecture, 14]", rows(wf.getDocuments(null), 14));
		try {
			// The editor may not run the arrow leaving relecture, so it is refused with may not
			// run.
			editor.executeTask(14, "relecture", "publie", null);
			fail("the editor validated");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("may not run"));
		}
		login("reviewer").executeTask(14, "relecture", "publie", null);
		// the SendMail arrow leaving Publié ran at once and ended the workflow
		assertFalse(wf.isInWorkflow(14));
		// The store's workflow element holds one task element per move; the last must be the
		// automatic move to end, whose text records the mail that was sent.
		final List<?> tasks = server.store.root.getChild("workflow").getChildren("task");
		final Element last = (Element) tasks.get(tasks.size() - 1);
		assertEquals("end", last.getAttributeValue("to"));
		assertTrue(last.getText(), last.getText().startsWith("mail to redaction@example.org"));
	}

	@Test
	public void triggerEntersADocumentOfItsCategoryByTheStartOnUpdateArrow() throws Exception {
		// only documents of the arrow's category À valider
		wf.trigger(13);
		// Document 13 is outside the arrow's category, so the trigger leaves it out; document 15
		// is inside it and enters at redaction.
		assertFalse(wf.isInWorkflow(13));
		wf.trigger(15);
		assertEquals("[redaction, 15]", rows(wf.getDocuments(null), 15));
	}

	@Test
	public void aCopiedMailImportActorKeepsItsSettings() throws Exception {
		// Actor.create builds the CreateFromMail actor from its class with the test's class
		// loader, and load then reads its user and subject settings.
		final Actor actor = Actor.create(getClass().getClassLoader(), CreateFromMail.class, false);
		actor.load(new Element("config").addContent(new Element("user").setText("redaction")).addContent(new Element("subject").setText("Commande")));
		final Element saved = new Element("actor");
		final Element copied = new Element("actor");
		actor.save(saved);
		((Actor) actor.clone()).save(copied);
		// The copy must save the same XML as the original, so clone must carry both settings.
		assertEquals(new XMLOutputter().outputString(saved), new XMLOutputter().outputString(copied));
	}

	@Test
	public void graphWithALinkActorNotYetConfiguredIsSaved() throws Exception {
		// Putting the LinkDocument class on the rediger arrow gives the graph an actor it must
		// load and save without any settings made for it, and all six arrows must still come out.
		final org.jdom.Document workflow = wf.loadWorkflow();
		for (Object o : workflow.getRootElement().getChildren("arrow")) {
			if (((Element) o).getAttributeValue("id").equals("rediger")) {
				((Element) o).setAttribute("class", "be.belvino.workflow.actor.human.LinkDocument");
			}
		}
		final WorkflowGraph graph = new WorkflowGraph(null);
		graph.load(workflow);
		assertEquals(6, graph.save().getRootElement().getChildren("arrow").size());
	}

	@Test
	public void closingTheSavePromptKeepsTheChangedWorkflowOpen() throws Exception {
		AbstractModule.init("SansSerif", 12);
		final Params params = StandIn.login("admin", "admin");
		final Editor[] editor = new Editor[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				editor[0] = new Editor(params);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Renaming the first state makes the graph differ from the saved workflow, so closing the
		// editor asks whether to save.
		final org.jdom.Document changed = wf.loadWorkflow();
		((Element) changed.getRootElement().getDescendants(new ElementFilter("state")).next()).setAttribute("name", "Brouillon");
		((WorkflowGraph) StandIn.field(editor[0], "graph")).load(changed);
		// invokeLater is used because the close handler shows a modal prompt, which would block an
		// invokeAndWait caller until it was answered.
		SwingUtilities.invokeLater(() -> editor[0].dispatchEvent(new WindowEvent(editor[0], WindowEvent.WINDOW_CLOSING)));
		// The prompt is taken as the window that holds the option pane StandIn.pane returns.
		final Window prompt = SwingUtilities.getWindowAncestor(StandIn.pane());
		// Closing the prompt instead of choosing a button must cancel, so the editor must stay
		// displayable.
		SwingUtilities.invokeAndWait(() -> prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING)));
		// windowClosing has returned once the event thread runs this
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(editor[0].isDisplayable());
		SwingUtilities.invokeAndWait(editor[0]::dispose);
		params.close();
	}

	/** The state and idd of the document's rows. */
	private static String rows(List<String[]> rows, int idd) {
		// Only rows whose second column is the idd are kept, as state and idd pairs; a document
		// with no row gives [].
		final ArrayList<String> found = new ArrayList<String>();
		for (String[] row : rows) {
			if (row[1].equals(String.valueOf(idd))) {
				found.add(row[0]);
				found.add(row[1]);
			}
		}
		return found.toString();
	}
}
