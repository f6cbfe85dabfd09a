package be.belvino.xml.xsl;

import be.belvino.util.JDomHelper;
import be.belvino.util.data.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.TransformerException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.transform.JDOMSource;

/**
 * Static XSLT helpers; not instantiable.
 */
public class XSLHelper {
	// CONSTRUCTEURS & INITIALISATIONS
	private XSLHelper() { super(); }

	/**
	 * @param xslt Document XSLT dont on va trouver les paramètres (Document)
	 * @return Ensemble ("Set") des noms (String) des paramètres globaux de l'XSLT
	 */
	// donne les noms des paramètres globaux d'un document XSLT
	public static Set<String> getParamNames(Document xslt, AtomsURIResolver resolver) throws TransformerException {
		// Collects the global parameter names of a stylesheet. It walks imported and included
		// sheets through the resolver, with a stack as the work list. The uris set makes each href
		// resolve only once, so cyclic imports end.
		Set<String> params = new HashSet<String>();
		Set<String> uris = new HashSet<String>();
		Stack<Pair<Document>> stack = new Stack<Pair<Document>>();
		stack.push(new Pair<Document>(xslt, "atoms:"));
		uris.add("atoms:");
		do {
			Pair<Document> pair = stack.pop();
			xslt = pair.object;
			for (Element param : (List<Element>) xslt.getRootElement().getChildren())
				if (JDomHelper.XSLT_NAMESPACE.equals(param.getNamespace())) {
					String name = param.getName();
					if ("param".equals(name)) {
						name = param.getAttributeValue("name");
						if (name != null) params.add(name);
					} else if (resolver != null && ("import".equals(name) || "include".equals(name))) {
						// template directive: il faut parser la feuille importée
						name = param.getAttributeValue("href");
						if (uris.add(name)) {
							// The href is resolved against the URI of the sheet that contains it.
							// The top sheet uses "atoms:".
							JDOMSource src;
							try {
								src = (JDOMSource) resolver.resolve(name, pair.string);
							} catch (TransformerException e) {
								src = null;
							}
							// A sheet the resolver does not serve (an http: href, say) is left to
							// the processor and not walked.
							if (src != null) stack.push(new Pair<Document>(src.getDocument(), name));
						}
					}
				}
		} while (!stack.isEmpty());
		return params;
	}

	/** @return un template vide (qui fait un copy-all) */
	public static Element getDummyXSLT() {
		Namespace ns = JDomHelper.XSLT_NAMESPACE;
		return new Element("stylesheet", ns).setAttribute("version", "1.0")
			.addContent(new Element("template", ns).setAttribute("match", "*|@*")
			.addContent(new Element("copy", ns)
			.addContent(new Element("apply-templates", ns).setAttribute("select", "@*"))
			.addContent(new Element("apply-templates", ns))));
	}
}
