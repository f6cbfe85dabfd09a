/*
 * Exercises the newsletter client against a StandInServer: sending through clientNEWS, the counts
 * DialogStats takes from the logs, and members added or edited through Editor and
 * DialogEditMember. Dialogs are built on other threads or with invokeLater, then found by polling
 * Window.getWindows in showing. They are driven on the event thread by reading their private
 * fields through StandIn.field and clicking their buttons. until polls the server for the outcome.
 * The server and the Params are shared by both tests.
 */
package be.belvino.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static be.belvino.StandIn.field;

import be.belvino.StandIn;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** The newsletter's sending, statistics and subscribers, through the client's classes against the server stand-in. */
public class NewsletterTest {

	private static StandInServer server;
	private static Params params;

	@BeforeClass
	public static void login() throws Exception {
		server = StandIn.startForClient();
		AbstractModule.init("DejaVu Sans", 12);
		params = StandIn.login("admin", "admin");
	}

	@AfterClass
	public static void stop() {
		params.close();
		server.stop();
	}

	@Test
	public void aNewsletterSentToTwoMembersIsLoggedForBothAndCountedByTheStatistics() throws Exception {
		final Element to = new Element("to");
		to.addContent(new Element("abonne").setAttribute("id", "1").setAttribute("mail", "alice@example.org"));
		to.addContent(new Element("abonne").setAttribute("id", "2").setAttribute("mail", "bruno@example.org"));
		// This member has no mail attribute, so it gets no prepared entry in the reply.
		to.addContent(new Element("abonne").setAttribute("id", "9"));
		final Document mail = new Document(new Element("mail").setAttribute("idn", "101").addContent(new Element("from")).addContent(new Element("subject")).addContent(to));
		final InputStream in = params.clientNEWS.sendNewsletter(null, mail);
		assertEquals("<sent><prepared idd=\"1\"/><prepared idd=\"2\"/></sent>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		// seeded logs: 3 sends, 3 readings (alice, bruno, chloe), 3 clicks, 1 unsubscription, 1 error
		final DialogStats stats = closed(DialogStats.class, () -> new DialogStats(new JFrame(), params));
		// 5 sent are the 3 in the logs plus the 2 just prepared; unread 2 is 5 less the 3 read.
		// The member without an address adds the "no e-mail address for 9" error.
		assertEquals(5, field(stats, "sentCount"));
		assertEquals(2, field(stats, "unreadCount"));
		assertEquals(3, field(stats, "readCount"));
		assertEquals(3, field(stats, "readingCount"));
		assertEquals(3, field(stats, "clickCount"));
		assertEquals(1, field(stats, "unsubscribeCount"));
		assertEquals(Arrays.asList("mailbox full for chloe@example.org", "no e-mail address for 9"), field(stats, "errors"));
	}

	@Test
	public void aMemberAddedOrEditedInTheSubscribersEditorKeepsItsNameAndAddress() throws Exception {
		// The Editor is built on the event thread through onEdt.
		final Editor editor = onEdt(() -> new Editor(params));
		// invokeLater, not invokeAndWait, so this thread goes on to find the dialog the click
		// opens.
		SwingUtilities.invokeLater(() -> {
			final JTree tree = (JTree) field(editor, "tree");
			tree.setSelectionPath(((CategoryTreeNode) tree.getModel().getRoot()).find(null, "3"));
			((JButton) field(editor, "bNewMember")).doClick();
		});
		DialogEditMember dialog = showing(DialogEditMember.class);
		fill(dialog, "Eve", "Durand", "eve@example.org");
		// The server is polled for up to 5 s until the new member appears in category 3.
		final Element eve = until(() -> member("3", "eve@example.org"));
		assertNotNull(eve);
		assertEquals("Eve Durand", eve.getAttributeValue("prenom") + " " + eve.getAttributeValue("nom"));
		// Alice leaves Clients VIP, then her first name is changed: she stays one member, in Clients
		new Thread(() -> {
			try {
				new DialogEditMember(editor, 1, "alice@example.org", "Alice", "Martin");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).start();
		dialog = showing(DialogEditMember.class);
		final DialogEditMember edit = dialog;
		// Picks the second entry of the member's list and presses bCat. The question this raises
		// is found as the showing JDialog that holds a JOptionPane, and is answered OK.
		SwingUtilities.invokeLater(() -> {
			((JList) field(edit, "list")).setSelectedIndex(1);
			((JButton) field(edit, "bCat")).doClick();
		});
		final JOptionPane question = (JOptionPane) find(showing(JDialog.class), JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.OK_OPTION));
		fill(dialog, "Alicia", "Martin", "alice@example.org");
		// until stops only on non-null, so the check maps a match to "" and anything else to null.
		assertNotNull(until(() -> "Alicia".equals(member("1", "alice@example.org").getAttributeValue("prenom")) ? "" : null));
		assertNull(member("2", "alice@example.org"));
	}

	/** Types the member's names and address in the dialog and presses OK. */
	private static void fill(DialogEditMember dialog, String first, String last, String mail) throws Exception {
		SwingUtilities.invokeLater(() -> {
			((JTextField) field(dialog, "tfFirstName")).setText(first);
			((JTextField) field(dialog, "tfLastName")).setText(last);
			((JTextField) field(dialog, "tfMail")).setText(mail);
			((JButton) field(dialog, "bOk")).doClick();
		});
	}

	/** The member of that address listed by getMembers in the category of that id, or null. */
	private static Element member(String category, String mail) throws Exception {
		// getDescendants with ElementFilter walks categories at any depth; a member counts only in
		// the category with the given id.
		for (Iterator<?> i = params.clientNEWS.getMembers().getRootElement().getDescendants(new ElementFilter("category")); i.hasNext();) {
			final Element c = (Element) i.next();
			for (Object m : c.getChildren("member")) {
				if (category.equals(c.getAttributeValue("id")) && mail.equals(((Element) m).getAttributeValue("mail"))) {
					return (Element) m;
				}
			}
		}
		return null;
	}

	/** The first non-null answer within 5 s, else null. */
	private static <T> T until(Callable<T> answer) throws Exception {
		T t = null;
		// Up to 50 tries, 100 ms apart; the sleep comes before each call, so even an immediate
		// answer waits 100 ms.
		for (int i = 0; i < 50 && t == null; i++) {
			Thread.sleep(100);
			t = answer.call();
		}
		return t;
	}

	private static <T> T onEdt(Callable<T> callable) throws Exception {
		final FutureTask<T> task = new FutureTask<T>(callable);
		// The task runs on the event thread, and get returns its result or rethrows its failure
		// wrapped in ExecutionException.
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** Makes a modal window in another thread, closes it once shown, and answers it. */
	private static <T extends Window> T closed(Class<T> type, Callable<T> modal) throws Exception {
		final FutureTask<T> task = new FutureTask<T>(modal);
		new Thread(task).start();
		final T window = showing(type);
		// Disposing on the event thread closes the modal window, so the constructor on the other
		// thread can return and task.get yields the window.
		SwingUtilities.invokeAndWait(window::dispose);
		return task.get();
	}

	/** The first window of that type that shows within 30 s. */
	private static <T extends Window> T showing(Class<T> type) throws Exception {
		// 300 tries, 100 ms apart, make the 30 s. A plain JDialog counts only if it holds a
		// JOptionPane, so other dialogs are not taken for a question.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && (type != JDialog.class || find(w, JOptionPane.class) != null)) {
					return type.cast(w);
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no " + type.getSimpleName() + " shown");
	}

	/**
	 * Depth-first search of the component tree for the first instance of the type, the component
	 * itself included.
	 */
	private static Component find(Component c, Class<?> type) {
		if (type.isInstance(c)) {
			return c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				final Component found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
