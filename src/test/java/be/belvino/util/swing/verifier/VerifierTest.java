package be.belvino.util.swing.verifier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import javax.swing.JTextField;

import org.junit.Test;

public class VerifierTest {

	private static boolean accepts(TextComponentInputVerifier verifier, JTextField field, String text) {
		field.setText(text);
		return verifier.verify(field);
	}

	@Test
	public void urlVerifierResolvesAgainstItsBaseOnly() throws Exception {
		JTextField field = new JTextField();
		URLInputVerifier absolute = new URLInputVerifier(field, true);
		assertTrue(accepts(absolute, field, "https://www.example.org/a/b.html?x=1"));
		assertFalse(accepts(absolute, field, "/a/b.html"));
		assertFalse(accepts(absolute, field, "http://www.example.org/a b"));
		assertFalse(accepts(absolute, field, ""));

		field = new JTextField();
		URLInputVerifier relative = new URLInputVerifier(field, new URL("http://localhost:8080/atoms/"), false);
		assertTrue(accepts(relative, field, "page.html"));
		assertTrue(accepts(relative, field, ""));
	}

	@Test
	public void mailVerifierAcceptsOneAddress() {
		JTextField field = new JTextField();
		MailAddressInputVerifier verifier = new MailAddressInputVerifier(field, true);
		assertTrue(accepts(verifier, field, "jean.dupont+news@mail.example.be"));
		assertFalse(accepts(verifier, field, "jean.dupont@example"));
		assertFalse(accepts(verifier, field, "jean dupont@example.be"));
		assertFalse(accepts(verifier, field, "a@b.be, c@d.be"));
		assertFalse(accepts(verifier, field, ""));
	}
}
