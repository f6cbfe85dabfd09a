/*
 * Represents one portlet placed in a page inside the portlet editor, with a configuration that is
 * either stored inline or kept as a shared document. The constructor resolves the configuration,
 * following a reference of type "atoms" to a document loaded through the editor's clientXML, and
 * derives from it a display name plus either an icon or a read-only XML preview. The nested dialog
 * edits that configuration and, on OK, replaces the portletConfig field, so that save() then
 * writes either the full inline configuration or only a reference to the shared document.
 */
package be.belvino.portlets.editor;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

class PortletInPage extends AbstractPortletComponent {

    /**
     * Holds either the inline configuration element or a reference element with type="atoms" and
     * atoms_idd; save() clones it as it is and the dialog replaces it on OK.
     */
    private Element portletConfig;
    private String name;
    protected final Icon icon;
    private final JComponent previewcomponent;

    /**
     * The config argument may be a reference; the local variable is then replaced by the
     * referenced document's root, while the field keeps the reference.
     */
    PortletInPage(PortletEditorComponent editor, Element e, Element config) throws Exception {

        super(editor, e);

        this.portletConfig = config;

        String portletconfig_type = config.getAttributeValue("type");

        // Only a missing type (inline) or "atoms" (shared reference) is accepted; any other value
        // stops construction.
        if (portletconfig_type != null) {

            if (!portletconfig_type.equals("atoms")) {

                throw new IllegalArgumentException("invalid config type: " + portletconfig_type);
            }

            int idd = Integer.parseInt(config.getAttributeValue("atoms_idd"));

            // Fetched with false here, whereas the edit dialog fetches with true and later calls
            // unlock.
            config = editor.params.clientXML.getDocument(idd, false).getRootElement();

            if (!"portletConfig".equals(config.getName())) {

                throw new Exception("Document " + idd + " is not a portletConfig");
            }
        }

        String portletClass = config.getChildTextTrim("portletClass");

        // An explicit portletName wins; otherwise the editor supplies a name for the class.
        name = config.getChildText("portletName");

        if (name == null) {

            name = editor.getPortletName(portletClass);
        }

        // From here config is only the nested config element, possibly null, and serves only for
        // the text preview.
        config = config.getChild("config");

        if (portletClass == null) {

            throw new NullPointerException("Missing portletClass");
        }

        // The icon is a classpath resource named after the class, so class a.B looks for
        // be/belvino/portlets/editor/images/a.B.png; if that resource is missing, icon stays null.
        final String icon_png_resource = "be/belvino/portlets/editor/images/" + portletClass + ".png";

        if (getClass().getClassLoader().getResource(icon_png_resource) == null) {

            icon = null;

        } else {

            icon = ToolkitHelper.getIcon(icon_png_resource);
        }

        // Without an icon, the preview is a 4-row by 16-column read-only text area showing the
        // config content, pretty-printed, or empty when there is none; with an icon there is no
        // preview, and getComponent returns null.
        if (icon == null) {

            JTextArea comp = new JTextArea(4, 16);

            if (config != null) {

                comp.setText(new XMLOutputter(Format.getPrettyFormat()).outputString(config.getContent()));
            }

            comp.setEditable(false);

            previewcomponent = new JScrollPane(comp);

        } else {

            previewcomponent = null;
        }
    }

    Icon getIcon() {

        if (icon != null) {

            return icon;
        }

        return ToolkitHelper.getIcon("images/attribute.gif");
    }

    JComponent getComponent() {

        return previewcomponent;
    }

    String getComponentName() {

        return name;
    }

    void changeState() {
    }

    protected DialogConfig getEditDialog(AbstractPortletLayout parent, Wrapper wrapper) throws Exception {

        return new DialogConfigPortlet(parent, wrapper);
    }

    boolean contains(Wrapper wrapper) {

        return false;
    }

    /**
     * Clones the configuration, so later changes to the field leave the returned tree unchanged,
     * then applies addTransform to the wrapping component element.
     */
    Element save() throws Exception {

        Element e = new Element("component");

        e.addContent((Element) portletConfig.clone());

        addTransform(e);

        return e;
    }

    /**
     * Reads the stored field, so it reflects the last choice confirmed with OK and not the radio
     * buttons of an open dialog.
     */
    boolean isShared() {

        return "atoms".equals(portletConfig.getAttributeValue("type"));
    }

    private class DialogConfigPortlet extends DialogConfig implements ItemListener {

        /**
         * Shadows the outer portletConfig field; this is the loaded editor object whose save()
         * produces the new configuration element.
         */
        private final AbstractPortletConfig portletConfig;
        private final JCheckBox cbRequired;
        private final JRadioButton rbShared;
        private final JRadioButton rbEmbed;
        /**
         * Set while itemStateChanged runs, so radio selections made by the handler itself are
         * ignored and do not re-enter it.
         */
        private volatile boolean locked;
        /**
         * Id of the shared document being edited, or -1 when the configuration is embedded; the
         * radio handler and close() both branch on it.
         */
        private int atoms_idd;

