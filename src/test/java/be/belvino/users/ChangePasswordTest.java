package be.belvino.users;

import static org.junit.Assert.assertEquals;

import be.belvino.StandIn;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.MainFrame;
import be.belvino.remote.Dialog;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import server.StandInServer;

public class ChangePasswordTest {

	private final List<Window> seen = new ArrayList<Window>();

	/** The next window to show that meets the test. */
	private Window next(Predicate<Window> test) throws Exception {
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && !seen.contains(w) && test.test(w)) {
					seen.add(w);
					return w;
				}
			}
		}
		throw new AssertionError("no window shown");
	}

	/** The program's login dialog filled in and confirmed; the main frame that follows. */
	private JFrame login(String user, String password) throws Exception {
		final Window login = next(w -> w instanceof Dialog);
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) StandIn.field(login, "tfLogin")).setText(user);
			((JTextField) StandIn.field(login, "tfPassword")).setText(password);
		});
		SwingUtilities.invokeLater(((JButton) StandIn.field(login, "bOk"))::doClick);
		return (JFrame) next(w -> w instanceof JFrame && ((JFrame) w).getJMenuBar() != null);
	}

	/** The password typed in the next prompt, and its OK. */
	private void answer(String password) throws Exception {
		final JDialog prompt = (JDialog) next(w -> w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
				&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane);
		final JOptionPane pane = (JOptionPane) prompt.getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> {
			((JPasswordField) ((Object[]) pane.getMessage())[1]).setText(password);
			pane.setValue(pane.getOptions()[0]);
		});
	}

	/** MainFrame's CHANGE_PASSWORD: old password, new one twice; the program starts again at its login, where the new one logs in. */
	@Test
	public void aChangedPasswordLogsInAtTheRestart() throws Exception {
		final StandInServer server = StandIn.startForClient();
		try {
			AbstractModule.init("SansSerif", 12);
			SwingUtilities.invokeLater(() -> Params.start(false));
			final JFrame frame = login("editor", "editor");
			final String id = ((MainFrame) StandIn.field(frame, "listener")).params.clientXML.id_user;
			for (Component c : frame.getJMenuBar().getMenu(0).getMenuComponents()) {
				if (c instanceof JMenuItem && "CHANGE_PASSWORD".equals(((JMenuItem) c).getActionCommand())) {
					SwingUtilities.invokeLater(((JMenuItem) c)::doClick);
				}
			}
			answer("editor");
			answer("editor2");
			answer("editor2");
			final JFrame again = login("editor", "editor2");
			final MainFrame main = (MainFrame) StandIn.field(again, "listener");
			assertEquals(id, main.params.clientXML.id_user);
			// closed without the program's exit
			for (WindowListener l : again.getWindowListeners()) {
				again.removeWindowListener(l);
			}
			SwingUtilities.invokeAndWait(again::dispose);
			main.params.close();
		} finally {
			server.stop();
		}
	}
}
