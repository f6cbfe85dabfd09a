/*
 * Builds and runs a modal dialog that edits one category: its name and URL name, hidden and locked
 * flags, alias, sort mode, allowed contents, tags, colour, name translations and per-locale
 * descriptions. init copies the category's state and metas into the widgets and into the shared
 * metas map. DescriptionPanel, DialogMetas and DialogClassement all edit that same map. On OK,
 * actionPerformed packs the state bits, tags, colour and encoded metas into one setCategoryState
 * call, then renames the category, then resets the classifier if CLASSIFICATION changed. Each
 * successful server change sets the changed flag, which edit returns once the dialog has closed.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.classifier.InterfaceClassifier;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.StateConstants;
import be.belvino.ui.player.MM;
import be.belvino.users.RightConstants;
import be.belvino.util.Helper;
import be.belvino.util.JDomHelper;
import be.belvino.util.MetaHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.MapTableModel;
import be.belvino.util.swing.TitledComponentPanel;
import be.belvino.util.swing.color.HtmlColorChooser;
import be.belvino.util.swing.verifier.MaxLengthInputVerifier;
import be.belvino.util.swing.verifier.TagListInputVerifier;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.Toolbar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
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
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.JTextComponent;

import org.jdom.Element;

/**
 * The dialog is its own listener for its buttons, check boxes, name document and URL-name focus.
 * Because init calls setVisible(true) on a modal dialog, the constructors return only after the
 * dialog is disposed, so edit can read changed straight away.
 */
