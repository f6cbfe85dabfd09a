/*
 * Swing widget that links a form field to one document, holding its id, its category (idc), its
 * type and the name shown in the text field. The document can be picked in one of four ways: a
 * pick dialog, a custom LinkEditor class, a combo box filled from a shared cache of document
 * lists, or auto-completion of typed text. load reads the attributes of a JDOM element and passes
 * them to set, which fills the field, wires the buttons and calls changed. actionPerformed handles
 * the select, delete and edit buttons and combo choices, and save writes the state back as
 * attributes. The mask "top;tag" drives the lookups in every mode, and id, idc and type are shared
 * state written by actionPerformed, ComboModel.setSelectedItem and AutoComplete.textHasChanged.
 */
package be.belvino.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Code;
import be.belvino.util.Helper;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.auto.JTextComponentAuto;
import be.belvino.util.data.CacheObjectObjectTime;
import be.belvino.util.swing.verifier.RequiredInputVerifier;
import be.belvino.xml.edit.DialogPickXML;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.edit.module.SearchContext;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import org.jdom.Element;

@SuppressWarnings("serial")
public final class Link extends AbstractLink implements ActionListener
{

    /**
     * Static, so every Link instance shares it: links with the same mask reuse one fetched
     * document list. ComboModel.load is the only reader and writer and synchronizes on the cache
     * object. The stored order is the one chosen by the alphabetic flag of the Link that first
     * filled the entry.
     */
    static CacheObjectObjectTime<String, List<DocumentItem>> docslists = new CacheObjectObjectTime<String, List<DocumentItem>>(5, 60000L);
    private Params params;
    private JTextField field;
    private JButton bSel;
    private JButton bDel;
    private JButton edit;
    private int Columns;
    private JComboBox combolink;
    private ComboModel model;
    private AutoComplete autoComplete;
    /**
     * Select which layout updateInterface builds; auto is tested first, so it wins when both flags
     * are set.
     */
    private boolean combo, auto;
    private boolean alphabetic = true;
    /**
     * When set, the edit button re-reads the document name into the field after the document
     * editor returns.
     */
    private boolean changeNameOnEdit;
    /**
     * editable and enabled are tracked separately; the buttons and the combo are enabled only when
     * both are true.
     */
    private boolean editable;
    private boolean enabled;
    /** Set while the field is written by code, so that AutoComplete does not take it as typed. */
    private boolean writing;

    /**
     * IMPORTANT: Check if in {@link AutoComplete#textHasChanged()}
     */
    public String id, idc, type;

    /**
     * Specialized mask for pick document: <code>top;tag</code>
     * 
     * @see be.belvino.xml.ClientXML#getCategoryForAlias(String)
     * @see be.belvino.xml.ClientXML#getDocuments(String, int, boolean)
     */
    public String mask;

    /**
     * XPath attribute used to filter the tag/node returned by the
     * {@link #mask}.
     * 
     * @see #xpathValue
     */
    public String xpathName;

    /**
     * Value of the XPath filter name (see {@link #xpathName})
     */
    public String xpathValue;

    /**
     * xpath template used to select a tag/node in the current document
     */
    public String xpathTemplate;

    /**
     * Second XPath attribute used to filter the tag/node returned by the
     * {@link #mask}.
     * 
     * @see #xpathValue2
     */
    public String xpathName2;

    /**
     * Value of the XPath filter name
     */
    public String xpathValue2;

    /**
     * Class used to perform the user selection. Should be an implementation of
     * {@link LinkEditor}. If not <code>null</code>, this editor class
     * will be instantiate and displayed when the link is selected.
     */
    private Class<? extends LinkEditor> editorClass = null;

    /**
     * Builds the plain layout: the field in the centre, then select and delete buttons, then the
     * edit button on the east side. No listeners are attached here; set and setParams attach them.
     */
    public Link()
    {
        super(new BorderLayout());
        enabled = true;
        editable = true;
        add(field = new JTextField(24), BorderLayout.CENTER);
        JPanel p, p2;
        p = new JPanel(new BorderLayout());
        add(p, BorderLayout.EAST);
        p2 = new JPanel(new BorderLayout());
        p.add(p2, BorderLayout.CENTER);
        p2.add(bSel = ToolkitHelper.getNewButton(I18n.AToms.tr("Lien"), "images/16x16/link.png"), BorderLayout.CENTER);
        p2.add(bDel = new JButton(ToolkitHelper.getIcon("images/16x16/link_delete.png")), BorderLayout.EAST);
        edit = new JButton(ToolkitHelper.getCompositeIcon("images/16x16/link.png", "images/mini/bullet_add.png"));
        p.add(edit, BorderLayout.EAST);
        setBorder(new BevelBorder(BevelBorder.LOWERED));
    }

