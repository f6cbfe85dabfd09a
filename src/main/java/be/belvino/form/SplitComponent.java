package be.belvino.form;

import be.belvino.util.JDomHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Conteneur divisé en deux parties.
 * 
 */
class SplitComponent extends Component {
    SplitComponent(final RootComponent parent, final Element node) {
        super(parent, node);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @return <code>true</code> si plusieurs conteneurs sont défini.
     */
    @Override
    protected boolean isBlockComponent() {
        // The component is a block only with at least two html children; with fewer, toStylesheet
        // outputs an error message instead.
        return getChildren("html").size() > 1;
    }
    
    /**
     * <p>
     * {@inheritDoc}
     * </p>
     * <ul>
     * <li><code>0</code> : HTML de la première partie</li>
     * <li><code>1</code> : HTML de la seconde partie</li>
     * </ul>
     */
    @Override
    Collection<Element> toStylesheet(final FormElement.StyleSheet styleSheet) {
        
        
        final List<FormElement> children = getChildren("html");
        // Only the first two html children are rendered; any further ones are ignored.
        if (children.size() < 2) return getErrorMessage("Missing HTML content in split pane");
        final Element component = new Element("table").setAttribute("class", "SplitPane")
        	.addContent(new Element("tr")
                .addContent(new Element("td").addContent(children.get(0).toStylesheet(styleSheet)))
                .addContent(new Element("td").addContent(children.get(1).toStylesheet(styleSheet))));
        final String value = getProperty("DividerLocation");
        if (value != null) {
            // DividerLocation is a fraction, and the cast truncates: 0.3 gives w=30. A non-numeric
            // value throws NumberFormatException.
            final int w = (int) (Double.parseDouble(value) * 100);
            component.addContent(0, new Element("col").setAttribute("width", String.valueOf(w)));
            // This col is inserted at index 1, so it follows the first one. With 0.3 the order is
            // 30 then 70.
            component.addContent(1, new Element("col").setAttribute("width", String.valueOf(100 - w)));
        }
        
        final String selector = getElementXPath();
        if (selector != null){
            // The unique id keeps the mode of each split pane distinct. addTemplate prefixes the
            // base mode and returns the mode that apply-templates must use.
            final String id = "split-" + styleSheet.generateUniqueID();
            final Element template = new Element("template", JDomHelper.XSLT_NAMESPACE).setAttribute("match", selector).setAttribute("mode", id);
            template.addContent(component);
            final String mode = styleSheet.addTemplate(template, id);
            return Collections.singletonList(new Element("apply-templates", JDomHelper.XSLT_NAMESPACE).setAttribute("select", selector).setAttribute("mode", mode));
        }
        return Collections.singleton(component);
    }
}
