/*
 * Accepts text that a non-validating JDOM SAXBuilder parses as XML. The builder is created with
 * the verifier and reused for every check.
 */
package be.belvino.util.swing.verifier;

import java.io.StringReader;

import javax.swing.text.JTextComponent;

import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlInputVerifier extends TextComponentInputVerifier
{
	private SAXBuilder builder = new SAXBuilder();
	
	public XmlInputVerifier(JTextComponent component, boolean required)
	{
		super(component, required);
		
		// external entities and DTDs are never fetched
		this.builder.setEntityResolver(new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId)
			{
				// The empty source lets a document that declares a DTD still parse, with its
				// external entities resolving to nothing.
				return new InputSource(new StringReader(""));
			}
		});
	}
	
	protected boolean verify(String content)
	{
		try
		{
			// Only well-formedness is judged; the built document is thrown away.
			this.builder.build(new StringReader(content));
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
}
