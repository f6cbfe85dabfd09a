/*
 * Lets the user choose one of several link kinds in a combo box and shows an editor of that kind
 * in the centre of a border layout. Loading, saving and state changes are passed on to that
 * editor. The allow flags decide which kinds the combo offers, and each change rebuilds the list
 * through updateTypes, which tries to keep the current kind. Selection changes reach updateLink,
 * which reuses the editor when its class still matches and otherwise builds a new one and pushes
 * the stored mask, editor class, XPath, roots and folder type into it. The saved element names the
 * kind in link_type, so load can choose it again.
 */
package be.belvino.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.data.Pair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.jdom.Element;

/**
 * Gestion d'une URL Web quelconque
 * <p/>Vous pouvez pointer vers une URL d'un site externe ou encore vers un document spécifique dans une catégorie.
 */
public class AnyLink extends AbstractLink implements ActionListener {

    /**
     * These flags decide which kinds updateTypes puts in the combo. allowNone adds an entry with
     * no class, and choosing it leaves the control without an editor.
     */
    private boolean
            allowNone,
            allowLink,
            allowSubLink,
            allowCategoryLink,
            allowExternalLink,
            allowMediaCategoryLink;
    /**
     * These settings are handed to each new editor of the kind that uses them. They are kept here
     * so they survive a change of kind.
     */
    private String mask;
    private String editorClassName;
    private String xpathString;
    private String roots;
    private String foldertype;
    /**
     * Set by load or setParams and handed to each new editor; updateLink also reports its errors
     * through it.
     */
    private Params params;
    private JComboBox types;
    /**
     * Holds Pair entries whose object is the editor class, or null for the empty entry, next to
     * the label shown to the user.
     */
    private DefaultComboBoxModel typesmodel;

    /**
     * The current editor, null when the empty entry is chosen. getLinkType derives the saved
     * link_type from its class.
     */
    public AbstractLink link;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int Columns;

    private boolean editable;

    /**
     * A separate copy of the enabled state, returned by isEnabled instead of the component's own
     * state.
     */
    private boolean enabled;

    /**
     * True while updateTypes rebuilds the model, so the action events fired by removing and adding
     * entries are ignored by actionPerformed.
     */
    private boolean updatingTypes;

    /**
     * The defaults offer only Document and Catégorie. The listener is attached only after the
     * first updateTypes, which already builds the first editor through setLinkType.
     */
    public AnyLink() {
        super(new BorderLayout());
        add(types = new JComboBox(), BorderLayout.WEST);
        types.setToolTipText(I18n.AToms.tr("Choix du type de lien"));
        enabled = true;
        editable = true;
        typesmodel = new DefaultComboBoxModel();
        allowLink = true;
        allowCategoryLink = true;
        allowExternalLink = false;
        allowSubLink = false;
        allowMediaCategoryLink = false;
        types.setModel(typesmodel);
        updateTypes();
        types.addActionListener(this);
        types.setSelectedIndex(0);
    }

    public int getColumns()
    {
        return Columns;
    }

    public void setColumns(int columns)
    {
        Columns = columns;
    }

    /**
     * Simple class name, e.g. "be.belvino.ui.player.CategoryLink" gives "CategoryLink". This is
     * the value saved as the link_type attribute and matched by setLinkType.
     */
    private String getLinkType() {
        if (link == null) return null;
        String linkname = link.getClass().getName();
        return linkname.substring(linkname.lastIndexOf('.') + 1);
    }