final class DialogEditCategory
        extends JDialog
        implements ActionListener,
                   ItemListener,
                   DocumentListener,
                   FocusListener {

    private Params params;
    private Category category;

    /**
     * Working copy of the category's metas, kept in a TreeMap so the keys are sorted. The
     * description panel, the metas and classification sub-dialogs and the OK handler all write
     * into it, and OK sends it back encoded as a single string.
     */
    private Map<String, String> metas;

    /**
     * Category id, checked to be above zero in init; every server call made by this dialog and its
     * inner classes is keyed by it.
     */
    private int idc;
    /**
     * CLASSIFICATION meta as it was when the dialog opened, or null when it was absent or blank.
     * OK compares it with the edited value to decide on a classifier reset, and DialogClassement
     * uses it to show keywords and enable its reset button.
     */
    private String classification;
    // widgets
    private JTextField tfName;

    /**
     * URL name field, created only when the name is not taken from folder metas. It is editable
     * only in manual mode.
     */
    private JTextField tfSimple;

    /**
     * Tag list field, created for admins only. When it is null, OK keeps the category's current
     * tags.
     */
    private JTextField tfTags;
    /**
     * Alias field for admins. It is set to null explicitly for other users, and OK then leaves the
     * alias alone.
     */
    private JTextField tfAlias;
    private JButton bOk;
    private JButton bCancel;
    private JButton bColor;
    private JButton bDelete;
    private JButton bFreeze;
    private JButton bUnfreeze;
    private JButton bMetas;
    private JButton bClass;

    /**
     * Created only for admins. When it is null, OK copies the existing HIDDEN bit into the new
     * state.
     */
    private JCheckBox bHideC;
    private JCheckBox bLockC;

    private JRadioButton rbSortByName;
    private JRadioButton rbSortByPos;
    private JRadioButton rbSortInherit;

    /**
     * When selected, the four allow boxes are disabled and OK sets none of the DEFINE_ALLOW or
     * ALLOW_* bits.
     */
    private JCheckBox cbAllowHerit;
    private JCheckBox cbAllowDoc;
    private JCheckBox cbAllowLink;
    private JCheckBox cbAllowCat;
    private JCheckBox cbAllowFolder;
    /**
     * Manual URL-name switch, created only alongside tfSimple. Its null state also tells OK to
     * skip the URL-name metas and the rename.
     */
    private JCheckBox cbManual;

    // statut
    private boolean changed;
    /**
     * Toggle that shows or hides the translation table. It exists only when model is not null.
     */
    private JToggleButton cbTranslate;
    private JTable table;

    /**
     * Scroll pane around the translation table. Its visibility is passed to model.save on OK to
     * say whether translations are kept.
     */
    private JComponent inner;

    /**
     * Translation model for the name. It stays null unless the translator is available and the
     * rights and readability checks in init pass.
     */
    private CategoryTranslationTableModel model;
    private TitledComponentPanel translatePanel;
    private DescriptionPanel dPanel;

    /**
     * Set when the folder's document type has a metas key starting with XPATH_NAME: or
     * XPATH_NAME_ALL; the name field is then read-only.
     */
    private boolean nameFromFolderMeta;
    /**
     * Re-entrancy guard for itemStateChanged. The setSelected calls made inside that method fire
     * item events again, and those events return early while this is set.
     */
    private volatile boolean lock;

    /**
     * Opens the dialog over the module's owner window and returns whether anything was changed on
     * the server. When the owner is neither a Frame nor a Dialog, no dialog is shown and false is
     * returned.
     */
    static boolean edit(ModuleXML mxml,
                      Category category) throws Exception {

        if (mxml.main.owner instanceof Frame)
            return (new DialogEditCategory((Frame) mxml.main.owner, mxml.params, category).changed);
        if (mxml.main.owner instanceof Dialog)
            return (new DialogEditCategory((Dialog) mxml.main.owner, mxml.params, category).changed);
        else
            return (false);
    }

    /**
     * Modal variant for a Frame owner; all the work is in init.
     */
    private DialogEditCategory(Frame owner,
                       Params params,
                       Category category) throws Exception {

        super (owner, true);
        init(params, category);
    }

    /**
     * Modal variant for a Dialog owner; all the work is in init.
     */
    private DialogEditCategory(Dialog owner,
                       Params params,
                       Category category) throws Exception {

        super (owner, true);
        init(params, category);
    }

    /**
     * Checks its preconditions, builds the General tab, the optional Description tab and the
     * button row, wires the listeners, and then shows the dialog. The call blocks until the dialog
     * is closed.
     */
    private void init(Params params,
                      Category category) throws Exception {

        this.idc = category.getID();

        // A category id of zero or below is rejected before any widget is built.
        if (idc<=0)
            throw new IllegalArgumentException("invalid idc "+idc);

        // Without the MANAGE right on this category an IOException carrying "#RIGHT" is thrown, so
        // the dialog never appears.
        if (!params.clientXML.hasRightOnCategory(idc, RightConstants.MANAGE))
            throw new IOException("#RIGHT");

        setTitle (I18n.AToms.tr("Editer une catégorie")+" : "+category.getInfos());
        setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);

        this.params = params;
        this.category = category;
        getContentPane().setLayout(new BorderLayout());

        {

            JTabbedPane pane = new JTabbedPane();
            getContentPane().add(pane, BorderLayout.CENTER);



            {

                // This local panel shadows the inner field. In the grid, c places labels in column
                // 0 and c2 places values in column 1. Each add increments the matching gridy, so
                // every label stays on the same row as its value.
                JPanel inner = new JPanel(new GridBagLayout());

                GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
                        new Insets(0,0,0,0), 0, 0);

                GridBagConstraints c2 = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                        new Insets(0,0,0,0), 0, 0);

                pane.addTab(I18n.AToms.tr("Général"), inner);

                {

                    inner.add(new JLabel(I18n.AToms.tr("Nom de la catégorie")+" : "), c);
                    c.gridy++;

                    // Only categories with a folder id are checked. The name is treated as derived
                    // when any metas key of the folder's document type starts with XPATH_NAME: or
                    // XPATH_NAME_ALL, and the loop stops at the first match.
                    if (category.getFolder() > 0) {

                        String doctype = params.clientXML.getDocumentType(category.getFolder());
                        Map map = params.clientXML.getDocumentTypeMetas(doctype);

                        for (Iterator it = map.keySet().iterator(); it.hasNext();) {

                            String key = (String) it.next();

                            if (key.startsWith("XPATH_NAME")) {

                                if (key.startsWith("XPATH_NAME:") || key.startsWith("XPATH_NAME_ALL")) {

                                    nameFromFolderMeta = true;
                                    break;
                                }
                            }
                        }
                    }

                    tfName = new JTextField(category.toString(), 24);

                    // For a derived name the field is shown read-only above a hint label. No
                    // URL-name widgets, translation model or cbManual are created.
                    if (nameFromFolderMeta) {

                        JPanel p = new JPanel(new GridLayout(2,1));
                        inner.add(p, c2);
                        c2.gridy++;

                        p.add(tfName);
                        p.add(new JLabel(I18n.AToms.tr("(Nom déduit automatiquement, utilisez la vue des documents à droite pour l'éditer)")));
                        tfName.setEditable(false);
                    }

                    else {

                        tfSimple = new JTextField(20);

                        // Manual mode is on only when COMPUTE_SIMPLE_NAME equals "manual". In that
                        // case the stored SIMPLE_NAME is shown; otherwise the URL name is computed
                        // from the name and locked.
                        boolean manual = "manual".equals(category.getMeta("COMPUTE_SIMPLE_NAME", false));
                        cbManual = new JCheckBox(I18n.AToms.tr("URL manuelle"), manual);

                        if (manual)
                            tfSimple.setText(category.getMeta("SIMPLE_NAME", false));

                        else {

                            // In automatic mode the URL name is StringHelper.simplify of the name
                            // field, and nameChanged keeps it in sync while the user types.
                            tfSimple.setText(StringHelper.simplify(tfName.getText()));
                            tfSimple.setEditable(false);
                        }

                        JPanel p = new JPanel(new GridBagLayout());

                        p.add(tfName, new GridBagConstraints(0, 0, 1, 1,
                                1.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0), 0, 0));

                        p.add(new JLabel(" " + I18n.AToms.tr("Nom URL") + ": "), new GridBagConstraints(1, 0, 1, 1,
                                0.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0), 0, 0));

                        p.add(tfSimple, new GridBagConstraints(2, 0, 1, 1,
                                1.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0), 0, 0));

                        p.add(cbManual, new GridBagConstraints(3, 0, 1, 1,
                                0.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0), 0, 0));

                        // A translation model is built only when the translator is available. If
                        // the name has no translation yet, MANAGE rights on both the name and
                        // URL-name groups are required. If translations already exist, the model
                        // is kept only when canReadAny says some of them can be read.
                        if (params.clientTranslator.isAvailable()) {

                            if (params.clientXML.getCategoryNameTranslated(idc) == null) {

                                if (params.clientTranslator.hasRightOnGroup("atoms:CAT_NAME", RightConstants.MANAGE) &&
                                    params.clientTranslator.hasRightOnGroup("atoms:CAT_SIMPLE_NAME", RightConstants.MANAGE)) {

                                    model = new CategoryTranslationTableModel();
                                }
                            }

                            else {

                                model = new CategoryTranslationTableModel();
                                if (!model.canReadAny())
                                    model = null;
                            }
                        }

                        if (model == null) {

                            inner.add(p, c2);
                            c2.gridy++;
                        }

                        else {

                            // The toggle starts selected when translations already exist
                            // (model.trads not null). Only users who can manage both groups may
                            // flip it; for others it is shown but disabled.
                            cbTranslate = new JToggleButton(I18n.AToms.tr("Traduire"), model.trads != null);
                            cbTranslate.setMargin(new Insets(1, 1, 1, 1));

                            {

                                ImageIcon ic = ToolkitHelper.getIcon("images/16x16/locate.png");
                                cbTranslate.setSelectedIcon(ic);
                                cbTranslate.setIcon(ToolkitHelper.getDisabledIcon(ic));
                            }

                            if (model.canManageBoth())
                                cbTranslate.addItemListener(this);

                            else
                                cbTranslate.setEnabled(false);

                            table = new JTable(model);
                            table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
                            // The table's viewport height is the row height times the row count,
                            // so every row is visible without scrolling.
                            table.setPreferredScrollableViewportSize(new Dimension(0, table.getRowHeight() * table.getRowCount()));

                            // The cases fall through on purpose, so the widths are set from the
                            // last column down. With 3 columns, columns 2, 1 and 0 get 96, 128 and
                            // 32 pixels; with 1 column only column 0 gets 32.
                            switch (model.getColumnCount()) {

                                case 3:
                                    table.getColumnModel().getColumn(2).setPreferredWidth(96);
                                case 2:
                                    table.getColumnModel().getColumn(1).setPreferredWidth(128);
                                case 1:
                                    table.getColumnModel().getColumn(0).setPreferredWidth(32);
                                    break;
                            }

                            this.inner = new JScrollPane(table);

                            JPanel panel = new JPanel(new BorderLayout());
                            // The table starts hidden when there are no translations yet, and the
                            // toggle's item handler shows or hides it later.
                            this.inner.setVisible(model.trads != null);

                            panel.add(p, BorderLayout.NORTH);
                            panel.add(this.inner, BorderLayout.CENTER);

                            inner.add(translatePanel = new TitledComponentPanel(cbTranslate, panel), c2);
                            c2.gridy++;
                        }
                    }
                }



                // The hidden, locked and alias rows appear for admins only. For other users OK
                // preserves the stored HIDDEN and LOCKED bits and skips alias handling.
                if (params.isAdmin()) {

                    inner.add(new JLabel(I18n.AToms.tr("Cacher/Montrer")+" : ",
                                         ToolkitHelper.getIcon("images/16x16/error.png"),
                                         JLabel.TRAILING), c);
                    c.gridy++;

                    inner.add(bHideC=new JCheckBox(I18n.AToms.tr("Caché")), c2);
                    c2.gridy++;

                    bHideC.setSelected((category.getState() & StateConstants.HIDDEN) != 0);
                    bHideC.setToolTipText(I18n.AToms.tr("Cacher la catégorie aux utilisateur n'ayant pas le droit de gestion sur le module XML"));

                    inner.add(new JLabel(I18n.AToms.tr("Verrouiller")+" : ",
                                         ToolkitHelper.getIcon("images/16x16/lock_break.png"),
                                         JLabel.TRAILING), c);
                    c.gridy++;

                    inner.add(bLockC=new JCheckBox(I18n.AToms.tr("Verrouillé")), c2);
                    c2.gridy++;

                    bLockC.setSelected((category.getState() & StateConstants.LOCKED) != 0);
                    bLockC.setToolTipText(I18n.AToms.tr("Empêcher le déplacement/la suppression de cette catégorie"));

                    inner.add(new JLabel(I18n.AToms.tr("Alias")+" : "), c);
                    c.gridy++;

                    inner.add(tfAlias=new JTextField(category.getAlias(), 32), c2);
                    c2.gridy++;
                }

                else {

                    bLockC = null;
                    tfAlias = null;
                }

                {

                    // A category without a folder id keeps its metas as one encoded string, which
                    // is decoded here. One with a folder id has them fetched from the server.
                    // Either way this.metas ends up as a separate, editable map.
                    this.metas = new TreeMap<>();

                    if (category.getFolder() <= 0) {

                        String metas = category.getMetas();

                        if (metas != null)
                            StringHelper.decodeToMap(metas, this.metas);
                    }

                    else
                        this.metas.putAll(params.clientXML.getCategoryMetas(idc));

                    this.classification = this.metas.get("CLASSIFICATION");

                    // A blank CLASSIFICATION is treated as none, so the reset check on OK and
                    // DialogClassement see null.
                    if (classification != null && classification.trim().length() == 0)
                        classification = null;
                }

                inner.add(new JLabel(I18n.AToms.tr("Trier")+" : "), c);
                c.gridy++;

                {

                    JPanel p = new JPanel(new GridLayout(1, 3));
                    p.add(rbSortByName=new JRadioButton(I18n.AToms.tr("par nom")));
                    p.add(rbSortByPos =new JRadioButton(I18n.AToms.tr("par position")));
                    p.add(rbSortInherit =new JRadioButton(I18n.AToms.tr("Hériter")));

                    inner.add(p, c2);
                    c2.gridy++;

                    // When both sort bits are set, SORT_BY_NAME wins. When neither is set, the
                    // category inherits its sort order.
                    if ((category.getState() & StateConstants.SORT_BY_NAME)!=0)
                        rbSortByName.setSelected(true);
                    else if ((category.getState() & StateConstants.SORT_BY_POS)!=0)
                        rbSortByPos.setSelected(true);
                    else
                        rbSortInherit.setSelected(true);
                }

                inner.add(new JLabel(I18n.AToms.tr("Contenu")+" : "), c);
                c.gridy++;

                {

                    JPanel p = new JPanel(new GridLayout(1, 5));
                    p.add(cbAllowHerit=new JCheckBox(I18n.AToms.tr("Hériter")));
                    p.add(cbAllowDoc=new JCheckBox(I18n.AToms.tr("Documents"), category.allows(StateConstants.ALLOW_DOC)));
                    p.add(cbAllowLink=new JCheckBox(I18n.AToms.tr("Liens"), category.allows(StateConstants.ALLOW_LINK)));
                    p.add(cbAllowCat=new JCheckBox(I18n.AToms.tr("Catégories"), category.allows(StateConstants.ALLOW_CAT)));
                    p.add(cbAllowFolder=new JCheckBox(I18n.AToms.tr("Dossiers"), category.allows(StateConstants.ALLOW_FOLDER)));

                    inner.add(p, c2);
                    c2.gridy++;

                    cbAllowHerit.addItemListener(this);

                    // When DEFINE_ALLOW is absent, the category inherits its allowed contents. The
                    // four boxes still show category.allows values but are disabled, and the
                    // inherit box is checked.
                    if ((category.getState() & StateConstants.DEFINE_ALLOW) == 0) {

                        cbAllowDoc.setEnabled(false);
                        cbAllowLink.setEnabled(false);
                        cbAllowCat.setEnabled(false);
                        cbAllowFolder.setEnabled(false);
                        cbAllowHerit.setSelected(true);
                    }
                }

                {

                    // The button group makes the three sort choices mutually exclusive from now
                    // on; only one of them was selected above.
                    ButtonGroup g = new ButtonGroup();
                    g.add(rbSortByName);
                    g.add(rbSortByPos);
                    g.add(rbSortInherit);
                }

                if (params.isAdmin()) {

                    inner.add(new JLabel(I18n.AToms.tr("Contenu")+" : "), c);
                    c.gridy++;

                    inner.add(tfTags=new JTextField(category.getTags(false), 32), c2);
                    c2.gridy++;

                    tfTags.setToolTipText(I18n.AToms.tr("Liste des tags autorisés dans cette catégorie, séparés par des ';'"));
                    // The verifier object is not kept; it is constructed around tfTags. Its
                    // subclass also accepts a lone "." in addition to a ';'-separated tag list.
                    new TagListOrDotInputVerifier(tfTags);
                }

                inner.add(new JLabel(I18n.AToms.tr("Couleur")+" : "), c);
                c.gridy++;

                // A category without a colour is shown as white, and OK turns white back into
                // null. Because of this, picking pure white also clears the colour.
                inner.add(bColor=new JButton(StringHelper.forColor(category.getColor()==null ? Color.white : category.getColor()),
                                             ToolkitHelper.getIcon("images/16x16/color_wheel.png")), c2);
                c2.gridy++;

                bColor.setBackground(category.getColor() == null ? Color.white : category.getColor());
                bColor.addActionListener(this);
            }

            // The description tab needs the translator service, so dPanel stays null without it
            // and OK skips reading it.
            if (params.clientTranslator.isAvailable()) {

                this.dPanel = new DescriptionPanel();
                pane.addTab(I18n.AToms.tr("Description"), dPanel);
            }
        }

        {

            JPanel inner = new JPanel(new FlowLayout());
            getContentPane().add(inner, BorderLayout.SOUTH);

            {

                // Freeze and unfreeze act on the server at once when clicked; they do not wait for
                // OK or Cancel.
                inner.add(bFreeze=new JButton(I18n.AToms.tr("Geler"),
                                              new CompositeIcon(ToolkitHelper.getIcon("images/32x32/temperature_1.png"),
                                                                ToolkitHelper.getIcon("images/32x32/weather_snow.png"))));

                bFreeze.addActionListener(this);

                inner.add(bUnfreeze=new JButton(I18n.AToms.tr("Dégeler"),
                                  new CompositeIcon(ToolkitHelper.getIcon("images/32x32/temperature_5.png"),
                                                    ToolkitHelper.getIcon("images/32x32/weather_sun.png"))));

                bUnfreeze.addActionListener(this);



                if (params.clientClassifier.isAvailable()) {

                    inner.add(bClass=new JButton("Classement", ToolkitHelper.getIcon("images/32x32/data_sort.png")));
                    bClass.addActionListener(this);
                }

                // Deletion is offered only with the MANAGE right on the XML module; without it
                // bDelete is null and can never match an event source.
                if (params.clientXML.hasRightOnModule("XML", RightConstants.MANAGE)) {

                    inner.add(bDelete=ToolkitHelper.createButton("DELETE"));
                    bDelete.addActionListener(this);
                }

                else
                    bDelete = null;

                if (params.isAdmin()) {

                    inner.add(bMetas=new JButton(I18n.AToms.tr("Méta-Informations"),
                                              ToolkitHelper.getIcon("images/32x32/server_information.png")));
                    bMetas.addActionListener(this);
                }

                else
                    bMetas = null;

                inner.add(new JSeparator());

                inner.add(bOk=ToolkitHelper.createButton("OK"));
                bOk.addActionListener(this);

                inner.add(bCancel=ToolkitHelper.createButton("CANCEL"));
                bCancel.addActionListener(this);
            }
        }

        // Enter triggers OK, which is the only path that saves the edited fields.
        getRootPane().setDefaultButton(bOk);

        // The listeners are added only after the fields have been filled, so the initial setText
        // calls do not trigger nameChanged or the manual-mode handler.
        if (tfName!=null)
            tfName.getDocument().addDocumentListener(this);

        if (tfSimple!=null)
            tfSimple.addFocusListener(this);

        if (cbManual!=null)
            cbManual.addItemListener(this);

        // Utils.pack sizes the dialog; setVisible then blocks on this modal dialog until dispose.
        Utils.setFont(this, AbstractModule.MICRO_FONT);
        Utils.pack(this);
        setVisible(true);
    }

    /**
     * Rewrites the URL name from the current name on every edit, unless manual mode is on.
     */
    private void nameChanged() {

        if (!cbManual.isSelected())
            tfSimple.setText(StringHelper.simplify(tfName.getText()));
    }

