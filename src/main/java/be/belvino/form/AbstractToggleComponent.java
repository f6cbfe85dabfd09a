/*
 * Renders a read-only HTML input of the given type in front of the translated "Text" element, and
 * marks it checked when the "Selected" property is true.
 */
package be.belvino.form;

import org.jdom.Element;

abstract class AbstractToggleComponent extends SimpleComponent {
	private final String type;

	AbstractToggleComponent(RootComponent rc, Element model, String _type) {
		super(rc, model);
		type = _type;
	}

	protected boolean isBlockComponent() {
		return false;
	}

	protected Element toStylesheet() {
		String value = getProperty("Selected");
		Element text = generateTranslatedStyleSheet("Text");
		Element r = new Element("input").setAttribute("type", type).setAttribute("disabled", "disabled");
		// Boolean.valueOf matches "true" in any case; null or any other text leaves the input
		// unchecked.
		if (Boolean.valueOf(value).booleanValue()) {
			r.setAttribute("checked", "checked");
		}
		text.addContent(0, r);
		return text;
	}
}
