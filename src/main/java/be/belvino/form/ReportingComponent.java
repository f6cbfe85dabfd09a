/*
 * Emits a div of class "reportingComponent" that carries the optional Reporting and Request
 * properties as attributes in the SwingForm namespace. It counts as a block component, accepts any
 * document, and renders the same output with or without a selector.
 */
package be.belvino.form;

import java.util.Collection;
import java.util.Locale;

import org.jdom.Element;

/**
 * Composant graphique Reporting
 */
class ReportingComponent extends SimpleComponent {
	
    ReportingComponent(RootComponent parent, Element node) {
        super(parent, node);
    }
    
    /**
     * @return <code>true</code>
     */
    @Override
    protected boolean isBlockComponent() {
        return true;
    }
    
    @Override
    boolean verifyDocument(final Element el, final Collection<String> errors, final Locale locale) {
        return true;
    }

    @Override
    protected Element toStylesheet(final String selector) {
        // The selector is not used, so the div is static and independent of the current source
        // node.
        return toStylesheet();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Element toStylesheet() {
        String reporting = getProperty("Reporting");
        String request = getProperty("Request");
        final Element component = new Element("div").setAttribute("class", "reportingComponent");
        // Each attribute is written only when its property is set, so nothing is written for an
        // absent property.
        if(reporting != null)
            component.setAttribute("reporting",reporting,SwingForm.NAMESPACE);
        if(request != null)
            component.setAttribute("request",request,SwingForm.NAMESPACE);
        return component;
    }

}
