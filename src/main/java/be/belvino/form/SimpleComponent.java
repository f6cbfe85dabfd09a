package be.belvino.form;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.jdom.Element;

/**
 * Classe de base pour le graphe simple utilisé lors de la création.
 * 
 */
abstract class SimpleComponent extends Component {    
    SimpleComponent(final RootComponent parent, final Element node) {
        super(parent, node);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    abstract boolean verifyDocument(Element el, Collection<String> error, final Locale locale);
    

    @Override
    final Collection<Element> toStylesheet(final FormElement.StyleSheet styleSheet) {
        // The XPath of the mapped element is used when there is one; otherwise the selector-free
        // form is used. Either way exactly one element is returned. This method is final, so
        // subclasses implement only the two hooks below.
        final String selector = getElementXPath();
        if (selector == null) 
        	return Collections.singleton(toStylesheet());
        else
            return Collections.singleton(toStylesheet(selector));
    }
    
    /**
     * Génère le XSLT de ce composant (à l'intérieur d'un template principal ou d'une boucle) en ciblant l'élément
     * courant avec le sélecteur donné.
     * 
     * @param selector
     *            path XPath de l'élément courant.
     * @return L'élément XSLT généré.
     */
    protected abstract Element toStylesheet(final String selector);

    /**
     * Génère le XSLT de ce composant lorsqu'aucun sélecteur n'est disponible.
     * 
     * @return L'élément XSLT généré.
     */
    protected abstract Element toStylesheet();

}
