package be.belvino.util;

import be.belvino.parser.Expression;
import be.belvino.parser.VariableMap;
import be.belvino.parser.VariableSet;
import be.belvino.parser.VariableSetWithDocument;
import be.belvino.util.data.CacheObjectObject;
import be.belvino.util.data.MapObjectLong;
import be.belvino.xpath.ExtendedJDOMXPath;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jaxen.JaxenException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.Verifier;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.Attributes;

public class JDomHelper {
	public static final String XSLT_NAMESPACE_URI = "http://www.w3.org/1999/XSL/Transform";
	public static final String XSLT_NAMESPACE_PREFIX = "xsl";
	public static final String XSLT_NAMESPACE_VERSION = "1.0";

	public static final Namespace XSLT_NAMESPACE = Namespace.getNamespace(
			XSLT_NAMESPACE_PREFIX, XSLT_NAMESPACE_URI);

	/**
	 * Compiled XPaths keyed by their source string, shared across threads and guarded by
	 * LOCK_XPATH.
	 */
	private static final CacheObjectObject<String, JDOMXPath> XPATHS = new CacheObjectObject<String, JDOMXPath>(256);

	private static ReentrantReadWriteLock LOCK_XPATH = new ReentrantReadWriteLock();

	public static boolean equals(Attribute attribute1, Attribute attribute2) {
		if (attribute1 == attribute2)
			return true;

		// Namespaces are compared by prefix, not URI. The two attributes are the same instance or
		// both non-null.
		return attribute1.getName().equals(attribute2.getName())
				&& attribute1.getNamespacePrefix().equals(
						attribute2.getNamespacePrefix())
				&& attribute1.getValue().equals(attribute2.getValue());
	}

	@SuppressWarnings("unchecked")
	public static boolean equals(Collection<Attribute> attributes1,
			Collection<Attribute> attributes2) {
		final int size = attributes1.size();

		if (size != attributes2.size())
			return false;

		if (size == 0)
			return true;

		if (size == 1)
			return equals(attributes1.iterator().next(), attributes2.iterator()
					.next());

		final ArrayList<Attribute> copy = new ArrayList<Attribute>(attributes1);

		// Each match is removed from the copy, so duplicates must appear the same number of times
		// on both sides, in any order.
		for (Attribute attribute : attributes2) {
			boolean find = false;

			for (Iterator<Attribute> i = copy.iterator(); i.hasNext();) {
				Attribute a1 = i.next();

				if (equals(attribute, a1)) {
					i.remove();
					find = true;
					break;
				}
			}

			if (!find)
				return false;
		}

		return copy.isEmpty();
	}

	/**
	 * Used by TreeSet, so two namespaces are the same entry only when both prefix and URI are
	 * equal.
	 */
	private final static Comparator<Namespace> NAMESPACE_COMPARATOR = new Comparator<Namespace>() {
		/**
		 * Compare 2 XML namespaces by prefix, then by URI.
		 * 
		 * @param o1
		 *            first namespace
		 * @param o2
		 *            second namespace
		 * 
		 * @return negative if o1 is smaller than o2, 0 if equal and positive if o1 is bigger.
		 */
		public int compare(Namespace o1, Namespace o2) {
			int c = o1.getPrefix().compareTo(o2.getPrefix());
			if (c != 0)
				return c;

			c = o1.getURI().compareTo(o2.getURI());
			if (c != 0)
				return c;

			return 0;
		}
	};

	/**
	 * Check if two XML elements are identical. The elements can be in different
	 * XML trees.
	 * <p>
	 * Differences of spaces in text are ignored, unless xml:space="preserve".
	 * 
	 * @param element1
	 *            first element
	 * @param element2
	 *            second element
	 * 
	 * @return true if the two elements are same
	 */
	public static boolean equals(Element element1, Element element2) {
		return equals(element1, element2, false);
	}

	public static boolean equals(Element element1, Element element2,
			boolean preserveSpace) {
		if (element1 == element2)
			return true;

		if (element2 == null)
			return false;

		if (!element1.getName().equals(element2.getName())
				|| !element1.getNamespace().equals(element2.getNamespace()))
			return false;

		// compare namespaces declared by xmlns

		@SuppressWarnings("unchecked")
		List<Namespace> nss1 = element1.getAdditionalNamespaces();

		@SuppressWarnings("unchecked")
		List<Namespace> nss2 = element2.getAdditionalNamespaces();

		final int nsssize1 = nss1.size();
		final int nsssize2 = nss2.size();

		// Namespaces are compared as sets ordered by NAMESPACE_COMPARATOR, so declaration order is
		// ignored. This is skipped when neither element declares extra namespaces.
		if (nsssize1 > 0 || nsssize2 > 0) {
			TreeSet<Namespace> nsset1 = new TreeSet<Namespace>(
					NAMESPACE_COMPARATOR);
			TreeSet<Namespace> nsset2 = new TreeSet<Namespace>(
					NAMESPACE_COMPARATOR);

			nsset1.addAll(nss1);
			nsset2.addAll(nss2);

			// add namespaces used by atributes

			@SuppressWarnings("unchecked")
			List<Attribute> attributes1 = element1.getAttributes();

			// Attribute namespaces are added so that a namespace declared with xmlns on one side
			// and only used by an attribute on the other still compares equal.
			for (Attribute attribute : attributes1) {
				nsset1.add(attribute.getNamespace());
			}

			@SuppressWarnings("unchecked")
			List<Attribute> attributes2 = element2.getAttributes();

			for (Attribute attribute : attributes2) {
				nsset2.add(attribute.getNamespace());
			}

			if (!nsset1.equals(nsset2))
				return false;
		}

		// compare attributes
		@SuppressWarnings("unchecked")
		final List<Attribute> attributes1 = element1.getAttributes();

		@SuppressWarnings("unchecked")
		final List<Attribute> attributes2 = element2.getAttributes();

		int size = attributes1.size();

		if (size != attributes2.size())
			return false;

		// Attributes are looked up on element2 by name and namespace, so their order does not
		// matter.
		for (int i = 0; i < size; ++i) {
			Attribute attribute1 = attributes1.get(i);
			Attribute attribute2 = element2.getAttribute(attribute1.getName(),
					attribute1.getNamespace());

			if (attribute2 == null || !equals(attribute1, attribute2))
				return false;
		}

		// xml:space :
		final String spaceMode = element1.getAttributeValue("space",
				Namespace.XML_NAMESPACE);
		// xml:space on element1 overrides the mode inherited from the parent; on element2 it is
		// ignored.
		if ("preserve".equals(spaceMode))
			preserveSpace = true;
		else if ("default".equals(spaceMode))
			preserveSpace = false;

		// compare content
		@SuppressWarnings("unchecked")
		List<? extends Content> list1 = element1.getContent(FILTER_ELEMENT_AND_COMMENT);

		// Text is left out of the child-by-child comparison and compared once at the end, so text
		// split by comments differently on the two sides still matches.
		@SuppressWarnings("unchecked")
		List<? extends Content> list2 = element2.getContent(FILTER_ELEMENT_AND_COMMENT);

		size = list1.size();

		if (size != list2.size())
			return false;

		for (int i = 0; i < size; ++i) {
			Content content1 = list1.get(i);
			Content content2 = list2.get(i);

			if (!equals(content1, content2, preserveSpace))
				return false;
		}

		// getText joins only this element's direct text nodes. Example: "<a>x<b/>y</a>" gives
		// "xy".
		return equals(element1.getText(), element2.getText(), preserveSpace);
	}

