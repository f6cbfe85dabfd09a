/*
 * Checks that a text component holds exactly one mail address.
 */
package be.belvino.util.swing.verifier;

import java.util.regex.Pattern;

import javax.swing.text.JTextComponent;

/**
 * TextComponentInputVerifier checking that the value is one mail address such as
 * "name@domain.tld".
 */
public class MailAddressInputVerifier extends TextComponentInputVerifier
{
	/**
	 * Dot-separated atoms before '@', so no empty atom; then dotted labels and a final label of
	 * two or more letters, so "a@host" fails.
	 */
	private static final Pattern MAIL = Pattern.compile(
		"[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@([a-zA-Z0-9]([-a-zA-Z0-9]*[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}");

	public MailAddressInputVerifier(JTextComponent component, boolean required)
	{
		super(component, required);
	}

	protected boolean verify(String content)
	{
		return MAIL.matcher(content).matches();
	}
}
