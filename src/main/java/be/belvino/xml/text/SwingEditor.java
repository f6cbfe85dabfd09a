/*
 * SwingEditor binds a JDOM element tree to Swing form components, which it finds among its form
 * items. setDocument optionally runs a load transformer and a translation step, and setContent
 * then pairs each child element with the item whose component has the same name, creating elements
 * for any unmatched items. getContent walks the items to read their values, track validity,
 * recompute read-only calculated fields and reload list models; getDocument then stamps a validity
 * attribute and applies the save-side transforms to a clone. A Swing timer re-runs getContent
 * while the editor is shown in non-editable mode, and nested editors are kept sharing a single
 * LocaleChooserGroup.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;
import be.belvino.translate.TranslateHelper;
import be.belvino.ui.player.datadisplay.AbstractDataFromURL;
import be.belvino.users.RightConstants;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.swing.translate.LocaleChooserGroup;
import be.belvino.xml.text.form.swing.AbstractAutoTabbedPane;
import be.belvino.xml.text.form.swing.AutoTable;
import be.belvino.xml.text.form.swing.LoaderModel;
import be.belvino.xml.text.form.swing.ShouldExecuteAfterSave;
import be.belvino.xml.text.form.swing.SwingItem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.Timer;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

/**
 * <b>SwingEditor</b> is able to edit a XMLnode tree (the content) using
 * Java Swing components
 */
public final class SwingEditor extends HtmlEditor implements StyleConstants {

    /**
     * One ButtonGroup per element, so radio buttons bound to the same element are mutually
     * exclusive; cleared in setDocument so groups from a previous document are never reused.
     */
    private Map<Element, ButtonGroup> elementToButtonGroup = new HashMap<Element, ButtonGroup>();

    /**
     * Root element being edited, assigned by setContent; getContent and getDocument read it, so
     * getDocument needs setDocument or setContent to have run first.
     */
    private Element content;
    /**
     * Set during getContent when a read-only JTextField carries an Expression under the
     * "calculate" client property; actionPerformed reads it to pick the timer delay.
     */
    private boolean calcul = false;
    /**
     * Fires actionPerformed on this editor; it is started in addNotify and stopped in removeNotify
     * or when a tick finds the editor no longer showing.
     */
    private final Timer timer;
    /**
     * Reset to true at the start of each getContent pass and cleared by the first invalid item
     * whose container is visible.
     */
    private boolean allFieldsOk = true;
    /**
     * Per-thread flag armed by getContent(boolean) when study is true; the first invalid visible
     * item requests focus and clears it, so one pass asks for focus at most once.
     */
    private ThreadLocal<Boolean> threadFocus = new ThreadLocal<Boolean>();

    /**
     * Optional JAXP transformers; the load one is applied in setDocument and the save one in
     * getDocument. When null, the document is cloned instead.
     */
    private Transformer transformAtLoad;
    private Transformer transformAtSave;
    /**
     * Parallel arrays: writeLocales[i] says whether expandedLocales[i] is written back. A null
     * writeLocales is treated in load as all true.
     */
    private Locale[] expandedLocales;
    private boolean[] writeLocales;

    /**
     * Shared locale chooser; after propagation, every editor in one parent/child tree holds the
     * same instance.
     */
    private LocaleChooserGroup lcgroup;
    /**
     * Sub editors registered through setParent; the list is created lazily on the first
     * registration.
     */
    private java.util.List<SwingEditor> children;

    // Timer delay in milliseconds when no calculated field is present
    static final int DELAY_LONG = 5000;
    // Timer delay in milliseconds when calculated fields are present
    static final int DELAY_SHORT = 500;

    /**
     * Form usage bits, masked to the low five bits by setFormUsage; for example setFormUsage(0x25)
     * stores 0x05.
     */
    private int usage = 1;

    /**
     * The timer is created with this editor as its listener but only starts ticking once addNotify
     * runs.
     */
    public SwingEditor(Toolbar toolbar, boolean withActions) {
        super(toolbar, false, withActions);
        timer = new Timer(DELAY_SHORT, this);
    }

    /**
     * This method is used to know if all the fields of all sub components are valid or not.
     *
     * @return boolean
     */
    public boolean areAllFieldsOk() {
        // Reflects the last getContent pass; it stays true if no pass has run yet.
        return allFieldsOk;
    }

