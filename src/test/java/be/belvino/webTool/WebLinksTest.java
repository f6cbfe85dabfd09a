/*
 * Starts a server through StandIn, reads the URLS_WEB_TOOL meta as admin and expects the one
 * seeded link, appends a link, and writes the list back encoded. A second login as editor must
 * read back the same decoded list and must be refused when it writes the meta, with an error that
 * mentions #RIGHT. The server is stopped in the finally block, so a failed assertion does not
 * leave it running.
 */
package be.belvino.webTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belvino.StandIn;
import be.belvino.util.StringHelper;
import be.belvino.xml.remote.ClientXML;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import server.StandInServer;

/** The web tool's links: the meta URLS_WEB_TOOL, a list of "title|url" that ModuleWEB encodes with StringHelper. */
public class WebLinksTest {

	/** The links as ModuleWEB reads them from the meta. */
	private static List<String> links(String meta) {
		final ArrayList<String> links = new ArrayList<String>();
		StringHelper.decodeToCollection(meta, links);
		return links;
	}

	@Test
	public void aLinkAddedIsStoredInTheMeta() throws Exception {
		final StandInServer server = StandIn.start();
		try {
			final URL url = StandIn.url(server);
			final ClientXML admin = new ClientXML(url, "admin", "admin");
			final List<String> links = links(admin.getATomsMeta("URLS_WEB_TOOL"));
			assertEquals(Arrays.asList("Site du serveur|/site/index.html"), links);
			// The query string's ';' and '=' go through encoding and decoding, and the editor must
			// get back an equal list.
			links.add("Agenda|http://127.0.0.1/site/agenda.html?a=1;b=2");
			admin.setATomsMeta("URLS_WEB_TOOL", StringHelper.encodeToString(links));
			admin.close();

			final ClientXML editor = new ClientXML(url, "editor", "editor");
			// The editor reads through the map of all metas from getATomsMetas, not the
			// single-meta getter the admin used.
			assertEquals(links, links(editor.getATomsMetas().get("URLS_WEB_TOOL")));
			try {
				editor.setATomsMeta("URLS_WEB_TOOL", StringHelper.encodeToString(new ArrayList<String>()));
				fail("changed without the WEB_TOOL right");
			} catch (Exception e) {
				// toString holds both the exception class and its message, so the #RIGHT check
				// sees either.
				assertTrue(e.toString(), e.toString().contains("#RIGHT"));
			}
			editor.close();
		} finally {
			server.stop();
		}
	}
}