	/**
	 * Outside preserve mode, runs of whitespace are collapsed and the ends trimmed before
	 * comparing. Example: "a  b " equals " a b".
	 */
	static boolean equals(String text1, String text2, boolean preserveSpace) {
		if (StringHelper.equals(text1, text2))
			return true;

		if (preserveSpace)
			return false;

		return StringHelper.equals(Text.normalizeString(text1), Text
				.normalizeString(text2));
	}

	public static final org.jdom.filter.Filter FILTER_ELEMENT_AND_COMMENT = new org.jdom.filter.Filter() {
		public boolean matches(Object obj) {
			return obj instanceof Element || obj instanceof Comment;
		}
	};

	public static final org.jdom.filter.Filter FILTER_ELEMENT_AND_TEXT = new org.jdom.filter.Filter() {
		public boolean matches(Object obj) {
			return obj instanceof Element || obj instanceof Text;
		}
	};

	public static final org.jdom.filter.Filter FILTER_TEXT = new org.jdom.filter.Filter() {
		public boolean matches(Object obj) {
			return obj instanceof Text;
		}
	};

	public static boolean equals(Content content1, Content content2,
			boolean preserveSpace) {
		if (content1 == content2)
			return true;

		if (content1 instanceof Element) {
			if (!(content2 instanceof Element))
				return false;

			return equals((Element) content1, (Element) content2, preserveSpace);
		} else if (content1 instanceof Text) {
			if (!(content2 instanceof Text))
				return false;

			return equals(((Text) content1).getText(),
					((Text) content2).getText(), preserveSpace);
		} else if (content1 instanceof Comment) {
			if (!(content2 instanceof Comment))
				return false;

			return StringHelper.equals(((Comment) content1).getText(),
					((Comment) content2).getText());
		}

		return false;
	}

	public static boolean equals(Document document1, Document document2) {
		if (document1 == document2)
			return true;

		if (document2 == null)
			return false;

		if (document1.hasRootElement() != document2.hasRootElement())
			return false;

		return equals(document1.getRootElement(), document2.getRootElement());
	}

	/**
	 * Append all TEXT for an XML element to a buffer.
	 * <p>
	 * The elements are concatenate with 1 space (0x20).
	 * 
	 * @param buffer
	 *            where the texts are appended, can be null
	 * @param element
	 *            XML element
	 * 
	 * @return buffer or null is there's no text in element.
	 */
	@SuppressWarnings("unchecked")
	public static StringBuffer getAllTexts(StringBuffer buffer, Element element) {
		final List<Content> list = element.getContent();
		final int size = list.size();

		// Depth first in document order. Non-empty text nodes are joined by one space. Example:
		// "<a>x<b>y</b>z</a>" gives "x y z".
		for (int i = 0; i < size; i++) {
			Content content = list.get(i);

			if (content instanceof Element) {
				buffer = getAllTexts(buffer, (Element) content);
				continue;
			}

			if (content instanceof Text) {
				String text = ((Text) content).getText();
				if (text.length() > 0) {
					// The buffer is created only when text is found, so null comes back for an
					// element without any text.
					if (buffer == null)
						buffer = new StringBuffer(text.length() + 32);

					if (buffer.length() > 0)
						buffer.append(' ');

					buffer.append(text);
				}
			}
		}

		return buffer;
	}

	/**
	 * Get all TEXT for an XML element.
	 * <p>
	 * The elements are concatenate with 1 space (0x20).
	 * 
	 * @param element
	 *            XML element
	 * 
	 * @return concatenated string, may be empty but never null.
	 */
	public static String getAllTexts(Element element) {
		StringBuffer stringBuffer = getAllTexts(null, element);

		if (stringBuffer == null)
			return "";

		return stringBuffer.toString();
	}

	/**
	 * Replace variable in document.
	 * <p>
	 * In text, the tags are between "(#" and "#)". Example :
	 * <code>(#variable/full-name/first#)(#variable/full-name/last#)</code >
	 * 
	 * @param element
	 *            XML document
	 * @param variables
	 *            variable list
	 * 
	 * @throws NoSuchFieldException
	 *             if a variable doesn't exists
	 */
	@SuppressWarnings("unchecked")
	public static boolean replaceVariables(Element element, VariableSet variables)
			throws NoSuchFieldException {
		boolean remplace = false;
		final List<Content> list = element.getContent();

		for (Iterator<Content> i = list.iterator(); i.hasNext();) {
			Content content = i.next();

			if (content instanceof Element) {
				if (replaceVariables((Element) content, variables))
					remplace = true;

				continue;
			}

			if (content instanceof Text) {
				Text text = (Text) content;
				String tag1 = text.getText();
				String tag2 = tag1;

				// The scan resumes after the value just inserted, so a value that itself
				// contains "(#name#)" is not expanded again. Example: "Hi (#a#)!" with a = "Bob"
				// becomes "Hi Bob!", and a variable with a null string value becomes "?".
				for (int posTag1 = 0; posTag1 < tag2.length();) {
					int pos1 = tag2.indexOf("(#", posTag1);
					if (pos1 < 0)
						break;

					int pos2 = tag2.indexOf("#)", pos1 + 2);
					if (pos2 < 0)
						break;

					String var = tag2.substring(pos1 + 2, pos2);
					Object value = variables.get(var);

					String newString = Expression.toString(value);
					if (newString == null)
						newString = "?";

					tag2 = tag2.substring(0, pos1) + newString
							+ tag2.substring(pos2 + 2);
					posTag1 = pos1 + newString.length();
				}

				// Reference comparison is enough here: tag2 is only reassigned when a substitution
				// happened, so the text node is written only when it really changed.
				if (tag2 != tag1) {
					text.setText(tag2);
					remplace = true;
				}
			}
		}

		return remplace;
	}

	/**
	 * Merge XML element which list entry.
	 * 
	 * @param element1
	 *            first element
	 * @param element2
	 *            supplementary element
	 * @param tag
	 *            variable list tag
	 * @param attribute
	 *            unique identification attribute
	 * 
	 * @return first entry
	 */
	@SuppressWarnings("unchecked")
	public static Element add(Element element1, Element element2, String tag,
			String attribute) {
		if (element1 == null || !element1.getName().equals(tag))
			throw new IllegalArgumentException(tag + " expected");

		if (element2 == null || !element2.getName().equals(tag))
			throw new IllegalArgumentException(tag + " expected");

		final String idOfFirst = element1.getAttributeValue(attribute);
		final String idofSecond = element2.getAttributeValue(attribute);
		if (!idOfFirst.equals(idofSecond))
			throw new IllegalArgumentException(attribute + " does not match");

		// Child entries of element2 with the same id as an entry of element1 are merged
		// recursively; all others are appended as clones, so element2 is left unchanged.
		for (Element element3 : (List<Element>) element2.getChildren(tag)) {
			Element element4 = null;
			final String idOfThird = element3.getAttributeValue(attribute);

			// A child without the id attribute never matches and is always appended.
			if (idOfThird != null) {
				for (Iterator<Element> i = element1.getChildren(tag)
						.iterator(); element4 == null && i.hasNext();) {
					Element e = i.next();
					if (idOfThird.equals(e.getAttributeValue(attribute)))
						element4 = e;
				}
			}

			if (element4 != null)
				add(element4, element3, tag, attribute);
			else
				element1.addContent((Element) element3.clone());
		}

		return element1;
	}

