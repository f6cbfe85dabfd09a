package be.belvino.atoms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import be.belvino.StandIn;
import be.belvino.editor.AbstractModule;

import org.junit.Test;

import server.StandInServer;

public class ParamsTest {

	/** The messages of the server's marks, as showErrorMessage shows them. */
	@Test
	public void serverMarksGiveTheirMessage() throws Exception {
		final StandInServer server = StandIn.startForClient();
		AbstractModule.init("SansSerif", 12);
		final Params params = StandIn.login("admin", "admin");
		try {
			assertEquals(I18n.AToms.tr("Vous n'avez pas le droit de faire cette action.\nContactez éventuellement votre administrateur."),
					params.getErrorMessage("java.lang.SecurityException: #RIGHT"));
			assertEquals(I18n.AToms.tr("Conflit de nom: {0}\nUn élément de même nom simplifié existe déjà à ce niveau.", new Object[] {"site.hello"}),
					params.getErrorMessage("java.lang.Exception: #NAME:site.hello"));
			// The space after the lock owner is part of the input, yet the message expects
			// "editor" alone.
			assertEquals(I18n.AToms.tr("Ressource verrouillée par '{0}'", new Object[] {"editor"}),
					params.getErrorMessage("java.lang.IllegalStateException: #LOCK:editor "));
			// Text without a mark must come back as the very same string instance, hence
			// assertSame.
			final String other = "java.lang.Exception: no text 99";
			assertSame(other, params.getErrorMessage(other));
		} finally {
			params.close();
			server.stop();
		}
	}
}