    /**
     * Generates the UI elements regarding the combo, auto complete and other
     * things...
     */
    private void updateInterface()
    {
        // Every layout is rebuilt from scratch. The buttons and the field are kept in fields, so
        // they survive removeAll and are re-added as needed.
        removeAll();
        // Auto mode shows only the field and the edit button; there are no select or delete
        // buttons, because the link comes from the completion.
        if (auto)
        {
            {
                combolink = null;
                model = null;
                add(field, BorderLayout.CENTER);
                add(edit, BorderLayout.EAST);
            }
            // The completer is created once and kept while auto stays on; its superclass
            // constructor receives the field it works on.
            if (autoComplete == null) autoComplete = new AutoComplete();
        }
        else if (combo)
        {
            // Leaving auto mode detaches the completer so that it stops reacting to edits of the
            // field.
            if (autoComplete != null)
            {
                autoComplete.detach();
                autoComplete = null;
            }
            // The combo is built only once per combo session. Its model is filled now only if
            // params is already known and the link is editable; otherwise setParams or
            // setAlphabeticSort fills it later.
            if (combolink == null)
            {
                combolink = new JComboBox(model = new ComboModel());
                if (isEditable() && params != null) model.load(params);
                combolink.addActionListener(this);
                combolink.setEnabled(editable && enabled);
            }
            add(combolink, BorderLayout.CENTER);
            add(edit, BorderLayout.EAST);
        }
        else
        {
            if (autoComplete != null)
            {
                autoComplete.detach();
                autoComplete = null;
            }
            combolink = null;
            model = null;
            add(field, BorderLayout.CENTER);
            JPanel p, p2;
            p = new JPanel(new BorderLayout());
            add(p, BorderLayout.EAST);
            p2 = new JPanel(new BorderLayout());
            p.add(p2, BorderLayout.CENTER);
            p2.add(bSel, BorderLayout.CENTER);
            p2.add(bDel, BorderLayout.EAST);
            p.add(edit, BorderLayout.EAST);
        }
    }

    public int getColumns()
    {
        return Columns;
    }

    public void setColumns(int columns)
    {
        this.Columns = columns;
    }

    public boolean isCombo()
    {
        return combo;
    }

    public boolean isAutoComplete()
    {
        return auto;
    }

    public void setCombo(boolean combo)
    {
        // The layout is rebuilt only on a real change, so repeated calls with the same value keep
        // the current components.
        boolean changed = this.combo != combo;
        this.combo = combo;
        if (changed) updateInterface();
    }

    public void setAutoComplete(boolean auto)
    {
        boolean changed = this.auto != auto;
        this.auto = auto;
        if (changed) updateInterface();
    }

    public boolean isAlphabeticSort()
    {
        return alphabetic;
    }

    public void setAlphabeticSort(boolean alphabetic)
    {
        this.alphabetic = alphabetic;
        // Reloading only re-sorts if the cache entry for the mask is gone; a cached list is reused
        // in its stored order.
        if (params != null && model != null) model.load(params);
    }

    public boolean getChangeNameOnEdit()
    {
        return changeNameOnEdit;
    }

    public void setChangeNameOnEdit(boolean changeNameOnEdit)
    {
        this.changeNameOnEdit = changeNameOnEdit;
    }

    @Override
    public void setParams(Params params)
    {
        // Compared by identity: a different Params object triggers a combo reload, while the same
        // one does not.
        boolean newParams = this.params != params;
        this.params = params;
        // Remove-then-add leaves exactly one registration per button, since Swing keeps duplicate
        // listeners and would otherwise fire actionPerformed twice.
        bSel.removeActionListener(this);
        bDel.removeActionListener(this);
        bSel.addActionListener(this);
        bDel.addActionListener(this);
        if (newParams && params != null)
        {
            if (model != null) model.load(params);
        }
    }

