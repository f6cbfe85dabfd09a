/*
 * Builds the editor's page-layout components from XML and edits them in dialogs. loadComponent
 * reads the first child of a wrapper element to choose the subclass and an optional second child
 * named transform. Subclasses give the Swing view and the save logic; addTransform appends a clone
 * of the stored transform when they save. DialogConfig edits a clone of what the wrapper saves: a
 * General tab with an optional zone combo, and an Advanced tab with a cache combo and an XSLT
 * editor. close(true) writes zone, cache and transform back into that clone, close(false) restores
 * it, and a confirmed delete nulls it.
 */
package be.belvino.portlets.editor;

import be.belvino.awt.Utils;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.XSLTHelper;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;
import be.belvino.util.swing.editor.xml.dtd.DTD;
import be.belvino.xml.edit.XMLEditor;
import be.belvino.xml.xsl.XSLHelper;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import org.jdom.Document;
import org.jdom.Element;

abstract class AbstractPortletComponent {
    final PortletEditorComponent editor;
    private final Element transform;

    AbstractPortletComponent(PortletEditorComponent portletEditor, Element transform) {
        editor = portletEditor;
        this.transform = transform;
    }

    /**
     * Returns null for a null element or one with no children. Only the first two children are
     * read, and any further ones are ignored. For example, <x><portletConfig/><transform/></x>
     * gives a PortletInPage that carries the transform, while <x><include/><foo/></x> throws
     * because the second child is not named transform.
     */
    static AbstractPortletComponent loadComponent(PortletEditorComponent editor, Element component) throws Exception {
        if (component == null) {
            return null;
        }
        Iterator iterator = component.getChildren().iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        Element e = (Element) iterator.next();
        Element transform = null;
        if (iterator.hasNext()) {
            transform = (Element) iterator.next();
            if (!transform.getName().equals("transform")) {
                throw new IOException("invalid content " + transform);
            }
        }
        String name = e.getName();
        if (name.equals("portletConfig")) {
            return new PortletInPage(editor,transform, e);
        } else if (name.equals("container") || name.equals("pageConfig")) {
            return AbstractPortletLayout.loadContainer(editor,e, transform);
        } else if (name.equals("include")) {
            return new Include(editor,e, transform);
        }
        throw new IOException("invalid content " + e);
    }

    abstract JComponent getComponent();

    abstract Element save() throws Exception;

    abstract void changeState();

    /**
     * Clones the transform so that each saved tree gets its own copy and the loaded element is
     * never moved into it. Adds nothing when the component was loaded without a transform.
     */
    protected final Element addTransform(Element element) {
        if (transform != null) {
            element.addContent((Element) transform.clone());
        }
        return element;
    }

    abstract boolean contains(Wrapper wrapper);

    abstract String getComponentName();

    abstract Icon getIcon();

    protected abstract DialogConfig getEditDialog(AbstractPortletLayout parent, Wrapper menu) throws Exception;

    /**
     * Reads the element field of the dialog that getEditDialog builds. After a confirmed delete
     * that field is null, and after a cancel it is a fresh clone of the original.
     */
    protected Element edit(AbstractPortletLayout parent, Wrapper menu) throws Exception {
        return getEditDialog(parent, menu).element;
    }

    /**
     * Inner class, so it reads the enclosing component's transform field to seed the XSLT editor.
     */
    protected abstract class DialogConfig extends SimpleDialog {
        protected final AbstractPortletLayout containingLayout;
        protected final Wrapper wrapper;
        private final JTabbedPane tabs;
        private final JPanel panelGeneral;
        private final GridBagConstraints constraintsGeneral;
        private final JPanel panelAdvanced;
        private final GridBagConstraints constraintsAdvanced;
        protected final JButton bDelete;
        private final JComboBox cbZone;
        private final JComboBox cbCache;
        private HighlightTextPane textpane;
        private XmlHighlighter highlighter;
        /**
         * original is the snapshot taken at construction, and element is the working copy that
         * close mutates or replaces.
         */
        protected final Element original;
        protected Element element;

