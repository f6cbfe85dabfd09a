/*
 * Renders each html child as a fieldset whose legend is the child's title attribute, so all tabs
 * appear one after another. Without a selector, the fieldsets are returned directly. With a
 * selector, they go into a template matching that selector under a fresh mode, and only an
 * apply-templates call in that mode is returned.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Conteneur graphique avec un ou plusieurs onglets.
 * 
 */
class TabbedComponent extends Component {
    
    protected final FormElement[] htmls;
    
    TabbedComponent(final RootComponent parent, final Element node) {
        super(parent, node);
        // The html children are captured once at construction, so isBlockComponent and
        // toStylesheet see the same tabs.
        final List<FormElement> l = getChildren("html");
        htmls = l.toArray(new FormElement[l.size()]);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @return <code>true</code> si au moins un conteneur est défini.
     */
    @Override
    protected boolean isBlockComponent() {
        return htmls.length > 0;
    }
    
    /**
     * <p>
     * {@inheritDoc}
     * </p>
     * Chaque onglet est rendu comme un <code>fieldset</code> dont la légende est le titre de l'onglet.
     */
    @Override
    Collection<Element> toStylesheet(final FormElement.StyleSheet styleSheet) {
        final List<Element> elements = new ArrayList<Element>();
        for (int i = 0; i < htmls.length; i++) {
            final Element fieldSet = new Element("fieldset").setAttribute("class", "border-TabbedPane");
            fieldSet.addContent(new Element("legend").setText(htmls[i].getAttributeValue("title")));
            fieldSet.addContent(htmls[i].toStylesheet(styleSheet));
            elements.add(fieldSet);
        }
        
        final String selector = getElementXPath();
        if (selector == null) return elements;
        // The generated id keeps each tabbed pane's mode distinct, for example "tab-0". With the
        // SwingForm stylesheet, addTemplate prefixes it into basemode-tab-0, so the call must use
        // the returned mode and not the id.
        final String id = "tab-" + styleSheet.generateUniqueID();
        final Element template = new Element("template", JDomHelper.XSLT_NAMESPACE).setAttribute("match", selector).setAttribute("mode", id);
        template.addContent(elements);
        final String mode = styleSheet.addTemplate(template, id);
        return Collections.singletonList(new Element("apply-templates", JDomHelper.XSLT_NAMESPACE).setAttribute("select", selector).setAttribute("mode", mode));
    }
}
