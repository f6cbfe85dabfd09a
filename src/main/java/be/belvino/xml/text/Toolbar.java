/*
 * Builds a tool bar that several rich-text editors share and drives them from one place. Editors
 * join with register; while any is active, a 500 ms Swing timer sends ticks to actionPerformed,
 * which forwards each tick to every editor, notes the focused one in current and calls update to
 * enable and select the buttons for it. Commands go to the editor from getEditor, or to the Editor
 * that invoked a popup menu, and each is followed by a return of focus and another update.
 * getGlobal keeps one tool bar per window, and the block window is created on the first press of
 * bConfig.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.util.MetaHelper;
import be.belvino.util.data.StringTriple;
import be.belvino.xml.text.form.swing.DialogConfig;
import be.belvino.xml.text.form.swing.SwingItem;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jdom.Element;

/**
 * Tool bar shared by the rich-text editors registered with it. Its timer drives their caret and
 * undo points (Editor.actionPerformed), and its buttons act on the editor that has, or last had,
 * the focus: clipboard, undo, character styles, links, block commands, tables, media and form
 * fields. Buttons the editor does not support (getStylesCaps) are disabled.
 */
public class Toolbar extends JToolBar implements ActionListener, StyleConstants {
    /**
     * Component classes a swing form can receive, as SwingItem and DialogConfig handle them.
     * Those marked '+' in their template go to a sub-menu.
     */
    private static final String[] SWING_COMPONENTS = {
        "javax.swing.JLabel", "javax.swing.JTextField", "be.belvino.util.swing.JTextFieldWithoutPaste", "javax.swing.JPasswordField", "javax.swing.JTextArea",
        "be.belvino.xml.text.form.swing.KeyWords", "be.belvino.util.swing.JDateField", "be.belvino.util.swing.JIntegerSpinner",
        "be.belvino.util.swing.JDoubleSpinner", "javax.swing.JSlider", "javax.swing.JCheckBox", "javax.swing.JRadioButton",
        "javax.swing.JComboBox", "javax.swing.JList", "javax.swing.JTree", "be.belvino.ui.player.XMLButtonColor",
        "be.belvino.xml.text.HtmlEditor", "be.belvino.ui.player.ExpertHtmlEditor", "be.belvino.ui.player.MM",
        "be.belvino.ui.player.Link", "be.belvino.ui.player.AnyLink", "be.belvino.ui.player.SubLink",
        "be.belvino.ui.player.CategoryLink", "be.belvino.ui.player.MediaCategoryLink", "be.belvino.ui.player.Geo",
        "be.belvino.xml.text.form.swing.AutoTable", "be.belvino.ui.player.AutoTabbedPane", "be.belvino.ui.player.AutoTabbedPaneMulti",
        "be.belvino.ui.player.OptionnalContent", "javax.swing.JPanel", "javax.swing.JScrollPane", "javax.swing.JSplitPane",
        "javax.swing.JTabbedPane", "javax.swing.JButton", "be.belvino.xml.text.form.swing.Include",
        "be.belvino.xml.text.form.swing.LinkTree", "be.belvino.ui.player.References", "be.belvino.ui.player.MultiComboBox",
        "be.belvino.ui.player.RawXMLContent", "be.belvino.ui.player.JEditTextAreaContent", "be.belvino.xml.text.form.swing.Special",
        "be.belvino.xml.text.form.swing.Multiplex", "be.belvino.xml.text.form.swing.MultiplexIfpm",
        "be.belvino.xml.text.form.swing.MultiplexInom", "be.belvino.xml.text.form.swing.CategoryLinkTree",
        "be.belvino.users.GroupTree", "be.belvino.ui.player.datadisplay.DataFromURLTable",
        "be.belvino.stats.module.ReportingComponent", "be.belvino.ui.player.AutoLinkTabbedPane",
        "be.belvino.ui.player.AutoFolderTabbedPane"
    };

