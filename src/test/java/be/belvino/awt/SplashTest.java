package be.belvino.awt;

import java.awt.Toolkit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The splash window as the program shows it at start.
 */
public class SplashTest {

	@Test(timeout = 10000)
	public void corruptImageDoesNotHoldTheCaller() throws Exception {
		SwingUtilities.invokeAndWait(() -> new Splash(null, Toolkit.getDefaultToolkit().createImage(new byte[] {1, 2, 3})).dispose());
	}
}
