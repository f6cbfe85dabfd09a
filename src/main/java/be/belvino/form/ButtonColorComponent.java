/*
 * A text field rendered with a background colour taken from the r, g and b attributes of the
 * selected element.
 */
package be.belvino.form;

import java.util.Collection;
import java.util.Locale;

import org.jdom.Element;

class ButtonColorComponent extends TextComponent {
	ButtonColorComponent(RootComponent rc, Element model) {
		super(rc, model);
	}

	protected boolean isBlockComponent() {
		return false;
	}

	boolean verifyDocument(Element content, Collection<String> errors, Locale locale) {
		return super.verifyDocument(content, errors, locale);
	}

	protected Element toStylesheet(String select) {
		Element r = toStylesheet();
		// Braces make these XSLT attribute value templates; for select "x" the style is
		// background-color:rgb({x/@r},{x/@g},{x/@b}).
		r.setAttribute("style", "background-color:rgb({" + select + "/@r},{" + select + "/@g},{" + select
				+ "/@b})");
		return r;
	}
}
