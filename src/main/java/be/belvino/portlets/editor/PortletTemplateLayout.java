/*
 * Edits an inner-template layout whose structure is an HTML element held in html, with its zones
 * derived from that element by findZones. The constructor takes the definition's html or body
 * child, or builds a default page with one zone. save appends a copy of that element to the layout
 * written by the superclass. The nested dialog edits the HTML as text and, when saving, parses it,
 * checks the root, recomputes the zones and rebuilds the dialog's element from the new state.
 */
package be.belvino.portlets.editor;

import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.syntax.JEditTextArea;
import be.belvino.util.swing.syntax.tokenmarker.XMLTokenMarker;

import java.awt.event.ActionEvent;
import java.io.StringReader;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Composant template interne.
 *
 */
class PortletTemplateLayout extends AbstractPortletTemplateLayout {
    /**
     * Nom a afficher.
     */
    public static final String NAME = "Template interne";
    /**
     * Nom de la classe code java pour executer le composant.
     */
    public static final String CLASS = "be.belvino.portlets.layout.TemplateLayout";
    /**
     * XML de definition
     */
    public static final String DEF = "<component><container><layout class=\""
            + CLASS + "\"/><body><h1>Page</h1><div id=\"zone:zone1\"></div></body></container></component>";
    /**
     * Icone a afficher.
     */
    public static final String ICON = "components/be.belvino.xml.text.HtmlEditor.gif";

    private Element html;
    private String[] zones;

    PortletTemplateLayout(PortletEditorComponent parent, Element definition, Iterator<Element> portlets, Element config, String prefix)
            throws Exception {
        super(parent, definition, portlets, config, prefix);
        // le html
        html = definition.getChild("html");
        if (html == null) {
            html = definition.getChild("body");
            if (html == null) {
                // With neither an html nor a body child, a minimal page is built with a title, a
                // heading and one div marked as zone "zone:zone1".
                html = new Element("html").addContent(new Element("head").addContent(new Element("title").setText("Page"))).addContent(new Element("body").addContent(new Element("h1").setText("Page")).addContent(
                        new Element("div").setAttribute("zone", "zone:zone1")));
            }
        }
        // les zones
        try {
            // If findZones throws an IllegalStateException, the trace is printed and zones stays
            // null, which getZones then returns.
            zones = findZones(html);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    Icon getIcon() {
        return ToolkitHelper.getIcon(ICON);
    }

    @Override
    String getComponentName() {
        return NAME;
    }

    @Override
    String[] getZones() {
        return zones;
    }

    @Override
    Element save() throws Exception {
        // html is cloned because it can still belong to the definition or to an earlier tree, and
        // a JDOM element can only have one parent.
        Element root = super.save();
        Element layout = root.getChild("container").getChild("layout");
        layout.setAttribute("class", CLASS);
        // le html
        if (html != null) layout.addContent((Element) html.clone());
        return root;
    }

    /**
     * Fenetre de config du template
     */
    @Override
    protected AbstractPortletComponent.DialogConfig getEditDialog(AbstractPortletLayout layout, Wrapper wrapper)
            throws Exception {
        return new DialogConfigUnknown(layout, wrapper);
    }

    protected class DialogConfigUnknown extends AbstractPortletLayout.DialogConfigLayout {
        private final JEditTextArea areaHtml;

        DialogConfigUnknown(AbstractPortletLayout layout, Wrapper wrapper) throws Exception {
            super(layout, wrapper);
            // gui
            addToGeneralPanel("Template : ", areaHtml = new JEditTextArea(true), 1.0);
            areaHtml.setTokenMarker(new XMLTokenMarker());
            Format format = JDomHelper.getEditFormat();
            format.setIndent("\t");
            // The text area shows the current html serialized with tab indentation.
            areaHtml.setText(new XMLOutputter(format).outputString(PortletTemplateLayout.this.html));
            areaHtml.setFirstLine(0);
            areaHtml.getDocument().getDocumentProperties().put("tabSize", new Integer(2));
            setVisible();
        }

        @Override
        public void actionPerformed(ActionEvent a) {
            try {
                // Delete on a template holding a single component, once confirmed, replaces the
                // dialog's element by that component's saved XML, so the inner component is kept
                // without the template. Any other action goes to the superclass.
                if (a.getSource() == bDelete
                        && PortletTemplateLayout.this.wrappers.size() == 1
                        && JOptionPane.showConfirmDialog(this, "Extraire le composant interne ?") == JOptionPane.YES_OPTION) {
                    element = PortletTemplateLayout.this.wrappers.get(0).save();
                    close(null);
                } else {
                    super.actionPerformed(a);
                }
            } catch (Exception e) {
                // Errors are shown to the user instead of being thrown from the event handler.
                params.showErrorMessage(this, e);
            }
        }

        @Override
        protected String close(boolean saveParams) throws Exception {
            if (saveParams) {
                // Text that isn't well-formed XML makes build throw, and close ends with that
                // exception.
                Document doc = new SAXBuilder().build(new StringReader(areaHtml.getText()));
                if (doc == null) return "Missing content";
                Element root = doc.getRootElement();
                // Returning a message instead of null stops the change from being applied.
                if (!"html".equals(root.getName()) && !"body".equals(root.getName())) {
                    return "Root element must be html or body";
                }
                // Zones are found before super.close commits anything, so HTML whose zones cannot
                // be read fails without changing the layout.
                String[] zones = PortletTemplateLayout.this.findZones(root);
                String result = super.close(saveParams);
                if (result != null) return result;
                JDomHelper.clean(root);
                // The root is detached from the parsed document so that the layout owns it alone;
                // the dialog's element is then regenerated from the new html and zones.
                PortletTemplateLayout.this.html = (Element) root.detach();
                PortletTemplateLayout.this.zones = zones;
                // reset
                this.element = PortletTemplateLayout.this.save();
            } else {
                return super.close(saveParams);
            }
            return null;
        }
    }
}
