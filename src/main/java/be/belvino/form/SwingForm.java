package be.belvino.form;

import be.belvino.util.JDomHelper;
import be.belvino.util.data.SetLong;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Permet de créer une interface graphique à partir d'un XML et vice-versa.
 * Permet de vérifier la validité formelle d'un document XML.
 */
public class SwingForm {
    /**
     * Préfix de l'espace de nom XML utilisé dans les "méta-informations" relatives au composants
     * SwingForm.
     * 
     * @see #NAMESPACE_URI
     */
    public static final String NAMESPACE_PREFIX = "sf";

    /**
     * Espace de nom XML utilisé dans les "méta-informations" relatives au composants SwingForm.
     * 
     * @see #NAMESPACE_PREFIX
     */
    public static final String NAMESPACE_URI = "http://www.formvendor.example/atoms/SwingForm";

    /**
     * Espace de nom XML utilisé dans les "méta-informations" relatives au composants SwingForm.
     */
    public static final Namespace NAMESPACE = Namespace.getNamespace(NAMESPACE_PREFIX, NAMESPACE_URI);

    /**
     * Noeud racine du graphe XML de l'interface graphique.
     */
    private final RootComponent root;

    /**
     * Crée une interface graphique à partir du document.
     * 
     * @param document
     *            XML avec la définition de l'interface graphique.
     */
    public SwingForm(final Document document) {
        // The definition is read from the document's root element.
        final Element c = document.getRootElement();
        this.root = new RootComponent(c);
    }

    /**
     * Retourne le "tag" du document dont ce composant est responsable.
     * 
     * @return Nom du tag ou <code>null</code> si tous les tags sont acceptés.
     */
    public String getTag() {
        return root.getTag();
    }

    /**
     * Retourne une méta-information associée à la clé donnée.
     * 
     * @param key
     *            clé de la méta-information
     * @return valeur
     */
    public String getMeta(final String key) {
        return root.getMeta(key);
    }
    
    /**
     * Retourne l'usage prévu pour ce SwingForm (<code>0x1F</code> si non précisé).
     * @return usage
     */
    public int getUse() {
        return root.getuse();
    }
    
    /**
     * Vrai s'il existe un composant dont on ne connait pas l'implantation.
     */
    public boolean hasUnknownComponents() {
        return root.hasUnknownComponents();
    }
    
    /**
     * Vérifie la validité du document en fonction des restritions imposées lors de la définition.
     * 
     * @param document
     *            xml box
     * @return <code>true</code> si la définition est respectée.
     */
    public boolean verifyDocument(final Document document) {
        // With a null error collection, no messages are gathered and RootComponent returns as soon
        // as the root tag differs.
        return root.verifyDocument(document.getRootElement(), null, null);
    }

    /**
     * Vérifie la validité du document en fonction des restritions imposées lors de la définition.
     * 
     * @param document
     *            xml box
     * @param error
     *            errueurs étant détectées. <code>null</code> est accepté -> description non demandée.
     * @return <code>true</code> si la définition est respectée.
     */
    public boolean verifyDocument(final Document document, final Collection<String> error) {
        return root.verifyDocument(document.getRootElement(), error, null);
    }

    /**
     * Vérifie la validité du document en fonction des restritions imposées lors de la définition.
     * 
     * @param document
     *            xml box
     * @param error
     *            errueurs étant détectées. <code>null</code> est accepté -> description non demandée.
     * @param locale
     *            pour retrouver les attributs traduits
     * @return <code>true</code> si la définition est respectée.
     */
    public boolean verifyDocument(final Document document, final Collection<String> error, final Locale locale) {
        return root.verifyDocument(document.getRootElement(), error, locale);
    }

    /**
     * Génère le xslt à utiliser pour ce composant.<br/>
     * Le sélecteur de branchement proposé est basé sur le tag donné dans le code du composant.<br/>
     * Si ce tag n'est pas présent, le sélecteur sur &lt;*> est utilisé.
     * 
     * @param buildRoot
     *            si <code>true</code> un template sur la racine du document à transformer sera généré.
     * @return un document XSLT 1.0.
     */
    public Document getStyleSheet(final boolean buildRoot) {
        return getStyleSheet(buildRoot, null);
    }

