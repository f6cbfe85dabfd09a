package be.belvino.atoms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;

public class ParamsTest {

	/** The messages of the server's marks, as showErrorMessage shows them. */
	@Test
	public void serverMarksGiveTheirMessage() throws Exception {
		// getErrorMessage uses no state of the session, which only a login can build.
		final Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		final Object unsafe = f.get(null);
		final Params params = (Params) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Params.class);

		assertEquals(I18n.AToms.tr("Vous n'avez pas le droit de faire cette action.\nContactez éventuellement votre administrateur."),
				params.getErrorMessage("java.lang.SecurityException: #RIGHT"));
		assertEquals(I18n.AToms.tr("Conflit de nom: {0}\nUn élément de même nom simplifié existe déjà à ce niveau.", new Object[] {"site.hello"}),
				params.getErrorMessage("java.lang.Exception: #NAME:site.hello"));
		assertEquals(I18n.AToms.tr("Ressource verrouillée par '{0}'", new Object[] {"editor"}),
				params.getErrorMessage("java.lang.IllegalStateException: #LOCK:editor "));
		final String other = "java.lang.Exception: no text 99";
		assertSame(other, params.getErrorMessage(other));
	}
}