    /**
     * Sets the whole link state at once; load calls it, and it ends with changed so the input
     * verifier matches the new id.
     */
    public void set(Params params, String id, String idc, String value, String type, String title)
    {
        setParams(params);
        this.id = id;
        this.idc = idc;
        // The writing flag tells AutoComplete.textHasChanged to ignore this programmatic text,
        // which would otherwise find no completion entry and clear id.
        writing = true;
        field.setText(value);
        writing = false;
        this.type = type;
        // A null or blank title falls back to the translated default label of the select button.
        if (title == null || title.trim().length() == 0) title = I18n.AToms.tr("Lien");
        bSel.setText(title);
        bSel.removeActionListener(this);
        bDel.removeActionListener(this);
        bSel.addActionListener(this);
        bDel.addActionListener(this);
        edit.removeActionListener(this);
        edit.addActionListener(this);
        // The edit button opens the linked document, so it is usable only when an id exists.
        edit.setEnabled(id != null);
        updateFieldEditable();
        // The combo selection is resolved by id in ComboModel; the item passed here carries only
        // the id.
        if (combolink != null) combolink.setSelectedItem(new DocumentItem(id, "", ""));
        changed();
    }

    @Override
    public void load(Params params, Element elLink)
    {
        String id = null, idc = null;
        if (elLink != null)
        {
            id = elLink.getAttributeValue("id");
            if (id == null) id = elLink.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE);
            idc = elLink.getAttributeValue("idc");
            if (idc == null) idc = elLink.getAttributeValue("idc", ATomsNamespaceHelper.NAMESPACE);
        }
        set(params, id, idc, elLink == null ? null : elLink.getAttributeValue("name"), elLink == null ? null : elLink.getAttributeValue("type"), getName());
    }

    public String getLabel()
    {
        return bSel.getText();
    }

    public String getText()
    {
        // In combo mode the text is the name of the entry whose id equals the link id: null if
        // none matches, and the blank first entry yields "".
        if (combolink != null)
        {
            DocumentItem item = (DocumentItem) combolink.getSelectedItem();
            return item == null ? null : item.name;
        }
        else
        {
            return field.getText().trim();
        }
    }

    @Override
    public boolean isEditable()
    {
        return editable;
    }

    @Override
    public void setEditable(boolean editable)
    {
        // No-op when unchanged, so callers may repeat the call cheaply.
        if (this.editable == editable) return;
        this.editable = editable;
        updateFieldEditable();
        bSel.setEnabled(editable && enabled);
        bDel.setEnabled(editable && enabled);
        if (combolink != null) combolink.setEnabled(editable && enabled);
    }

    private void updateFieldEditable()
    {
        // In auto mode the text can always be typed; in the other modes only once a document is
        // linked, so free text never exists without an id.
        field.setEditable(editable && (auto || id != null));
        field.setFocusable(editable && (auto || id != null));
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // enabled also greys out the field itself, while editable only blocks typing and the
        // buttons.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        field.setEnabled(enabled);
        bSel.setEnabled(editable && enabled);
        bDel.setEnabled(editable && enabled);
        if (combolink != null) combolink.setEnabled(editable && enabled);
    }

    @Override
    public void setToolTipText(String toolTip)
    {
        super.setToolTipText(toolTip);
        field.setToolTipText(toolTip);
        bSel.setToolTipText(toolTip);
    }

    public String getMask()
    {
        return mask;
    }

    public void setMask(String mask)
    {
        // Blank masks become null, so every later mask test treats them as missing.
        if (mask != null)
        {
            mask = mask.trim();
            if (mask.length() == 0) mask = null;
        }
        this.mask = mask;
    }

    public String getXPathName()
    {
        return xpathName;
    }

    public void setXPathName(String xpathName)
    {
        this.xpathName = StringHelper.getStringTrimOrNull(xpathName);
    }

    public String getXPathName2()
    {
        return xpathName2;
    }

    public void setXPathName2(String xpathName2)
    {
        this.xpathName2 = StringHelper.getStringTrimOrNull(xpathName2);
    }

    public String getXPathValue()
    {
        return xpathValue;
    }

    public void setXPathValue(String xpathValue)
    {
        this.xpathValue = StringHelper.getStringTrimOrNull(xpathValue);
    }

    public String getXPathValue2()
    {
        return xpathValue2;
    }

    public void setXPathValue2(String xpathValue2)
    {
        this.xpathValue2 = StringHelper.getStringTrimOrNull(xpathValue2);
    }

    public String getXPathTemplate()
    {
        return xpathTemplate;
    }

    public void setXPathTemplate(String xpathTemplate)
    {
        this.xpathTemplate = StringHelper.getStringTrimOrNull(xpathTemplate);
    }

    public String getEditorClassName()
    {
        return editorClass == null ? "" : editorClass.getName();
    }

    public void setEditorClassName(String className)
    {
        // A missing class name, an unknown class or one that is not a LinkEditor (asSubclass
        // throws) all leave editorClass null, so selection falls back to DialogPickXML.
        Class<? extends LinkEditor> c = null;
        if (className != null && className.length() > 0)
        {
            try
            {
                c = Class.forName(className).asSubclass(LinkEditor.class);
            }
            catch (Exception e)
            {
                c = null;
            }
        }
        editorClass = c;
    }

    /**
     * Dispatches on the event source. Any exception is shown through params.showErrorMessage, and
     * the finally block runs changed on every path, including the early returns.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == edit)
            {
                if (id != null)
                {
                    // The id must be numeric; otherwise NumberFormatException goes to the outer
                    // catch and is shown as an error.
                    int idi = Integer.parseInt(id);
                    Editor.edit(Utils.getFirstFrameOrDialog(this), params, null, idi, -1);
                    if (changeNameOnEdit)
                    {
                        String name = params.clientXML.getDocumentName(idi);
                        writing = true;
                        field.setText(name);
                        writing = false;
                    }
                }
                return;
            }
            else if (e.getSource() == bDel)
            {
                if (id != null)
                {
                    // A result of 0 is YES_OPTION; only then is the link cleared.
                    if (JOptionPane.showConfirmDialog(//
                            this, //
                            I18n.AToms.tr("Supprimer ce lien ?"), //
                            I18n.AToms.tr("Supprimer"), //
                            JOptionPane.YES_NO_OPTION) == 0)
                    {
                        // Clearing id also makes the field read-only again through
                        // updateFieldEditable, and changed in the finally block drops the
                        // required-input verifier.
                        type = null;
                        idc = null;
                        id = null;
                        field.setText("");
                        updateFieldEditable();
                        edit.setEnabled(false);
                    }
                }
                return;
            }
            else if (e.getSource() != bSel)
            {
                // id itself is set by ComboModel.setSelectedItem before this event; here only the
                // edit button and type follow the selection.
                if (e.getSource() == combolink)
                {
                    DocumentItem item = (DocumentItem) combolink.getSelectedItem();
                    edit.setEnabled(item != null && item.id != null);
                    if (item == null)
                    {
                        type = null;
                        return;
                    }
                    else
                    {
                        type = StringHelper.getStringOrNull(item.type);
                    }
                }
                return;
            }
            // select button
            if (!isEditable() || params == null) return;
            String t1 = null, t2 = null;// top and tag from the mask
            // A link without a category gets the document's main category. Lookup errors are
            // ignored, and a result of 0 or less leaves idc null.
            if (idc == null && id != null)
            {
                try
                {
                    int idci = params.clientXML.getMainCategory(Integer.parseInt(id));
                    if (idci > 0) idc = String.valueOf(idci);
                }
                catch (Exception e1)
                {
                }
            }
            // Example: the mask "docs;contract" gives t1 as the category number for alias "docs"
            // and t2 "contract". Without a ';' after a non-empty top part, both stay null.
            if (mask != null)
            {
                int idx = mask.indexOf(';');
                if (idx > 0)
                {
                    t1 = String.valueOf(params.clientXML.getCategoryForAlias(mask.substring(0, idx).trim()));
                    t2 = mask.substring(idx + 1);
                }
            }
            String newId = null, newIdc = null;
            if (editorClass == null)
            {
                SearchContext sc = null;
                // A search context is built only when at least one name/value pair is complete. It
                // comes from the nearest XmlEditor ancestor; errors are printed and the dialog
                // opens without a context.
                if ((xpathName != null && xpathValue != null) || (xpathName2 != null && xpathValue2 != null))
                {
                    try
                    {
                        for (Component parent = this; parent != null; parent = parent.getParent())
                            if (parent instanceof XmlEditor)
                            {
                                XmlEditor xmlEditor = (XmlEditor) parent;
                                // Maps each filter attribute name to the XPath compiled from its
                                // value.
                                HashMap expressions = new HashMap();
                                if (xpathName != null && xpathValue != null) expressions.put(xpathName, JDomHelper.getXPath(xpathValue));
                                if (xpathName2 != null && xpathValue2 != null) expressions.put(xpathName2, JDomHelper.getXPath(xpathValue2));
                                sc = new SearchContext(xmlEditor.getID(), xmlEditor.getCurrentName(), xmlEditor.getCurrentDocument(), expressions,
                                        xpathTemplate);
                                break;
                            }
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
                // result is "idc:id"
                String res = DialogPickXML.select(Utils.getFirstFrameOrDialog(this), params, mask, t1, idc, id, sc);
                // Example: "12:345" gives newIdc "12" and newId "345"; a cancelled dialog (null)
                // or a result without ':' leaves the link unchanged.
                if (res != null && res.indexOf(':') >= 0)
                {
                    newIdc = res.substring(0, res.indexOf(':'));
                    newId = res.substring(res.indexOf(':') + 1);
                }
            }
            else
            {
                // use an instance of editor class
                LinkEditor ae = (LinkEditor) //
                editorClass.getConstructor(Params.class, Component.class).newInstance(params, this);
                // The tag part is passed as the first argument and the top category as the second.
                // newIdc stays null, so idc is derived from the main category below.
                newId = ae.select(t2, t1, id);
            }
            // now build
            if (newId != null)
            {
                try
                {
                    // The new id must be numeric and its type and name must resolve; any failure
                    // in this block clears the whole link instead of keeping a half-set state.
                    int idi = Integer.parseInt(newId);
                    type = params.clientXML.getDocumentType(idi);
                    field.setText(params.clientXML.getDocumentName(idi));
                    updateFieldEditable();
                    id = newId;
                    // A category given by the dialog wins; otherwise the document's main category
                    // is used if it is positive, and the previous idc is kept when it is not.
                    if (newIdc == null)
                    {
                        int idci = params.clientXML.getMainCategory(idi);
                        if (idci > 0) idc = String.valueOf(idci);
                    }
                    else
                        idc = newIdc;
                    edit.setEnabled(true);
                }
                catch (Exception e1)
                {
                    type = null;
                    idc = null;
                    id = null;
                    field.setText("");
                    updateFieldEditable();
                    edit.setEnabled(false);
                }
            }
        }
        catch (Exception ex)
        {
            params.showErrorMessage(this, ex);
        }
        finally
        {
            changed();
        }
    }

    @Override
    protected void changed()
    {
        // The field's verifier is assumed to be a RequiredInputVerifier. An unlinked field has it
        // marked ok and removed; a linked field gets one if missing, and it is then run against
        // the current text.
        RequiredInputVerifier iv = (RequiredInputVerifier) field.getInputVerifier();
        if (id == null)
        {
            if (iv != null)
            {
                iv.setOk(true);
                iv = null;
                field.setInputVerifier(null);
            }
        }
        else
        {
            if (iv == null)
                iv = new RequiredInputVerifier(field);
        }
        if (iv != null) iv.verify(field);
        super.changed();
    }

    @Override
    public void setFont(Font font)
    {
        super.setFont(font);
        // setFont can run from the Swing superclass constructor while installing defaults, before
        // these fields are assigned, hence the null checks.
        if (bSel != null) bSel.setFont(font);
        if (bDel != null) bDel.setFont(font);
        if (edit != null) edit.setFont(font);
        if (field != null) this.field.setFont(font);
    }

    @Override
    public Element save(Element el)
    {
        // In auto mode, empty text means the user erased the completion, so the link is cleared
        // before saving.
        String value = StringHelper.getStringTrimOrNull(getText());
        if (isAutoComplete() && value == null)
        {
            type = null;
            idc = null;
            id = null;
        }
        if (id != null)
        {
            // The id is written under three names, matching the fallbacks in load; null values
            // remove attributes so stale ones never survive.
            el.setAttribute("id", id);
            el.setAttribute("atoms_idd", id);
            el.setAttribute("idd", id, ATomsNamespaceHelper.NAMESPACE);
        }
        else
        {
            el.removeAttribute("id");
            el.removeAttribute("atoms_idd");
            el.removeAttribute("idd", ATomsNamespaceHelper.NAMESPACE);
        }
        if (idc != null) el.setAttribute("idc", idc);
        else
            el.removeAttribute("idc");
        if (value == null) el.removeAttribute("name");
        else
            el.setAttribute("name", value);
        if (type != null) el.setAttribute("type", type);
        else
            el.removeAttribute("type");
        return el;
    }

    @Override
    public boolean isFilled()
    {
        // Filled means linked: a typed name without an id does not count.
        return id != null;
    }

    /**
     * @param src : source tag to copy
     * @param el : target/destination tag to which informations should be copied
     */
    @Override
    public void copyContent(Element src, Element el)
    {
        // Copies the same six attributes that save writes, so a copied element loads back to the
        // same link.
        if (src != null && el != null)
        {
            JDomHelper.setAttribute(el, "id", src.getAttributeValue("id"));
            JDomHelper.setAttribute(el, "idc", src.getAttributeValue("idc"));
            JDomHelper.setAttribute(el, "atoms_idd", src.getAttributeValue("atoms_idd"));
            JDomHelper.setAttribute(el, "idd", ATomsNamespaceHelper.NAMESPACE, src.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE));
            JDomHelper.setAttribute(el, "name", src.getAttributeValue("name"));
            JDomHelper.setAttribute(el, "type", src.getAttributeValue("type"));
        }
    }

    /**
     * Combo entry: a Code with id and name plus the document type, built from columns 0, 1 and 5
     * of the rows returned by getDocuments.
     */
    final static class DocumentItem extends Code
    {
        final String type;

        DocumentItem(String id, String name, String type)
        {
            super(id, name);
            this.type = type;
        }
    }

    /**
     * Holds no selection of its own: the selection is derived from Link.id, and selecting writes
     * id, type and field text back into the Link.
     */
    private class ComboModel extends AbstractListModel implements ComboBoxModel
    {

        private Vector<DocumentItem> datas;

        ComboModel()
        {
            datas = new Vector<DocumentItem>();
            // The first entry has a null id and an empty name, so the user can choose no document.
            datas.add(new DocumentItem(null, "", ""));
        }

        void load(Params params)
        {
            // Each load starts again from the blank entry, so repeated loads do not duplicate
            // documents.
            datas.clear();
            datas.add(new DocumentItem(null, "", ""));
            try
            {
                // A missing or malformed mask raises an exception that the catch below reports;
                // the model then holds only the blank entry.
                if (mask == null) throw new NullPointerException("Missing mask");
                int idx = mask.indexOf(';');
                if (idx <= 0) throw new NullPointerException("Mask does not define top and tag");
                List<DocumentItem> docs;
                // Holding the shared cache lock during the fetch keeps two combos with the same
                // mask from fetching the same list at once.
                synchronized (docslists)
                {
                    docs = docslists.get(mask);
                    if (docs == null)
                    {
                        docs = new ArrayList<DocumentItem>();
                        int top = params.clientXML.getCategoryForAlias(mask.substring(0, idx).trim());
                        String tag = mask.substring(idx + 1);
                        List<String[]> ss = //
                        params.clientXML.getDocuments(tag, top, false);
                        for (String[] s : ss)
                            docs.add(new DocumentItem(s[0], s[1], s[5]));
                        if (alphabetic) Collections.sort(docs, Helper.COMPARATOR_CODE_TEXT);
                        docslists.put(mask, docs);
                    }
                }
                datas.addAll(docs);
            }
            catch (Exception e)
            {
                params.showErrorMessage(Link.this, e);
            }
            // datas always holds the blank entry, so the end index is at least 0.
            fireContentsChanged(this, 0, datas.size() - 1);
        }

        @Override
        public Object getElementAt(int index)
        {
            return datas.get(index);
        }

        @Override
        public int getSize()
        {
            return datas.size();
        }

        @Override
        public Object getSelectedItem()
        {
            // First entry whose id equals the link id; this linear search runs each time the combo
            // repaints or asks for its selection.
            for (DocumentItem item : datas)
                if (StringHelper.equals(id, item.id)) return item;
            return null;
        }

        @Override
        public void setSelectedItem(Object anItem)
        {
            // Ignored when the link is read-only. Picking an entry with an id also takes its type,
            // and the field text mirrors the name for code that reads the field.
            if (isEditable())
            {
                DocumentItem item = (DocumentItem) anItem;
                id = item.id;
                if (id != null) type = item.type;
                field.setText(item.name);
            }
        }

    }

    /**
     * Auto-completion for the field. filter fills map from the shown suggestion text to Item(id,
     * text), and textHasChanged turns an exact match of the typed text back into id, idc and type.
     * top keeps the category used by the last filter call for idc.
     */
    private class AutoComplete extends JTextComponentAuto implements JTextComponentAuto.CompletionFilter
    {

        private int top;
        private HashMap<String, Item> map;
        /**
         * Set by the first filter call; the map is locked on access and started is volatile, as
         * filter and textHasChanged may run on different threads.
         */
        private volatile boolean started;

        public AutoComplete()
        {
            super(Link.this.field, null);
            map = new HashMap<String, Item>();
        }

        @Override
        protected void textHasChanged()
        {
            // Until the first filter() has finished, and while the code writes the field, text
            // changes are ignored. Otherwise the text written by set() or load() would find no
            // entry in the map and clear id, idc and type. Changes made while the component is not
            // showing are ignored too.
            if (!started || writing || !Link.this.isShowing()) return;
            String text = field.getText();
            Item item;
            synchronized (map)
            {
                item = map.get(text);
            }
            // Only an exact suggestion text links a document. Example: a match with Item id 42
            // after a filter with top 7 gives id "42", idc "7" and type equal to the item's text.
            if (item == null)
            {
                id = idc = type = null;
                edit.setEnabled(false);
            }
            else
            {
                id = String.valueOf(item.id);
                idc = String.valueOf(top);
                type = item.name;
                edit.setEnabled(true);
            }
        }

        @Override
        public int getDelay()
        {
            return 200;
        }

        @Override
        public int getMinChars()
        {
            // Completion starts from two typed characters and lists at most eight visible rows.
            return 2;
        }

        @Override
        public int getVisibleRowCount()
        {
            return 8;
        }

        @Override
        public Type getSeparator()
        {
            return Type.NONE;
        }

        @Override
        public Iterator<String> filter(final String prefix)
        {
            ArrayList<String> list = new ArrayList<String>();
            synchronized (map)
            {
                // Cleared first so that suggestions from an earlier prefix can no longer match
                // typed text.
                map.clear();
            }
            int idx;
            // Without a "top;tag" mask there are no suggestions, but started is still set so
            // typing can clear the link.
            if (mask == null || (idx = mask.indexOf(';')) <= 0)
            {
                started = true;
                return list.iterator();
            }
            try
            {
                top = params.clientXML.getCategoryForAlias(mask.substring(0, idx).trim());
                // An unresolved alias (0 or less) yields an empty list.
                if (top > 0)
                {
                    HashSet<String> s = new HashSet<String>(4);
                    // The tag part may list several comma-separated tags, for example "a,b" gives
                    // {a, b}; an empty set is passed as null.
                    Tokenizer.addToCollection(mask.substring(idx + 1).trim(), ',', s);
                    if (s.isEmpty()) s = null;
                    DataInputStream in = //
                    new DataInputStream(params.clientXML.getAutoCompletion(null, top, prefix, s));
                    try
                    {
                        // Each record is an int id, then the shown label and the text as UTF
                        // strings; an id of 0 ends the stream. The local top shadows the field and
                        // holds the label.
                        while (true)
                        {
                            int id = in.readInt();
                            if (id == 0) break;
                            String top = in.readUTF();
                            String text = in.readUTF();
                            list.add(top);
                            synchronized (map)
                            {
                                map.put(top, new Item(id, text));
                            }
                        }
                    }
                    finally
                    {
                        in.close();
                    }
                }
            }
            catch (Exception ee)
            {
                ee.printStackTrace();
            }
            started = true;
            // Ranking: labels starting with the exact prefix come first, then, if the simplified
            // prefix is longer than two characters, labels whose simplified form starts with it,
            // then labels containing the prefix, then natural order. Example with prefix "ber":
            // "berger" comes before "Aubert", which comes before "Zola".
            final String simpl = StringHelper.simplify(prefix);
            Collections.sort(list, new Comparator<String>(){
                public int compare(String s1, String s2)
                {
                    boolean b1 = s1.startsWith(prefix);
                    boolean b2 = s2.startsWith(prefix);
                    if (b1 && !b2) return -1;
                    if (b2 && !b1) return 1;
                    if (simpl.length() > 2)
                    {
                        b1 = StringHelper.simplify(s1).startsWith(simpl);
                        b2 = StringHelper.simplify(s2).startsWith(simpl);
                        if (b1 && !b2) return -1;
                        if (b2 && !b1) return 1;
                    }
                    b1 = s1.contains(prefix);
                    b2 = s2.contains(prefix);
                    if (b1 && !b2) return -1;
                    if (b2 && !b1) return 1;
                    return s1.compareTo(s2);
                }
            });
            return list.iterator();
        }
    }

}
