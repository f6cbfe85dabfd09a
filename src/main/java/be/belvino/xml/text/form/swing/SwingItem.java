/*
 * Binds one Swing component of a form to an XML data element and moves its value both ways.
 * setContent pushes the element into the component by dispatching on the component's type: tables,
 * multiplexers, link trees and specials first, then sub-form containers, then plain widgets
 * through the static setContent. getContent writes the value back into the same element and
 * reports validity through the component's InputVerifier. The static prepareNew and prepareSpecial
 * ready a new or loaded component: containers get empty SwingEditor sub-forms, lists, combos and
 * trees may load their model from a URL, and buttons with a url or workflow property get an
 * action. The static setContent and getContent pair fixes the element encoding: text, the boolean,
 * int, double, ms and text attributes, and selected children.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.parser.Expression;
import be.belvino.ui.player.AbstractLink;
import be.belvino.ui.player.ComponentWithParams;
import be.belvino.ui.player.ComponentWithTemplate;
import be.belvino.ui.player.ExpertHtmlEditor;
import be.belvino.ui.player.Geo;
import be.belvino.ui.player.MM;
import be.belvino.ui.player.XMLContent;
import be.belvino.util.Code;
import be.belvino.util.Item;
import be.belvino.util.net.URLHelper;
import be.belvino.util.swing.JDateField;
import be.belvino.util.swing.JDoubleSpinner;
import be.belvino.util.swing.JIntegerSpinner;
import be.belvino.util.swing.TransferScrollEvent;
import be.belvino.util.swing.translate.ValueStatus;
import be.belvino.xml.text.Editor;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * Form item holding one configured Swing component of a swingForm. The component is built from
 * its &lt;component&gt; definition by DialogConfig.load and saved back by DialogConfig.save;
 * this item binds its value to the data element named after the component (content). Containers
 * (JPanel, JScrollPane, JSplitPane, JTabbedPane) hold sub-forms, each a SwingEditor.
 */
public class SwingItem extends Form.Item {
    /**
     * Marker of components that take a paragraph of their own, at full width.
     */
    public interface LargeText {
    }

    public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder();

    /**
     * Document id and type of the form holding a component whose model URL depends on the
     * document ("model.Document"), set once the hosting XmlEditor is known.
     */
    public static final Map<JComponent, Item> modelInfos = Collections.synchronizedMap(new WeakHashMap<JComponent, Item>());

    /**
     * Background that compareWithVersion gives a component whose element carries a version newer
     * than the one compared with.
     */
    private static final Color COLOR_CHANGED = new Color(255, 220, 150);

    /**
     * The data element bound to this item, null while unbound or unnamed.
     */
    public Element content;

    /**
     * Locale border created only by integrate, and null otherwise. While it is set, setContent and
     * getContent read and write the element returned by its filterSetContent instead of content
     * itself. unload clears it.
     */
    private TranslateBorder translate;
    /**
     * Background of the component, captured the first time compareWithVersion runs, so that an
     * element that is no longer newer gets its own background back.
     */
    private Color background;
    /**
     * Set by integrate, so that edit links a component only once, even when it was inserted from
     * the tool bar without being integrated.
     */
    private boolean integrated;

    public SwingItem(Form form, Element definition, JComponent container) {
        // Form.Item is an inner class of Form, so the enclosing instance is given through
        // form.super as well as passed as an argument.
        form.super(form, container);
    }

    /**
     * The component that DialogConfig configures: the scroll pane itself when it holds a
     * sub-form, otherwise the component inside the container.
     */
    private JComponent getConfigured() {
        // Returns container only when it differs from component and component is a SwingEditor; a
        // scroll pane holding a sub-form is then the configured component. In every other case the
        // component itself is returned.
        if (container != component && component instanceof SwingEditor)
            return container;
        return component;
    }

    // -------------------- binding --------------------

    public Element createElement() {
        return new Element(component.getName());
    }

