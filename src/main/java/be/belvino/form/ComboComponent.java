/*
 * Shows a combo value as the name of the code whose id equals it, using xsl:choose, or prints the
 * raw value when there are no codes.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;

import org.jdom.Element;

class ComboComponent extends SimpleModelComponent {
	ComboComponent(RootComponent rc, Element model) {
		super(rc, model, false);
	}

	protected boolean isBlockComponent() {
		return false;
	}

	protected Element toStylesheet(String select) {
		if (codes.length > 0) {
			Element r = new Element("choose", JDomHelper.XSLT_NAMESPACE);
			for (int i = 0; i < codes.length; ++i) {
				// The choose has no otherwise, so a value matching no id prints nothing. For codes
				// {1:"Red"}, the value 1 prints Red and 2 prints nothing.
				r.addContent(new Element("when", JDomHelper.XSLT_NAMESPACE).setAttribute("test",
						select + "='" + codes[i].id + "'").setText(codes[i].name));
			}
			return r;
		}

		return new Element("value-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", select);
	}
}