    private void updateTypes() {
        // The kind is read before the model is emptied, so it can be selected again afterwards if
        // it is still allowed.
        String linktype = getLinkType();
        updatingTypes = true;
        typesmodel.removeAllElements();
        if (allowNone) {
            // The empty entry is added first, so index 0 means no link whenever allowNone is set.
            typesmodel.addElement(new Pair<Class<?>>(null, ""));
        }
        if (allowLink) {
            typesmodel.addElement(new Pair<Class<?>>(Link.class, I18n.AToms.tr("Document")));
        }
        if (allowCategoryLink) {
            typesmodel.addElement(new Pair<Class<?>>(CategoryLink.class, I18n.AToms.tr("Catégorie")));
        }
        if (allowExternalLink) {
            typesmodel.addElement(new Pair<Class<?>>(ExternalLink.class, I18n.AToms.tr("Externe")));
        }
        if (allowSubLink) {
            typesmodel.addElement(new Pair<Class<?>>(SubLink.class, I18n.AToms.tr("Sous-document")));
        }
        if (allowMediaCategoryLink) {
            typesmodel.addElement(new Pair<Class<?>>(MediaCategoryLink.class, I18n.AToms.tr("Catégorie média")));
        }
        updatingTypes = false;
        // This runs after the flag is cleared, so the reselection and updateLink behave as for a
        // normal choice.
        setLinkType(linktype);
        // The combo is hidden when there is at most one kind to choose, for example when only
        // allowLink is set.
        types.setVisible(typesmodel.getSize() > 1);
    }

    private void updateLink() {
        // The old centre component is always removed first, and later either the editor or an
        // empty label is put back, so the layout never holds two centre components.
        Component center = ((BorderLayout)getLayout()).getLayoutComponent(BorderLayout.CENTER);
        if (center != null) remove(center);
        // When nothing is selected but entries exist, the first entry is taken. When there are no
        // entries, the centre stays empty.
        if ((Pair<Class<?>>)types.getSelectedItem() == null) {
            if (types.getItemCount() <= 0) return;
            types.setSelectedIndex(0);
        }
        Pair<Class<?>> selected = (Pair<Class<?>>)types.getSelectedItem();
        try {
            Class<?> clazz = selected.object;
            if (clazz == null) {
                link = null;
            } else {
                // An editor whose class already matches is kept, so choosing the same kind again
                // keeps what the user entered. Only a change of kind builds a new editor.
                if (link == null || !clazz.equals(link.getClass())) {
                    link = (AbstractLink)clazz.newInstance();
                    // A new editor is loaded from an empty element named any. It then takes the
                    // container's enabled, editable and tooltip state, followed by the
                    // kind-specific settings below.
                    link.load(params, new Element("any"));
                    link.setEnabled(isEnabled());
                    link.setEditable(editable);
                    link.setToolTipText(getToolTipText());
                    if (link instanceof Link) {
                        ((Link)link).setMask(mask);
                        ((Link)link).setEditorClassName(editorClassName);
                    } else if (link instanceof SubLink) {
                        ((SubLink)link).setMask(mask);
                        ((SubLink)link).setXPath(xpathString);
                    } else if (link instanceof CategoryLink) {
                        ((CategoryLink)link).setRoots(roots);
                        ((CategoryLink)link).setFolderType(foldertype);
                    } else if (link instanceof MediaCategoryLink) {
                        ((MediaCategoryLink)link).setRoots(roots);
                    }
                }
            }
            if (link != null) {
                add(link, BorderLayout.CENTER);
            } else {
                add(new JLabel(), BorderLayout.CENTER);
            }
            revalidate();
        } catch (Exception err) {
            // Failures are shown through params, for example a class that cannot be instantiated.
            // In that case the centre is left without a component, because it was removed before
            // the attempt.
            params.showErrorMessage(this, err);
        }
    }

    /**
     * Scans the entries from last to first and selects the first one whose class has the given
     * simple name; null matches only the entry with no class. For example, CategoryLink selects
     * the Catégorie entry. If nothing matches, the current selection stays, and index 0 is taken
     * only when nothing is selected at all. updateLink runs in every case.
     */
    private void setLinkType(String linktype) {
        for (int i = typesmodel.getSize()-1; i >= 0; --i) {
            Pair<Class<?>> pair = (Pair<Class<?>>)typesmodel.getElementAt(i);
            if (linktype == null && pair.object == null) {
                types.setSelectedIndex(i);
                break;
            } else if (linktype != null && pair.object != null) {
                String name = pair.object.getName();
                if (name.substring(name.lastIndexOf('.') + 1).equals(linktype)) {
                    types.setSelectedIndex(i);
                    break;
                }
            }
        }
        if (types.getSelectedIndex() < 0 && typesmodel.getSize() > 0) {
            types.setSelectedIndex(0);
        }
        updateLink();
    }

