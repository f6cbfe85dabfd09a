/*
 * Logs in through ClientXML against the StandInServer that start launches once for the class and
 * stop halts after the last test. The tests check a meta, module rights, a refused password and
 * two calls sent in one batch. Each test that logs in closes its client in a finally block, so a
 * failed assertion still ends the session. The last test uses FilterErrorStream on its own, with
 * no server.
 */
package be.belvino.xml.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belvino.StandIn;
import be.belvino.remote.FilterErrorStream;
import be.belvino.remote.MethodCall;
import be.belvino.remote.MultipleSendIterator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** The login and the calls of the main window, through ClientXML against the server stand-in. */
public class ClientXMLTest {

	private static StandInServer server;
	private static URL url;

	@BeforeClass
	public static void start() throws Exception {
		server = StandIn.start();
		url = StandIn.url(server);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void adminLogsInAndReadsAMetaAndItsRights() throws Exception {
		final ClientXML client = new ClientXML(url, "admin", "admin");
		try {
			assertEquals("-1", client.id_user);
			assertEquals("Europe/Brussels", client.getATomsMeta("CLIENT_TIME_ZONE"));
			// Rights come back as one int per module name, in the order asked, so the unknown
			// module gets 0 rather than being dropped.
			assertArrayEquals(new int[] {3, 0}, client.getRightsOnModules(new String[] {"XML", "UNKNOWN"}));
		} finally {
			client.close();
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		try {
			new ClientXML(url, "admin", "wrong").close();
			fail("logged in with a wrong password");
		} catch (Exception e) {
			// Only the text of whatever the constructor or close throws is checked, so any
			// exception mentioning "refused" passes.
			assertTrue(e.toString(), e.toString().contains("refused"));
		}
	}

	@Test
	public void multipleSendReturnsBothResults() throws Exception {
		final ClientXML client = new ClientXML(url, "editor", "editor");
		try {
			// The cast keeps the String array as one argument of the remote call instead of
			// letting a varargs parameter spread its elements.
			final MultipleSendIterator<Object> results = client.multipleSend(new MethodCall<Object>("getATomsMeta", "CLIENT_XML_TIMEOUT"),
					new MethodCall<Object>("getRightsOnModules", (Object) new String[] {"MM", "WORKFLOW"}));
			// Results come back in the order of the calls: the meta first, then the rights array,
			// and hasNext is false after the two.
			assertEquals("60000", results.next().getResult());
			assertArrayEquals(new int[] {2, 1}, (int[]) results.next().getResult());
			assertFalse(results.hasNext());
		} finally {
			client.close();
		}
	}

	@Test
	public void streamEndingInAnErrorMarkerPrefixKeepsItsLastBytes() throws Exception {
		final FilterErrorStream in = new FilterErrorStream(new DataInputStream(new ByteArrayInputStream(new byte[] {1, -89, 35})));
		assertEquals(1, in.read());
		// The byte -89 is 0xA7 as a signed byte; read gives bytes as 0 to 255, so it returns 167.
		assertEquals(0xA7, in.read());
		assertEquals(35, in.read());
		// The last bytes come through unchanged before the end of the stream gives -1.
		assertEquals(-1, in.read());
	}
}