        protected DialogConfig(AbstractPortletLayout parent, Wrapper wrapper) throws Exception {
            super(Utils.getFirstDialog(editor), editor.params, true);
            this.containingLayout = parent;
            this.wrapper = wrapper;
            // The delete button routes through this dialog's actionPerformed, which intercepts it
            // before the SimpleDialog handling.
            panelButtons.add(bDelete = ToolkitHelper.createButton("DELETE"));
            bDelete.addActionListener(this);
            panelMain.add(tabs = new JTabbedPane(), BorderLayout.CENTER);
            tabs.add("Général", panelGeneral = new JPanel(new GridBagLayout()));
            constraintsGeneral = new GridBagConstraints(
                    1, 1, 1, 1,//cellule x,y (1,1) largeur, hauteur (1,1)
                    0, 0,      //poids x,y
                    GridBagConstraints.NORTH,//aligne en haut
                    GridBagConstraints.BOTH,//taille prop x et y si besoin.
                    new Insets(1, 1, 1, 1),//espace autour de: haut, gauche, bas, droite
                    0, 0);
            tabs.add("Avancé", panelAdvanced = new JPanel(new GridBagLayout()));
            constraintsAdvanced = new GridBagConstraints(
                    1, 1, 1, 1,//cellule x,y (1,1) largeur, hauteur (1,1)
                    0, 0,      //poids x,y
                    GridBagConstraints.NORTH,//aligne en haut
                    GridBagConstraints.BOTH,//taille prop x et y si besoin.
                    new Insets(1, 1, 1, 1),//espace autour de: haut, gauche, bas, droite
                    0, 0);

            // Works on a clone, so edits do not reach the saved tree until the caller takes
            // element, and a cancel can restore it from original.
            original = wrapper.save();
            element = (Element) original.clone();
            // With no parent layout there is neither a zone nor a cache combo, so close leaves
            // those attributes untouched.
            if (parent == null) {
                cbZone = null;
                cbCache = null;
            } else {
                // A null zone array means the parent has no zones and no combo is shown. An empty
                // array makes the combo editable so the user can type any zone name.
                String[] zones = parent.getZones();
                if (zones != null) {
                    addToGeneralPanel("Zone : ", cbZone = new JComboBox(zones), 0);
                    parent.modifyZoneCombo(cbZone);
                    if (zones.length == 0) {
                        cbZone.setEditable(true);
                    }
                    if (element.getAttributeValue("zone") != null) {
                        cbZone.setSelectedItem(element.getAttributeValue("zone"));
                    } else {
                        // A missing zone selects the empty string, which close trims to null and
                        // then turns into removing the attribute.
                        cbZone.setSelectedItem("");
                    }
                } else {
                    cbZone = null;
                }
                addToAdvancedPanel("Cache : ", cbCache = new JComboBox(Cache.values()), 0);
                // Blank names and names that are not enum constants both fall back to unspecified.
                // valueOf is case-sensitive, so "Always" also becomes unspecified.
                String cacheName = StringHelper.getStringOrNull(element.getAttributeValue("cache"));
                Cache cache;
                if (cacheName == null) {
                    cache = Cache.unspecified;
                } else {
                    try {
                        cache = Cache.valueOf(cacheName);
                    } catch (IllegalArgumentException e) {
                        cache = Cache.unspecified;
                    }
                }
                cbCache.setSelectedItem(cache);
            }

            highlighter = new XmlHighlighter();
            textpane = new HighlightTextPane(highlighter);
            DTD dtd = XMLEditor.getDTDFor("stylesheet");

            if (dtd != null) {
                highlighter.setDTD(dtd);
            }

            // Shows a clone of the xsl:stylesheet inside the transform, so typing in the editor
            // never changes the loaded transform. A transform without a stylesheet, or no
            // transform at all, shows the dummy XSLT instead.
            Element xslt = null;
            if (transform != null) {
                xslt = transform.getChild("stylesheet", JDomHelper.XSLT_NAMESPACE);
                if (xslt != null) {
                    xslt = (Element) xslt.clone();
                }
            }
            if (xslt == null) {
                xslt = XSLHelper.getDummyXSLT();
            }
            highlighter.setDocument(new Document(xslt));
            addToAdvancedPanel("XSLT : ", new JScrollPane(textpane), 1);
        }

        /**
         * Places one component across both columns. It shares gridy with the two-column overload,
         * so the order of calls fixes the row order.
         */
        protected void addToGeneralPanel(JComponent component, double vert) {
            constraintsGeneral.weighty = vert;
            constraintsGeneral.gridwidth = 2;
            constraintsGeneral.weightx = 1;

            constraintsGeneral.gridx = 1;
            panelGeneral.add(component, constraintsGeneral);

            constraintsGeneral.gridy++;
        }

        protected void addToGeneralPanel(String left, JComponent right, double vert) {
            addToGeneralPanel(left == null ? null : new JLabel(left), right, vert);
        }

        /**
         * A null left cell leaves column 1 empty on that row. gridwidth is reset to 1 here because
         * the full-width overload sets it to 2.
         */
        protected void addToGeneralPanel(JComponent left, JComponent right, double vert) {
            constraintsGeneral.weighty = vert;
            constraintsGeneral.gridwidth = 1;

            if (left != null) {
                constraintsGeneral.weightx = 0;
                constraintsGeneral.gridx = 1;
                panelGeneral.add(left, constraintsGeneral);
            }

            constraintsGeneral.weightx = 1;
            constraintsGeneral.gridx = 2;
            panelGeneral.add(right, constraintsGeneral);

            constraintsGeneral.gridy++;
        }


        /**
         * Same label-and-field layout as the General panel, but with its own constraints and its
         * own row counter.
         */
        protected void addToAdvancedPanel(String text, JComponent component, double vert) {
            constraintsAdvanced.weighty = vert;

            if (text != null) {
                constraintsAdvanced.weightx = 0;
                constraintsAdvanced.gridx = 1;
                panelAdvanced.add(new JLabel(text), constraintsAdvanced);
            }

            constraintsAdvanced.weightx = 1;
            constraintsAdvanced.gridx = 2;
            panelAdvanced.add(component, constraintsAdvanced);

            constraintsAdvanced.gridy++;
        }

