/*
 * Exercises the mailing features in two ways. One test talks to a StandInServer through a
 * ClientMailing proxy built over a ClientXML connection. One round-trips template HTML through
 * MailingEditor on the Swing event thread. Two check the plain text that MailingHelper.htmlToText
 * makes from HTML. Only the first test starts a server, and it stops that server in its own
 * finally block.
 */
package be.belvino.mailing;

import static org.junit.Assert.assertEquals;

import be.belvino.StandIn;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.ClientProxy;
import be.belvino.xml.remote.ClientXML;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

import server.StandInServer;

/** Sending a mailing through the client's ClientMailing proxy, the template editor's items, and the text version of a mail. */
public class MailingTest {

	/**
	 * Namespace declaration spliced into each root html element, so that the atoms-prefixed
	 * elements and attributes parse with SAXBuilder.
	 */
	private static final String ATOMS = "xmlns:atoms=\"http://www.vendor.example/atoms\"";

	@Test
	public void aMailingGoesToTheRecipientsThatFitAndTheOthersAreIgnoredWithTheirReason() throws Exception {
		// The connection and the server are released in the finally block, so a failed assertion
		// still stops the server.
		final StandInServer server = StandIn.start();
		final ClientXML xml = new ClientXML(StandIn.url(server), "admin", "admin");
		try {
			// getSpecializedClient hands back an object for ClientMailing over the ClientXML
			// connection, and the cast relies on that.
			final ClientMailing client = (ClientMailing) ClientProxy.getSpecializedClient(xml, ClientMailing.class);
			assertEquals(new HashSet<String>(Arrays.asList("contact")), client.getRecipientTypes());
			assertEquals(new HashSet<String>(Arrays.asList("vip")), client.listUserVariables());
			// Recipient 102 is passed twice. The expected reply has one entry per id in input
			// order, each prepared or ignored with a reason, and the repeat of 102 is reported as
			// a duplicated email rather than dropped.
			final InputStream in = client.sendMailing(null, 106, new int[] {102, 103, 104, 105, 102});
			assertEquals("<sent><prepared idd=\"102\"/><prepared idd=\"103\"/><ignored idd=\"104\" reason=\"interests\"/><ignored idd=\"105\" reason=\"no email\"/>"
					+ "<ignored idd=\"102\" reason=\"duplicated email\"/></sent>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();
			// Only the two recipients marked prepared in the reply are listed for mailing 106.
			assertEquals(new HashSet<String>(Arrays.asList("alice@example.org", "bruno@example.org")), client.listPreparedRecipients(106, true));
		} finally {
			xml.close();
			server.stop();
		}
	}

	@Test
	public void theTemplateEditorKeepsItsVariablesConditionsAndVariableLinks() throws Exception {
		// The content mixes a user variable, a system variable with a format attribute, a
		// conditional block with nested html, and a link bound to a system variable. The same
		// string is the input and the expected output, so any attribute the editor drops or
		// reorders fails the test.
		final String content = "<p>Bonjour <atoms:mailingUserVariable name=\"firstname\" />, le <atoms:mailingSystemVariable atoms:V_format=\"long\" name=\"date\" /></p>"
				+ "<p><atoms:mailingConditionnalContent atoms:type=\"html\" condition=\"vip=='true'\"><p>Remise VIP</p></atoms:mailingConditionnalContent></p>"
				+ "<p><a atoms:mailingSystemVariable=\"unsubscribe;href\" type=\"MAILING_SYSVAR\" id=\"unsubscribe\">Se désinscrire</a></p>";
		final Element html = new SAXBuilder().build(new StringReader("<html " + ATOMS + " atoms:type=\"html\">" + content + "</html>")).getRootElement();
		// Font name and size are set before any editor component is built.
		AbstractModule.init("DejaVu Sans", 12);
		final String[] saved = new String[1];
		// MailingEditor is built, loaded and saved on the event thread. The one-element array
		// carries the result out, since the lambda can only capture effectively final variables.
		SwingUtilities.invokeAndWait(() -> {
			final MailingEditor editor = new MailingEditor();
			editor.load(html);
			saved[0] = new XMLOutputter().outputString(editor.save());
		});
		assertEquals("<html " + ATOMS + " atoms:type=\"html\">" + content + "</html>", saved[0]);
	}

	@Test
	public void theTextOfAMailUnderlinesTitlesListsItemsGivesLinksAndLeavesOutIgnoredParts() throws Exception {
		final Element html = new SAXBuilder().build(new StringReader("<html " + ATOMS + "><h1>Titre</h1><p>Un <b>mot</b> et <a href=\"http://x.org/a\">un lien</a>.</p>"
				+ "<ul><li>un</li><li>deux</li></ul><p atoms:mailingIgnoreText=\"all\">caché</p><div atoms:mailingIgnoreText=\"element\"><p>gardé</p></div></html>")).getRootElement();
		// The h1 is underlined with one '=' per letter ("Titre" gets 5), bold is dropped, and link
		// text is followed by its href in parentheses. Items get "* ". The "all" paragraph
		// vanishes with its text, while the "element" div is dropped but its paragraph is kept.
		assertEquals("\nTitre\n=====\n\nUn mot et un lien(http://x.org/a).\n\n* un\n* deux\n\ngardé\n\n", MailingHelper.htmlToText(html));
		// With width 10, "Un mot et un lien(...)." no longer fits, so the link text, its target
		// and the final dot each go on their own line. The 16-character target stays whole even
		// though it exceeds 10.
		assertEquals("\nTitre\n=====\n\nUn mot et \nun lien\n(http://x.org/a)\n.\n\n* un\n* deux\n\ngardé\n\n", MailingHelper.htmlToText(html, 10));
	}

	@Test
	public void theTextOfAMailAlignsTheItemsOfAListOfTen() throws Exception {
		final Element html = new SAXBuilder().build(new StringReader("<html><ol><li>a</li><li>b</li><li>c</li><li>d</li><li>e</li>"
				+ "<li>f</li><li>g</li><li>h</li><li>i</li><li>j</li></ol></html>")).getRootElement();
		// Numbers are padded to the width of "10.", so "1." gets two spaces and "10." one, keeping
		// every item's text in the same column.
		assertEquals("1.  a\n2.  b\n3.  c\n4.  d\n5.  e\n6.  f\n7.  g\n8.  h\n9.  i\n10. j\n\n", MailingHelper.htmlToText(html));
	}
}