    public void setContent(Element e) {
        // content is stored even when it is null, so that getContent later sees the unbound state
        // and takes its unnamed tabbed pane path.
        content = e;
        if (e == null)
            return;
        JComponent c = getConfigured();
        // With a translation border, the component shows the element for the current locale rather
        // than the bound element itself.
        Element target = translate == null ? e : translate.filterSetContent(e);
        // && binds tighter than ||, so this matches a radio button, or a toggle button that is not
        // a check box.
        if (c instanceof JRadioButton || c instanceof JToggleButton && !(c instanceof JCheckBox)) {
            // Same-named buttons share the element, hence one group per element.
            ButtonGroup group = ((SwingEditor) getEditor()).getButtonGroup(e);
            // Removing before adding means repeated loads of the same element do not list the
            // button twice in its group.
            group.remove((AbstractButton) c);
            group.add((AbstractButton) c);
        }
        // The order of these checks matters: a component matching several types takes the first
        // branch, and only components that are none of these reach the plain-widget branch.
        if (c instanceof AutoTable)
            ((AutoTable) c).setContent(target);
        else if (c instanceof AbstractAutoTabbedPane)
            ((AbstractAutoTabbedPane) c).setContent(target, this);
        else if (c instanceof ComponentWithTemplate)
            ((ComponentWithTemplate) c).setContent(target);
        else if (c instanceof Multiplex)
            ((Multiplex) c).setContent(target, this, true);
        else if (c instanceof MultiplexIfpm)
            ((MultiplexIfpm) c).setContent(target, this, true);
        else if (c instanceof MultiplexInom)
            ((MultiplexInom) c).setContent(target, this, true);
        else if (c instanceof LinkTree)
            ((LinkTree) c).setContent(target);
        else if (c instanceof Special)
            ((Special) c).load(target);
        else if (isContainer(c))
            for (SwingEditor sub : getSubEditors(c))
                sub.setContent(target, null);
        else {
            // Links, media and map components need the editor's parameters. Anything else goes to
            // the static setContent, which picks the storage by component type.
            Params params = getEditor().getParams();
            if (c instanceof AbstractLink)
                ((AbstractLink) c).load(params, target);
            else if (c instanceof MM)
                ((MM) c).set(params, target);
            else if (c instanceof Geo)
                ((Geo) c).set(params, target.getAttributeValue("latitude"), target.getAttributeValue("longitude"), target.getAttributeValue("zoom"));
            else
                setContent(c, target);
        }
        // After the value is loaded, the component is enabled according to the status of the value
        // in the current locale.
        if (translate != null)
            setEnabled(translate.getValueStatus(translate.getCurrentLocale()));
        touch(true);
    }

    /**
     * Writes the component value into content and tells whether it is valid. test is passed on
     * to nested editors and tables (true when the form is checked before a save).
     */
    public boolean getContent(boolean test) {
        // Works on the same component that setContent filled, so a scroll pane holding a sub-form
        // is handled as a container.
        JComponent c = getConfigured();
        if (content == null) {
            // An unnamed tabbed pane shares the parent content with its tabs.
            boolean ok = true;
            // An unbound component counts as valid, unless it is an unnamed tabbed pane; such a
            // pane's tabs hold their own items and are checked here.
            if (c.getName() == null && c instanceof JTabbedPane)
                for (SwingEditor sub : getSubEditors(c))
                    ok &= sub.getContent(test);
            return ok;
        }
        // The value goes into the locale element when a translation border is set, mirroring
        // setContent.
        Element target = translate == null ? content : translate.filterSetContent(content);
        // Branches that return nothing leave ok true, so their validity rests only on
        // isComponentValid.
        boolean ok = true;
        if (c instanceof AutoTable)
            ok = ((AutoTable) c).getContent(test);
        else if (c instanceof AbstractAutoTabbedPane)
            ok = ((AbstractAutoTabbedPane) c).getContent(test);
        else if (c instanceof ComponentWithTemplate)
            ok = ((ComponentWithTemplate) c).getContent(test);
        else if (c instanceof Multiplex)
            ((Multiplex) c).getContent(target, this, false);
        else if (c instanceof MultiplexIfpm)
            ((MultiplexIfpm) c).getContent(target, this, false);
        else if (c instanceof MultiplexInom)
            ((MultiplexInom) c).getContent(target, this, false);
        else if (c instanceof LinkTree)
            ((LinkTree) c).getContent(target);
        else if (c instanceof Special)
            ok = ((Special) c).save(target);
        else if (isContainer(c)) {
            // &= evaluates every sub-form, so each one writes its values even after another has
            // failed.
            for (SwingEditor sub : getSubEditors(c))
                ok &= sub.getContent(test);
        } else if (c instanceof XMLContent)
            ((XMLContent) c).saveXML(target, test);
        else if (c instanceof JRadioButton || c instanceof JToggleButton && !(c instanceof JCheckBox)) {
            // Buttons of a group share the element; only the selected one writes.
            if (((AbstractButton) c).isSelected())
                target.setText(((AbstractButton) c).getActionCommand());
        } else
            getContent(c, target);
        // The verifier check runs after the value has been written, so an invalid value is still
        // stored and the false result reports it.
        ok &= isComponentValid();
        if (translate != null)
            translate.afterSave();
        return ok;
    }

    boolean isComponentValid() {
        JComponent c = getConfigured();
        // A component without an InputVerifier counts as valid.
        InputVerifier v = c.getInputVerifier();
        return v == null || v.verify(c);
    }

    /**
     * Locale status of a translated item: only a value that exists (valid or not) can be edited.
     */
    void setEnabled(ValueStatus state) {
        // A disabled editor disables the item whatever the status. Otherwise only VALID and
        // INVALID enable it; any other status leaves it disabled.
        SwingEditor.setEnabled(container, getEditor().isEnabled() && (state == ValueStatus.VALID || state == ValueStatus.INVALID));
    }

