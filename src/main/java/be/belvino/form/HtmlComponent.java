/*
 * Renders an HTML block: a named component copies the nodes found at its XPath, while an unnamed
 * one renders its own html content or else its translated Text property.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.jdom.Content;
import org.jdom.Element;

class HtmlComponent extends Component {
    HtmlComponent(RootComponent root, final Element element) {
        super(root, element);
    }

    @Override
    protected boolean isBlockComponent() {
        return true;
    }

    @Override
    boolean verifyDocument(Element target, Collection<String> errors, Locale locale) {
        // Always accepts the document; this component has no data to check.
        return true;
    }

    @Override
    final Collection<? extends Content> toStylesheet(FormElement.StyleSheet sheet) {
        String elementXPath = getElementXPath();
        if (elementXPath == null) {
            // if there is no field, it may be a label, which has a translatable interface
            if (getChild("html") != null) {
                // The html child was added as filtered content by the Component constructor and
                // renders itself recursively.
                return ((FormElement) getChild("html")).toStylesheet(sheet);
            }
            return Collections.singleton(generateTranslatedStyleSheet("Text"));
        }
        return Collections.singleton((Content) new Element("copy-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", elementXPath + "/node()"));
    }
}
