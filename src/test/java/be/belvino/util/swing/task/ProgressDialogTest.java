/*
 * Runs a task that sleeps for thirty seconds through ProgressDialog.execute on a background
 * thread, finds the dialog once it shows, then sends it a window-closing event on the event
 * thread. The test passes only if execute ends by throwing InterruptedException, which the
 * FutureTask wraps in an ExecutionException, so closing the window must interrupt the task instead
 * of letting it return its result.
 */
package be.belvino.util.swing.task;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belvino.StandIn;
import be.belvino.editor.AbstractModule;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** A task run in the progress dialog. */
public class ProgressDialogTest {

	@Test
	public void closingTheWindowStopsTheTaskAsTheStopButtonDoes() throws Exception {
		AbstractModule.init("SansSerif", 12);
		final CountDownLatch started = new CountDownLatch(1);
		// execute blocks until the task ends, so it runs inside a FutureTask on its own thread
		// while the test acts on the dialog.
		final FutureTask<String> run = new FutureTask<String>(() -> ProgressDialog.execute(null, new Task<String>() {
			public String getTitle() { return "wait"; }
			public String getStatus() { return null; }
			public float getProgress() { return -1; }
			public String execute() throws Exception {
				started.countDown();
				// The long sleep leaves the close event time to interrupt the task; getting done
				// back would mean the close was ignored.
				Thread.sleep(30000);
				return "done";
			}
		}));
		new Thread(run).start();
		final Window dialog = StandIn.window(w -> w instanceof ProgressDialog);
		// Waiting on the latch makes sure the task body is running before the close is sent.
		started.await();
		SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		try {
			fail("returned " + run.get() + " while the task ran on");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof InterruptedException);
		}
	}
}
