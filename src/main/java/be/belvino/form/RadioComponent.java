/*
 * Renders a radio button as an xsl:if that outputs the translated "Text" property only when the
 * selected node's value equals the button's ActionCommand, and it accepts any document during
 * verification.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;

import java.util.Collection;
import java.util.Locale;

import org.jdom.Element;

/**
 * Composant graphique radio. Supporte :
 * <ul>
 * <li>ButtonModel : (ActionCommand)</li>
 * </ul>
 * 
 */
class RadioComponent extends AbstractToggleComponent {
    RadioComponent(final RootComponent parent, final Element node) {
        super(parent, node, "radio");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    boolean verifyDocument(final Element el, final Collection<String> error, final Locale locale) {
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Element toStylesheet(final String selector) {
        String actionCommand = getProperty("ActionCommand");
        // A missing ActionCommand becomes an empty string, so the test reads selector='' and
        // matches only an empty value.
        if (actionCommand == null) actionCommand = "";
        Element res = generateTranslatedStyleSheet("Text");
        res.setName("if")
           .setNamespace(JDomHelper.XSLT_NAMESPACE)
           .setAttribute("test",selector+"='"+actionCommand+"'");
        return res;
    }
}
