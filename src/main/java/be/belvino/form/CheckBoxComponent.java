/*
 * A checkbox field. Verification accepts a boolean attribute of true or false, and the stylesheet
 * shows the translated Text only when that attribute is 'true'.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;

import java.util.Collection;
import java.util.Locale;

import org.jdom.Element;

class CheckBoxComponent extends AbstractToggleComponent {
	CheckBoxComponent(RootComponent rc, Element model) {
		super(rc, model, "checkbox");
	}

	boolean verifyDocument(Element content, Collection<String> errors, Locale locale) {
		String booleanvalue = content.getAttributeValue("boolean");
		// The match ignores case. A missing or other value fails only when the field is required.
		if ("true".equalsIgnoreCase(booleanvalue) || "false".equalsIgnoreCase(booleanvalue)) {
			return true;
		}
		if (isRequired()) {
			if (null != errors) {
				errors.add(getTranslatedProperty("ToolTipText", locale, "Missing boolean"));
			}
			return false;
		}

		return true;
	}

	protected Element toStylesheet(String select) {
		Element r = generateTranslatedStyleSheet("Text");
		// The generated element is turned into xsl:if. The XPath comparison is case-sensitive, so
		// only a lowercase 'true' shows the text.
		r.setName("if").setNamespace(JDomHelper.XSLT_NAMESPACE).setAttribute("test", select + "/@boolean='true'");
		return r;
	}
}