    /**
     * Links nested parts to this item once it sits in its paragraph, and puts a locale border on
     * translated components of a form being filled.
     */
    public void integrate() {
        // Set first, so that edit does not integrate the same component again.
        integrated = true;
        JComponent c = getConfigured();
        Editor editor = getEditor();
        if (c instanceof AutoTable)
            ((AutoTable) c).integrate(this);
        else if (c instanceof AbstractAutoTabbedPane)
            ((AbstractAutoTabbedPane) c).integrate(this);
        else if (c instanceof ComponentWithTemplate)
            ((ComponentWithTemplate) c).integrate(this);
        // Each sub-form learns which item holds it. For a non-container the list is empty and
        // nothing happens.
        for (SwingEditor sub : getSubEditors(c))
            sub.setParent(this);
        // A translation border is created once, and only for a component whose "translate" client
        // property is TRUE. The editor must be a non-editable SwingEditor, meaning a form being
        // filled rather than designed, and a client translator must be available.
        if (translate == null && Boolean.TRUE.equals(c.getClientProperty("translate")) && editor instanceof SwingEditor && !editor.isEditable()
                && editor.getParams() != null && editor.getParams().clientTranslator.isAvailable())
            translate = new TranslateBorder((SwingEditor) editor, this);
    }

    public void unload() {
        // The border is cleared, removed and set to null, so a later integrate can create a new
        // one.
        if (translate != null) {
            translate.clear();
            translate.remove();
            translate = null;
        }
        // Sub-forms are unloaded recursively, whether or not a translation border was set.
        for (SwingEditor sub : getSubEditors(getConfigured()))
            sub.unload();
    }

    /**
     * Marks the component when its element changed after the given version.
     */
    public void compareWithVersion(int otherVersion) {
        // A template component compares its own parts; a container delegates to its sub-forms.
        // Only a leaf component with a bound element is coloured here.
        JComponent c = getConfigured();
        if (c instanceof ComponentWithTemplate) {
            ((ComponentWithTemplate) c).compareWithVersion(otherVersion);
            return;
        }
        List<SwingEditor> subs = getSubEditors(c);
        if (!subs.isEmpty()) {
            for (SwingEditor sub : subs)
                sub.compareWithVersion(otherVersion);
            return;
        }
        if (content == null)
            return;
        int version;
        try {
            // A missing or non-numeric "_version_" makes parseInt throw, and the element then
            // counts as version -1. For example, version 5 against 3 gives the changed colour,
            // while version 3 against 3 gives the original background.
            version = Integer.parseInt(content.getAttributeValue("_version_"));
        } catch (Exception ex) {
            version = -1;
        }
        // The background is captured before the first recolouring, so later calls restore the real
        // original and not the changed colour.
        if (background == null)
            background = component.getBackground();
        component.setBackground(version > otherVersion ? COLOR_CHANGED : background);
    }

    /**
     * An unnamed sub-form container has no element of its own: the items of its sub-forms are
     * bound to the parent content, so they are listed with it. Unnamed tabbed panes are handled
     * by SwingEditor.setContent instead.
     */
    protected void findFormItems(List<Form.Item> list, boolean formsOnly) {
        // Named components and tabbed panes stop here. An unnamed container adds the items of its
        // sub-forms, which are bound to the parent's element.
        super.findFormItems(list, formsOnly);
        JComponent c = getConfigured();
        if (c.getName() != null || c instanceof JTabbedPane)
            return;
        if (c instanceof AbstractAutoTabbedPane)
            ((AbstractAutoTabbedPane) c).findFormItems(list, formsOnly);
        else if (c instanceof ComponentWithTemplate)
            ((ComponentWithTemplate) c).findFormItems(list, formsOnly);
        else
            for (SwingEditor sub : getSubEditors(c))
                sub.findFormItems(list, formsOnly);
    }

    protected boolean isAloneInPara() {
        JComponent c = getConfigured();
        // The component takes a paragraph of its own when it carries the LargeText marker, or when
        // it is a Special that asks for one. breakBefore and breakAfter both follow this.
        return c instanceof LargeText || c instanceof Special && ((Special) c).isAloneInPara();
    }

    /**
     * A "maxHeight" client property caps the height.
     */
    protected void adjust(Dimension d) {
        // The cap applies only when "maxHeight" is an Integer. For example, a maxHeight of 200
        // turns a height of 350 into 200 and leaves 150 unchanged.
        super.adjust(d);
        Object max = getConfigured().getClientProperty("maxHeight");
        if (max instanceof Integer && d.height > ((Integer) max).intValue())
            d.height = ((Integer) max).intValue();
    }

    protected boolean breakBefore() {
        return isAloneInPara();
    }

    protected boolean breakAfter() {
        return isAloneInPara();
    }

    // -------------------- design --------------------

