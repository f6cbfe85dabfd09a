/*
 * Parses small DTDs from in-memory UTF-8 streams and checks the parsed model three ways: the
 * skeleton document that create() builds, how an element's content model matches a string of child
 * start tags, and how a parameter entity is expanded into a content model before it is parsed.
 */
package be.belvino.util.swing.editor.xml.dtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class DTDTest {

	/**
	 * Root must hold exactly one of a or b, then any number of c; a holds text, b is empty and c
	 * holds one a.
	 */
	private static final String DTD_TEXT =
		"<!ELEMENT root ((a|b),c*)>\n"
		+ "<!ELEMENT a (#PCDATA)>\n"
		+ "<!ELEMENT b EMPTY>\n"
		+ "<!ELEMENT c (a)>\n";

	@Test
	public void aFreeTextAttributeTypeGivesAnEmptyValueInTheSkeleton() throws Exception {
		DTD dtd = new DTD(new ByteArrayInputStream("<!ELEMENT a EMPTY>\n<!ATTLIST a ref IDREF #REQUIRED>\n".getBytes("UTF-8")));
		// The IDREF attribute is required but has no fixed or listed value, so the skeleton writes
		// it empty and closes the EMPTY element as one self-closing tag.
		assertEquals("<a ref=\"\"/>\n", dtd.create());
	}

	@Test
	public void choiceSequenceAndStarMatchChildLists() throws Exception {
		DTD dtd = new DTD(new ByteArrayInputStream(DTD_TEXT.getBytes("UTF-8")));
		DTDElement root = dtd.get("root");
		// Child lists are written as joined start tags: <a> meets the choice with zero c, <c>
		// lacks the leading choice, <a><b> takes the choice twice, and <a><c><a> puts an a where
		// only c may follow.
		assertTrue(root.matches("<a>"));
		assertTrue(root.matches("<b><c><c>"));
		assertFalse(root.matches("<c>"));
		assertFalse(root.matches("<a><b>"));
		assertFalse(root.matches("<a><c><a>"));
		assertEquals("root: ((a|b),c*)", root.toString());
		assertEquals("[a, b, c]", java.util.Arrays.toString(root.contents()));
		// The skeleton takes the first branch of the choice and no c, since the star allows zero;
		// a is written as a tab-indented open tag and close tag on separate lines.
		assertEquals("<root>\n\t<a>\n\t</a>\n</root>\n", dtd.create());
	}

	@Test
	public void aParameterEntityDeclaredAfterATabIsUsedInAContentModel() throws Exception {
		// The tab after % must count as the separator before the entity name, so %ab; expands to
		// a|b and toString shows the expanded model.
		DTD dtd = new DTD(new ByteArrayInputStream("<!ENTITY %\tab \"a|b\">\n<!ELEMENT root (%ab;)*>\n<!ELEMENT a EMPTY>\n<!ELEMENT b EMPTY>\n".getBytes("UTF-8")));
		assertEquals("root: (a|b)*", dtd.get("root").toString());
	}
}
