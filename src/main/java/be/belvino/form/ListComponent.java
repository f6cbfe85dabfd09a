/*
 * Multi-select list field whose rendered form shows the selected values as a bullet list, mapping
 * stored codes to their display names.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;

import java.util.Collection;
import java.util.Locale;

import org.jdom.Element;

class ListComponent extends SimpleModelComponent {
    ListComponent(RootComponent root, final Element element) {
        super(root, element, true);
    }

    @Override
    protected boolean isBlockComponent() {
        // Counts as a block only when it has a Name.
        return getProperty("Name") != null;
    }

    @Override
    boolean verifyDocument(Element target, Collection<String> errors, Locale locale) {
        return super.verifyDocument(target, errors, locale);
    }

    @Override
    protected Element toStylesheet(String path) {
        Element element = new Element("li");
        // Each known code yields a when that replaces the stored id with its name, unknown values
        // are printed as stored, and with no codes the raw value is printed.
        if (codes.length > 0) {
            Element choose = new Element("choose", JDomHelper.XSLT_NAMESPACE);
            for (int i = 0; i < codes.length; i++) {
                choose.addContent(
                        new Element("when", JDomHelper.XSLT_NAMESPACE)
                                .setAttribute("test", ".='" + codes[i].id + "'")
                                .setText(codes[i].name)
                );
            }
            choose.addContent(
                    new Element("otherwise", JDomHelper.XSLT_NAMESPACE)
                            .addContent(new Element("value-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", "."))
            );
            element.addContent(choose);
        } else {
            element.addContent(new Element("value-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", "."));
        }
        // The list is emitted only when a selected element exists at path, with one li for each
        // text attribute of the selected elements.
        return new Element("if", JDomHelper.XSLT_NAMESPACE).setAttribute("test", path + "/selected").addContent(
                new Element("ul").addContent(
                        new Element("for-each", JDomHelper.XSLT_NAMESPACE).setAttribute("select", path + "/selected/@text").addContent(element))
        );
    }
}