        /**
         * Anchors the dialog on the wrapper if it is on screen, otherwise on the containing
         * layout's component, and otherwise on nothing.
         */
        void setVisible() {
            if (wrapper.isShowing()) {
                open(wrapper);
            } else if (containingLayout != null && containingLayout.getComponent().isShowing()) {
                open(containingLayout.getComponent());
            } else {
                open(null);
            }
        }

        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == bDelete) {
                // The default confirm dialog offers yes, no and cancel, and only yes deletes.
                if (JOptionPane.showConfirmDialog(DialogConfig.this, "Voulez-vous supprimer ce composant ?")
                        == JOptionPane.YES_OPTION) {
                    element = null;
                    close(null);
                }
            } else {
                super.actionPerformed(event);
            }
        }

        /**
         * Returns null when the editor has no root, when the root has no children, or when it
         * still equals the dummy XSLT after cleaning, so an untouched placeholder is never saved.
         */
        protected Element getTransformToSave() throws Exception {
            Document doc = highlighter.getDocument();

            Element xsl = doc.getRootElement();

            if (xsl == null) {
                return null;
            } else {
                JDomHelper.clean(xsl);
            }
            if (xsl.getChildren().isEmpty() || JDomHelper.equals(xsl, XSLHelper.getDummyXSLT())) {
                return null;
            }

            // The root must be xsl:stylesheet in the XSLT namespace with version exactly "1.0".
            // Anything else throws before any validation runs.
            if (!xsl.getName().equals("stylesheet") || !xsl.getNamespace().equals(JDomHelper.XSLT_NAMESPACE)
                    || !"1.0".equals(xsl.getAttributeValue("version"))) {
                throw new IOException("root element should be 'xsl:stylesheet'");
            }

            // Validates the stylesheet against params.clientXML. When there are errors, the user
            // can still keep it, and any answer other than yes (0) aborts with an IOException.
            final String xslErrors = XSLTHelper.check(doc, params.clientXML);
            if (xslErrors != null) {
                StringBuffer buf = new StringBuffer("La feuille de style XSL contient des erreurs:\r\n");
                buf.append(xslErrors);
                buf.append("\r\nVoulez-vous enregistrer le document XML en l'état?");
                if (JOptionPane.showConfirmDialog(DialogConfig.this, buf.toString(), "Erreur XSL",
                                                  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != 0) {
                    throw new IOException("Canceled");
                }
            }

            // Detaches the root from the highlighter's document so that it can be wrapped in a new
            // transform element.
            return new Element("transform").addContent(xsl.detach());
        }

        @Override
        protected String close(boolean ok) throws Exception {
            // Cancel replaces element with a fresh clone of original, discarding every change made
            // to the working copy.
            if (!ok) {
                element = (Element) original.clone();
            } else {
                if (cbZone != null) {
                    JTextComponent editorComponent = (JTextComponent) cbZone.getEditor().getEditorComponent();
                    // If the zone editor has an input verifier and it rejects the text, the method
                    // returns this message without changing element.
                    if (editorComponent.getInputVerifier() != null) {
                        if (!editorComponent.getInputVerifier().verify(editorComponent)) {
                            return "invalid tag name";
                        }
                    }
                    // For example, "  left " is saved as zone="left", while a blank entry removes
                    // the zone attribute.
                    String zone = (String) cbZone.getSelectedItem();
                    if (zone != null) {
                        zone = zone.trim();
                        if (zone.length() == 0) {
                            zone = null;
                        }
                    }
                    if (zone == null) {
                        element.removeAttribute("zone");
                    } else {
                        element.setAttribute("zone", zone);
                    }
                }
                if (cbCache != null) {
                    Cache cacheName = (Cache) cbCache.getSelectedItem();
                    // Only always and never are written, using the constant name. unspecified
                    // removes the attribute, matching how the constructor reads a missing value.
                    switch (cacheName) {
                        case always:
                        case never:
                            element.setAttribute("cache", cacheName.name());
                            break;
                        case unspecified:
                        default:
                            element.removeAttribute("cache");
                            break;
                    }
                }
                // Removes the old transform child before adding the edited one, so element never
                // holds two of them.
                element.removeChild("transform");

                final Element xsl = getTransformToSave();
                if (xsl != null) {
                    element.addContent(xsl);
                }
            }
            return null;
        }
    }

    /**
     * The constant names are what the cache attribute stores, and toString supplies the label
     * shown in the combo.
     */
    private static enum Cache {
        unspecified("Par défaut"), always("Toujour"), never("Jamais");
        private final String display;

        private Cache(String display) {
            this.display = display;
        }

        @Override
        public String toString() {
            return display;
        }
    }
}
