/*
 * Builds a two-pane Swing form editor. The left tree shows the 'category' elements of a document,
 * filtered by a search text and a Simple/Advanced/Expert level. The right side is rebuilt from the
 * selected category's 'sheet' element: fill walks the sheet and register binds each widget to a
 * 'data' element inside a private clone of the config element. save copies widget values back into
 * that clone, and is called before every rebuild so no input is lost. Toggle-driven dependencies,
 * a debounce timer for the filter and a periodic verifier timer share the registered components
 * list.
 */
package be.belvino.modules.editor.config;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.modules.editor.config.jdom.LocalizedAbstractLink;
import be.belvino.modules.editor.config.jdom.LocalizedElement;
import be.belvino.modules.editor.config.jdom.LocalizedHTML;
import be.belvino.modules.editor.config.jdom.LocalizedMM;
import be.belvino.modules.editor.config.jdom.LocalizedTextArea;
import be.belvino.modules.editor.config.jdom.LocalizedTextComponent;
import be.belvino.modules.editor.config.jdom.LocalizedTextField;
import be.belvino.modules.editor.config.jdom.LocalizedTextPane;
import be.belvino.modules.editor.config.jdom.LocalizedXML;
import be.belvino.remote.RunnableClient;
import be.belvino.ui.player.AbstractLink;
import be.belvino.ui.player.AnyLink;
import be.belvino.ui.player.CategoryLink;
import be.belvino.ui.player.Link;
import be.belvino.ui.player.MM;
import be.belvino.users.UsersPanel;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Code;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.auto.JTextComponentAuto;
import be.belvino.util.swing.BaselineTableLayout;
import be.belvino.util.swing.JDoubleSpinner;
import be.belvino.util.swing.JIntegerSpinner;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.Highlighter;
import be.belvino.util.swing.editor.syntax.FreeMarker;
import be.belvino.util.swing.editor.syntax.SyntaxTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;
import be.belvino.xml.edit.XMLEditor;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.xsl.XSLHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jaxen.jdom.JDOMXPath;
import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * config panel is displayed on the right side of the JSplitPane
 * containg a simple JScrollPane/BaselineTableLayout
 */
public final class ConfigPanel extends JPanel implements TreeSelectionListener, ItemListener, ActionListener {

    /**
     * Placeholder shown in the empty filter field. The focus listener and filter() compare the
     * field against its translation, so the placeholder counts as an empty filter.
     */
    private static String DEFAULT_TEXT = I18n.AToms.marktr("Entrez un filtre ici");

    /**
     * panel.putClientProperty(CONFIG) contains the original 'config'
     * content from allconfig (ie. the electronic form).
     */
    public static final Object CONFIG = new Object();

    /**
     * the optional panel.putClientProperty(ELEMENT) contains the
     * 'data' element (ie. the filled electronic form values).
     */
    public static final Object ELEMENT = new Object();

    /**
     * the optional panel.putClientProperty(ROW) contains a multi
     * tab row element.
     */
    private static final Object ROW = new Object();

    /**
     * Supplies remote data. provide returns the document whose 'item' children fill a combobox
     * that has a 'remote' attribute. completion returns suggestions for text fields and areas that
     * have a 'remote' attribute.
     */
    public interface RemoteProvider {

        /**
         * get a xml dom
         *
         * @param method
         */
        public Document provide(String method) throws Exception;

        /**
         * auto complete
         *
         * @param method
         * @param line
         */
        public java.util.List<String> completion(String method, String line) throws Exception;

    }

    /**
     * utils
     *
     */
    private final Params params;

    /**
     * the translation web service url.
     */
    private final String translationWebService;

    /**
     * Toolbar for html editor.
     *
     */
    private Toolbar toolbar;

    /**
     * a RemoteProvider if any.
     *
     */
    private final RemoteProvider remoteProvider;

    /**
     * the 'panel' is placed at the right side.
     *
     */
    private final JPanel panel;
    /**
     * font is the base font for every component. bold is used for the sheet heading, and code is a
     * monospaced font of the same size used by plain text areas.
     */
    private final Font font;
    private final Font bold;
    private final Font code;

    /**
     * the filter searchs through configuration.
     *
     */
    private final JTextField tfFilter;

    /**
     * the levels contains list of level radio buttons.
     *
     */
    private final ArrayList<JRadioButton> levels;

    /**
     * the 'tree' is placed at the left side.
     *
     */
    private final JTree tree;

    /**
     * Wraps the document's root element. Its filtered children are the categories the tree
     * currently shows.
     */
    private final Node root;

    /**
     * Built with asksAllowsChildren false, so JTree decides leaf status through Node.isLeaf, which
     * means no visible children.
     */
    private final DefaultTreeModel model;

    /**
     * the buttongroups map contains button per radio-group.
     *
     */
    private final Map<String, ButtonGroup> buttongroups = new HashMap<String, ButtonGroup>();

    /**
     * synchronize components as it is used by multiple threads (swing &
     * RunnableClient (translate))
     *
     */
    private final List<JComponent> components = Collections.synchronizedList(new ArrayList<JComponent>());

    /**
     * the depends map, reference the dependencies (* -> selected).
     *
     */
    private final Map<JToggleButton, Map<JComponent, Boolean>> depends = new HashMap<JToggleButton, Map<JComponent, Boolean>>();

    /**
     * set of all components with a dependency.
     *
     */
    private final Set<JComponent> dependants = new HashSet<JComponent>();

    /**
     * the timer for filter.
     *
     */
    private final Timer timer;

    /**
     * a verifier timer (see isShowing, to kill timer - else leak.
     *
     */
    private final Timer verifier;
    /**
     * Private clone that holds every data element created or edited by the sheets. save returns
     * it.
     */
    private final Element config;
    /**
     * Read by setEditable, the dependency enabling code and the multi-tab buttons, which do
     * nothing while it is false.
     */
    private boolean editable = true;

    /**
     * names of the help topics to display.
     */
    private final HashSet<String> help = new HashSet<String>();

    /**
     * data elements created while filling the current sheet.
     */
    private final HashSet<Element> createdElements = new HashSet<Element>();

    /**
     * level
     */
    private static int lastLevel = Integer.MAX_VALUE;

    /**
     * set level.
     */
    private int level = lastLevel;

