/*
 * Starts the program through Params.start on a new server, logs in as editor, picks
 * CHANGE_PASSWORD in the first menu and answers its three prompts, then logs in again with the new
 * password at the restarted login. The list of windows taken before the start is passed to
 * StandIn.confirm with each login. The new main window must belong to the same user id, and it is
 * closed by hand with its params before the server stops in finally.
 */
package be.belvino.users;

import static org.junit.Assert.assertEquals;

import be.belvino.StandIn;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.MainFrame;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import server.StandInServer;

public class ChangePasswordTest {

	/** The password typed in the next prompt, and its OK. */
	private static void answer(String password) throws Exception {
		final JOptionPane pane = StandIn.pane();
		SwingUtilities.invokeAndWait(() -> {
			((JPasswordField) ((Object[]) pane.getMessage())[1]).setText(password);
			// The first option is the one that accepts the typed password.
			pane.setValue(pane.getOptions()[0]);
		});
	}

	/** MainFrame's CHANGE_PASSWORD: old password, new one twice; the program starts again at its login, where the new one logs in. */
	@Test
	public void aChangedPasswordLogsInAtTheRestart() throws Exception {
		final StandInServer server = StandIn.startForClient();
		try {
			AbstractModule.init("SansSerif", 12);
			// Windows open before the start, passed to each login confirmation below.
			final List<Window> before = Arrays.asList(Window.getWindows());
			// Started later on the event thread, so this thread can go on to fill in the login.
			SwingUtilities.invokeLater(() -> Params.start(false));
			StandIn.confirm(before, "editor", "editor");
			final JFrame frame = (JFrame) StandIn.window(w -> w instanceof JFrame && ((JFrame) w).getJMenuBar() != null);
			// The user id is read from the MainFrame in the frame's listener field, to be compared
			// after the restart.
			final String id = ((MainFrame) StandIn.field(frame, "listener")).params.clientXML.id_user;
			for (Component c : frame.getJMenuBar().getMenu(0).getMenuComponents()) {
				if (c instanceof JMenuItem && "CHANGE_PASSWORD".equals(((JMenuItem) c).getActionCommand())) {
					// Clicked later because the password prompts that follow are modal.
					SwingUtilities.invokeLater(((JMenuItem) c)::doClick);
				}
			}
			// Old password first, then the new one twice.
			answer("editor");
			answer("editor2");
			answer("editor2");
			StandIn.confirm(before, "editor", "editor2");
			// w != frame picks the window opened by the restart, not the first one.
			final JFrame again = (JFrame) StandIn.window(w -> w != frame && w instanceof JFrame && ((JFrame) w).getJMenuBar() != null);
			final MainFrame main = (MainFrame) StandIn.field(again, "listener");
			assertEquals(id, main.params.clientXML.id_user);
			// closed without the program's exit
			for (WindowListener l : again.getWindowListeners()) {
				again.removeWindowListener(l);
			}
			SwingUtilities.invokeAndWait(again::dispose);
			main.params.close();
		} finally {
			// The server is stopped even when a step fails.
			server.stop();
		}
	}
}
