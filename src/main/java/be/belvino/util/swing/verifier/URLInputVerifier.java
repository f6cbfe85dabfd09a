package be.belvino.util.swing.verifier;

import java.net.URL;

import javax.swing.text.JTextComponent;

/**
 * TextComponentInputVerifier checking that the value is a well-formed URL. With a base URL, a
 * relative value is resolved against it; without one, the value must be absolute.
 */
public class URLInputVerifier extends TextComponentInputVerifier
{
	private final URL base;

	public URLInputVerifier(JTextComponent component, boolean required)
	{
		this(component, null, required);
	}

	public URLInputVerifier(JTextComponent component, URL base, boolean required)
	{
		super(component, required);

		this.base = base;
	}

	/**
	 * The resolved URL must also be a valid URI, so spaces and other illegal characters fail.
	 */
	protected boolean verify(String content)
	{
		try
		{
			new URL(this.base, content).toURI();
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
}
