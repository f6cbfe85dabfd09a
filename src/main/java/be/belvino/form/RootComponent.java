/*
 * Builds the root of the component tree from a form definition. The constructor reads the optional
 * tag and use attributes and collects metas. It turns every other child element into components or
 * HTML elements through filterElement, which maps component nodes to classes listed in
 * components.properties and lifts block components out of inline HTML elements. Once the tree is
 * complete, setSelectors numbers components with XPath positional predicates. verifyDocument
 * checks the root tag before delegating, and toStylesheet wraps all generated content in one
 * template that is reached by an apply-templates call in mode document.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.data.MapObjectInt;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Point d'entrée.
 * 
 */
class RootComponent extends Component {
    /**
     * Maps the class attribute of component nodes to the names of implementing classes, and is
     * loaded once at class initialisation from components.properties in this package.
     */
    private static final Properties SWINGFORM_COMPONENTS = new Properties();
    
    static {
        final InputStream props = RootComponent.class.getClassLoader().getResourceAsStream(RootComponent.class.getPackage().getName().replace('.', '/') + "/components.properties");
        try {
            // A load failure is only printed, leaving the map empty; buildComponent then finds no
            // entry and returns an UnknownComponent for every component node.
            SWINGFORM_COMPONENTS.load(props);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                props.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Classes à inclure dans les constructeurs de composants
     */
    private static final Class<?>[] COMPONENT_CONSTRUCTOR = { RootComponent.class, Element.class };
    
    /**
     * Names of HTML elements treated as inline: filterElement splits these around block components
     * so that a block never stays nested inside one of them.
     */
    private static final Set<String> INLINE_CONTENT_ELEMENTS = new HashSet<String>();
    static {
        INLINE_CONTENT_ELEMENTS.add("p");
        INLINE_CONTENT_ELEMENTS.add("tt");
        INLINE_CONTENT_ELEMENTS.add("b");
        INLINE_CONTENT_ELEMENTS.add("i");
        INLINE_CONTENT_ELEMENTS.add("u");
        INLINE_CONTENT_ELEMENTS.add("s");
        INLINE_CONTENT_ELEMENTS.add("strike");
        INLINE_CONTENT_ELEMENTS.add("big");
        INLINE_CONTENT_ELEMENTS.add("small");
        INLINE_CONTENT_ELEMENTS.add("em");
        INLINE_CONTENT_ELEMENTS.add("strong");
        INLINE_CONTENT_ELEMENTS.add("dfn");
        INLINE_CONTENT_ELEMENTS.add("code");
        INLINE_CONTENT_ELEMENTS.add("samp");
        INLINE_CONTENT_ELEMENTS.add("kbd");
        INLINE_CONTENT_ELEMENTS.add("var");
        INLINE_CONTENT_ELEMENTS.add("cite");
        INLINE_CONTENT_ELEMENTS.add("abbr");
        INLINE_CONTENT_ELEMENTS.add("acronym");
        INLINE_CONTENT_ELEMENTS.add("a");
        INLINE_CONTENT_ELEMENTS.add("q");
        INLINE_CONTENT_ELEMENTS.add("sub");
        INLINE_CONTENT_ELEMENTS.add("sup");
        INLINE_CONTENT_ELEMENTS.add("span");
        INLINE_CONTENT_ELEMENTS.add("bdo");
        INLINE_CONTENT_ELEMENTS.add("address");
        INLINE_CONTENT_ELEMENTS.add("pre");
        INLINE_CONTENT_ELEMENTS.add("dt");
        INLINE_CONTENT_ELEMENTS.add("label");
        INLINE_CONTENT_ELEMENTS.add("legend");
        INLINE_CONTENT_ELEMENTS.add("caption");
    }
    
    private final Map<String,String> metas;
    private final String tag;
    private final int use;
    
    RootComponent(final Element node) {
        // The superclass receives a synthetic component node with a fixed class attribute, instead
        // of the definition's root element.
        super(null, new Element("component").setAttribute("class", "be.belvino.xml.text.SwingEditor"));
        // A null tag means any root name is accepted, both by verifyDocument and in the generated
        // match and select expressions ("*").
        this.tag = StringHelper.getStringOrNull(node.getAttributeValue("tag"));
        String us = node.getAttributeValue("use");
        // Without a use attribute the value is 0x1F, which has the five low bits set; a
        // non-numeric value makes parseInt throw NumberFormatException out of the constructor.
        if(us == null)
            use = 0x1F;
        else
            use = Integer.parseInt(us);
        Map<String,String> m = null;
        for (final Element e : (List<Element>) node.getChildren()) {
            // If several metas elements exist, each one replaces the map, so only the last is
            // kept; a meta name repeated inside it keeps its last value.
            if ("metas".equals(e.getName())) {
                m = new HashMap<String,String>();
                for (final Element e2 : (List<Element>) e.getChildren("meta")) {
                    m.put(e2.getAttributeValue("name"), e2.getAttributeValue("value"));
                }
            }
            else {
                // Only element children are read here, so text directly under the definition root
                // is dropped; each element is converted by filterElement and appended to the
                // root's content.
                addContent(filterElement(e));
            }
        }
        this.metas = m;
        // Selectors are assigned only after the whole tree is built, because the numbering needs
        // every component to be present.
        setSelectors(this);
    }
    
    /**
     * Filtre l'élément pour déplacer les composants bloc hors des éléments en ligne, afin de gérer correctement les
     * blocs.
     */
    List<Content> filterElement(final Element el) {
        // There are three cases: component nodes become built Components; inline HTML elements may
        // be split around block components; and any other element is wrapped whole, with its
        // children filtered.
        if ("component".equals(el.getName())) {
            return Collections.<Content>singletonList(buildComponent(el));
        }
        else if (INLINE_CONTENT_ELEMENTS.contains(el.getName())) {
            // Example: a p holding text, then a block component, then more text yields [p(text),
            // component, p(text)], where each piece is a new HtmlElement built from the same
            // source element.
            final ArrayList<Content> resultats = new ArrayList<Content>();
            HtmlElement html = new HtmlElement(el);
            for (final Content content : getFilterredElements(el)) {
                if (content instanceof Component && ((Component) content).isBlockComponent()) {
                    // An empty piece before a block is skipped, so a p that starts with a block
                    // component emits no empty p ahead of it.
                    if (!html.getContent().isEmpty()) resultats.add(html);
                    resultats.add(content);
                    html = new HtmlElement(el);
                }
                else {
                    html.addContent(content);
                }
            }
            // A p containing only a block component yields just the component, because the last
            // result is a component and the trailing piece is empty; an empty p still yields one
            // empty p, because the results are empty.
            if (resultats.isEmpty() || !(resultats.get(resultats.size() - 1) instanceof Component) || !html.getContent().isEmpty()) {
                resultats.add(html);
            }
            return resultats;
        }
        else {
            final HtmlElement html = new HtmlElement(el);
            html.addContent(getFilterredElements(el));
            return Collections.<Content>singletonList(html);
        }
    }
    
    private List<Content> getFilterredElements(final Element el) {
        final ArrayList<Content> res = new ArrayList<Content>();
        // Elements are filtered recursively, so nested inline elements are split as well; other
        // content is cloned because JDOM content can belong to only one parent at a time.
        for (final Content c : (List<Content>) el.getContent()) {
            if (c instanceof Element) {
                res.addAll(filterElement((Element) c));
            }
            else {
                res.add((Content) c.clone());
            }
        }
        return res;
    }
    
    /**
     * Gives each component returned by getSubComponents a 1-based positional predicate counted per
     * Name, then recurses, with the counter restarting for each component's own subcomponents. For
     * example, components named a, b, a get [1], [1], [2].
     */
    private void setSelectors(final Component component) {
        final List<Component> liste = new ArrayList<Component>();
        component.getSubComponents(liste, true);
        final Iterator<Component> iterator = liste.iterator();
        final MapObjectInt<String> names = new MapObjectInt<String>();
        while (iterator.hasNext()) {
            final Component cmp = iterator.next();
            final String name = cmp.getProperty("Name");
            final int id = names.get(name, 1);
            cmp.selector = "[" + id + "]";
            names.put(name, id + 1);
            setSelectors(cmp);
        }
    }
    
    /**
     * Retourne la méta-information associée à la clé donnée.
     */
    String getMeta(final String key) {
        // metas is null when the definition had no metas element, so every key then yields null.
        if (metas == null) return null;
        return metas.get(key);
    }
    
    int getuse(){
        return use;
    }
    
    /**
     * @return <code>true</code>
     */
    @Override
    protected boolean isBlockComponent() {
        return true;
    }
    
    /**
     * Retourne le nom du tag racine du document source. Peut-être <code>null</code> si tous les noms sont acceptés.
     */
    String getTag() {
        return tag;
    }
    
    @Override
    boolean verifyDocument(final Element el, final Collection<String> errors, final Locale locale) {
        boolean res = true;
        // On a tag mismatch with no error collection, the method returns false at once. With a
        // collection it records "Wrong root tag", but the && below short-circuits, so the children
        // are not checked and no further errors are collected.
        if (tag != null && !el.getName().equals(tag)) {
            if (errors == null) return false;
            res = false;
            errors.add("Wrong root tag");
        }
        return res && super.verifyDocument(el, errors, locale);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    Collection<? extends Content> toStylesheet(final FormElement.StyleSheet styleSheet) {
        return toStylesheet(styleSheet, null);
    }
    
    /**
     * Génère le xslt à utiliser pour ce composant.
     * 
     * @param templateName
     *            nom à donner au template (&lt;xsl:template name="templateName">). Si <code>null</code>, le template
     *            est associé au tag racine en mode <code>document</code>.
     * @return L'appel <code>apply-templates</code> vers le template principal.
     */
    Collection<? extends Content> toStylesheet(final FormElement.StyleSheet styleSheet, final String templateName) {
        final Element template = new Element("template", JDomHelper.XSLT_NAMESPACE);
        // With no template name, the template matches the root tag (or any element when tag is
        // null) in mode document; with a name, it becomes a named template, although the returned
        // call still uses mode document.
        if (templateName == null) {
            template.setAttribute("match", tag == null ? "*" : tag).setAttribute("mode", "document");
        }
        else {
            template.setAttribute("name", templateName);
        }
        // FormElement children generate their own XSLT, and any other content is cloned into the
        // template.
        for (final Content child : (List<Content>) getContent()) {
            if (child instanceof FormElement) {
                template.addContent(((FormElement) child).toStylesheet(styleSheet));
            }
            else {
                template.addContent((Content) child.clone());
            }
        }
        // A null mode leaves the template's attributes as set above; with the SwingForm
        // stylesheet, a template whose hash matches one already added is dropped.
        styleSheet.addTemplate(template, null);
        
        return Collections.singleton(new Element("apply-templates", JDomHelper.XSLT_NAMESPACE).setAttribute("select", tag == null ? "*" : tag).setAttribute("mode", "document"));
    }
    
    /**
     * Construit un sous-composant.
     * 
     * @param el
     *            Un node XML &lt;component>.
     * @return Le composant construit, ou un {@link UnknownComponent} si sa classe n'a pas pu être instanciée.
     */
    Component buildComponent(final Element el) {
        // The class attribute is looked up in components.properties. A missing entry prints a
        // warning and an empty entry silently falls through; both end with an UnknownComponent.
        // Otherwise the class is loaded and its (RootComponent, Element) constructor is invoked
        // reflectively.
        final String componentname = el.getAttributeValue("class");
        final String classname = SWINGFORM_COMPONENTS.getProperty(componentname);
        if (classname == null) {
            System.err.println("Unknown swingForm component: " + componentname);
        }
        else if (classname.length() > 0) {
            try {
                final Class<? extends Component> clazz = Class.forName(classname).asSubclass(Component.class);
                final Constructor<? extends Component> constructor = clazz.getDeclaredConstructor(COMPONENT_CONSTRUCTOR);
                if (constructor != null) return constructor.newInstance(this, el);
            }
            catch (RuntimeException e) {
                // Unchecked exceptions propagate to the caller, for example a ClassCastException
                // from asSubclass when the listed class is not a Component.
                throw e;
            }
            catch (Exception e) {
                // Checked exceptions are printed and fall through to an UnknownComponent. These
                // include a missing class or constructor, and any exception thrown inside the
                // constructor, which newInstance wraps.
                e.printStackTrace();
            }
        }
        return new UnknownComponent(this, el);
    }
}
