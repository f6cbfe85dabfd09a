/*
 * A form link field that checks the content carries a link target and renders it by applying a
 * shared XSLT template. The template is loaded once per class from AnyLinkTemplate.xsl in this
 * package's resource path.
 */
package be.belvino.form;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

class AnyLinkComponent extends Component {
	private static Element template;

	static {
		// If loading fails, the stack trace is printed and template stays null.
		Document readedStylesheet = null;
		try {
			readedStylesheet = new SAXBuilder().build(AnyLinkComponent.class.getClassLoader().getResource(
					AnyLinkComponent.class.getPackage().getName().replace('.', '/') + "/AnyLinkTemplate.xsl"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null == readedStylesheet) {
			template = null;
		} else {
			// The first xsl:template under the stylesheet root is detached so it can be inserted
			// on its own later, then cleaned.
			template = (Element) readedStylesheet.getRootElement().getChild("template", JDomHelper.XSLT_NAMESPACE)
					.detach();
			JDomHelper.clean(template);
		}
	}

	AnyLinkComponent(RootComponent rc, Element model) {
		super(rc, model);
	}

	boolean verifyDocument(Element content, Collection<String> errors, Locale locale) {
		// The check fails only when none of the four link attributes is present. An error is
		// recorded only when a collection is given and the field is required, but false is
		// returned either way.
		if (null == content.getAttributeValue("atoms_idd") && null == content.getAttributeValue("atoms_idc")
				&& null == content.getAttributeValue("href") && null == content.getAttributeValue("idcmm", ATomsNamespaceHelper.NAMESPACE)) {
			if (null != errors && isRequired()) {
				errors.add(getTranslatedProperty("ToolTipText", locale, "Missing link"));
			}
			return false;
		}
		return true;
	}

	protected boolean isBlockComponent() {
		return false;
	}

	protected Collection<Element> toStylesheet(FormElement.StyleSheet ss) {
		String select = getElementXPath();
		if (null == select) {
			// Without a name there is no XPath to select the link, so an error message is rendered
			// instead.
			return getErrorMessage("A link must have a name");
		}
		// The template is cloned on each call because addTemplate takes the element. The mode it
		// returns is the one the apply-templates must use.
		String mode = ss.addTemplate((Element) template.clone(), "AnyLink");
		return Collections.singleton(new Element("apply-templates", JDomHelper.XSLT_NAMESPACE).setAttribute("select",
				select).setAttribute("mode", mode));
	}
}
