package be.belvino;

import be.belvino.atoms.Params;
import be.belvino.editor.MainFrame;
import be.belvino.remote.Dialog;

import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import server.StandInServer;

/** Set-up shared by the tests against the server stand-in: starting it, logging in through the client's login dialog, waiting for the event thread and the option panes shown, reading fields. */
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
		final List<Window> before = Arrays.asList(Window.getWindows());
		final FutureTask<Params> task = new FutureTask<Params>(() -> new Params("xml"));
		new Thread(task).start();
		confirm(before, user, password);
		return task.get();
	}

	/** The login dialog shown since before (another test may have left one open: only a new one counts), filled in and confirmed. */
	public static void confirm(List<Window> before, String user, String password) throws Exception {
		final Window login = window(w -> w instanceof Dialog && !before.contains(w));
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) field(login, "tfLogin")).setText(user);
			((JTextField) field(login, "tfPassword")).setText(password);
			((JButton) field(login, "bOk")).doClick();
		});
	}

	/** The program's main window for these params, made on the event thread. */
	public static MainFrame mainFrame(Params params) throws Exception {
		final MainFrame[] main = new MainFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				main[0] = new MainFrame(params);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return main[0];
	}

	/** Closes the main window without the program's exit, then its session. */
	public static void close(MainFrame main) throws Exception {
		for (WindowListener l : main.owner.getWindowListeners()) {
			main.owner.removeWindowListener(l);
		}
		SwingUtilities.invokeAndWait(main.owner::dispose);
		main.params.close();
	}

	/** Waits until the test holds, checked on the event thread. */
	public static void await(Callable<Boolean> test) throws Exception {
		final boolean[] ok = new boolean[1];
		for (int i = 0; i < 300 && !ok[0]; i++, Thread.sleep(100)) {
			SwingUtilities.invokeAndWait(() -> {
				try {
					ok[0] = test.call();
				} catch (Exception e) {
					ok[0] = false;
				}
			});
		}
		if (!ok[0]) {
			throw new AssertionError("not reached in 30 s");
		}
	}

	/** The window that shows and meets the test, waited for. */
	public static Window window(Predicate<Window> test) throws Exception {
		final Window[] found = new Window[1];
		await(() -> {
			for (Window w : Window.getWindows()) {
				found[0] = w.isShowing() && test.test(w) ? w : found[0];
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The option pane (message, question or prompt) that the program shows next, not answered yet. */
	public static JOptionPane pane() throws Exception {
		return (JOptionPane) ((JDialog) window(w -> w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
				&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane
				&& ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getValue() == JOptionPane.UNINITIALIZED_VALUE)).getContentPane().getComponent(0);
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
