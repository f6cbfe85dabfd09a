package be.belvino.form;

import be.belvino.util.Code;
import be.belvino.util.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;

/**
 * Composant graphique avec un modèle de la forme :
 * 
 * <pre>
 * &lt;model>
 *  &lt;code id=&quot;code1&quot;>Nom1&lt;/code>
 *  &lt;code id=&quot;code2&quot;>Nom2&lt;/code>
 * &lt;/model>
 * </pre>
 */
abstract class SimpleModelComponent extends SimpleComponent {

    protected final Code[] codes;
    private final boolean  multiple;

    /**
     * @param multiple
     *            mode de sélection des codes. Si <code>false</code>, est considéré comme une sélection unique.
     */
    SimpleModelComponent(final RootComponent parent, final Element node, final boolean multiple) {
        super(parent, node);
        this.multiple = multiple;
        final ArrayList<Code> cds = new ArrayList<Code>();
        // The inherited model may be absent, which gives an empty codes array rather than null.
        // Codes keep document order.
        if (model != null) {
            for (final Element e : (List<Element>) model.getChildren("code")) {
                cds.add(new Code(e.getAttributeValue("id"), e.getText()));
            }
        }
        codes = cds.toArray(new Code[cds.size()]);
    }

    /**
     * <p>{@inheritDoc}</p>
     */
    @Override
    boolean verifyDocument(final Element el, final Collection<String> errors, final Locale locale) {
        // Only the element text is read; attributes are not consulted.
        final String value = StringHelper.getStringOrNull(el.getText());
        if (value == null) {
            if (isRequired()) {
                // The localized ToolTipText serves as the message, with "Missing content" as the
                // default.
                if (errors != null) errors.add(getTranslatedProperty("ToolTipText", locale, "Missing content"));
                return false;
            }
            return true;
        }
        // Without a model any value is accepted, as toStylesheet then shows it raw.
        if (codes.length == 0) return true;
        for (int i = 0; i < codes.length; i++) {
            if (value.equals(codes[i].id)) return true;
        }
        if (errors != null) errors.add(getTranslatedProperty("ToolTipText", locale, "Invalid content"));
        return false;
    }

    /**
     * Génère une liste de sélection désactivée contenant les codes du modèle.
     */
    @Override
    protected Element toStylesheet() {
        // The output is a read-only list of every code in model order. The multiple attribute is
        // added only for multi-selection models.
        final Element component = new Element("select").setAttribute("disabled",
                                                                     "disabled");
        if (multiple) component.setAttribute("multiple", "multiple");
        for (int i = 0; i < codes.length; i++) {
            component.addContent(new Element("option").setAttribute("value",
                                                                    codes[i].id)
                                                      .setText(codes[i].name));
        }
        return component;
    }
}
