import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.belvino.StandIn;
import be.belvino.editor.MainFrame;
import be.belvino.news.NewsAtoms;
import be.belvino.remote.AbstractRequest;
import be.belvino.remote.Client;
import be.belvino.remote.Dialog;
import be.belvino.xml.edit.module.ModuleXML;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import server.StandInServer;

public class ATomsArgumentsTest {

	@Test
	public void argumentsSetTheFlagsTheyNameAndIdcSelectsACategoryBelowTheTop() throws Exception {
		final StandInServer server = StandIn.startForClient();
		final List<Window> before = Arrays.asList(Window.getWindows());
		final PrintStream err = System.err;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			// Case does not matter; an invalid idc leaves the next one to be taken: Agenda (3), under Site; a last fontname without its value is unknown.
			AToms.main(new String[] {"nowrap", "NoStreaming", "nopasswordmenu", "dontstartnews", "nosave", "idc=abc", "idc=3", "fontsize", "13", "fontname"});
		} finally {
			System.setErr(err);
		}
		MainFrame frame = null;
		try {
			assertFalse(AbstractRequest.USE_STREAMING);
			assertTrue(Client.NO_PASSWORD_MENU);
			assertFalse(NewsAtoms.autostart);
			assertTrue(Dialog.noSave);
			assertTrue(out.toString(), out.toString().contains("Invalid parameter idc=abc"));
			assertTrue(out.toString(), out.toString().contains("Unknown parameter: fontname"));
			// the program's login dialog, then its main frame
			StandIn.confirm(before, "admin", "admin");
			frame = (MainFrame) StandIn.field(StandIn.window(w -> !before.contains(w) && w instanceof JFrame && ((JFrame) w).getJMenuBar() != null), "listener");
			final ModuleXML mxml = (ModuleXML) frame.getModule("XML", null, false);
			StandIn.await(() -> mxml.tree.getSelectedCategory().getID() == 3);
		} finally {
			// the flags are static: the other tests of this run keep the defaults
			AbstractRequest.USE_STREAMING = true;
			Client.NO_PASSWORD_MENU = false;
			NewsAtoms.autostart = true;
			Dialog.noSave = false;
			// the category dialog the argument opens; the main frame is hidden, as closing it ends the process
			final MainFrame mainFrame = frame;
			SwingUtilities.invokeAndWait(() -> {
				for (final Window w : Window.getWindows()) {
					if (w.isShowing() && !before.contains(w) && (mainFrame == null || w != mainFrame.owner)) {
						w.dispose();
					}
				}
				if (mainFrame != null) {
					mainFrame.owner.setVisible(false);
					mainFrame.params.close();
				}
			});
			server.stop();
		}
	}
}
