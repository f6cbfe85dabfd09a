/*
 * Static helpers that produce DOM node lists or strings from simple inputs. Each node-building
 * method makes a new Document from the shared docbuilder, fills it with "token" elements and wraps
 * them in an ArrayNodeList. parse instead returns the children of a parsed wrapper element.
 * maxdepth walks a node list recursively. The URL and replace helpers work on plain strings only.
 */
package be.belvino.xml.xsl.extension;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Functions {

	private static final DocumentBuilder docbuilder;

	static {
		DocumentBuilder db = null;
		try {
			db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		docbuilder = db;
	}

	private Functions() {
		super();
	}

	/**
	 * Generate a series of tokens in a NodeList.
	 * Each token is a "token" element whose text is the number.
	 *
	 * @param end an Integer
	 * @return a NodeList
	 */
	public static NodeList sequence(int end) {
		return sequence(1, end, 1);
	}

	public static NodeList sequence(int begin, int end) {
		return sequence(begin, end, 1);
	}

	public static NodeList sequence(int begin, int end, int step) {
		Document result = docbuilder.newDocument();
		ArrayList<Node> tokens = new ArrayList<Node>();
		// A begin above end gives an empty list. For example, sequence(2, 7, 2) yields the tokens
		// 2, 4 and 6.
		for (int i = begin; i <= end; i += step) {
			Element token = result.createElement("token");
			token.appendChild(result.createTextNode(String.valueOf(i)));
			tokens.add(token);
		}

		return new ArrayNodeList(tokens.toArray(new Node[tokens.size()]));
	}

	public static int maxdepth(NodeList list) {
		int result = 0;
		// Only element nodes add depth, so text and comment children count as 0. A leaf element
		// counts as 1, and <a><b/></a> gives 2.
		for (int i = list.getLength() - 1; i >= 0; i--) {
			Node child = list.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			int maxdepth = maxdepth(child.getChildNodes()) + 1;
			result = Math.max(result, maxdepth);
		}
		return result;
	}

	public static String encodeURL(String value) {
		return encodeURL(value, "UTF-8");
	}

	public static String encodeURL(String value, String enc) {
		try {
			return URLEncoder.encode(value, enc);
		} catch (UnsupportedEncodingException e) {
			System.out.println(e);
			// On an unknown encoding name the exception is printed and the input is returned
			// unencoded.
			return value;
		}
	}

	public static String decodeURL(String value) {
		return decodeURL(value, "UTF-8");
	}

	public static String decodeURL(String value, String enc) {
		try {
			return URLDecoder.decode(value, enc);
		} catch (UnsupportedEncodingException e) {
			System.out.println(e);
			return value;
		}
	}

	public static String replace(String str, String find, String replace) {
		return replace(str, find, replace, true);
	}

	public static String replace(String str, String find, String replacement, boolean replaceAll) {
		if (str == null || find == null) {
			return null;
		}

		int idx = str.indexOf(find);
		// When find does not occur, the same str instance is returned and a null replacement is
		// never looked at.
		if (idx <= -1) {
			return str;
		}

		if (replacement == null) {
			replacement = "";
		}

		StringBuilder result = new StringBuilder(str);

		// replace first occurrence
		result.replace(idx, idx + find.length(), replacement);

		if (replaceAll) {
			// The search restarts after the inserted text, so a replacement that contains find is
			// not matched again. For example, replace("aa", "a", "ab") goes "aa" to "aba",
			// searches from index 2, and ends with "abab".
			idx = result.indexOf(find, idx + replacement.length());
			while (idx >= 0) {
				result.replace(idx, idx + find.length(), replacement);
				idx = result.indexOf(find, idx + replacement.length());
			}
		}

		return result.toString();
	}

	public static NodeList parse(String xml) {
		try {
			SAXBuilder builder = new SAXBuilder();
			// The <root> wrapper lets a fragment with several top-level nodes, or bare text, be
			// parsed. The caller gets the wrapper's children, not the wrapper itself.
			org.jdom.Document doc = builder.build(new StringReader("<root>" + xml + "</root>"));
			Document result = new DOMOutputter().output(doc);
			return result.getDocumentElement().getChildNodes();
		} catch (Exception e) {
			// Any parse failure returns one text node with the exception text instead of throwing.
			Document result = docbuilder.newDocument();
			return new ArrayNodeList(new Node[] {result.createTextNode(e.toString())});
		}
	}

	public static NodeList tokenize(String str) {
		return tokenize(str, " ");
	}

	public static NodeList tokenize(String str, String delims) {
		Document result = docbuilder.newDocument();
		ArrayList<Node> tokens = new ArrayList<Node>();
		// Each character of delims is a separator and empty tokens are skipped, so "a  b" gives a
		// and b.
		StringTokenizer st = new StringTokenizer(str, delims);
		while (st.hasMoreTokens()) {
			Element token = result.createElement("token");
			token.appendChild(result.createTextNode(st.nextToken()));
			tokens.add(token);
		}

		return new ArrayNodeList(tokens.toArray(new Node[tokens.size()]));
	}

	public static NodeList split(String str) {
		return split(str, " ");
	}

	public static NodeList split(String str, String regex) {
		Document result = docbuilder.newDocument();
		ArrayList<Node> tokens = new ArrayList<Node>();
		// Here the separator is a regex. Empty strings between separators are kept and trailing
		// ones dropped, so "a  b" split on " " gives a, "" and b.
		String[] split = str.split(regex);
		for (String token : split) {
			Element elem = result.createElement("token");
			elem.appendChild(result.createTextNode(token));
			tokens.add(elem);
		}

		return new ArrayNodeList(tokens.toArray(new Node[tokens.size()]));
	}
}