	/**
	 * Find an element based on an attribute.
	 * 
	 * @param element
	 *            start point
	 * @param attributeName
	 *            name of the attribute
	 * @param value
	 *            attribute value
	 * 
	 * @return XML element
	 */
	@SuppressWarnings("unchecked")
	public static Element findFromAttribute(Element element,
			String attributeName, String value) {
		if (StringHelper.equals(value, element.getAttributeValue(attributeName)))
			return element;

		Element node = null;

		// Pre-order search: the element itself is tested first, then each child subtree, and the
		// first match ends the search.
		for (Iterator<Element> i = element.getChildren().iterator(); i
				.hasNext()
				&& node == null;) {
			Element child = i.next();

			node = findFromAttribute(child, attributeName, value);
		}

		return node;
	}

	/**
	 * Move the content of an element to another one.
	 * <p>
	 * The attributes are not copied.
	 * 
	 * @param src
	 *            source element
	 * @param dest
	 *            destination element
	 */
	public static void moveContent(Element src, Element dest) {
		JDomHelper.moveContent(src, dest, false);
	}

	/**
	 * Move the content of an element to another one.
	 * 
	 * @param src
	 *            source element
	 * @param dest
	 *            destination element
	 * @param withAttribute
	 *            true to copy the attributes as well
	 */
	@SuppressWarnings("unchecked")
	public static void moveContent(Element src, Element dest,
			boolean withAttribute) {
		if (src == dest)
			throw new IllegalArgumentException("src==dest");

		if (withAttribute) {
			for (Namespace namespace : (List<Namespace>) src
					.getAdditionalNamespaces()) {
				dest.addNamespaceDeclaration(namespace);
			}

			for (Iterator<Attribute> i = src.getAttributes().iterator(); i
					.hasNext();) {
				Attribute attribute = i.next();

				// Each attribute is detached before it is moved, for the same single-parent
				// reason. xmlns declarations are copied and stay on src.
				i.remove();
				dest.setAttribute(attribute);
			}
		}

		for (Iterator<Content> i = src.getContent().iterator(); i.hasNext();) {
			Content content = i.next();

			// Content is removed from src before it is added to dest, because JDOM content may
			// have only one parent. Other content kinds are removed and discarded.
			i.remove();
			if (content instanceof Element || content instanceof Text
					|| content instanceof Comment)
				dest.addContent(content);
		}
	}

	/**
	 * Move the content of an element to another one.
	 * <p>
	 * The attributes are not copied.
	 * 
	 * @param src
	 *            source element
	 * @param dest
	 *            destination element
	 * @param index
	 *            position to copy in the destination
	 */
	@SuppressWarnings("unchecked")
	public static void moveContent(Element src, Element dest, int index) {
		if (src == dest)
			throw new IllegalArgumentException("src==dest");

		for (Iterator<Content> i = src.getContent().iterator(); i.hasNext();) {
			Content content = i.next();

			// Incrementing index keeps the moved content in its original order at the insertion
			// point.
			i.remove();
			if (content instanceof Element || content instanceof Text
					|| content instanceof Comment)
				dest.getContent().add(index++, content);
		}
	}

	/**
	 * Get XPath. The XPath is compiled and the result store in cache for future
	 * evaluations.
	 * 
	 * @param path
	 *            XPath
	 * 
	 * @return XPath
	 * 
	 * @throws JaxenException
	 *             XPath is invalid
	 */
	public static JDOMXPath getXPath(String path) throws JaxenException {
		JDOMXPath xpath;

		LOCK_XPATH.readLock().lock();
		try {
			xpath = XPATHS.get(path);
		} finally {
			LOCK_XPATH.readLock().unlock();
		}
		if (xpath == null) {
			xpath = new ExtendedJDOMXPath(path);

			// If another thread holds the write lock, the compiled XPath is returned without being
			// cached instead of blocking; the next call for the same path simply compiles it
			// again.
			if (LOCK_XPATH.writeLock().tryLock()) {
				try {
					XPATHS.put(path, xpath);
				} finally {
					LOCK_XPATH.writeLock().unlock();
				}
			}
		}

		return xpath;
	}

	/**
	 * Evaluate a XPath on a document.
	 * <p>
	 * The XPath is compiled and the result store in cache for future
	 * evaluations.
	 * 
	 * @param context
	 *            context
	 * @param path
	 *            XPath
	 * 
	 * @return result: concatenation of strings (space separator)
	 * 
	 * @throws JaxenException
	 *             XPath is invalid
	 */
	public static String evaluateXPath(String path, Object context) throws JaxenException {
		return evaluate(getXPath(path), context);
	}

	public static String toString(Object o) {
		if (o == null)
			return null;

		// For an element, only its direct text is returned, not that of its descendants.
		if (o instanceof Element)
			return ((Element) o).getText();

		if (o instanceof Attribute)
			return ((Attribute) o).getValue();

		if (o instanceof Text)
			return ((Text) o).getText();

		return o.toString();
	}

