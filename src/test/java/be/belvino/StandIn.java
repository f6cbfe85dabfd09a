package be.belvino;

import be.belvino.atoms.Params;
import be.belvino.remote.Dialog;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import server.StandInServer;

/** Set-up shared by the tests against the server stand-in: starting it, logging in through the client's login dialog, reading fields. */
public final class StandIn {

	private StandIn() {
	}

	/** The server stand-in with its seed data, on a free port. */
	public static StandInServer start() throws Exception {
		return new StandInServer(0, new File("stubs/server/data.xml"), new File("stubs/server/private.key"));
	}

	/** The server stand-in, with user.home in a new temporary folder and be.belvino.remote.host pointing at the stand-in. */
	public static StandInServer startForClient() throws Exception {
		final StandInServer server = start();
		System.setProperty("user.home", Files.createTempDirectory("atoms-home").toString());
		System.setProperty("be.belvino.remote.host", url(server).toString());
		return server;
	}

	public static URL url(StandInServer server) throws Exception {
		return new URL("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
	}

	/** Params as the program makes them: its modal login dialog filled in and confirmed from this thread. */
	public static Params login(String user, String password) throws Exception {
		// (another test may have left a login dialog open: only a new one counts)
		final List<Window> before = Arrays.asList(Window.getWindows());
		final FutureTask<Params> task = new FutureTask<Params>(() -> new Params("xml"));
		new Thread(task).start();
		Dialog dialog = null;
		for (int i = 0; i < 300 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				dialog = w instanceof Dialog && w.isShowing() && !before.contains(w) ? (Dialog) w : dialog;
			}
		}
		final Dialog login = dialog;
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) field(login, "tfLogin")).setText(user);
			((JTextField) field(login, "tfPassword")).setText(password);
			((JButton) field(login, "bOk")).doClick();
		});
		return task.get();
	}

	/** The value of a field of o, private ones and those of its superclasses too. */
	public static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				final Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("no field " + name);
	}
}
