/*
 * Keeps a layout whose class the editor does not model. The portlets are edited as in a flow
 * layout, while the original layout element is stored unchanged in layoutconfig and put back first
 * in the container on save. The nested dialog lets the class attribute and the layout's inner XML
 * be edited as text, and on saving it moves the edited nodes into layoutconfig.
 */
package be.belvino.portlets.editor;

import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Composant "inconnu" : on garde la configuration originale du layout.
 *
 */
class PortletUnknownLayout extends PortletFlowLayout {
    /**
     * Nom a afficher.
     */
    public static final String NAME = "Unknown";
    /**
     * Icone a afficher.
     */
    public static final String ICON = "images/state_2.gif";

    private Element layoutconfig;

    PortletUnknownLayout(PortletEditorComponent parent, Element layout, Iterator<Element> portlets, Element config, String prefix)
            throws Exception {
        super(parent, portlets, config, prefix);
        // Kept by reference; save inserts a clone, so the stored element stays usable for later
        // saves.
        layoutconfig = layout;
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
        return new String[0];
    }

    @Override
    Element save() throws Exception {
        Element root = super.save();
        // Inserted at index 0 so the layout element comes before any content already in the
        // container.
        root.getChild("container").addContent(0, (Element) layoutconfig.clone());
        return root;
    }

    /**
     * Fenetre de config du layout inconnu
     */
    @Override
    protected AbstractPortletComponent.DialogConfig getEditDialog(AbstractPortletLayout layout, Wrapper wrapper)
            throws Exception {
        return new DialogConfigUnknown(layout, wrapper);
    }

    protected class DialogConfigUnknown extends AbstractPortletLayout.DialogConfigLayout {
        private final JTextField tfLayoutClass;
        private final HighlightTextPane textpane;
        private final XmlHighlighter highlighter;

        DialogConfigUnknown(AbstractPortletLayout parent, Wrapper wrapper) throws Exception {
            super(parent, wrapper);
            // layout
            addToGeneralPanel("Classe : ", tfLayoutClass = new JTextField(PortletUnknownLayout.this.layoutconfig.getAttributeValue("class")), 0.0);
            // configuration xml
            highlighter = new XmlHighlighter();
            textpane = new HighlightTextPane(highlighter);
            // The editor works on a copy of layoutconfig's children under a new layout root, so
            // the stored configuration stays unchanged until a save goes through.
            Element root = new Element("layout");
            root.addContent(PortletUnknownLayout.this.layoutconfig.cloneContent());
            highlighter.setDocument(new Document(root));
            addToGeneralPanel("Configuration : ", new JScrollPane(textpane), 1.0);
            setVisible();
        }

        @Override
        public void actionPerformed(ActionEvent a) {
            try {
                // Delete with a single inner component, once confirmed, makes the dialog's element
                // that component's saved XML, keeping it without this layout.
                if (a.getSource() == bDelete
                        && PortletUnknownLayout.this.wrappers.size() == 1
                        && JOptionPane.showConfirmDialog(this, "Extraire le composant interne ?") == JOptionPane.YES_OPTION) {
                    element = PortletUnknownLayout.this.wrappers.get(0).save();
                    close(null);
                } else {
                    super.actionPerformed(a);
                }
            } catch (Exception e) {
                params.showErrorMessage(this, e);
            }
        }

        @Override
        protected String close(boolean saveParams) throws Exception {
            // The superclass close runs first; any message it returns ends the call before
            // layoutconfig is touched.
            String result = super.close(saveParams);
            if (result != null) return result;
            if (saveParams) {
                try {
                    // mise a jour de la configuration du layout
                    Iterator<?> iter = highlighter.getDocument().getRootElement().getContent().iterator();
                    PortletUnknownLayout.this.layoutconfig.getContent().clear();
                    while (iter.hasNext()) {
                        Content c = (Content) iter.next();
                        iter.remove();
                        PortletUnknownLayout.this.layoutconfig.addContent(c.detach());
                    }
                    String _class = StringHelper.getStringOrNull(tfLayoutClass.getText());
                    // When getStringOrNull gives null for the field text, the class attribute is
                    // removed instead of set.
                    if (_class == null) PortletUnknownLayout.this.layoutconfig.removeAttribute("class");
                    else PortletUnknownLayout.this.layoutconfig.setAttribute("class", _class);
                } catch (Exception e) {
                    return "XML invalide:\n" + e;
                }
            }
            return null;
        }
    }
}
