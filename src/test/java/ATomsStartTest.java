import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import be.belvino.atoms.I18n;
import be.belvino.remote.Dialog;

import java.awt.Window;
import java.nio.file.Files;

import org.junit.Test;

public class ATomsStartTest {

	@Test
	public void startShowsTheLoginDialog() throws Exception {
		// An empty home, so that no saved settings (noSplash, hosts, login) change the start.
		System.setProperty("user.home", Files.createTempDirectory("atoms-home").toString());
		AToms.main(new String[] { "nowrap" });
		// The dialog is modal and opened on the event thread behind the splash; it stays open.
		Dialog login = null;
		for (int i = 0; i < 300 && login == null; i++) {
			Thread.sleep(100);
			for (final Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					login = (Dialog) w;
		}
		assertNotNull("the login dialog shows", login);
		assertEquals(I18n.AToms.tr("Connexion"), login.getTitle());
	}
}