    @Override
    public void load(Params params, Element root) {
        // params must be stored before setLinkType, because a new editor is loaded with them. A
        // missing root or link_type attribute counts as null. The whole element goes to the editor
        // only after its kind has been chosen.
        this.params = params;
        String linktype = null;
        if (root != null) {
            linktype = root.getAttributeValue("link_type");
        }
        setLinkType(linktype);
        if (link != null) link.load(params, root);
    }

    @Override
    public void setParams(Params params) {
        this.params = params;
        if (link != null) link.setParams(params);
    }

    @Override
    public Element save(Element root) {
        // Removes each id, name and type attribute and each sub child that any kind of editor may
        // write. This way, switching kinds does not leave the old kind's values behind. The
        // current editor then writes its own values, and link_type records which kind wrote them.
        root.removeAttribute("atoms_idc");
        root.removeAttribute("idc", ATomsNamespaceHelper.NAMESPACE);
        root.removeAttribute("idcmm", ATomsNamespaceHelper.NAMESPACE);
        root.removeAttribute("atoms_idd");
        root.removeAttribute("idd", ATomsNamespaceHelper.NAMESPACE);
        root.removeAttribute("id");
        root.removeAttribute("idc");
        root.removeAttribute("name");
        root.removeAttribute("type");
        root.removeChildren("sub");
        if (link != null) root = link.save(root);
        JDomHelper.setAttribute(root, "link_type", getLinkType());
        return root;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
        types.setEnabled(editable);
        if (link != null) link.setEditable(editable);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The combo follows the enabled state only while the control is editable, so a read-only
        // control keeps the combo disabled.
        if (editable) types.setEnabled(enabled);
        if (link != null) link.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(String tip) {
        super.setToolTipText(tip);
        if (link != null) link.setToolTipText(tip);
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        // Blank masks become null, and others are trimmed: "  " gives null and " x " gives "x".
        // Only Link and SubLink editors receive the mask.
        if (mask != null) {
            mask = mask.trim();
            if (mask.length() == 0) mask = null;
        }
        this.mask = mask;
        if (link instanceof Link) {
            ((Link)link).setMask(this.mask);
        }
        if (link instanceof SubLink) {
            ((SubLink)link).setMask(this.mask);
        }
    }

    public String getEditorClassName() {
        return editorClassName;
    }

    public void setEditorClassName(String className) {
        // The name is kept only when the class loads and is a LinkEditor subclass. A missing
        // class, or a ClassCastException from asSubclass, turns the name into null.
        if (className != null && className.length() > 0) {
            try {
                Class.forName(className).asSubclass(be.belvino.ui.player.LinkEditor.class);
            } catch (Exception err) {
                className = null;
            }
        }
        this.editorClassName = className;
        if (link instanceof Link) {
            ((Link)link).setEditorClassName(editorClassName);
        }
    }

    public String getXPath() {
        return xpathString;
    }

    public void setXPath(String xpathString) {
        try {
            // The expression is compiled only to check it. An invalid one keeps the earlier value,
            // which is still passed on to a SubLink editor.
            JDomHelper.getXPath(xpathString); // test purpose only
            this.xpathString = xpathString;
        } catch (Exception err) {
            // invalid expression: the previous value is kept
        }
        if (link instanceof SubLink) {
            ((SubLink)link).setXPath(this.xpathString);
        }
    }

    public String getRoots() {
        return roots;
    }

    public void setRoots(String roots) {
        // Trimmed the same way as the mask. The roots are used by both CategoryLink and
        // MediaCategoryLink editors.
        if (roots != null) {
            roots = roots.trim();
            if (roots.length() == 0) roots = null;
        }
        this.roots = roots;
        if (link instanceof CategoryLink) {
            ((CategoryLink)link).setRoots(this.roots);
        } else if (link instanceof MediaCategoryLink) {
            ((MediaCategoryLink)link).setRoots(this.roots);
        }
    }

    public String getFolderType() {
        return foldertype;
    }

    public void setFolderType(String type) {
        if (type != null) {
            type = type.trim();
            if (type.length() == 0) type = null;
        }
        this.foldertype = type;
        // Only CategoryLink editors receive the folder type.
        if (link instanceof CategoryLink) {
            ((CategoryLink)link).setFolderType(this.foldertype);
        }
    }

    public boolean isAllowNone() {
        return allowNone;
    }

    public void setAllowNone(boolean allowNone) {
        this.allowNone = allowNone;
        // Each allow setter rebuilds the combo at once and keeps the current kind when it is still
        // allowed.
        updateTypes();
    }

    public boolean isAllowLink() {
        return allowLink;
    }

    public void setAllowLink(boolean allowLink) {
        this.allowLink = allowLink;
        updateTypes();
    }

    public boolean isAllowSubLink() {
        return allowSubLink;
    }

    public void setAllowSubLink(boolean allowSubLink) {
        this.allowSubLink = allowSubLink;
        updateTypes();
    }

    public boolean isAllowCategoryLink() {
        return allowCategoryLink;
    }

    public void setAllowCategoryLink(boolean allowCategoryLink) {
        this.allowCategoryLink = allowCategoryLink;
        updateTypes();
    }

    public boolean isAllowMediaCategoryLink() {
        return allowMediaCategoryLink;
    }

    public void setAllowMediaCategoryLink(boolean allowMediaCategoryLink) {
        this.allowMediaCategoryLink = allowMediaCategoryLink;
        updateTypes();
    }

    public boolean isAllowExternalLink() {
        return allowExternalLink;
    }

    public void setAllowExternalLink(boolean allowExternalLink) {
        this.allowExternalLink = allowExternalLink;
        updateTypes();
    }

    public void actionPerformed(ActionEvent evt) {
        // Ignores events fired while updateTypes rebuilds the model, and events that arrive while
        // the model is empty.
        if (updatingTypes || typesmodel.getSize() <= 0) return;
        updateLink();
    }

    public boolean isFilled() {
        // Returns false whenever the empty entry is chosen; otherwise the editor decides.
        return link != null && link.isFilled();
    }

    public void copyContent(Element src, Element dest) {
        // Copies the attributes that save clears, plus href and link_type, so that dest describes
        // the same link as src. Nothing happens if either element is null.
        if (dest == null || src == null) return;
        JDomHelper.setAttribute(dest, "id", src.getAttributeValue("id"));
        JDomHelper.setAttribute(dest, "idc", src.getAttributeValue("idc"));
        JDomHelper.setAttribute(dest, "atoms_idd", src.getAttributeValue("atoms_idd"));
        JDomHelper.setAttribute(dest, "idd", ATomsNamespaceHelper.NAMESPACE, src.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE));
        JDomHelper.setAttribute(dest, "atoms_idc", src.getAttributeValue("atoms_idc"));
        JDomHelper.setAttribute(dest, "idc", ATomsNamespaceHelper.NAMESPACE, src.getAttributeValue("idc", ATomsNamespaceHelper.NAMESPACE));
        JDomHelper.setAttribute(dest, "idcmm", ATomsNamespaceHelper.NAMESPACE, src.getAttributeValue("idcmm", ATomsNamespaceHelper.NAMESPACE));
        JDomHelper.setAttribute(dest, "name", src.getAttributeValue("name"));
        JDomHelper.setAttribute(dest, "href", src.getAttributeValue("href"));
        JDomHelper.setAttribute(dest, "type", src.getAttributeValue("type"));
        JDomHelper.setAttribute(dest, "link_type", src.getAttributeValue("link_type"));
    }

}