    /**
     * Start refreshing only once the editor is part of a displayable hierarchy.
     */
    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    /**
     * The timer is stopped before super.removeNotify so no tick arrives after removal.
     */
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    /**
     * Adds bit 0x200 to the capabilities reported by HtmlEditor.
     */
    public int getStylesCaps() {
        return super.getStylesCaps() | 0x200;
    }

    public int getFormUsage() {
        return usage;
    }

    public void setFormUsage(int usage) {
        // Only bits 0 to 4 are kept, so the stored value lies between 0 and 31.
        this.usage = usage & 0x1f;
    }

    public ButtonGroup getButtonGroup(Element e) {
        // Lazily creates the group, so repeated calls with the same element return the same group
        // until setDocument clears the map.
        ButtonGroup ret = elementToButtonGroup.get(e);
        if (ret == null) {
            ret = new ButtonGroup();
            elementToButtonGroup.put(e, ret);
        }
        return ret;
    }

    public void setTransformAtLoad(Transformer t) {
        transformAtLoad = t;
    }

    public void setTransformAtSave(Transformer t) {
        transformAtSave = t;
    }

    /**
     * Returns the locales which will be managed by this editor by
     * creating a tabbed pane in the UI with these locales and hiding
     * the others.<br>
     * If this method returns <code>null</code>, then only one locale can be
     * edited within this editor
     *
     * @return the array locales to which information must be
     * expanded aka splitted in the UI
     */
    public Locale[] getExpandedLocales() {
        return expandedLocales;
    }

    /**
     * Sets the array of locales to which information must be
     * expanded aka splitted in the UI, and a <i>writeLocales</i>
     * param set to <code>true, ..., true</code> is used.
     *
     * @param locales <code>Locales</code> to expand on
     * @see #setExpandedLocales(Locale[],boolean[])
     */
    public void setExpandedLocales(Locale[] locales) {
        setExpandedLocales(locales, null);
    }

    /**
     * Sets the array of locales to which information must be
     * expanded aka splitted in the UI.<br>
     *
     * @param locales      the <code>Locales</code> to expand on
     * @param writeLocales for each locale, <code>true</code> if
     *                     the localized information must be written to the final xml,
     *                     or <code>false</code> if it just a temporary <i>Edit</i> locale.
     * @see #setExpandedLocales(Locale[])
     */
    public void setExpandedLocales(Locale[] locales, boolean[] writeLocales) {
        // writeLocales may be longer than locales but not shorter; for example, three locales with
        // two flags throws IllegalArgumentException.
        if (writeLocales != null && (locales != null)) {
            if (locales.length > writeLocales.length) {
                throw new IllegalArgumentException("writeLocales must have at least as much elements as locales");
            }
        }
        // Expanded locales cannot be combined with editable mode; setEditable(true) enforces the
        // same rule from the other side.
        if (isEditable() && locales != null) {
            throw new IllegalStateException("Expanded locales may not be used to edit a swingForm");
        }
        expandedLocales = locales;
        // Clearing the locales also drops any write flags, so stale flags cannot pair with a later
        // locale array.
        if (locales == null) {
            this.writeLocales = null;
        }
        else {
            this.writeLocales = writeLocales;
        }
    }

