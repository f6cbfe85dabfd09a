import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.belvino.news.NewsAtoms;
import be.belvino.remote.AbstractRequest;
import be.belvino.remote.Client;
import be.belvino.remote.Dialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class ATomsArgumentsTest {

	@Test
	public void argumentsSetTheFlagsTheyNameAndAnInvalidIdcIsReported() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("atoms-home").toString());
		final PrintStream err = System.err;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			// Case does not matter; the login dialog that follows stays open, as in ATomsStartTest.
			AToms.main(new String[] {"nowrap", "NoStreaming", "nopasswordmenu", "dontstartnews", "nosave", "idc=abc", "fontsize", "13"});
		} finally {
			System.setErr(err);
		}
		try {
			assertFalse(AbstractRequest.USE_STREAMING);
			assertTrue(Client.NO_PASSWORD_MENU);
			assertFalse(NewsAtoms.autostart);
			assertTrue(Dialog.noSave);
			assertTrue(out.toString(), out.toString().contains("Invalid parameter idc=abc"));
		} finally {
			// the flags are static: the other tests of this run keep the defaults
			AbstractRequest.USE_STREAMING = true;
			Client.NO_PASSWORD_MENU = false;
			NewsAtoms.autostart = true;
			Dialog.noSave = false;
		}
	}
}
