/*
 * A repeating tab group. Each child element named by TabsName (default "tab") under this
 * component's element is checked and rendered with the first tab content, inside a fieldset whose
 * legend shows the tab's position.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.jdom.Element;

class AutoTabbedComponent extends TabbedComponent {
	private final String tabsname;

	AutoTabbedComponent(RootComponent rc, Element model) {
		super(rc, model);
		String name = getProperty("TabsName");
		if (null == name) {
			name = "tab";
		}
		this.tabsname = name;
	}

	boolean verifyDocument(Element content, Collection<String> errors, Locale locale) {
		boolean r = true;
		// The &= keeps collecting results. With errors null the loop stops at the first failure;
		// with a collection it goes on so that every tab's errors are gathered.
		Iterator i = content.getChildren(tabsname).iterator();
		while (i.hasNext()) {
			r &= super.verifyDocument((Element) i.next(), errors, locale);
			if (null == errors && !r) {
				return false;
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
			// An unnamed component falls back to the plain tabbed rendering.
			return super.toStylesheet(ss);
		}

		String mode = "autotab-" + ss.generateUniqueID();
		Element r = new Element("template", JDomHelper.XSLT_NAMESPACE).setAttribute("match", tabsname).setAttribute(
				"mode", mode);
		Element fieldset = new Element("fieldset").setAttribute("class", "border-AutoTabbedPane");
		fieldset.addContent(new Element("legend").addContent(new Element("value-of", JDomHelper.XSLT_NAMESPACE)
				.setAttribute("select", "position()")));
		// Only the first tab content is used; it serves as the layout for every repeated tab.
		fieldset.addContent(htmls[0].toStylesheet(ss));
		r.addContent(fieldset);
		// The mode that addTemplate returns is used for the apply-templates. For example, select
		// "a/b" with tabsname "tab" applies the template to "a/b/tab".
		mode = ss.addTemplate(r, mode);

		return Collections.singleton(new Element("apply-templates", JDomHelper.XSLT_NAMESPACE).setAttribute("select",
				select + "/" + tabsname).setAttribute("mode", mode));
	}
}