    public void edit() throws Exception {
        // A component just inserted from the tool bar is linked here, once in its paragraph.
        if (!integrated)
            integrate();
        // After the configuration dialog, the item is touched and the editor repainted, so the new
        // settings show at once.
        DialogConfig.config(getEditor(), getConfigured());
        touch(true);
        getEditor().repaint();
    }

    /**
     * The definition, with one html child per sub-form; a tab keeps its title, mnemonic and icon.
     */
    protected Element save() {
        // Sub-form definitions are appended in getSubEditors order. For a tabbed pane, the i-th
        // sub-form takes the title, mnemonic and icon of tab i.
        JComponent c = getConfigured();
        Element e = DialogConfig.save(c);
        if (isContainer(c)) {
            JTabbedPane tabs = c instanceof JTabbedPane ? (JTabbedPane) c : null;
            List<SwingEditor> subs = getSubEditors(c);
            for (int i = 0; i < subs.size(); i++) {
                Element html = subs.get(i).save();
                if (tabs != null) {
                    html.setAttribute("title", tabs.getTitleAt(i));
                    // A mnemonic is stored only when it is positive; JTabbedPane reports -1 when a
                    // tab has none.
                    if (tabs.getMnemonicAt(i) > 0)
                        html.setAttribute("mmemonic", String.valueOf(tabs.getMnemonicAt(i)));
                    Icon icon = tabs.getIconAt(i);
                    // An icon is stored only as the description of an ImageIcon; other icons and
                    // undescribed images are not saved.
                    if (icon instanceof ImageIcon && ((ImageIcon) icon).getDescription() != null)
                        html.setAttribute("icon", ((ImageIcon) icon).getDescription());
                }
                e.addContent(html);
            }
        }
        return e;
    }

    // -------------------- preparation of components --------------------

    private static boolean isContainer(JComponent c) {
        // Only the exact JPanel class counts, so components that subclass JPanel are not treated
        // as containers. Scroll, split and tabbed panes count together with their subclasses.
        return c.getClass() == JPanel.class || c instanceof JScrollPane || c instanceof JSplitPane || c instanceof JTabbedPane;
    }

    /**
     * The sub-forms of a container, in order (tabs, left then right, panel content).
     */
    static List<SwingEditor> getSubEditors(JComponent c) {
        // A non-container yields an empty list, so callers can loop over the result without
        // checking first.
        List<SwingEditor> result = new ArrayList<SwingEditor>();
        if (!isContainer(c))
            return result;
        // For a tabbed pane the parts come in tab order, for a split pane left then right, for a
        // scroll pane the pane itself, and otherwise the panel's children.
        List<Component> parts = new ArrayList<Component>();
        if (c instanceof JTabbedPane) {
            JTabbedPane tabs = (JTabbedPane) c;
            for (int i = 0; i < tabs.getTabCount(); i++)
                parts.add(tabs.getComponentAt(i));
        } else if (c instanceof JSplitPane) {
            parts.add(((JSplitPane) c).getLeftComponent());
            parts.add(((JSplitPane) c).getRightComponent());
        } else if (c instanceof JScrollPane)
            parts.add(c);
        else
            Collections.addAll(parts, c.getComponents());
        // Each scroll pane is unwrapped to its view. Parts that are not SwingEditors, such as a
        // placeholder label before prepareSpecial runs, are skipped.
        for (Component part : parts) {
            if (part instanceof JScrollPane)
                part = ((JScrollPane) part).getViewport().getView();
            if (part instanceof SwingEditor)
                result.add((SwingEditor) part);
        }
        return result;
    }

    private static JScrollPane newSubForm(Editor editor) {
        // The sub-form takes the parent editor's toolbar and editability. Without an editor it has
        // no toolbar and is not editable.
        SwingEditor sub = new SwingEditor(editor == null ? null : editor.getToolbar(), editor != null && editor.isEditable());
        if (editor != null)
            sub.setParams(editor.getParams());
        // Preferred height given to every new sub-form.
        sub.setPreferredHeight(40);
        JScrollPane pane = new JScrollPane(sub);
        // The scroll pane gets the shared wheel listener from TransferScrollEvent.get, as the
        // panes made in prepareNew do.
        pane.addMouseWheelListener(TransferScrollEvent.get());
        return pane;
    }

