package be.belvino.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belvino.StandIn;
import be.belvino.xml.remote.ClientXML;

import java.net.URL;

import org.junit.Test;

import server.StandInServer;

public class ChangePasswordTest {

	/** MainFrame's CHANGE_PASSWORD: the old password checked by the client, the new one sent, then a new login. */
	@Test
	public void aChangedPasswordLogsInAndTheOldOneIsRefused() throws Exception {
		final StandInServer server = StandIn.start();
		try {
			final URL url = StandIn.url(server);
			final ClientXML xml = new ClientXML(url, "editor", "editor");
			final String id = xml.id_user;
			final ClientUSER user = new ClientUSER(xml);
			assertFalse(user.checkPassword("wrong"));
			assertTrue(user.checkPassword("editor"));
			xml.check(false, true, null);
			user.changePasword("editor2");
			xml.close();
			user.close();

			final ClientXML again = new ClientXML(url, "editor", "editor2");
			assertEquals(id, again.id_user);
			again.close();
			try {
				new ClientXML(url, "editor", "editor").close();
				fail("the old password logged in");
			} catch (Exception e) {
				assertTrue(e.toString(), e.toString().contains("refused"));
			}
		} finally {
			server.stop();
		}
	}
}
