/*
 * Renders mixed tabs. Each tab content names a tag in its "tag" attribute, and each child element
 * of this component's element is shown with the template for its tag. Every tab is wrapped in a
 * fieldset whose legend holds its position and the tab content's name.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.jdom.Element;

class AutoTabbedMultiComponent extends TabbedComponent {
	AutoTabbedMultiComponent(RootComponent rc, Element model) {
		super(rc, model);
	}

	boolean verifyDocument(Element content, Collection<String> errors, Locale locale) {
		boolean r = true;
		for (int i = 0; i < htmls.length; ++i) {
			// Each tab content checks only the children whose element name equals its own "tag"
			// attribute. A failure with errors null returns at once.
			Iterator j = content.getChildren(htmls[i].getAttributeValue("tag")).iterator();
			while (j.hasNext()) {
				r &= htmls[i].verifyDocument((Element) j.next(), errors, locale);
				if (null == errors && !r) {
					return false;
				}
			}
		}
		return r;
	}

	Collection<Element> toStylesheet(FormElement.StyleSheet ss) {
		if (htmls.length == 0) {
			return getErrorMessage("Missing HTML content in autotab");
		}
		String select = getElementXPath();
		if (null == select) {
			return super.toStylesheet(ss);
		}

		// One mode is shared by all the templates. The mode returned by each addTemplate call is
		// passed to the next one, and the final value is used in the apply-templates.
		String mode = "automultitab-" + ss.generateUniqueID();
		for (int i = 0; i < htmls.length; ++i) {
			Element r = new Element("template", JDomHelper.XSLT_NAMESPACE).setAttribute("match",
					htmls[i].getAttributeValue("tag")).setAttribute("mode", mode);
			Element fieldset = new Element("fieldset").setAttribute("class", "border-AutoTabbedPane");
			fieldset.addContent(new Element("legend").addContent(new Element("value-of", JDomHelper.XSLT_NAMESPACE)
					.setAttribute("select",
							"concat(position(),'-" + htmls[i].getAttributeValue("name") + "')")));
			fieldset.addContent(htmls[i].toStylesheet(ss));
			r.addContent(fieldset);
			mode = ss.addTemplate(r, mode);
		}

		return Collections.singleton(new Element("apply-templates", JDomHelper.XSLT_NAMESPACE).setAttribute("select",
				select + "/*").setAttribute("mode", mode));
	}
}
