/*
 * A Swing field with a Link button and a delete button that holds a category id and shows that
 * category's name. set and load fill it from params and an element (the id comes from "id", else
 * from the namespaced "idc"). Link opens DialogPickCat, limited to the categories that roots
 * aliases resolve to and to foldertype, and Delete clears the link after confirmation. Buttons act
 * only when the component is editable and params is set. save writes the id under three attribute
 * names, and every action ends in changed(), which runs the input verifier before notifying the
 * base class.
 */
package be.belvino.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.edit.DialogPickCat;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import org.jdom.Element;

public final class CategoryLink extends AbstractLink implements ActionListener {

    private Params params;
    private JTextField field;
    private JButton bSel, bDel;
    private int Columns;
    private boolean editable = true;
    private boolean enabled = true;
    /**
     * Null means no link; it decides whether the name field can be typed in and whether isFilled
     * is true.
     */
    public String id;
    /**
     * Semicolon-separated category aliases that restrict the picker.
     */
    public String roots;
    public String foldertype;

    public CategoryLink() {
        super(new BorderLayout());
        add(field = new JTextField(24), BorderLayout.CENTER);
        JPanel p = new JPanel(new BorderLayout(1, 2));
        add(p, BorderLayout.EAST);
        p.add(bSel = new JButton("Link", ToolkitHelper.getIcon("images/16x16/link.png")), BorderLayout.CENTER);
        p.add(bDel = new JButton(ToolkitHelper.getIcon("images/16x16/link_delete.png")), BorderLayout.EAST);

        setBorder(new BevelBorder(BevelBorder.LOWERED));
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public void set(Params params, String id, String name, String label) {
        setParams(params);
        this.id = id;
        field.setText(name);
        // The label defaults to the translated "Lien" only when params is present and the given
        // label is blank.
        if (params != null && (label == null || label.trim().length() == 0)) {
            label = I18n.AToms.tr("Lien");
        }
        bSel.setText(label);
        // Removing before adding keeps repeated set calls from registering this listener twice.
        bSel.removeActionListener(this);
        bSel.addActionListener(this);
        bDel.removeActionListener(this);
        bDel.addActionListener(this);
        updateFieldEditable();
        changed();
    }

    public void load(Params params, Element elem) {
        String id = null;
        if (elem != null) {
            id = elem.getAttributeValue("id");
            if (id == null) {
                id = elem.getAttributeValue("idc", ATomsNamespaceHelper.NAMESPACE);
            }
        }
        set(params, id,
                elem == null ? null : elem.getAttributeValue("name"),
                getName());
    }

    public int getColumns() {
        return Columns;
    }

    public void setColumns(int l) {
        Columns = l;
    }

    public String getLabel() {
        return bSel.getText();
    }

    public String getText() {
        return field.getText().trim();
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean b) {
        editable = b;
        updateFieldEditable();
        bSel.setEnabled(editable && enabled);
        bDel.setEnabled(editable && enabled);
    }

    private void updateFieldEditable() {
        // The name can be typed in only while a link exists.
        field.setEditable(editable && id != null);
        field.setFocusable(editable && id != null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        enabled = b;
        field.setEnabled(enabled);
        bSel.setEnabled(editable && enabled);
        bDel.setEnabled(editable && enabled);
    }

    public void setToolTipText(String text) {
        super.setToolTipText(text);

        field.setToolTipText(text);
        bSel.setToolTipText(text);
    }

    public String getRoots() {
        return roots;
    }

    public void setRoots(String roots) {
        this.roots = StringHelper.getStringTrimOrNull(roots);
    }

    public String getFolderType() {
        return foldertype;
    }

    public void setFolderType(String foldertype) {
        if (foldertype != null) {
            foldertype = foldertype.trim();
            if (foldertype.length() == 0) {
                foldertype = null;
            }
        }
        this.foldertype = foldertype;
    }

    public void actionPerformed(ActionEvent evt) {

        try {
            // Returns early for a read-only component or missing params; the finally block still
            // calls changed().
            if (!isEditable() || params == null) {
                return;
            }

            if (evt.getSource() == bDel) {
                // Asks for confirmation only when there is a link to remove.
                if (id != null && JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Supprimer ce lien ?"),
                                                                I18n.AToms.tr("Supprimer"), JOptionPane.YES_NO_OPTION)
                           == JOptionPane.YES_OPTION
                ) {
                    id = null;
                    field.setText("");
                    updateFieldEditable();
                }
            } else if (evt.getSource() == bSel) {
                ArrayList fils = null;
                if (roots != null) {
                    fils = new ArrayList();
                    // Each alias is resolved to a category number, and results equal to -1 are
                    // dropped; if none remain, null is passed instead of an empty list.
                    final String[] rootss = Tokenizer.toArray(roots, ';');
                    for (int i = 0; i < rootss.length; i++) {
                        rootss[i] = String.valueOf(params.clientXML.getCategoryForAlias(rootss[i]));
                        if (!"-1".equals(rootss[i])) {
                            fils.add(rootss[i]);
                        }
                    }
                    if (fils.isEmpty()) {
                        fils = null;
                    }
                }

                // A null result leaves the current link unchanged.
                final String newid = DialogPickCat.select(Utils.getFirstFrameOrDialog(this), params, "", id, fils, foldertype);
                if (newid != null) {
                    try {
                        // The id must parse as an int to look up the name; any failure here clears
                        // the link instead.
                        final int k = Integer.parseInt(newid);
                        field.setText(params.clientXML.getCategoryName(k));
                        id = newid;
                        updateFieldEditable();
                    } catch (Exception e) {
                        id = null;
                        field.setText("");
                        updateFieldEditable();
                    }
                }
            }
        } catch (Exception e) {
            params.showErrorMessage(this, e);
        } finally {
            // Runs on every path, including the early return, so verifier and listeners always see
            // the result.
            changed();
        }
    }

    protected void changed() {
        // The verifier is run for its side effects; its result is ignored.
        if (getInputVerifier() != null) {
            getInputVerifier().verify(this);
        }
        super.changed();
    }

    public void setFont(Font f) {
        super.setFont(f);
        // Null checks are needed because setFont can be called from the superclass constructor
        // before these fields are assigned.
        if (bSel != null) {
            bSel.setFont(f);
        }
        if (bDel != null) {
            bDel.setFont(f);
        }
        if (field != null) {
            field.setFont(f);
        }
    }

    public Element save(Element elem) {
        // The same id is written as id, atoms_idc and namespaced idc; without a link all three are
        // removed.
        if (id != null) {
            elem.setAttribute("id", id);
            elem.setAttribute("atoms_idc", id);
            elem.setAttribute("idc", id, ATomsNamespaceHelper.NAMESPACE);
        } else {
            elem.removeAttribute("id");
            elem.removeAttribute("atoms_idc");
            elem.removeAttribute("idc", ATomsNamespaceHelper.NAMESPACE);
        }
        final String name = getText();
        if (name == null || name.length() == 0) {
            elem.removeAttribute("name");
        } else {
            elem.setAttribute("name", name);
        }
        return elem;
    }

    /**
     * Only the id counts; a typed name without a link is not filled.
     */
    public boolean isFilled() {
        return id != null;
    }

    public void copyContent(Element src, Element dst) {
        if (src == null || dst == null) {
            return;
        }
        // Copies the same four attributes that save writes.
        JDomHelper.setAttribute(dst, "id", src.getAttributeValue("id"));
        JDomHelper.setAttribute(dst, "atoms_idc", src.getAttributeValue("atoms_idc"));
        JDomHelper.setAttribute(dst, "idc", ATomsNamespaceHelper.NAMESPACE,
                                src.getAttributeValue("idc", ATomsNamespaceHelper.NAMESPACE));
        JDomHelper.setAttribute(dst, "name", src.getAttributeValue("name"));
    }
}