// FocusListener //////////////////////////////////////////////////////

    @Override
    public void focusGained(FocusEvent ev) {
    }

    /**
     * When the manual URL-name field loses focus, its text is replaced with the simplified form. A
     * message first shows both the typed and the simplified values whenever they differ.
     */
    @Override
    public void focusLost(FocusEvent ev) {

        if (cbManual.isSelected()) {

            String s = tfSimple.getText();
            String t = StringHelper.simplify(s);

            if (!s.equals(t))
                JOptionPane.showMessageDialog(tfSimple,
                    I18n.AToms.tr("Attention, le nom URL \"{0}\" a été simplifié en \"{1}\".", new Object[] { s, t }));

            tfSimple.setText(t);
        }
    }

// DocumentListener ///////////////////////////////////////////////////

    @Override
    public void changedUpdate(DocumentEvent ev) {

        // Each kind of document change in the name field goes to nameChanged.
        nameChanged();
    }

    @Override
    public void insertUpdate(DocumentEvent ev) {

        nameChanged();
    }

    @Override
    public void removeUpdate(DocumentEvent ev) {

        nameChanged();
    }

// ActionListener /////////////////////////////////////////////////////

    @Override
    public void actionPerformed(ActionEvent ev) {
        // The source selects the action. Cancel, delete, metas, classification and colour each
        // finish on their own branch. Freeze and unfreeze call the server and leave the dialog
        // open. Only OK reaches the save sequence below. Any exception is shown through
        // params.showErrorMessage and leaves the dialog open.
        try {

            Object source = ev.getSource();

            if (source == null)
                return;

            if (source == bCancel) {

                dispose();
                return;
            }

            if (source == bDelete) {

                if (JOptionPane.showConfirmDialog(this,
                                                  I18n.AToms.tr("Détruire toute cette catégorie et son contenu ?"),
                                                  I18n.AToms.tr("Confirmation"),
                                                  JOptionPane.OK_CANCEL_OPTION,
                                                  JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {

                    // The category is destroyed only after an OK on the warning prompt, and the
                    // dialog then closes with changed set.
                    params.clientXML.destroyCat(idc);
                    changed = true;
                    dispose();
                }

                return;
            }

            if (source == bMetas) {

                // Both sub-dialogs are non-modal and edit the shared metas map; nothing they
                // change reaches the server until this dialog's OK.
                new DialogMetas();
                return;
            }

            if (source == bClass) {

                new DialogClassement();
                return;
            }

            if (source == bColor) {

                // The chooser starts from the button's current background. A null result, when no
                // colour was chosen, leaves the button unchanged.
                Color col = new HtmlColorChooser(this, I18n.AToms.tr("Couleur"), bColor.getBackground()).getColor();
                if (col!=null) {
                    bColor.setBackground(col);
                    bColor.setText(StringHelper.forColor(col));
                }
                return;
            }

            // Freeze and unfreeze take effect at once and set changed; any other source that is
            // not OK is ignored.
            if (source != bOk) {

                if (source == bFreeze) {

                    params.clientXML.freezeCategory(idc);
                    changed = true;
                    return;
                }

                if (source == bUnfreeze) {

                    params.clientXML.unfreezeCategory(idc);
                    changed = true;
                }

                return;
            }

            // The name goes through StringHelper.clear32 and is trimmed. An empty result shows a
            // message and keeps the dialog open, before anything is saved.
            final String newName = StringHelper.clear32(tfName.getText()).trim();

            if (newName.length() <= 0) {

                JOptionPane.showMessageDialog(this, I18n.AToms.tr("Nom de catégorie incorrect"));
                return;
            }

            // Any cell still being edited is committed so its value reaches the model before save.
            // An exception from this, for example when no editor is active, is ignored.
            if (table != null) {

                try {
                    table.getCellEditor().stopCellEditing();
                }

                catch (Exception e) { /* ignore */ }
            }

            if (model != null) {

                // The table's visibility tells save whether translations are kept. The translate
                // toggle hides the table when the user confirms removal.
                if (model.save(inner.isVisible()))
                    changed = true;
            }

            if (tfAlias != null) {

                // An empty alias becomes null, which StringHelper.equals then compares with the
                // current alias.
                String newAlias = tfAlias.getText().trim();
                if (newAlias.length() == 0)
                    newAlias = null;

                if (!StringHelper.equals(newAlias, category.getAlias())) {

                    // When a new alias is set on an unlocked category, the user is offered to lock
                    // it. This happens before the state bits are built, so a yes is saved as
                    // LOCKED in the same OK.
                    if (newAlias != null && bLockC != null && !(bLockC.isSelected()) &&
                        JOptionPane.showConfirmDialog(this,
                                                      I18n.AToms.tr("Souhaitez-vous verrouiller cette catégorie avec alias ?"),
                                                      I18n.AToms.tr("Alias"),
                                                      JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                        bLockC.setSelected(true);

                    params.clientXML.setAliasForCategory(idc, newAlias);
                    changed = true;
                }
            }

            Color col = bColor.getBackground();
            if (col.equals(Color.WHITE))
                col = null;

            String tags;

            if (tfTags != null) {

                // Commas and spaces become ';', so "news,sport" is turned into "news;sport" before
                // its tokens are checked. A lone "." is kept as typed. Otherwise, tokens that fail
                // JDomHelper.isValidIdentifier are dropped, and an empty result becomes null.
                tags = tfTags.getText().trim().replace(',', ';').replace(' ', ';');

                if (".".equals(tags)) {

                    // keep
                }

                else {

                    StringBuffer sb = new StringBuffer(tags.length());
                    Tokenizer tok = new Tokenizer(tags, ';');

                    while (tok.hasMoreTokens()) {

                        final String s = tok.nextToken();

                        if (!JDomHelper.isValidIdentifier(s))
                            continue;

                        if (sb.length() > 0)
                            sb.append(';');

                        sb.append(s);
                    }

                    tags = sb.toString();

                    if (tags.length() <= 0)
                        tags = null;
                }
            }

            else
                tags = category.getTags(false);

            // The state is rebuilt from zero, so it holds only the bits set below. For example,
            // hidden checked, sort by name, inherit unchecked and documents allowed give
            // HIDDEN|SORT_BY_NAME|DEFINE_ALLOW|ALLOW_DOC.
            int s = 0;

            if (bHideC != null) {

                if (bHideC.isSelected())
                    s = s | StateConstants.HIDDEN;
            }

            else
                s = s | (category.getState() & StateConstants.HIDDEN);

            if (bLockC != null) {

                if (bLockC.isSelected())
                    s = s | StateConstants.LOCKED;
            }

            else
                s = s | (category.getState() & StateConstants.LOCKED);

            // Choosing inherit sets neither sort bit.
            if (rbSortByName.isSelected())
                s = s | StateConstants.SORT_BY_NAME;

            else if (rbSortByPos.isSelected())
                s = s | StateConstants.SORT_BY_POS;

            // DEFINE_ALLOW marks that this category defines its own allowed contents. The ALLOW_*
            // bits are added only together with it.
            if (!cbAllowHerit.isSelected()) {

                s = s | StateConstants.DEFINE_ALLOW;

                if (cbAllowDoc.isSelected())
                    s = s | StateConstants.ALLOW_DOC;

                if (cbAllowLink.isSelected())
                    s = s | StateConstants.ALLOW_LINK;

                if (cbAllowCat.isSelected())
                    s = s | StateConstants.ALLOW_CAT;

                if (cbAllowFolder.isSelected())
                    s = s | StateConstants.ALLOW_FOLDER;
            }

            // simple stays empty when cbManual is null, as with a derived name. That skips both
            // the URL-name metas and the rename further down.
            String simple = "";

            if (cbManual != null) {

                simple = cbManual.isSelected() ? "manual" : "auto";

                // COMPUTE_SIMPLE_NAME is written when in manual mode, or when the key already
                // exists. So an untouched automatic category does not gain a new meta just from
                // being saved.
                if (!simple.equals("auto") || metas.containsKey("COMPUTE_SIMPLE_NAME"))
                    metas.put("COMPUTE_SIMPLE_NAME", simple);

                // In automatic mode the stored URL name is dropped; in manual mode the simplified
                // field text is stored.
                if (simple.equals("auto"))
                    metas.remove("SIMPLE_NAME");

                else
                if (simple.equals("manual"))
                    metas.put("SIMPLE_NAME", StringHelper.simplify(tfSimple.getText()));
            }

            // The locale currently shown in the description tab has not been saved yet, because
            // read(Locale) runs only on deselection. It is flushed here so compareMetas sees it.
            if (dPanel != null)
                dPanel.read();

            // A category with a folder id is always sent. Any other category is sent only when its
            // state, tags, colour or metas differ from the stored ones. The metas travel encoded
            // as one string.
            if (category.getFolder() > 0 ||
                category.getState() != s ||
                !StringHelper.equals(tags, category.getTags(false)) ||
                !Helper.equals(col, category.getColor())         ||
                !category.compareMetas(metas)) {

                if (params.clientXML.setCategoryState(idc, s, StringHelper.forColor(col), tags,
                                                    StringHelper.encodeToString(metas)))
                    changed = true;
            }

            if (simple.length() > 0) {

                // In automatic mode renameCat is always called. In manual mode it is called only
                // when the trimmed name differs from the current one.
                if ((simple.equals("auto") || !newName.equals(category.toString())) &&
                    params.clientXML.renameCat(idc, newName))
                    changed = true;
            }

            String newClassification = metas.get("CLASSIFICATION");

            // When CLASSIFICATION changed, the classifier is reset for the new value and this
            // category. A failure here is only printed and does not stop the dialog from closing.
            if (!StringHelper.equals(classification, newClassification)) {

                try {
                    params.clientClassifier.reset(newClassification, idc);
                }

                catch (Exception e) {

                    e.printStackTrace();
                }
            }

            dispose();
        }

        catch (Exception ex) {

            params.showErrorMessage(this, ex);
        }
    }

// ItemListener ///////////////////////////////////////////////////////

    @Override
    public void itemStateChanged(ItemEvent ev) {

        // The manual-mode box is handled before the lock. Turning it off makes the URL field
        // read-only, recomputes the URL name from the name, and lets the translation model
        // recompute its rows.
        if (ev.getSource() == cbManual) {

            if (cbManual.isSelected())
                tfSimple.setEditable(true);

            else {

                tfSimple.setEditable(false);
                tfSimple.setText(StringHelper.simplify(tfName.getText()));

                if (model != null)
                    model.recalc();
            }

            return;
        }

        // An event fired by a setSelected call made below comes back here while lock is true and
        // is ignored, so the handlers do not run recursively.
        if (lock)
            return;

        lock = true;

        try {

            if (ev.getSource() == cbAllowHerit) {

                // Turning inherit on restores the four boxes to the category's stored values and
                // disables them; turning it off enables them for editing.
                boolean allow = !cbAllowHerit.isSelected();

                if (!allow) {

                    cbAllowDoc.setSelected(category.allows(StateConstants.ALLOW_DOC));
                    cbAllowLink.setSelected(category.allows(StateConstants.ALLOW_LINK));
                    cbAllowCat.setSelected(category.allows(StateConstants.ALLOW_CAT));
                    cbAllowFolder.setSelected(category.allows(StateConstants.ALLOW_FOLDER));
                }

                cbAllowDoc.setEnabled(allow);
                cbAllowLink.setEnabled(allow);
                cbAllowCat.setEnabled(allow);
                cbAllowFolder.setEnabled(allow);
                return;
            }

            // Selecting the toggle prepares the model and shows the table. Deselecting it while
            // translations exist asks for confirmation first. After either change the dialog is
            // packed to fit.
            if (model != null && ev.getSource() == cbTranslate) {

                if (cbTranslate.isSelected()) {

                    model.prepare();
                    inner.setVisible(true);
                    translatePanel.revalidate();
                }

                else {

                    if (model.trads != null && JOptionPane.showConfirmDialog(cbTranslate, "Supprimer la traduction ?", I18n.AToms.tr("Traduire"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {

                        // On cancel the toggle is selected again. The event this fires returns
                        // early because lock is still set.
                        cbTranslate.setSelected(true);
                        return;
                    }

                    inner.setVisible(false);
                    cbTranslate.setSelected(false);
                    translatePanel.revalidate();
                }

                pack();
            }
        }

        finally {

            lock = false;
        }
    }

    ////////////////////////////////////////////////////////////////////
    // PRIVATE INNER CLASS

    ////////////////////////////////////////////////////////////////////

    private final class CategoryTranslationTableModel extends TranslationTableModel {

    ////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR(S)

    ////////////////////////////////////////////////////////////////////

        CategoryTranslationTableModel() throws Exception {
            // The model is bound to this dialog's params and category id; the overrides below
            // supply the category-specific server calls and live field values.
            super(DialogEditCategory.this.params, DialogEditCategory.this.idc);
        }

    ////////////////////////////////////////////////////////////////////
    // CODE INTERNE

    ////////////////////////////////////////////////////////////////////

        void recalc() {

            // Writes each row's column 1 value back into itself. This runs setValueAt on every
            // row, so values that depend on the URL-name mode are recomputed.
            int c = getRowCount();

            for (int i=0; i<c; i++)
                setValueAt(getValueAt(i, 1), i, 1);
        }

    ////////////////////////////////////////////////////////////////////
    // METHODE(S) SURCHARGEE(S)

    ////////////////////////////////////////////////////////////////////

        @Override
        protected boolean setTranslated(boolean full) throws Exception {

            // Records on the server whether the category name is translated, passing the full flag
            // through.
            return (params.clientXML.setCategoryNameTranslated(id, full));
        }

        @Override
        protected int [] getTranslated() throws Exception {

            // A null result means the name has no translations yet. init uses that to decide which
            // rights to check.
            return (params.clientXML.getCategoryNameTranslated(id));
        }

        @Override
        protected String getDefault() {

            // The default text is read from the name field on every call, so it follows unsaved
            // edits.
            return (tfName.getText());
        }

        @Override
        public boolean isManual() {

            // Follows the manual URL-name box; this model exists only when that box was created.
            return (cbManual.isSelected());
        }

        @Override
        public boolean isFromXPath(String group) {

            // Category names are never derived from XPath in this model, whatever the group.
            return (false);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // PRIVATE INNER CLASS

    ////////////////////////////////////////////////////////////////////

    private final class DescriptionPanel extends TitledComponentPanel {

        /**
         * Index 0 is an extra entry whose language is "def", followed by params.getLocales in
         * order. For example, fr and nl give {def, fr, nl}.
         */
        private final Locale [] locales;
        private final JComboBox combo;
        private final JTextArea textarea;
        private final HtmlEditor html;
        private final MM mm;

    ////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR(S)

    ////////////////////////////////////////////////////////////////////

        DescriptionPanel() throws Exception {

            // The combo is the panel's title and a three-column TableLayout panel is its body.
            // They are fetched back below through the inherited top and center fields.
            super(new JComboBox(), new JPanel(new TableLayout(3)));

            addTitle(Box.createHorizontalGlue());

            Locale [] locs = params.getLocales();
            locales = new Locale[1+locs.length];
            System.arraycopy(locs, 0, locales, 1, locs.length);
            locales[0] = new Locale("def");

            // The locale combo drives which language's text, HTML and icon are shown in the fields
            // below.
            combo = (JComboBox) top;
            combo.setModel(new DefaultComboBoxModel(locales));

            JPanel inner = (JPanel) center;

            inner.add(new JLabel(I18n.AToms.tr("Description")+" : "), "H=R,V=T");

            JPanel p = new JPanel(new BorderLayout());

            Toolbar bar = new Toolbar(params);
            bar.setFloatable(false);
            p.add(bar, BorderLayout.NORTH);

            p.add(new JScrollPane(html = new HtmlEditor(bar, false)), BorderLayout.CENTER);
            // The HTML editor is limited to 640 characters.
            html.setMaxLength(640);

            inner.add(p, "C=2,H=F");

            inner.add(new JLabel(I18n.AToms.tr("Résumé")+" : "), "H=R,V=T");

            inner.add(new JScrollPane(textarea = new JTextArea(4, 48)), "H=F");
            textarea.setLineWrap(true);
            textarea.setWrapStyleWord(true);

            // The summary is limited to 1000 characters as typed. read later stores at most 997
            // characters of its escaped form.
            new MaxLengthInputVerifier(textarea, 1000, false);

            inner.add(mm = new MM(), "H=L");
            mm.set(params, null, null, null);
            mm.setAskFile(true);
            mm.setForceFile(true);
            mm.setMediaTypes("I");

            combo.setMaximumSize(new Dimension(160, 32));

            // Every entry but "def" is drawn with the flag icon named after its language code and
            // its name in that language. The "def" entry keeps the default text and uses the
            // all.png icon.
            combo.setRenderer(new DefaultListCellRenderer() {

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    Locale locale = (Locale) value;

                    if (!locale.getLanguage().equals("def")) {

                        setIcon(ToolkitHelper.getIcon("images/locales/"+locale.getLanguage()+".png"));
                        setText(locale.getDisplayName(locale));
                    }

                    else
                        setIcon(ToolkitHelper.getIcon("images/locales/all.png"));


                    return this;
                }
            });

            // JComboBox fires DESELECTED for the old item before SELECTED for the new one. So the
            // fields are saved into metas under the outgoing locale before the incoming one is
            // loaded.
            combo.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent ev) {

                    if (ev.getStateChange() == ItemEvent.DESELECTED)
                        read((Locale) ev.getItem());

                    else
                    if (ev.getStateChange() == ItemEvent.SELECTED)
                        set((Locale) ev.getItem());
                }
            });

            set(locales[0]);
        }

    ////////////////////////////////////////////////////////////////////
    // PUBLIC METHOD(S)

    ////////////////////////////////////////////////////////////////////

        void read() {

            // Saves the fields of the locale shown right now. OK calls this because switching
            // locales is the only other time read runs.
            read((Locale) combo.getSelectedItem());
        }

    ////////////////////////////////////////////////////////////////////
    // CODE INTERNE

    ////////////////////////////////////////////////////////////////////

        private String encode(String s) {

            // Escapes newline, carriage return, tab and slash with a '/' prefix, so that "a/b\nc"
            // becomes "a//b/nc". Null and empty strings are returned as they are.
            if (s == null)
                return (s);

            int l = s.length();

            if (l == 0)
                return (s);

            StringBuilder sb = new StringBuilder(l + 8);

            for (int i = 0; i < l; i++) {

                char c = s.charAt(i);

                switch (c) {

                    case '\n':

                        sb.append('/').append('n');
                        break;

                    case '\r':

                        sb.append('/').append('r');
                        break;

                    case '\t':

                        sb.append('/').append('t');
                        break;

                    case '/' :

                        sb.append('/').append('/');
                        break;

                    default :

                        sb.append(c);
                }
            }

            return (sb.toString());
        }

        /**
         * Reverses encode, so that "a//b/nc" gives back "a/b\nc". A '/' followed by any character
         * other than '/', n, r or t throws IllegalArgumentException.
         */
        private String decode(String s) {

            if (s == null)
                return (s);

            int l = s.length();

            if (l == 0)
                return (s);

            // esc records that the previous character was a '/', so the next character is read as
            // an escape code.
            StringBuilder sb = new StringBuilder(l);
            boolean esc = false;

            for (int i = 0; i < l; i++) {

                char c = s.charAt(i);

                if (esc) {

                    switch (c) {

                        case '/' :

                            sb.append('/');
                            break;

                        case 'n' :

                            sb.append('\n');
                            break;

                        case 'r' :

                            sb.append('\r');
                            break;

                        case 't' :

                            sb.append('\t');
                            break;

                        default :

                            throw new IllegalArgumentException("invalid escape "+c);
                    }

                    esc = false;
                }

                else
                if (c == '/')
                    esc = true;

                else
                    sb.append(c);
            }

            return (sb.toString());
        }

        /**
         * Stores the fields under keys suffixed with the locale's language. A blank summary
         * removes DESCRIPTION_TEXT; otherwise it is escaped and passed to StringHelper.shorter
         * with 997.
         */
        private void read(Locale locale) {

            String lang = locale.getLanguage();

            String text = StringHelper.getStringTrimOrNull(textarea.getText());

            if (text == null)
                metas.remove("DESCRIPTION_TEXT:"+lang);

            else
                metas.put("DESCRIPTION_TEXT:"+lang, StringHelper.shorter(encode(text), 997));

            String name = StringHelper.getStringTrimOrNull(mm.id);
            String file = StringHelper.getStringTrimOrNull(mm.idf);

            // The icon entry is saved as name:file:comment only when both mm.id and mm.idf are not
            // blank; otherwise the key is removed.
            if (name == null || file == null)
                metas.remove("DESCRIPTION_ICON:"+lang);

            else {

                String comment = StringHelper.getStringTrimOrEmpty(mm.getText());
                metas.put("DESCRIPTION_ICON:"+lang, name+":"+file+":"+comment);
            }

            String html = this.html.getText();

            // "<p />" is the editor's empty content, which set also uses as its default, so it
            // removes the key.
            if ("<p />".equals(html))
                metas.remove("DESCRIPTION_HTML:"+lang);

            else
                metas.put("DESCRIPTION_HTML:"+lang, html);
        }

        /**
         * Loads one locale's summary, HTML and icon from metas into the fields. A missing summary
         * decodes to null, and missing HTML falls back to "<p />".
         */
        private void set(Locale locale) {

            String lang = locale.getLanguage();
            String s;

            s = decode(metas.get("DESCRIPTION_TEXT:"+lang));
            textarea.setText(s);

            s = metas.get("DESCRIPTION_HTML:"+lang);

            if (s == null)
                s = "<p />";

            html.setText(s);

            s = metas.get("DESCRIPTION_ICON:"+lang);

            String name = null;
            String file = null;
            String comment = null;

            if (s != null) {

                // Only the first two colons split the value, so the comment may itself contain
                // colons. For example, "a:b:c:d" gives name "a", file "b" and comment "c:d".
                int i = s.indexOf(':');
                int j = s.indexOf(':', i + 1);

                name = s.substring(0, i);
                file = s.substring(i + 1, j);
                comment = s.substring(j + 1);
            }

            mm.set(params, name, file, comment);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // PRIVATE INNER CLASS

    ////////////////////////////////////////////////////////////////////

    private final class DialogClassement extends JDialog implements ActionListener {

        /**
         * Editable type combo whose OK only rewrites CLASSIFICATION in the shared metas; nothing
         * reaches the server until the main OK.
         */
        private final JComboBox combo;
        private final JButton bOk;
        private final JButton bCancel;
        private final JButton bReset;

        /**
         * Keyword frequencies fetched from the classifier; the reset action reloads them.
         */
        private List<InterfaceClassifier.Frequence> list;
        private AbstractTableModel model;

        /**
         * Non-modal, so the main dialog stays usable while this one is open.
         */
        DialogClassement() throws Exception {

            super(DialogEditCategory.this, "Classement", false);

            getContentPane().setLayout(new BorderLayout());

            {

                JPanel inner = new JPanel(new BorderLayout());
                getContentPane().add(inner, BorderLayout.NORTH);

                inner.add(new JLabel(I18n.AToms.tr("Type :")), BorderLayout.WEST);

                // The choices are the classifier's types plus the current CLASSIFICATION if it is
                // not among them. They are sorted, with an empty entry put first to mean none.
                String [] array = params.clientClassifier.getClassifiers();
                Vector types = new Vector(array.length+1);
                types.addAll(Arrays.asList(array));

                String type = metas.get("CLASSIFICATION");

                if (type != null && type.length() > 0 && !types.contains(type))
                    types.add(type);

                Collections.sort(types);
                types.add(0, "");

                inner.add(combo = new JComboBox(types), BorderLayout.CENTER);
                combo.setEditable(true);

                if (type != null && type.length() > 0)
                    combo.setSelectedItem(type);

                // The keyword table appears only while metas still holds the classification the
                // dialog opened with; after an unsaved type change it is left out.
                if (classification != null && StringHelper.equals(classification, type)) {

                    JTable table;
                    // The multiplier is 1, so the code scales by 100 itself. Four decimals and a
                    // percent suffix are always shown, so a freqC of 0.0125 is displayed as
                    // "1.2500%".
                    DecimalFormat fmt = new DecimalFormat();
                    fmt.setMaximumFractionDigits(4);
                    fmt.setMaximumIntegerDigits(3);
                    fmt.setDecimalSeparatorAlwaysShown(true);
                    fmt.setGroupingUsed(false);
                    fmt.setMinimumFractionDigits(4);
                    fmt.setMinimumIntegerDigits(1);
                    fmt.setMultiplier(1);
                    fmt.setNegativePrefix("-");
                    fmt.setNegativeSuffix("%");
                    fmt.setPositivePrefix("");
                    fmt.setPositiveSuffix("%");

                    list = params.clientClassifier.getKeywords(classification, idc, 200);
                    // Sorted by the elements' natural order, which comes from Frequence's
                    // Comparable.
                    Collections.sort(list);

                    getContentPane().add(new JScrollPane(table = new JTable(model = new AbstractTableModel() {

                        @Override
                        public Class getColumnClass(int c) { return (String.class); }
                        @Override
                        public String getColumnName(int c) {

                            switch (c) {

                                case 0 : return (I18n.AToms.tr("Mot"));
                                case 1 : return (I18n.AToms.tr("Fréq. catégorie"));
                                case 2 : return (I18n.AToms.tr("Fréq. autres"));
                            }

                            return (null);
                        }

                        @Override
                        public int getColumnCount() { return (3); }
                        @Override
                        public int getRowCount() { return (list.size()); }

                        @Override
                        public Object getValueAt(int x, int y) {

                            InterfaceClassifier.Frequence freq = list.get(x);

                            switch (y) {

                                case 0 : return (freq.mot);
                                case 1 : return (fmt.format(freq.freqC * 100.0F));
                                case 2 : return (fmt.format(freq.freqT * 100.0F));
                            }

                            return (null);
                        }
                    })), BorderLayout.CENTER);

                    // The last int argument, y, is the column index in this renderer signature.
                    // Column 0, the word, is left-aligned and the frequency columns are
                    // right-aligned.
                    table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {

                        @Override
                        public Component getTableCellRendererComponent(JTable table, Object value, boolean row, boolean column, int x, int y) {

                            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, row, column, x, y);
                            label.setHorizontalAlignment(y == 0 ? JLabel.LEFT : JLabel.RIGHT);
                            return (label);
                        }
                    });
                }
            }

            {

                JPanel inner = new JPanel(new FlowLayout(FlowLayout.CENTER));
                getContentPane().add(inner, BorderLayout.SOUTH);

                inner.add(bOk = ToolkitHelper.createButton("OK"));
                bOk.addActionListener(this);

                inner.add(bReset = new JButton("Réinitialiser", ToolkitHelper.getIcon("images/calcul.gif")));
                bReset.addActionListener(this);
                // Resetting is possible only when the category had a classification when the main
                // dialog opened.
                bReset.setEnabled(classification != null);

                inner.add(bCancel = ToolkitHelper.createButton("CANCEL"));
                bCancel.addActionListener(this);
            }

            pack();
            setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);
            setLocationRelativeTo(bMetas);
            setVisible(true);
        }

        @Override
        public void actionPerformed(ActionEvent ev) {

            try {

                if (ev.getSource() == bCancel) {

                    dispose();
                    return;
                }

                if (ev.getSource() == bOk) {

                    // A blank or null type removes CLASSIFICATION; otherwise the trimmed type is
                    // stored.
                    String type = (String) combo.getSelectedItem();

                    if (type == null || type.trim().length() == 0)
                        metas.remove("CLASSIFICATION");

                    else
                        metas.put("CLASSIFICATION", type.trim());

                    dispose();
                    return;
                }

                if (ev.getSource() == bReset) {

                    String type = (String) combo.getSelectedItem();

                    // The reset runs only when the combo still shows the original classification.
                    // Passing 0 as the id resets every category of that classification, and
                    // passing idc resets just this one. Closing the chooser returns null, so
                    // nothing is reset.
                    if (classification.equals(type)) {

                        String [] choices = { I18n.AToms.tr("Toutes les catégories de \"{0}\"", new Object[] { classification }), I18n.AToms.tr("Juste cette catégorie") };
                        String choice = (String) JOptionPane.showInputDialog(this, I18n.AToms.tr("Que voulez voulez-vous réinitialiser ?"), I18n.AToms.tr("Réinitialiser"), JOptionPane.QUESTION_MESSAGE, null, choices, choices[1]);

                        if (choices[0].equals(choice))
                            params.clientClassifier.reset(classification, 0);

                        else
                        if (choices[1].equals(choice))
                            params.clientClassifier.reset(classification, idc);

                        else
                            return;

                        // After a reset the keywords are fetched again. The table is refreshed
                        // only when it was built, since model is null otherwise.
                        list = params.clientClassifier.getKeywords(classification, idc, 200);
                        Collections.sort(list);
                        if (model != null)
                            model.fireTableDataChanged();
                    }

                    return;
                }
            }

            catch (Exception ex) {

                params.showErrorMessage(this, ex);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    // PRIVATE INNER CLASS

    ////////////////////////////////////////////////////////////////////

    private final class DialogMetas extends JDialog implements ActionListener, MapTableModel.Check {

        private final JButton bClose;
        private final JButton bColumns;
        private final MetaTable table;
        /**
         * Predefined category meta keys that this user may not modify. isEditable rejects them.
         */
        private final Set<String> restricted;

    ////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR(S)

    ////////////////////////////////////////////////////////////////////

        DialogMetas() throws Exception {

            super(DialogEditCategory.this, I18n.AToms.tr("Méta-Informations"), false);

            restricted = new HashSet();

            // Admins are checked at the ADMIN level and others at MANAGE. A key is restricted when
            // its required right compares higher than that level in the enum's declaration order.
            MetaHelper.Meta.RIGHT_LEVEL checkLevel = params.isAdmin() ? MetaHelper.Meta.RIGHT_LEVEL.ADMIN : MetaHelper.Meta.RIGHT_LEVEL.MANAGE;

            for (String key : MetaHelper.PREFINED_CAT_METAS) {

                if (checkLevel.compareTo(MetaHelper.getRightToModify(MetaHelper.cat.class, key))<0)
                    restricted.add(key);
            }

            getContentPane().setLayout(new BorderLayout());
            // The table is given the shared metas map together with the predefined keys and all
            // metas known to the server, and this dialog acts as its edit check.
            getContentPane().add(new JScrollPane(table = new MetaTable(MetaHelper.cat.class, MetaHelper.PREFINED_CAT_METAS, params.clientXML.getAllMetas(), metas, true, this)), BorderLayout.CENTER);

            {

                JPanel inner = new JPanel(new FlowLayout(FlowLayout.CENTER));
                getContentPane().add(inner, BorderLayout.SOUTH);

                inner.add(bColumns = new JButton(I18n.AToms.tr("colonnes"), ToolkitHelper.getIcon("images/32x32/table_select_column.png")));
                bColumns.addActionListener(this);

                inner.add(bClose = ToolkitHelper.createButton("CLOSE"), BorderLayout.SOUTH);
                bClose.addActionListener(this);
            }

            Utils.pack(this, false, true);
            setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);
            setLocationRelativeTo(bMetas);
            setVisible(true);
        }

    ////////////////////////////////////////////////////////////////////
    // ActionListener
    ////////////////////////////////////////////////////////////////////

        @Override
        public void actionPerformed(ActionEvent ev) {

            try {

                // A pending cell edit is committed before any button acts, so it is not lost when
                // closing or opening the columns editor.
                if (table.getCellEditor()!=null)
                    table.getCellEditor().stopCellEditing();

                if (ev.getSource() == bClose)
                    dispose();

                else
                if (ev.getSource() == bColumns) {

                    // Climbs the parent chain to the nearest category that has a COLUMNS:0 meta. A
                    // parent with an id of zero or below ends the climb with null.
                    Category cat = category;

                    do {

                        cat = (Category) cat.getParent();
                        if (cat != null && cat.getID() <= 0)
                            cat = null;
                    }

                    while (cat != null && params.clientXML.getCategoryMeta(cat.getID(), "COLUMNS:0", false)==null);

                    if (cat != null) {

                        Map<String, String> hash = new LinkedHashMap();
                        int i = 0;

                        // Collects COLUMNS:0, COLUMNS:1 and so on, in order, until the first
                        // missing index. With COLUMNS:0 and COLUMNS:1 present and COLUMNS:2
                        // missing, two entries are passed on.
                        while (true) {

                            String key = "COLUMNS:"+i;
                            String value = params.clientXML.getCategoryMeta(cat.getID(), key);

                            if (value == null)
                                break;

                            hash.put(key, value);
                            i++;
                        }

                        new DialogEditColumns(this, params, metas, hash);
                    }

                    else {

                        // With no ancestor defining columns, the "labels" element from the
                        // document listing is passed instead of a map.
                        Element root = params.clientXML.listDocuments(0).getRootElement();
                        Element labels = JDomHelper.findDescendantWithAttribute(root, "labels", "id", null);

                        new DialogEditColumns(this, params, metas, labels);
                    }

                    // Refreshes the table after the columns editor call returns, so any change it
                    // made to metas is shown.
                    table.fireTableDataChanged();
                }
            }

            catch (Exception ex) {

                params.showErrorMessage(this, ex);
            }
        }

    ////////////////////////////////////////////////////////////////////
    // Check
    ////////////////////////////////////////////////////////////////////

        @Override
        public boolean isEditable(String key) {

            // A null key counts as editable; any other key is editable unless it is restricted.
            if (key == null)
                return (true);

            return (!restricted.contains(key));
        }
    }

    ////////////////////////////////////////////////////////////////////

    private static class TagListOrDotInputVerifier extends TagListInputVerifier {

        /**
         * Checks ';'-separated tag lists.
         */
        TagListOrDotInputVerifier(JTextComponent input) {

            super(input, ';', false);
        }

        @Override
        protected boolean verify(String str) {

            // A lone "." is accepted without further checks, matching the OK handler, which keeps
            // "." as typed instead of filtering it.
            if (".".equals(str))
                return (true);

            return (super.verify(str));
        }
    }
}