    /**
     * Génère le xslt à utiliser pour ce composant.
     * 
     * @param buildRoot
     *            si <code>true</code> un template sur la racine du document à transformer sera généré.
     * @param baseModeName
     *            nom de base de l'espace dont les modes des templates relatifs à ce xslt s'incrirront. Utilisez
     *            <code>null</code> pour utiliser le tag de ce bloc.
     * @return un document XSLT 1.0.
     */
    public Document getStyleSheet(final boolean buildRoot, final String baseModeName) {
        // With no baseModeName and no tag, the base mode is null, and string concatenation then
        // yields modes such as "null-tab-0".
        final String baseMode = baseModeName != null ? baseModeName : root.getTag();
        final StyleSheet styleSheet = new StyleSheet(baseMode, root.isTranslated());
        // This must run before getStylesheet, because templates, imports and ids are collected
        // while the component tree is traversed.
        final Collection<? extends Content> children = root.toStylesheet(styleSheet);
        final Element stylesheet = styleSheet.getStylesheet();
        if (buildRoot) {
            // The "/" template only wraps the apply-templates call returned for the root.
            stylesheet.addContent(new Element("template", JDomHelper.XSLT_NAMESPACE)
                                          .setAttribute("match", "/").addContent(children));
        }
        return new Document(stylesheet);
    }

    /**
     * Crée un document XSLT (mais pas de template global racine) générant le contenu de cet éditeur dans un template
     * nommé.
     * 
     * @param name
     *            nom du template.
     * @return Document XSLT
     */
    public Document getStyleSheet(final String name) {
        return getStyleSheet(name, null);
    }

    /**
     * Crée un document XSLT (mais pas de template global racine) générant le contenu de cet éditeur dans un template
     * nommé.
     * 
     * @param name
     *            nom du template.
     * @param baseModeName
     *            nom de base de l'espace dont les modes des templates relatifs à ce xslt s'incrirront. Utilisez
     *            <code>null</code> pour utiliser le tag de ce bloc.
     * @return Document XSLT
     */
    public Document getStyleSheet(final String name, final String baseModeName) {
        // The name is required; with null, the root would build a match template instead of a
        // named one.
        if (name == null) throw new NullPointerException("Missing rootName");
        final String baseMode = baseModeName != null ? baseModeName : root.getTag();
        final StyleSheet styleSheet = new StyleSheet(baseMode, root.isTranslated());
        // The returned apply-templates call is discarded; only the named template is kept.
        root.toStylesheet(styleSheet, name);
        return new Document(styleSheet.getStylesheet());
    }

    private static class StyleSheet implements FormElement.StyleSheet {
        private final List<Element> templates = new ArrayList<Element>();
        private final SetLong       hashes    = new SetLong();
        private final Set<String>   imports   = new LinkedHashSet<String>();
        private int                 id;
        private final String        basemode;
        private final boolean       translated;

        private StyleSheet(final String basemode, final boolean translated) {
            this.basemode = basemode;
            this.translated = translated;
        }

        private Element getStylesheet() {
            // Imports are written first, as XSLT 1.0 requires xsl:import to precede every other
            // top-level element. Next comes the LANG parameter, only for translated forms, then
            // the templates in insertion order.
            final Element res = new Element("stylesheet", JDomHelper.XSLT_NAMESPACE).setAttribute("version", "1.0");
            for (final String i : imports) {
                res.addContent(new Element("import", JDomHelper.XSLT_NAMESPACE).setAttribute("href", i));
            }
            if (translated) {
                res.addContent(new Element("param", JDomHelper.XSLT_NAMESPACE).setAttribute("name", "LANG"));
            }
            res.addContent(templates);
            return res;
        }

        @Override
        public String generateUniqueID() {
            // Ids start at 0 and are unique only within this stylesheet.
            return String.valueOf(id++);
        }

        @Override
        public void addImport(final String href) {
            // The LinkedHashSet writes a repeated href once, in first-added order.
            imports.add(href);
        }

        @Override
        public String addTemplate(final Element template, final String mode) {
            final String resName;
            if (mode == null) {
                resName = null;
            }
            else {
                // For example, basemode "doc" and mode "tab-2" give "doc-tab-2". The mode is
                // stored on the template before hashing, so it takes part in the duplicate check.
                resName = basemode + "-" + mode;
                template.setAttribute("mode", resName);
            }
            // Templates with the same 64-bit hash count as duplicates and are added once. The
            // returned mode stays valid because the first copy carries it.
            final long hash = JDomHelper.getLongHashCode(template);
            if (!hashes.contains(hash)) {
                hashes.add(hash);
                templates.add(template);
            }
            return resName;
        }
    }

}