    /**
     * Puts an empty sub-form wherever a container still holds a placeholder (new tabs, new split
     * panes, panels and scroll panes).
     */
    public static void prepareSpecial(Editor editor, JComponent c) {
        if (c instanceof JTabbedPane) {
            JTabbedPane tabs = (JTabbedPane) c;
            // A new tabbed pane gets one tab titled "1" with a label placeholder, which the loop
            // below replaces at once.
            if (tabs.getTabCount() == 0)
                tabs.addTab("1", new JLabel("tab"));
            // Only tabs whose component is not already a scroll pane are replaced, so loaded
            // sub-forms survive a second call.
            for (int i = 0; i < tabs.getTabCount(); i++)
                if (!(tabs.getComponentAt(i) instanceof JScrollPane))
                    tabs.setComponentAt(i, newSubForm(editor));
        } else if (c instanceof JSplitPane) {
            JSplitPane split = (JSplitPane) c;
            // Each side of a split pane is checked on its own, so a side that already holds a
            // scroll pane keeps it.
            if (!(split.getLeftComponent() instanceof JScrollPane))
                split.setLeftComponent(newSubForm(editor));
            if (!(split.getRightComponent() instanceof JScrollPane))
                split.setRightComponent(newSubForm(editor));
        } else if (c instanceof JScrollPane) {
            // The scroll pane keeps its own frame; only the SwingEditor view of a throwaway
            // sub-form pane is moved into it.
            if (!(((JScrollPane) c).getViewport().getView() instanceof SwingEditor))
                ((JScrollPane) c).setViewportView(newSubForm(editor).getViewport().getView());
        } else if (c.getClass() == JPanel.class && c.getComponentCount() == 0) {
            c.setLayout(new GridLayout(1, 1));
            c.add(newSubForm(editor));
        }
    }

