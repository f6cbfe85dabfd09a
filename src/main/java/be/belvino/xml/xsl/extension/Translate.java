package be.belvino.xml.xsl.extension;

import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;

import java.util.Locale;

import org.jdom.Namespace;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Translate {

	private Translate() {
		super();
	}

	/**
	 * If node has atoms:translate="true", then this function will return the correct translated node
	 * based on the xml:lang attribute. This function will return null when the translated node
	 * cannot be found.
	 *
	 * @param node a Node
	 * @param locale a locale string
	 * @return a Node
	 */
	public static Node getTranslated(Node node, String locale) {
		return getTranslated(node, StringHelper.parseLocale(locale));
	}

	/**
	 * If node has atoms:translate="true", then this function will return the correct translated node
	 * based on the xml:lang attribute. This function will return null when the translated node
	 * cannot be found.
	 *
	 * @param node a Node
	 * @param locale a Locale
	 * @return a Node
	 */
	public static Node getTranslated(Node node, Locale locale) {
		if (node == null) {
			return null;
		}
		// Nodes that are neither elements nor attributes, and elements without
		// atoms:translate="true", are returned unchanged.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			// An element with no attributes cannot carry atoms:translate, so it is returned as is.
			if (!node.hasAttributes()) {
				return node;
			}
			Node translate = node.getAttributes().getNamedItemNS("http://www.defimedia.be/atoms", "translate");
			if (translate instanceof Attr && "true".equals(((Attr)translate).getValue())) {
				String nodeName = node.getNodeName();
				NodeList nodeList = node.getChildNodes();
				LocaleMap<Node> localeMap = new LocaleMap<Node>();
				// Candidates are direct child elements with the same name as node. A child without
				// xml:lang is stored under the null key.
				for (int j = nodeList.getLength() - 1; j >= 0; j--) {
					Node translated = nodeList.item(j);
					if (translated instanceof Element && nodeName.equals(translated.getNodeName())) {
						Node lang = translated.getAttributes().getNamedItemNS(Namespace.XML_NAMESPACE.getURI(), "lang");
						if (lang instanceof Attr) {
							localeMap.put(StringHelper.parseLocale(((Attr)lang).getValue()), translated);
						} else {
							localeMap.put(null, translated);
						}
					}
				}

				return localeMap.get(locale);
			}
		} else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
			Node translatedParent = getTranslated(((Attr)node).getOwnerElement(), locale);
			if (translatedParent == null) {
				return null;
			}
			return translatedParent.getAttributes().getNamedItemNS(node.getNamespaceURI(), node.getLocalName());
		}

		return node;
	}

}
