package be.belvino.util.swing.syntax.tokenmarker;

/**
 * Token marker for XSLT stylesheets: XML, with the names of the <code>xsl:</code> elements as
 * KEYWORD3.
 */
public class XSLTokenMarker extends XMLTokenMarker
{
	public XSLTokenMarker()
	{
	}

	@Override
	protected byte tagId(char[] array, int start, int end)
	{
		return startsWith(array, start, end, "xsl:") ? KEYWORD3 : KEYWORD1;
	}
}