    /**
     * Adds this editor to the parent's children so that locales info can be
     * propagated.
     *
     * @see Item#setParent(Item)
     */
    public void setParent(Form.Item ap) {
        // Only when the parent item is a SwingItem is its editor cast to SwingEditor; this editor
        // is registered as its child and the two locale groups are reconciled. The locks are taken
        // on this editor first, then on the parent.
        super.setParent(ap);
        if (ap instanceof SwingItem) {
            SwingEditor parent = (SwingEditor) ((SwingItem) ap).getEditor();
            synchronized (this) {
                synchronized (parent) {
                    if (parent.children == null) {
                        parent.children = new ArrayList<SwingEditor>();
                    }
                    parent.children.add(this);

                    // This editor has no group yet: adopt the parent's group and push it down to
                    // our children.
                    if (lcgroup == null) {
                        if (parent.lcgroup != null) {
                            lcgroup = parent.lcgroup;
                            propagateLocaleChooserGroupDown();
                        }
                    }
                    else {
                        // Only this editor has a group: hand it to the parent and propagate it
                        // upward through the enclosing editors.
                        if (parent.lcgroup == null) {
                            parent.lcgroup = lcgroup;
                            parent.propagateLocaleChooserGroupUp();
                        }
                        else if (parent.lcgroup != lcgroup) {
                            parent.lcgroup.moveFrom(lcgroup);
                            lcgroup = parent.lcgroup;
                            propagateLocaleChooserGroupDown();
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the enclosing editor through the span's paragraph. If that editor has no group it
     * receives ours and recurses upward; otherwise ours is merged into its group. Either way this
     * editor ends up holding the enclosing editor's group.
     */
    private void propagateLocaleChooserGroupUp() {
        Span span = getSpan();
        if (span != null) {
            SwingEditor ap = (SwingEditor) span.para.editor;
            synchronized (ap) {
                if (ap.lcgroup == null) {
                    ap.lcgroup = lcgroup;
                    ap.propagateLocaleChooserGroupUp();
                }
                else {
                    ap.lcgroup.moveFrom(lcgroup);
                }
                lcgroup = ap.lcgroup;
            }
        }
        // Runs even when there is no span, so the topmost editor still pushes the final group down
        // to every descendant.
        propagateLocaleChooserGroupDown();
    }

    /**
     * For each child whose group differs, its old group (if any) is merged into ours, ours is
     * assigned, and the recursion continues. Children that already share the group are skipped,
     * which ends the recursion.
     */
    private void propagateLocaleChooserGroupDown() {
        if (children != null) {
            Iterator it = children.iterator();
            while (it.hasNext()) {
                SwingEditor ap = (SwingEditor) it.next();
                synchronized (ap) {
                    if (ap.lcgroup != lcgroup) {
                        if (ap.lcgroup != null) {
                            lcgroup.moveFrom(ap.lcgroup);
                        }
                        ap.lcgroup = lcgroup;
                        ap.propagateLocaleChooserGroupDown();
                    }
                }
            }
        }
    }

    /**
     * Returns the existing group. With create false it may return null. Otherwise it builds the
     * group from params, falling back to an empty-locale group if that throws, then propagates it
     * so the whole tree shares it.
     */
    public synchronized LocaleChooserGroup getLocaleChooserGroup(boolean create) {
        if (lcgroup != null) {
            return lcgroup;
        }
        if (!create) {
            return null;
        }
        Params p = getParams();
        try {
            lcgroup = LocaleChooserGroup.fromParams(p);
        }
        catch (Exception e) {
            e.printStackTrace();
            lcgroup = new LocaleChooserGroup(new Locale[0], true);
        }
        // propagate the group to the top and then down through the tree
        propagateLocaleChooserGroupUp();
        return lcgroup;
    }

    public void load(Element content) {
        // When locales are expanded, the content is cloned before the translation transform so the
        // caller's element is left untouched.
        if (expandedLocales != null) {
            // Work on a clone so that we don't corrupt the original element
            content = (Element) content.clone();

            boolean[] writeExpandedLocales = null;
            Map autoValidation = null;
            // The auto-validation map is fetched only when the client configuration requires
            // translation validation; otherwise null is passed.
            if (params.clientXML.isTranslationValidationRequired()) {
                autoValidation = params.clientXML.getTranslationAutoValidation();
            }

            // A null writeLocales means every expanded locale is written; for example, two locales
            // give {true, true}.
            if (writeLocales == null) {
                writeExpandedLocales = new boolean[expandedLocales.length];
                Arrays.fill(writeExpandedLocales, true);
            }
            else {
                writeExpandedLocales = writeLocales;
            }
            TranslateHelper.transformSwingFormForTranslation(
                content, true, expandedLocales, writeExpandedLocales, autoValidation);
        }
        // The current SwingItems are unloaded before super.load builds the new ones.
        unload_();
        super.load(content);
    }

    public void unload() {
        // After the items are unloaded, main is replaced by an empty "body" block and the layout
        // is recalculated.
        unload_();
        main = new Simple(this, (Block) null, "body");
        recalc(false);
    }

    private void unload_() {
        // Only SwingItem instances are unloaded; other form items are left as they are.
        java.util.List lFormItems = findFormItems(true);
        if (!lFormItems.isEmpty()) {
            for (Iterator iterator = lFormItems.iterator(); iterator.hasNext();) {
                Form.Item item = (Form.Item) iterator.next();
                if (item instanceof SwingItem) {
                    ((SwingItem) item).unload();
                }
            }
        }
    }

    public Element save() {
        Element e = super.save();
        // Strips the AToms-namespace "type" attribute that HtmlEditor.save leaves on the output.
        e.removeAttribute("type", ATomsNamespaceHelper.NAMESPACE);
        return e;
    }

    public void setDocument(Document document) {
        // first, clear the buttongroupmap
        elementToButtonGroup.clear();
        Element content;
        if (transformAtLoad == null) {
            // Cloning keeps edits from touching the caller's document; the transformer path yields
            // a new document anyway. A TransformerException is rethrown unchecked.
            content = ((Document) document.clone()).getRootElement();
        }
        else {
            JDOMResult jr = new JDOMResult();
            try {
                transformAtLoad.transform(new JDOMSource(document), jr);
                content = jr.getDocument().getRootElement();
            }
            catch (TransformerException e) {
                throw new RuntimeException(e);
            }
        }
        if (expandedLocales != null) {
            // A localized placeholder text is passed to the translation transform for entries that
            // have no translation.
            TranslateHelper.transformDocumentForTranslationAtLoad(
                content, I18n.AToms.tr("Pas de traduction"));
        }

        // Then create elements and assign them
        setContent(content, null);
    }

    /**
     * The name-to-element map is shared with sub editors when recursing through unnamed tabbed
     * panes, so buttons or panels with the same name in different tabs bind to one element.
     */
    public void setContent(Element content, HashMap<String, Element> map) {
        this.content = content;
        // we compile a HashMap from the fields
        if (map == null) {
            map = new HashMap<String, Element>();
        }

        // Matched items are removed from this list, so the second loop sees only the items that
        // are still unbound.
        java.util.List lFormItems = findFormItems(true);

        // First pass: each child element goes to the first remaining item whose component name
        // equals the element name, and each item is bound at most once. For example, children
        // <a/>,<b/> with items a, b, c bind a and b and leave c.
        java.util.List children = content.getChildren();
        Iterator it = children.iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            String name = e.getName();
            Iterator itEI = lFormItems.iterator();
            while (itEI.hasNext()) {
                SwingItem swit = (SwingItem) itEI.next();
                if (name.equals(swit.component.getName())) {
                    // we register this Element and set it for the item
                    map.put(name, e);
                    swit.setContent(e);
                    itEI.remove();
                    break;
                }
            }
        }

        // next, we iterate over any remaining elements
        it = lFormItems.iterator();
        // Second pass: the items no existing element matched.
        while (it.hasNext()) {
            SwingItem swit = (SwingItem) it.next();
            String name = swit.component.getName();
            // Unnamed items never get an element. For an unnamed tabbed pane, each tab is expected
            // to be a JScrollPane wrapping a SwingEditor, which is bound to this same content and
            // map.
            if (name == null) {
                // unnamed tabbed panes hold sub editors sharing the same content
                if (swit.component instanceof JTabbedPane) {
                    JTabbedPane jtp = (JTabbedPane) swit.component;
                    int max = jtp.getTabCount();
                    for (int a = 0; a < max; a++) {
                        JScrollPane jsp = (JScrollPane) jtp.getComponentAt(a);
                        SwingEditor subEditor = (SwingEditor) jsp.getViewport().getView();
                        subEditor.setContent(content, map);
                    }
                }
                continue;
            }
            // Radio buttons, toggle buttons and plain JPanels (exact class only) reuse an element
            // already created under their name, so several radio buttons named "x" share one
            // element; other components always get a fresh one.
            if (swit.component instanceof JRadioButton
                || swit.component instanceof JToggleButton
                || swit.component.getClass() == JPanel.class) {

                Element e = map.get(name);
                if (e != null) {
                    // This element has already been assigned
                    swit.setContent(e);
                    continue;
                }
            }
            // The new element is appended to the content and recorded, so later items with the
            // same name can find it.
            Element e = swit.createElement();
            content.addContent(e);
            swit.setContent(e);
            map.put(name, e);
        }
    }

    /**
     * Lets each Special component among the form items modify doc, in the order findFormItems
     * returns them.
     */
    public void transform(Document doc) throws Exception {
        ArrayList list = new ArrayList(32);
        main.findFormItems(list, true);
        int max = list.size();
        for (int a = 0; a < max; a++) {
            SwingItem item = (SwingItem) list.get(a);
            if (item.component instanceof be.belvino.xml.text.form.swing.Special) {
                ((be.belvino.xml.text.form.swing.Special) item.component).transform(doc);
            }
        }
    }

    public boolean getContent(boolean study) {
        // study turns on both testing and focus grabbing; the finally block clears the flag so it
        // never leaks into a later call on this thread.
        threadFocus.set(study ? Boolean.TRUE : null);
        try {
            return getContent(study, study);
        }
        finally {
            threadFocus.set(null);
        }
    }

    public final boolean getContent(boolean test, boolean grab) {
        // One pass over all form items: read values, track validity, note calculated fields and
        // collect list loaders, then recompute and reload using a snapshot of the content.
        allFieldsOk = true; // we must test this
        ArrayList list = new ArrayList(32);
        main.findFormItems(list, true);

        calcul = false;
        HashMap exp = new HashMap();
        int max = list.size();
        for (int a = 0; a < max; a++) {
            SwingItem item = (SwingItem) list.get(a);
            // enabledIfValid components use the validity of the items processed so far. With items
            // A (invalid) then B, B is disabled; with B first, B stays enabled in this pass.
            if (isEnabled()) {
                if ("true".equals(item.component.getClientProperty("enabledIfValid"))) {
                    item.component.setEnabled(allFieldsOk);
                }
            }
            if (!item.getContent(test)) {
                // Only the first invalid item inside a visible container clears the flag; invalid
                // items in hidden containers do not affect validity.
                if (allFieldsOk && item.container.isVisible()) {
                    allFieldsOk = false;
                    if (grab && threadFocus.get() != null) {
                        Utils.requestFocus(item.component);
                        threadFocus.set(null);
                    }
                }
            }
            // A read-only text field with a "calculate" Expression marks the pass as needing a
            // recalculation.
            if (item.component instanceof JTextField) {
                JTextField jtf = (JTextField) item.component;
                if (!jtf.isEditable()) {
                    Object o = jtf.getClientProperty("calculate");
                    if (o instanceof Expression) {
                        calcul = true;
                    }
                }
            }
            else if (item.component instanceof JComboBox
                     || item.component instanceof JList) {
                // Loaders are collected only when not testing: a SwingItem is mapped to its
                // LoaderModel, and an AutoTable adds its own entries to the same map.
                if (!test) {
                    ListModel lm = null;
                    if (item.component instanceof JComboBox) {
                        lm = ((JComboBox)item.component).getModel();
                    }
                    else if (item.component instanceof JList) {
                        lm = ((JList)item.component).getModel();
                    }
                    if (lm instanceof LoaderModel) {
                        exp.put(item, lm);
                    }
                }
            }
            else if (item.component instanceof AutoTable) {
                if (!test) {
                    AutoTable table = (AutoTable) item.component;
                    table.findLoaders(exp);
                }
            }
        }
        // Calculations and reloads read a clone of the content, so they see the current values
        // without the content being changed; nothing is done when content is null.
        if (content != null && (calcul || !exp.isEmpty())) {
            Element temp = (Element) content.clone();
            Document doc = new Document(temp);

            if (calcul) {
                // The variable set comes from the snapshot taken before any result is set, so a
                // result computed in this pass reaches other expressions only on the next pass.
                // Fields are visited last to first.
                VariableSet vs = JDomHelper.getVariable(doc);
                for (int a = list.size() - 1; a >= 0; a--) {
                    SwingItem item = (SwingItem) list.get(a);
                    if (item.component instanceof JTextField) {
                        JTextField jtf = (JTextField) item.component;
                        if (!jtf.isEditable()) {
                            // a calculation is to be done
                            Expression e = (Expression) (jtf).getClientProperty("calculate");
                            if (e != null) {
                                // Shows "?" when evaluation throws.
                                String result = "?";
                                try {
                                    result = e.evaluateToString(vs);
                                }
                                catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                                jtf.setText(result);
                            }
                        }
                    }
                }
            }
            
            if (!exp.isEmpty()) {
                Iterator it = exp.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    Object key = entry.getKey();
                    LoaderModel lm = ((LoaderModel) entry.getValue());
                    if (key instanceof SwingItem) {
                        SwingItem item = (SwingItem) key;
                        // When reload returns true and the model offers a prototype, the combo box
                        // takes it as its prototype display value and the item is touched.
                        if (lm.reload(params, doc, item.content, item.component)) {
                            if (item.component instanceof JComboBox) {
                                JComboBox cb = (JComboBox)item.component;
                                String prototype = lm.getPrototype();
                                if (prototype != null) {
                                    cb.setPrototypeDisplayValue(prototype);
                                    item.touch(true);
                                }
                            }
                        }
                    }
                    else if (key instanceof JComboBox) {
                        JComboBox cb = (JComboBox)key;
                        if (lm.reload(params, doc, null, cb)) {
                            String prototype = lm.getPrototype();
                            if (prototype != null) {
                                cb.setPrototypeDisplayValue(prototype);
                                cb.repaint();
                            }
                        }
                    }
                }
            }
        }
        return allFieldsOk;
    }

    public Document getDocument() {
        return getDocument(true);
    }

    public Document getDocument(boolean study) {
        // this will give us the XML
        getContent(study);
        // add the validation state indicator
        content.setAttribute("valid", Boolean.toString(areAllFieldsOk()));

        // The translation and save transforms run on a clone, leaving the edited content unchanged
        // for further editing.
        Element temp = (Element) content.clone();
        if (expandedLocales != null) {
            TranslateHelper.transformDocumentForTranslationAtSave(temp);
        }
        if (transformAtSave == null) {
            return new Document(temp);
        }
        else {
            JDOMResult jr = new JDOMResult();
            try {
                transformAtSave.transform(new JDOMSource(new Document(temp)), jr);
                return jr.getDocument();
            }
            catch (TransformerException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Applies the access level to every component found under main, recursing through nested
     * containers and editors.
     */
    public void setRights(int access, int idd) {
        HashSet hs = new HashSet();
        main.findComponents(hs);
        Iterator it = hs.iterator();
        while (it.hasNext()) {
            JComponent comp = (JComponent) it.next();
            setRights(comp, access, idd);
        }
    }

    public void setEnabled(boolean e) {
        // The enabled state is pushed to every component found under main, through the static
        // recursive helper.
        super.setEnabled(e);
        HashSet hs = new HashSet();
        main.findComponents(hs);
        Iterator it = hs.iterator();
        while (it.hasNext()) {
            JComponent comp = (JComponent) it.next();
            setEnabled(comp, e);
        }
    }

    public void setEditable(boolean b) {
        // The mirror of the check in setExpandedLocales: editable mode and expanded locales
        // exclude each other.
        if (b && expandedLocales != null) {
            throw new IllegalStateException(
                "A SwingEditor with expanded locales may not be used to edit a swingForm");
        }
        super.setEditable(b);
        HashSet hs = new HashSet();
        main.findComponents(hs);
        Iterator it = hs.iterator();
        while (it.hasNext()) {
            JComponent comp = (JComponent) it.next();
            setEditable(comp, b);
        }
    }

    /**
     * Dispatches on the component type, and the first matching branch wins. JPanel is matched by
     * exact class, so subclasses are not descended into, and components of unlisted types are left
     * unchanged.
     */
    private void setEditable(Component comp, boolean b) {
        if (comp instanceof SwingEditor) {
            SwingEditor subEd = (SwingEditor) comp;
            subEd.setEditable(b);
        }
        else if (comp instanceof JSplitPane) {
            JSplitPane jp = (JSplitPane) comp;
            setEditable(jp.getLeftComponent(), b);
            setEditable(jp.getRightComponent(), b);
        }
        else if (comp instanceof JScrollPane) {
            JScrollPane jp = (JScrollPane) comp;
            setEditable(jp.getViewport().getView(), b);
        }
        else if (comp instanceof AutoTable) {
            ((AutoTable) comp).setFormEditable(b);
        }
        else if (comp instanceof be.belvino.xml.text.form.swing.Special) {
            ((be.belvino.xml.text.form.swing.Special) comp).setEditable(b);
        }
        else if (comp.getClass() == JPanel.class) {
            JPanel jp = (JPanel) comp;
            int max = jp.getComponentCount();
            for (int a = 0; a < max; a++) {
                setEditable(jp.getComponent(a), b);
            }
        }
        else if (comp instanceof JTabbedPane) {
            JTabbedPane jp = (JTabbedPane) comp;
            int max = jp.getTabCount();
            for (int a = 0; a < max; a++) {
                setEditable(jp.getComponentAt(a), b);
            }
        }
        else if (comp instanceof AbstractAutoTabbedPane) {
            ((AbstractAutoTabbedPane) comp).setEditable(b);
        }
        else if (comp instanceof be.belvino.ui.player.ComponentWithTemplate) {
            ((be.belvino.ui.player.ComponentWithTemplate) comp).setEditableTemplate(b);
        }
    }

    private void setRights(Component comp, int access, int idd) {
        if (comp instanceof JComponent) {
            // Visibility depends only on the access level: "manageOnly" takes precedence over
            // "writeOnly" and needs MANAGE, while writeOnly needs WRITE. This check runs before
            // the container dispatch below.
            if ("true".equals(((JComponent) comp).getClientProperty("manageOnly"))) {
                comp.setVisible(access >= RightConstants.MANAGE);
            }
            else if ("true".equals(((JComponent) comp).getClientProperty("writeOnly"))) {
                comp.setVisible(access >= RightConstants.WRITE);
            }
        }
        // Containers recurse into their children, while the data-bound components listed below
        // receive the params and the idd.
        if (comp instanceof SwingEditor) {
            SwingEditor subEd = (SwingEditor) comp;
            subEd.setRights(access, idd);
        }
        else if (comp instanceof JSplitPane) {
            JSplitPane jp = (JSplitPane) comp;
            setRights(jp.getLeftComponent(), access, idd);
            setRights(jp.getRightComponent(), access, idd);
        }
        else if (comp instanceof JScrollPane) {
            JScrollPane jp = (JScrollPane) comp;
            setRights(jp.getViewport().getView(), access, idd);
        }
        else if (comp.getClass() == JPanel.class) {
            JPanel jp = (JPanel) comp;
            int max = jp.getComponentCount();
            for (int a = 0; a < max; a++) {
                setRights(jp.getComponent(a), access, idd);
            }
        }
        else if (comp instanceof JTabbedPane) {
            JTabbedPane jp = (JTabbedPane) comp;
            int max = jp.getTabCount();
            for (int a = 0; a < max; a++) {
                setRights(jp.getComponentAt(a), access, idd);
            }
        }
        else if (comp instanceof AbstractAutoTabbedPane) {
            ((AbstractAutoTabbedPane) comp).setRights(access, idd);
        }
        else if (comp instanceof be.belvino.ui.player.References) {
            ((be.belvino.ui.player.References) comp).set(getParams(), idd);
        }
        else if (comp instanceof be.belvino.stats.module.ReportingComponent) {
            ((be.belvino.stats.module.ReportingComponent) comp).set(getParams(), idd);
        }
        else if (comp instanceof be.belvino.xml.text.form.swing.CategoryLinkTree) {
            ((be.belvino.xml.text.form.swing.CategoryLinkTree) comp).set(getParams(), idd);
        }
        else if (comp instanceof be.belvino.users.GroupTree) {
            ((be.belvino.users.GroupTree) comp).set(getParams(), idd);
        }
        else if (comp instanceof AbstractDataFromURL) {
            ((AbstractDataFromURL) comp).set(getParams(), idd);
        }
        else if (comp instanceof be.belvino.ui.player.ComponentWithTemplate) {
            ((be.belvino.ui.player.ComponentWithTemplate) comp).setRights(access, idd);
        }
    }

    /**
     * Special components are switched through setEditable rather than setEnabled. Plain
     * JComponents whose "componentDisabled" property is Boolean.TRUE keep their state, and
     * non-JComponents are always set.
     */
    public static void setEnabled(Component comp, boolean b) {
        if (comp instanceof SwingEditor) {
            SwingEditor subEd = (SwingEditor) comp;
            subEd.setEnabled(b);
        }
        else if (comp instanceof be.belvino.xml.text.form.swing.Special) {
            ((be.belvino.xml.text.form.swing.Special) comp).setEditable(b);
        }
        else if (comp instanceof JSplitPane) {
            JSplitPane jp = (JSplitPane) comp;
            setEnabled(jp.getLeftComponent(), b);
            setEnabled(jp.getRightComponent(), b);
        }
        else if (comp instanceof JScrollPane) {
            JScrollPane jp = (JScrollPane) comp;
            setEnabled(jp.getViewport().getView(), b);
        }
        else if (comp.getClass() == JPanel.class) {
            JPanel jp = (JPanel) comp;
            int max = jp.getComponentCount();
            for (int a = 0; a < max; a++) {
                setEnabled(jp.getComponent(a), b);
            }
        }
        else if (comp instanceof JTabbedPane) {
            JTabbedPane jp = (JTabbedPane) comp;
            int max = jp.getTabCount();
            for (int a = 0; a < max; a++) {
                setEnabled(jp.getComponentAt(a), b);
            }
        }
        else if (comp instanceof AbstractAutoTabbedPane) {
            ((AbstractAutoTabbedPane) comp).setEnabled(b);
        }
        else if (comp instanceof be.belvino.ui.player.ComponentWithTemplate) {
            ((be.belvino.ui.player.ComponentWithTemplate) comp).setEnabledTemplate(b);
        }
        else if (comp instanceof JComponent) {
            if (((JComponent) comp).getClientProperty("componentDisabled") != Boolean.TRUE) {
                comp.setEnabled(b);
            }
        }
        else comp.setEnabled(b);
    }

    /**
     * Timer ticks refresh only a showing, enabled, non-editable editor. A tick while hidden stops
     * the timer, and addNotify restarts it; other events go to HtmlEditor.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == timer) {
            if (isShowing()) {
                if (!isEditable()) {
                    if (isEnabled()) {
                        getContent(false);
                        // The delay is 5000 ms without calculated fields and 500 ms with them; the
                        // timer is restarted only when the delay actually changes.
                        int ti = DELAY_LONG;
                        if (calcul) {
                            ti = DELAY_SHORT;
                        }
                        if (timer.getDelay() != ti) {
                            timer.setDelay(ti);
                            timer.restart();
                        }
                    }
                }
            }
            else {
                timer.stop();
            }
        }
        else {
            super.actionPerformed(e);
        }
    }

    /**
     * Forwards the version number to each form item in turn.
     */
    public void compareWithVersion(int otherVersion) {
        ArrayList list = new ArrayList(32);
        main.findFormItems(list, true);
        int max = list.size();
        for (int a = 0; a < max; a++) {
            SwingItem item = (SwingItem) list.get(a);
            item.compareWithVersion(otherVersion);
        }
    }

    /**
     * Returns true as soon as one ShouldExecuteAfterSave component asks, so the remaining ones are
     * not consulted.
     */
    public boolean shouldAskToSave() throws Exception {
        ArrayList list = new ArrayList(32);
        main.findFormItems(list, true);
        int max = list.size();
        for (int a = 0; a < max; a++) {
            SwingItem item = (SwingItem) list.get(a);
            if (item.getComponent() instanceof ShouldExecuteAfterSave) {
                ShouldExecuteAfterSave oe = (ShouldExecuteAfterSave) item.getComponent();
                if (oe.shouldAskToSave()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs every ShouldExecuteAfterSave component with this editor; an exception stops the loop
     * and propagates, so later components are skipped.
     */
    public void executeAfterSave() throws Exception {
        ArrayList list = new ArrayList(32);
        main.findFormItems(list, true);
        int max = list.size();
        for (int a = 0; a < max; a++) {
            SwingItem item = (SwingItem) list.get(a);
            if (item.getComponent() instanceof ShouldExecuteAfterSave) {
                ShouldExecuteAfterSave oe = (ShouldExecuteAfterSave) item.getComponent();
                oe.executeAfterSave(this);
            }
        }
    }

}