    /**
     * Templates of the html form fields.
     */
    private static final String[][] HTML_FIELDS = {
        {"input", "text"}, {"input", "password"}, {"input", "checkbox"}, {"input", "radio"}, {"input", "hidden"},
        {"input", "submit"}, {"input", "reset"}, {"textarea", null}, {"select", null}, {"select", "multiple"}
    };

    /**
     * One tool bar per window, for editors that have none.
     */
    private static final Map<Window, Toolbar> GLOBALS = new WeakHashMap<Window, Toolbar>();

    /**
     * Language of the spell checker, chosen in the tool bar; null before any tool bar knew the
     * languages of the server.
     */
    static String currentLanguageForSpellCheck;

    /**
     * Compared by identity in getGlobal: a tool bar built for other params is replaced.
     */
    public final Params params;
    /**
     * Style sheet of the editors of this tool bar, CSS.DEFAULT when null.
     */
    CSS defaultcss;
    /**
     * The block shown by the configuration window, highlighted in the editor.
     */
    BlockInfo blockInfo;
    /**
     * Its selection, not the window's visibility, decides whether update keeps the block window
     * filled.
     */
    final JToggleButton bConfig;
    /**
     * Set only in the constructor, when the server lists spell-check languages; the two word
     * rights follow params.isAdmin().
     */
    boolean SPELL_CHECK_ENABLED, MAY_ADD_WORD, MAY_REMOVE_WORD;

    /**
     * Insertion order decides which focused editor getEditor finds first; adding an editor twice
     * keeps one entry.
     */
    private final Set<Editor> editors = new LinkedHashSet<Editor>();
    /**
     * Target of commands when no registered editor has the focus; reset when that editor is
     * unregistered.
     */
    private Editor current;
    /**
     * Runs only while at least one editor is registered as active.
     */
    private final Timer timer;
    /**
     * Created on the first selection of bConfig, with the tool bar's window as its owner.
     */
    private WindowConfig windowConfig;

    private final JButton bCut, bCopy, bPaste, bUndo, bRedo, bLink, bMeta;
    private final JToggleButton bBold, bItalic, bUnder, bSub, bSup, bStrike;
    private final JButton bUl, bOl, bIndent, bOutdent, bStyle;
    private final JButton bTable, bImage, bAudio, bVideo, bCode, bAnchor, bForm, bSpell;

