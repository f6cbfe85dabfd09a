/*
 * An editable text field. Verification reads the element's text, or the attribute named by the
 * @attribute property, then checks that a value is present when required and that it matches the
 * optional regular expression from the definition's verifier child. Output is the translated Text
 * property when there is no selector, or otherwise an xsl:value-of of the node or of its
 * attribute.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Champ de texte éditable.
 * 
 */
class TextComponent extends SimpleComponent {
    
    private final Pattern pattern;
    
    TextComponent(final RootComponent parent, final Element node) {
        super(parent, node);
        // A blank or missing verifier leaves no pattern, so any value passes; an invalid
        // expression makes Pattern.compile throw PatternSyntaxException from the constructor.
        final String regexp = StringHelper.getStringOrNull(node.getChildTextTrim("verifier"));
        if (regexp == null) {
            pattern = null;
        }
        else {
            pattern = Pattern.compile(regexp);
        }
    }
    
    @Override
    protected boolean isBlockComponent() {
        return false;
    }
    
    @Override
    boolean verifyDocument(final Element el, final Collection<String> errors, final Locale locale) {
        final String att = getProperty("@attribute");
        final String text;
        if (att == null) {
            text = el.getText();
        }
        else {
            text = el.getAttributeValue(att);
        }
        final String value = StringHelper.getStringOrNull(text);
        if (value == null) {
            if (isRequired()) {
                if (errors != null) errors.add(getTranslatedProperty("ToolTipText", locale, "Missing content"));
                return false;
            }
            return true;
        }
        if (pattern == null) return true;
        // matches() requires the whole value to match, so the pattern [0-9]+ accepts "12" but
        // rejects "12a".
        if (pattern.matcher(value).matches()) return true;
        if (errors != null) errors.add(getTranslatedProperty("ToolTipText", locale, "Illegal content"));
        return false;
    }
    
    @Override
    protected Element toStylesheet() {
        return generateTranslatedStyleSheet("Text");
    }
    
    @Override
    protected Element toStylesheet(final String selector) {
        final String att = getProperty("@attribute");
        if (att == null) {
            return new Element("value-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", selector);
        }
        // For example, the selector "price" with the attribute "currency" gives
        // select="price/@currency".
        return new Element("value-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", selector + "/@" + att);
    }
}