	/**
	 * Evaluate the XPath and return the result.
	 * 
	 * @param xpath
	 *            X path already compiled
	 * @param context
	 *            where to find elements
	 * 
	 * @return result
	 * @throws JaxenException
	 */
	public static String evaluate(JDOMXPath xpath, Object context)
			throws JaxenException {
		StringBuffer buffer = new StringBuffer();

		// Each selected node is trimmed, empty results are skipped, and the rest are joined by one
		// space. Example: " a ", "" and "b" give "a b".
		for (Object o : xpath.selectNodes(context)) {
			String text = toString(o);
			if (text != null) {
				text = text.trim();

				if (text.length() > 0) {
					if (buffer.length() > 0)
						buffer.append(' ');
					buffer.append(text);
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * Add all attributes to XML element.
	 * 
	 * @param element
	 *            target element.
	 * @param attributes
	 *            source attributes
	 */
	public static void addAttributes(Element element, Attributes attributes) {
		if (attributes == null)
			return;

		final int length = attributes.getLength();

		// The SAX local name is used and the namespace dropped, so attributes with the same local
		// name overwrite each other.
		for (int i = 0; i < length; ++i) {
			element.setAttribute(attributes.getLocalName(i), attributes
					.getValue(i));
		}
	}

	/**
	 * Remove all TEXT with only spaces, apply trim on non-empty text and
	 * concatenate the text inside an element
	 * 
	 * @param document
	 *            XML document
	 * 
	 * @return initial XML tree
	 */
	public static Document clean(Document document) {
		clean(document.getRootElement());

		return document;
	}

	/**
	 * Remove all TEXT with only spaces, apply trim on non-empty text and
	 * concatenate the text inside an element
	 * 
	 * @param element
	 *            XML element
	 * 
	 * @return initial XML tree
	 */
	public static Element clean(Element element) {
		return clean(element, false);
	}

	@SuppressWarnings("unchecked")
	private static Element clean(Element element, boolean preserveSpace) {
		// fix ATomsNamespace

		final Namespace namespace = element.getNamespace();
		// An "atoms" prefix bound to any other URI is rebound to ATomsNamespaceHelper.NAMESPACE.
		// This is done on the element, its attributes and its xmlns declarations.
		if (namespace.getPrefix().equals("atoms")
				&& !namespace.getURI()
						.equals("http://www.xmlns.example/atoms"))
			element.setNamespace(ATomsNamespaceHelper.NAMESPACE);

		Namespace find = null;

		for (Namespace ns : (List<Namespace>) element
				.getAdditionalNamespaces()) {
			if (ns.getPrefix().equals("atoms")
					&& !ns.getURI().equals("http://www.xmlns.example/atoms")) {
				find = ns;
				break;
			}
		}

		boolean change = false;

		// Only the first such declaration is removed and then replaced by the declaration of
		// ATomsNamespaceHelper.NAMESPACE.
		if (find != null) {
			element.removeNamespaceDeclaration(find);
			change = true;
		}

		for (Attribute attribute : (List<Attribute>) element
				.getAttributes()) {
			Namespace ns = attribute.getNamespace();
			if (ns.getPrefix().equals("atoms")
					&& !ns.getURI().equals("http://www.xmlns.example/atoms"))
				attribute.setNamespace(ATomsNamespaceHelper.NAMESPACE);
		}

		if (change)
			element.addNamespaceDeclaration(ATomsNamespaceHelper.NAMESPACE);

		// manage xml:space

		String spaceMode = element.getAttributeValue("space",
				Namespace.XML_NAMESPACE);
		// An explicit xml:space wins. Only without one do xsl:text and unqualified pre or script
		// elements turn preserve mode on. The mode is passed down to all descendants.
		if (spaceMode != null) {
			if ("preserve".equals(spaceMode))
				preserveSpace = true;
			else if ("default".equals(spaceMode))
				preserveSpace = false;
		} else if (isPreserveElement(element)) {
			preserveSpace = true;
		}

		List<Content> list = element.getContent();

		if (list.isEmpty())
			return element;

		Text previousText = null;

		// The space test uses only this element's own text. When that text is all whitespace and
		// space is not preserved, every text child is removed. Example: "<a> <b/> </a>" becomes
		// "<a><b/></a>".
		if (preserveSpace
				|| StringHelper.normalizeSpaces(element.getText()).trim()
						.length() > 0) {
			// there's enough text to keep it

			for (Iterator<Content> i2 = list.iterator(); i2.hasNext();) {
				Content content = i2.next();

				if (content instanceof Text) {
					Text text = (Text) content;
					String nText = text.getText();

					if (nText.length() > 0) {
						// Adjacent text nodes are merged into the first one, and the others are
						// removed through the iterator. Elements and comments end a run of text.
						if (previousText == null) {
							if (!preserveSpace)
								nText = StringHelper.normalizeSpaces(nText.replace('\u2019', '\''));
							text.setText(nText);
							previousText = text;
						} else {
							if (preserveSpace)
								nText = previousText.getText() + nText;
							else
								nText = previousText.getText()
										+ nText.replace('\u2019', '\'');

							if (!preserveSpace)
								nText = StringHelper.normalizeSpaces(nText);
							previousText.setText(nText);
							i2.remove();
						}
					} else {
						i2.remove();
					}
				} else if (content instanceof Element) {
					clean((Element) content, preserveSpace);
					previousText = null;
				} else if (content instanceof Comment) {
					previousText = null;
				} else {
					// Content other than text, elements and comments (processing instructions,
					// entity references) is removed.
					i2.remove();
					previousText = null;
				}
			}
		} else {
			// remove all texts
			for (Iterator<Content> i2 = list.iterator(); i2.hasNext();) {
				Content content = i2.next();

				if (content instanceof Text) {
					i2.remove();
				} else if (content instanceof Element) {
					clean((Element) content, preserveSpace);
				} else if (!(content instanceof Comment)) {
					i2.remove();
				}
			}
		}

		return element;
	}

	private static boolean isPreserveElement(Element element) {
		final String name = element.getName();

		final String namespaceURI = element.getNamespaceURI();

		if (XSLT_NAMESPACE_URI.equals(namespaceURI))
			return "text".equals(name);

		if ("".equals(namespaceURI)) // do nothing within the script or pre tag
			return "pre".equals(name) || "script".equals(name);

		return false;
	}

	/**
	 * Convert string to a valid XML identifier
	 * <p>
	 * The rules on the supplied string are :
	 * <ul>
	 * <li>lowercase letters are allowed,
	 * <li>uppercase letters are converted to lowercase,
	 * <li>letters with accent (< 256) are converted just as their normal letter
	 * counterpart,
	 * <li>other letters are converted to an underscore ("_"),
	 * <li>the first letter must be underscore or letter,
	 * <li>other letter can be digits,
	 * <li>one or more underscores are replaced by a single one,
	 * <li>an underscore at the end is removed.
	 * </ul>
	 * 
	 * @param text
	 *            string to convert, can be null
	 * 
	 * @return XML valid identifier
	 */
	public static String toValidIdentifier(final String text) {
		if (text == null)
			return "_";

		final int length = text.length();
		if (length == 0)
			return "_";

		final StringBuilder stringBuilder = new StringBuilder(length);
		// Starting as true keeps a leading underscore or a leading invalid character from
		// producing "_". Example: "a  b!" gives "a_b", "_x" gives "x", and "!!" gives "_".
		boolean underscoreWasProduced = true;

		for (int i = 0; i < length; ++i) {
			final char character = StringHelper.toLowerCaseNoAccent(text
					.charAt(i));

			// A digit is kept only after a first output character; a leading digit is dropped.
			if (character == '_' || Character.isLetter(character) || stringBuilder.length() > 0
					&& Character.isLetterOrDigit(character)) {
				// character is alphanumeric with underscore
				if (character == '_') {
					// character is underscore
					if (!underscoreWasProduced) { // skip if previous char is
						// also an underscore
						stringBuilder.append(character);
						underscoreWasProduced = true;
					}
				} else {
					// character is other alphanumeric
					stringBuilder.append(character);
					underscoreWasProduced = false;
				}
			} else {
				// character is not alphanumeric with underscore
				if (!underscoreWasProduced) {
					stringBuilder.append('_');
					underscoreWasProduced = true;
				}
			}
		}

		// If nothing valid remained, the result is "_"; otherwise a trailing underscore is
		// removed.
		if (stringBuilder.length() == 0) {
			stringBuilder.append('_');
		} else if (underscoreWasProduced && stringBuilder.length() > 1) {
			// last char is underscore, skip it
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		}

		return stringBuilder.toString();
	}

	/**
	 * Check if a string a valid XML identifier
	 * 
	 * @param identifier
	 *            string to check, can be null
	 * 
	 * @return true if the string only has letters, numbers, undescore and
	 *         minus, and the first character must be a letter or _.
	 */
	public static boolean isValidIdentifier(final String identifier) {
		if (identifier == null)
			return false;

		final int length = identifier.length();

		if (length < 1)
			return false;

		char character = identifier.charAt(0);
		if (character != '_' && !Character.isLetter(character))
			return false;

		for (int index = 1; index < length; ++index) {
			character = identifier.charAt(index);

			// Unlike toValidIdentifier, a minus sign is accepted after the first character.
			if (character != '_' && character != '-'
					&& !Character.isLetterOrDigit(character))
				return false;
		}

		return true;
	}

	/**
	 * Set date (ATomsNameSpace)
	 * 
	 * @param element
	 *            XML element
	 * @param format
	 *            date format
	 * @param date
	 *            date to set
	 */
	public static Element setDate(Element element, DateFormat format, Date date) {
		// "ms" holds the date as milliseconds since the epoch beside the formatted text. A null
		// date clears both.
		if (date != null)
			element.setAttribute("ms", String.valueOf(date.getTime())).setText(
					format.format(date));
		else
			element.setText("").removeAttribute("ms");
		return element;
	}

	/**
	 * Set attribute value or remove attribute if the value is null.
	 * 
	 * @param element
	 *            XML element
	 * @param name
	 *            attribute name
	 * @param value
	 *            value, can be null
	 */
	public static Element setAttribute(Element element, String name, String value) {
		if (value == null)
			element.removeAttribute(name);
		else
			element.setAttribute(name, value);

		return element;
	}

	/**
	 * Set attribute value or remove attribute if the value is null.
	 * 
	 * @param element
	 *            XML element
	 * @param name
	 *            attribute name
	 * @param namespace
	 *            namespace
	 * @param value
	 *            value, can be null
	 */
	public static Element setAttribute(Element element, String name, Namespace namespace, String value) {
		if (value == null)
			element.removeAttribute(name, namespace);
		else
			element.setAttribute(name, value, namespace);

		return element;
	}
	
	/**
	 * Parse an int from an attribute, use default value if attribute doesn't exist or can't be parsed.
	 * 
	 * @param element XML element
	 * @param name attribute name
	 * @param def default value
	 * 
	 * @return value found of default
	 */
	public static int parseIntAttribute(Element element, String name, int def) {
		String s = element.getAttributeValue(name);
		
		return StringHelper.parseInt(s, def);
	}

	/**
	 * Get a child with an attribute.
	 * 
	 * @param element
	 *            parent element
	 * @param childName
	 *            name of child element
	 * @param attributeName
	 *            name of the attribute used to identify the element
	 * @param value
	 *            value of attribute to search for
	 * 
	 * @return null if the parent element doesn't have a child with the
	 *         requested attribute
	 */
	@SuppressWarnings("unchecked")
	public static Element getChildWithAttribute(Element element,
			String childName,
			String attributeName,
			String value) {
		if (element == null)
			return null;

		for (Element child : (List<Element>) element.getChildren(childName)) {
			if (StringHelper.equals(value, child.getAttributeValue(attributeName)))
				return child;
		}

		return null;
	}

	/**
	 * Get attribute for a children.
	 * 
	 * @param element
	 *            parent element
	 * @param childName
	 *            name of child element
	 * @param attributeName
	 *            name of the attribute to read
	 * 
	 * @return null if the parent element doesn't have a child with the
	 *         requested attribute
	 */
	public static String getChildAttribute(Element element, String childName,
			String attributeName) {
		Element child = element.getChild(childName);
		if (child == null)
			return null;

		return child.getAttributeValue(attributeName);
	}

	/**
	 * Get children based on a path.
	 * 
	 * @param element
	 *            parent element
	 * @param childs
	 *            child names, "long-forrest" = ["long","forrest"]
	 * 
	 * @return null if the path doesn't exist
	 */
	public static Element getChild(Element element, String[] childs) {
		return getChild(element, childs, false);
	}

	/**
	 * Get children based on a path.
	 * 
	 * @param element
	 *            parent element
	 * @param childs
	 *            child names, "long-forrest" = ["long","forrest"]
	 * @param create
	 *            create the child element if it doesn't exist
	 * 
	 * @return null if the path doesn't exist
	 * @exception NullPointerException
	 *                base element is null
	 */
	public static Element getChild(Element element, String[] childs,
			boolean create) {
		if (element == null)
			throw new NullPointerException("base element cannot be null");

		// An empty path returns the element itself. getChild by name only finds children without a
		// namespace.
		for (int i = 0; i < childs.length; ++i) {
			Element child = element.getChild(childs[i]);

			if (child == null) {
				if (!create)
					return null;

				// Missing levels are created without a namespace and appended after existing
				// content.
				element.addContent(child = new Element(childs[i]));
			}

			element = child;
		}

		return element;
	}

	/**
	 * Get child element text.
	 * 
	 * @param element
	 *            parent element
	 * @param childName
	 *            name of child element
	 * 
	 * @return null if the parent element doesn't have this child
	 */
	public static String getChildText(Element element, String childName) {
		return element.getChildText(childName);
	}

	/**
	 * Get sub element text, for a simplex path (no attribute).
	 * 
	 * @param element
	 *            parent element
	 * @param childs
	 *            child names, "long-forrest" = ["long","forrest"]
	 * 
	 * @return null if the path doesn't exist
	 */
	public static String getChildText(Element element, String[] childs) {
		Element e = getChild(element, childs, false);
		if (e != null)
			return e.getText();
		else
			return null;
	}

	/**
	 * Get sub element attribute, for a simplex path (no attribute).
	 * 
	 * @param element
	 *            parent element
	 * @param childs
	 *            child names, "long-forrest" = ["long","forrest"]
	 * 
	 * @return null if the path doesn't exist
	 */
	public static String getChildAttribute(Element element, String[] childs,
			String attributeName) {
		Element e = getChild(element, childs, false);

		if (e != null)
			return e.getAttributeValue(attributeName);
		else
			return null;
	}

	/**
	 * Print an XML element with System.out (for debug).
	 * 
	 * @param label
	 *            label
	 * @param o
	 *            XML element
	 */
	public static void print(String label, Object o) {
		print(label, o, System.out);
	}

	/**
	 * Print an XML element with System.out and do a carriage return (for
	 * debug).
	 * 
	 * @param label
	 *            label
	 * @param o
	 *            XML element
	 */
	public static void println(String label, Object o) {
		print(label, o, System.out);
		System.out.println();
	}

	public static void print(String label, Object o, PrintStream out) {
		try {
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat()
					.setEncoding("ISO-8859-1"));

			// Reflection picks the XMLOutputter.output overload for the runtime type of o
			// (Document, Element, ...). Any failure, including a null o or a type with no
			// overload, falls back to printing o with toString().
			Method method = outputter.getClass().getMethod("output",
					o.getClass(), OutputStream.class);

			out.println(label + ":");

			method.invoke(outputter, o, out);
		} catch (Exception e) {
			out.println(label + ": " + o);
		}
	}

	public static Element findDescendantWithAttribute(Element element,
			String attributeName, String value) {
		return findDescendantWithAttribute(element, null, attributeName, value);
	}

	@SuppressWarnings("unchecked")
	public static Element findDescendantWithAttribute(Element element,
			String name, String attributeName, String value) {
		if (name == null || name.equals(element.getName())) {
			// With a null value, the first element that passes the name filter is returned
			// whatever its attributes.
			if (value == null)
				return element;

			if (StringHelper.equals(value, element.getAttributeValue(attributeName)))
				return element;
		}

		for (Iterator<Element> i = element.getChildren().iterator(); i
				.hasNext();) {
			Element child = i.next();

			// The recursive call uses the overload without a name, so the name filter applies only
			// to the starting element; descendants match on the attribute alone.
			Element found = findDescendantWithAttribute(child, attributeName,
					value);

			if (found != null)
				return found;
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public static Element findSonWithAttribute(Element element,
			String attributeName, String value) {
		if (element == null)
			return null;

		for (Element child : (List<Element>) element.getChildren()) {
			if (StringHelper.equals(value, child.getAttributeValue(attributeName)))
				return child;
		}

		return null;
	}

	public static VariableSet getVariable(Document document) {
		return getVariable(document.getRootElement());
	}

	public static VariableSet getVariable(final Element element) {
		return new VariableSetWithDocument() {
			
			@Override
			public Object get(String xpath) {
				try {
					// A path wrapped as "[:path]" is unwrapped. Evaluation errors are printed and
					// give null.
					if (xpath.startsWith("[:")
							&& xpath.endsWith("]"))
						xpath = xpath.substring(2, xpath.length() - 1);

					return JDomHelper.evaluateXPath(xpath, element);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			public Document getDocument() throws Exception {
				return element.getDocument();
			}

			@Override
			public Element getRelativeElement() throws Exception {
				return element;
			}

			@Override
			public Object function(String name, Object[] args) {
				return VariableMap.defaultFunction(name, args);
			}
		};
	}

	public static void save(Document doc, File file) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));

		// The stream is closed even when output fails.
		try {
			XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());

			xmlOut.output(doc, out);
		} finally {
			out.close();
		}
	}

	public static long getLongHashCode(MapObjectLong map, Object object) {
		return getLongHashCode(map, object, false);
	}

	@SuppressWarnings("unchecked")
	private static long getLongHashCode(MapObjectLong map, Object object,
			boolean preserveSpecific) {
		if (object instanceof Element) {
			Element element = (Element) object;

			// The element's own name and namespace URI seed the hash. Namespace declarations and
			// attributes are XORed in below.
			long n = -StringHelper.longHashCode(element.getQualifiedName())
					+ 67867967L * StringHelper.longHashCode(element.getNamespaceURI());

			for (Namespace ns : (List<Namespace>) element
					.getAdditionalNamespaces()) {
				n ^= 256203161L * (StringHelper.longHashCode("xmlns:" + ns.getPrefix())
						+ 3203431780337L * StringHelper.longHashCode(ns.getURI()));
			}
			for (Attribute attribute : (List<Attribute>) element
					.getAttributes()) {
				n ^= 256203161L * (StringHelper.longHashCode(attribute.getQualifiedName())
						+ 3203431780337L * StringHelper.longHashCode(attribute.getValue()));

				// xml:space is read while hashing attributes, so it switches whitespace handling
				// for this element's content and is passed on to its descendants.
				if (Namespace.XML_NAMESPACE.equals(attribute.getNamespace())
						&& "space".equals(attribute.getName())) {
					if ("preserve".equals(attribute.getValue()))
						preserveSpecific = true;
					else if ("default".equals(attribute.getValue()))
						preserveSpecific = false;
				}
			}
			// Children are folded with multiply-then-XOR, (n * 236887691L) ^ l, so child order
			// changes the hash. Namespaces and attributes above use plain XOR, so their order does
			// not. Long overflow wraps silently.
			for (Content content : (List<Content>) element.getContent()) {
				long l = getLongHashCode(map, content, preserveSpecific);
				// Content kinds that hash to 0 (anything that is not an Element, Text, Comment or
				// Document) are skipped, so they never change the parent's hash.
				if (l != 0)
					n = n * 236887691L ^ l;
			}

			// When a map is given, every element in the subtree is recorded with its own hash,
			// children before parents.
			if (map != null)
				map.put(element, n);

			return n;
		} else if (object instanceof Text) {
			// Without xml:space="preserve", text is hashed after space normalisation, so texts
			// that differ only in whitespace hash alike.
			if (preserveSpecific)
				return StringHelper.longHashCode(((Text) object).getText());

			return StringHelper
					.longHashCode(StringHelper.normalizeSpaces(((Text) object)
							.getText()));
		} else if (object instanceof Comment) {
			return StringHelper.longHashCode(((Comment) object).getText());
		} else if (object instanceof Document) {
			return getLongHashCode(map, ((Document) object).getRootElement(),
					preserveSpecific);
		}

		return 0;
	}

	public static long getLongHashCode(Object xml) {
		return getLongHashCode(null, xml);
	}

	public static String selectSingleString(JDOMXPath xpath, Object context)
			throws JaxenException {
		Object object = xpath.selectSingleNode(context);

		if (object == null)
			return null;

		// Text and element values are trimmed; attribute values are returned as they are.
		if (object instanceof Text) {
			return ((Text) object).getTextTrim();
		} else if (object instanceof Attribute) {
			return ((Attribute) object).getValue();
		} else if (object instanceof Element) {
			return ((Element) object).getTextTrim();
		} else {
			return object.toString();
		}
	}

	public static String replaceXPath(String string, Document document) {
		StringBuilder stringBuilder = new StringBuilder(string.length() + 32);
		int offset = 0;

		for (;;) {
			// Each "{xpath}" is replaced by findXPath; the path ends at the first '}' after the
			// '{'. Example: "id={/a/@id}." with id="7" gives "id=7.".
			int start = string.indexOf('{', offset);
			if (start < 0)
				break;

			int end = string.indexOf('}', start);
			// Parsing stops at a '{' with no closing '}'; the rest of the string is copied
			// unchanged.
			if (end < 0)
				break;

			stringBuilder.append(string.substring(offset, start));
			String xpath = string.substring(start + 1, end);
			stringBuilder.append(findXPath(xpath, document));

			offset = end + 1;
		}

		// With no placeholder at all, the original string instance is returned.
		if (offset != 0) {
			stringBuilder.append(string.substring(offset));
			string = stringBuilder.toString();
		}

		return string;

	}

	public static String findXPath(String xpath, Document document) {
		try {
			// An "xml:" prefix returns the matched element serialised as XML. Any other path
			// returns its text value.
			if (xpath.startsWith("xml:")) {
				xpath = xpath.substring(4);

				Object node = JDomHelper.getXPath(xpath).selectSingleNode(document);

				if (!(node instanceof Element))
					return "not an element";

				Element element = (Element) node;

				return new XMLOutputter().outputString(element);
			} else {
				return JDomHelper.evaluateXPath(xpath, document);
			}
		} catch (RuntimeException re) {
			// Runtime exceptions propagate. Checked ones, such as an invalid XPath, become the
			// text "path: exception", where the path is without any "xml:" prefix.
			throw re;
		} catch (Exception e) {
			return xpath + ": " + e.toString();
		}
	}

	public static void hidePassword(Document document) {
		hidePassword(document.getRootElement());
	}

	@SuppressWarnings("unchecked")
	public static void hidePassword(Element element) {
		// setText replaces all content, so nothing nested under a password element is kept or
		// visited. Elements are matched by name in any namespace.
		if (element.getName().equals("password"))
			element.setText("******");

		for (Element e : (List<Element>) element.getChildren()) {
			hidePassword(e);
		}
	}

	public static void replace(Document document, VariableSet variableSet) {
		replace(document.getRootElement(), variableSet);
	}

	@SuppressWarnings("unchecked")
	public static void replace(Element element, VariableSet variableSet) {
		for (Iterator<Attribute> i = element.getAttributes().iterator(); i
				.hasNext();) {
			Attribute attribute = i.next();

			String value = attribute.getValue();

			value = StringHelper.replace(value, variableSet);
			// A null replacement removes the attribute or the text node instead of leaving an
			// empty value.
			if (value == null)
				i.remove();
			else
				attribute.setValue(value);
		}

		for (Iterator<Content> i = element.getContent().iterator(); i
				.hasNext();) {
			Content content = i.next();

			if (content instanceof Element) {
				replace((Element) content, variableSet);
			} else if (content instanceof Text) {
				Text text = (Text) content;
				String string = text.getText();

				string = StringHelper.replace(string, variableSet);
				if (string == null)
					i.remove();
				else
					text.setText(string);
			}
		}
	}

	/**
	 * Get format to edit XML document: {@link Format#getRawFormat()} and set
	 * {@link Format#setExpandEmptyElements(boolean)},
	 * {@link Format#setIndent(String)} to 1 space,
	 * {@link Format#setLineSeparator(String)} to "\r\n" (MS Windows) and
	 * {@link Format#setOmitDeclaration(boolean)}.
	 */
	public static Format getEditFormat() {
		Format format = Format.getRawFormat();
		format.setExpandEmptyElements(true);
		format.setIndent(" ");
		format.setLineSeparator(StringHelper.CRLF);
		format.setOmitDeclaration(true);

		return format;
	}

	public static String clean(String string) {
		if (string == null)
			return string;

		int length = string.length();

		if (length == 0)
			return string;

		StringBuilder stringBuilder = new StringBuilder(length);

		for (int i = 0; i < length; ++i) {
			int c1 = string.charAt(i);

			// A high surrogate is combined with the following low surrogate into one code point
			// before checking it. Example: 0xD83D 0xDC00 gives ((0xD83D - 0xD800) * 1024) +
			// (0xDC00 - 0xDC00) + 0x10000 = 0x1F400.
			if (c1 >= 0xD800 && c1 <= 0xDBFF) { // unicode definition of
				// surrogates

				if (++i >= length)
					break;

				int c2 = string.charAt(i);

				if (c2 >= 0xDC00 && c2 <= 0xDFFF) {
					// surrogate pair
					c1 = ((c1 - 0xD800) * 1024) + (c2 - 0xDC00) + 0x10000;
				} else {
					--i;
				}
			}
			// Code points that XML does not allow are dropped rather than replaced.
			if (Verifier.isXMLCharacter(c1))
				stringBuilder.appendCodePoint(c1);
		}

		String result = stringBuilder.toString();

		// The original instance is returned when nothing was dropped, so callers can compare by
		// reference.
		if (result.equals(string))
			return string;

		return result;
	}

	public static boolean hasMore(Element element1, Element element2) {
		return hasMore(element1, element2, false);
	}

	@SuppressWarnings("unchecked")
	public static boolean hasMore(Element element1, Element element2,
			boolean preserveSpace) {
		if (element1 == element2)
			return false;

		if (element2 == null)
			return true;

		if (!element1.getName().equals(element2.getName())
				|| !element1.getNamespace().equals(element2.getNamespace()))
			return true;

		// Collects element2's attribute namespaces and xmlns declarations. element1's declarations
		// need only appear among them.
		Set<Namespace> namespaces = new HashSet<Namespace>();

		// compare attributes
		List<Attribute> attributes1 = element1.getAttributes();
		if (!attributes1.isEmpty()) {
			List<Attribute> attributes2 = element2.getAttributes();

			if (attributes2.isEmpty())
				return true;

			final Attribute attributesOf2[] = attributes2
					.toArray(new Attribute[attributes2.size()]);

			for (int i = 0; i < attributesOf2.length; ++i) {
				namespaces.add(attributesOf2[i].getNamespace());
			}

			// Each attribute of element1 must equal some attribute of element2; extra attributes
			// on element2 do not count.
			For_All: for (int i2 = attributes1.size() - 1; i2 >= 0; --i2) {
				Attribute attribute1 = attributes1.get(i2);

				for (int i3 = 0; i3 < attributesOf2.length; ++i3) {
					if (equals(attribute1, attributesOf2[i3]))
						continue For_All;
				}

				return true; // not found
			}
		}

		// compare xmlns declaration
		List<Namespace> nss1 = element1.getAdditionalNamespaces();
		if (!nss1.isEmpty()) {
			namespaces.addAll(element2.getAdditionalNamespaces());

			if (namespaces.isEmpty())
				return true;

			for (int i3 = nss1.size() - 1; i3 >= 0; --i3) {
				if (!namespaces.contains(nss1.get(i3)))
					return true;
			}

		}

		// xml:space
		final String spaceMode = element1.getAttributeValue("space",
				Namespace.XML_NAMESPACE);
		if ("preserve".equals(spaceMode))
			preserveSpace = true;
		else if ("default".equals(spaceMode))
			preserveSpace = false;

		// compare content
		List<? extends Content> list1 = element1.getContent(FILTER_ELEMENT_AND_COMMENT);

		List<? extends Content> list2 = element2.getContent(FILTER_ELEMENT_AND_COMMENT);

		final int size = list1.size();

		// A different number of element and comment children decides at once: more on element1
		// gives true, fewer gives false.
		if (size != list2.size())
			return size > list2.size();

		for (int i = 0; i < size; ++i) {
			final Content content1 = list1.get(i);
			final Content content2 = list2.get(i);

			if (content1 instanceof Element) {
				if (!(content2 instanceof Element))
					return true;

				if (hasMore((Element) content1, (Element) content2,
						preserveSpace))
					return true;
			} else if (content1 instanceof Comment) {
				if (!(content2 instanceof Comment))
					return true;

				if (!StringHelper.equals(((Comment) content1).getText(),
						((Comment) content2).getText()))
					return true;
			} else {
				return true;
			}

			if (!equals(content1, content2, preserveSpace))
				return false;
		}

		String value1;
		String value2;

		if (preserveSpace) {
			value1 = element1.getText();
			value2 = element2.getText();
		} else {
			value1 = element1.getTextNormalize();
			value2 = element2.getTextNormalize();
		}

		return !value1.equals(value2);
	}

	/**
	 * Remove namespaces.
	 * 
	 * @param element
	 *            element
	 * 
	 * @return modified element
	 */
	@SuppressWarnings("unchecked")
	public static Element removeNameSpaces(Element element) {
		element.setNamespace(Namespace.NO_NAMESPACE);

		for (Attribute a : (List<Attribute>) element.getAttributes())
			a.setNamespace(Namespace.NO_NAMESPACE);

		for (Element e : (List<Element>) element.getChildren())
			removeNameSpaces(e);

		// Declarations are removed from the end backwards, because each removal shrinks the list
		// being read.
		final List<Namespace> nss = element.getAdditionalNamespaces();
		if (nss != null && !nss.isEmpty())
			for (int i = nss.size() - 1; i >= 0; --i)
				element.removeNamespaceDeclaration(nss.get(i));

		return element;
	}

	/**
	 * Remove all atom name space.
	 * 
	 * @param element
	 *            element to edit
	 */
	@SuppressWarnings("unchecked")
	public static void removeATomsNamespace(Element element) {
		for (Iterator<Attribute> i = element.getAttributes().iterator(); i.hasNext();) {
			Attribute a = i.next();
			if (ATomsNamespaceHelper.NAMESPACE.equals(a.getNamespace()))
				i.remove();
		}

		for (Iterator<Element> i = element.getChildren().iterator(); i.hasNext();) {
			Element e = i.next();

			// An element in ATomsNamespaceHelper.NAMESPACE is removed together with its whole
			// subtree.
			if (ATomsNamespaceHelper.NAMESPACE.equals(e.getNamespace()))
				i.remove();
			else
				removeATomsNamespace(e);
		}

		element.removeNamespaceDeclaration(ATomsNamespaceHelper.NAMESPACE);
	}

	/**
	 * Translate a document.
	 * 
	 * @param document
	 *            document to translate
	 * @param locale
	 *            locale
	 * 
	 * @return true if the document changed
	 * 
	 * @see #translate(Element, Locale)
	 * @see #translate(Element, String)
	 */
	public static boolean translate(Document document, Locale locale) {
		return translate(document.getRootElement(), locale);
	}

	/**
	 * Translate an element.
	 * <p>
	 * An element is translated if it has an attribute atoms:translate="true".
	 * It is replaced by its child with the same name whose xml:lang matches
	 * the locale, or else by its child without xml:lang.
	 * 
	 * @param element
	 *            element to translate
	 * @param locale
	 *            locale
	 * 
	 * @return true if the document changed.
	 * 
	 * @see #translate(Element, String)
	 */
	public static boolean translate(Element element, Locale locale) {
		return translate(element, locale == null ? null : StringHelper.localeToString(locale));
	}

	@SuppressWarnings("unchecked")
	public static boolean isHtmlEmpty(Element element) {
		// Breaking out of this labelled block skips the html check below and ends at "return
		// false".
		unsave_if: if (element.getContent().isEmpty()) {
			// check attributes with xml without default value
			for (Attribute a : (List<Attribute>) element.getAttributes()) {
				Namespace namespace = a.getNamespace();

				// Attributes in the xml namespace, atoms:valid, atoms:type and attributes with an
				// empty value do not make an element non-empty.
				if (namespace == Namespace.XML_NAMESPACE)
					continue;

				if (namespace == ATomsNamespaceHelper.NAMESPACE
						&& (a.getName().equals("valid") ||
								a.getName().equals("type")))
					continue;

				if (a.getValue().length() <= 0)
					continue;

				// attribute is present
				break unsave_if;
			}

			return true;
		} else if ("html".equals(element
				.getAttributeValue("type", ATomsNamespaceHelper.NAMESPACE))
				&& element.getTextTrim().length() == 0) {
			// check text
			@SuppressWarnings("unchecked")
			List<Element> children = element.getChildren();

			// An html element whose only child is an empty <p> or <br> still counts as empty.
			if (children.size() == 1) {
				// one sub element

				element = children.get(0);

				if (element.getName().equals("p") || element.getName().equals("br")) {
					if (element.getContent().isEmpty())
						return true;
				}
			}
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	private static boolean translate(Element element, String locale) {
		boolean result = false;

		// Only elements carrying atoms:translate="true" that have a parent are replaced; a root
		// element is never replaced.
		if ("true".equals(element.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
			final Element parent = element.getParentElement();

			if (parent != null) {
				Element elementTranslated = null;
				Element elementDefault = null;

				for (Element e : (List<Element>) element
						.getChildren(element.getName())) {
					final String lang = e.getAttributeValue("lang", Namespace.XML_NAMESPACE);
					// The first non-empty child whose xml:lang equals the locale wins. A child
					// without xml:lang is kept as the fallback, and when there are several the
					// last one wins.
					if (!isHtmlEmpty(e)
							&& StringHelper.equals(lang, locale)) {
						elementTranslated = e;
						break;
					} else if (lang == null) {
						elementDefault = e;
					}
				}

				if (elementTranslated == null) {
					// With neither a match nor a fallback, the element is replaced by an empty
					// element of the same name.
					if (elementDefault == null)
						elementDefault = new Element(element.getName());

					elementTranslated = elementDefault;
				} else {
					elementTranslated.removeAttribute("lang",
							Namespace.XML_NAMESPACE);
				}

				// can't use parent.replaceContent because it doesn't preserve
				// order

				final List<Content> list = parent.getContent();
				// The index is taken before detaching. Once the element is gone, inserting at the
				// same index puts the replacement in its old position.
				final int index = list.indexOf(element);

				// Both are detached first because JDOM refuses to add content that still has a
				// parent; the chosen child is still attached to the element.
				element.detach();
				elementTranslated.detach();

				list.add(index, elementTranslated);
				element = elementTranslated;
				result = true;
			}
		}

		// indexed loop: translating a child replaces it in this list
		final List<Element> children = element.getChildren();
		final int size = children.size();

		for (int i = 0; i < size; i++) {
			if (translate(children.get(i), locale))
				result = true;
		}

		return result;
	}

	public static Element saveLocaleMapToXML(LocaleMap<?> localeMap, String tag) {
		Element element = new Element(tag);
		element.setAttribute("translate", "true", ATomsNamespaceHelper.NAMESPACE);
		
		for(Map.Entry<Locale,?> e: localeMap) {
			// Null values are skipped. A null locale key gives a child without xml:lang, which
			// translate uses as the fallback.
			if(e.getValue() == null)
					continue;
			
			Element child = new Element(tag);
			if(e.getKey() != null)
				child.setAttribute("lang", StringHelper.localeToString(e.getKey()), Namespace.XML_NAMESPACE);
			
			// Element values contribute a clone of their content, so the source element is left
			// unchanged.
			if(e.getValue() instanceof Element)
				child.addContent((List<?>)((Element)e.getValue()).cloneContent());
			else
				child.setText(e.getValue().toString());
			
			element.addContent(child);
		}
		
		return element;
	}

	public static LocaleMap<String> loadLocaleMapStringFromXML(Element parent) {
		LocaleMap<String> localeMap = new LocaleMap<String>();
		loadLocaleMapStringFromXML(parent, localeMap);
		return localeMap;
	}

	@SuppressWarnings("unchecked")
	public static void loadLocaleMapStringFromXML(Element parent, LocaleMap<String> localeMap) {
		if("true".equals(parent.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
			// has translation
			
			for(Element child: (List<Element>)parent.getChildren(parent.getName(), parent.getNamespace())) {
				// Only children with the parent's name and namespace are read. A child without
				// xml:lang is stored under the null locale.
				final String lang = child.getAttributeValue("lang", Namespace.XML_NAMESPACE);
				
				Locale locale;
				
				if(lang == null)
					locale = null;
				else
					locale = StringHelper.parseLocale(lang);
				
				localeMap.put(locale, child.getText());
			}
		} else {
			localeMap.put(null, parent.getText());
		}
	}
	
	public static LocaleMap<Element> loadLocaleMapFromXML(Element parent) {
		LocaleMap<Element> localeMap = new LocaleMap<Element>();

		loadLocaleMapFromXML(parent, localeMap);

		return localeMap;
	}

	@SuppressWarnings("unchecked")
	public static void loadLocaleMapFromXML(Element parent, LocaleMap<Element> localeMap) {
		if ("true".equals(parent
				.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
			// has translation

			for (Element child : (List<Element>) parent.getChildren(parent.getName(), parent.getNamespace())) {
				// Entries are clones, so the source tree is left unchanged; xml:lang is removed
				// from the clone only.
				child = (Element) child.clone();

				final String lang = child.getAttributeValue("lang", Namespace.XML_NAMESPACE);

				Locale locale;

				if (lang == null) {
					locale = null;
				} else {
					locale = StringHelper.parseLocale(lang);

					child.removeAttribute("lang", Namespace.XML_NAMESPACE);
				}

				localeMap.put(locale, child);
			}
		} else {
			// no translation
			parent = (Element) parent.clone();

			// An untranslated element is stored as a clone under the null locale, without its
			// atoms:translate attribute.
			parent.removeAttribute("translate", ATomsNamespaceHelper.NAMESPACE);

			localeMap.put(null, parent);
		}
	}
}