    public Toolbar(Params params) throws Exception {
        this.params = params;
        // Buttons appear in the order they are created, since button and toggle add them at once.
        bCut = button(I18n.AToms.tr("Couper"), "Couper", null);
        bCopy = button(I18n.AToms.tr("Copier"), "Copier", null);
        bPaste = button(I18n.AToms.tr("Coller"), "Coller", null);
        bUndo = button("\u21b6", "Annuler", null);
        bRedo = button("\u21b7", "Refaire", null);
        addSeparator();
        bBold = toggle("<html><b>G</b></html>", "gras");
        bItalic = toggle("<html><i>I</i></html>", "italique");
        bUnder = toggle("<html><u>S</u></html>", "souligné");
        bSub = toggle("<html>x<sub>2</sub></html>", "indice");
        bSup = toggle("<html>x<sup>2</sup></html>", "exposant");
        bStrike = toggle("<html><strike>B</strike></html>", "barré");
        bLink = button(I18n.AToms.tr("Lien"), "Lien", null);
        bMeta = button(I18n.AToms.tr("Style"), "Style de caractères", null);
        addSeparator();
        // Only these block buttons get an action command; editor.button receives the button
        // itself.
        bStyle = button("H", "Style de paragraphe", "style");
        bUl = button("\u2022", "Liste à\u00a0puces", "ul");
        bOl = button("1.", "Liste numérotée", "ol");
        bIndent = button("\u00bb", "Indentation", "indent");
        bOutdent = button("\u00ab", "Retirer l'indentation", "outdent");
        addSeparator();
        bTable = button(I18n.AToms.tr("Tableau"), "Tableau", null);
        bImage = button(I18n.AToms.tr("Image"), "Image", null);
        bAudio = button(I18n.AToms.tr("Audio"), "Audio", null);
        bVideo = button(I18n.AToms.tr("Vidéo"), "Vidéo", null);
        bCode = button("</>", "Code", null);
        bAnchor = button("#", "Ancre", null);
        bForm = button(I18n.AToms.tr("Champs"), "Champs de formulaire", null);
        addSeparator();

        // The spell checker is offered only when the server knows languages; a server without
        // one leaves the tool bar without it.
        String[] list = null;
        try {
            // A failing call is printed and treated like an empty list.
            list = params.clientXML.getSpellCheckLanguages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        final String[] languages = list;
        if (languages != null && languages.length > 0) {
            SPELL_CHECK_ENABLED = true;
            // Only administrators may add words to or remove words from the dictionary.
            MAY_ADD_WORD = MAY_REMOVE_WORD = params.isAdmin();
            bSpell = button("ABC", "Orthographe", null);
            final JComboBox cbLanguages = new JComboBox(languages);
            // Like every button here, the combo box does not take the focus, so the editor keeps
            // it and getEditor still finds it when a command fires.
            cbLanguages.setFocusable(false);
            // Caps the width at the preferred size, so the tool bar's layout does not stretch the
            // combo box.
            cbLanguages.setMaximumSize(cbLanguages.getPreferredSize());
            // The language is static and shared by all tool bars: the first one picks the first
            // language, later ones show the current choice, and a change in any combo box applies
            // to all.
            if (currentLanguageForSpellCheck == null)
                currentLanguageForSpellCheck = languages[0];
            cbLanguages.setSelectedItem(currentLanguageForSpellCheck);
            cbLanguages.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    currentLanguageForSpellCheck = (String) cbLanguages.getSelectedItem();
                }
            });
            add(cbLanguages);
        } else
            bSpell = null;

        bConfig = new JToggleButton("\u00b6");
        bConfig.setToolTipText(I18n.AToms.tr("Configuration du bloc"));
        bConfig.setFocusable(false);
        bConfig.addActionListener(this);
        add(bConfig);

        Utils.setFont(this, AbstractModule.MINI_FONT);
        // Created stopped; register starts it with the first active editor.
        timer = new Timer(500, this);
        // No editor is current yet, so this disables the editing buttons.
        update();
    }

    private JButton button(String text, String tip, String command) {
        JButton b = new JButton(text);
        b.setToolTipText(I18n.AToms.tr(tip));
        // A focusable button would take the focus from the editor on click, and getEditor would
        // then fall back on current.
        b.setFocusable(false);
        // Without a command the button text is used; dispatch compares sources, so only the block
        // buttons need one.
        if (command != null)
            b.setActionCommand(command);
        b.addActionListener(this);
        add(b);
        return b;
    }

    private JToggleButton toggle(String text, String tip) {
        JToggleButton b = new JToggleButton(text);
        b.setToolTipText(I18n.AToms.tr(tip));
        b.setFocusable(false);
        b.addActionListener(this);
        add(b);
        return b;
    }

    /**
     * Loads the style sheet of the editors (meta STYLES_ATOMS_CSS) from the site of the category,
     * its PUBLICATION meta, inherited; with no site nor sheet, CSS.DEFAULT stays.
     */
    public void loadCSS(int idc) {
        try {
            // The site is the inherited PUBLICATION meta of category idc; a relative sheet path is
            // resolved against it, and an absolute one is used as is.
            String site = params.clientXML.getCategoryMeta(idc, "PUBLICATION", true);
            String sheet = params.clientXML.getATomsMeta(MetaHelper.atoms.STYLES_ATOMS_CSS);
            // Either value missing keeps the current style sheet; a failing download or parse is
            // printed and keeps it too.
            if (site != null && sheet != null)
                defaultcss = new CSS(new InputStreamReader(new URL(new URL(site), sheet).openStream(), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The tool bar of a window, created on first use.
     */
    public static synchronized Toolbar getGlobal(Window window, Params params) throws Exception {
        // The map holds its windows weakly, so a tool bar goes with a window that is no longer
        // reachable.
        Toolbar toolbar = GLOBALS.get(window);
        // Synchronized on the class, so two callers for one window with the same params get the
        // same tool bar.
        if (toolbar == null || toolbar.params != params) {
            toolbar = new Toolbar(params);
            GLOBALS.put(window, toolbar);
        }
        return toolbar;
    }

    /**
     * Active editors receive the timer ticks and the commands; others are forgotten.
     */
    void register(Editor editor, boolean active) {
        if (active) {
            editors.add(editor);
            // The first active editor starts the ticks.
            if (!timer.isRunning())
                timer.start();
        } else {
            editors.remove(editor);
            // An unregistered editor must not stay the fallback target of commands.
            if (current == editor)
                current = null;
            // The timer stops with the last editor, and a later registration restarts it.
            if (editors.isEmpty())
                timer.stop();
        }
    }

    /**
     * The focused editor, else the last one that had the focus.
     */
    private Editor getEditor() {
        // The first focused editor in registration order is remembered in current, so it stays the
        // target after the focus moves to another component.
        for (Editor editor : editors)
            if (editor.isFocusOwner())
                return current = editor;
        return current;
    }

    /**
     * Lets the user pick a size and inserts an empty table of that size at the caret.
     */
    void showTablePopup() {
        final Editor editor = getEditor();
        // Nothing is offered without an editable editor.
        if (editor == null || !editor.isEditable())
            return;
        final JPopupMenu popup = new JPopupMenu();
        JPanel panel = new JPanel(new FlowLayout());
        // Both sizes start at 2 and range from 1 to 99.
        final JSpinner rows = new JSpinner(new SpinnerNumberModel(2, 1, 99, 1));
        final JSpinner cols = new JSpinner(new SpinnerNumberModel(2, 1, 99, 1));
        JButton ok = new JButton(I18n.AToms.tr("Insérer"));
        panel.add(new JLabel(I18n.AToms.tr("Lignes :")));
        panel.add(rows);
        panel.add(new JLabel(I18n.AToms.tr("Colonnes :")));
        panel.add(cols);
        panel.add(ok);
        popup.add(panel);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                popup.setVisible(false);
                editor.insert(new Table(editor, null, ((Number) rows.getValue()).intValue(), ((Number) cols.getValue()).intValue()));
                editor.requestFocusInWindow();
            }
        });
        // Shown below the table button when it is on screen, else at the caret of the editor.
        if (bTable.isShowing())
            popup.show(bTable, 0, bTable.getHeight());
        else
            popup.show(editor, editor.caretPoint.x, editor.caretPoint.y);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == timer) {
            // A copy lets an editor register or unregister during its tick without breaking the
            // iteration over the set.
            for (Editor editor : editors.toArray(new Editor[editors.size()])) {
                if (editor.isFocusOwner())
                    current = editor;
                editor.actionPerformed(e);
            }
            // The buttons thus follow the editor state on every tick, even when no command is
            // given.
            update();
            return;
        }
        Editor editor = getEditor();
        // A command from a context menu targets the Editor that opened the menu, not the focused
        // one.
        if (source instanceof JMenuItem && ((JMenuItem) source).getParent() instanceof JPopupMenu
                && ((JPopupMenu) ((JMenuItem) source).getParent()).getInvoker() instanceof Editor)
            editor = (Editor) ((JPopupMenu) ((JMenuItem) source).getParent()).getInvoker();
        // Handled before the editable check, so the block window can be closed even with no
        // editable editor.
        if (source == bConfig) {
            config(editor);
            return;
        }
        if (editor == null || !editor.isEditable())
            return;
        try {
            String command = e.getActionCommand();
            // Menu items are told apart by their name, "clipboard" or "style", and then by their
            // action command.
            if (source instanceof JMenuItem && "clipboard".equals(((JMenuItem) source).getName())) {
                if ("copy".equals(command))
                    editor.copy();
                else if ("cut".equals(command))
                    editor.cut();
                else if ("paste".equals(command))
                    editor.paste();
            } else if (source instanceof JMenuItem && "style".equals(((JMenuItem) source).getName())) {
                if ("bold".equals(command))
                    style(editor, STYLE_BOLD);
                else if ("italic".equals(command))
                    style(editor, STYLE_ITALIC);
                else if ("link".equals(command))
                    link(editor);
            } else if (source == bCut)
                editor.cut();
            else if (source == bCopy)
                editor.copy();
            else if (source == bPaste)
                editor.paste();
            else if (source == bUndo)
                editor.undo();
            else if (source == bRedo)
                editor.redo();
            else if (source == bBold)
                style(editor, STYLE_BOLD);
            else if (source == bItalic)
                style(editor, STYLE_ITALIC);
            else if (source == bUnder)
                style(editor, STYLE_UNDER);
            else if (source == bSub)
                style(editor, STYLE_SUB);
            else if (source == bSup)
                style(editor, STYLE_SUP);
            else if (source == bStrike)
                style(editor, STYLE_STRIKE);
            else if (source == bLink)
                link(editor);
            else if (source == bMeta)
                showMetas(editor);
            else if (source == bUl || source == bOl || source == bIndent || source == bOutdent || source == bStyle)
                editor.button((JButton) source);
            else if (source == bTable)
                showTablePopup();
            else if (source == bImage)
                editor.insertImage();
            else if (source == bAudio || source == bVideo) {
                // Video when the video button fired, audio otherwise; the settings open only when
                // the editor accepted the insert.
                AudioVideo media = new AudioVideo(source == bVideo);
                if (editor.insert(media))
                    media.edit();
            } else if (source == bCode)
                editor.insertCode();
            else if (source == bAnchor)
                editor.insertSpecial(new Element("a").setAttribute("type", "NAME").setAttribute("name", "").setAttribute("id", ""));
            else if (source == bForm)
                showForms(editor);
            else if (source == bSpell)
                editor.spellcheck();
            // Focus goes back to the editor and the buttons are refreshed at once instead of at
            // the next tick.
            editor.requestFocusInWindow();
            update();
        } catch (Exception ex) {
            // Any failure is shown to the user, relative to the editor in use.
            params.showErrorMessage(editor, ex);
        }
    }

    /**
     * Sets the style on the selection, or removes it when the whole selection has it.
     */
    private static void style(Editor editor, int style) {
        TextInfo info = editor.getTextInfo();
        // Removal is asked for with the negated constant: a selection that is all bold gets
        // -STYLE_BOLD.
        if (info != null)
            editor.changeStyle(info.getState(style) ? -style : style, null, null, null, null);
    }

    private void link(Editor editor) {
        TextInfo info = editor.getTextInfo();
        if (info == null)
            return;
        // The dialog opens with the link, alternative text and target of the selection.
        StringTriple link = DialogLink.select(editor, params, info.link, info.alt, info.target);
        // A null or empty address calls changeStyle with no address; otherwise the address and the
        // two other values go along.
        if (link.s1 == null || link.s1.length() == 0)
            editor.changeStyle(STYLE_LINK, null, null, null, null);
        else
            editor.changeStyle(STYLE_LINK, null, link.s1, link.s2, link.s3);
    }

    /**
     * Character classes of the style sheet: "span.x" and ".x" give x.
     */
    private void showMetas(final Editor editor) {
        if (editor.getTextInfo() == null)
            return;
        JPopupMenu popup = new JPopupMenu();
        Set<String> metas = new LinkedHashSet<String>();
        // Both "span.note" and ".note" give note once; the set keeps first-seen order, and
        // selectors such as "p.note" are ignored.
        for (Iterator<Map.Entry<String, StyleDefinition>> i = editor.getCSS().getDefinitionEntries(); i.hasNext();) {
            String selector = i.next().getKey();
            if (selector.startsWith("span."))
                metas.add(selector.substring(5));
            else if (selector.startsWith("."))
                metas.add(selector.substring(1));
        }
        // The orthographe class is never offered.
        metas.remove("orthographe");
        // The first item passes a null class, labelled with the translated word for none.
        popup.add(metaItem(editor, null, "<" + I18n.AToms.tr("aucun") + ">"));
        for (String meta : metas)
            popup.add(metaItem(editor, meta, meta));
        popup.show(bMeta, 0, bMeta.getHeight());
    }

    private JMenuItem metaItem(final Editor editor, final String meta, String text) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Passes the chosen class, or null from the first item.
                editor.changeStyle(STYLE_META, meta, null, null, null);
                editor.requestFocusInWindow();
            }
        });
        return item;
    }

    /**
     * The fields the editor accepts: html form fields, swing form components allowed for the
     * usage of the form, and the editor's own custom fields. The chosen field is inserted at the
     * caret and its settings are opened.
     */
    private void showForms(final Editor editor) throws Exception {
        JPopupMenu popup = new JPopupMenu();
        // Each group depends on its own capability bit, so one editor may get html, swing and
        // custom fields together.
        int caps = editor.getStylesCaps();
        if ((caps & STYLE_FORM_HTML) != 0)
            for (final String[] field : HTML_FIELDS) {
                // Labels read "input text" or, without a second value, just "textarea".
                JMenuItem item = new JMenuItem(field[1] == null ? field[0] : field[0] + " " + field[1]);
                popup.add(item);
                item.addActionListener(new FormAction(editor) {
                    Form create() throws Exception {
                        // Inputs get their type from the template; any other field with a second
                        // value gets it as a boolean-style attribute, so "select multiple" becomes
                        // multiple="multiple".
                        Element e = new Element(field[0]).setAttribute("name", "");
                        if (field[0].equals("input"))
                            e.setAttribute("type", field[1]);
                        else if (field[1] != null)
                            e.setAttribute(field[1], field[1]);
                        return new Form(null, e);
                    }
                });
            }
        // Swing components need a SwingEditor, whose form usage filters them.
        if ((caps & STYLE_FORM_SWING) != 0 && editor instanceof SwingEditor) {
            int usage = ((SwingEditor) editor).getFormUsage();
            JMenu more = new JMenu(I18n.AToms.tr("Autres"));
            for (final String clz : SWING_COMPONENTS) {
                JMenuItem item = new JMenuItem(clz.substring(clz.lastIndexOf('.') + 1));
                // A class accepted by the first check goes in the menu, one accepted only by the
                // second goes in the sub-menu, and any other is skipped before a listener is
                // added.
                if (DialogConfig.isOkForUsage(clz, usage, false))
                    popup.add(item);
                else if (DialogConfig.isOkForUsage(clz, usage, true))
                    more.add(item);
                else
                    continue;
                item.addActionListener(new FormAction(editor) {
                    Form create() throws Exception {
                        // The class is instantiated by reflection through its no-argument
                        // constructor only when the item is chosen; a failure reaches FormAction's
                        // error message.
                        return new Form(null, SwingItem.prepareNew(editor, (JComponent) Class.forName(clz).newInstance()));
                    }
                });
            }
            // An empty sub-menu is left out.
            if (more.getItemCount() > 0)
                popup.add(more);
        }
        if ((caps & STYLE_FORM_CUSTOM) != 0)
            for (final String name : editor.getCustomFormItems()) {
                JMenuItem item = new JMenuItem(name);
                popup.add(item);
                item.addActionListener(new FormAction(editor) {
                    Form create() {
                        return new Form(null, editor, name);
                    }
                });
            }
        Utils.setFont(popup, AbstractModule.MINI_FONT);
        // With no capability bit set the popup is empty, and update disables bForm in that case.
        popup.show(bForm, 0, bForm.getHeight());
    }

    /**
     * Shared steps of a form item: create runs only when the item is chosen, the field opens its
     * settings only if the editor accepted it, and errors go to the error dialog.
     */
    private abstract class FormAction implements ActionListener {
        final Editor editor;

        FormAction(Editor editor) {
            this.editor = editor;
        }

        abstract Form create() throws Exception;

        public void actionPerformed(ActionEvent e) {
            try {
                Form form = create();
                if (editor.insert(form))
                    form.edit();
                editor.requestFocusInWindow();
            } catch (Exception ex) {
                params.showErrorMessage(editor, ex);
            }
        }
    }

    /**
     * Shows or hides the configuration window of the selected block.
     */
    private void config(Editor editor) {
        // Unselecting hides the window, drops the block and repaints the editor so its highlight
        // goes.
        if (!bConfig.isSelected()) {
            if (windowConfig != null)
                windowConfig.setVisible(false);
            blockInfo = null;
            if (editor != null)
                editor.repaint();
            return;
        }
        if (windowConfig == null) {
            Window window = SwingUtilities.getWindowAncestor(this);
            // The window needs a Frame or a Dialog as owner; anywhere else the button is
            // unselected again and nothing opens.
            if (window instanceof Frame)
                windowConfig = new WindowConfig((Frame) window, this);
            else if (window instanceof Dialog)
                windowConfig = new WindowConfig((Dialog) window, this);
            else {
                bConfig.setSelected(false);
                return;
            }
        }
        // update shows the block of the current editor in the window.
        update();
    }

    /**
     * Follows the state of the current editor: available commands, styles of the selection and
     * the block shown by the configuration window.
     */
    private void update() {
        // Reads current rather than calling getEditor; the timer keeps current on the focused
        // editor.
        Editor editor = current;
        boolean editable = editor != null && editor.isEditable();
        // A read-only or missing editor gives no capabilities and no text info, which disables
        // every style button.
        int caps = editable ? editor.getStylesCaps() : 0;
        TextInfo info = editable ? editor.getTextInfo() : null;
        boolean selection = editable && editor.selection();
        bCut.setEnabled(selection);
        bCopy.setEnabled(selection);
        bPaste.setEnabled(editable);
        // undo() first records the current state, so it may succeed while hasUndo() is false.
        bUndo.setEnabled(editable);
        bRedo.setEnabled(editable && editor.undo.hasRedo());
        style(bBold, caps, info, STYLE_BOLD);
        style(bItalic, caps, info, STYLE_ITALIC);
        style(bUnder, caps, info, STYLE_UNDER);
        style(bSub, caps, info, STYLE_SUB);
        style(bSup, caps, info, STYLE_SUP);
        style(bStrike, caps, info, STYLE_STRIKE);
        bLink.setEnabled(info != null && (caps & STYLE_LINK) != 0);
        bMeta.setEnabled(info != null && (caps & STYLE_META) != 0);
        // These need only an editable editor, not a capability bit.
        for (AbstractButton b : new AbstractButton[] {bStyle, bUl, bOl, bIndent, bOutdent, bTable, bImage, bAudio, bVideo, bCode, bAnchor})
            b.setEnabled(editable);
        bForm.setEnabled((caps & (STYLE_FORM_HTML | STYLE_FORM_SWING | STYLE_FORM_CUSTOM)) != 0);
        if (bSpell != null)
            bSpell.setEnabled(editable);
        // Closing the window only unselects the button.
        if (!bConfig.isSelected() && windowConfig != null && windowConfig.isVisible()) {
            windowConfig.setVisible(false);
            blockInfo = null;
        }
        // The previous block is passed to getBlockInfo; a null answer leaves the window as it is.
        if (editable && bConfig.isSelected() && windowConfig != null) {
            BlockInfo info2 = editor.getBlockInfo(blockInfo);
            if (info2 != null)
                windowConfig.fill(editor, info2);
        }
    }

    private static void style(JToggleButton b, int caps, TextInfo info, int style) {
        // Enabled only with text info and the capability bit; the selection mirrors the state of
        // the style in the selected text.
        b.setEnabled(info != null && (caps & style) != 0);
        b.setSelected(info != null && info.getState(style));
    }
}
