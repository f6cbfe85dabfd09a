/*
 * Parses one form-item element into a component: typed property children become plain or
 * per-locale properties, and a model child is kept as a detached copy. Html children are filtered
 * into this element's own content, and a border child becomes a localized legend paired with its
 * type. Subclasses read these properties to decide how they render into XSLT, and the translation
 * helpers here emit xsl:choose blocks driven by the $LANG stylesheet variable. The name, XPath and
 * required flag built here are what FormElement.verifyDocument uses to match components against a
 * submitted document.
 */
package be.belvino.form;

import be.belvino.portlet.locale.LocalizedString;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.data.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.jdom.Element;

/**
 * A Component is based on the XML description of items in the form.
 */
abstract class Component extends FormElement {
    protected final RootComponent root;
    protected final String componentclass;
    private final Map<String, String> properties;
    private final Map<String, LocalizedString> translatedProperties;
    protected final boolean translated;
    protected final Element model;
    /**
     * Null unless a border child exists; it pairs the legend text with the border child's type
     * attribute, which PanelComponent turns into a CSS class.
     */
    protected final Pair<LocalizedString> border;
    /**
     * The relative XPath from the Form
     */
    String selector;
    private final boolean required;

    protected Component(RootComponent root, final Element element) {
        super(element);
        this.root = root;
        componentclass = element.getAttributeValue("class");
        Iterator it = element.getChildren().iterator();
        Element model = null;
        Pair<LocalizedString> border = null;
        properties = new HashMap<String, String>();
        translatedProperties = new HashMap<String, LocalizedString>();
        boolean translated = false;
        // Property children may come in any order, because a plain value and its @translate:
        // counterpart are linked whichever is seen first; a string Text=Hi followed by
        // @translate:Text gives the localized string the default Hi.
        while (it.hasNext()) {
            Element child = (Element) it.next();
            String childname = child.getName();
            if ("string".equals(childname) || "integer".equals(childname) || "double".equals(childname) || "boolean".equals(childname)) {
                String name = child.getAttributeValue("property");
                // Property children without a property name are skipped.
                if (name == null || name.length() == 0) {
                    continue;
                }
                // The @translate flag is also stored as an ordinary property, because its name
                // does not start with @translate: and so it reaches the else branch below.
                if ("@translate".equals(name) && "boolean".equals(childname)) {
                    translated = "true".equals(child.getTextTrim());
                }
                if (name.startsWith("@translate:")) {
                    name = name.substring("@translate:".length());
                    LocalizedString localizedString = new LocalizedString(child, childname);
                    translatedProperties.put(name, localizedString);
                    String Default = properties.get(name);
                    if (Default != null) {
                        localizedString.setDefault(Default);
                    }
                } else {
                    String value = child.getText();
                    properties.put(name, value);
                    LocalizedString str = translatedProperties.get(name);
                    if (str != null) {
                        str.setDefault(value);
                    }
                }
            } else if ("model".equals(childname)) {
                // The JDOM clone is detached from its parent, so the model can be kept apart from
                // the source tree.
                model = (Element) child.clone();
            } else if ("html".equals(childname)) {
                // Filtered html content becomes this element's own children, which the FormElement
                // tree walks and HtmlComponent later read.
                addContent(root.filterElement(child));
            } else if ("border".equals(childname)) {
                LocalizedString localizedString;
                // The translate attribute in the ATOMS namespace decides whether the border text
                // is read per language or as a single plain value.
                if ("true".equals(child.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
                    localizedString = new LocalizedString(child, child.getName());
                } else {
                    localizedString = new LocalizedString(Collections.singleton(child));
                }
                border = new Pair<LocalizedString>(localizedString, child.getAttributeValue("type"));
            }
        }
        this.translated = translated;
        // Only a verifier child whose required attribute equals true, ignoring case, makes the
        // component required.
        required = "true".equalsIgnoreCase(JDomHelper.getChildAttribute(element, "verifier", "required"));
        this.model = model;
        this.border = border;
    }

    protected String getProperty(String key) {
        String str = properties.get(key);
        if (str != null) {
            return str;
        }

        LocalizedString localizedString = translatedProperties.get(key);
        if (localizedString == null) {
            return null;
        }
        return localizedString.get(null);
    }

    protected String getTranslatedProperty(String prefix, Locale locale) {
        return getTranslatedProperty(prefix, locale, null);
    }

    protected String getTranslatedProperty(String prefix, Locale locale, String Default) {
        LocalizedString localizedString = translatedProperties.get(prefix);
        String str = null;
        if (localizedString != null) {
            str = localizedString.get(locale);
        }
        if (str == null) {
            str = Default;
        }
        return str;
    }

    /**
     * Wraps the property in a span: static text for a plain property, an empty span if neither
     * form exists, or an xsl:choose when a translated variant exists.
     */
    protected Element generateTranslatedStyleSheet(final String name) {
        Element result = new Element("span");
        LocalizedString localizedString = translatedProperties.get(name);
        if (localizedString == null) {
            result.setText(properties.get(name));
        } else {
            generateTranslatedStyleSheet(result, localizedString);
        }
        return result;
    }

    /**
     * Adds an xsl:choose that picks the value for the language in the XSL variable $LANG.
     * $LANG='ALL' is a special language that outputs the values of all languages.
     *
     * @param target the parent node to hold this translatable value
     * @param localizedString the localizedString, containing the default and the different languages
     */
    protected void generateTranslatedStyleSheet(final Element target, final LocalizedString localizedString) {
        Element choose = new Element("choose", JDomHelper.XSLT_NAMESPACE);
        // The ALL branch receives each locale's value as consecutive text nodes with no separator,
        // so values Hello and Bonjour render as HelloBonjour.
        Element when = new Element("when", JDomHelper.XSLT_NAMESPACE).setAttribute("test", "string($LANG)='ALL'");
        choose.addContent(when);
        for (Locale locale : localizedString.getLocales()) {
            String value = localizedString.getString(locale);
            when.addContent(value);
            // A null locale has no language code to test against, so it only contributes to the
            // ALL branch.
            if (locale != null) {
                choose.addContent(new Element("when", JDomHelper.XSLT_NAMESPACE)
                        .setAttribute("test", "string($LANG)='" + StringHelper.localeToString(locale) + '\'')
                        .setText(value));
            }
        }
        String Default = localizedString.get(null);
        if (Default != null) {
            choose.addContent(new Element("otherwise", JDomHelper.XSLT_NAMESPACE).setText(Default));
        }
        target.addContent(choose);
    }

    @Override
    protected boolean isTranslated() {
        if (!translated && translatedProperties.isEmpty()) {
            return super.isTranslated();
        }
        return true;
    }

    /**
     * True when the flag is set; otherwise it uses the inherited child scan of isTranslated.
     */
    @Override
    protected boolean hasTranslatedComponents() {
        if (translated) {
            return true;
        }
        return super.isTranslated();
    }

    /**
     * Starts from the Name property and appends any selector. For a translated component named
     * title with no selector, the result is title/title[...], which keeps every child for ALL, the
     * child whose xml:lang equals $LANG, or the untagged child when $LANG is empty. Returns null
     * when there is no Name.
     */
    protected String getElementXPath() {
        String name = properties.get("Name");
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name);

        if (selector != null) {
            sb.append(selector);
        }
        if (translated) {
            sb
                    .append('/').append(name).
                    append("[(string($LANG)='ALL') or (@xml:lang and @xml:lang=string($LANG)) or (string-length($LANG)=0 and not(@xml:lang))]");
        }
        return sb.toString();
    }

    /**
     * This is the name verifyDocument uses to find the component's element among the target's
     * children.
     */
    protected String getComponentName() {
        return properties.get("Name");
    }

    /**
     * Subclasses return this red span instead of output when their configuration is incomplete.
     */
    protected Collection<Element> getErrorMessage(String txt) {
        return Collections.singleton(new Element("span").setAttribute("style", "color:red").setText(txt));
    }

    protected boolean isRequired() {
        return required;
    }

    protected abstract boolean isBlockComponent();
}
