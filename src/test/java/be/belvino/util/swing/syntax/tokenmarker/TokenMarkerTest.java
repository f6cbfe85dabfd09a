package be.belvino.util.swing.syntax.tokenmarker;

import static org.junit.Assert.assertEquals;

import javax.swing.text.Segment;

import org.junit.Test;

public class TokenMarkerTest
{
	/** Marks the lines in order; returns the tokens of the last one as "[id]text". */
	static String mark(TokenMarker marker, String... lines)
	{
		StringBuilder sb = new StringBuilder();
		for ( int l = 0; l < lines.length; l++ ) {
			// text at an offset inside a larger array, as a document hands it over
			char[] array = ("##" + lines[l] + "##").toCharArray();
			marker.markTokens(new Segment(array, 2, lines[l].length()), l);
			sb.setLength(0);
			for ( int i = 0, pos = 2; i < marker.getTokenCount(); pos += marker.getTokenLength(i++) )
				sb.append('[').append(marker.getTokenId(i)).append(']').append(array, pos, marker.getTokenLength(i));
		}
		return sb.toString();
	}

	@Test
	public void css()
	{
		assertEquals("[6]div[0] [9]{[0] [7]color[9]:[0] [4]red[9];[0] [9]}", mark(new CSSTokenMarker(), "div { color: red; }"));
	}

	@Test
	public void xml()
	{
		assertEquals("[6]<[6]a[0] [7]href[9]=[3]\"x\"[6]>[0]t [5]&amp;[6]</[6]a[6]>[1]<!-- c -->", mark(new XMLTokenMarker(), "<a href=\"x\">t &amp;</a><!-- c -->"));
		assertEquals("[6]<[8]xsl:if[0] [7]test[9]=[3]'a'[6]/>", mark(new XSLTokenMarker(), "<xsl:if test='a'/>"));
	}

	@Test
	public void javaScript()
	{
		assertEquals("[6]var[0] s [9]=[0] [3]\"hi\"[0]; [2]// end", mark(new JavaScriptTokenMarker(), "var s = \"hi\"; // end"));
	}

	@Test
	public void openCommentCarriesToNextLine()
	{
		assertEquals("[1]still -->[0]x", mark(new XMLTokenMarker(), "<b/><!-- open", "still -->x"));
		assertEquals("[1]b */[0] [6]if", mark(new JavaScriptTokenMarker(), "/* a", "b */ if"));
	}
}
