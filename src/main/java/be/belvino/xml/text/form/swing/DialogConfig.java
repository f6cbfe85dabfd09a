/*
 * Runs a modal Swing dialog that edits the properties of one form component, using an XML template
 * loaded per component class from the classpath at components/<class name>.xml. The static config
 * method picks a dialog class from the component's type and builds it by reflection. The
 * constructor makes a fresh sample instance as a live preview and adds one editor row per template
 * entry. All listener callbacks go through changed, which keeps the sample and the editors in
 * step, and OK copies the editor values onto the real component through update. The static load
 * and save methods turn components into "component" XML elements and back, using reflective
 * getProperty and setProperty; the template and usage caches are static maps read and written only
 * inside synchronized static methods.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.modules.editor.config.LocalizedComponent;
import be.belvino.modules.editor.config.jdom.LocalizedTextComponent;
import be.belvino.modules.editor.config.jdom.LocalizedTextField;
import be.belvino.parser.Parser;
import be.belvino.repository.DialogRessource;
import be.belvino.stats.module.ReportingComponent;
import be.belvino.ui.player.AbstractLink;
import be.belvino.ui.player.ComponentWithTemplate;
import be.belvino.ui.player.Geo;
import be.belvino.ui.player.MM;
import be.belvino.ui.player.References;
import be.belvino.ui.player.XMLButtonColor;
import be.belvino.ui.player.datadisplay.AbstractDataFromURL;
import be.belvino.users.GroupTree;
import be.belvino.users.RightConstants;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Helper;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.StringPair;
import be.belvino.util.swing.JDateField;
import be.belvino.util.swing.JDoubleSpinner;
import be.belvino.util.swing.JIntegerSpinner;
import be.belvino.util.swing.TransferScrollEvent;
import be.belvino.util.swing.verifier.ClassNameInputVerifier;
import be.belvino.util.swing.verifier.RegexInputVerifier;
import be.belvino.util.swing.verifier.URLInputVerifier;
import be.belvino.util.swing.verifier.XPathInputVerifier;
import be.belvino.util.swing.verifier.XmlInputVerifier;
import be.belvino.util.swing.verifier.XmlTagInputVerifier;
import be.belvino.xml.text.Editor;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.text.Toolbar;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class DialogConfig extends JDialog implements ActionListener, DocumentListener, ItemListener, ChangeListener {
    /**
     * Client property keys that setProperty sets to TRUE when Enabled or Editable is set to false;
     * update clears both first, so after an OK they reflect only the current editor values.
     */
    public static final String COMPONENT_DISABLED = "componentDisabled";
    public static final String COMPONENT_UNEDITABLED = "componentUneditabled";

    /**
     * Parsed template per component class name, filled on first use by getTemplate; entries are
     * only ever added, never removed.
     */
    private static final Map<String, Document> templates = new HashMap<String, Document>();
    /**
     * Form-usage bit mask per component class name, as built by parseFormUsage; written by
     * getTemplate from the parsed template and by isOkForUsage from a quick scan of the raw
     * resource.
     */
    private static final Map<String, Integer> usages = new HashMap<String, Integer>();

    protected Editor editor;
    protected Params params;
    /**
     * The real component being configured; it is only written when OK passes its checks, so Cancel
     * leaves it untouched.
     */
    protected JComponent component;
    /**
     * Fresh instance of the component's class that serves as a live preview; every edit is applied
     * here first.
     */
    protected JComponent sample;
    /**
     * Input-verifier settings edited by the required checkbox; OK installs them on the component
     * or removes its verifier when they are empty.
     */
    protected Verifier verifier;

    private Document template;
    private JButton bOk;
    private JButton bCancel;
    /**
     * Property read from the sample when the user edits the preview directly; it is also the key
     * of the editor that receives the value.
     */
    private String editorSample;
    /**
     * Setter name used on that editor, e.g. a slider preview reads "Value" but writes
     * "IntegerValue" into the spinner stored under "Value".
     */
    private String editorWidget;

    private JCheckBox cbRequired;
    private JCheckBox cbEnabledIfValid;
    private JRadioButton rbRead;
    private JRadioButton rbWrite;
    private JRadioButton rbManage;
    private JTextField tfMeta;

    /**
     * Editor control per template property name; update walks these entries to write values out,
     * so only controls put here are ever applied.
     */
    protected Map<String, Component> editors;
    /**
     * Re-entrancy guard for changed, since update and setProperty fire document, item and change
     * events that call changed again on the same thread.
     */
    private volatile boolean locked;

    /**
     * Finds the owning Frame or Dialog so the matching two-owner constructor can be looked up,
     * then picks the dialog class; several checks use the exact class, so subclasses of JPanel,
     * JComboBox and the like fall through to later branches or to the base class. The chosen class
     * must declare a public (Editor, Frame|Dialog, JComponent) constructor, or getConstructor
     * throws NoSuchMethodException. Because the dialog is modal and shows itself during
     * construction, this call returns only after the user closes it; constructor failures arrive
     * wrapped in InvocationTargetException.
     */
    static void config(Editor parent, JComponent component) throws Exception {
        Window w = Utils.getFirstFrameOrDialog(parent);
        Class<?> parentClass;
        if(w instanceof Frame)
            parentClass = Frame.class;
        else if(w instanceof Dialog)
            parentClass = Dialog.class;
        else
            throw new IllegalArgumentException("invalid parent " + w);
        // Checked after the window lookup, so an invalid parent window is reported before a null
        // component.
        if(component == null)
            throw new NullPointerException("invalid component " + component);
        Class<?> configClass;
        if(component.getClass() == JTabbedPane.class)
            configClass = DialogConfigTabbedPane.class;
        else if(component.getClass() == JPanel.class)
            configClass = DialogConfigPanel.class;
        else if(component.getClass() == JComboBox.class)
            configClass = DialogConfigChoice.class;
        else if(component.getClass() == JList.class)
            configClass = DialogConfigChoice.class;
        else if(component instanceof JTextComponent && !(component instanceof KeyWords))
            configClass = DialogConfigText.class;
        else if(component.getClass() == AutoTable.class)
            configClass = DialogConfigAutoTable.class;
        else if(component instanceof Multiplex)
            configClass = DialogConfigMultiplex.class;
        else if(component instanceof MultiplexIfpm)
            configClass = DialogConfigMultiplexIfpm.class;
        else if(component instanceof MultiplexInom)
            configClass = DialogConfigMultiplexInom.class;
        else if(component.getClass() == Include.class)
            configClass = DialogConfigInclude.class;
        else
            configClass = DialogConfig.class;
        configClass.getConstructor(Editor.class, parentClass, JComponent.class)
                .newInstance(parent, w, component);
    }

    /**
     * Modal dialog owned by a frame; init builds and shows it, so the constructor blocks until the
     * dialog is disposed.
     */
    public DialogConfig(Editor parent, Frame owner, JComponent component) throws Exception {
        super(owner, true);
        init(parent, component);
    }

    /**
     * Same as the frame variant for an owning dialog; any failure while building the form is
     * thrown to config.
     */
    public DialogConfig(Editor parent, Dialog owner, JComponent component) throws Exception {
        super(owner, true);
        init(parent, component);
    }

    /**
     * Subclass hook to append rows to the property table; it runs once, after the template rows
     * and before the common required, meta and visibility rows.
     */
    protected void init(TablePanel panel) throws Exception {
    }

    /**
     * Subclass hook called on OK after the component and its verifier are updated, just before the
     * dialog is disposed.
     */
    protected void updateComponent() {
    }

    /**
     * Subclass hook run by changed; returning true claims the event and skips the default
     * required/mirror/update handling, while verification, packing and OK enabling still run.
     */
    protected boolean changeComponent(@SuppressWarnings("unused") Object src) {
        return false;
    }

    /**
     * A component passes when its name is a valid identifier, or when it is one of the listed
     * kinds that may stay unnamed; JPanel, CategoryLinkTree and GroupTree are matched by exact
     * class, so their subclasses still need a name. OK asks the user to confirm when this returns
     * false.
     */
    private static boolean isNameOk(Component c) {
        if(JDomHelper.isValidIdentifier(c.getName()))
            return true;
        if(!(c instanceof References)
                && !(c instanceof ReportingComponent)
                && !(c instanceof AbstractDataFromURL)
                && !(c instanceof Include)
                && !(c instanceof JButton)
                && !(c instanceof JTabbedPane)
                && !(c instanceof JSplitPane)
                && !(c instanceof JLabel)
                && !(c.getClass() == JPanel.class)
                && !(c.getClass() == CategoryLinkTree.class)
                && !(c.getClass() == GroupTree.class))
            return false;
        return true;
    }

    /**
     * Decides whether OK is enabled; re-evaluated at the end of each changed call, and always true
     * unless a subclass overrides it.
     */
    protected boolean isOk() {
        return true;
    }

    /**
     * Builds the whole form in a fixed order: state and template, the preview sample at the top,
     * one table row per template entry, subclass rows, common rows, then the buttons. It ends with
     * changed(null) and a blocking setVisible. Editor initial values are read from the real
     * component while the sample starts from class defaults, so the closing changed(null) is what
     * brings the preview in line with the editors.
     */
    private void init(Editor parent, JComponent component) throws Exception {
        this.editors = new HashMap<String, Component>();
        this.editor = parent;
        this.params = parent.getParams();
        this.component = component;
        // Looked up by the runtime class name, so each concrete class needs its own template
        // resource.
        this.template = getTemplate(component.getClass().getName());
        // The root element's label attribute becomes the dialog title.
        setTitle(template.getRootElement().getAttributeValue("label"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        LocalizedComponent.init(params);
        getContentPane().setLayout(new BorderLayout());
        try {
            // The component class needs a public no-argument constructor; any failure is rethrown
            // as IllegalArgumentException carrying only the message text.
            sample = (JComponent) component.getClass().newInstance();
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.toString());
        }
        // Built from the sample and the real component's current input verifier, which may be
        // null; this is the object the required checkbox edits and that OK later applies to the
        // component.
        verifier = new Verifier(sample, component.getInputVerifier());
        // Per-type preview setup: split and scroll panes get placeholder trees so they show
        // something, and value-carrying widgets get this dialog as listener plus
        // editorSample/editorWidget names so direct edits in the preview flow back into the
        // matching editor. A combo box is listened to but gets no names, so its events end in
        // update(sample) instead.
        if(sample instanceof JSplitPane) {
            JSplitPane splitPane = (JSplitPane) sample;
            splitPane.setLeftComponent(new JScrollPane(new JTree()));
            splitPane.setRightComponent(new JScrollPane(new JTree()));
        } else if(sample instanceof JScrollPane) {
            ((JScrollPane) sample).setViewportView(new JTree());
        } else if(sample instanceof JTextComponent) {
            ((JTextComponent) sample).getDocument().addDocumentListener(this);
            editorSample = "Text";
            editorWidget = "Text";
        } else if(sample instanceof JToggleButton) {
            ((JToggleButton) sample).addItemListener(this);
            editorWidget = "Selected";
            editorSample = "Selected";
        } else if(sample instanceof JComboBox) {
            ((JComboBox) sample).addItemListener(this);
        } else if(sample instanceof JSlider) {
            ((JSlider) sample).addChangeListener(this);
            // Example: dragging the preview slider to 40 makes changed read getValue() from the
            // sample and call setIntegerValue(40) on the editor stored under "Value"; setProperty
            // maps Integer to int for the lookup.
            editorSample = "Value";
            editorWidget = "IntegerValue";
        } else if(sample instanceof JIntegerSpinner) {
            ((JIntegerSpinner) sample).addChangeListener(this);
            editorWidget = "IntegerValue";
            editorSample = "IntegerValue";
        } else if(sample instanceof JDoubleSpinner) {
            ((JDoubleSpinner) sample).addChangeListener(this);
            editorWidget = "DoubleValue";
            editorSample = "DoubleValue";
        } else if(sample instanceof AutoTable) {
            ((AutoTable) sample).set(params);
        } else if(sample instanceof HtmlEditor) {
            ((HtmlEditor) sample).setParams(params);
            ((HtmlEditor) sample).setText(((HtmlEditor) component).getText());
            editors.put("Text", sample);
        } else if(sample.getClass() == JPanel.class) {
            ((JPanel) sample).setLayout(new GridLayout(1, 1));
            ((JPanel) sample).add(new JLabel("panel"));
        }
        // Top area: an HTML preview gets its own non-floating toolbar above a scroll pane sized to
        // the editor, tables and trees get a fixed 480 by 60 scroll pane, and anything else sits
        // centered in a flow panel.
        if(sample instanceof HtmlEditor) {
            JPanel panel = new JPanel(new BorderLayout());
            getContentPane().add(panel, BorderLayout.NORTH);
            Toolbar toolbar = new Toolbar(params);
            toolbar.setFloatable(false);
            ((HtmlEditor) sample).setToolbar(toolbar);
            panel.add(toolbar, BorderLayout.NORTH);
            JScrollPane scrollPane = new JScrollPane(sample, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setPreferredSize(new Dimension(((HtmlEditor) sample).getPreferredSize()));
            panel.add(scrollPane, BorderLayout.SOUTH);
        } else  if(sample instanceof JTable || sample instanceof JTree) {
            if(sample instanceof JTable)
                ((JTable) sample).setModel(new SampleTableModel());
            JScrollPane scrollPane = new JScrollPane(sample);
            scrollPane.setPreferredSize(new Dimension(480, 60));
            getContentPane().add(scrollPane, BorderLayout.NORTH);
        } else {
            JPanel panel = new JPanel(new FlowLayout());
            getContentPane().add(panel, BorderLayout.NORTH);
            panel.add(sample);
        }
        // Every row below adds exactly three cells, label, editor and help, matching the 3 given
        // here; an extra or missing cell would shift all later rows.
        TablePanel panel = new TablePanel(3);
        getContentPane().add(new JScrollPane(panel), BorderLayout.CENTER);
        // One row per template child; each child needs a property attribute, and TabCount is given
        // no editor here, while setProperty has its own branch that adds or removes tabs for it.
        for(Element elem: (List<Element>) template.getRootElement().getChildren()) {
            String property = elem.getAttributeValue("property");
            if(property.equals("TabCount"))
                continue;
            String type = elem.getName();
            String tooltip = elem.getAttributeValue("tooltip");
            // Read from the real component by reflection; an unknown property makes getProperty
            // throw IllegalArgumentException, which aborts building the dialog.
            Object value = getProperty(component, property);
            panel.add(elem.getAttributeValue("label") + " : ");
            if(type.equals("text")) {
                // When the component has no text, the template element's own text serves as the
                // starting value.
                String text = StringHelper.getStringOrNull((String) value);
                if(text == null)
                    text = StringHelper.getStringOrNull(elem.getText());
                JTextComponent editor = new JTextField(text, 32);
                if(tooltip != null)
                    editor.setToolTipText(tooltip);
                // The multi-line variant replaces the field with a wrapping 8 by 32 text area
                // inside a scroll pane, and starts from the raw value rather than the template
                // fallback.
                if("true".equals(elem.getAttributeValue("multi"))) {
                    editor = new JTextArea((String) value, 8, 32);
                    ((JTextArea) editor).setLineWrap(true);
                    ((JTextArea) editor).setWrapStyleWord(true);
                    panel.add(new JScrollPane(editor));
                    editors.put(property, editor);
                } else if("true".equals(elem.getAttributeValue("translate"))) {
                    Element elemValue = (Element) getProperty(component, "@translate:" + property);
                    if(elemValue == null)
                        elemValue = new Element("string").setText(text);
                    LocalizedTextField tf = new LocalizedTextField((JTextField) editor, elemValue);
                    panel.add(tf, true, true);
                    editors.put(property, tf);
                } else {
                    panel.add(editor, true, true);
                    editors.put(property, editor);
                }
                // Applied again because the multi-line branch may have replaced the editor with a
                // new text area after the first call.
                if(tooltip != null)
                    editor.setToolTipText(tooltip);
                editor.setName(property);
                editor.getDocument().addDocumentListener(this);
                // Verifier choice: a format attribute of "xpath" or "xml" picks those checkers and
                // any other format is used as a regular expression; Name and RowName always get a
                // required tag check. Format and XPath checks are required unless
                // required="false", while class-name and URL checks are required only when
                // required="true". The verifier objects are not kept, so they matter only through
                // what their constructors do with the editor.
                String format = elem.getAttributeValue("format");
                if(format != null) {
                    if(format.equals("xpath"))
                        new XPathInputVerifier(editor, !"false".equals(elem.getAttributeValue("required")));
                    else if(format.equals("xml"))
                        new XmlInputVerifier(editor, !"false".equals(elem.getAttributeValue("required")));
                    else
                        new RegexInputVerifier(editor, format, !"false".equals(elem.getAttributeValue("required")));
                } else if(property.equals("Name") || property.equals("RowName"))
                    new XmlTagInputVerifier(editor, true);
                else if(property.equals("XPath"))
                    new XPathInputVerifier(editor, !"false".equals(elem.getAttributeValue("required")));
                else if(elem.getAttributeValue("instanceOf") != null)
                    new ClassNameInputVerifier(editor, elem.getAttributeValue("instanceOf"),
                            "true".equals(elem.getAttributeValue("required")));
                else if(elem.getAttributeValue("verifier") != null)
                    new URLInputVerifier(editor, params.host, "true".equals(elem.getAttributeValue("required")));
            } else if(type.equals("choice")) {
                // Integer choice: the selected index is the position of the option whose value
                // equals the current one, e.g. options 5, 10, 20 with current value 10 give index
                // 1. With no match the first option is selected, and with duplicate values the
                // last match wins. The property must return a Number here.
                DefaultComboBoxModel<Item> model = new DefaultComboBoxModel<Item>();
                int selectedIndex = 0;
                int selectedValue = ((Number) value).intValue();
                for(Element e: (List<Element>) elem.getChildren("option")) {
                    int id = Integer.parseInt(e.getAttributeValue("value"));
                    if(id == selectedValue)
                        selectedIndex = model.getSize();
                    model.addElement(new Item(id, e.getText()));
                }
                JComboBox editor = new JComboBox(model);
                if(tooltip != null)
                    editor.setToolTipText(tooltip);
                editors.put(property, panel.add(editor));
                editor.setName(property);
                // The selection is set before the listener is added, so building the form does not
                // fire changed.
                editor.setSelectedIndex(selectedIndex);
                editor.addItemListener(this);
            } else if(type.equals("textChoice")) {
                // Same as the integer choice but matched on string values; the current value may
                // be null and then matches an option whose value is also null.
                DefaultComboBoxModel<StringPair> model = new DefaultComboBoxModel<StringPair>();
                int selectedIndex = 0;
                String selectedValue = (String) value;
                for(Element e: (List<Element>) elem.getChildren("option")) {
                    String id = e.getAttributeValue("value");
                    if(StringHelper.equals(id, selectedValue))
                        selectedIndex = model.getSize();
                    model.addElement(new StringPair(id, e.getText()));
                }
                JComboBox editor = new JComboBox(model);
                if(tooltip != null)
                    editor.setToolTipText(tooltip);
                editors.put(property, panel.add(editor));
                editor.setName(property);
                editor.setSelectedIndex(selectedIndex);
                editor.addItemListener(this);
            } else if(type.equals("integer")) {
                // Missing min and max attributes default to 0 and Integer.MAX_VALUE, and a null
                // current value starts the spinner at 0.
                int min = StringHelper.parseInt(elem.getAttributeValue("min"), 0);
                int max = StringHelper.parseInt(elem.getAttributeValue("max"), Integer.MAX_VALUE);
                if(value == null)
                    value = Integer.valueOf(0);
                JIntegerSpinner editor = new JIntegerSpinner(min, max, ((Number) value).intValue());
                if(tooltip != null)
                    editor.setToolTipText(tooltip);
                editor.setName(property);
                // An editable="false" spinner is disabled and not listened to, but it is still
                // stored in editors, so update writes its unchanged value back on OK.
                if("false".equalsIgnoreCase(elem.getAttributeValue("editable")))
                    editor.setEnabled(false);
                else
                    editor.addChangeListener(this);
                editors.put(property, panel.add(editor));
            } else if(type.equals("double")) {
                // Both min and max attributes are required here; the step is one percent of the
                // range, e.g. min 0 and max 2 give a step of 0.02.
                double min = Double.parseDouble(elem.getAttributeValue("min"));
                double max = Double.parseDouble(elem.getAttributeValue("max"));
                JDoubleSpinner editor = new JDoubleSpinner(min, max, ((Number) value).doubleValue());
                if(tooltip != null)
                    editor.setToolTipText(tooltip);
                editor.setStepSize(Math.abs(max - min) * 0.01d);
                editors.put(property, panel.add(editor));
                editor.setName(property);
                editor.addChangeListener(this);
            } else if(type.equals("boolean")) {
                // A null current value shows as unchecked.
                JCheckBox editor = new JCheckBox(I18n.AToms.tr("Oui"), value == null ? false : ((Boolean) value).booleanValue());
                if(tooltip != null)
                    editor.setToolTipText(tooltip);
                editors.put(property, panel.add(editor));
                editor.setName(property);
                editor.addItemListener(this);
            } else if(type.equals("icon")) {
                // The button shows the current icon; the "@icon" action command routes clicks to
                // the repository picker in actionPerformed, and the button name carries the
                // property name.
                JButton editor = new JButton(I18n.AToms.tr("Parcourir"), (ImageIcon) value);
                if(tooltip != null)
                    editor.setToolTipText(tooltip);
                editors.put(property, panel.add(editor));
                editor.setActionCommand("@icon");
                editor.setName(property);
                editor.addActionListener(this);
            } else if(type.equals("date")) {
                JDateField editor = new JDateField();
                if(tooltip != null)
                    editor.setToolTipText(tooltip);
                editor.setDate((Date) value);
                editors.put(property, panel.add(editor));
                editor.setName(property);
                editor.getDocument().addDocumentListener(this);
            } else if(type.equals("color")) {
                // Each click writes the chosen color straight onto the sample by name, without
                // passing through changed; white stands for no color and is stored as null, the
                // same rule update applies.
                XMLButtonColor button = new XMLButtonColor() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        super.actionPerformed(e);
                        String name = getName();
                        Color color = getColor();
                        if(Color.WHITE.equals(color))
                            color = null;
                        DialogConfig.setProperty(DialogConfig.this.sample, name, Color.class, color);
                    }
                };
                if(tooltip != null)
                    button.setToolTipText(tooltip);
                // A missing color is shown as white, which the white-means-null rule turns back
                // into null.
                if(value == null)
                    value = Color.white;
                button.setColor((Color) value);
                editors.put(property, panel.add(button));
                button.setName(property);
            } else
                panel.add(new JLabel("??? " + type + " ???"));
            // Third cell of the row: blank, or a question icon that shows the tooltip text in a
            // message box when clicked.
            if(tooltip == null) {
                panel.add(new JLabel());
            } else {
                final JLabel bh = new JLabel(ToolkitHelper.getIcon("images/question.gif"));
                bh.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent evt) {
                        JOptionPane.showMessageDialog(bh, tooltip);
                    }
                });
                panel.add(bh);
            }
        }
        // Subclasses add their rows here, after the template rows and before the common rows.
        init(panel);
        // Only these component kinds get the required row; for the rest cbRequired stays null,
        // which changed checks before comparing sources.
        if(component instanceof JTextComponent
                || component instanceof HtmlEditor
                || component instanceof JDateField
                || component instanceof JList
                || component instanceof JComboBox
                || component instanceof JTree && !(component instanceof LinkTree)
                || component instanceof AbstractLink
                || component instanceof MM
                || component instanceof Geo
                || component instanceof JCheckBox
                || component instanceof JLabel) {
            panel.add(I18n.AToms.tr("Obligatoire :"));
            panel.add(cbRequired = new JCheckBox(I18n.AToms.tr("Oui"), verifier.getRequired()));
            panel.add(new JLabel());
            cbRequired.addItemListener(this);
        }
        panel.add(I18n.AToms.tr("Actif si valide :"));
        // The client property holds the text "true" or "false", as written by load and update, so
        // it is compared as a string.
        panel.add(cbEnabledIfValid = new JCheckBox(I18n.AToms.tr("Oui"), "true".equals(component.getClientProperty("enabledIfValid"))));
        cbEnabledIfValid.setToolTipText(I18n.AToms.tr("Rendre actif seulement si ce qui précède dans le formulaire est valide"));
        panel.add(new JLabel());
        panel.add(I18n.AToms.tr("Meta :"));
        panel.add(tfMeta = new JTextField((String) component.getClientProperty("meta")));
        panel.add(new JLabel());
        panel.add(I18n.AToms.tr("Visible pour :"));
        ButtonGroup g = new ButtonGroup();
        // manageOnly takes precedence over writeOnly, and with neither set the component is
        // visible for read access; exactly one radio button starts selected.
        int access;
        if ("true".equals(component.getClientProperty("manageOnly")))
            access = RightConstants.MANAGE;
        else if ("true".equals(component.getClientProperty("writeOnly")))
            access = RightConstants.WRITE;
        else
            access = RightConstants.READ;
        JPanel pRadioButtons = new JPanel(new GridLayout(1, 0));
        panel.add(pRadioButtons);
        panel.add(new JLabel());
        pRadioButtons.add(rbRead = new JRadioButton(I18n.AToms.tr("Lecture"), access == RightConstants.READ));
        pRadioButtons.add(rbWrite = new JRadioButton(I18n.AToms.tr("Ecriture"), access == RightConstants.WRITE));
        pRadioButtons.add(rbManage = new JRadioButton(I18n.AToms.tr("Gestion"), access == RightConstants.MANAGE));
        rbRead.setToolTipText(I18n.AToms.tr("Rendre visible aux utilisateurs ayant le droit de lecture sur la fiche"));
        rbWrite.setToolTipText(I18n.AToms.tr("Rendre visible aux utilisateurs ayant le droit d'écriture sur la fiche"));
        rbManage.setToolTipText(I18n.AToms.tr("Rendre visible aux utilisateurs ayant le droit de gestion sur la fiche"));
        g.add(rbRead);
        g.add(rbWrite);
        g.add(rbManage);
        JPanel p = new JPanel(new FlowLayout());
        getContentPane().add(p, BorderLayout.SOUTH);
        // OK starts disabled and is enabled by the changed call below according to isOk.
        p.add(bOk = ToolkitHelper.createButton("OK"));
        bOk.addActionListener(this);
        p.add(bCancel = ToolkitHelper.createButton("CANCEL"));
        bCancel.addActionListener(this);
        bOk.setEnabled(false);
        // A null source skips the required and mirror branches and runs update on the sample,
        // copying every editor value into the preview, then verifies, packs and sets OK.
        changed(null);
        Utils.pack(this);
        // On a modal dialog this call blocks until dispose, so the following line runs only after
        // the dialog has closed.
        setVisible(true);
        setResizable(false);
    }

    public static Object getProperty(Object object, String property) throws IllegalArgumentException {
        try {
            if(property.startsWith("@"))
                return ((JComponent) object).getClientProperty(property.substring(1));
            Tokenizer tokenizer = new Tokenizer(property, '/');
            for(;;) {
                property = tokenizer.nextToken();
                if(!tokenizer.hasMoreTokens())
                    break;
                object = object.getClass().getMethod("get" + property, (Class[]) null).invoke(object, (Object[]) null);
            }
            Class<?> objectClass = object.getClass();
            // An exact JSplitPane reports its divider as a fraction of the usable width, e.g.
            // location 200, width 410 and divider size 10 give 200 / 400 = 0.5; the division is in
            // double, so a pane with no usable width yields a non-finite value rather than an
            // exception.
            if(objectClass == JSplitPane.class && property.equals("DividerLocation")) {
                JSplitPane splitPane = (JSplitPane) object;
                return Double.valueOf((double) splitPane.getDividerLocation() / (splitPane.getWidth() - splitPane.getDividerSize()));
            }
            Method method;
            // Any failure looking up getX falls back to isX, which covers boolean properties; if
            // both are missing, the isX NoSuchMethodException is the one reported.
            try {
                method = objectClass.getMethod("get" + property, (Class[]) null);
            } catch(Exception e) {
                method = objectClass.getMethod("is" + property, (Class[]) null);
            }
            return method.invoke(object, (Object[]) null);
        } catch(NoSuchMethodException e) {
            throw new IllegalArgumentException(property + ": " + e.toString());
        } catch(IllegalAccessException e) {
            throw new IllegalArgumentException(property + ": " + e.toString());
        } catch(InvocationTargetException e) {
            throw new IllegalArgumentException(property + ": " + e.toString());
        }
    }

    /**
     * Writes a value by the same rules as getProperty: "@" names become client properties, while
     * paths are walked with getters and end in a setX call whose parameter type is clz. Wrapper
     * classes are mapped to primitives first, so setProperty(c, "Value", Integer.class, 5) calls
     * setValue(int). Every exception is printed and swallowed, so callers never learn that a write
     * failed.
     */
    protected static void setProperty(Object object, String property, Class<?> clz, Object value) {
        try {
            if(property.startsWith("@")) {
                // Translation properties accept only an Element or null; anything else throws,
                // which the catch below prints.
                if(value != null && property.startsWith("@translate:") && !(value instanceof Element))
                    throw new IllegalStateException("setProperty " + value + "=" + value.getClass());
                // A maxLength of 0 is stored as null, and putClientProperty with null removes the
                // key.
                if(property.equals("@maxLength") && value != null && value.equals(Integer.valueOf(0)))
                    value = null;
                ((JComponent) object).putClientProperty(property.substring(1), value);
                return;
            }
            Tokenizer tokenizer = new Tokenizer(property, '/');
            for(;;) {
                property = tokenizer.nextToken();
                if(!tokenizer.hasMoreTokens())
                    break;
                object = object.getClass().getMethod("get" + property, (Class[]) null).invoke(object, (Object[]) null);
            }
            if(clz == Integer.class)
                clz = Integer.TYPE;
            else if(clz == Double.class)
                clz = Double.TYPE;
            else if(clz == Boolean.class)
                clz = Boolean.TYPE;
            // TabCount on a tabbed pane removes tabs from the end or appends placeholder tabs
            // titled with their 1-based number, e.g. going from 2 to 4 adds tabs "3" and "4".
            if(object instanceof JTabbedPane && property.equals("TabCount")) {
                JTabbedPane pane = (JTabbedPane) object;
                int tabCount = pane.getTabCount();
                int n = ((Integer) value).intValue();
                while(tabCount > n)
                    pane.remove(--tabCount);
                while(tabCount < n)
                    pane.add(String.valueOf(++tabCount), new JLabel("tab"));
            } else
                object.getClass().getMethod("set" + property, new Class[] { clz }).invoke(object, new Object[] { value });
            // A false Enabled or Editable leaves a marker client property on the final object of
            // the path; update clears the markers before writing, so they survive only while the
            // value stays false.
            if(object instanceof JComponent && value instanceof Boolean && !((Boolean) value).booleanValue()) {
                if("Enabled".equals(property)) {
                    ((JComponent) object).putClientProperty(COMPONENT_DISABLED, Boolean.TRUE);
                } else if("Editable".equals(property)) {
                    ((JComponent) object).putClientProperty(COMPONENT_UNEDITABLED, Boolean.TRUE);
                }
            }
        } catch(Exception ex) {
            System.err.println("could not set property " + clz + ":" + property + " to " + value + " on " + object);
            ex.printStackTrace();
        }
    }

    /**
     * Each known letter sets one bit and any other character is ignored, e.g. "SA+" gives 0x01 |
     * 0x04 | 0x100 = 0x105. A missing attribute counts as 1, the same as "S", while an empty
     * string gives 0.
     */
    private static int parseFormUsage(String usage) {
        if(usage == null)
            return 1;
        int u = 0;
        int len = usage.length();
        for(int i = 0; i < len; i++) {
            switch(usage.charAt(i)) {
                case 'S':
                    u |= 0x01;
                    break;
                case 'H':
                    u |= 0x02;
                    break;
                case 'A':
                    u |= 0x04;
                    break;
                case 'D':
                    u |= 0x08;
                    break;
                case 'M':
                    u |= 0x10;
                    break;
                case '+':
                    u |= 0x100;
                    break;
            }
        }
        return u;
    }

    /**
     * Parses the template once per class and caches it with its usage mask; synchronized because
     * both static maps are shared by every dialog and by the static load and save helpers. The
     * returned Document is the cached instance shared by all callers.
     */
    private static synchronized Document getTemplate(String clz) throws JDOMException, IOException {
        Document template = templates.get(clz);
        if(template == null) {
            ClassLoader cl = DialogConfig.class.getClassLoader();
            URL url = cl.getResource("components/" + clz + ".xml");
            SAXBuilder builder = new SAXBuilder();
            template = builder.build(url);
            templates.put(clz, template);
            usages.put(clz, Integer.valueOf(parseFormUsage(template.getRootElement().getAttributeValue("forms"))));
        }
        return template;
    }

    /**
     * Tells whether a component class may be used for every bit in u. Uncached classes are scanned
     * without a full XML parse: only the first read of up to 1024 bytes is searched for
     * forms="...". A missing attribute, a missing resource or any read error leaves 0 in the
     * cache, which rejects every nonzero u.
     */
    public static synchronized boolean isOkForUsage(String clz, int u, boolean plus) {
        if(u == 0)
            return false;
        Integer usage = usages.get(clz);
        if(usage == null) {
            usage = Integer.valueOf(0);
            try {
                InputStream is = DialogConfig.class.getClassLoader().getResourceAsStream("components/" + clz + ".xml");
                try {
                    byte[] b = new byte[1024];
                    int n = is.read(b);
                    String s = new String(b, 0, n, "UTF-8");
                    int i = s.indexOf("forms=\"");
                    if(i >= 0) {
                        i += "forms=\"".length();
                        int l = s.indexOf('\"', i);
                        if(l == -1)
                            l = s.length();
                        usage = Integer.valueOf(parseFormUsage(s.substring(i, l)));
                    }
                } finally {
                    if(is != null)
                        is.close();
                }
            } catch(Exception ex) {
                System.err.println("Unable to load usage for " + clz);
                ex.printStackTrace();
            }
            usages.put(clz, usage);
        }
        // Classes marked with '+' are accepted only when plus is true.
        if(!plus && (usage.intValue() & 0x100) != 0)
            return false;
        // All requested bits must be present, e.g. a mask of 0x05 ("SA") accepts u = 0x04 but
        // rejects u = 0x06 because bit 0x02 is missing.
        return u != 0 && (usage.intValue() & u) == u;
    }

    /**
     * Rebuilds a component from a "component" element: instantiates the class by name, sets the
     * common client properties, then applies each child by element name through setProperty or
     * type-specific loaders. A null parent is allowed; it leaves the toolbar and params null and
     * editable false, and getIcon returns null for every icon when params is null. Number and date
     * texts that do not parse propagate as unchecked exceptions.
     */
    public static JComponent load(Editor parent, Element elem) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if(!elem.getName().equals("component"))
            throw new IllegalArgumentException("invalid data, component expected, got " + elem.getName());
        String clz = elem.getAttributeValue("class");
        Toolbar tb = null;
        Params p = null;
        boolean editable = false;
        String lang = StringHelper.localeToString(I18n.AToms.getLocale());
        if(parent != null) {
            tb = parent.getToolbar();
            if(tb != null)
                p = tb.params;
            editable = parent.isEditable();
        }
        // This class name is loaded as a plain JLabel.
        if(clz.equals("be.belvino.util.swing.ImageCanvas"))
            clz = "javax.swing.JLabel";
        final JComponent component = (JComponent) Class.forName(clz).newInstance();
        String label = elem.getAttributeValue("label");
        if(label != null)
            component.putClientProperty("label", label);
        // Stored as the text "true" or "false", the form init and update compare against.
        component.putClientProperty("enabledIfValid", Boolean.toString("true".equals(elem.getAttributeValue("enabledIfValid"))));
        component.putClientProperty("manageOnly", Boolean.toString("true".equals(elem.getAttributeValue("manageOnly"))));
        component.putClientProperty("writeOnly", Boolean.toString("true".equals(elem.getAttributeValue("writeOnly"))));
        component.putClientProperty("meta", elem.getAttributeValue("meta"));
        Verifier verifier = new Verifier(null, null);
        // First pass: collects properties that have a translated child, so that a plain "string"
        // child for the same property is skipped in the second pass and the locale text is used
        // instead; 11 is the length of "@translate:", e.g. "@translate:Text" gives "Text".
        Set<String> translated = new HashSet<String>();
        for(Element subElem: (List<Element>) elem.getChildren()) {
            String property = subElem.getAttributeValue("property");
            if(property != null && property.startsWith("@translate:"))
                translated.add(property.substring(11));
        }
        for(Element subElem: (List<Element>) elem.getChildren()) {
            String type = subElem.getName();
            String property = subElem.getAttributeValue("property");
            String value = subElem.getText();
            if(type.equals("string")) {
                if(property.startsWith("@translate:")) {
                    // The clone is detached from the source document, so save can add it to a new
                    // element; the plain property gets the text for the current locale.
                    setProperty(component, property, Element.class, subElem.clone());
                    setProperty(component, property.substring(11), String.class, LocalizedTextComponent.getText(subElem, lang));
                } else if(!translated.contains(property))
                    setProperty(component, property, String.class, value);
            } else if(type.equals("integer")) {
                setProperty(component, property, Integer.TYPE, Integer.valueOf(value));
            } else if(type.equals("double")) {
                // A split-pane divider between 0 and 1 is a proportion, applied a second later on
                // the event thread and only if the pane is showing by then, because a proportional
                // location needs an on-screen size; values outside that range are dropped.
                if(component.getClass() == JSplitPane.class && property.equals("DividerLocation")) {
                    final double d = Double.parseDouble(value);
                    if(d >= 0 && d <= 1) {
                        Thread t = new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                    if(component.isShowing())
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                ((JSplitPane) component).setDividerLocation(d);
                                            }
                                        });
                                } catch(InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                            }
                        };
                        t.start();
                    }
                } else
                    setProperty(component, property, Double.TYPE, Double.valueOf(value));
            } else if(type.equals("boolean")) {
                setProperty(component, property, Boolean.TYPE, Boolean.valueOf(value));
            } else if(type.equals("icon")) {
                // Icon text has the form used by getIcon, e.g. "idr/idf" or "images/name"; an
                // empty text clears the icon.
                ImageIcon icon = null;
                if(value != null && value.length() > 0)
                    icon = getIcon(p, value.trim());
                setProperty(component, property, Icon.class, icon);
            } else if(type.equals("cursor")) {
                Cursor cursor;
                // A non-negative integer selects a predefined cursor type; any other text is
                // looked up as a system custom cursor name, falling back to the default cursor on
                // AWTException.
                int i = StringHelper.parseInt(value, -1);
                if(i > -1) {
                    cursor = Cursor.getPredefinedCursor(i);
                } else {
                    try {
                        cursor = Cursor.getSystemCustomCursor(value);
                    } catch (AWTException e) {
                        e.printStackTrace();
                        cursor = Cursor.getDefaultCursor();
                    }
                }
                setProperty(component, property, Cursor.class, cursor);
            } else if(type.equals("date")) {
                Date date = null;
                // Dates are stored as epoch milliseconds; empty text means null.
                if(value != null && value.length() > 0)
                    date = new Date(Long.parseLong(value));
                setProperty(component, property, Date.class, date);
            } else if(type.equals("color")) {
                Color color = null;
                if(value != null && value.length() > 0) {
                    // Colors are stored as the signed int from getRGB, e.g. "-16777216" is
                    // 0xFF000000 and becomes black; new Color(int) ignores the alpha bits.
                    color = new Color(Integer.parseInt(value));
                }
                setProperty(component, property, Color.class, color);
            } else if(type.equals("html")) {
                // Each html child fills one slot of a container: for a split pane the first goes
                // left and the next right, and any further ones are dropped.
                if(component instanceof JSplitPane) {
                    SwingEditor editor = new SwingEditor(tb, editable);
                    editor.setPreferredHeight(40);
                    editor.load(subElem);
                    JSplitPane splitPane = (JSplitPane) component;
                    if(!(splitPane.getLeftComponent() instanceof JScrollPane)) {
                        JScrollPane scrollPane = new JScrollPane(editor);
                        scrollPane.addMouseWheelListener(TransferScrollEvent.get());
                        splitPane.setLeftComponent(scrollPane);
                    } else if(!(splitPane.getRightComponent() instanceof JScrollPane)) {
                        JScrollPane scrollPane = new JScrollPane(editor);
                        scrollPane.addMouseWheelListener(TransferScrollEvent.get());
                        splitPane.setRightComponent(scrollPane);
                    }
                } else if(component instanceof JTabbedPane) {
                    // In a tabbed pane the first tab not already holding a scroll pane, normally a
                    // TabCount placeholder, is replaced by the editor and keeps its number as
                    // title unless a title attribute is given; the TabCount child therefore has to
                    // come before the html children.
                    SwingEditor editor = new SwingEditor(tb, editable);
                    editor.setPreferredHeight(40);
                    editor.load(subElem);
                    JTabbedPane tabPane = (JTabbedPane) component;
                    for(int i = 0, count = tabPane.getTabCount(); i < count; ++i)
                        if(!(tabPane.getComponentAt(i) instanceof JScrollPane)) {
                            tabPane.removeTabAt(i);
                            JScrollPane scrollPane = new JScrollPane(editor);
                            scrollPane.addMouseWheelListener(TransferScrollEvent.get());
                            tabPane.insertTab(String.valueOf(i + 1), null, scrollPane, null, i);
                            String title = subElem.getAttributeValue("title");
                            if(title != null)
                                tabPane.setTitleAt(i, title);
                            String mnemonic = subElem.getAttributeValue("mmemonic");
                            if(mnemonic != null)
                                tabPane.setMnemonicAt(i, Integer.parseInt(mnemonic));
                            String icon = subElem.getAttributeValue("icon");
                            if(icon != null)
                                tabPane.setIconAt(i, getIcon(p, icon));
                            break;
                        }
                    tabPane.setSelectedIndex(0);
                } else if(component instanceof JScrollPane) {
                    SwingEditor editor = new SwingEditor(tb, editable);
                    editor.setPreferredHeight(40);
                    editor.load(subElem);
                    ((JScrollPane) component).setViewportView(editor);
                } else if(component.getClass() == JPanel.class) {
                    SwingEditor editor = new SwingEditor(tb, editable);
                    editor.setPreferredHeight(40);
                    editor.load(subElem);
                    JPanel panel = (JPanel) component;
                    panel.setLayout(new GridLayout(1, 1));
                    JScrollPane scrollPane = new JScrollPane(editor);
                    scrollPane.addMouseWheelListener(TransferScrollEvent.get());
                    panel.add(scrollPane);
                } else if(component instanceof HtmlEditor) {
                    ((HtmlEditor) component).load(subElem);
                } else if(component instanceof AbstractAutoTabbedPane) {
                    ((AbstractAutoTabbedPane) component).addModel(tb, subElem);
                } else if(component instanceof ComponentWithTemplate) {
                    ((ComponentWithTemplate) component).addTemplate(tb, subElem);
                } else
                    System.err.println("unknown property: " + type + " for  " + clz);
            } else if(type.equals("model") && (clz.equals("javax.swing.JComboBox") || clz.equals("javax.swing.JList"))) {
                // Matched on the exact class name, so subclasses of JComboBox and JList do not
                // load a model here.
                DialogConfigChoice.loadModel(component, subElem);
            } else if(type.equals("model") && component instanceof AutoTable) {
                DialogConfigAutoTable.loadModel(parent, p, component, subElem);
            } else if(type.equals("calculate")) {
                // Both properties are cleared first, so a parse failure leaves neither set; the
                // source text is kept for save.
                component.putClientProperty("calculate", null);
                component.putClientProperty("calculateString", null);
                try {
                    value = subElem.getText();
                    component.putClientProperty("calculate", Parser.parse(value));
                    component.putClientProperty("calculateString", value);
                } catch(ParseException ex) {
                    ex.printStackTrace();
                }
            } else if(type.equals("verifier")) {
                // Verifier children accumulate into a detached Verifier, and only a non-empty one
                // is applied to the component after all children are read.
                verifier.load(subElem);
            } else if(type.equals("border")) {
                // The type attribute is required; an unknown type sets no border, but the element
                // is still stored for save's titled-border handling.
                Border border = null;
                String borderType = subElem.getAttributeValue("type");
                if(borderType.equals("lowered")) {
                    border = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
                } else if(borderType.equals("raised")) {
                    border = BorderFactory.createBevelBorder(BevelBorder.RAISED);
                } else if(borderType.equals("titled")) {
                    border = new TitledBorder(LocalizedTextComponent.getText(subElem, lang));
                }
                component.putClientProperty("borderTranslation", subElem.clone());
                component.setBorder(border);
            } else if(type.equals("component") && component instanceof Multiplex) {
                DialogConfigMultiplex.load(parent, (Multiplex) component, subElem);
            } else if(type.equals("component") && component instanceof MultiplexIfpm) {
                DialogConfigMultiplexIfpm.load(parent, (MultiplexIfpm) component, subElem);
            } else if(type.equals("component") && component instanceof MultiplexInom) {
                DialogConfigMultiplexInom.load(parent, (MultiplexInom) component, subElem);
            } else
                System.err.println("unknown property: " + type + " for  " + clz);
        }
        if(!verifier.isEmpty())
            new Verifier(component, verifier);
        return component;
    }

    /**
     * Inverse of load: compares each template property with a fresh instance of the same class and
     * writes only values that differ, counting an empty string as null. Translated text properties
     * are always visited. Client flags are written only when "true" or non-empty, and
     * type-specific content follows. Any exception comes back wrapped in a RuntimeException.
     */
    protected static Element save(JComponent component) {
        try {
            String clz = component.getClass().getName();
            Document template = getTemplate(clz);
            JComponent sample = (JComponent) Class.forName(clz).newInstance();
            Element elem = new Element("component").setAttribute("class", clz);
            String label = (String) component.getClientProperty("label");
            if(label != null)
                elem.setAttribute("label", label);
            String width = (String) component.getClientProperty("width");
            if(width != null)
                elem.setAttribute("width", width);
            String enabledIfValid = (String) component.getClientProperty("enabledIfValid");
            if("true".equals(enabledIfValid))
                elem.setAttribute("enabledIfValid", enabledIfValid);
            String manageOnly = (String) component.getClientProperty("manageOnly");
            if("true".equals(manageOnly))
                elem.setAttribute("manageOnly", manageOnly);
            String writeOnly = (String) component.getClientProperty("writeOnly");
            if("true".equals(writeOnly))
                elem.setAttribute("writeOnly", writeOnly);
            String meta = (String) component.getClientProperty("meta");
            if(meta != null && meta.length() > 0)
                elem.setAttribute("meta", meta);
            for(Element templateElem: (List<Element>) template.getRootElement().getChildren()) {
                String type = templateElem.getName();
                String property = templateElem.getAttributeValue("property");
                Object value = getProperty(component, property);
                Object defaultValue = getProperty(sample, property);
                // Example: a default of "" and a value of "" both become null, compare equal and
                // produce no element.
                if(defaultValue != null && defaultValue instanceof String && ((String) defaultValue).length() == 0)
                    defaultValue = null;
                if(defaultValue == null && value instanceof String && ((String) value).length() == 0)
                    value = null;
                if(!Helper.equals(value, defaultValue) || type.equals("text") && "true".equals(templateElem.getAttributeValue("translate"))) {
                    Element e = null;
                    if(type.equals("text")) {
                        // Writes the translations element under "@translate:" plus the name when
                        // it is not empty, and then a plain "string" only if its default-language
                        // text differs from the class default.
                        if("true".equals(templateElem.getAttributeValue("translate"))) {
                            String key = "@translate:" + property;
                            e = (Element) getProperty(component, key);
                            if(e != null) {
                                String s = null;
                                if(!LocalizedComponent.isElementEmpty(e)) {
                                    Element e2 = (Element) e.clone();
                                    elem.addContent(e2.setAttribute("property", key));
                                    s = LocalizedTextComponent.getDefaultText(e2);
                                    if(s != null && s.length() == 0)
                                        s = null;
                                }
                                e = null;
                                if(!Helper.equals(s, defaultValue))
                                    e = new Element("string").setText(s);
                            } else if(!Helper.equals(value, defaultValue))
                                e = new Element("string").setText((String) value);
                        } else
                            e = new Element("string").setText((String) value);
                    } else if(type.equals("choice"))
                        e = new Element("integer").setText(value == null ? null : value.toString());
                    else if(type.equals("textChoice"))
                        e = new Element("string").setText(value == null ? null : value.toString());
                    else if(type.equals("integer") || type.equals("double") || type.equals("boolean")) {
                        // Numbers and booleans are written with toString, which load parses back
                        // with valueOf.
                        e = new Element(type).setText(value == null ? null : value.toString());
                        if(component instanceof Include
                                && type.equals("integer") && property.equals("Form")) {
                            // An Include's Form value is also copied into an atoms_idd attribute
                            // and a namespaced idd attribute.
                            e.setAttribute("atoms_idd", value == null ? null : value.toString());
                            e.setAttribute("idd", value == null ? null : value.toString(), ATomsNamespaceHelper.NAMESPACE);
                        }
                    } else if(type.equals("icon")) {
                        // Icons are saved by their description, which getIcon sets to the idr/idf
                        // pair that load passes back to it.
                        e = new Element("icon");
                        if(value != null)
                            e.setText(((ImageIcon) value).getDescription());
                    } else if(type.equals("date")) {
                        e = new Element("date");
                        if(value != null)
                            e.setText(Long.toString(((Date) value).getTime()));
                    } else if(type.equals("color")) {
                        // A null color writes no element at all, unlike icon and date, which write
                        // an empty element.
                        if(value != null)
                            e = new Element("color").setText(String.valueOf(((Color) value).getRGB()));
                    } else
                        System.err.println("unknown property: " + type);
                    if(e != null)
                        elem.addContent(e.setAttribute("property", property));
                }
            }
            // Borders are saved only for an exact JPanel; a titled border reuses the translation
            // element kept by load, so its translations survive a round trip.
            if(component.getClass() == JPanel.class) {
                Border b = component.getBorder();
                if(b instanceof BevelBorder) {
                    if(((BevelBorder) b).getBevelType() == BevelBorder.LOWERED)
                        elem.addContent(new Element("border").setAttribute("type", "lowered"));
                    else
                        elem.addContent(new Element("border").setAttribute("type", "raised"));
                } else if(b instanceof TitledBorder) {
                    Element e;
                    Element translation = (Element) component.getClientProperty("borderTranslation");
                    if(translation == null) {
                        e = new Element("border").setAttribute("type", "titled");
                        e.setText(((TitledBorder) b).getTitle());
                    } else {
                        e = (Element) translation.clone();
                        e.setAttribute("type", "titled");
                    }
                    elem.addContent(e);
                }
            } else if(component instanceof HtmlEditor) {
                elem.addContent(((HtmlEditor) component).save());
            } else if(component instanceof JList || component instanceof JComboBox) {
                DialogConfigChoice.saveModel(component, elem);
            } else if(component instanceof AutoTable) {
                DialogConfigAutoTable.saveModel(component, elem);
            } else if(component instanceof AbstractAutoTabbedPane) {
                ((AbstractAutoTabbedPane) component).saveModel(elem);
            } else if(component instanceof Multiplex) {
                DialogConfigMultiplex.save((Multiplex) component, elem);
            } else if(component instanceof MultiplexIfpm) {
                DialogConfigMultiplexIfpm.save((MultiplexIfpm) component, elem);
            } else if(component instanceof MultiplexInom) {
                DialogConfigMultiplexInom.save((MultiplexInom) component, elem);
            } else if(component instanceof AbstractLink) {
                ((AbstractLink) component).save(elem);
            } else if(component instanceof ComponentWithTemplate) {
                ((ComponentWithTemplate) component).saveTemplates(elem);
            }
            // Only a non-empty Verifier produces a verifier element, matching load, which applies
            // one only when non-empty.
            InputVerifier inputVerifier = component.getInputVerifier();
            if(inputVerifier instanceof Verifier) {
                Verifier verifier = (Verifier) inputVerifier;
                if(!verifier.isEmpty())
                    elem.addContent(verifier.save());
            }
            // The formula is written back from its source text, not from the parsed form.
            String s = (String) component.getClientProperty("calculateString");
            if(s != null)
                elem.addContent(new Element("calculate").setText(s));
            return elem;
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Copies a component by saving it to XML and loading the result with no parent, so the
     * toolbar, params and editable flag take their null-parent defaults during the load. Any
     * failure is printed and null is returned.
     */
    protected static JComponent duplicate(JComponent c) {
        try {
            return load(null, save(c));
        } catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Resolves an icon reference: "images/..." loads a bundled image, and anything else is read as
     * "idr/idf", where the literal text "null" stands for a null part. Params and at least one
     * slash are needed even for bundled images, otherwise null is returned. The description is set
     * to the idr/idf pair so save can write it back, e.g. "12/34" gives description "12/34".
     * Runtime failures print and return null.
     */
    protected static ImageIcon getIcon(Params params, String value) {
        try {
            if(params == null || value == null || value.indexOf('/') < 0)
                return null;
            if(value.startsWith("images/"))
                return ToolkitHelper.getIcon(value);
            Tokenizer tk = new Tokenizer(value, '/');
            String idr = tk.nextToken();
            if(idr.equals("null"))
                idr = null;
            String idf = tk.nextToken();
            if(idf.equals("null"))
                idf = null;
            ImageIcon ic = new ImageIcon(params.getRepositoryURL(idr, idf, false));
            ic.setDescription(idr + "/" + idf);
            return ic;
        } catch(RuntimeException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Handles OK, Cancel and icon-picker buttons; any exception is shown through params and leaves
     * the dialog open.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if(!(e.getSource() instanceof JButton))
                return;
            JButton b = (JButton) e.getSource();
            if(b == bOk) {
                // When a subclass registers checkboxes under these names, both cannot be selected
                // at once; the exception is shown as an error and OK does nothing further.
                Component cTranslate = editors.get("@translate");
                Component cIfpm = editors.get("@optionnal");
                if(cTranslate instanceof JCheckBox
                        && cIfpm instanceof JCheckBox
                        && ((JCheckBox) cTranslate).isSelected()
                        && ((JCheckBox) cIfpm).isSelected())
                    throw new IllegalStateException("@translate and @optionnal are not compatible");
                // The checks run on the sample, so a rejected OK leaves the real component
                // unchanged.
                update(sample);
                if((sample instanceof JLabel)) {
                    JLabel label = (JLabel) sample;
                    // A label with neither icon nor text is refused because it would be invisible.
                    if(label.getIcon() == null && (label.getText() == null || label.getText().length() == 0)) {
                        JOptionPane.showMessageDialog(this,
                                I18n.AToms.tr("Ce label sera invisible, il faut un texte ou une icône."),
                                I18n.AToms.tr("Composant non valide"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                if(!isNameOk(sample)) {
                    int r = JOptionPane.showConfirmDialog(this,
                            I18n.AToms.tr("Ce composant n'a pas de nom, ce qui est probablement une erreur.\nVoulez-vous corriger ce problème ?"),
                            I18n.AToms.tr("Pas de nom"), JOptionPane.YES_NO_OPTION);
                    // Yes means the user wants to correct the name, so the dialog stays open; No
                    // carries on with the save.
                    if(r == JOptionPane.YES_OPTION)
                        return;
                }
                // The real component receives the same values as the sample, then its verifier is
                // cleared or replaced with the edited settings.
                update(component);
                if(verifier.isEmpty())
                    component.setInputVerifier(null);
                else
                    new Verifier(component, verifier);
                updateComponent();
                dispose();
            } else if(b == bCancel) {
                dispose();
            } else if(b.getActionCommand().equals("@icon")) {
                String property = b.getName();
                // The current icon's description, if any, preselects the idr/idf pair in the
                // picker.
                ImageIcon icon = (ImageIcon) getProperty(sample, property);
                String idr = null;
                String idf = null;
                if(icon != null) {
                    String desc = icon.getDescription();
                    if(desc != null) {
                        Tokenizer tk = new Tokenizer(desc, '/');
                        idr = tk.nextToken();
                        if(idr.equals("null"))
                            idr = null;
                        idf = tk.nextToken();
                        if(idf.equals("null"))
                            idf = null;
                    }
                }
                be.belvino.repository.MM mm = DialogRessource.select(this, params, idr, idf, true, true, "I");
                // A null choice from the picker clears the icon; the new icon goes to both the
                // button, which update reads on OK, and the sample.
                if(mm == null)
                    icon = null;
                else
                    icon = getIcon(params, mm.idr + "/" + mm.idf);
                b.setIcon(icon);
                setProperty(sample, property, Icon.class, icon);
            }
        } catch(Exception ex) {
            params.showErrorMessage(this, ex);
        }
    }

    /**
     * Writes every editor value onto c through setProperty, using the control's type to pick the
     * setter type. The markers are cleared first so only properties still false get them again.
     * The order of the checks matters: the color button is tested before the generic JButton
     * branch, and controls matching no branch, or combos holding other items, are skipped.
     */
    protected void update(JComponent c) {
        c.putClientProperty(COMPONENT_DISABLED, null);
        c.putClientProperty(COMPONENT_UNEDITABLED, null);
        for(Map.Entry<String, Component> entry: editors.entrySet()) {
            String property = entry.getKey();
            Class<?> clz = null;
            Object value = null;
            JComponent control = (JComponent) entry.getValue();
            if(control instanceof JTextField) {
                clz = String.class;
                String s = ((JTextField) control).getText();
                // A non-empty Name that is not a valid identifier is written as null.
                if(property.equals("Name")
                        && s != null && s.length() > 0
                        && !JDomHelper.isValidIdentifier(s))
                    s = null;
                value = s;
            } else if(control instanceof LocalizedTextComponent) {
                // A localized field writes its edits into its element, sets the plain property to
                // the default text, then stores the element under the "@translate:" key.
                LocalizedTextComponent l = (LocalizedTextComponent) control;
                l.save();
                Element e = l.get();
                setProperty(c, property, String.class, LocalizedTextComponent.getDefaultText(e));
                property = "@translate:" + property;
                clz = Element.class;
                value = e;
            } else if(control instanceof JTextArea) {
                clz = String.class;
                value = ((JTextArea) control).getText();
            } else if(control instanceof JComboBox) {
                Object object = ((JComboBox) control).getSelectedItem();
                // Integer choices write the option id as an int and text choices write the
                // option's first string.
                if(object instanceof Item) {
                    clz = Integer.TYPE;
                    value = Integer.valueOf(((Item) object).id);
                } else if(object instanceof StringPair) {
                    clz = String.class;
                    value = ((StringPair) object).s1;
                }
            } else if(control instanceof JIntegerSpinner) {
                clz = Integer.TYPE;
                value = ((JIntegerSpinner) control).getValue();
            } else if(control instanceof JDoubleSpinner) {
                clz = Double.TYPE;
                value = ((JDoubleSpinner) control).getValue();
            } else if(control instanceof JCheckBox) {
                clz = Boolean.TYPE;
                value = Boolean.valueOf(((JCheckBox) control).isSelected());
            } else if(control instanceof XMLButtonColor) {
                clz = Color.class;
                value = ((XMLButtonColor) control).getColor();
                // White means no color, as in the color editor's own click handler.
                if(Color.WHITE.equals(value))
                    value = null;
            } else if(control instanceof JButton) {
                clz = Icon.class;
                value = ((JButton) control).getIcon();
            } else if(control instanceof HtmlEditor) {
                clz = String.class;
                value = ((HtmlEditor) control).getText();
            } else if(control instanceof JDateField) {
                clz = Date.class;
                value = ((JDateField) control).getDate();
            }
            if(clz != null)
                setProperty(c, property, clz, value);
        }
        // Common flags are stored as "true"/"false" text, and the meta text is trimmed.
        c.putClientProperty("enabledIfValid", Boolean.toString(cbEnabledIfValid.isSelected()));
        c.putClientProperty("manageOnly", Boolean.toString(rbManage.isSelected()));
        c.putClientProperty("writeOnly", Boolean.toString(rbWrite.isSelected()));
        c.putClientProperty("meta", tfMeta.getText().trim());
    }

    /**
     * Single entry point for every listener: with the lock set, nested events caused by the
     * updates below are ignored. The required checkbox edits the verifier, a direct edit in the
     * preview copies its value into the matching editor, and any other source copies all editor
     * values into the preview. It then verifies the preview, repacks and re-evaluates OK; the
     * finally block releases the lock even if an update throws.
     */
    protected void changed(Object source) {
        if(locked)
            return;
        locked = true;
        try {
            if(!changeComponent(source)) {
                if(cbRequired != null && source == cbRequired) {
                    verifier.setRequired(cbRequired.isSelected());
                } else if(source != null && editorWidget != null && editorSample != null) {
                    // The source is the sample itself or, for text previews, its document, because
                    // document listeners report the Document as the source.
                    if(source == sample || (sample instanceof JTextComponent && source == ((JTextComponent) sample).getDocument())) {
                        JComponent widget = (JComponent) editors.get(editorSample);
                        if(widget != null) {
                            Object value = getProperty(sample, editorSample);
                            // Only the one mirrored property is copied back, avoiding a full
                            // update that would overwrite the preview being edited; the value must
                            // be non-null because its class chooses the setter.
                            setProperty(widget, editorWidget, value.getClass(), value);
                        }
                    } else
                        update(sample);
                } else
                    update(this.sample);
            }
            verifier.verify(sample);
            pack();
            bOk.setEnabled(isOk());
        } finally {
            locked = false;
        }
    }

    /**
     * Insertions, removals and attribute changes in any watched document all go through changed
     * with the document as source.
     */
    @Override
    public void insertUpdate(DocumentEvent documentEvent) {
        changed(documentEvent.getDocument());
    }

    @Override
    public void removeUpdate(DocumentEvent documentEvent) {
        changed(documentEvent.getDocument());
    }

    @Override
    public void changedUpdate(DocumentEvent documentEvent) {
        changed(documentEvent.getDocument());
    }

    /**
     * Item events from checkboxes, combos, toggle previews and the required checkbox go through
     * changed with their source.
     */
    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        changed(itemEvent.getSource());
    }

    /**
     * Change events from sliders and spinners go through changed with their source.
     */
    @Override
    public void stateChanged(ChangeEvent changeEvent) {
        changed(changeEvent.getSource());
    }
}