    /**
     * Readies a component, new or just loaded, for the given editor: sub-forms, parameters,
     * toolbar, models, button actions. Lists, trees and text areas get a scroll pane, which is
     * returned as the container.
     */
    public static JComponent prepareNew(final Editor editor, final JComponent c) {
        // A null editor is accepted; parameters and toolbar are then null, and the steps that need
        // them are skipped.
        final Params params = editor == null ? null : editor.getParams();
        Toolbar toolbar = editor == null ? null : editor.getToolbar();
        // Sub-forms are created before anything else, so containers are complete when returned.
        prepareSpecial(editor, c);
        // An HtmlEditor gets the toolbar when there is one, and otherwise only the parameters.
        if (c instanceof HtmlEditor) {
            if (toolbar != null)
                ((HtmlEditor) c).setToolbar(toolbar);
            else
                ((HtmlEditor) c).setParams(params);
        } else if (c instanceof ExpertHtmlEditor)
            ((ExpertHtmlEditor) c).set(toolbar);
        else if (c instanceof AbstractAutoTabbedPane)
            ((AbstractAutoTabbedPane) c).set(toolbar);
        else if (c instanceof ComponentWithTemplate)
            ((ComponentWithTemplate) c).set(toolbar);
        // Only the first matching type of this chain gets the parameters. A ComponentWithParams
        // gets them as well, whatever else it is.
        if (params != null) {
            if (c instanceof AutoTable)
                ((AutoTable) c).set(params);
            else if (c instanceof LinkTree)
                ((LinkTree) c).set(params);
            else if (c instanceof KeyWords)
                ((KeyWords) c).setParams(params);
            else if (c instanceof AbstractLink)
                ((AbstractLink) c).setParams(params);
            if (c instanceof ComponentWithParams)
                ((ComponentWithParams) c).setParams(params);
        }
        // A text component with a "calculate" Expression shows a computed value, so it is made
        // read-only.
        if (c instanceof JTextComponent && c.getClientProperty("calculate") instanceof Expression)
            ((JTextComponent) c).setEditable(false);
        // Only combos, lists and trees with a "model.URL" load a model.
        if ((c instanceof JComboBox || c instanceof JList || c instanceof JTree) && c.getClientProperty("model.URL") != null) {
            // When "model.Document" is TRUE, the URL depends on the hosting document, so loading
            // waits until the hierarchy listener finds the XmlEditor. The listener records the
            // document id and tag in modelInfos for fetchModel. Without an editor, nothing is
            // loaded.
            if (Boolean.TRUE.equals(c.getClientProperty("model.Document"))) {
                if (editor != null)
                    editor.addHierarchyListener(new ModelLoaderListener(editor) {
                        protected boolean loadModel(XmlEditor xmlEditor) {
                            modelInfos.put(c, new Item(xmlEditor.getID(), xmlEditor.getTag()));
                            loadModelFromURL(params, c);
                            return true;
                        }
                    });
            } else
                loadModelFromURL(params, c);
        }
        // Only the exact JButton class gets the action, and only when it has a "url" or "workflow"
        // client property.
        if (c.getClass() == JButton.class && (c.getClientProperty("url") != null || c.getClientProperty("workflow") != null))
            ((JButton) c).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Without a FormPlayer found for the button, the click does nothing.
                    FormPlayer player = Utils.getFirstOfClass(c, FormPlayer.class);
                    if (player == null)
                        return;
                    // The button text serves as the task name. A url takes precedence over a
                    // workflow when both are set.
                    String task = ((JButton) c).getText();
                    String url = (String) c.getClientProperty("url");
                    if (url != null)
                        player.executeURL(task, url, Boolean.TRUE.equals(c.getClientProperty("url.Authenticate")), (String) c.getClientProperty("url.XPath"), null);
                    else
                        player.executeWorflow(task, (String) c.getClientProperty("workflow"));
                }
            });
        // Text areas, lists and trees are wrapped in a scroll pane, which the caller receives as
        // the container.
        if (c instanceof JTextArea || c instanceof JList || c instanceof JTree) {
            JScrollPane pane = new JScrollPane(c);
            pane.addMouseWheelListener(TransferScrollEvent.get());
            return pane;
        }
        return c;
    }

    private static void loadModelFromURL(Params params, JComponent c) {
        // A tree gets a SpecialTreeModel built from the fetched document, with the
        // selection.multiple and selection.last flags. When nothing was fetched, the tree keeps
        // its model.
        if (c instanceof JTree) {
            Document doc = fetchModel(params, c);
            if (doc != null)
                new SpecialTreeModel((JTree) c, doc, Boolean.TRUE.equals(c.getClientProperty("selection.multiple")), Boolean.TRUE.equals(c.getClientProperty("selection.last")));
            return;
        }
        // Combos and lists get a flat model from getModel; a null model leaves the current one in
        // place.
        DefaultComboBoxModel m = getModel(params, c);
        if (m == null)
            return;
        if (c instanceof JComboBox)
            ((JComboBox) c).setModel(m);
        else
            ((JList) c).setModel(m);
    }

    private static Document fetchModel(Params params, JComponent c) {
        Item doc = null;
        // A document-dependent model whose document is not yet recorded in modelInfos returns null
        // without any request.
        if (Boolean.TRUE.equals(c.getClientProperty("model.Document")) && (doc = modelInfos.get(c)) == null)
            return null;
        try {
            return getModelFromURL(params, (String) c.getClientProperty("model.URL"), doc, Boolean.TRUE.equals(c.getClientProperty("model.Authenticate")));
        } catch (Exception ex) {
            // A failed fetch is printed and gives null, so the component keeps its current model.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The model named by the client property "model.URL": one Code per item of the answer
     * (&lt;x&gt;&lt;item code=".." selected="true"&gt;label&lt;/item&gt;&lt;/x&gt;). Null when
     * there is no URL, when the document it depends on is not known yet, or on failure.
     */
    public static DefaultComboBoxModel getModel(Params params, JComponent c) {
        // Without parameters, the client that builds the URL is unavailable, so no model is built.
        if (params == null || c.getClientProperty("model.URL") == null)
            return null;
        Document doc = fetchModel(params, c);
        if (doc == null)
            return null;
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        Object selected = null;
        // Each item child becomes a Code of its code attribute and trimmed text. The last item
        // marked selected wins; with none marked, the selection is null. For example, items a and
        // b, with b marked, give a model of two entries with b selected.
        for (Element e : (List<Element>) doc.getRootElement().getChildren("item")) {
            Code code = new Code(e.getAttributeValue("code"), e.getTextTrim());
            model.addElement(code);
            if ("true".equals(e.getAttributeValue("selected")))
                selected = code;
        }
        model.setSelectedItem(selected);
        return model;
    }

    /**
     * Fetches a model document. "[:IDD]" and "[:TYPE]" in the URL take the id and type of doc.
     * With authenticate, a first request to the authenticated form of the URL yields the session
     * cookie sent with the real request.
     */
    public static Document getModelFromURL(Params params, String url, Item doc, boolean authenticate) throws Exception {
        if (doc != null)
            url = url.replace("[:IDD]", String.valueOf(doc.id)).replace("[:TYPE]", String.valueOf(doc.name));
        SAXBuilder builder = new SAXBuilder();
        // Without authentication, the document is parsed straight from the URL.
        if (!authenticate)
            return builder.build(params.clientXML.getURL(url));
        HttpURLConnection auth = (HttpURLConnection) params.clientXML.getURL(params.clientXML.getAuthenticatedURL(url)).openConnection();
        // Redirects are turned off, so the Set-Cookie of the first response is read rather than
        // one from a followed page. Only one Set-Cookie value is read.
        auth.setInstanceFollowRedirects(false);
        auth.connect();
        String cookie = auth.getHeaderField("Set-Cookie");
        auth.disconnect();
        HttpURLConnection uc = (HttpURLConnection) params.clientXML.getURL(url).openConnection();
        // Without a cookie, the real request is sent without a Cookie header.
        if (cookie != null)
            uc.setRequestProperty("Cookie", URLHelper.parseCookie(cookie));
        uc.connect();
        InputStream in = uc.getInputStream();
        // The stream is closed even when parsing fails.
        try {
            return builder.build(in);
        } finally {
            in.close();
        }
    }

    // -------------------- values --------------------

    /**
     * Selects the entries listed as &lt;selected&gt;id&lt;/selected&gt; children, or the one
     * given as the element text.
     */
    public static void load(JList list, Element e) {
        // The wanted ids are the element's trimmed text, if any, plus each selected child.
        Set<String> ids = new HashSet<String>();
        if (e.getTextTrim().length() > 0)
            ids.add(e.getTextTrim());
        for (Element s : (List<Element>) e.getChildren("selected"))
            ids.add(s.getTextTrim());
        ListModel model = list.getModel();
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < model.getSize(); i++) {
            Object o = model.getElementAt(i);
            // Code entries are matched by id, and other entries by their string. Ids absent from
            // the model are ignored. An empty set clears the selection.
            if (o != null && ids.contains(o instanceof Code ? ((Code) o).id : o.toString()))
                indexes.add(Integer.valueOf(i));
        }
        int[] selection = new int[indexes.size()];
        for (int i = 0; i < selection.length; i++)
            selection[i] = indexes.get(i).intValue();
        list.setSelectedIndices(selection);
    }

    public static void saveList(JList list, Element e) {
        // Lists store every selected value as a selected child with its label, which load reads
        // back.
        saveMultiple(list.getSelectedValues(), e, false, true);
    }

    /**
     * Replaces the content of parent: single writes the first code as text (and its label as
     * "text"), otherwise one &lt;selected text="label"&gt;id&lt;/selected&gt; per code.
     */
    public static void saveMultiple(Object[] codes, Element parent, boolean single, boolean withText) {
        // All earlier content and the text attribute are removed first, so deselected values do
        // not linger. No codes leaves an empty element.
        parent.removeContent();
        parent.removeAttribute("text");
        if (single) {
            // In single mode only the first code is written, straight into parent.
            if (codes.length > 0)
                setCode(parent, codes[0], withText);
        } else
            for (Object code : codes) {
                Element s = new Element("selected");
                setCode(s, code, withText);
                parent.addContent(s);
            }
    }

    private static void setCode(Element e, Object o, boolean withText) {
        // A Code stores its id as text and its name as "text"; any other non-null value stores its
        // string. A null value writes nothing.
        if (o instanceof Code) {
            e.setText(((Code) o).id);
            if (withText)
                e.setAttribute("text", ((Code) o).name);
        } else if (o != null)
            e.setText(o.toString());
    }

    public static void setContent(JComponent c, Element e) {
        // The "attribute" client property, when set, redirects text storage to that attribute.
        setContent(c, e, (String) c.getClientProperty("attribute"));
    }

    /**
     * Shows the value stored in e; text components read the given attribute instead of the text
     * when it is not null.
     */
    public static void setContent(JComponent c, Element e, String attribute) {
        // text is null when the chosen attribute is missing; the branches below treat that
        // differently.
        String text = attribute == null ? e.getText() : e.getAttributeValue(attribute);
        if (c instanceof XMLContent)
            ((XMLContent) c).loadXML(e);
        else if (c instanceof JDateField) {
            String ms = e.getAttributeValue("ms");
            if (attribute == null && ms != null)
                ((JDateField) c).setDate(new Date(Long.parseLong(ms)));
            else
                ((JDateField) c).setText(text);
        } else if (c instanceof JTextComponent)
            ((JTextComponent) c).setText(text);
        else if (c instanceof JCheckBox)
            ((JCheckBox) c).setSelected("true".equals(e.getAttributeValue("boolean")));
        else if (c instanceof JToggleButton)
            ((JToggleButton) c).setSelected(text != null && text.equals(((JToggleButton) c).getActionCommand()));
        else if (c instanceof JComboBox) {
            JComboBox combo = (JComboBox) c;
            // The first entry whose id, or string, equals the trimmed text is selected. For
            // example, " B " selects the Code with id "B". An editable combo keeps an unknown id
            // as free text; otherwise nothing is selected.
            String id = text == null ? "" : text.trim();
            Object selected = null;
            for (int i = 0; i < combo.getItemCount() && selected == null; i++) {
                Object o = combo.getItemAt(i);
                if (o instanceof Code ? id.equals(((Code) o).id) : o != null && id.equals(o.toString()))
                    selected = o;
            }
            if (selected == null && combo.isEditable() && id.length() > 0)
                selected = id;
            combo.setSelectedItem(selected);
        } else if (c instanceof JList)
            load((JList) c, e);
        else if (c instanceof JIntegerSpinner) {
            // The "int" attribute is preferred, with the text as fallback. A blank value leaves
            // the spinner unchanged, and a non-numeric one makes parseInt throw.
            String v = e.getAttributeValue("int");
            if (v == null)
                v = text;
            if (v != null && v.trim().length() > 0)
                ((JIntegerSpinner) c).setIntegerValue(Integer.parseInt(v.trim()));
        } else if (c instanceof JDoubleSpinner) {
            // Same rule as for integers, with the "double" attribute.
            String v = e.getAttributeValue("double");
            if (v == null)
                v = text;
            if (v != null && v.trim().length() > 0)
                ((JDoubleSpinner) c).setDoubleValue(java.lang.Double.parseDouble(v.trim()));
        } else if (c instanceof JSlider) {
            // A slider reads only the text, and a blank text leaves its value unchanged.
            if (text != null && text.trim().length() > 0)
                ((JSlider) c).setValue(Integer.parseInt(text.trim()));
        } else if (c instanceof HtmlEditor)
            ((HtmlEditor) c).load(e);
        else if (c instanceof JLabel) {
            // A named label shows the stored text, and keeps its own while there is none.
            if (text != null && text.length() > 0)
                ((JLabel) c).setText(text);
        }
    }

    /**
     * Writes the value of c into e, in the encodings that setContent reads.
     */
    public static void getContent(JComponent c, Element e) {
        String attribute = (String) c.getClientProperty("attribute");
        if (c instanceof XMLContent)
            ((XMLContent) c).saveXML(e);
        else if (c instanceof JTextComponent) {
            // A password field is read through getPassword, since its text is held as characters.
            String text = c instanceof JPasswordField ? new String(((JPasswordField) c).getPassword()) : ((JTextComponent) c).getText();
            Object max = c.getClientProperty("maxLength");
            // The "maxLength" limit applies only when it is a positive Integer. For example, a
            // limit of 5 turns "abcdefg" into "abcde".
            if (max instanceof Integer && ((Integer) max).intValue() > 0 && text.length() > ((Integer) max).intValue())
                text = text.substring(0, ((Integer) max).intValue());
            if (attribute != null)
                e.setAttribute(attribute, text);
            else
                e.setText(text);
            // A date field also stores the instant as "ms" for setContent to prefer. A null date
            // removes "ms", so reading falls back to the text.
            if (c instanceof JDateField) {
                Date date = ((JDateField) c).getDate();
                if (date == null)
                    e.removeAttribute("ms");
                else
                    e.setAttribute("ms", String.valueOf(date.getTime()));
            } else if (c instanceof JTextArea && attribute == null)
                e.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
        } else if (c instanceof JCheckBox)
            e.setAttribute("boolean", String.valueOf(((JCheckBox) c).isSelected()));
        else if (c instanceof JToggleButton) {
            // An unselected toggle writes nothing, so within a group only the selected button's
            // command ends up in the shared element.
            if (((JToggleButton) c).isSelected())
                e.setText(((JToggleButton) c).getActionCommand());
        } else if (c instanceof JComboBox) {
            Object o = ((JComboBox) c).getSelectedItem();
            // The label is cleared first, so a combo with no selection keeps no stale "text".
            e.removeAttribute("text");
            if (o instanceof Code) {
                e.setText(((Code) o).id);
                e.setAttribute("text", ((Code) o).name);
            } else if (o != null) {
                e.setText(o.toString());
                e.setAttribute("text", o.toString());
            } else
                e.setText(null);
        } else if (c instanceof JList)
            saveList((JList) c, e);
        else if (c instanceof JIntegerSpinner) {
            // The value is written both as text and as "int", so either reading path in setContent
            // finds it.
            String v = String.valueOf(((JIntegerSpinner) c).getIntegerValue());
            e.setText(v);
            e.setAttribute("int", v);
        } else if (c instanceof JDoubleSpinner) {
            String v = String.valueOf(((JDoubleSpinner) c).getDoubleValue());
            e.setText(v);
            e.setAttribute("double", v);
        } else if (c instanceof JSlider)
            e.setText(String.valueOf(((JSlider) c).getValue()));
        else if (c instanceof HtmlEditor) {
            // The children of the editor's saved element replace the content of e; the wrapper
            // element itself is not kept.
            Element html = ((HtmlEditor) c).save();
            e.removeContent();
            e.addContent(html.removeContent());
        } else if (c instanceof MM)
            ((MM) c).save(e);
        else if (c instanceof AbstractLink)
            ((AbstractLink) c).save(e);
        else if (c instanceof Geo) {
            Geo geo = (Geo) c;
            // Coordinates within 1E-6 of zero on both axes count as unset and remove all three
            // attributes. For example, 0 and 0 remove them, while 50.8 and 4.35 are written. The
            // zoom is written only when it is not negative.
            if (Math.abs(geo.getLatitudeAsDouble()) > 1E-6 || Math.abs(geo.getLongitudeAsDouble()) > 1E-6) {
                e.setAttribute("latitude", String.valueOf(geo.getLatitudeAsDouble()));
                e.setAttribute("longitude", String.valueOf(geo.getLongitudeAsDouble()));
                if (geo.getZoomAsInt() >= 0)
                    e.setAttribute("zoom", geo.getZoom());
                else
                    e.removeAttribute("zoom");
            } else {
                e.removeAttribute("latitude");
                e.removeAttribute("longitude");
                e.removeAttribute("zoom");
            }
        } else if (c instanceof JTree && ((JTree) c).getModel() instanceof SpecialTreeModel)
            ((SpecialTreeModel) ((JTree) c).getModel()).getContent(e);
    }
}
