/*
 * Holds one search: a document id, the document, a map from criterion name to compiled XPath, and
 * an optional template document. The template is produced by substituting variables into string s
 * and parsing the result as XML; idd and name resolve directly, while other variables are parsed
 * and evaluated as expressions. If substitution or parsing throws, the error is printed and
 * template stays null. Two contexts are equal when their id and criteria match.
 */
package be.belvino.xml.edit.module;

import be.belvino.parser.Parser;
import be.belvino.parser.VariableMap;
import be.belvino.parser.VariableSetWithDocument;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.jaxen.JaxenException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class SearchContext {
	public final int idd;
	public final Document document;
	public final Map<String, JDOMXPath> criteres;
	public final Document template;

	public SearchContext(final int idd, final String name, final Document document, final String param, final String v, final String s) throws JaxenException {
		// Builds a one-entry criteria map from the anonymous HashMap's initializer; an invalid
		// XPath v surfaces as JaxenException.
		this(idd, name, document, new HashMap<String, JDOMXPath>() {

			{
				put(param, JDomHelper.getXPath(v));
			}
		}, s);
	}

	public SearchContext(final int idd, final String name, final Document document, final Map<String, JDOMXPath> criteres, final String s) {
		this.document = document;
		this.idd = idd;
		this.criteres = criteres;
		Document template = null;
		if (s != null) {
			try {
				final String data = StringHelper.replace(s, new VariableSetWithDocument() {

					@Override
					public Object get(final String var) throws NoSuchFieldException {
						if (var.equalsIgnoreCase("idd"))
							return String.valueOf(idd);
						else if (var.equalsIgnoreCase("name"))
							return name;
						try {
							return Parser.parse(var).evaluate(this);
						} catch (Exception e) {
							throw new NoSuchFieldException(var);
						}
					}

					@Override
					public Object function(final String var, final Object[] params) throws NoSuchMethodException {
						return VariableMap.defaultFunction(var, params);
					}

					@Override
					public Element getRelativeElement() throws Exception {
						return null;
					}

					@Override
					public Document getDocument() throws Exception {
						return document;
					}
				});
				template = new SAXBuilder().build(new StringReader(data));
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		this.template = template;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof SearchContext))
			return false;
		SearchContext sc = (SearchContext) obj;
		if (sc.idd != idd)
			return false;
		if (!sc.criteres.equals(criteres))
			return false;
		return true;
	}
}
