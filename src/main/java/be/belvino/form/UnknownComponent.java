package be.belvino.form;

import java.util.Collection;
import java.util.Locale;

import org.jdom.Element;

/**
 * Composant graphique non connu par le système de définition. Cette <em>régression</em> permet de savoir si un composant
 * SwingForm est manquant !
 * 
 */
final class UnknownComponent extends Component {

    UnknownComponent(final RootComponent parent, final Element node) {
        super(parent, node);
    }
    
    @Override
    protected boolean isBlockComponent() {
        return false;
    }
    
    @Override
    boolean verifyDocument(final Element el, final Collection<String> errors, final Locale locale) {
        // Any content is accepted, so an unknown component never fails validation.
        return true;
    }
    
    @Override
    Collection<Element> toStylesheet(final FormElement.StyleSheet styleSheet) {
        // The output shows an error naming the component class, so a missing mapping is visible in
        // the rendered page.
        return getErrorMessage("Unsuported component " + componentclass);
    }

}