    /**
     * @param font maybe null
     */
    public ConfigPanel(Params params, Document document, final Element config, final int maxLevels, final Font font, final RemoteProvider remoteProvider)
            throws Exception {
        // The constructor builds the left tree and filter controls, sizes the right scroll pane,
        // wires the timers and then selects the first row; that selection builds the first sheet
        // through valueChanged.
        super(new BorderLayout());

        this.params = params;
        this.remoteProvider = remoteProvider;
        // Base URL for the translation service. updateTranslations and loadTranslationFirstTime
        // append "?command=get&id=" and the aliases to it.
        this.translationWebService = params.clientXML.getATomsMeta("TRANSLATION_WEBSERVICE");
        // Initialised here, before any sheet is filled, because register later calls
        // LocalizedComponent.loadTranslation with the same params.
        LocalizedComponent.init(params);

        // A null font falls back to a plain font with the panel's own name and size. bold reuses
        // that font unchanged if it is already bold.
        this.font = (font != null) ? font : new Font(getFont().getFontName(), Font.PLAIN, getFont().getSize());
        this.bold = (this.font.isBold()) ? this.font : new Font(this.font.getFontName(), Font.BOLD, this.font.getSize());
        this.code = new Font("Monospaced", Font.PLAIN, this.font.getSize());

        // clone the configuration prevent than another component uses it
        this.config = (Element) config.clone();

        // configuration tree
        this.tfFilter = new JTextField(I18n.AToms.tr(ConfigPanel.DEFAULT_TEXT));

        JDomHelper.clean(document);

        // Builds the whole category hierarchy and runs an unfiltered pass at level 0. Until
        // filter() runs, only categories whose effective level is 0 are visible.
        this.root = new Node(document);
        // The root's "help" attribute is a comma-separated list of topic names. A named 'div' is
        // only shown when its name is in this set.
        Tokenizer.addToCollection(document.getRootElement().getAttributeValue("help"), ',', this.help);

        this.model = new DefaultTreeModel(this.root, false);
        this.tree = new JTree(this.model);
        // The root node is hidden, so the top-level categories look like separate roots.
        this.tree.setRootVisible(false);
        this.tree.setShowsRootHandles(false);
        this.tree.setExpandsSelectedPaths(true);
        this.tree.addTreeSelectionListener(this);

        final JSplitPane split = new JSplitPane();
        add(split, BorderLayout.CENTER);

        final JPanel panel = new JPanel(new BorderLayout());
        split.setLeftComponent(panel);
        // The local variable panel is the left side. this.panel, assigned inline here, is the
        // right side that valueChanged clears and refills.
        split.setRightComponent(new JScrollPane(this.panel = new ScrollablePanel()));
        ((JScrollPane) split.getRightComponent()).setPreferredSize(new Dimension(480, 360));

        final JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(this.tfFilter, BorderLayout.NORTH);
        this.levels = new ArrayList<JRadioButton>();
        // Clamps the remembered level into 0..maxLevels so that one radio starts selected.
        // Example: the first panel has lastLevel Integer.MAX_VALUE and maxLevels 2, so lastLevel
        // becomes 2 and Expert starts selected.
        if (ConfigPanel.lastLevel <= 0) {
            ConfigPanel.lastLevel = 0;
        } else if (ConfigPanel.lastLevel > maxLevels) {
            ConfigPanel.lastLevel = maxLevels;
        }
        // Without level buttons, the levels list stays empty and getLevel always yields 0. With
        // maxLevels 1 there are two buttons, and with 2 or more there are three.
        if (maxLevels > 0) {

            final JPanel radioPanel = new JPanel(new GridLayout(1, 0));
            northPanel.add(radioPanel, BorderLayout.CENTER);

            this.levels.add(new JRadioButton(I18n.AToms.tr("Simple"), (ConfigPanel.lastLevel == 0)));
            if (maxLevels >= 1) {
                this.levels.add(new JRadioButton(I18n.AToms.tr("Avancé"), (ConfigPanel.lastLevel == 1)));
            }
            if (maxLevels >= 2) {
                this.levels.add(new JRadioButton(I18n.AToms.tr("Expert"), (ConfigPanel.lastLevel == 2)));
            }

            // A level change re-runs filter, which saves the current sheet and rebuilds both the
            // tree and the sheet for the new level.
            final ItemListener o = new ItemListener() {

                @Override
                public void itemStateChanged(final ItemEvent event) {
                    filter();
                }

            };
            // The shared ButtonGroup keeps exactly one level selected, which is what getLevel
            // scans for.
            final ButtonGroup group = new ButtonGroup();
            for (int i = 0; i < this.levels.size(); ++i) {
                final JRadioButton radio = this.levels.get(i);
                radioPanel.add(radio);
                group.add(radio);
                radio.addItemListener(o);
            }
        }
        panel.add(northPanel, BorderLayout.NORTH);
        final JScrollPane scroll = new JScrollPane(this.tree);
        panel.add(scroll, BorderLayout.CENTER);
        // Applies the base font to the filter field, the level radios and the tree.
        Utils.setFont(split.getLeftComponent(), this.font);

        // Debounces filtering. The timer does not repeat and every document change restarts it, so
        // filter runs 500 ms after the last keystroke, and only while the panel is showing.
        this.timer = new Timer(500, new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent event) {
                if (isShowing()) {
                    filter();
                }
            }

        });
        this.timer.setRepeats(false);
        // Repeating one-second timer whose events come back to actionPerformed with this timer as
        // source. That method re-verifies the showing components and stops the timer once the
        // panel is hidden.
        this.verifier = new Timer(1000, this);
        this.tfFilter.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(final FocusEvent event) {
                // Selects the placeholder when the field gains focus, so typing replaces it
                // instead of appending to it.
                if (ConfigPanel.this.tfFilter.getText().equals(I18n.AToms.tr(ConfigPanel.DEFAULT_TEXT))) {
                    ConfigPanel.this.tfFilter.selectAll();
                }
            }

        });
        // All three document callbacks restart the same timer, so inserts, removals and attribute
        // changes all lead to one delayed filter.
        this.tfFilter.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(final DocumentEvent event) {
                ConfigPanel.this.timer.restart();
            }

            @Override
            public void insertUpdate(final DocumentEvent event) {
                ConfigPanel.this.timer.restart();
            }

            @Override
            public void removeUpdate(final DocumentEvent event) {
                ConfigPanel.this.timer.restart();
            }

        });
        // With level buttons, filters once now so the tree matches the selected level and not the
        // constructor's level-0 pass.
        if (maxLevels > 0) {
            filter();
        }
        // Selecting the first row fires the tree selection listener, which saves and builds the
        // first sheet.
        this.tree.setSelectionRow(0);

        // setup. tree.setSelectionRow will trigger valueChanged().
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Once queued events have run, rebuilds the sheet for the first visible category
                // again. With no visible categories, nothing is built here.
                if (ConfigPanel.this.root.getChildCount() > 0) {
                    ConfigPanel.this.valueChanged((Node) ConfigPanel.this.root.getChildAt(0));
                }
            }

        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The verifier runs only while the panel is part of a displayable hierarchy: it starts
        // here and stops in removeNotify.
        this.verifier.start();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        this.verifier.stop();
    }

    @Override
    public void requestFocus() {
        // Focus requests for the panel go to the filter field.
        this.tfFilter.requestFocusInWindow();
    }

    @Override
    public void valueChanged(final TreeSelectionEvent event) {
        // filter indirectly trigger valueChanged()
        save();
        // save runs first so the sheet being left is written into config before its components are
        // thrown away. The selected path is then expanded.
        final TreePath path = event.getPath();
        this.tree.expandPath(path);
        // Refreshes this.level from the radios, so the following fill hides elements above the
        // selected level.
        getLevel();
        valueChanged((Node) path.getLastPathComponent());
    }

    /**
     * builds a map of component->dependency.
     */
    private void calcDependencies() {

        // Rebuilt from scratch each time, because tabs can be added or removed and visibility can
        // change since the last call.
        this.depends.clear();
        this.dependants.clear();

        main:
        for (JComponent component : this.components) {

            // Every registered component carries its config element under CONFIG, so the depends-*
            // attributes can be read from it.
            final Element config = (Element) component.getClientProperty(CONFIG);
            String con_depends_on = config.getAttributeValue("depends-on");
            if (con_depends_on == null) {
                // no dependency
                continue main;
            }

            // The default "1" matches the default action command that register gives to toggles
            // without a "value" attribute.
            String con_depends_value = config.getAttributeValue("depends-value");
            if (con_depends_value == null) {
                con_depends_value = "1";
            }
            // An absent depends-selected, or "true", means the component is enabled while the
            // toggle is selected. Any other value inverts this, in setEnabled(Map, boolean).
            Boolean con_selected = true;
            String selected = config.getAttributeValue("depends-selected");
            if (selected == null || "true".equalsIgnoreCase(selected)) {
                con_selected = true;
            } else {
                con_selected = false;
            }

            // find dependency if any
            JToggleButton depend = null;
            // Several toggles can share the name and value, for example one per multi tab. The
            // nearest one in the XML tree wins, scored as the steps up from each side to a common
            // ancestor.
            int bestOffset = Integer.MAX_VALUE;
            for (JComponent ent : this.components) {
                // A candidate must be a different toggle whose action command equals depends-value
                // and whose config name equals depends-on.
                if (ent == component || !(ent instanceof JToggleButton) || !con_depends_value.equals(((JToggleButton) ent).getActionCommand())) {
                    continue;
                }
                final Element entxml = (Element) ent.getClientProperty(CONFIG);
                if (!con_depends_on.equals(entxml.getAttributeValue("name"))) {
                    continue;
                }

                // found 1st element in hierachy
                int first = (component.isShowing()) ? 0 : 1;
                // first counts steps up from the component's config and second counts steps up
                // from the candidate's config; each starts at 1 if its component is not showing.
                // Example: both showing and siblings under one parent gives 1+1=2, so a hidden
                // candidate at the same distance scores 3 and loses.
                for (Element child = config; child != null; child = child.getParentElement()) {
                    int second = (ent.isShowing()) ? 0 : 1;
                    Element entElem = entxml;
                    while (entElem != null) {
                        if (child == entElem) {
                            if (first + second < bestOffset) {
                                depend = (JToggleButton) ent;
                                bestOffset = first + second;
                            }
                            break;
                        }
                        ++second;
                        entElem = entElem.getParentElement();
                    }
                    ++first;
                }
            }

            // The chosen toggle maps each dependant to its depends-selected flag. dependants lets
            // setEnabled leave nested dependants to their own toggle.
            if (depend != null) {
                Map<JComponent, Boolean> deps = this.depends.get(depend);
                if (deps == null) {
                    deps = new HashMap<JComponent, Boolean>();
                    this.depends.put(depend, deps);
                }
                deps.put(component, con_selected);
                this.dependants.add(component);
            } else {
                // With no matching toggle, the component is reported on the console and stays
                // unaffected by toggles.
                System.out.println("dependency not found " + con_depends_on + "=" + con_depends_value);
            }
        }
    }

    /**
     * set current tree selections.
     *
     * @param node
     */
    private void valueChanged(final Node node) {
        // Both collections describe the current sheet only. register and fill refill them for the
        // new node.
        this.buttongroups.clear();
        this.components.clear();
        // The old layout is detached before removeAll, and a new BaselineTableLayout attaches
        // itself to the emptied panel.
        this.panel.setLayout(null);
        this.panel.removeAll();

        // Three columns: a label, the field, and an optional tip icon. Column 1 gets all extra
        // width (ratio 1).
        final BaselineTableLayout layout = new BaselineTableLayout(this.panel, 3);
        layout.setColumnAlign(0, 4);
        layout.setColumnAlign(1, 2);
        layout.setColumnAlign(2, 4);
        layout.setColumnRatio(1, 1.0F);

        final String label = node.toString();
        // The heading comes from the category's "label" attribute. Nodes without one get no
        // heading row.
        if (label != null) {
            final JLabel jlabel = new JLabel(label);
            layout.row().add(2, new HorizontalBorderPanel(jlabel, new JSeparator(), null), 2);
            jlabel.setFont(this.bold);
        }

        // Cleared before fill so that register records only the data elements that this sheet
        // creates.
        this.createdElements.clear();

        // add the components
        fill(layout, this.config, node.element.getChild("sheet"));
        // Writes the freshly set widget values, including config defaults, into the data elements,
        // so the hashes taken next describe the untouched state.
        save();

        // mark the created elements with their hash, so unmodified ones can be recognized
        for (Element created : this.createdElements) {
            // Stamps each new data element with a base-36 hash of itself in the "modified"
            // attribute. save keeps the stamp only while the hash is unchanged, and register
            // discards still-stamped elements, so untouched defaults are recreated from the
            // current config next time.
            created.setAttribute("modified", java.lang.Long.toString(JDomHelper.getLongHashCode(created), 36), ATomsNamespaceHelper.NAMESPACE);
        }

        // Dependencies are computed after fill so every toggle and dependant is in the components
        // list.
        calcDependencies();
        setEditable(this.editable);
        // A null event applies every dependency from the current toggle states. It runs after
        // setEditable so dependency-disabled components are not re-enabled by it.
        itemStateChanged(null);
        this.panel.revalidate();

        // scroll back to the top of the new content
        SwingUtilities.invokeLater(
                new Runnable() {

                    @Override
                    public void run() {
                        // Runs after the revalidation has laid out the new content, and scrolls
                        // back to the top of it.
                        ConfigPanel.this.panel.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
                        ConfigPanel.this.panel.repaint();
                    }

                });
    }

    /**
     * rebuilts the 'config' element based on the attributes.
     *
     * @return the saved configuration.
     */
    public Element save() {

        boolean valid = true;
        // Declares the namespace on config so the namespaced attributes written below serialise
        // under a single declaration.
        this.config.addNamespaceDeclaration(ATomsNamespaceHelper.NAMESPACE);

        // reset empty radio or checkboxes
        for (JComponent component : this.components) {
            // Radios with the same name under one container share a single data element. Clearing
            // all toggles first lets only the selected one write its action command below, and
            // leaves the element empty when none is selected.
            if (component instanceof JToggleButton) {
                final Element element = (Element) component.getClientProperty(ELEMENT);
                if (element != null) {
                    element.setText(null);
                }
            }
        }

        for (JComponent component : this.components) {

            final Element element = (Element) component.getClientProperty(ELEMENT);
            if (element == null) {
                continue;
            }

            // Only enabled components count, so a field disabled by a dependency or by level
            // cannot mark the config invalid.
            if (component.getInputVerifier() != null && component.isEnabled() && !component.getInputVerifier().verify(component)) {
                if (valid) {
                    valid = false;
                }
            }

            // The id is written to both idm and idr, and register reads idr first with idm as
            // fallback. A null id removes both.
            if (component instanceof MM) {
                MM mm = (MM) component;
                if (mm.id != null) {
                    element.setAttribute("idm", mm.id, ATomsNamespaceHelper.NAMESPACE);
                    element.setAttribute("idr", mm.id, ATomsNamespaceHelper.NAMESPACE);
                } else {
                    element.removeAttribute("idr", ATomsNamespaceHelper.NAMESPACE);
                    element.removeAttribute("idm", ATomsNamespaceHelper.NAMESPACE);
                }
                if (mm.idf != null) {
                    element.setAttribute("idf", mm.idf, ATomsNamespaceHelper.NAMESPACE);
                } else {
                    element.removeAttribute("idf", ATomsNamespaceHelper.NAMESPACE);
                }
                if (mm.getText() != null) {
                    element.setAttribute("linkname", mm.getText(), ATomsNamespaceHelper.NAMESPACE);
                } else {
                    element.removeAttribute("linkname", ATomsNamespaceHelper.NAMESPACE);
                }
            } else if (component instanceof UsersPanel) {
                // The users list replaces the element's whole content on every save.
                UsersPanel users = (UsersPanel) component;
                element.getContent().clear();
                element.addContent(users.get());
            } else if (component instanceof JButton) {
                // setColor writes "null" as the text when no colour is chosen, so a leading '#'
                // means a colour is set. Its hex form is stored, and the element is emptied
                // otherwise.
                if (((JButton) component).getText().startsWith("#")) {
                    element.setText(toString(component.getBackground()));
                } else {
                    element.setText(null);
                }
            } else if (component instanceof JToggleButton) {
                // Unselected toggles write nothing, relying on the reset loop above to have
                // cleared their shared element.
                JToggleButton toggle = (JToggleButton) component;
                if (toggle.isSelected()) {
                    element.setText(toggle.getActionCommand());
                }
            } else if (component instanceof AbstractLink) {
                ((AbstractLink) component).saveATomsNamespace(element);
            } else if (component instanceof JIntegerSpinner) {
                // Spinners always store their current number as text, so the element is never
                // empty after a save.
                element.setText(String.valueOf(((JIntegerSpinner) component).getValue()));
            } else if (component instanceof JDoubleSpinner) {
                element.setText(String.valueOf(((JDoubleSpinner) component).getValue()));
            } else if (component instanceof JComboBox) {
                // Items from the model are Code objects and store their id. An editable combobox
                // can return typed text, which is stored through toString.
                Object value = ((JComboBox) component).getSelectedItem();
                if (value == null) {
                    element.setText(null);
                } else if (value instanceof Code) {
                    element.setText(((Code) value).id);
                } else {
                    element.setText(value.toString());
                }
            } else if (component instanceof HtmlEditor) {
                // The editor's saved content is moved into a new html element tagged with type
                // "html", which replaces everything the data element held.
                HtmlEditor html = (HtmlEditor) component;
                final Element e = new Element("html").setAttribute("type", "html", ATomsNamespaceHelper.NAMESPACE);
                JDomHelper.moveContent(html.save(), e, true);
                element.removeContent();
                element.addContent(e);
            } else if (component instanceof HighlightTextPane) {
                // The highlighter's parsed Document becomes the data. Its root element is detached
                // into the data element, so invalid XML is reported through the exception path
                // below.
                HighlightTextPane pane = (HighlightTextPane) component;
                Highlighter h = pane.getCustomHighlighter();
                String pre = StringHelper.getStringTrimOrEmpty(pane.getText());

                element.getContent().clear();
                element.removeAttribute("valid", ATomsNamespaceHelper.NAMESPACE);
                element.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
                // Empty text leaves the element cleared, with no content and no valid attribute.
                if (pre.length() > 0 && h instanceof XmlHighlighter) {
                    try {
                        Document doc = ((XmlHighlighter) h).getDocument();
                        // For the xsl editor type the root must be named "stylesheet", otherwise
                        // the text is saved as invalid.
                        if ("xsl".equals((String) pane.getClientProperty("editor-type"))) {
                            if (!doc.getRootElement().getName().equals("stylesheet")) {
                                throw new IllegalStateException("stylesheet expected");
                            }
                            element.addContent(doc.getRootElement().detach());
                        } else {
                            element.addContent(doc.getRootElement().detach());
                        }
                    } catch (Exception e) {
                        // Only the first failure takes focus. Each failing element gets
                        // valid="false" plus its raw text, which register uses to reload the text
                        // instead of a document.
                        if (valid) {
                            valid = false;
                            Utils.requestFocus(component);
                        }
                        // mark as invalid
                        element.setAttribute("valid", "false", ATomsNamespaceHelper.NAMESPACE);
                        // save text
                        element.setText(pre);
                    }
                }
            } else if (component instanceof JTextComponent) {
                // An empty text removes the content instead of storing an empty string.
                final String text = ((JTextComponent) component).getText();
                if (text.length() > 0) {
                    element.setText(text);
                } else {
                    element.setText(null);
                }
                element.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
            } else if (component instanceof LocalizedElement) {
                // to ensure that all data is flushed to xml!
                ((LocalizedElement) component).get();
                // Localized components keep their own structure inside the element, so the
                // xml:space marker is removed for them.
                element.removeAttribute("space", Namespace.XML_NAMESPACE);
            }

            // restore modified if unmodified
            Attribute modified = element.getAttribute("modified", ATomsNamespaceHelper.NAMESPACE);
            // The stamp is removed before hashing because it was not present when the hash was
            // taken. Example: a field left at its default hashes to the stamped value and gets the
            // stamp back; after one edited character the hashes differ and the stamp is dropped
            // for good.
            if (modified != null) {
                element.removeAttribute(modified);
                String next = java.lang.Long.toString(JDomHelper.getLongHashCode(element), 36);
                if (next.equals(modified.getValue())) {
                    element.setAttribute(modified);
                }
            }
        }

        // The flag lands on the returned config root, so callers can detect a failed validation.
        if (!valid) {
            this.config.setAttribute("valid", "false");
        } else {
            this.config.removeAttribute("valid");
        }
        return this.config;
    }

    /**
     * set bgcolor to c, text shows color (must contrast with bgcolor).
     *
     * @param button the button.
     * @param c maybe null
     */
    private void setColor(final JButton button, final Color c) {
        // The button shows its colour both as background and as text, "null" when unset, with the
        // text colour chosen for contrast.
        button.setBackground(c);
        button.setText((c == null) ? "null" : toString(c));
        if (c == null) {
            button.setForeground(Color.black);
        } else {
            // Black text when the channel sum is at least 384, an average of 128 or more. Example:
            // #FF0088 gives 255+0+136=391, so black; #0000FF gives 255, so white.
            button.setForeground((c.getRed() + c.getGreen() + c.getBlue()) >= 384 ? Color.black : Color.white);
        }
    }

    /**
     * returns a string representation of the color.
     *
     * @param c the color
     * @return the string eg. #FF0088
     */
    private String toString(final Color c) {
        // Produces '#' followed by an alpha pair only when alpha is below 255, then RRGGBB, each
        // byte as two hex digits from its high and low nibble.
        if (c == null) {
            return null;
        }
        // Capacity nine covers '#' plus the eight digits of the translucent form.
        final StringBuilder builder = new StringBuilder(9);
        builder.append('#');
        if (c.getAlpha() < 255) {
            builder.append(Character.forDigit(c.getAlpha() >> 4, 16)).append(Character.forDigit(c.getAlpha() & 0x0F, 16));
        }
        builder.append(Character.forDigit(c.getRed() >> 4, 16)).append(Character.forDigit(c.getRed() & 0x0F, 16));
        builder.append(Character.forDigit(c.getGreen() >> 4, 16)).append(Character.forDigit(c.getGreen() & 0x0F, 16));
        builder.append(Character.forDigit(c.getBlue() >> 4, 16)).append(Character.forDigit(c.getBlue() & 0x0F, 16));
        // Character.forDigit yields lowercase letters, hence the upper-casing. Example: Color(255,
        // 0, 136, 64) gives "#40FF0088", which the parser in register reads back with alpha.
        return builder.toString().toUpperCase();
    }

    /**
     * Retrieve the first matching element for the name or add
     * one. Added elements are placed in name order.
     *
     * @param container
     * @param localName the expected localname
     * @param name the expected name
     * @param add creates element if not found and returns it.
     * @return the 'found' element or if not found 'null' if add is false
     * or a new-child if add is true
     *
     */
    private static Element findOrAdd(final Element container, final String localName, final String name, final boolean add) {

        // The live content list of the container is used, so the insert below changes the
        // container directly.
        final List<Content> content = container.getContent();

        // 1-pass: find
        for (Content element : content) {

            // Text and other non-element content between elements is skipped in the search.
            if (!(element instanceof Element)) {
                continue;
            }

            final Element ielement = (Element) element;
            // A match needs both the element name and the "name" attribute. The first match wins,
            // so duplicates after it are never returned.
            if (!ielement.getName().equals(localName)
                    || !name.equals(ielement.getAttributeValue("name"))) {
                continue;
            }

            return ielement;
        }

        // With add false, a miss returns null so callers can tell existing data from new data.
        if (!add) {
            return null;
        }

        // 2-pass: we add at the according position (ordered by name)
        final Element element = new Element(localName).setAttribute("name", name);
        // i ends at the first element child whose name attribute sorts at or after the new name,
        // or at the end of the content. Example: children named "a" and "c" get a new "b" between
        // them.
        int i, j;
        exit:
        for (j = content.size(), i = 0; i < j; ++i) {
            Content iccontent = content.get(i);
            // Any element child takes part in the ordering, whatever its element name.
            if (iccontent instanceof Element
                    && StringHelper.compare(name, ((Element) iccontent).getAttributeValue("name")) <= 0) {
                break exit;
            }
        }

        // The index counts all content nodes, text included, so the new element lands directly
        // before the found sibling.
        container.addContent(i, element);
        return element;
    }

    /**
     * register returns the component that should go into the layout. For translated fields it is a
     * Localized* wrapper and not the widget passed in, so callers add the returned value and only
     * wrap it in a scroll pane when it is still the bare widget.
     */
    private JComponent register(JComponent component, final Element container, final Element element) {
        Utils.setFont(component, this.font);

        // Labels and separators are registered with nulls and only receive the font.
        if (element == null || container == null) {
            return component;
        }

        final String name = element.getAttributeValue("name");
        // Unnamed elements have no data element. They are only kept when they carry depends-on, so
        // they can still be enabled or hidden by a toggle.
        if (name == null) {

            if (element.getAttributeValue("depends-on") != null) {
                // store element, so that sub-elements can depended on it.
                component.putClientProperty(ConfigPanel.CONFIG, element);
                this.components.add(component);
            }
            return component;
        }

        // The data element for this field, if one already exists in the container.
        Element store = ConfigPanel.findOrAdd(container, "data", name, false);
        // A still-stamped element was never edited, so it is discarded and rebuilt from the
        // current config defaults below.
        if (store != null && store.getAttribute("modified", ATomsNamespaceHelper.NAMESPACE) != null) {
            store.detach();
            store = null;
        }

        // translate="true" makes the field store localized content through a Localized* wrapper.
        boolean translate = "true".equals(element.getAttributeValue("translate"));

        // internal or translator contains correct content alias
        if (store == null && !element.getName().equals("group")) {
            // Groups never get a data element here, because fill already made the group container.
            // Without a translator alias a new data element is created and recorded as new. With
            // an alias, translate must be true and the alias must resolve to a text id, which is 0
            // or greater.
            String alias = StringHelper.getStringTrimOrNull(element.getAttributeValue("translator"));
            if (alias == null) {
                store = ConfigPanel.findOrAdd(container, "data", name, true);
                this.createdElements.add(store);
            } else {

                if (!translate) {
                    throw new IllegalStateException("'translate' required with translator=" + alias);
                }
                try {
                    final int textID = this.params.clientTranslator.getTextIDFromAlias(alias);
                    if (textID < 0) {
                        throw new IllegalArgumentException("translator alias not found " + alias);
                    }
                    // The loaded translation element becomes the data element, tagged with the
                    // field name and the resolved text id.
                    store = LocalizedComponent.loadTranslation(this.params, textID, "data");
                    store.setAttribute("name", name);
                    store.setAttribute("translator", String.valueOf(textID));

                    // Appended at the end of the container and not name-ordered, and it is not
                    // added to createdElements, so it is never stamped as unmodified.
                    container.addContent(store);

                } catch (final RuntimeException ex) {
                    // Runtime exceptions pass through unchanged, and checked ones are wrapped, so
                    // register never declares a checked exception.
                    throw ex;
                } catch (final Exception ex) {
                    throw new java.lang.RuntimeException(ex);
                }
            }
        }

        // an empty text counts as no value
        String valueAt = null;
        // valueAt is the stored text. The defaults from the config's "value" attribute are used
        // only where a branch below falls back to them.
        if (store != null) {
            valueAt = store.getText();
            if (valueAt != null && valueAt.length() == 0) {
                valueAt = null;
            }
        }

        // required="true" only takes effect through a ConfigInputVerifier attached near the end of
        // register.
        boolean required = "true".equals(element.getAttributeValue("required"));
        String tip = StringHelper.getStringTrimOrNull(element.getAttributeValue("tip"));
        if (tip != null) {
            component.setToolTipText(tip);
        }
        String value = element.getAttributeValue("value");

        // Media fields read their ids from namespaced attributes on the data element, not from its
        // text.
        if (component instanceof MM) {
            MM mm = (MM) component;
            String idr = store.getAttributeValue("idr", ATomsNamespaceHelper.NAMESPACE);
            String idf = store.getAttributeValue("idf", ATomsNamespaceHelper.NAMESPACE);
            String linkname = store.getAttributeValue("linkname", ATomsNamespaceHelper.NAMESPACE);
            if (idr == null) {
                idr = store.getAttributeValue("idm", ATomsNamespaceHelper.NAMESPACE);
            }
            mm.set(this.params, idr, idf, linkname);
            // file="true" turns on both file-related options of the media field.
            if ("true".equalsIgnoreCase(element.getAttributeValue("file"))) {
                mm.setAskFile(true);
                mm.setForceFile(true);
            }
            if (translate) {
                component = new LocalizedMM(mm, store);
            }
        } else if (component instanceof UsersPanel) {
            UsersPanel users = (UsersPanel) component;
            users.set(store.getChild("users"));
        } else if (component instanceof JButton) {
            // JButton -> color
            JButton button = (JButton) component;
            Color color = null;
            // The config default is used only for a missing value on a data element that is new or
            // absent. A stored empty colour stays empty.
            if (valueAt == null && (store == null || this.createdElements.contains(store))) {
                valueAt = value;
            }
            // Parsing mirrors toString(Color): six hex digits give an opaque colour, and with
            // eight the leading pair is alpha. Example: "#40FF0088" has eight digits, so alpha
            // 0x40 is kept. Unparseable text leaves the button with no
            // colour.
            if (valueAt != null && valueAt.length() >= 7 && valueAt.charAt(0) == '#') {
                try {
                    int v = (int) Long.parseLong(valueAt.substring(1), 16);
                    color = new Color(v, valueAt.length() > 7);
                } catch (Exception ex) {
                }
            }
            // A failed or absent parse leaves color null, which shows as the "null" button.
            setColor(button, color);
            // Clicking opens the chooser through actionPerformed, which recognises the button by
            // its "color" config element.
            button.addActionListener(this);
        } else if (component instanceof Link) {
            Link link = (Link) component;
            // The mask is "idc;type" when idc is set, and otherwise just the type. Example:
            // idc="12" and type="pdf" give "12;pdf", and idc alone gives "12;" when
            // getStringNotNull turns a missing type into an empty string.
            String idc = element.getAttributeValue("idc");
            String filter = element.getAttributeValue("type");
            if (translate) {
                component = new LocalizedAbstractLink(this.params, link, store);
            } else {
                link.loadATomsNamespace(this.params, store);
            }

            link.setEditable(true);
            // Editability and the mask are set on the link itself, even when a localized wrapper
            // was returned.
            if (idc != null) {
                link.setMask(idc + ";" + StringHelper.getStringNotNull(filter));
            } else {
                link.setMask(filter);
            }
            link.setChangeNameOnEdit(true);
        } else if (component instanceof CategoryLink) {
            // roots and types are optional and are only applied when present.
            CategoryLink link = (CategoryLink) component;
            String roots = element.getAttributeValue("roots");
            String types = element.getAttributeValue("types");
            if (translate) {
                component = new LocalizedAbstractLink(this.params, link, store);
            } else {
                link.loadATomsNamespace(this.params, store);
            }
            link.setEditable(true);
            if (roots != null) {
                link.setRoots(roots);
            }
            if (types != null) {
                link.setFolderType(types);
            }
        } else if (component instanceof AnyLink) {
            AnyLink link = (AnyLink) component;
            String allows = element.getAttributeValue("allows");
            // Each letter of "allows" switches on one kind of link, case-insensitively, and no
            // attribute means all six. Example: allows="dE" becomes "DE", so only the plain and
            // external link options stay on.
            if (allows == null) {
                allows = "NCDESM";
            } else {
                allows = allows.toUpperCase();
            }
            link.setAllowNone(allows.indexOf('N') >= 0);
            link.setAllowCategoryLink(allows.indexOf('C') >= 0);
            link.setAllowLink(allows.indexOf('D') >= 0);
            link.setAllowExternalLink(allows.indexOf('E') >= 0);
            link.setAllowSubLink(allows.indexOf('S') >= 0);
            link.setAllowMediaCategoryLink(allows.indexOf('M') >= 0);
            if (translate) {
                component = new LocalizedAbstractLink(this.params, link, store);
            } else {
                link.loadATomsNamespace(this.params, store);
            }
        } else if (component instanceof JToggleButton) {
            // The action command is the value written to the data element when selected. It
            // defaults to "1", which calcDependencies also assumes for depends-value.
            if (value == null) {
                value = "1";
            }
            JToggleButton toggle = (JToggleButton) component;
            toggle.setActionCommand(value);
            // A new data element takes selected="true" from the config and writes the value at
            // once. An existing one selects the toggle only if the stored text equals this
            // toggle's value. Example: radios "a" and "b" sharing stored "b" leave only "b"
            // selected.
            if (this.createdElements.contains(store)) {
                if ("true".equalsIgnoreCase(element.getAttributeValue("selected"))) {
                    toggle.setSelected(true);
                    store.setText(value);
                }
            } else {
                toggle.setSelected(value.equals(valueAt));
            }
            // Every toggle reports to itemStateChanged, which enables or disables the components
            // that depend on it.
            toggle.addItemListener(this);
        } else if (component instanceof JIntegerSpinner) {
            JIntegerSpinner spinner = (JIntegerSpinner) component;
            // The spinner starts from its minimum. The stored text, else the config "value",
            // replaces it when it parses. Example: min -5 and value "x" keep -5.
            int v = spinner.getMinimum();
            if (valueAt == null) {
                valueAt = value;
            }
            if (valueAt != null) {
                v = StringHelper.parseInt(valueAt, v);
            }
            spinner.setValue(v);
        } else if (component instanceof JDoubleSpinner) {

            JDoubleSpinner spinner = (JDoubleSpinner) component;
            double v = spinner.getMinimum();
            if (valueAt == null) {
                valueAt = value;
            }
            if (valueAt != null) {
                v = StringHelper.parseDouble(valueAt, v);
            }
            spinner.setValue(v);
        } else if (component instanceof JComboBox) {

            JComboBox combobox = (JComboBox) component;

            // Items come from the remote document when "remote" names a provider method. A failure
            // is printed and the config's own 'item' children are used.
            Vector<Code> vector = new Vector<Code>();
            Element remote = null;
            try {
                String webservice = StringHelper.getStringTrimOrNull(element.getAttributeValue("remote"));
                if (webservice != null) {
                    remote = this.remoteProvider.provide(webservice).getRootElement();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (remote == null) {
                remote = element;
            }

            for (final Element w : (List<Element>) remote.getChildren("item")) {

                // The code is the stored id and the trimmed text is the label; whichever is
                // missing copies the other. Example: an item with code "fr" and no text becomes
                // fr/fr, and an item with text "Blue" and no code becomes Blue/Blue.
                String id = w.getAttributeValue("code");
                String text = w.getTextTrim();

                if (id == null) {
                    id = text;
                } else if (text.length() == 0) {
                    text = id;
                }

                if (id != null && text != null) {
                    vector.add(new Code(id, text));
                }
            }

            // Both model and editability are set before the selection, because setSelectedIndex
            // needs the new model.
            combobox.setModel(new DefaultComboBoxModel<Code>(vector));
            combobox.setEditable("true".equalsIgnoreCase(element.getAttributeValue("editable")));
            if (valueAt == null) {
                valueAt = value;
            }
            // selection needed after model
            if (valueAt != null) {
                // The stored value, or the config default, is looked up as a Code. When indexOf
                // finds nothing, the selection the new model started with stays.
                int index = vector.indexOf(new Code(valueAt, valueAt));
                if (index >= 0) {
                    combobox.setSelectedIndex(index);
                }
            }
        } else if (component instanceof HtmlEditor) {

            HtmlEditor html = (HtmlEditor) component;
            // The preferred height is one font line per row plus one, with 10 rows by default.
            // Example: a 15-pixel line and rows="4" give 75 pixels.
            html.setPreferredHeight(getFontMetrics(font).getHeight() * (StringHelper.parseInt(element.getAttributeValue("rows"), 10) + 1));
            // A new data element receives the config element's content as the editor's initial
            // HTML.
            if (this.createdElements.contains(store)) {
                store.addContent(element.cloneContent());
            }
            // Untranslated editors load the first child element of the data, which is the html
            // element that save writes.
            if (!translate) {
                List<?> contents = store.getChildren();
                if (!contents.isEmpty()) {
                    html.load((Element) contents.get(0));
                }
            } else {
                // The "alias" attribute links the field to a translation-service text, fetched the
                // first time the alias is set or changed.
                loadTranslationFirstTime(store, element.getAttributeValue("alias"));
                component = new LocalizedHTML(html, store);
            }
        } else if (component instanceof HighlightTextPane) {

            HighlightTextPane pane = (HighlightTextPane) component;
            Highlighter h = pane.getCustomHighlighter();
            if (h instanceof XmlHighlighter) {
                XmlHighlighter xml = (XmlHighlighter) h;
                try {
                    String type = (String) pane.getClientProperty("editor-type");
                    // valid="false" means save stored raw text that did not parse, so that text is
                    // restored as is.
                    if ("false".equals(store.getAttributeValue("valid", ATomsNamespaceHelper.NAMESPACE))) {
                        pane.setText(store.getText());
                    } else if ("xsl".equals(type)) {
                        // The xsl type looks for an XSLT stylesheet child. It falls back to a
                        // dummy stylesheet so the highlighter always has a document.
                        final Element stylesheet = store.getChild("stylesheet", JDomHelper.XSLT_NAMESPACE);
                        if (stylesheet != null) {
                            xml.setDocument(new Document((Element) stylesheet.clone()));
                        } else {
                            // ensure document on highlight
                            xml.setDocument(new Document(XSLHelper.getDummyXSLT()));
                        }
                    } else {
                        // The xml type loads a clone of the first child element, so edits reach
                        // the data only through save.
                        List<?> children = store.getChildren();
                        if (!children.isEmpty()) {
                            xml.setDocument(new Document((Element) ((Element) children.get(0)).clone()));
                        }
                    }

                    if (translate) {
                        loadTranslationFirstTime(store, element.getAttributeValue("alias"));
                        component = new LocalizedXML(pane, store);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (component instanceof JTextField) {

            // For a new data element, the default is the trimmed "value" attribute, else the
            // trimmed text of the config element, and it is written into the data at once.
            // Example: value=" x " stores "x".
            if (this.createdElements.contains(store)) {
                valueAt = StringHelper.getStringTrimOrNull(value);
                if (valueAt == null) {
                    valueAt = StringHelper.getStringTrimOrNull(element.getText());
                }
                store.setText(valueAt);
            }

            JTextField text = (JTextField) component;
            // Translated fields take their text from the localized data through the wrapper
            // instead of setText.
            if (translate) {
                loadTranslationFirstTime(store, element.getAttributeValue("alias"));
                component = new LocalizedTextField(text, store);
            } else {
                text.setText(valueAt);
            }

            final String verifier = element.getAttributeValue("verifier");
            if (verifier != null) {
                // "isregex" accepts any text that compiles as a Java regular expression, and
                // "isxpath" any text that Jaxen accepts as an XPath.
                if (verifier.equalsIgnoreCase("isregex")) {
                    new ConfigInputVerifier(component, required) {

                        @Override
                        protected boolean check(final String text) {
                            try {
                                Pattern.compile(text);
                                return true;
                            } catch (Exception ex) {
                                return false;
                            }
                        }

                    };
                } else if (verifier.equalsIgnoreCase("isxpath")) {
                    // Compiling a Jaxen XPath is the test; the expression is not evaluated.
                    new ConfigInputVerifier(component, required) {

                        @Override
                        protected boolean check(final String text) {
                            try {
                                new JDOMXPath(text);
                                return true;
                            } catch (Exception ex) {
                                return false;
                            }
                        }

                    };
                } else if (verifier.equalsIgnoreCase("regex")) {

                    // The "regex" attribute is compiled once per registration, and the whole text
                    // must match it, not just a part.
                    final Pattern pattern = Pattern.compile(element.getAttributeValue("regex"));

                    // regex verifier...
                    new ConfigInputVerifier(component, required) {

                        @Override
                        protected boolean check(final String text) {
                            return pattern.matcher(text).matches();
                        }

                    };
                }
            }
        } else if (component instanceof JTextArea) {

            JTextArea text = (JTextArea) component;

            // Same defaulting as text fields: the trimmed "value", else the trimmed config text,
            // is written into new data.
            if (this.createdElements.contains(store)) {
                valueAt = StringHelper.getStringTrimOrNull(value);
                if (valueAt == null) {
                    valueAt = StringHelper.getStringTrimOrNull(element.getText());
                }
                store.setText(valueAt);
            }

            if (translate) {
                loadTranslationFirstTime(store, element.getAttributeValue("alias"));
                component = new LocalizedTextArea(text, store);
                // A new translated field also gets the default on the underlying area, since the
                // wrapper was built before that text was set.
                if (this.createdElements.contains(store)) {
                    text.setText(valueAt);
                }
            } else {
                text.setText(valueAt);
            }
        } else if (component instanceof SyntaxTextPane) {

            SyntaxTextPane text = (SyntaxTextPane) component;

            // The FreeMarker editor uses the same defaulting and translation handling as the plain
            // text area.
            if (this.createdElements.contains(store)) {
                valueAt = StringHelper.getStringTrimOrNull(value);
                if (valueAt == null) {
                    valueAt = StringHelper.getStringTrimOrNull(element.getText());
                }
                store.setText(valueAt);
            }

            if (translate) {
                loadTranslationFirstTime(store, element.getAttributeValue("alias"));
                component = new LocalizedTextPane(text, store);
                if (this.createdElements.contains(store)) {
                    text.setText(valueAt);
                }
            } else {
                text.setText(valueAt);
            }
        }

        // A field that already has a verifier, for example from "verifier", is not given a second
        // one.
        if (required && component.getInputVerifier() == null) {
            // the inputverifier verifies and registers himself on component (as client property).
            new ConfigInputVerifier(component, required);
        }

        // ELEMENT is only set when a data element exists, and save and calcDependencies read it
        // from here.
        if (store != null) {
            component.putClientProperty(ConfigPanel.ELEMENT, store);
        }
        // no xhtml!, keep xml
        component.putClientProperty(ConfigPanel.CONFIG, element);
        // set name so that dependencies may depend on it
        component.setName(name);
        // Every returned component, wrapper or not, is tracked for save, dependencies, editability
        // and verification.
        this.components.add(component);
        Utils.setFont(component, this.font);

        return component;
    }

    /**
     * updates the translations.
     *
     * this method retrieves the current translations from the translation
     * web service and updates them in the current configuration.
     *
     * @return the count returned by the loaded translations.
     * @throws java.lang.Exception any exceptions thrown during transfert,
     * error is sent to caller and thrown.
     */
    public int updateTranslations() throws Exception {

        // Collects the per-alias counts from inside runClient and is read after multipleSend
        // returns.
        final AtomicInteger counter = new AtomicInteger();

        // Fetches all current translations for the localized fields of the sheet in one request
        // and merges them into their data elements. The work runs inside a RunnableClient passed
        // to clientXML.multipleSend.
        this.params.clientXML.multipleSend(this.translationWebService,
                new RunnableClient() {

                    @Override
                    public void runClient() throws Exception {

                        // Saves first so each localized component's data element holds its latest
                        // values before the merge.
                        ConfigPanel.this.save();

                        final Map<String, LocalizedTextComponent> map = new HashMap<String, LocalizedTextComponent>();
                        // Only localized text components whose data element has a namespaced
                        // translate="true" and a translate_alias take part.
                        for (JComponent component : ConfigPanel.this.components) {
                            if (!(component instanceof LocalizedTextComponent)) {
                                continue;
                            }
                            final Element element = (Element) component.getClientProperty(ELEMENT);
                            if (element == null) {
                                continue;
                            }

                            String translate = element.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE);
                            if (!"true".equals(translate)) {
                                continue;
                            }

                            translate = element.getAttributeValue("translate_alias", ATomsNamespaceHelper.NAMESPACE);
                            if (translate == null) {
                                continue;
                            }

                            // Keyed by alias, so when two fields share an alias only the last one
                            // is kept.
                            map.put(translate, (LocalizedTextComponent) component);
                        }

                        // With no localized fields there is no request, and the method returns 0.
                        if (map.isEmpty()) {
                            return;
                        }

                        // Aliases are joined with commas into one id parameter. Example: "a" and
                        // "b" become "a,b", URL-encoded as "a%2Cb", which is why
                        // loadTranslationFirstTime rejects aliases containing a comma.
                        final StringBuilder builder = new StringBuilder();
                        boolean first = true;
                        for (String alias : map.keySet()) {

                            if (first) {
                                first = false;
                            } else {
                                builder.append(',');
                            }

                            builder.append(alias);
                        }

                        // Uses a GET request with caching off and no request body.
                        final URLConnection connection = new URL(ConfigPanel.this.translationWebService
                                + "?command=get&id=" + URLEncoder.encode(builder.toString(), "UTF-8")).openConnection();

                        connection.setUseCaches(false);
                        connection.setDoInput(true);

                        connection.setDoOutput(false);

                        Element element;
                        InputStream input = connection.getInputStream();
                        try {
                            final SAXBuilder saxBuilder = new SAXBuilder();
                            // Both parsers in this class disable external general and parameter
                            // entities before parsing the response.
                            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            element = saxBuilder.build(input).getRootElement();
                        } finally {
                            input.close();
                        }

                        // data-translate -> data
                        final Map<String, Element> children = new HashMap<String, Element>(map.size());
                        // Response 'text' children are indexed by their namespaced
                        // translate_alias, so each can be matched to its field.
                        for (Element child : (List<Element>) element.getChildren("text")) {
                            children.put(child.getAttributeValue("translate_alias", ATomsNamespaceHelper.NAMESPACE), child);
                        }

                        // The configured locales limit which languages the merge takes from the
                        // response.
                        final HashSet source = new HashSet(Arrays.asList(ConfigPanel.this.params.getLocales()));
                        for (Map.Entry<String, LocalizedTextComponent> entry : map.entrySet()) {
                            final String alias = entry.getKey();
                            element = children.get(alias);
                            if (element == null) {
                                continue;
                            }

                            final Element store = (Element) entry.getValue().getClientProperty(ConfigPanel.ELEMENT);
                            // Aliases missing from the response are skipped. For the others the
                            // merge count is added and the component reloads from its updated
                            // data.
                            counter.addAndGet(LocalizedTextComponent.loadTranslation(store, element, alias, source, false));
                            entry.getValue().load();
                        }
                    }

                });
        return counter.get();
    }

    /**
     * load the first time the translation.
     *
     * @param element the store element.
     * @param alias the alias to load.
     */
    private void loadTranslationFirstTime(final Element element, final String alias) {

        // A null alias resets: the alias mark and every child's translate_modified mark are
        // removed, and nothing is fetched.
        if (alias == null) {
            // reset
            element.removeAttribute("translate_alias", ATomsNamespaceHelper.NAMESPACE);
            for (Element child : (List<Element>) element.getChildren(element.getName())) {
                child.removeAttribute("translate_modified", ATomsNamespaceHelper.NAMESPACE);
            }
            return;
        }

        // Rejects empty aliases, aliases with surrounding whitespace and aliases containing a
        // comma. This exception is thrown to the caller, unlike fetch errors.
        if (alias.length() == 0 || !alias.equals(alias.trim()) || alias.indexOf(',') >= 0) {
            throw new IllegalArgumentException("invalid alias " + alias);
        }

        // An alias already recorded on the element is not fetched again, which is what makes this
        // a first-time load.
        if (alias.equals(element.getAttributeValue("translate_alias", ATomsNamespaceHelper.NAMESPACE))) {
            return;
        }

        // mark as modified
        for (Element child : (List<Element>) element.getChildren(element.getName())) {
            // Child elements with the same name as the store element are marked as modified before
            // the fetch.
            child.setAttribute("translate_modified", "true", ATomsNamespaceHelper.NAMESPACE);
        }

        try {
            System.out.println("load translation " + alias);

            // Network and parse errors are printed and swallowed, so the field keeps its existing
            // content.
            this.params.clientXML.multipleSend(this.translationWebService,
                    new RunnableClient() {

                        @Override
                        public void runClient() throws Exception {

                            // The progress dialog title shows the service URL and the alias being
                            // loaded.
                            ConfigPanel.this.params.clientXML.setDialogTitle(ConfigPanel.this.translationWebService + " :" + alias);

                            final URLConnection connection = new URL(ConfigPanel.this.translationWebService
                                    + "?command=get&id=" + URLEncoder.encode(alias, "UTF-8")).openConnection();

                            connection.setUseCaches(false);
                            connection.setDoInput(true);

                            connection.setDoOutput(false);
                            Element child;
                            InputStream input = connection.getInputStream();
                            try {
                                final SAXBuilder saxBuilder = new SAXBuilder();
                                saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                child = saxBuilder.build(input).getRootElement().getChild("text");
                            } finally {
                                input.close();
                            }

                            // A response without a 'text' element is treated as an unknown alias.
                            if (child == null) {
                                throw new IllegalArgumentException("alias not found " + alias);
                            }

                            final HashSet source = new HashSet(Arrays.asList(ConfigPanel.this.params.getLocales()));
                            // Merges the response into the store element for the configured
                            // locales only.
                            LocalizedComponent.loadTranslation(element, child, alias, source, false);
                        }

                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static JTextComponentAuto.CompletionFilter.Type getType(final String type) {
        // Maps the "auto" attribute to a completion separator: "word" splits on letters/digits,
        // "white" on whitespace, and anything else, null included, gives NONE.
        if ("word".equals(type)) {
            return JTextComponentAuto.CompletionFilter.Type.LETTERS_OR_DIGITS;
        }
        if ("white".equals(type)) {
            return JTextComponentAuto.CompletionFilter.Type.WHITESPACE;
        }
        return JTextComponentAuto.CompletionFilter.Type.NONE;
    }

    /**
     * fill.
     *
     * adds the components described by config to the layout, their
     * values are stored under element.
     *
     * @param layout the layout to add to
     * @param element the data container
     * @param config the configuration element
     */
    private void fill(BaselineTableLayout layout, final Element element, final Element config) {

        // A node without a 'sheet' child gets a centred hint row instead of fields.
        if (config == null) {
            final JLabel label = new JLabel("< " + I18n.AToms.tr("Choisissez une option à gauche") + " >", JLabel.CENTER);
            label.setFont(this.font);
            layout.row().add(2, label, 0);
            return;
        }

        // Dispatches on the element name. Only 'sheet' and 'group' set k, the data container into
        // which the element's children are filled recursively at the end.
        final String type = config.getName();
        // The "level" attribute defaults to 0. Example: level="2" while the Advanced level (1) is
        // selected hides the element.
        boolean disabled = StringHelper.parseInt(config.getAttributeValue("level"), 0) > this.level;
        if (disabled) {
            // Hidden elements return early with their children, except checkboxes and radios with
            // visible="true", which are shown disabled.
            if ((type.equals("checkbox") || type.equals("radio"))
                    && "true".equals(config.getAttributeValue("visible"))) {
                // visible
            } else {
                // invisible
                return;
            }
        }

        Element k = null;
        final String label = StringHelper.getStringTrimOrNull(config.getAttributeValue("label"));
        BaselineTableLayout.Row row = null;

        // The labeled if lets the 'div' branch break out and skip both the tip icon and the
        // recursion.
        exit:
        if (type.equals("sheet")) {

            // A sheet adds no component of its own; its children fill into the same data
            // container.
            k = element;

        } else if (type.equals("group")) {

            // A group is a titled panel with its own three-column layout. All of its children are
            // placed inside that layout, because layout is replaced below.
            final JPanel panel = new JPanel();
            final BaselineTableLayout ilayout = new BaselineTableLayout(panel, 3);
            ilayout.setColumnAlign(0, 4);
            ilayout.setColumnAlign(1, 2);
            ilayout.setColumnAlign(2, 4);
            ilayout.setColumnRatio(1, 1.0F);

            final TitledBorder border = new TitledBorder(label);
            border.setTitleFont(this.font);
            panel.setBorder(border);

            row = layout.row().add(2, panel, 2);
            // the children are added inside the group
            layout = ilayout;
            // make storage for group elements
            final String name = config.getAttributeValue("name");
            // A named group gets a 'group' element as data container, and unnamed groups store
            // their fields in the enclosing container.
            if (name != null) {
                k = ConfigPanel.findOrAdd(element, "group", name, true);
            } else {
                // no name, we should never store components!
                k = element;
            }
            // Registered with the outer container, so a group with depends-on can be hidden by its
            // toggle.
            register(panel, element, config);

        } else if (type.equals("checkbox")) {

            final JCheckBox button = new JCheckBox(label);
            row = layout.row().add(2, register(button, element, config), 2);

            if (disabled) {
                // The "enabled" client property is what setEnabled(Component, boolean) reads.
                // FALSE keeps the box disabled whatever editability or dependencies say.
                button.putClientProperty("enabled", Boolean.FALSE);
                setEnabled(button, false);
            } else {
                button.putClientProperty("enabled", Boolean.TRUE);
            }

        } else if (type.equals("radio")) {

            String radioName = config.getAttributeValue("name");
            // Groups are keyed by the data container's identity hash plus the radio name. Each
            // multi tab row has its own container, so same-named radios in different tabs stay
            // independent.
            final String code = System.identityHashCode(element) + "-" + radioName;

            ButtonGroup group = this.buttongroups.get(code);
            if (group == null) {
                this.buttongroups.put(code, group = new ButtonGroup());
            }

            final JRadioButton button = new JRadioButton(label);
            row = layout.row().add(2, register(button, element, config), 2);
            // Grouping the returned component makes selection exclusive, while save relies on the
            // shared data element.
            group.add(button);

            if (disabled) {
                button.putClientProperty("enabled", Boolean.FALSE);
                setEnabled(button, false);
            }

        } else if (type.equals("separator")) {

            // A separator is its label followed by a line across the row.
            row = layout.row().add(2, new HorizontalBorderPanel(register(new JLabel(label), null, null), new JSeparator(), null), 2);

        } else if (type.equals("text")) {

            // "size" gives the column count; 0 lets the layout decide the width.
            final int size = StringHelper.parseInt(config.getAttributeValue("size"), 0);
            final JTextField text = new JTextField("", size);

            // auto
            String auto = StringHelper.getStringTrimOrNull(config.getAttributeValue("remote"));
            // A "remote" attribute adds remote completion; the "auto" attribute picks the
            // separator type through getType.
            if (auto != null) {
                new JTextComponentAuto(text, getAutoFilter(auto, getType(StringHelper.getStringTrimOrNull(config.getAttributeValue("auto")))));
            }

            // With a label, the label takes column 0 and the field column 1. Without one, the
            // field is added spanning two columns.
            row = layout.row();
            if (label != null) {
                row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                        .add(register(text, element, config));
            } else {
                row.add(2, register(text, element, config), 2);
            }

        } else if (type.equals("textarea")) {

            // "rows" defaults to 4 and negatives become 0. A 0 makes the row stretch vertically,
            // except for FreeMarker, which then uses 8 rows.
            int rows = Math.max(0, StringHelper.parseInt(config.getAttributeValue("rows"), 4));

            JComponent text;
            if ("freemarker".equals(config.getAttributeValue("type"))) {
                SyntaxTextPane spane = new SyntaxTextPane(FreeMarker.CONFIG);
                text = register(spane, element, config);
                // The bare pane is put in a scroll pane. A localized wrapper returned by register
                // is placed as is.
                if (text instanceof SyntaxTextPane) {
                    text = new JScrollPane(text);
                }
                if (rows == 0) {
                    rows = 8;
                }
                // spane.getParent() is whatever now contains the pane, the scroll pane's viewport
                // when it was wrapped here. Its height is rows × font size.
                spane.getParent().setPreferredSize(new Dimension(0, rows * font.getSize()));
            } else {
                final JTextArea area = new JTextArea("", rows, 24);

                // auto
                String auto = StringHelper.getStringTrimOrNull(config.getAttributeValue("remote"));
                if (auto != null) {
                    new JTextComponentAuto(area, getAutoFilter(auto, getType(StringHelper.getStringTrimOrNull(config.getAttributeValue("auto")))));
                }
                // Word wrapping is on unless wrap="no".
                if (!"no".equals(config.getAttributeValue("wrap"))) {
                    area.setWrapStyleWord(true);
                    area.setLineWrap(true);
                } else {
                    area.setLineWrap(false);
                }
                // Plain text areas use the monospaced font with tabs of two columns, plus
                // undo/redo and tab-to-indent support.
                area.setFont(this.code);
                area.setTabSize(2);
                area.putClientProperty("be.belvino.lockFont", "1");
                Utils.addUndoRedo(area);
                Utils.setTabToIndent(area);
                text = register(area, element, config);
                if (text instanceof JTextArea) {
                    text = new JScrollPane(text);
                }
            }

            // Row weight 1 lets a zero-row area take the spare height, and 0 keeps its preferred
            // height.
            row = layout.row(rows == 0 ? 1.0F : 0.0F);
            if (label != null) {
                row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                        .add(text);
            } else {
                row.add(2, text, 2);
            }

        } else if (type.equals("integer")) {

            // Missing bounds default to the full int range. The spinner starts at min until
            // register sets the real value. The step is at least 1.
            final int min = StringHelper.parseInt(config.getAttributeValue("min"), Integer.MIN_VALUE);
            final int max = StringHelper.parseInt(config.getAttributeValue("max"), Integer.MAX_VALUE);
            final int inc = Math.max(1, StringHelper.parseInt(config.getAttributeValue("step"), 1));
            final JIntegerSpinner spinner = new JIntegerSpinner(min, max, min, inc);

            row = layout.row();
            if (label != null) {
                row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                        .add(register(spinner, element, config));
            } else {
                row.add(2, register(spinner, element, config), 2);
            }

        } else if (type.equals("double")) {

            // Missing bounds default to ±Float.MAX_VALUE. The step defaults to 0.01 and is never
            // below 0.001.
            final double min = StringHelper.parseDouble(config.getAttributeValue("min"), -Float.MAX_VALUE);
            final double max = StringHelper.parseDouble(config.getAttributeValue("max"), Float.MAX_VALUE);
            final double inc = Math.max(.001D, StringHelper.parseDouble(config.getAttributeValue("step"), .01D));
            final JDoubleSpinner spinner = new JDoubleSpinner(min, max, min, inc);

            row = layout.row();
            if (label != null) {
                row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                        .add(register(spinner, element, config));
            } else {
                row.add(2, register(spinner, element, config), 2);
            }

        } else if (type.equals("combobox")) {

            row = layout.row();
            // The combobox starts empty; register fills its model from the config or remote items.
            final JComboBox combobox = new JComboBox();
            if (label != null) {
                row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                        .add(register(combobox, element, config));
            } else {
                row.add(2, register(combobox, element, config), 2);
            }

        } else if (type.equals("color")) {

            row = layout.row();
            // A color field is a plain button. register gives it its colour, and actionPerformed
            // opens the chooser.
            final JButton button = new JButton();
            if (label != null) {
                row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                        .add(register(button, element, config));
            } else {
                row.add(2, register(button, element, config), 2);
            }

        } else if (type.equals("document")) {

            row = layout.row();
            // A "document" field is a Link, configured in register from idc and type.
            final Link link = new Link();
            if (label != null) {
                row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                        .add(register(link, element, config));
            } else {
                row.add(2, register(link, element, config), 2);
            }

        } else if (type.equals("category")
                || type.equals("catxml")) {

            row = layout.row();
            // "category" and "catxml" produce the same CategoryLink field.
            final CategoryLink link = new CategoryLink();
            if (label != null) {
                row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                        .add(register(link, element, config));
            } else {
                row.add(2, register(link, element, config), 2);
            }

        } else if (type.equals("link")) {

            // cms web link, internal reference, vote etc.
            row = layout.row();
            // A "link" field is an AnyLink whose allowed kinds come from the "allows" attribute in
            // register.
            final AnyLink link = new AnyLink();
            if (label != null) {
                row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                        .add(register(link, element, config));
            } else {
                row.add(2, register(link, element, config), 2);
            }

        } else if (type.equals("mm")) {

            row = layout.row();
            final MM mm = new MM();
            // The media field is created with its field hidden before registration.
            mm.setFieldVisible(false);
            if (label != null) {
                row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                        .add(register(mm, element, config));
            } else {
                row.add(2, register(mm, element, config), 2);
            }

        } else if (type.equals("div")) {

            // simple html text
            // if div has a name, div is displayed iff name is a help topic.
            final Element copy = (Element) config.clone();
            // A named div is only shown when its name is one of the root's help topics. Otherwise
            // the labeled break skips the tip and the recursion.
            String name = config.getAttributeValue("name");
            if (name != null && !this.help.contains(name)) {
                break exit;
            }
            String mode;
            // Any type other than "window" shows the text inline. "window" shows a button that
            // opens the text in a separate dialog.
            if (!"window".equals(config.getAttributeValue("type"))) {
                final JEditorPane pane = getEditorPane(copy, this.font);
                final JScrollPane scroll = new JScrollPane(pane);
                row = layout.row().add(2, scroll);
            } else {

                // The dialog title falls back to a translated "more info" text, while the button
                // itself keeps the possibly null label.
                if (label == null) {
                    mode = I18n.AToms.tr("Plus d'infos");
                } else {
                    mode = label;
                }

                // in own window
                final JButton button = new JButton(label, ToolkitHelper.getIcon("images/16x16/information.png"));
                // Each click builds a new non-modal dialog from the saved copy, and closing it
                // disposes the dialog.
                button.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(final ActionEvent event) {

                        JDialog dialog = new JDialog(Utils.getFirstFrame(ConfigPanel.this), mode, false);
                        dialog.getContentPane().setLayout(new BorderLayout());
                        dialog.getContentPane().add(new JScrollPane(ConfigPanel.getEditorPane(copy, ConfigPanel.this.font)), BorderLayout.CENTER);
                        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        Utils.pack(dialog);
                        dialog.setVisible(true);
                    }

                });
                row = layout.row().add(2, button, 2);
            }

        } else if (type.equals("html")) {

            // simple html edit
            try {
                // Creation errors are printed and the field is left out of the sheet.
                final HtmlEditor html = new HtmlEditor();

                // limit the maximum height to 80% of the screen
                html.setMaximumHeight(Utils.getScreenBounds().height * 8 / 10);
                // One toolbar is created lazily, placed at the top of the whole panel and shared
                // by every HTML editor built afterwards.
                if (this.toolbar == null) {
                    add(this.toolbar = new Toolbar(this.params), BorderLayout.NORTH);
                }

                // register may return a LocalizedHTML wrapper. The toolbar and editability are set
                // on the editor itself either way.
                JComponent component = register(html, element, config);
                html.setToolbar(this.toolbar);
                html.setEditable(true);

                if (component instanceof HtmlEditor) {
                    component = new JScrollPane(component);
                }
                // Weight 0 keeps the editor at its preferred height, set from "rows" in register.
                row = layout.row(0f);
                if (label != null) {
                    row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                            .add(component);
                } else {
                    row.add(2, component, 2);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (type.equals("xsl") || type.equals("xml")) {

            // xml edit
            final XmlHighlighter highlighter = new XmlHighlighter();
            // The editor type is stored as a client property; save and register read it to apply
            // the stylesheet rules.
            final HighlightTextPane pane = new HighlightTextPane(highlighter);
            pane.putClientProperty("editor-type", type);

            // define doctype - set as default.
            if (type.equals("xsl")) {
                try {
                    // Only the xsl type gets a DTD for the stylesheet element. A failure only
                    // prints the error and leaves the editor without one.
                    highlighter.setDTD(XMLEditor.getDTDFor("stylesheet"));
                } catch (Exception doce) {
                    doce.printStackTrace();
                }
            }

            JComponent component = register(pane, element, config);
            if (component instanceof HighlightTextPane) {
                component = new JScrollPane(component);
            }
            // XML editors take spare vertical space.
            row = layout.row(1f);
            if (label != null) {
                row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                        .add(component);
            } else {
                row.add(2, component, 2);
            }

        } else if (type.equals("users")) {

            row = layout.row();
            // Four visible rows are set before registration loads the user list.
            final UsersPanel users = new UsersPanel(this.params);

            // fast visible rows setup
            users.setVisibleRows(4);

            if (label != null) {
                row.add(register(new JLabel(label + " : ", JLabel.RIGHT), null, null))
                        .add(register(users, element, config));
            } else {
                row.add(2, register(users, element, config), 2);
            }

        } else if (type.equals("multi")) {

            // must set multi in <data> as well!
            final String mname = config.getAttributeValue("name");
            // A multi needs a name because its rows live in a 'multi' data element looked up by
            // that name.
            if (mname == null) {
                throw new IllegalArgumentException("multi has no name");
            }

            // number tabs base on this name
            final String number = config.getAttributeValue("tab");

            // create element group if nonexisting
            Element e = ConfigPanel.findOrAdd(element, "multi", mname, false);
            // On first use the 'multi' element is created and receives copies of the config's
            // 'content' rows as default rows.
            if (e == null) {

                e = ConfigPanel.findOrAdd(element, "multi", mname, true);
                // copy the default rows
                Element content = config.getChild("content");
                // The 'content' child itself is also passed to fill for each row, where the
                // "content" type adds nothing.
                if (content != null) {
                    e.addContent(content.cloneContent());
                }
            }

            // Each data 'row' gets one tab. Each tab panel carries its row element under ROW, and
            // the config's children are filled into it.
            final JPanel panel = new JPanel(new BorderLayout());
            final JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT, JTabbedPane.SCROLL_TAB_LAYOUT);
            panel.add(tabs, BorderLayout.CENTER);
            // The tabbed pane carries the multi element and its config. That lets it take part in
            // save's stamp check, be named in depends-on and get a required verifier.
            tabs.putClientProperty(ConfigPanel.ELEMENT, e);
            // own config for dependencies
            tabs.putClientProperty(ConfigPanel.CONFIG, config);
            tabs.setName(mname);
            // Registered directly, not through register, because its data element was created
            // above.
            this.components.add(tabs);

            // Add, delete and move buttons appear only when the current level reaches the "modify"
            // attribute, default 0.
            if (this.level >= StringHelper.parseInt(config.getAttributeValue("modify"), 0)) {
                // modify
                final JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
                panel.add(southPanel, BorderLayout.SOUTH);

                final JButton bAdd = new JButton(I18n.AToms.tr("Ajouter"));
                final JButton bDel = new JButton(I18n.AToms.tr("Supprimer"));
                final JButton bUp = new JButton(I18n.AToms.tr("Monter"));
                final JButton bDown = new JButton(I18n.AToms.tr("Descendre"));
                southPanel.add(bAdd);
                southPanel.add(bDel);
                southPanel.add(bUp);
                southPanel.add(bDown);
                Utils.setFont(southPanel, this.font);

                // Selecting another tab updates the buttons and recomputes dependencies, because
                // calcDependencies prefers showing toggles and the showing tab has just changed.
                tabs.addChangeListener(new ChangeListener() {

                    @Override
                    public void stateChanged(final ChangeEvent event) {
                        // Delete needs a selection, up needs a tab before the selection, and down
                        // needs one after it.
                        int tab = tabs.getSelectedIndex();
                        int ncount = tabs.getTabCount();
                        bAdd.setEnabled(ConfigPanel.this.editable);
                        bDel.setEnabled(ConfigPanel.this.editable && tab >= 0);
                        bUp.setEnabled(ConfigPanel.this.editable && tab > 0);
                        bDown.setEnabled(ConfigPanel.this.editable && tab < ncount - 1);

                        // calculate dependencies
                        calcDependencies();
                        // Re-applies every dependency, since the nearest toggle may now be a
                        // different tab's.
                        itemStateChanged(null);
                    }

                });

                bAdd.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(final ActionEvent event) {

                        if (!ConfigPanel.this.editable) {
                            return;
                        }

                        // insert always after own selection
                        int tab = tabs.getSelectedIndex();
                        // The new tab is inserted after the selection, or appended when nothing is
                        // selected.
                        if (tab < 0) {
                            tab = tabs.getTabCount() - 1;
                        }

                        BaselineTableLayout ilayout = new BaselineTableLayout(new JPanel(), 3);
                        ilayout.setColumnAlign(0, 4);
                        ilayout.setColumnAlign(1, 2);
                        ilayout.setColumnAlign(2, 4);
                        ilayout.setColumnRatio(1, 1.0F);
                        JComponent icomponent = ilayout.getPanel();
                        // The tab gets an empty title at first; numberTabs sets the real one once
                        // its fields exist.
                        tabs.insertTab("", null, icomponent, null, tab + 1);

                        // A new row element is added to the multi data element and bound to the
                        // new tab through ROW, so register creates the row's data inside it.
                        Element irow = new Element("row");
                        icomponent.putClientProperty(ConfigPanel.ROW, irow);
                        // we have content element...
                        ((Element) tabs.getClientProperty(ConfigPanel.ELEMENT)).addContent(irow);

                        // Filling the row registers its components and adds them to components, so
                        // save picks them up.
                        for (Iterator<?> iter = config.getChildren().iterator(); iter.hasNext();) {
                            final Element celement = (Element) iter.next();
                            fill(ilayout, irow, celement);
                        }
                        // Titles are computed after the row has its data, so a "tab" field default
                        // can already show.
                        ConfigPanel.numberTabs(tabs, number);

                        // Selecting the new tab fires the change listener, and the explicit
                        // recalculation below covers the case where the selection did not change.
                        tabs.setSelectedIndex(tab + 1);
                        // calculate dependencies
                        calcDependencies();
                        itemStateChanged(null);
                    }

                });

                bDel.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(final ActionEvent event) {
                        if (!ConfigPanel.this.editable) {
                            return;
                        }
                        // Delete detaches the tab's row element, so save and the next fill no
                        // longer see it.
                        final int sel = tabs.getSelectedIndex();
                        if (sel < 0) {
                            return;
                        }

                        // The row element comes from the tab panel's ROW property, set when the
                        // tab was built.
                        final Element row = (Element) ((JComponent) tabs.getComponentAt(sel)).getClientProperty(ConfigPanel.ROW);
                        if (row != null) {
                            row.detach();
                        }
                        // Every descendant is dropped from components, so neither save nor the
                        // dependency code touches the removed widgets.
                        ConfigPanel.this.components.removeAll(Utils.getAllComponentDescendant((JComponent) tabs.getComponentAt(sel)));
                        tabs.removeTabAt(sel);
                        ConfigPanel.numberTabs(tabs, number);
                        // calculate dependencies
                        calcDependencies();
                        itemStateChanged(null);
                    }

                });

                bUp.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(final ActionEvent event) {
                        if (!ConfigPanel.this.editable) {
                            return;
                        }
                        final int sel = tabs.getSelectedIndex();
                        // Moving up swaps the selection with the previous tab; moving down swaps
                        // it with the next. The selection follows the moved tab.
                        if (sel > 0) {
                            ConfigPanel.swapTabs(tabs, sel - 1, number);
                            tabs.setSelectedIndex(sel - 1);
                        }
                    }

                });

                bDown.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(final ActionEvent event) {
                        if (!ConfigPanel.this.editable) {
                            return;
                        }
                        final int sel = tabs.getSelectedIndex();
                        // Down is only possible while a tab exists after the selection.
                        if (sel + 1 < tabs.getTabCount()) {
                            ConfigPanel.swapTabs(tabs, sel, number);
                            tabs.setSelectedIndex(sel + 1);
                        }
                    }

                });
            }

            // The multi block takes spare vertical space.
            row = layout.row(1f);
            row.add(2, panel, 2);

            if (label != null) {
                final TitledBorder border1 = new TitledBorder(label);
                border1.setTitleFont(this.font);
                panel.setBorder(border1);
            }

            // Existing rows are rebuilt in data order, with one tab and one inner layout per row
            // element.
            for (Element e1 : (List<Element>) e.getChildren("row")) {
                BaselineTableLayout ilayout = new BaselineTableLayout(new JPanel(), 3);
                ilayout.setColumnAlign(0, 4);
                ilayout.setColumnAlign(1, 2);
                ilayout.setColumnAlign(2, 4);
                ilayout.setColumnRatio(1, 1.0F);
                JComponent icomponent = ilayout.getPanel();
                icomponent.putClientProperty(ConfigPanel.ROW, e1);
                tabs.addTab("", icomponent);
                // Every config child, 'content' included, is filled against the row element as
                // container.
                for (Element celement : (List<Element>) config.getChildren()) {
                    fill(ilayout, e1, celement);
                }
            }

            // Titles are set once all rows have their fields.
            ConfigPanel.numberTabs(tabs, number);

            // A required multi gets a verifier on the tabbed pane itself.
            boolean required = "true".equals(config.getAttributeValue("required"));
            if (required && tabs.getInputVerifier() == null) {
                //the inputverifier verifies and registers himself on component (as client property).
                new ConfigInputVerifier(tabs, required);
            }

            Utils.setFont(tabs, this.font);
            Dimension dimension = tabs.getPreferredSize();
            // Keeps the tab area at least 80 pixels high, even with no rows.
            if (dimension.height < 80) {
                dimension.height = 80;
                tabs.setPreferredSize(dimension);
            }

        } else if (type.equals("content")) {
            // hidden
        } else {
            // "content" adds nothing here and is used only when the rows are created; any other
            // unknown name is printed and skipped.
            System.out.println("unknown type " + type);
        }

        // A "tip" adds an information icon at the end of any row this element created; clicking it
        // shows the tip in a message dialog.
        if (row != null) {
            final String itip = StringHelper.getStringTrimOrNull(config.getAttributeValue("tip"));
            if (itip != null) {
                final JLabel bh = new JLabel(ToolkitHelper.getIcon("images/16x16/information.png"));
                row.add(bh);
                bh.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseClicked(final MouseEvent event) {
                        JOptionPane.showMessageDialog(bh, itip);
                    }

                });
            }
        }

        // Only sheets and groups recurse here. Multi rows are filled separately per tab, and other
        // field types do not fill their children.
        if (k != null) {
            for (Iterator<?> iter = config.getChildren().iterator(); iter.hasNext();) {
                final Element elem = (Element) iter.next();
                fill(layout, k, elem);
            }
        }
    }

    /**
     * create a read-only editor pane.
     *
     * @param element
     * @param font
     * @return a read-only html pane.
     */
    private static JEditorPane getEditorPane(final Element element, final Font font) {
        // The clone is renamed to a font element with the panel's font face and size "-1", so the
        // HTML renders close to the form's font. The original element's attributes are kept on it.
        final Element celement = (Element) element.clone();
        celement.setName("font").setAttribute("face", font.getFontName()).setAttribute("size", "-1");

        // avoid extra spacing!
        final Format format = Format.getRawFormat();
        // Raw format adds no indentation whitespace, and empty elements are written with start and
        // end tags.
        format.setExpandEmptyElements(true);
        final String xml = new XMLOutputter(format).outputString(celement);
        final JEditorPane pane = new JEditorPane("text/html", xml);

        // apply the font to the body
        final HTMLDocument doc = (HTMLDocument) pane.getDocument();
        // The body rule makes the font family and point size match the panel's font.
        doc.getStyleSheet().addRule("body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }");
        pane.addHyperlinkListener(new HyperlinkListener() {

            @Override
            public void hyperlinkUpdate(final HyperlinkEvent event) {
                // Only activated links are opened; hover events are ignored.
                if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    ToolkitHelper.showDocument(event.getURL());
                }
            }

        });

        // The pane is not opaque, so the surrounding background shows through, and it is
        // read-only.
        pane.setOpaque(false);
        pane.setEditable(false);

        return pane;
    }

    /**
     * @param param
     * @param type
     */
    private JTextComponentAuto.CompletionFilter getAutoFilter(final String param, final JTextComponentAuto.CompletionFilter.Type type) {

        // Completion asks the remote provider for param and the current key. It starts with no
        // minimum length after a 500 ms delay and shows up to 12 rows.
        return new JTextComponentAuto.CompletionFilter() {

            @Override
            public int getMinChars() {
                return 0;
            }

            @Override
            public int getDelay() {
                return 500;
            }

            @Override
            public java.util.Iterator<String> filter(String key) {
                try {
                    // Provider failures are rethrown unchecked, since the filter method cannot
                    // declare a checked exception.
                    return ConfigPanel.this.remoteProvider.completion(param, key).iterator();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            }

            @Override
            public int getVisibleRowCount() {
                return 12;
            }

            @Override
            public JTextComponentAuto.CompletionFilter.Type getSeparator() {
                return type;
            }

        };
    }

    /**
     * swap tab [i-i+1].
     *
     * @param tabs my own jtabbedpane
     * @param i first swap location
     * @param number
     */
    private static void swapTabs(final JTabbedPane tabs, final int i, final String number) {

        // must get columns
        final Element crow = (Element) ((JComponent) tabs.getComponentAt(i)).getClientProperty(ConfigPanel.ROW);
        // Each tab panel carries its row element under ROW, and these two rows are exchanged both
        // in the data and in the tab order.
        final Element nrow = (Element) ((JComponent) tabs.getComponentAt(i + 1)).getClientProperty(ConfigPanel.ROW);

        final Element content = crow.getParentElement();
        // Nothing is swapped unless both rows share a parent and the first row comes earlier in
        // that parent's content.
        if (nrow.getParentElement() != content) {
            return;
        }

        final int im = content.getContent().indexOf(crow);
        final int mi = content.getContent().indexOf(nrow);
        // The positions are indexes in the full content list, text nodes included.
        if (im < 0 || mi <= im) {
            return;
        }

        // Detaching both and inserting the later row at the earlier index restores the count
        // before the later index. Example: [r0, ws, r1] becomes [ws], then [r1, ws], then [r1, ws,
        // r0].
        crow.detach();
        nrow.detach();
        content.addContent(im, nrow);
        content.addContent(mi, crow);
        // The tabs are swapped after the data, then renumbered, because a title may come from each
        // row's data.
        Utils.swapTabs(tabs, i, i + 1);
        ConfigPanel.numberTabs(tabs, number);
    }

    /**
     *
     * @param tabs
     * @param number optional data-name to use
     */
    private static void numberTabs(final JTabbedPane tabs, final String number) {
        // A tab's title is the trimmed text of its row's data element named by "number", else its
        // 1-based position. Example: number "title" with text "Intro" shows "Intro", and a third
        // tab without it shows "3".
        int count = tabs.getTabCount();
        for (int i = 0; i < count; ++i) {
            // get value tab i and display
            String text = null;
            // A found element with empty text yields an empty title, since only a missing element
            // falls back to the position.
            if (number != null) {
                final Element child = JDomHelper.getChildWithAttribute((Element) ((JComponent) tabs.getComponentAt(i)).getClientProperty(ConfigPanel.ROW), "data", "name", number);
                if (child != null) {
                    text = child.getTextTrim();
                }
            }
            if (text == null) {
                text = String.valueOf(i + 1);
            }
            tabs.setTitleAt(i, text);
        }
    }

    /**
     * @param event
     */
    public void actionPerformed(final ActionEvent event) {

        // Two sources reach here: colour buttons, registered in register, and the verifier timer.
        if (event.getSource() instanceof JButton) {

            final JButton button = (JButton) event.getSource();
            final Element group = (Element) button.getClientProperty(ConfigPanel.CONFIG);
            if (group == null) {
                return;
            }
            // Only buttons whose config element is named "color" open the chooser. Other buttons
            // with a config return.
            if (group.getName().equals("color")) {
                final Color c = JColorChooser.showDialog(button, null, button.getBackground());
                // Cancelling the chooser asks whether to clear the colour. Only a YES clears it,
                // and anything else keeps the current colour.
                if (c != null) {
                    setColor(button, c);
                } else if (JOptionPane.showConfirmDialog(button, I18n.AToms.tr("Aucune couleur ?")) == JOptionPane.YES_OPTION) {
                    setColor(button, null);
                }
                return;
            }

        } else if (event.getSource() == this.verifier) {
            // Hiding the panel stops the timer, which addNotify starts again on the next display.
            if (!isShowing()) {
                this.verifier.stop();
            } else {
                // Only showing components are re-verified, so fields in hidden tabs or groups are
                // not checked.
                for (JComponent component : this.components) {
                    // hidden & valid is ignored
                    if (component.isShowing() && component.getInputVerifier() != null) {
                        component.getInputVerifier().verify(component);
                    }
                }
            }
        }
    }

    /**
     * Applies one toggle's state to its dependants. enabled is the toggle's selection state, and
     * null means the toggle has no dependants.
     */
    private void setEnabled(final Map<JComponent, Boolean> cdepends, final boolean enabled) {
        if (cdepends == null) {
            return;
        }
        for (Map.Entry<JComponent, Boolean> entry : cdepends.entrySet()) {
            final JComponent component = entry.getKey();
            final boolean selected = entry.getValue().booleanValue();
            final Element xml = (Element) component.getClientProperty(ConfigPanel.CONFIG);
            if (xml == null) {
                continue;
            }
            // depends-selected="false" inverts the effect. Example: with the toggle selected, such
            // a dependant gets visible false.
            boolean visible = (selected) ? enabled : !enabled;
            // Groups are hidden instead of only disabled. Other dependants stay visible and just
            // change their enabled state.
            if (xml.getName().equals("group")) {
                component.setVisible(visible);
            }
            // While the panel is not editable, nothing is re-enabled; only group visibility
            // follows the toggle.
            if (this.editable) {
                setEnabled(component, visible);
                for (Component desc : Utils.getAllComponentDescendant(component)) {
                    // Registered descendants follow their container, except those that are
                    // dependants themselves; their own toggle decides for them.
                    if (this.components.contains(desc) && !this.dependants.contains(desc)) {
                        setEnabled(desc, visible);
                    }
                }
            }
        }
    }

    /**
     * enable/disable respecting "enabled" client property.
     *
     * @param component
     * @param enabled
     */
    private void setEnabled(final Component component, boolean enabled) {

        // not editable - so disabled.
        if (component instanceof JComponent && Boolean.FALSE.equals(((JComponent) component).getClientProperty("enabled"))) {
            // A FALSE "enabled" property, set by fill for level-disabled checkboxes and radios,
            // overrides any request to enable.
            enabled = false;
        }
        component.setEnabled(enabled);
    }

    /**
     * used to check toggle request.
     *
     * @param event
     */
    public void itemStateChanged(final ItemEvent event) {

        // Quick exit when no component depends on a toggle.
        if (this.depends.isEmpty()) {
            // no components depend.
            return;
        }

        //.. item state changed
        if (event != null) {
            // A toggle event updates that toggle's dependants from its new state. A null event
            // re-applies every toggle after a rebuild.
            if (event.getSource() instanceof JToggleButton) {
                final JToggleButton button = (JToggleButton) event.getSource();
                setEnabled(this.depends.get(button), (event.getStateChange() == ItemEvent.SELECTED));
            }
        } else {
            //.. all toggle buttons
            for (JToggleButton button : this.depends.keySet()) {
                // Uses each toggle's current selection, so it is correct after any sequence of
                // rebuilds.
                setEnabled(this.depends.get(button), button.isSelected());
            }
        }
    }

    /**
     * @return the current selected level.
     *
     */
    private int getLevel() {
        // The level is the index of the highest selected level button, 0 if none is selected, and
        // 0 with no buttons. It is also stored in the static lastLevel, so the next panel opens
        // at the same level.
        this.level = Math.max(0, this.levels.size() - 1);
        // Example: three buttons with only "Avancé" selected: the scan starts at 2, finds it
        // unselected and stops at 1.
        while (this.level > 0 && !this.levels.get(this.level).isSelected()) {
            --this.level;
        }
        ConfigPanel.lastLevel = this.level;
        return this.level;
    }

    /**
     * filter.
     *
     */
    public void filter() {
        // The sheet is rebuilt below, so its values are saved into config first.
        save();

        // remember selection-path and rebuild
        final TreePath path = this.tree.getSelectionPath();
        // The placeholder and an empty field both mean no filter. Any other text is compared
        // lowercased and without accents, as Node.contains expects.
        String filter = this.tfFilter.getText();
        if (filter.length() == 0 || filter.equals(I18n.AToms.tr(ConfigPanel.DEFAULT_TEXT))) {
            filter = "";
        } else {
            filter = StringHelper.toLowerCaseNoAccent(filter).trim();
        }
        final HashSet<Node> nodes = new HashSet<Node>();

        // getLevel also updates the remembered level shared with later panels.
        this.root.filter(filter, nodes, getLevel());
        // Only nodes whose visible children changed are announced. Exceptions from these
        // notifications are ignored.
        for (Iterator<Node> iter = nodes.iterator(); iter.hasNext();) {
            try {
                this.model.nodeStructureChanged((TreeNode) iter.next());
            } catch (Exception ex) {
                // ignored
            }
        }
        // The root is announced too whenever anything changed, so the tree reloads from the top.
        if (!nodes.isEmpty()) {
            this.model.nodeStructureChanged(this.root);
        }
        // Expands every visible node, so filter matches are not hidden in collapsed branches.
        this.root.expand(this.tree, null);
        // selection ok?
        TreePath npath = rebuild(path);
        // With a filter, a lost selection, or one that shrank to the root because its node was
        // filtered out, is replaced by the first visible path down to a leaf.
        if (filter.length() > 0 && (npath == null || npath.getPathCount() == 1)) {
            npath = this.root.getFirstPath(null);
        }
        // The sheet is rebuilt explicitly, because setSelectionPath only notifies listeners when
        // the selection actually changes.
        if (npath != null) {
            this.tree.setSelectionPath(npath);
            valueChanged((Node) npath.getLastPathComponent());
        } else {
            // no event is send on filter changed!
            valueChanged(this.root);
        }
    }

    /**
     * must ensure that old selection is still visible.
     *
     * @param path
     * @return still-valid path
     */
    private TreePath rebuild(final TreePath path) {
        // Rebuilds the previous selection as a path through the current visible children. The
        // result is null when the selection is gone, or the root alone when its node was filtered
        // out.
        if (path == null) {
            return null;
        }
        // getPathToRoot follows Node.getParent, which is null for a filtered-out node, so a hidden
        // node's path collapses to that node alone and the loop below adds nothing.
        final TreeNode[] nodes = this.model.getPathToRoot((Node) path.getLastPathComponent());
        if (nodes == null || nodes.length == 0) {
            return null;
        }
        // The new path starts at the root, and each old node is added only while it is still a
        // visible child of the node before it.
        TreePath npath = new TreePath(this.root);
        for (int i = 1; i < nodes.length; ++i) {
            // like selection, confirm that parent still contains node
            if (((Node) npath.getPathComponent(i - 1)).getIndex(nodes[i]) < 0) {
                // A node no longer among its parent's visible children ends the rebuild with null.
                return null;
            } else {
                npath = npath.pathByAddingChild(nodes[i]);
            }
        }
        return npath;
    }

    /**
     * tree node of a 'category' element, shows only the filtered children.
     */
    private static final class Node implements TreeNode {

        /**
         * parent is fixed when the node is built, while Node.getParent reports it only while this
         * node is visible.
         */
        private final Node parent;
        private final Element element;
        /**
         * nodes holds every child category. filtered holds the subset visible after the last
         * filter pass, and it is all that JTree sees.
         */
        private final ArrayList<Node> nodes = new ArrayList<Node>();
        private final Vector<Node> filtered = new Vector<Node>();
        /**
         * The effective level: the larger of the parent's level and the node's own "level"
         * attribute.
         */
        private final int level;
        private boolean visible;

        /**
         * Starts with an unfiltered pass at level 0, so the node is usable before the first filter
         * call.
         */
        Node(final Document document) {
            this(null, document.getRootElement());
            filter("", null, 0);
        }

        Node(final Node parent, final Element element) {
            this.parent = parent;
            this.element = element;
            if (parent == null) {
                this.level = 0;
            } else {
                // Children inherit the stricter level. Example: a level-1 parent and a child with
                // level="0" give the child level 1.
                this.level = Math.max(parent.level, StringHelper.parseInt(element.getAttributeValue("level"), 0));
            }
            // Only 'category' children become tree nodes; the 'sheet' and its fields stay in the
            // element.
            for (Element child : (List<Element>) element.getChildren("category")) {
                this.nodes.add(new Node(this, child));
            }
        }

        /**
         * A plain substring test on the lowercased, accent-free text, so the filter must already
         * be normalised that way.
         */
        private boolean contains(final String text, final String filter) {
            if (text == null) {
                return false;
            }
            return StringHelper.toLowerCaseNoAccent(text).indexOf(filter) >= 0;
        }

        /**
         * Matches on a "label" anywhere in the subtree. A div matches on its full text instead of
         * its children.
         */
        private boolean contains(final Element element, final String filter) {
            if (element == null) {
                return false;
            }
            if (contains(element.getAttributeValue("label"), filter)) {
                return true;
            }
            if (element.getName().equals("div")) {
                return contains(JDomHelper.getAllTexts(element), filter);
            }
            for (Element child : (List<Element>) element.getChildren()) {
                if (contains(child, filter)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @param filter the lowercase filter, empty for all
         * @param changed collects the nodes whose children changed, maybe null
         * @param maxLevel the highest visible level
         * @return true if visible
         */
        boolean filter(final String filter, final Set<Node> changed, final int maxLevel) {
            // The previous child count and visibility are kept for change detection. A node above
            // maxLevel is hidden with its whole subtree, and its children are not visited.
            final int size = this.filtered.size();
            final boolean wasVisible = this.visible;
            this.filtered.clear();
            this.visible = false;
            if (this.level <= maxLevel) {
                // An empty filter shows every node within the level, and the root is always
                // visible.
                if (filter.length() == 0 || this.parent == null) {
                    this.visible = true;
                }
                // Children are filtered first; any visible child makes this node visible and is
                // listed.
                for (Node node : this.nodes) {
                    if (node.filter(filter, changed, maxLevel)) {
                        this.visible = true;
                        this.filtered.add(node);
                    }
                }
                // With no visible child, the node shows only if its label or its sheet content
                // matches the filter.
                if (!this.visible) {
                    if (contains(this.element.getAttributeValue("label"), filter)) {
                        this.visible = true;
                    } else if (contains(this.element.getChild("sheet"), filter)) {
                        this.visible = true;
                    }
                }
            }
            // A node is reported when it becomes visible or its number of visible children
            // changes, so the model can refresh it.
            if (changed != null && (this.visible && wasVisible != this.visible || size != this.filtered.size())) {
                changed.add(this);
            }
            return this.visible;
        }

        @Override
        public String toString() {
            // JTree shows the "label" attribute as the node text.
            return this.element.getAttributeValue("label");
        }

        /**
         * Expands this node and, recursively, every visible descendant.
         */
        void expand(final JTree tree, final TreePath path) {
            final TreePath npath;
            if (path == null) {
                npath = new TreePath(this);
            } else {
                npath = path.pathByAddingChild(this);
            }
            tree.expandPath(npath);
            for (Node node : this.filtered) {
                node.expand(tree, npath);
            }
        }

        /**
         * Follows the first visible child at each level down to a leaf. Example: root → Display →
         * Colours if Colours has no visible children.
         */
        TreePath getFirstPath(final TreePath path) {
            final TreePath npath;
            if (path == null) {
                npath = new TreePath(this);
            } else {
                npath = path.pathByAddingChild(this);
            }
            // A node with no visible children ends the path.
            if (this.filtered.isEmpty()) {
                return npath;
            }
            return this.filtered.get(0).getFirstPath(npath);
        }

        @Override
        public Enumeration<Node> children() {
            // All TreeNode methods read the filtered list, so hidden categories vanish from the
            // tree without being rebuilt.
            return this.filtered.elements();
        }

        @Override
        public boolean getAllowsChildren() {
            return true;
        }

        @Override
        public TreeNode getChildAt(final int index) {
            return this.filtered.get(index);
        }

        @Override
        public int getChildCount() {
            return this.filtered.size();
        }

        @Override
        public int getIndex(final TreeNode node) {
            return this.filtered.indexOf(node);
        }

        @Override
        public TreeNode getParent() {
            // A node missing from its parent's visible children reports no parent, which makes
            // rebuild detect lost selections.
            if (this.parent == null) {
                return null;
            }
            // a filtered-out node has no parent
            if (this.parent.getIndex(this) < 0) {
                return null;
            }
            return this.parent;
        }

        @Override
        public boolean isLeaf() {
            // A leaf is a node with no visible children, even if it has hidden ones.
            return this.filtered.isEmpty();
        }
    }

    private static final class HorizontalBorderPanel extends JPanel {

        /**
         * Defaults to fill mode 2, as used for sheet headings and separators.
         */
        HorizontalBorderPanel(final JComponent left, final JComponent component, final JComponent right) {
            this(left, component, right, 2);
        }

        /**
         * One row of three columns: the outer two keep their preferred widths (ratio 0) and the
         * middle one takes the rest (ratio 1).
         */
        HorizontalBorderPanel(final JComponent left, final JComponent component, final JComponent right, final int fill) {
            final BaselineTableLayout layout = new BaselineTableLayout(this, 3, fill);
            layout.setColumnRatio(0, 0f);
            layout.setColumnRatio(1, 1f);
            layout.setColumnRatio(2, 0f);
            // Either side may be null, as with separators that have only a left label.
            layout.row().add(left, 4)
                    .add(component, 0)
                    .add(right, 2);
        }

    }

    /**
     * The editable property is propagated to any components.
     * JTextComponent are in editable mode,leaving them enabled. otherwise
     * any components are disabled.
     *
     * @param editable
     *
     */
    public void setEditable(boolean editable) {
        // Also read later by dependency enabling and the multi buttons, so it affects components
        // built afterwards.
        this.editable = editable;
        // Iterates over a copy, because components is synchronised and also walked from the
        // translation thread.
        for (JComponent component : new ArrayList<JComponent>(this.components)) {
            // Text components become read-only but stay enabled, so their text can still be
            // selected.
            if (component instanceof JTextComponent) {
                ((JTextComponent) component).setEditable(editable);
            } else if (!(component instanceof JTabbedPane)) {
                // Tabbed panes are left alone so read-only users can still switch tabs. Other
                // components are enabled or disabled, subject to the "enabled" property.
                setEnabled(component, editable);
            }
        }
    }

}