        DialogConfigPortlet(AbstractPortletLayout parent, Wrapper wrapper) throws Exception {

            super(parent, wrapper);

            Element config;

            if ("atoms".equals(PortletInPage.this.portletConfig.getAttributeValue("type"))) {

                atoms_idd = Integer.parseInt(PortletInPage.this.portletConfig.getAttributeValue("atoms_idd"));

                // A shared portlet is edited through the referenced document, fetched with true;
                // an embedded one is edited through the stored element directly.
                config = PortletInPage.this.editor.params.clientXML.getDocument(atoms_idd, true).getRootElement();

            } else {

                atoms_idd = -1;

                config = PortletInPage.this.portletConfig;
            }

            ButtonGroup bgShared = new ButtonGroup();
            JPanel panelShared = new JPanel(new FlowLayout());
            addToGeneralPanel("Partagé : ", panelShared, 0.0);
            panelShared.add(rbShared = new JRadioButton("Oui", atoms_idd >= 0));
            bgShared.add(rbShared);
            panelShared.add(rbEmbed = new JRadioButton("Non", atoms_idd < 0));
            bgShared.add(rbEmbed);
            rbShared.addItemListener(this);
            rbEmbed.addItemListener(this);

            portletConfig = AbstractPortletConfig.loadPortlet(PortletInPage.this.editor.params, config);
            setTitle(PortletInPage.this.editor.getPortletName(portletConfig.getPortletClass()));

            addToGeneralPanel(portletConfig, 1.0);

            addToAdvancedPanel(null, cbRequired = new JCheckBox("Portlet nécessaire"), 0.0);

            // Checked unless the stored element says required="false", so a missing attribute
            // counts as required.
            cbRequired.setSelected(!"false".equals(PortletInPage.this.portletConfig.getAttributeValue("required")));

            // The finally block runs only after setVisible returns or throws, so the shared
            // document is passed to unlock after the dialog has been shown.
            try {

                setVisible();

            } finally {

                if (atoms_idd > 0) {

                    PortletInPage.this.editor.params.clientXML.unlock(atoms_idd);
                }
            }
        }

        @Override
        protected String close(boolean ok) throws Exception {

            if (ok) {

                // The edited configuration is written to the shared document under its
                // portletName; the page keeps only a reference holding the id twice, as atoms_idd
                // and as idd in the ATOMS namespace.
                if (atoms_idd > -1) {

                    Element e = portletConfig.save();

                    PortletInPage.this.editor.params.clientXML.updateDocument(
                            atoms_idd,
                            e.getChildText("portletName"),
                            new Document(e));

                    PortletInPage.this.portletConfig = new Element("portletConfig").
                            setAttribute("type", "atoms").
                            setAttribute("atoms_idd", String.valueOf(atoms_idd)).
                            setAttribute("idd", String.valueOf(atoms_idd), ATomsNamespaceHelper.NAMESPACE);

                } else {

                    PortletInPage.this.portletConfig = portletConfig.save();
                }

                // Passes null when checked and "false" otherwise, matching the constructor, which
                // treats only "false" as not required.
                JDomHelper.setAttribute(PortletInPage.this.portletConfig, "required", cbRequired.isSelected() ? null : "false");

                this.element = PortletInPage.this.save();
            }

            return super.close(ok);
        }

        public void itemStateChanged(ItemEvent e) {

            if (locked) {

                return;
            }

            // Deselection events are ignored, so each switch is handled once, through the button
            // that became selected.
            if (e.getStateChange() != ItemEvent.SELECTED) {

                return;
            }

            locked = true;

            try {

                if (rbEmbed.isSelected()) {

                    if (atoms_idd < 0) {

                        return;
                    }

                    // Going local unlocks the document and sets the id to -1, so on OK the
                    // configuration already loaded in the editor is saved inline; Cancel or an
                    // unlock failure restores "Oui".
                    if (JOptionPane.showConfirmDialog(this, "Faire une copie locale du Portlet partagé ?", "Partage", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {

                        try {

                            PortletInPage.this.editor.params.clientXML.unlock(atoms_idd);

                            atoms_idd = -1;

                            return;

                        } catch (Exception ex) {

                            params.showErrorMessage(this, ex);
                        }
                    }

                    rbShared.setSelected(true);

                    return;
                }

                if (rbShared.isSelected()) {

                    if (atoms_idd >= 0) {

                        return;
                    }

                    // Sharing creates an empty portletConfig document in the editor's portlet
                    // category, fetches it with true, then calls close(true), which stores the
                    // current configuration in it; that result is passed to close again.
                    if (JOptionPane.showConfirmDialog(this, "Extraire le Portlet local dans une copie partageable ?", "Partage", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {

                        try {

                            int category = PortletInPage.this.editor.getPortletCategory();

                            if (category <= 0) {

                                throw new Exception("portlets category not found");
                            }

                            atoms_idd = params.clientXML.addDocument("portlet", new Document(new Element("portletConfig")), category);

                            params.clientXML.getDocument(atoms_idd, true);

                            close(close(true));

                            return;

                        } catch (Exception ex) {

                            // On failure the id is reset and "Non" restored, so the portlet stays
                            // embedded.
                            atoms_idd = -1;

                            rbEmbed.setSelected(true);

                            params.showErrorMessage(this, ex);
                        }
                    }

                    rbEmbed.setSelected(true);
                }

            } finally {

                locked = false;
            }
        }
    }
}
