/*
 * Runs the document module of the main window: a category tree on the left, a per-category view on
 * the right, and every menu, toolbar, drag-and-drop and bookmark command that acts on them through
 * params.clientXML. Selecting a tree node reaches valueChanged, which refreshes command states,
 * loads the category's custom actions and calls askForReload; askForReload swaps in the view that
 * AbstractViewXML.getViewFor picks and asks it to reload. executeCommand first offers each command
 * to the current view and handles it here only if the view declines. Batches of server calls run
 * inside params.clientXML.multipleSend with RunnableClient bodies. The methods share the view,
 * searchContext, the setOn/setOff command sets and the static last restore destination.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.awt.ExtensionFileFilter;
import be.belvino.awt.Utils;
import be.belvino.classifier.ModuleClassifier;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.editor.MainFrame;
import be.belvino.mailing.DialogMailing;
import be.belvino.modules.editor.template.TemplateEditor;
import be.belvino.newsletter.DialogNewsletter;
import be.belvino.remote.Client;
import be.belvino.remote.MethodCall;
import be.belvino.remote.MultipleSendIterator;
import be.belvino.remote.RunnableClient;
import be.belvino.remote.StateConstants;
import be.belvino.stats.Editor;
import be.belvino.stats.Newsletter;
import be.belvino.users.RightConstants;
import be.belvino.util.Filter;
import be.belvino.util.FormItem;
import be.belvino.util.Helper;
import be.belvino.util.Item;
import be.belvino.util.MetaHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.ListInt;
import be.belvino.util.data.SetInt;
import be.belvino.util.io.FileHelper;
import be.belvino.util.jdom.SortedOutputter;
import be.belvino.xml.edit.DialogPickCat;
import be.belvino.xml.edit.module.export.Export;
import be.belvino.xml.edit.module.export.Import;
import be.belvino.xml.ui.player.XmlEditor;
import be.belvino.xml.xsl.TransformatorDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Implements three listeners. Tree selection changes go to valueChanged, drag-and-drop events over
 * the tree go to the dragXxx/drop methods, and ActionListener serves only the drag-and-drop timer,
 * since actionPerformed ignores every other source.
 */
public final class ModuleXML extends AbstractModule implements TreeSelectionListener, DropTargetListener, ActionListener {

    /**
     * Temps à attendre pour le dépliage de la catégorie sous le curseur en
     * drag&drop, en ms
     */
    private static final int DRAG_AND_DROP_REPAINT = 2000;

    /** Dernière destination en cas de restauration */
    private static String undeleteDestination = null;

    /** True si l'utilisateur a les droits de gestion sur le module XML */
    public final boolean isManager;

    /** Arbre de navigation des catégories */
    public CategoryTree tree;

    /** Composant de visualisation de la catégorie sélectionnée */
    private AbstractViewXML view;

    /** Panel de recherche. */
    final SearchPanel searchPanel;

    /** Bouton de lien vers l'hôte */
    public JButton bHost;

    /** Zone de status pour le module */
    public JLabel status;

    /** Bouton d'arrêt d'une tâche effectué dans la vue */
    public JButton bStop;

    /** Zone d'informations sur les tâches en cours */
    public JLabel progress;

    /** Contrôleur pour les actions personnalisées */
    public CustomActionInvoker customActions;

    /** Timer pour le drag & drop. */
    private final Timer timerDragAndDrop;

    /**
     * Partie de l'arbre qui est survolée pendant le drag&drop, ou null si
     * non-survolée
     */
    private TreePath dragOver = null;

    /** Date à laquelle on a commencé à survoler dragOver */
    private long dragOverTime = 0;

    /** Ensemble des catégories affichées, ou null pour toutes */
    public final SetInt tops;

    /**
     * Contexte de recherche courant, ou null
     */
    SearchContext searchContext;

    /**
     * Constructeur
     * 
     * @param main
     *            la fenêtre principale
     * @param param
     *            liste facultative d'alias de catégories séparés par des
     *            virgules
     */
    public ModuleXML(AbstractWindow main, Object param) throws Exception {
        // The base class receives the module title, the code "XML", the icon and the list of
        // command names the module declares; display names for some of them come from
        // getCommandName below.
        super(
            main,
            I18n.AToms.tr("Documents"),
            "XML",
            ToolkitHelper.getIcon("images/16x16/page.png"),
            new String[] {
                "NEW_CAT", "DELETE_CAT", "EDIT_CAT", "UP_CAT", "DOWN_CAT",
                "COMPACT", "BACKUP", "DOWNLOAD_BACKUP", "INDEX_ALL", "EXPORT",
                "IMPORT", "EXPORT_URL", "DEAD_LINKS", "COPY_CAT", "FIND_DOC",
                "DUPLICATE", "UP_LINK", "DOWN_LINK", "NEW_DOC", "DELETE_DOC",
                "OPEN", "RELOAD", "LINK", "MOVE", "STRUCTURE", "XML",
                "VERSION", "FORM", "TRANSFORMATION", "NEWSLETTER", "MAILING",
                "CLASSIFY", "META_ATOMS", "TRANSLATE", "TEMPLATES_EDITOR",
                "BOOKMARK_ADD", "BOOKMARK_DEL", "BOOKMARK_MANAGE",
                "PREFERENCES",
            }
        );

        // Rights are read once, here. The menu items added by this constructor are not revisited
        // if rights change later in the session.
        isManager = main.hasRightOnModule("XML", RightConstants.MANAGE);
        // Only managers get the re-index, compact, backup and backup-download entries in the Files
        // menu; executeCommand itself does not check isManager again for these commands.
        if (isManager) {
            main.addSeparator(MainFrame.MENU_FILES);
            main.addMenuItem(
                MainFrame.MENU_FILES,
                "INDEX_ALL",
                ToolkitHelper.getIcon("images/16x16/data_sort.png"),
                I18n.AToms.tr("Ré-indexer tout"));
            main.addMenuItem(MainFrame.MENU_FILES, "COMPACT",
                ToolkitHelper.getIcon("images/16x16/arrow_in.png"),
                I18n.AToms.tr("Compacter"));
            main.addMenuItem(MainFrame.MENU_FILES, "BACKUP",
                ToolkitHelper.getIcon("images/16x16/database.png"),
                I18n.AToms.tr("Backuper"));
            main.addMenuItem(MainFrame.MENU_FILES, "DOWNLOAD_BACKUP",
                ToolkitHelper.getIcon("images/16x16/database_save.png"),
                I18n.AToms.tr("Décharger le backup"));
        }
        main.addSeparator(MainFrame.MENU_FILES);
        main.addMenuItem(MainFrame.MENU_FILES, "EXPORT",
            ToolkitHelper.getIcon("images/16x16/database_go.png"),
            I18n.AToms.tr("Exporter"));
        main.addMenuItem(MainFrame.MENU_FILES, "IMPORT",
            ToolkitHelper.getIcon("images/16x16/database_gear.png"),
            I18n.AToms.tr("Importer"));
        // The specific-export entry appears only when the EXPORT_URL meta gives a non-null value
        // through getStringOrNull; doSpecificExport applies the same test before it builds the
        // URL.
        if (StringHelper.getStringOrNull(params.clientXML.getATomsMeta("EXPORT_URL")) != null) {
            main.addMenuItem(MainFrame.MENU_FILES, "EXPORT_URL",
                ToolkitHelper.getIcon("images/16x16/more_exports.png"),
                I18n.AToms.tr("Export spécifique"));
        }

        // The MANAGE right on XML is queried again here rather than read from isManager; both give
        // the same answer at construction time.
        if (main.hasRightOnModule("XML", RightConstants.MANAGE)) {
            main.addSeparator(MainFrame.MENU_FILES);
            main.addMenuItem(MainFrame.MENU_FILES, "DEAD_LINKS",
                ToolkitHelper.getIcon("images/16x16/link_delete.png"),
                I18n.AToms.tr("Recherche des liens morts"));
        }

        // The FORM tool needs two conditions at once: the ENABLE_V1_FORMS meta must be exactly the
        // string "true", and the user needs READ on the FORM module.
        if ("true".equals(params.clientXML.getATomsMeta("ENABLE_V1_FORMS"))
                && main.hasRightOnModule("FORM", RightConstants.READ)) {
            main.addMenuItem(MainFrame.MENU_TOOLS, "FORM",
                ToolkitHelper.getIcon("images/16x16/application_form.png"),
                I18n.AToms.tr("Formulaire"));
        }
        if (main.hasRightOnModule("TRANSFORMATION", RightConstants.READ)) {
            main.addMenuItem(MainFrame.MENU_TOOLS, "TRANSFORMATION",
                ToolkitHelper.getIcon("images/16x16/gear_in.png"),
                I18n.AToms.tr("Transformation"));
        }
        if (main.hasRightOnModule("NEWSLETTER", RightConstants.READ)) {
            main.addMenuItem(MainFrame.MENU_TOOLS, "NEWSLETTER",
                ToolkitHelper.getIcon("images/16x16/email.png"),
                I18n.AToms.tr("Newsletter"));
        }
        if (main.hasRightOnModule("MAILING", RightConstants.WRITE)) {
            main.addMenuItem(MainFrame.MENU_TOOLS, "MAILING",
                ToolkitHelper.getIcon("images/16x16/email.png"),
                I18n.AToms.tr("Envoi de mailing"));
        }
        // Admins get the meta-information editor, the translation update and the template editor;
        // executeCommand checks isAdmin again for META_ATOMS and TEMPLATES_EDITOR.
        if (params.isAdmin()) {
            main.addMenuItem(MainFrame.MENU_TOOLS, "META_ATOMS",
                ToolkitHelper.getIcon("images/16x16/server_information.png"),
                I18n.AToms.tr("Méta-Informations"));
            main.addMenuItem(MainFrame.MENU_TOOLS, "TRANSLATE",
                ToolkitHelper.getIcon("images/16x16/locate.png"),
                I18n.AToms.tr("Traduire"));
            main.addMenuItem(MainFrame.MENU_TOOLS, "TEMPLATES_EDITOR",
                ToolkitHelper.getIcon("images/16x16/document_background.png"),
                I18n.AToms.tr("Éditeur de templates"));
        }
        // The bookmarks menu is rebuilt each time it opens, because menuSelected calls
        // loadMenuBookmarks (which empties and refills it) and then updateMenuBookmarks. It is
        // wired only when that menu exists and main is a MainFrame.
        JMenu menu = main.getMenu(MainFrame.MENU_BOOKMARKS);
        if (menu != null && main instanceof MainFrame) {
            menu.addMenuListener(new MenuListener() {

                @Override
                public void menuSelected(MenuEvent e) {
                    try {
                        loadMenuBookmarks();
                        updateMenuBookmarks();
                    }
                    catch (Exception ex) {
                        // A failure while rebuilding is only printed, so the menu can be left with
                        // just the items added before the exception.
                        ex.printStackTrace();
                    }
                }

                @Override
                public void menuDeselected(MenuEvent e) {
                }

                @Override
                public void menuCanceled(MenuEvent e) {
                }
            });
        }

        // searchPanel is final and must be set in the constructor; askForReload later passes it to
        // updateComponents on every view change.
        searchPanel = new SearchPanel(this);

        // The optional param is a comma-separated alias list. For "news,unknown", where news
        // resolves to 12 and unknown yields 0, tops becomes {12}. An id counts only if it is
        // positive and the category has a name.
        SetInt si = null;
        if (param != null) {
            si = new SetInt();
            Tokenizer tokenizer = new Tokenizer(param.toString(), ',');
            while (tokenizer.hasMoreTokens()) {
                String s = tokenizer.nextToken();
                int cat = params.clientXML.getCategoryForAlias(s);
                if (cat > 0 && params.clientXML.getCategoryName(cat) != null) {
                    si.add(cat);
                }
            }
            // An empty result collapses to null, which the tops field treats as "all categories",
            // so a list of unresolvable aliases shows the whole tree.
            if (si.isEmpty()) {
                si = null;
            }
        }
        tops = si;

        // A 500 ms tick drives hover expansion and auto-scroll during drag-and-drop. It is started
        // only in dragOver and stopped in dragExit, select, deselect and when the window is not
        // active.
        timerDragAndDrop = new Timer(500, this);
    }

    /**
     * Builds the Swing parts once the constructor has finished. The order matters: tree exists
     * before super.init, and getLeftComponent wraps tree, so tree must be built before anything
     * asks for the left component.
     */
    @Override
    protected void init(Properties prop) throws Exception {
        // When the module lives inside a Dialog (a picker-style use), the tree hides its root and
        // the third CategoryTree argument is false.
        boolean isDialog = main.owner instanceof Dialog;
        tree = new CategoryTree(
            params,
            tops,
            !isDialog && main.hasRightOnModule("XML", RightConstants.READ));
        tree.addTreeSelectionListener(this);
        tree.setRootVisible(!isDialog);
        // The DropTarget attaches itself to tree; no reference is kept. It accepts copy, move and
        // link actions, and the chosen command is read later from the transferable in drop.
        new DropTarget(tree, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, this);

        // The empty button is handed to CustomActionInvoker, which fills it from category metas in
        // valueChanged, and is then placed on the right toolbar.
        JButton bCustom = new JButton();
        customActions = new CustomActionInvoker(this, bCustom);
        tbRight.add(bCustom);

        ImageIcon docIcon = getDocumentIcon(false);

        // VERSION is on the toolbar for everyone and XML only for admins. Both use the same
        // document icon.
        addToolbarButton(true, "VERSION", docIcon);
        if (params.isAdmin()) {
            addToolbarButton(true, "XML", docIcon);
        }

        // The host button's action goes to main, not to this module, under the command GO_TO_HOST;
        // executeCommand has a matching branch that offers an authenticated or plain browser
        // session.
        bHost =
            new JButton(
                params.clientXML.host.toString(),
                ToolkitHelper.getIcon("images/16x16/world.png"));
        statusPanel.add(bHost, BorderLayout.EAST);
        bHost.setMargin(new Insets(1, 1, 1, 1));
        bHost.setActionCommand("GO_TO_HOST");
        bHost.addActionListener(main);
        bHost.setFont(MICRO_FONT);
        status = new JLabel(" ", JLabel.CENTER);
        statusPanel.add(status, BorderLayout.CENTER);
        status.setFont(MICRO_FONT);
        // The left part of the status bar holds the stop button and the progress label. The stop
        // button starts disabled, and the STOP command forwards to view.cancel().
        JPanel prog = new JPanel(new BorderLayout());
        statusPanel.add(prog, BorderLayout.WEST);
        progress = new JLabel(ToolkitHelper.getIcon("images/16x16/empty.png"));
        prog.add(progress, BorderLayout.CENTER);
        progress.setFont(MICRO_FONT);
        bStop = new JButton(ToolkitHelper.getIcon("images/16x16/cancel.png"));
        prog.add(bStop, BorderLayout.WEST);
        bStop.setMargin(new Insets(1, 1, 1, 1));
        bStop.setEnabled(false);
        bStop.setActionCommand("STOP");
        bStop.addActionListener(main);
        // super.init runs last, once every field it might reach (tree, status, progress, bStop) is
        // set.
        super.init(prop);
    }

    @Override
    protected JComponent getLeftComponent() {
        return new JScrollPane(tree);
    }

    @Override
    protected JComponent getRightComponent() {
        // Only an empty placeholder; the real right-hand content is the current view's main panel,
        // installed by updateComponents in askForReload.
        return new JPanel();
    }

    @Override
    protected JComponent getSearchComponentDocument() {
        return searchPanel;
    }

    @Override
    public void documentChanged(String code, int idd) {
        // Only XML changes trigger a reload. The idd is not used.
        if (code.equals("XML")) {
            // code must be non-null, since equals is called on it. The 100 ms delay goes to the
            // view's reload request.
            askForReload(100);
        }
    }

    @Override
    protected String getCommandName(String command) {
        if ("VERSION".equals(command)) {
            return I18n.AToms.tr("Versions du document");
        }
        else if ("XML".equals(command)) {
            return I18n.AToms.tr("Contenu XML");
        }
        else if ("DUPLICATE".equals(command)) {
            return I18n.AToms.tr("Dupliquer / Lier");
        }
        else {
            // Commands other than the three above fall back to the base class's default naming.
            return super.getCommandDefaultName(command);
        }
    }

    /**
     * Returns true when the command was handled here or by the view, and false for commands it
     * does not know. TRANSFORMATION, MAILING and an unresolved BOOKMARK_ also return false, even
     * though they have run.
     */
    @Override
    public boolean executeCommand(String command) throws Exception {
        // The current view gets first refusal: when it returns true from its own executeCommand,
        // none of the branches below run.
        if (view == null || !view.executeCommand(command)) {
            // Most branches compare command with ==, which matches only the same String instance,
            // such as the interned literals used as command names. The BOOKMARK_ prefix test and
            // PREFERENCES use startsWith and equals instead.
            if (command == "EXPORT") {
                doExport();
            }
            else if (command == "IMPORT") {
                doImport();
            }
            else if (command == "EXPORT_URL") {
                doSpecificExport();
            }
            else if (command == "INDEX_ALL") {
                if (JOptionPane.showConfirmDialog(main.owner, I18n.AToms.tr("Voulez-vous réindexer tous les documents de la catégorie sélectionnée?"),
                    I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    // Re-indexing is scoped to the selected category's id. The reload uses a
                    // longer 500 ms delay than the usual 100 ms.
                    params.clientXML.indexAllDocuments(getSelectedCategory().getID());
                    askForReload(500);
                }
            }
            else if (command == "BACKUP") {
                // The backup starts with no confirmation, unlike COMPACT below.
                params.clientXML.backupAllDocuments();
            }
            else if (command == "COMPACT") {
                // Compacting requires two consecutive YES answers. Any other answer to either
                // dialog leaves the data untouched.
                if (JOptionPane.showConfirmDialog(
                    main.owner,
                    I18n.AToms.tr("Etes-vous sûr de vouloir supprimer\ntoutes les anciennes versions des\ndocuments de la base de données ?"),
                    I18n.AToms.tr("Confirmation"),
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    if (JOptionPane.showConfirmDialog(main.owner, I18n.AToms.tr("Attention, cette opération est irréversible\net peut prendre beaucoup de temps"), I18n.AToms.tr("Confirmation"),
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        params.clientXML.compactAllDocuments();
                    }
                }
            }
            else if (command == "DEAD_LINKS") {
                // The dialog is built on the first Frame found from main.owner, because the owner
                // may itself be a dialog.
                new DialogDeadLinks(Utils.getFirstFrame(main.owner), params, getSelectedCategory());
            }
            else if (command == "DOWNLOAD_BACKUP") {
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setDialogTitle(I18n.AToms.tr("Décharger le backup"));
                fileChooser.setFileFilter(new ExtensionFileFilter("backup", "zip"));
                fileChooser.setAcceptAllFileFilterUsed(false);
                File dir = MainFrame.getCurrentDir("backup");
                // The default name stamps the current time with "yyyy_MM_dd-kk_mm". At 14:30 the
                // suffix ends in -14_30, and because 'kk' counts hours 1 to 24, a time just after
                // midnight prints 24 rather than 00.
                fileChooser.setSelectedFile(new File(
                    dir,
                    "backup_" + new SimpleDateFormat("yyyy_MM_dd-kk_mm").format(new Date()) + ".zip"));
                if (fileChooser.showSaveDialog(main.owner) == JFileChooser.APPROVE_OPTION) {
                    // The chosen directory is remembered as soon as the dialog is approved, even
                    // if the overwrite question below is then refused.
                    MainFrame.setCurrentDir("backup", fileChooser.getCurrentDirectory());
                    File file = fileChooser.getSelectedFile();
                    if (file != null) {
                        if (file.exists()) {
                            // Overwriting needs an explicit OK. Cancel or closing the dialog
                            // returns true (handled) without copying anything.
                            switch (JOptionPane.showConfirmDialog(
                                main.owner,
                                I18n.AToms.tr("Un fichier existe déjà avec ce nom, remplacer ce fichier ?"),
                                I18n.AToms.tr("Confirmation"),
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.QUESTION_MESSAGE)) {
                                case JOptionPane.OK_OPTION:
                                    break;
                                default:
                                    return true;
                            }
                        }
                        // Copies whatever getLastBackup returns into the chosen file; it does not
                        // run BACKUP first, so the file is only as recent as the last server
                        // backup.
                        FileHelper.copy(params.clientXML.getLastBackup(), file);
                    }
                }
            }
            else if (command == "EDIT_CAT") {
                Category selected = getSelectedCategory();
                // Ids of zero or below are excluded here, as in updateMenuCategory, which disables
                // EDIT_CAT for them.
                if (selected != null && selected.getID() > 0) {
                    if (DialogEditCategory.edit(this, selected)) {
                        // The node is repainted in place first, and then the category subtree is
                        // reloaded from the server under the same id.
                        tree.model.nodeChanged(selected);
                        reloadCategories(selected.getID());
                    }
                }
            }
            else if (command == "NEW_CAT") {
                Category selected = getSelectedCategory();
                if (selected == null) {
                    return true;
                }
                // forms collects the types that may be created here. With allows(ALLOW_FOLDER) and a tag
                // filter other than ".", it lists the forms allowed by the ';'-separated tags and
                // by the FORMS aliases. An empty set means no restriction from that side. Each
                // remaining candidate is then checked for IS_FOLDER in one batch.
                final List<FormItem> forms = new ArrayList<FormItem>();
                // The type lookup runs only when folders are allowed and the tag filter is not the
                // "." value, which blocks all creation. Otherwise forms stays empty, apart from
                // the category entry added below.
                if (selected.allows(StateConstants.ALLOW_FOLDER) &&
                    !".".equals(selected.getTags(true))) {
                    // The body runs inside multipleSend. forms is declared outside and is read and
                    // sorted after the call returns.
                    params.clientXML.multipleSend(new RunnableClient() {

                        @Override
                        public void runClient() throws Exception {
                            // recherche des types de document autorisés
                            HashSet<String> types = new HashSet<String>();
                            // Tags like "news;event" become the set {news, event}. With no tags
                            // the set stays empty, and an empty set filters nothing.
                            Tokenizer.addToCollection(selected.getTags(true), ';', types);
                            SetInt possible = new SetInt();
                            String value = selected.getMeta("FORMS", true);
                            if (value != null) {
                                Tokenizer tokenizer = new Tokenizer(value, ';');
                                while (tokenizer.hasMoreTokens()) {
                                    // Each FORMS alias is resolved to a document id, and these ids
                                    // form the second whitelist, matched against item.id.
                                    possible.add(params.clientXML.getDocumentForAlias(tokenizer.nextToken().trim()));
                                }
                            }

                            List<FormItem> orphelins = new ArrayList<FormItem>();
                            List<Object> calls = new ArrayList<Object>();
                            // A form is kept only if it passes both whitelists that are non-empty.
                            // With tags {news} and no FORMS, only forms tagged news survive.
                            // orphelins and calls grow together, so index i in one matches index i
                            // in the other.
                            for (FormItem item : params.clientXML.listForms(null, null, 1)) {
                                if ((!possible.isEmpty() && !possible.contains(item.id)) ||
                                    (!types.isEmpty() && !types.contains(item.tag))) {
                                    continue;
                                }
                                orphelins.add(item);
                                calls.add(new MethodCall("getDocumentTypeMeta", item.tag, "IS_FOLDER"));
                            }
                            if (!calls.isEmpty()) {
                                // The batch iterator yields results in the order of the calls,
                                // which is what lets the counter i pick the matching FormItem. The
                                // iterator is closed in the finally block even if reading fails.
                                MultipleSendIterator it = params.clientXML.multipleSend(calls);
                                try {
                                    int i = 0;
                                    while (it.hasNext()) {
                                        // A form becomes a choice only when its document type's
                                        // IS_FOLDER meta is exactly "true"; any other value,
                                        // including null, drops it.
                                        if ("true".equals(it.next().getResult())) {
                                            forms.add(orphelins.get(i));
                                        }
                                        i++;
                                    }
                                }
                                finally {
                                    it.close();
                                }
                            }
                        }
                    });
                    // Sorting by display text happens before the category entry is inserted at
                    // index 0, so "Catégorie" always stays first.
                    Collections.sort(forms, Helper.COMPARATOR_ITEM_TEXT);
                }
                // allows(ALLOW_CAT) adds the plain category choice at the top with id 0. Id 0 is what
                // later selects createCat instead of a document.
                if (selected.allows(StateConstants.ALLOW_CAT)) {
                    // Id 0 marks the plain-category choice; the branch at result.id == 0 depends
                    // on this.
                    forms.add(
                        0, new FormItem(0, "category", I18n.AToms.tr("Catégorie")));
                }
                // Nothing to offer (no folder forms and no ALLOW_CAT) ends in the restriction
                // warning, and the command still counts as handled.
                if (forms.isEmpty()) {
                    JOptionPane.showMessageDialog(
                        tree, I18n.AToms.tr("Certaines opérations ont été annulées à cause de restrictions\nsur les fiches admises dans les catégories."),
                        I18n.AToms.tr("Avertissement"),
                        JOptionPane.WARNING_MESSAGE);
                    return true;
                }
                FormItem result = forms.get(0);

                // on cherche le dernier type d'élément créé
                int lastType = StringHelper.parseInt(
                    Client.loadProperties().getProperty("lastFolderForm.xml"),
                    -1);
                // With a single choice no dialog appears and that entry is used. With several, the
                // entry whose id matches the remembered lastFolderForm.xml is preselected;
                // lastType is -1 when the property is absent or not a number.
                if (forms.size() > 1) {
                    for (FormItem item : forms) {
                        if (lastType >= 0 && item.id == lastType) {
                            result = item;
                            break;
                        }
                    }
                    // showInputDialog returns null on cancel, which the next check turns into a
                    // handled no-op.
                    result = (FormItem)JOptionPane.showInputDialog(
                        tree,
                        I18n.AToms.tr("Type") + " :",
                        I18n.AToms.tr("Nouvelle catégorie"),
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        forms.toArray(),
                        result);
                }
                if (result == null) {
                    return true;
                }
                // The property is written and saved only when the choice differs from the stored
                // one, and id 0 (plain category) is remembered as well.
                if (result.id != lastType) {
                    Client.loadProperties().setProperty(
                        "lastFolderForm.xml",
                        String.valueOf(result.id));
                    Client.saveProperties();
                }
                // Id 0 creates a plain category under the selection, and the tree then reloads
                // around the new id that createCat returns. A null name (cancel) does nothing.
                if (result.id == 0) {
                    String name =
                        JOptionPane.showInputDialog(
                            tree,
                            I18n.AToms.tr("Nom de la catégorie") + " :",
                            I18n.AToms.tr("Nouvelle catégorie"));
                    if (name != null) {
                        reloadCategories(params.clientXML.createCat(selected.getID(), name));
                    }
                }
                else {
                    // Form names have the shape "prefix: name", and the text after ": " becomes
                    // the proposed document name; for "Fiche: Actualités" it is "Actualités".
                    String pattern = result.name.substring(result.name.indexOf(": ") + 2);
                    // The new folder document is created temporary (tmp true) and without an
                    // editor filter, so addDocument destroys it if its editor is abandoned.
                    addDocument(
                        result.tag,
                        selected.getID(),
                        null,
                        pattern,
                        true,
                        null);
                }
            }
            else if (command == "COPY_CAT") {
                Category orig = getSelectedCategory();
                // The root cannot be copied. On success the tree reloads around the original
                // category.
                if (orig == null || orig.isRoot()) {
                    return true;
                }
                if (DialogCopyCategory.execute(main.owner, params, tree.root, orig)) {
                    reloadCategories(orig.getID());
                }
            }
            else if (command == "UP_CAT" || command == "DOWN_CAT") {
                Category selected = getSelectedCategory();
                // Only real categories (id above 0) with a position below 1073741823 can be
                // reordered. updateMenuCategory uses the same bound and treats it as a forced
                // position.
                if (selected == null || selected.getID() <= 0 || selected.getPosition() >= 1073741823) {
                    return true;
                }
                TreeNode parent = selected.getParent();
                if (parent == null) {
                    return true;
                }
                int nbch = parent.getChildCount();
                // nopos is the index among siblings. With 3 siblings, index 0 cannot go up and
                // index 2 cannot go down; the server call is skipped in those cases.
                int nopos = parent.getIndex(selected);
                if (command == "UP_CAT") {
                    if (nopos > 0 && params.clientXML.moveCat(selected.getID(), -1)) {
                        reloadCategories(selected.getID());
                    }
                }
                else if (nopos < nbch - 1) {
                    if (params.clientXML.moveCat(selected.getID(), 1)) {
                        reloadCategories(selected.getID());
                    }
                }
            }
            else if (command == "DELETE_CAT") {
                Category selected = getSelectedCategory();
                if (selected == null) {
                    return true;
                }
                // Locked categories and ids of zero or below are refused before anything else,
                // with the same condition that disables DELETE_CAT in updateMenuCategory.
                if (selected.isLocked() || selected.getID() <= 0) {
                    JOptionPane.showMessageDialog(
                        tree,
                        I18n.AToms.tr("Vous ne pouvez pas faire cette action sur une catégorie protégée.\nContactez éventuellement votre administrateur."),
                        I18n.AToms.tr("Erreur"),
                        JOptionPane.ERROR_MESSAGE);
                    return true;
                }
                // The delete is refused while the view has any selected item, with the same
                // message the server refusal gives below.
                if (getSelectedItems() != null && getSelectedItems().length > 0) {
                    JOptionPane.showMessageDialog(
                        tree,
                        I18n.AToms.tr("Catégorie incorrecte, non vide ou contenant des documents de la poubelle"),
                        I18n.AToms.tr("Erreur"),
                        JOptionPane.ERROR_MESSAGE);
                    return true;
                }
                if (JOptionPane.showConfirmDialog(tree, I18n.AToms.tr("Souhaitez-vous vraiment supprimer la categorie ?")
                    + "\r\n" + selected.toString(), I18n.AToms.tr("Confirmation"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    return true;
                }
                if (!params.clientXML.deleteCat(selected.getID())) {
                    JOptionPane.showMessageDialog(
                        tree,
                        I18n.AToms.tr("Catégorie incorrecte, non vide ou contenant des documents de la poubelle"),
                        I18n.AToms.tr("Erreur"),
                        JOptionPane.ERROR_MESSAGE);
                    return true;
                }
                // After a successful delete the reload targets the parent, since the deleted id no
                // longer exists.
                reloadCategories(((Category)selected.getParent()).getID());
            }
            else if (command == "GO_TO_HOST") {
                // YES opens "/" through an authenticated URL for the current login, NO opens the
                // bare host, and Cancel opens nothing.
                switch (JOptionPane.showConfirmDialog(
                    main.owner,
                    I18n.AToms.tr("Ouvrir une session en tant que \"{0}\"?", params.clientXML.login),
                    I18n.AToms.tr("Ouvrir le navigateur"),
                    JOptionPane.YES_NO_CANCEL_OPTION)) {
                    case JOptionPane.YES_OPTION:
                        ToolkitHelper.showDocument(params.clientXML.getURL(params.clientXML.getAuthenticatedURL("/")));
                        break;
                    case JOptionPane.NO_OPTION:
                        ToolkitHelper.showDocument(params.clientXML.host);
                        break;
                }
            }
            else if (command == "STOP") {
                if (view != null) {
                    view.cancel();
                }
            }
            else if (command == "RELOAD") {
                askForReload(100);
            }
            else if (command == "TRANSFORMATION") {
                // The cast assumes the view's selection array really is an AbstractItemXML[]. Only
                // documents go to the transformation dialog, each as an Item of id and label.
                AbstractItemXML[] items =
                    (AbstractItemXML[])getSelectedItems();
                if (items == null || items.length == 0) {
                    return true;
                }
                List<Item> documents = new ArrayList<Item>(items.length);
                for (int i = 0; i < items.length; i++) {
                    if (items[i].isDocument()) {
                        documents.add(new Item(items[i].getIDD(), items[i].toString()));
                    }
                }
                if (documents.isEmpty()) {
                    return true;
                }
                Item[] list = documents.toArray(new Item[documents.size()]);
                TransformatorDialog.execute(main.owner, params, list);
                // A reload is requested after the dialog closes, whatever it did, and the branch
                // then returns false.
                askForReload(500);
                System.out.println("command " + command);
                return false;
            }
            else if (command == "UP_LINK" || command == "DOWN_LINK") {
                AbstractItemXML[] items =
                    (AbstractItemXML[])getSelectedItems();
                // Link reordering needs exactly one selected item, it must be a link, and the view
                // must allow reordering it; otherwise the command is silently consumed.
                if (view == null || items == null || items.length != 1
                    || !view.allowLinkReordering(items[0])
                    || !items[0].isLink()) {
                    return true;
                }
                Category cat = getSelectedCategory();
                int direction = command == "UP_LINK" ? -1 : 1;
                // In a reversed view the server direction is flipped, so UP_LINK sends +1. This
                // keeps "up" matching what the user sees.
                if (view.isReversed()) {
                    direction = -direction;
                }
                if (params.clientXML.moveLink(cat.getID(), items[0].getIDD(), direction)) {
                    askForReload(100);
                }
            }
            else if (command == "DELETE_DOC") {
                doDelete();
            }
            else if (command == "DUPLICATE") {
                // The filter keeps documents, folders and links, and drops plain categories and
                // deleted items.
                AbstractItemXML[] items =
                    getSelectedItems(false, true, true, true, false);
                if (items == null || items.length == 0) {
                    return true;
                }
                DialogCopy.execute(
                    main.owner,
                    params,
                    tree.root,
                    getSelectedCategory().getID(),
                    items);
                // The reload is requested whatever DialogCopy did, unlike CLASSIFY, which reloads
                // only on a true result.
                askForReload(100);
            }
            else if (command == "CLASSIFY") {
                AbstractItemXML[] items =
                    getSelectedItems(false, true, true, true, false);
                if (items != null &&
                    items.length > 0 &&
                    getSelectedCategory() != null) {
                    if (ModuleClassifier.open(
                        main.owner,
                        params,
                        getSelectedCategory().getID(),
                        items)) {
                        askForReload(100);
                    }
                }
            }
            else if (command == "NEWSLETTER") {
                if (main.hasRightOnModule("NEWSLETTER", RightConstants.READ)) {
                    AbstractItemXML[] items =
                        getSelectedItems(false, true, true, true, false);
                    AbstractItemXML selected = null;
                    // A single selected item of type "newsletter" is passed on as the
                    // preselection; anything else passes null.
                    if (items != null
                        && items.length == 1
                        && "newsletter".equals(items[0].getType())) {
                        selected = items[0];
                    }
                    // Three routes: if an "atoms-newsletter" alias document exists, the newsletter
                    // dialog opens with the optional preselection; otherwise the Newsletter
                    // statistics window opens for the selected document; failing both, the stats
                    // Editor opens.
                    if (params.clientXML.getDocumentForAlias("atoms-newsletter") > 0) {
                        DialogNewsletter.open(main.owner, params, selected);
                    }
                    else if (selected != null) {
                        new Newsletter((JFrame)main.owner, params, selected.getIDD());
                    }
                    else {
                        new Editor(params);
                    }
                }
            }
            else if (command == "MAILING") {
                if (main.hasRightOnModule("MAILING", RightConstants.WRITE)) {
                    AbstractItemXML[] items =
                        getSelectedItems(false, true, true, true, false);
                    AbstractItemXML selected = null;
                    // Only a single item typed "mailing-newsletter" is preselected. The mailing
                    // dialog opens either way, and the branch returns false.
                    if (items != null &&
                        items.length == 1 &&
                        "mailing-newsletter".equals(items[0].getType())) {
                        selected = items[0];
                    }
                    DialogMailing.open(main.owner, params, selected);
                }
                System.out.println("command " + command);
                return false;
            }
            else if (command == "OPEN") {
                Category category = getSelectedCategory();
                if (category == null) {
                    return true;
                }
                AbstractItemXML[] items =
                    (AbstractItemXML[])getSelectedItems();
                // OPEN acts only on a single selection; edit decides between the version dialog,
                // the document editor and descending into a subcategory.
                if (items != null && items.length == 1) {
                    edit(items[0], category);
                }
            }
            else if (command == "XML") {
                if (params.isAdmin()) {
                    AbstractItemXML[] items =
                        (AbstractItemXML[])getSelectedItems();
                    if (items == null || items.length != 1) {
                        return true;
                    }
                    AbstractItemXML selected = items[0];
                    if (selected.isDocument()) {
                        // Opens the raw XML editor at version -1 for a document. A true result
                        // means something changed and triggers a reload.
                        if (XmlEditor.edit(new String[] {
                            "be.belvino.xml.edit.XMLEditor"
                        },
                            main.owner,
                            params,
                            selected.getType(),
                            selected.getIDD(),
                            -1,
                            false,
                            false,
                            false)) {
                            askForReload(100);
                        }
                    }
                    else if (selected.isPlainCategory()) {
                        // For a plain category row the current tree node is expanded first, so
                        // that findPathTo can find the child node and select it.
                        tree.getSelectedCategory().expand(params);
                        TreePath tp = tree.findPathTo(selected.getIDC());
                        if (tp != null) {
                            tree.setSelectionPath(tp);
                        }
                    }
                }
            }
            else if (command == "ALIAS") {
                if (params.isAdmin()) {
                    AbstractItemXML[] items =
                        (AbstractItemXML[])getSelectedItems();
                    if (items == null || items.length != 1) {
                        return true;
                    }
                    AbstractItemXML selected = items[0];
                    if (selected.isDocument()) {
                        String alias =
                            params.clientXML.getAliasForDocument(selected
                                .getIDD());
                        String newAlias =
                            JOptionPane.showInputDialog(main.owner, I18n.AToms.tr("Alias"),
                                alias == null ? "" : alias);
                        // Cancel (null) leaves the alias as it was. Blank input trims to null,
                        // which clears the alias. Helper.equals skips the server call when nothing
                        // changed, e.g. "home" retyped as " home ".
                        if (newAlias != null) {
                            newAlias = newAlias.trim();
                            if (newAlias.length() == 0) {
                                newAlias = null;
                            }
                            if (!Helper.equals(alias, newAlias)) {
                                params.clientXML.setAliasForDocument(
                                    selected.getIDD(),
                                    newAlias);
                                askForReload(100);
                            }
                        }
                    }
                }
            }
            else if (command == "META_INFOS") {
                AbstractItemXML[] items = (AbstractItemXML[])getSelectedItems();
                if (items == null || items.length != 1) {
                    return true;
                }
                AbstractItemXML selected = items[0];
                // Meta editing applies only when the single selected item is a document; for other
                // items the command is consumed with no effect.
                if (selected.isDocument()) {
                    DialogEditDocumentMetas.edit(main.owner, params, selected
                        .getIDD(), selected.getType());
                }
            }
            else if (command == "RENAME") {
                AbstractItemXML[] items = (AbstractItemXML[])getSelectedItems();
                if (items == null || items.length != 1) {
                    return true;
                }
                AbstractItemXML selected = items[0];
                // A reload is requested only when the rename dialog reports a change.
                if (selected.isDocument()
                    && DialogRenameDocument.edit(
                    this,
                    selected.getIDD(),
                    selected.toString())) {
                    askForReload(100);
                }
            }
            else if (command == "EDIT_FOLDER") {
                Category category = getSelectedCategory();
                if (category == null) {
                    return true;
                }
                // Categories without an attached folder document (getFolder() of zero or below)
                // have nothing to edit.
                if (category.getFolder() <= 0) {
                    return true;
                }
                // An anonymous AbstractItemXML stands in for the folder document: its id is the
                // category's folder, its label is the category name, and getValue returns null for
                // every path. edit then opens it like any document row.
                edit(
                    new AbstractItemXML(
                        category.getID(),
                        category.getFolder(),
                        category.toString(),
                        null,
                        false,
                        false) {

                        @Override
                        public String getValue(String path) {
                            return null;
                        }
                    },
                    category);
            }
            else if (command == "NEW_DOC") {
                doCreate();
            }
            else if (command == "VERSION") {
                Category category = getSelectedCategory();
                if (category == null) {
                    return true;
                }
                AbstractItemXML[] items =
                    (AbstractItemXML[])getSelectedItems();
                if (items == null || items.length != 1) {
                    return true;
                }
                AbstractItemXML selected = items[0];
                // Versions exist only for documents, so category and other rows are consumed
                // silently.
                if (!selected.isDocument()) {
                    return true;
                }
                DialogVersion dialog =
                    DialogVersion.open(
                        this,
                        selected.getIDD(),
                        selected.isDeleted());
                // ver > 0 means a version was chosen; dialog.xml then picks the raw XML editor
                // over the form editor, and both open that version read from the server.
                if (dialog.ver > 0) {
                    if (dialog.xml) {
                        XmlEditor.edit(new String[] {
                            "be.belvino.xml.edit.XMLEditor"
                        },
                            main.owner,
                            params,
                            selected.getType(),
                            selected.getIDD(),
                            dialog.ver,
                            false,
                            false,
                            false);
                    }
                    else {
                        be.belvino.xml.edit.Editor.edit(
                            main.owner,
                            params,
                            selected.getType(),
                            selected.getIDD(),
                            dialog.ver,
                            false,
                            false,
                            false,
                            null,
                            false,
                            category.getFilter(this));
                    }
                }
                // The reload runs whether or not a version was opened.
                askForReload(100);
            }
            else if (command == "RESTORE_TRASH") {
                // Restore is only meaningful in category -2, the one whose items are deleted
                // documents. The filter keeps documents and deleted items and drops categories,
                // folders and links.
                if (getSelectedCategory().getID() == -2) {
                    AbstractItemXML[] items =
                        getSelectedItems(false, true, false, false, true);
                    if (items == null || items.length <= 0) {
                        return true;
                    }
                    Item oldCat = new Item(1, I18n.AToms.tr("La catégorie d'origine"));
                    Item chooseCat = new Item(2, I18n.AToms.tr("Choisir une catégorie"));
                    // Cancel returns at once. The preselected choice follows the last run: the
                    // original category when undeleteDestination is null, otherwise "choose a
                    // category".
                    Item selectedChoice =
                        (Item)JOptionPane.showInputDialog(
                            main.owner,
                            I18n.AToms.tr("Restaurer vers :"),
                            I18n.AToms.tr("Restauration"),
                            JOptionPane.QUESTION_MESSAGE,
                            ToolkitHelper.getIcon("images/32x32/bin.png"),
                            new Item[] { oldCat, chooseCat },
                            (undeleteDestination == null) ? oldCat
                                : chooseCat);

                    if (selectedChoice == null) {
                        return true;
                    }

                    final int idc;
                    // idc -1 marks "back to the original place" and clears the remembered
                    // destination.
                    if (selectedChoice.id == 1) {
                        idc = -1;
                        undeleteDestination = null;
                    }
                    else {
                        String selectedCat =
                            DialogPickCat.select(
                                main.owner,
                                params,
                                I18n.AToms.tr("Categorie de destination"),
                                undeleteDestination,
                                null);
                        if (selectedCat == null) {
                            return true;
                        }
                        // DialogPickCat returns the id as a string, which is parsed here and also
                        // kept as the next default destination.
                        idc = Integer.parseInt(selectedCat);
                        undeleteDestination = selectedCat;
                    }

                    params.clientXML.multipleSend(new RunnableClient() {

                        @Override
                        public void runClient() throws Exception {
                            try {
                                // Each item runs independently: undelete first, then an optional
                                // move. Items that are not deleted are skipped. The progress title
                                // counts from 0 of n.
                                for (int i = 0; i < items.length; i++) {
                                    params.clientXML.setDialogTitle("undelete " + i + "/" + items.length);
                                    if (items[i].isDeleted()) {

                                        System.out.println("undelete " +
                                            items[i].getValue("FROM") +
                                            "," +
                                            items[i].getValue("PATH") +
                                            "," +
                                            items[i].getIDD());

                                        boolean undeleted;
                                        // A refused undelete counts as a failure. A document whose
                                        // main category already equals the target needs no move.
                                        if (!params.clientXML.undeleteDocument(items[i].getIDD())) {
                                            undeleted = false;
                                        }
                                        else if (idc == -1) {
                                            // restauration dans l'emplacement d'origine
                                            undeleted = true;
                                        }
                                        else if (params.clientXML.getMainCategory(items[i].getIDD()) == idc) {
                                            // déjà dans la catégorie choisie
                                            undeleted = true;
                                        }
                                        else {
                                            // déplacement vers la catégorie choisie dans l'arbre
                                            try {
                                                // When the move into the chosen category throws, the
                                                // document is deleted again, and this run reports it
                                                // as not restored.
                                                undeleted = params.clientXML.setCategory(items[i].getIDD(), idc);
                                            }
                                            catch (Exception e) {
                                                // en cas de refus, le document retourne dans la poubelle
                                                undeleted = false;
                                                params.clientXML.deleteDocument(items[i].getIDD());
                                            }
                                        }
                                        // Each failure asks the user; Cancel stops the remaining
                                        // items, while items already restored stay restored.
                                        if (!undeleted) {
                                            if (JOptionPane.showConfirmDialog(
                                                params.clientXML.getDialog(),
                                                I18n.AToms.tr("Le document \"{0}\" ne peut être restauré dans la catégorie choisie.",
                                                    items[i].name),
                                                I18n.AToms.tr("Erreur"),
                                                JOptionPane.OK_CANCEL_OPTION,
                                                JOptionPane.WARNING_MESSAGE) == JOptionPane.CANCEL_OPTION) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            finally {
                                // The reload is requested in finally, so it runs even when an item
                                // throws.
                                askForReload(100);
                            }
                        }
                    });
                }
            }
            else if (command == "META_ATOMS") {
                if (params.isAdmin()) {
                    String ATOMS = "-AToms-";
                    String NEW = '<' + I18n.AToms.tr("Nouveau type") + '>';
                    String ALL_EXPORT = '<' + I18n.AToms.tr("Exporter tous les types") + '>';
                    String ALL_IMPORT = '<' + I18n.AToms.tr("Importer plusieurs types") + '>';
                    List<String> types = params.clientXML.getAllDocumentTypes();
                    // The list holds the four fixed choices followed by the type names in their
                    // original order, because index i goes to slot i + 4. Types [a, b] give
                    // [-AToms-, <new>, <export>, <import>, a, b].
                    String[] items = new String[types.size() + 4];
                    items[0] = ATOMS;
                    items[1] = NEW;
                    items[2] = ALL_EXPORT;
                    items[3] = ALL_IMPORT;
                    for (int i = types.size() - 1; i >= 0; --i) {
                        items[i + 4] = types.get(i);
                    }
                    String ret =
                        (String)JOptionPane.showInputDialog(
                            main.owner,
                            I18n.AToms.tr("Choisissez le type de document ou les métas AToms"),
                            I18n.AToms.tr("Méta-Informations"),
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            items,
                            ATOMS);
                    if (ret != null) {
                        // The fixed entries are recognised by string equality; any other returned
                        // string is treated as a document type name.
                        if (ret.equals(ATOMS)) {
                            DialogEditATomsMetas.edit(main.owner, params);
                        }
                        else if (ret.equals(NEW)) {
                            String type =
                                JOptionPane.showInputDialog(
                                    main.owner,
                                    I18n.AToms.tr("Entrez le nom du nouveau type."),
                                    I18n.AToms.tr("Nouveau type"));
                            // A null name (cancel) skips the editor; any other string, even empty,
                            // opens the meta editor for that type.
                            if (type != null) {
                                DialogEditTypeMetas
                                    .edit(main.owner, params, type);
                            }
                        }
                        else if (ret.equals(ALL_EXPORT)) {
                            File dir = AbstractWindow.getCurrentDir("import/export/metas");
                            JFileChooser fileChooser = new JFileChooser(dir);
                            fileChooser.setMultiSelectionEnabled(false);
                            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                            fileChooser.setDialogTitle(I18n.AToms.tr("Choix du répertoire d'export"));
                            if (fileChooser.showSaveDialog(main.owner) == JFileChooser.APPROVE_OPTION) {
                                final File outdir = fileChooser.getSelectedFile();
                                AbstractWindow.setCurrentDir("import/export/metas", outdir);
                                // A missing directory is created. If creation fails, or the path
                                // exists but is not a directory, an error is shown and nothing is
                                // exported.
                                if (!outdir.exists() && !outdir.mkdirs()) {
                                    JOptionPane.showMessageDialog(
                                        main.owner,
                                        I18n.AToms.tr("Impossible de créer le répertoire"),
                                        I18n.AToms.tr("Erreur"),
                                        JOptionPane.ERROR_MESSAGE);
                                }
                                else if (outdir.isDirectory()) {
                                    // The read-only question is asked once before the batch and
                                    // applies to every type.
                                    final boolean withRO =
                                        JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
                                            main.owner,
                                            I18n.AToms.tr("Voulez-vous inclure les métas en lecture seule?"),
                                            I18n.AToms.tr("Export"),
                                            JOptionPane.YES_NO_OPTION,
                                            JOptionPane.QUESTION_MESSAGE);
                                    params.clientXML.multipleSend(I18n.AToms.tr("Export des métas ({0}/{1})", 0, types.size()), new RunnableClient() {

                                        @Override
                                        public void runClient() throws Exception {
                                            // A single Properties instance is reused and cleared
                                            // for each type, so no meta leaks from one file into
                                            // the next.
                                            Properties prop = new MetaProperties();
                                            MetaHelper.Meta.RIGHT_LEVEL minimal;
                                            if (params.isAdmin()) {
                                                minimal = MetaHelper.Meta.RIGHT_LEVEL.ADMIN;
                                            }
                                            else {
                                                minimal = MetaHelper.Meta.RIGHT_LEVEL.MANAGE;
                                            }
                                            // i counts the types processed, for the progress
                                            // title. ask stays true until the user picks "always
                                            // overwrite".
                                            int i = 0;
                                            boolean ask = true;
                                            for (String type : types) {
                                                ++i;
                                                params.clientXML.setDialogTitle(I18n.AToms.tr("Export des métas ({0}/{1})", i, types.size()));

                                                // Each type goes to its own "meta-<type>.properties"
                                                // file; the ALL_IMPORT branch reads the type back
                                                // from this exact name.
                                                File out = new File(outdir, "meta-" + type + ".properties");
                                                if (ask && out.exists()) {
                                                    String[] options =
                                                        new String[] {
                                                            I18n.AToms.tr("Ignorer"),
                                                            I18n.AToms.tr("Écraser"),
                                                            I18n.AToms.tr("Toujours écraser")
                                                        };
                                                    // Option 0 ("ignore") and closing the dialog (-1)
                                                    // skip the type, option 1 overwrites this file, and
                                                    // option 2 overwrites and stops asking for the rest.
                                                    switch (JOptionPane.showOptionDialog(
                                                        params.clientXML.getDialog(),
                                                        I18n.AToms.tr("Le fichier {0} existe, voulez-vous le remplacer?", out.toString()),
                                                        I18n.AToms.tr("Le fichier existe"),
                                                        JOptionPane.YES_NO_OPTION,
                                                        JOptionPane.ERROR_MESSAGE,
                                                        null,
                                                        options,
                                                        null)) {
                                                        case 1:
                                                            break;
                                                        case 2:
                                                            ask = false;
                                                            break;
                                                        default:
                                                            continue;
                                                    }
                                                }

                                                Map<String, String> metas = params.clientXML.getDocumentTypeMetas(type);
                                                prop.clear();
                                                // With read-only metas included, the server map is
                                                // copied whole; otherwise each key is filtered by
                                                // the right needed to modify it.
                                                if (withRO) {
                                                    prop.putAll(metas);
                                                }
                                                else {
                                                    for (Map.Entry<String, String> entry : metas.entrySet()) {
                                                        String name = entry.getKey();
                                                        // A meta is dropped when minimal ranks below the
                                                        // right required to modify it. For a key such as
                                                        // "LABEL:fr" the prefix "LABEL" is checked too, so
                                                        // either one can exclude it.
                                                        if (minimal.compareTo(MetaHelper.getRightToModify(MetaHelper.type.class, name)) < 0) {
                                                            continue;
                                                        }
                                                        int sep = name.indexOf(':');
                                                        if (sep > 0 && minimal.compareTo(MetaHelper.getRightToModify(MetaHelper.type.class, name.substring(0, sep))) < 0) {
                                                            continue;
                                                        }
                                                        prop.setProperty(entry.getKey(), entry.getValue());
                                                    }
                                                }
                                                // A type left with no metas produces no file at all,
                                                // not even an empty one.
                                                if (prop.isEmpty()) {
                                                    continue;
                                                }
                                                // The stream is closed in finally, whether or not
                                                // store succeeds.
                                                FileOutputStream stream = new FileOutputStream(out);
                                                try {
                                                    prop.store(stream, "Metas for document type " + type);
                                                }
                                                finally {
                                                    stream.close();
                                                }
                                            }
                                        }
                                    });
                                }
                                else {
                                    JOptionPane.showMessageDialog(
                                        main.owner,
                                        I18n.AToms.tr("{0} n'est pas un répertoire", outdir),
                                        I18n.AToms.tr("Erreur"),
                                        JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }
                        else if (ret.equals(ALL_IMPORT)) {
                            File dir = AbstractWindow.getCurrentDir("import/export/metas");
                            JFileChooser fileChooser = new JFileChooser(dir);
                            fileChooser.setMultiSelectionEnabled(true);
                            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                            fileChooser.setDialogTitle(I18n.AToms.tr("Choix des fichiers à importer"));
                            if (fileChooser.showSaveDialog(main.owner) == JFileChooser.APPROVE_OPTION) {
                                AbstractWindow.setCurrentDir("import/export/metas", fileChooser.getCurrentDirectory());
                                // Several files may be picked. An empty selection gets an error
                                // message and no batch.
                                final File[] files = fileChooser.getSelectedFiles();
                                if (files == null || files.length == 0) {
                                    JOptionPane.showMessageDialog(
                                        main.owner,
                                        I18n.AToms.tr("Aucun fichier sélectionné"),
                                        I18n.AToms.tr("Erreur"),
                                        JOptionPane.ERROR_MESSAGE);
                                }
                                else {
                                    final List<String> errors = new ArrayList<String>();
                                    final List<String> imported = new ArrayList<String>();
                                    params.clientXML.multipleSend(I18n.AToms.tr("Import des métas ({0}/{1})", 0, files.length), new RunnableClient() {

                                        @Override
                                        public void runClient() throws Exception {
                                            // One Check instance decides, per type and key, which
                                            // metas the user may write; keys it rejects are logged
                                            // and skipped.
                                            DialogEditTypeMetas.Check editable = new DialogEditTypeMetas.Check(params, null);
                                            Properties metas = new Properties();

                                            int i = 0;
                                            for (File file : files) {
                                                ++i;
                                                params.clientXML.setDialogTitle(I18n.AToms.tr("Import des métas ({0}/{1})", i, files.length));

                                                String fileName = file.getName();
                                                // The name must look like "meta-<type>.properties".
                                                // For "meta-news.properties" (20 characters),
                                                // substring(5, 9) yields "news".
                                                if (!fileName.startsWith("meta-") || !fileName.endsWith(".properties")) {
                                                    errors.add(I18n.AToms.tr("Le fichier {0} n'a pas le nom attendu.", fileName));
                                                    continue;
                                                }
                                                String type = fileName.substring(5, fileName.length() - 11);

                                                try {
                                                    // The server's current map is the base. File values
                                                    // overwrite matching editable keys, and keys missing
                                                    // from the file keep their current values when the
                                                    // whole map is written back.
                                                    Map<String, String> current = params.clientXML.getDocumentTypeMetas(type);
                                                    metas.clear();
                                                    FileInputStream stream = new FileInputStream(file);
                                                    try {
                                                        metas.load(stream);
                                                    }
                                                    finally {
                                                        stream.close();
                                                    }
                                                    for (Enumeration<?> e = metas.propertyNames(); e.hasMoreElements(); ) {
                                                        String key = (String)e.nextElement();
                                                        if (!editable.isEditable(type, key)) {
                                                            System.out.println("Meta " + key + " for type " + type + " is not editable, ignoring");
                                                            continue;
                                                        }
                                                        current.put(key, metas.getProperty(key));
                                                    }
                                                    params.clientXML.setDocumentTypeMetas(type, current);
                                                }
                                                catch (Exception e) {
                                                    // A failing file is logged and recorded, and the
                                                    // loop goes on to the next one; only files that get
                                                    // through without an exception reach the imported
                                                    // list.
                                                    e.printStackTrace();
                                                    errors.add(I18n.AToms.tr("Erreur lors du traitement du fichier {0}: {1}", fileName, e.getMessage()));
                                                    continue;
                                                }
                                                imported.add(type);
                                            }
                                        }
                                    });
                                    // Errors and successes are reported in two separate dialogs
                                    // after the batch, so a mixed run shows both.
                                    if (!errors.isEmpty()) {
                                        StringBuilder sb = new StringBuilder(errors.size() * 50);
                                        for (String error : errors) {
                                            sb.append(error).append('\n');
                                        }
                                        JOptionPane.showMessageDialog(
                                            main.owner,
                                            sb.toString(),
                                            I18n.AToms.tr("Erreur"),
                                            JOptionPane.ERROR_MESSAGE);
                                    }
                                    if (!imported.isEmpty()) {
                                        StringBuilder sb = new StringBuilder(imported.size() * 10);
                                        for (String type : imported) {
                                            sb.append('\n').append(type);
                                        }
                                        JOptionPane.showMessageDialog(
                                            main.owner,
                                            I18n.AToms.tr("Types importés: {0}", sb.toString()),
                                            I18n.AToms.tr("Import"),
                                            JOptionPane.INFORMATION_MESSAGE);
                                    }
                                }
                            }
                        }
                        else {
                            DialogEditTypeMetas.edit(main.owner, params, ret);
                        }
                    }
                }
            }
            else if (command == "TRANSLATE") {
                int result =
                    JOptionPane.showConfirmDialog(
                        main.owner,
                        I18n.AToms.tr("Voulez-vous conserver les textes modifiés manuellement ?"));
                // Cancel and closing do nothing. NO (do not keep manual edits) passes true as the
                // second argument of updateTranslations, YES passes false.
                if (result != JOptionPane.CANCEL_OPTION &&
                    result != JOptionPane.CLOSED_OPTION) {
                    BufferedReader reader;
                    // The server's response is read as UTF-8 text and shown in a dialog; the
                    // reader is closed in finally.
                    reader =
                        new BufferedReader(
                            new InputStreamReader(params.clientXML
                                .updateTranslations(null, result == JOptionPane.NO_OPTION),
                                "UTF-8"));
                    try {
                        DialogMessageFromStream.open(
                            main.owner,
                            params,
                            reader);
                    }
                    finally {
                        reader.close();
                    }
                }
            }
            else if (command == "DEFAULT") {
                int idc = getSelectedCategory().getID();
                // Categories with an id of zero or below cannot have a default document.
                if (idc <= 0) {
                    return true;
                }
                AbstractItemXML[] items =
                    (AbstractItemXML[])getSelectedItems();
                if (items == null || items.length != 1 || !items[0].isDocument()) {
                    return true;
                }

                Integer docMeta = params.clientXML.getDocumentForCategory(idc);
                // A toggle: if the selected document is already the category's default, the
                // default is removed; otherwise it becomes the default.
                if (docMeta != null && items[0].getIDD() == docMeta.intValue()) {
                    params.clientXML.removeDocumentForCategory(idc);
                }
                else {
                    params.clientXML.setDocumentForCategory(idc, items[0].getIDD());
                }
                askForReload(100);
            }
            else if (command == "OPEN_CAT") {
                AbstractItemXML[] items =
                    (AbstractItemXML[])getSelectedItems();
                if (items == null || items.length != 1 || !items[0].isDocument()) {
                    return true;
                }
                Category current = getSelectedCategory();
                // The server returns the category path from the current category down to the one
                // that holds the document.
                int path[] =
                    params.clientXML.findPathForDocument(
                        String.valueOf(current.getID()),
                        items[0].getIDD());
                if (path != null && path.length > 0) {
                    TreePath tp = tree.getSelectionPath();
                    if (tp == null) {
                        tp = new TreePath(tree.root);
                    }
                    // Placeholder Category nodes labelled "cat<id>" are appended from index 1, so
                    // path[0] is not added; the path starts from the current selection, or from
                    // the root when nothing is selected.
                    for (int i = 1; i < path.length; ++i) {
                        tp =
                            tp.pathByAddingChild(new Category(
                                path[i],
                                "cat" + path[i]));
                    }
                    // expand donne finalement l'objet arbre exact
                    tp = tree.expandFullPath(tp);
                    if (tp == null) {
                        return true;
                    }
                    tree.expandPath(tp);
                    tree.setSelectionPath(tp);
                    askForReload(100);
                }
            }
            else if (command == "OWNER") {
                AbstractItemXML[] items =
                    getSelectedItems(false, true, true, true, false);
                // Needs exactly one document or folder. Without MANAGE on it, the branch throws
                // with the "#RIGHT" marker that doCreate also uses.
                if (items.length == 1) {
                    int idd = items[0].getIDD();
                    if (!params.clientXML.hasRightOnDocument(idd, RightConstants.MANAGE)) {
                        throw new IllegalStateException("#RIGHT");
                    }
                    String original = params.clientXML.getDocumentMeta(idd, "OWNER");
                    original = StringHelper.getStringTrimOrEmpty(original);
                    String owner =
                        JOptionPane.showInputDialog(
                            I18n.AToms.tr("Propriétaire") + " : ",
                            original);
                    if (owner != null) {
                        owner = StringHelper.getStringTrimOrEmpty(owner);
                        // The current and new owners are compared after trimming. An empty answer
                        // removes the OWNER meta, and an unchanged one makes no call.
                        if (!owner.equals(original)) {
                            if (owner.length() == 0) {
                                params.clientXML.removeDocumentMeta(idd, "OWNER");
                            }
                            else {
                                params.clientXML.setDocumentMeta(idd, "OWNER", owner);
                            }
                        }
                    }
                }
            }
            else if (command == "CAT_OWNER") {
                if (view == null) {
                    return true;
                }
                // Unlike OWNER, this uses every item shown by the view, not just the selection,
                // and keeps only those with a positive document id.
                final AbstractItemXML[] items = view.getAllItems();
                if (items == null || items.length <= 0) {
                    return true;
                }

                final ListInt idds = new ListInt();
                for (AbstractItemXML item : items) {
                    if (item.getIDD() > 0) {
                        idds.add(item.getIDD());
                    }
                }
                if (idds.size() <= 0) {
                    return true;
                }

                final String delete = "<" + I18n.AToms.tr("Supprimer") + ">";
                // The input is prefilled with the "<Supprimer>" marker. Keeping it removes OWNER
                // from all those documents, blank input cancels, and any other text is set as the
                // owner.
                String owner =
                    StringHelper.getStringTrimOrNull(JOptionPane.showInputDialog(
                        I18n.AToms.tr("Propriétaire") + " : ",
                        delete));
                if (owner == null) {
                    return true;
                }
                final AtomicInteger ok = new AtomicInteger();
                final AtomicInteger ko = new AtomicInteger();
                // Each document is updated on its own; failures are counted in ko and do not stop
                // the loop, and the totals are reported afterwards.
                params.clientXML.multipleSend(I18n.AToms.tr("Propriétaire"), new RunnableClient() {

                    @Override
                    public void runClient() throws Exception {
                        for (int i = idds.size() - 1; i >= 0; --i) {
                            int idd = idds.get(i);
                            try {
                                if (owner.equals(delete)) {
                                    params.clientXML.removeDocumentMeta(idd, "OWNER");
                                }
                                else {
                                    params.clientXML.setDocumentMeta(idd, "OWNER", owner);
                                }
                                ok.incrementAndGet();
                            }
                            catch (Exception ex) {
                                ko.incrementAndGet();
                            }
                        }
                    }
                });
                JOptionPane.showMessageDialog(view.getMainPanel(), I18n.AToms
                    .tr("Propriétaires modifiés :") +
                    ' ' +
                    ok.get() +
                    "\r\n" +
                    I18n.AToms.tr("Erreurs :") +
                    ' ' +
                    ko.get());
            }
            else if (command == "TEMPLATES_EDITOR") {
                if (params.isAdmin()) {
                    TemplateEditor.open(main);
                }
            }
            else if (command == "BOOKMARK_ADD") {
                Category selectedCat = getSelectedCategory();
                // The suggested name is the category's label. Cancel (null) adds nothing.
                String bookmarkName =
                    JOptionPane.showInputDialog(
                        I18n.AToms.tr("Entrez le nom du favoris"),
                        selectedCat);
                if (bookmarkName != null) {
                    Properties prop = Client.loadProperties();

                    // Bookmarks are stored as one encoded name-to-category-id map under
                    // xml.bookmark.categories, decoded here in insertion order.
                    String bookmarkList = (String)prop.get("xml.bookmark.categories");
                    LinkedHashMap<String, String> bookmarks =
                        new LinkedHashMap<String, String>();
                    StringHelper.decodeToMap(bookmarkList, bookmarks);

                    // An existing name is not replaced; the command then does nothing, and nothing
                    // is saved.
                    if (!bookmarks.containsKey(bookmarkName)) {
                        // Ajout du favori dans la liste des favoris
                        bookmarks.put(bookmarkName, String.valueOf(selectedCat
                            .getID()));
                        // Ajout du favori dans la liste des préférences
                        prop.put(
                            "xml.bookmark.categories",
                            StringHelper.encodeToString(bookmarks));
                        // Ajout du bookmark dans le menu

                        JMenuItem newBookmarkItem =
                            main.addMenuItem(MainFrame.MENU_BOOKMARKS,
                                "BOOKMARK_" + selectedCat.getID(),
                                null,
                                bookmarkName);
                        // The menu item is added right away with command "BOOKMARK_<id>", so it
                        // works before the menu is next rebuilt.
                        Utils.setFont(newBookmarkItem, MINI_FONT);

                        Client.saveProperties();
                    }
                }
            }
            else if (command == "BOOKMARK_DEL") {
                Category selectedCat = getSelectedCategory();
                if (JOptionPane.showConfirmDialog(
                    main.owner,
                    I18n.AToms.tr("Supprimer des favoris"),
                    I18n.AToms.tr("Supprimer"),
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return true;
                }

                Properties prop = Client.loadProperties();
                String bookmarkList = (String)prop.get("xml.bookmark.categories");
                LinkedHashMap<String, String> bookmarks =
                    new LinkedHashMap<String, String>();
                StringHelper.decodeToMap(bookmarkList, bookmarks);

                Set<Entry<String, String>> entrySet =
                    bookmarks.entrySet();
                String key = null;
                // Finds the first bookmark pointing at the selected category. If none matches, key
                // stays null and the remove changes nothing.
                for (Entry<String, String> e : entrySet) {
                    if (selectedCat.getID() == Integer.parseInt(e.getValue())) {
                        key = e.getKey();
                        break;
                    }
                }
                bookmarks.remove(key);

                // The property is removed when the map becomes empty, which makes
                // updateMenuBookmarks disable BOOKMARK_MANAGE.
                if (!bookmarks.isEmpty()) {
                    prop.put(
                        "xml.bookmark.categories",
                        StringHelper.encodeToString(bookmarks));
                }
                else {
                    prop.remove("xml.bookmark.categories");
                }
                Client.saveProperties();
            }
            else if (command == "BOOKMARK_MANAGE") {
                new DialogEditBookmarks(
                    (Frame)main.owner,
                    I18n.AToms.tr("Gérer les favoris"),
                    true,
                    params.host.toString()).setVisible(true);
            }
            else if (command.startsWith("BOOKMARK_")) {
                // Reached only for other BOOKMARK_ commands, because ADD, DEL and MANAGE match
                // earlier branches. "BOOKMARK_42" gives 42, and a non-numeric suffix gives -1,
                // which falls through to return false.
                int catID =
                    StringHelper.parseInt(
                        command.substring(command.indexOf('_') + 1),
                        -1);
                if (catID != -1) {
                    // A category already loaded in the client tree is selected directly; otherwise
                    // the path is asked from the server, starting at the tree root's id.
                    TreePath path = tree.findPathTo(catID);
                    if (path != null) {
                        tree.setSelectionPath(path);
                        return true;
                    }
                    else {
                        // recherche du chemin jusqu'à la catégorie désirée
                        int[] catPath =
                            params.clientXML.findPathForCategory(String
                                .valueOf(tree.root.getID()), catID);
                        if (catPath != null) {
                            // The server path is extended with catID itself. Placeholders are
                            // appended from index 1, because the model root stands for index 0.
                            int[] completePath = new int[catPath.length + 1];
                            System.arraycopy(
                                catPath,
                                0,
                                completePath,
                                0,
                                catPath.length);
                            completePath[catPath.length] = catID;

                            TreePath cpath =
                                new TreePath(tree.getModel().getRoot());
                            for (int i = 1; i < completePath.length; i++) {
                                cpath =
                                    cpath.pathByAddingChild(new Category(
                                        completePath[i],
                                        String.valueOf(completePath[i])));
                            }
                            // expand donne finalement l'objet arbre exact
                            cpath = tree.expandFullPath(cpath);
                            if (cpath != null) {
                                tree.setSelectionPath(cpath);
                            }
                            // Returns true once a server path exists, even when expanding it fails
                            // and nothing is selected.
                            return true;
                        }
                    }
                }
                System.out.println("command " + command);
                return false;
            }
            else if (command.equals("PREFERENCES")) {
                new DialogPreferences(this);
            }
            else {
                System.out.println("command " + command);
                return false;
            }
        }
        return true;
    }

    /**
     * Edition d'un document ou d'une categorie.
     * 
     * @param xml
     *            la ligne xml a editer
     * @param category
     *            la categorie courante
     */
    void edit(AbstractItemXML xml, Category category) throws Exception {
        // Owners that are dialogs open the form editor as modal. Categories passed here are the
        // caller's, but the live-document path reads its filter from the current selection.
        boolean modal = main.owner instanceof Dialog;
        // Deleted items can only be viewed through their versions; the version dialog opens in
        // deleted mode.
        if (xml.isDeleted()) {
            // édition d'un ancien document de la poubelle
            DialogVersion dialog = DialogVersion.open(this, xml.getIDD(), true);
            if (dialog.ver > 0) {
                if (dialog.xml) {
                    XmlEditor.edit(new String[] {
                        "be.belvino.xml.edit.XMLEditor"
                    },
                        main.owner,
                        params,
                        xml.getType(),
                        xml.getIDD(),
                        dialog.ver,
                        false,
                        false,
                        false);
                }
                else {
                    be.belvino.xml.edit.Editor.edit(
                        main.owner,
                        params,
                        xml.getType(),
                        xml.getIDD(),
                        dialog.ver,
                        false,
                        modal,
                        false,
                        null,
                        false,
                        category.getFilter(this));
                }
            }
            // After viewing a deleted item the reload always runs, unlike the live document path
            // below, which reloads only when the editor reports a change.
            askForReload(100);
        }
        else if (xml.isDocument()) {
            if (be.belvino.xml.edit.Editor.edit(
                main.owner,
                params,
                xml.getType(),
                xml.getIDD(),
                -1,
                false,
                modal,
                false,
                null,
                false,
                getSelectedCategory().getFilter(this))) {
                askForReload(100);
            }
        }
        else if (xml.isPlainCategory()) {
            // A plain category row is opened by expanding the current node and selecting the child
            // whose id the row carries.
            tree.getSelectedCategory().expand(params);
            TreePath tp = tree.findPathTo(xml.getIDC());
            if (tp != null) {
                tree.setSelectionPath(tp);
            }
        }
    }

    /**
     * Ouvrir le formulaire de saisie pour la création d'un nouveau document.
     * On demande au préalable le type du document à saisir.
     * 
     * @throws Exception
     *             si problème ou pas de droit
     */
    private void doCreate() throws Exception {
        // allows(ALLOW_DOC) (simpleFolder) or allows(ALLOW_FOLDER) (folderByFormAllowed) is required. A tag filter
        // of exactly "." also means nothing may be created.
        Category selected = getSelectedCategory();
        boolean simpleFolder =
            selected.allows(StateConstants.ALLOW_DOC);
        boolean folderByFormAllowed =
            selected.allows(StateConstants.ALLOW_FOLDER);

        // Both flags false means the category allows neither documents nor folder forms here,
        // signalled by the "#RIGHT" exception.
        if (!simpleFolder && !folderByFormAllowed) {
            throw new Exception("#RIGHT");
        }

        // The filter limits which editors getEditorsFor returns, and it is passed on to
        // addDocument and the editor.
        Filter filter = selected.getFilter(this);

        // liste des types de document qui peuvent être créés dans la catégorie
        List<String> types = null;

        String filterType = selected.getTags(true);
        if (filterType != null) {
            if (".".equals(filterType)) {
                throw new Exception("#RIGHT");
            }

            // A tag filter such as "news;event" becomes the candidate list [news, event].
            types = Tokenizer.toList(filterType, ';', new ArrayList<String>());
        }

        // Iterating downward lets types.remove(i) run without shifting unvisited entries. Appended
        // editor names are never revisited. [a, b] with b having editors "b: X" and "b: Y" becomes
        // [a, b: X, b: Y].
        if (types != null && !types.isEmpty()) {
            // les types ayant des éditeurs sont remplacés par la liste de
            // leurs éditeurs, les autres sont conservés tels quels
            for (int i = types.size() - 1 ; i >= 0; --i) {
                String type = types.get(i);
                Item[] editors =
                    be.belvino.xml.edit.Editor.getEditorsFor(params, type, filter);
                if (editors.length > 0) {
                    types.remove(i);
                    for (int o = 0; o < editors.length; o++) {
                        types.add(editors[o].name);
                    }
                }
            }

        }
        else {
            // Without a tag filter, the candidates are the V1 forms (only when documents are
            // allowed and ENABLE_V1_FORMS is "true") plus every editor the filter permits.
            if (simpleFolder && "true".equals(params.clientXML.getATomsMeta("ENABLE_V1_FORMS"))) {
                types = params.clientXML.getForms();
            }
            else {
                types = new ArrayList<String>();
            }

            Item[] editors =
                be.belvino.xml.edit.Editor.getEditorsFor(params, null, filter);
            for (int i = 0; i < editors.length; i++) {
                types.add(editors[i].name);
            }
        }
        String other = null;
        // The "<autre type>" entry is added only for admins and only when the category has no tag
        // filter at all.
        if (filterType == null && params.isAdmin()) {
            // pour un admin, autoriser par défaut la saisie d'un autre type tant
            // qu'il n'y a pas de filtre sur la catégorie.
            other = '<' + I18n.AToms.tr("autre type") + '>';
            types.add(other);
        }

        // An empty list means nothing can be created, and it ends in the "#RIGHT" exception.
        if (types.isEmpty()) {
            throw new Exception("#RIGHT");
        }
        String oldForm =
            Client.loadProperties().getProperty("lastForm.xml");
        // The last form chosen preselects the dialog if it is still a candidate; otherwise the
        // first entry does. This choice is made before the sort.
        String type = oldForm;
        // si le formulaire n'existe plus ou n'est pas autorisé on prend le premier.
        if (type == null || !types.contains(type)) {
            type = types.get(0);
        }
        if (types.size() > 1) {
            Collections.sort(types);
            // choix du formulaire
            type =
                (String)JOptionPane.showInputDialog(
                    main.owner,
                    I18n.AToms.tr("Formulaire"),
                    I18n.AToms.tr("Nouveau document"),
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    types.toArray(),
                    type);
        }
        // Cancelling the form choice or the free tag input ends creation without any server call.
        if (type == null) {
            return;
        }
        // A free tag typed through "<autre type>" is not remembered; every other choice that
        // differs from lastForm.xml is saved.
        if (type.equals(other)) {
            type =
                JOptionPane.showInputDialog(
                    main.owner,
                    I18n.AToms.tr("Tag"),
                    I18n.AToms.tr("Nouveau document"),
                    JOptionPane.PLAIN_MESSAGE);
            if (type == null) {
                return;
            }
        }
        else if (!type.equals(oldForm)) {
            // mémoriser le dernier formulaire choisi
            Client.loadProperties().setProperty("lastForm.xml", type);
            Client.saveProperties();
        }
        boolean tmp = false;
        String docType = null;
        String name = null;
        Document template = null;
        // On cherche un éditeur pour ce type afin d'appeler la création de document sur cet éditeur
        int pos = type.indexOf(": ");
        // An editor entry "news: Article" splits into docType "news" and proposed name "Article";
        // pos must be above 0, so names starting with ": " are not split.
        if (pos > 0) {
            docType = type.substring(0, pos);
            name = type.substring(pos + 2);

            // on cherche l'éditeur pour ce type de document
            Item[] xmlEditors =
                be.belvino.xml.edit.Editor.getEditorsFor(params, docType, filter);
            // No editor array for that doc type falls back to the V1 path, with tmp true so an
            // abandoned document is destroyed.
            if (xmlEditors == null) {
                // pas d'éditeur connu pour ce type
                // on essaie le formulaire V1
                docType = null;
                tmp = true;
            }
            else {
                // With exactly one editor, its initial_document meta (if any) supplies the
                // starting content; with several, the document starts empty.
                if (xmlEditors.length == 1) {
                    // un seul éditeur, on peut essayer d'initialiser le document avec le modèle spécifié
                    template = getTemplateForNewForm(xmlEditors[0].id);
                }
            }
        }
        if (docType == null) {
            // Without a docType, the whole entry is looked up as a predefined editor. Its template
            // is cloned so edits do not change the shared original, and its modal flag becomes
            // tmp.
            be.belvino.xml.edit.Editor.PredefinedEditor predef =
                be.belvino.xml.edit.Editor.predefinedEditors.get(type);
            if (predef != null) {
                docType = type;
                tmp = predef.modal;
                if (predef.document != null) {
                    template = (Document)predef.document.clone();
                }
            }
            else if ("true".equals(params.clientXML.getATomsMeta("ENABLE_V1_FORMS"))) {
                // V1 forms take their document tag from the root "tag" attribute of
                // /template/<type>.xml. When this fails, the error is rethrown for non-admins,
                // while admins go on with the type name itself.
                try {
                    // document associé au formulaire
                    docType =
                        new SAXBuilder().build(
                            params.getRemoteFile("/template/" + type + ".xml"))
                            .getRootElement().getAttributeValue("tag");
                }
                catch (Exception e) {
                    if (!params.isAdmin()) {
                        throw e;
                    }
                }
            }
            else if (!params.isAdmin()) {
                // Non-admins with no predefined editor and V1 forms off get an explicit error
                // naming the type.
                throw new IllegalStateException(
                    I18n.AToms.tr("Aucun formulaire trouvé pour les documents de type {0}", type));
            }
        }
        // The last fallback uses the chosen entry itself as the root element name.
        if (docType == null) {
            // pas de document particulier, le type est le nom du document
            docType = type;
        }
        addDocument(
            docType,
            selected.getID(),
            template,
            name,
            tmp,
            filter);
    }

    /**
     * Création d'un document puis ouverture de son éditeur.
     * 
     * @param docType
     *            type du document
     * @param catID
     *            catégorie de destination
     * @param doc
     *            contenu initial, ou null
     * @param name
     *            nom proposé, ou null
     * @param tmp
     *            true si le document est détruit en cas d'abandon
     * @param filter
     *            filtre des éditeurs
     * @throws Exception
     *             si problème
     */
    private void addDocument(String docType, int catID, Document doc, String name, boolean tmp, Filter<Item> filter)
            throws Exception {
        // Inside a dialog owner every new document is temporary, whatever the caller passed.
        if (!tmp && main.owner instanceof Dialog) {
            tmp = true;
        }
        // true si le document doit être détruit en cas d'abandon de l'édition
        boolean tmp1 = tmp;

        // A search context's template is reused when its root element has the requested type. The
        // clone keeps the search criteria as initial content, and tmp1 false keeps the document
        // even if editing is abandoned.
        if (doc == null) {
            if (searchContext != null &&
                searchContext.template != null &&
                searchContext.template.getRootElement().getName().equals(docType)) {
                // le modèle de la recherche est réutilisé
                doc = (Document)searchContext.template.clone();
                tmp1 = false;
            }
            if (doc == null) {
                doc = new Document(new Element(docType));
            }
        }
        // The document is created on the server first, under a generic "Nouveau document" name in
        // catID, and the editor then opens the new id.
        int nodoc = params.clientXML.addDocument(I18n.AToms.tr("Nouveau document"), doc, catID);
        // tmp and its negation are passed to the editor; a false return means the edit was not
        // validated.
        if (!be.belvino.xml.edit.Editor.edit(
            main.owner,
            params,
            docType,
            nodoc,
            -1,
            false,
            tmp,
            !tmp,
            name,
            false,
            filter)) {
            // si le document n'a pas été validé ...
            if (tmp1) {
                // Only documents still marked tmp1 are destroyed on abandon; one seeded from the
                // search template stays.
                params.clientXML.destroyDocument(nodoc);
            }
        }
        // The reload runs in every case, so the view shows the new document or its removal.
        askForReload(100);
    }

    /**
     * @param idFormType
     *            identifiant du type de document
     * @return un modèle pour nouveaux document, ou null si pas de modèle
     * @throws Exception
     *             si problème
     */
    private Document getTemplateForNewForm(int idFormType)
            throws Exception {
        // Reads the cached form-type document and scans its metas/meta children for the first one
        // named initial_document.
        Document cached = params.clientXML.getCachedDocument(idFormType);
        Element metas = cached.getRootElement().getChild("metas");
        if (metas != null) {
            for (Iterator<?> it = metas.getChildren("meta").iterator(); it.hasNext();) {
                Element meta = (Element)it.next();
                String name = meta.getAttributeValue("name");
                if (name.equals("initial_document")) {
                    String value = meta.getAttributeValue("value").trim();
                    // A blank value counts as no template. Otherwise the value is resolved as a
                    // server URL and parsed into the initial Document.
                    if (value.length() > 0) {
                        return new SAXBuilder().build(params.clientXML.getURL(value));
                    }
                    break;
                }
            }
        }
        // Also reached when the form type has no metas element.
        return null;
    }

    /**
     * Suppression des éléments sélectionnés
     * 
     * @throws Exception
     *             si problème
     */
    private void doDelete() throws Exception {
        final AbstractItemXML[] items =
            (AbstractItemXML[])getSelectedItems();
        if (items == null || items.length == 0) {
            return;
        }
        int nb = items.length;

        // toDelete holds the ids of every document in the selection; links coming from other
        // selected documents are later left out of the warnings.
        final SetInt toDelete = new SetInt();
        boolean alert = false;
        StringBuffer message =
            new StringBuffer(256).append(I18n.AToms.tr("Supprimer"))
                .append(StringHelper.CRLF);
        for (int i = 0; i < nb; i++) {
            AbstractItemXML xml = items[i];
            message.append(StringHelper.CRLF).append(items[i]);
            if (xml.isDocument()) {
                toDelete.add(xml.getIDD());
            }
            // The alert marks items that are not links but are folders, or whose id has any bit
            // set above the low 24 bits; deleteMethod sends the same items to destroyDocument,
            // which the warning text calls definitive deletion.
            if (!xml.isLink() && (xml.isFolder() || (xml.getIDD() & ~0xFFFFFF) != 0)) {
                alert = true;
            }
        }

        int conf = JOptionPane.QUESTION_MESSAGE;
        if (alert) {
            message
                .insert(0, I18n.AToms.tr("ATTENTION, certaines fiches liées à des catégories ou des bases de données externes ne seront pas mises dans la poubelle mais supprimées définitivement.")
                    + StringHelper.CRLF + StringHelper.CRLF);
            conf = JOptionPane.WARNING_MESSAGE;
        }
        // The confirmation lists every selected item in a wrapped, scrollable text area, with a
        // warning icon when alert is set.
        JTextArea ta = new JTextArea(message.toString(), 8, 48);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        if (JOptionPane.showConfirmDialog(
            main.owner,
            new JScrollPane(ta),
            I18n.AToms.tr("Confirmation"),
            JOptionPane.YES_NO_OPTION,
            conf) != JOptionPane.YES_OPTION) {
            return;
        }

        try {
            final StringBuffer cannotDelete = new StringBuffer();
            final LinkedHashMap<AbstractItemXML, String> warning =
                new LinkedHashMap<AbstractItemXML, String>();
            params.clientXML.multipleSend("delete", new RunnableClient() {

                @Override
                public void runClient() throws Exception {
                    // The source category and the search state are captured inside the batch and
                    // sent with each removeLink call.
                    Integer src = getSelectedCategory().getID();
                    Boolean search = isSearchOn();
                    List<Object> calls = new ArrayList<Object>();
                    List<AbstractItemXML> docs = new ArrayList<AbstractItemXML>();

                    for (AbstractItemXML item : items) {
                        // Récupère la liste des liens par document pour vérifier ceux qui sont encore liés
                        if (!item.isDocument() || item.isLink() || item.isDeleted()) {
                            continue;
                        }
                        docs.add(item);
                        // Only live, non-link documents are checked for incoming links; docs and
                        // calls stay index-aligned for the reply loop below.
                        calls.add(new MethodCall("getLinksToWithName", item.getIDD()));
                    }
                    int len = calls.size();
                    params.clientXML.setDialogTitle(I18n.AToms.tr("Vérifier les liens {0}/{1}", 0, len));
                    MultipleSendIterator it = params.clientXML.multipleSend(calls);
                    try {
                        int nodoc = -1;
                        // nodoc starts at -1 and is incremented before use, so the first result
                        // maps to docs.get(0).
                        while (it.hasNext()) {
                            ++nodoc;
                            params.clientXML.setDialogTitle(I18n.AToms.tr("Vérifier les liens {0}/{1}", nodoc, len));
                            List<Item> links = (List<Item>)it.next().getResult();
                            if (links != null && links.size() != 0) {
                                StringBuffer ex = new StringBuffer();
                                for (Iterator<Item> li = links.iterator(); li.hasNext();) {
                                    Item item = li.next();
                                    // A linking document that is itself being deleted is skipped.
                                    // If doc A is linked only from doc B and both are selected, A
                                    // gets no warning.
                                    if (toDelete.contains(item.id)) {
                                        continue;
                                    }
                                    ex.append(item.name).append(StringHelper.CRLF);
                                }
                                if (ex.length() > 0) {
                                    // A document that still has outside links is set aside in
                                    // warning and is not deleted in this pass.
                                    warning.put(docs.get(nodoc), ex.toString());
                                }
                            }
                        }
                    }
                    finally {
                        it.close();
                    }

                    int i = -1;
                    int nocat = -1;
                    List<AbstractItemXML> cats = new ArrayList<AbstractItemXML>();
                    calls.clear();
                    for (AbstractItemXML item : items) {
                        if (item.isDocument()) {
                            Integer idd = item.getIDD();
                            // Links are removed from the source category, documents already in the
                            // deleted state are destroyed, warned documents are held back, and the
                            // rest go through deleteMethod. Categories are deleted, with cats
                            // recording their order.
                            if (item.isLink()) {
                                calls.add(new MethodCall("removeLink", idd, src, search));
                            }
                            else if (item.isDeleted()) {
                                calls.add(new MethodCall("destroyDocument", idd));
                            }
                            else if (!warning.containsKey(item)) {
                                calls.add(new MethodCall(deleteMethod(item), idd));
                            }
                        }
                        else if (item.isCategory()) {
                            calls.add(new MethodCall("deleteCat", item.getIDC()));
                            cats.add(item);
                        }
                    }

                    len = calls.size();
                    String title = I18n.AToms.trn("Suppression d'un document", "Suppression de {0} documents", len, len);
                    params.clientXML.setDialogTitle(title);
                    it = params.clientXML.multipleSend(calls);
                    try {
                        while (it.hasNext()) {
                            params.clientXML.setDialogTitle(title + " (" + (++i) + "/" + len + ")");
                            MultipleSendIterator.Result result = it.next();
                            // nocat counts only deleteCat replies, so cats.get(nocat) names the
                            // category behind each refusal. Results of the other calls are not
                            // inspected.
                            if ("deleteCat".equals(result.getMethod().methodName)) {
                                ++nocat;
                            }
                            if ("deleteCat".equals(result.getMethod().methodName) && !((Boolean)result.getResult()).booleanValue()) {
                                cannotDelete.append(StringHelper.CRLF).append(cats.get(nocat).toString());
                                continue;
                            }
                        }
                    }
                    finally {
                        it.close();
                    }
                }
            });

            JTextArea ta1 = new JTextArea(8, 48);
            ta1.setLineWrap(true);
            ta1.setWrapStyleWord(true);

            // Categories the server refused to delete are listed in one message after the batch.
            if (cannotDelete.length() > 0) {
                ta1.setText(I18n.AToms.tr("Les catégories suivantes n'ont pu être supprimées") +
                    ": " +
                    StringHelper.CRLF +
                    cannotDelete.toString());
                JOptionPane.showMessageDialog(
                    main.owner,
                    new JScrollPane(ta1));
            }

            // Each held-back document asks for a decision. Yes keeps it queued, No drops it, and
            // Cancel returns at once, so no held-back document is deleted, including ones already
            // answered Yes.
            for (Iterator<Map.Entry<AbstractItemXML, String>> it = warning.entrySet().iterator(); it.hasNext();) {
                Entry<AbstractItemXML, String> entry = it.next();
                ta1.setText(I18n.AToms.tr(
                    "Attention, le document {0}\nest référencé dans les liens suivants,\nvoulez-vous le supprimer quand même ?",
                    entry.getKey().toString()) +
                    StringHelper.CRLF +
                    entry.getValue());
                switch (JOptionPane.showConfirmDialog(
                    main.owner,
                    new JScrollPane(ta1),
                    I18n.AToms.tr("Confirmation"),
                    JOptionPane.YES_NO_CANCEL_OPTION)) {
                    case JOptionPane.CANCEL_OPTION:
                        return;
                    case JOptionPane.NO_OPTION:
                        it.remove();
                        break;
                }
            }
            // The documents still queued are deleted in a second batch with the same
            // destroy/delete choice as before.
            if (!warning.isEmpty()) {
                params.clientXML.multipleSend("delete", new RunnableClient() {

                    @Override
                    public void runClient() throws Exception {
                        List<Object> calls = new ArrayList<Object>();
                        for (Iterator<AbstractItemXML> it = warning.keySet().iterator(); it.hasNext();) {
                            AbstractItemXML item = it.next();
                            calls.add(new MethodCall(deleteMethod(item), Integer.valueOf(item.getIDD())));
                        }
                        MultipleSendIterator it = params.clientXML.multipleSend(calls);

                        try {
                            int i = 0;
                            int nb = warning.size();
                            while (it.hasNext()) {
                                ++i;
                                it.next();
                                params.clientXML.setDialogTitle("delete " + i + "/" + nb);
                            }
                        }
                        finally {
                            it.close();
                        }
                    }
                });
            }
        }
        finally {
            // The reload runs in finally, after Cancel or an exception as well.
            askForReload(100);
        }
    }

    /**
     * @param item
     *            doc concerné
     * @return la methode de suppression adaptée à l'item
     */
    private String deleteMethod(AbstractItemXML item) {
        // Folders and ids with bits above the low 24 are destroyed, the rest are deleted. Id
        // 0x01000005 goes to destroyDocument, id 5 to deleteDocument.
        return item.isFolder() || (item.getIDD() & ~0xFFFFFF) != 0 ? "destroyDocument" : "deleteDocument";
    }

    /**
     * @param xml
     *            le document concerné, qui doit être un document
     * @throws Exception
     *             si problème
     */
    private void delete(AbstractItemXML xml) throws Exception {
        // Applies the same rule as deleteMethod but calls the server directly; drop uses it for
        // documents moved into category -2.
        if (xml.isFolder() || (xml.getIDD() & ~0xFFFFFF) != 0) {
            params.clientXML.destroyDocument(xml.getIDD());
        }
        else {
            params.clientXML.deleteDocument(xml.getIDD());
        }
    }

    /**
     * Exportation des éléments sélectionnés. Dans un cas on exporte sous
     * forme de csv les données de la catégorie en entier (dont l'id est
     * idc), et dans l'autre sous forme xml les éléments
     * sélectionnés (dont l'id est donné dans items).
     * 
     * @throws Exception
     *             si problème
     */
    private void doExport() throws Exception {
        if (view == null) {
            return;
        }
        AbstractItemXML[] items = view.getSelectedItems();
        int idc = view.getIDC();
        // There must be a category or a selection. A category with no documents selected leads to
        // CSV, a selection without a category to XML.
        if (idc <= 0 && (items == null || items.length == 0)) {
            return;
        }

        // se mettre ou non en mode exportCSV
        boolean expCSV;
        final String title = I18n.AToms.tr("Exporter");

        boolean catFils = false;
        // The question is asked only when there is a category and at least one selected document;
        // a selection of categories alone still means CSV.
        if (idc > 0 && items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].isDocument()) {
                    catFils = true;
                    break;
                }
            }
        }
        if (idc > 0 && catFils) {
            JOptionPane pane =
                new JOptionPane(I18n.AToms.tr("Voulez-vous un export XML des fiches sélectionnées\nou un export CSV de la catégorie sélectionnée ?"),
                    JOptionPane.QUESTION_MESSAGE);
            pane.setOptions(new String[] {
                "XML", "CSV", I18n.AToms.tr("Annuler")
            });
            JDialog dlg = pane.createDialog(main.owner, title);
            dlg.setVisible(true);
            // Closing the dialog gives null and "Annuler" matches neither format; both abort.
            String value = (String)pane.getValue();
            if (value == null) {
                return;
            }
            else if (value.equals("XML")) {
                expCSV = false;
            }
            else if (value.equals("CSV")) {
                expCSV = true;
            }
            else {
                return;
            }
        }
        else if (idc > 0) {
            expCSV = true;
        }
        else {
            expCSV = false;
        }

        if (expCSV) {
            // The CSV export gets the category id and the raw selection, which may be null or
            // empty.
            new Export(
                main,
                idc,
                (AbstractItemXML[])getSelectedItems());
        }
        else {
            // choisir le répertoire
            File dir = MainFrame.getCurrentDir("import/export");
            JFileChooser fileChooser = new JFileChooser(dir);
            fileChooser.setDialogTitle(title);
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // XML export writes one file per document into an existing directory, chosen with a
            // directory-only chooser.
            if (fileChooser.showOpenDialog(main.owner) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            final File exportDir = fileChooser.getSelectedFile();
            if (exportDir == null || !exportDir.isDirectory()) {
                return;
            }
            MainFrame.setCurrentDir("import/export", exportDir);

            params.clientXML.multipleSend(title, new RunnableClient() {

                @Override
                public void runClient() throws Exception {
                    Format outputFormat = Format.getPrettyFormat();
                    outputFormat.setLineSeparator(StringHelper.CRLF);
                    XMLOutputter outputter = new SortedOutputter(outputFormat);
                    boolean isAdmin = params.isAdmin();
                    for (int i = 0; i < items.length; i++) {
                        int idd = items[i].getIDD();
                        // Rows without a positive document id are skipped, and moduleConfig
                        // documents are exported only for admins.
                        if (idd <= 0 || (!isAdmin && "moduleConfig".equals(items[i].getType()))) {
                            // on ne peut exporter que des documents
                            continue;
                        }
                        params.clientXML.setDialogTitle(title + " " + idd + " (" + (i + 1) + '/' + items.length + ')');
                        org.jdom.Document document =
                            params.clientXML.getDocument(idd, false);
                        // on s'assure que le document exporté contient une racine avec un nom
                        if (document.getRootElement().getAttributeValue("name") == null) {
                            // A document with no root name attribute gets one from
                            // getDocumentName, so the import can restore the name.
                            String name = params.clientXML.getDocumentName(idd);
                            document.getRootElement().setAttribute("name", name);
                        }
                        // writing the document
                        File xml =
                            new File(
                                exportDir,
                                "atoms." + params.host.getHost() + '.' + idd
                                    + ".xml");
                        // Files are named "atoms.<host>.<idd>.xml"; the importer's replace mode
                        // takes the id back from the segment after the last dot.
                        System.out.println("file " + xml.getCanonicalPath());
                        OutputStream stream =
                            new BufferedOutputStream(new FileOutputStream(xml));
                        try {
                            // The outputter pretty-prints with CRLF line ends through
                            // SortedOutputter, and the stream is closed in finally.
                            outputter.output(document, stream);
                        }
                        finally {
                            stream.close();
                        }
                    }
                }
            });
        }
    }

    /**
     * Import d'éléments xml ou csv pour les catégories autorisées
     * 
     * @throws Exception
     *             si problème ou pas de droit
     */
    private void doImport() throws Exception {
        final String title = I18n.AToms.tr("Importer");
        Category selected = getSelectedCategory();
        // The import needs a real selected category (id above 0) as its destination.
        if (selected == null || selected.getID() <= 0) {
            return;
        }
        JOptionPane pane =
            new JOptionPane(I18n.AToms.tr("Voulez-vous un import de fiches individuelles en XML,\nou de fichiers CSV ?"),
                JOptionPane.QUESTION_MESSAGE);
        pane.setOptions(new String[] {
            "XML", "CSV", I18n.AToms.tr("Annuler")
        });
        JDialog dlg = pane.createDialog(main.owner, title);
        dlg.setVisible(true);
        String value = (String)pane.getValue();
        if (value == null) {
            return;
        }
        if (value.equals("CSV")) {
            // CSV import is delegated entirely to Import, followed by a reload.
            new Import(main, selected.getID());
            askForReload(100);
            return;
        }
        if (!value.equals("XML")) {
            return;
        }
        File dir = MainFrame.getCurrentDir("import/export");
        JFileChooser fileChooser = new JFileChooser(dir);
        fileChooser.setDialogTitle(title);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Only .xml files can be chosen, several at once.
        fileChooser.setFileFilter(new ExtensionFileFilter("XML", "xml"));
        fileChooser.setAcceptAllFileFilterUsed(false);
        if (fileChooser.showOpenDialog(main.owner) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        dir = fileChooser.getCurrentDirectory();
        if (dir == null) {
            return;
        }
        MainFrame.setCurrentDir("import/export", dir);
        File[] files = fileChooser.getSelectedFiles();
        if (files == null || files.length < 0) {
            return;
        }
        int cat = selected.getID();
        int result =
            JOptionPane
                .showConfirmDialog(
                    main.owner,
                    I18n.AToms.tr("Voulez-vous remplacer les fiches existantes de même identifiant ?"),
                    title,
                    JOptionPane.YES_NO_CANCEL_OPTION);
        boolean replace;
        // YES replaces documents whose ids appear in the file names, NO always creates new ones,
        // and Cancel or closing aborts before anything is read.
        switch (result) {
            case JOptionPane.YES_OPTION:
                replace = true;
                break;
            case JOptionPane.NO_OPTION:
                replace = false;
                break;
            default:
                return;
        }
        try {
            // Errors thrown by the batch are shown, and the summary still appears afterwards with
            // the counts reached so far.
            Importer importer = new Importer(cat, replace, files);
            try {
                params.clientXML.multipleSend(title, importer);
            }
            catch (Exception e) {
                params.showErrorMessage(main.owner, e);
            }
            importer.showMessage();
        }
        finally {
            askForReload(100);
        }
    }

    /**
     * Runs the XML import inside multipleSend and collects counts and errors for showMessage,
     * which the caller invokes once the batch returns.
     */
    private class Importer implements RunnableClient {

        /** Catégorie de destination */
        private int idc;

        /** true si on doit remplacer les fiches existantes */
        private boolean replace;

        /** Fichiers sélectionnés au départ */
        private File[] files;

        /** titre de l'import */
        private String title;

        /** Exceptions rencontrées */
        private List<String> exceptions;

        /** true si on doit demander avant d'ignorer les exceptions */
        private boolean askException;

        /** true si l'utilisateur a interrompu */
        private boolean interrupted;

        /** Nombre de fichiers importés */
        private int imported = 0;

        /** Nombre de fichiers ignorés */
        private int ignored = 0;

        /**
         * Constructeur
         * 
         * @param cat
         *            catégorie de destination
         * @param replace
         *            true si on doit remplacer les fiches existantes
         * @param files
         *            fichiers choisis par l'utilisateur
         */
        Importer(int cat, boolean replace, File[] files) {
            // The fields are set once here and read only by runClient and showMessage.
            this.idc = cat;
            this.replace = replace;
            this.files = files;
            title = I18n.AToms.tr("Importer");
            askException = true;
            interrupted = false;
        }

        @Override
        public void runClient() throws Exception {
            SAXBuilder builder = new SAXBuilder();
            // pas de résolution des entités externes des fichiers importés
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // External general and parameter entities are both turned off before any file is
            // parsed.
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            for (int i = 0; i < files.length; i++) {
                String filename = files[i].getName();
                // The progress title shows the file name and its 1-based position.
                params.clientXML.setDialogTitle(title + " " + filename + " (" + (i + 1) + '/'
                    + files.length + ')');
                // on commence par regarder si on doit remplacer un document existant
                int nodoc = -1;
                // In replace mode the target id comes from the file name. For
                // "atoms.example.42.xml" the ".xml" is cut, the text after the last dot is "42",
                // and document 42 is updated.
                if (replace) {
                    if (filename.toLowerCase().endsWith(".xml")) {
                        filename = filename.substring(0, filename.length() - 4);
                        // l'identifiant est le dernier morceau du nom
                        int last = filename.lastIndexOf('.');
                        nodoc = StringHelper.parseInt(filename.substring(last + 1), -1);
                    }
                    // A file with no positive id in its name is counted as ignored and is not
                    // imported in replace mode.
                    if (nodoc <= 0) {
                        System.out.println("Id not found in file name: " + filename);
                        ++ignored;
                        continue;
                    }
                }
                try {
                    Document doc = builder.build(files[i]);
                    // The root name attribute becomes the document name and is removed before
                    // upload, so it is not stored in the content.
                    String name = doc.getRootElement().getAttributeValue("name");
                    doc.getRootElement().removeAttribute("name");
                    // nodoc stays -1 outside replace mode, so each file is added to the category
                    // as a new document.
                    if (nodoc < 0) {
                        params.clientXML.addDocument(name, doc, idc);
                    }
                    else {
                        params.clientXML.updateDocument(nodoc, name, doc);
                    }
                    ++imported;
                }
                catch (Exception e) {
                    Throwable cause = e;
                    // The whole cause chain is scanned. An interruption anywhere in it ends the
                    // run and sets interrupted, with no error recorded.
                    do {
                        // interruption de l'import
                        if (cause instanceof InterruptedException
                            || cause instanceof InterruptedIOException) {
                            interrupted = true;
                            return;
                        }
                        cause = cause.getCause();
                    } while (cause != null);
                    System.err.println(e);
                    if (exceptions == null) {
                        exceptions = new ArrayList<String>();
                    }
                    // Errors are kept as "file name: exception" lines for the summary. In replace
                    // mode the name no longer carries ".xml".
                    exceptions.add(filename + ": " + e.toString());
                    if (askException) {
                        String message = I18n.AToms
                            .tr("Le serveur a rencontré une erreur à l''import du fichier \"{0}\" :\n{1}",
                                filename,
                                e.toString());
                        String[] options =
                            new String[] {
                                I18n.AToms.tr("Abandonner"),
                                I18n.AToms.tr("Continuer"),
                                I18n.AToms.tr("Continuer en ignorant les erreurs")
                            };
                        // Option 0 and closing stop the import, option 1 goes on, and option 2
                        // goes on without asking for the remaining errors.
                        switch (JOptionPane.showOptionDialog(
                            params.clientXML.getDialog(),
                            message,
                            I18n.AToms.tr("Erreur"),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE,
                            null,
                            options,
                            options[0])) {
                            case 1:
                                break;
                            case 2:
                                askException = false;
                                break;
                            default:
                                return;
                        }
                    }
                    // ignorer l'exception et passer à la suite
                }
            }
        }

        private void showMessage() {
            StringBuilder message = new StringBuilder();
            if (interrupted) {
                message.append(I18n.AToms.tr("Import interrompu.")).append('\n');
            }
            // The summary starts with the interruption notice, if any, then the imported count
            // and, when above zero, the ignored count.
            message.append(I18n.AToms.trn("{0} fichier importé.", "{0} fichiers importés.", imported, imported));
            if (ignored > 0) {
                message.append('\n').append(I18n.AToms.trn("{0} fichier ignoré.", "{0} fichiers ignorés.", ignored, ignored));
            }
            // Without errors a plain information box appears; with errors the list goes into a
            // read-only scrolled text area under a warning.
            if (exceptions == null) {
                JOptionPane.showMessageDialog(main.owner, message, title, JOptionPane.INFORMATION_MESSAGE);
            }
            else {
                message.append('\n').append(I18n.AToms.trn("{0} fichier a généré une erreur :", "{0} fichiers ont généré des erreurs :", exceptions.size(), exceptions.size()));
                message.append('\n');
                for (String ex : exceptions) {
                    message.append('\n').append(ex);
                }
                JTextArea ta = new JTextArea(message.toString());
                ta.setEditable(false);
                JOptionPane.showMessageDialog(
                    main.owner,
                    new JScrollPane(ta),
                    I18n.AToms.tr("Erreur"),
                    JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    @Override
    protected Object[] getSelectedItems() {
        // Without a view there is no selection, and null is returned.
        if (view == null) {
            return null;
        }
        return view.getSelectedItems();
    }

    /**
     * @param includeCategories
     *            true si on désire récupérer les sélections de type
     *            catégorie
     * @param includeDocuments
     *            true si on désire récupérer les sélections de type
     *            document
     * @param includeFolders
     *            true si on désire récupérer les sélections de type
     *            dossier (en plus des documents ou catégories)
     * @param includeLinks
     *            true si on désire récupérer les sélections de type lien
     *            (en plus des documents ou catégories)
     * @param includeDeleted
     *            true si on désire récupérer les sélections de type
     *            supprimé
     * @return la liste des éléments sélectionnés
     */
    public AbstractItemXML[] getSelectedItems(boolean includeCategories,
            boolean includeDocuments,
            boolean includeFolders,
            boolean includeLinks,
            boolean includeDeleted) {
        // Returns null without a view or selection, and the view's own array when it is empty or
        // every flag is true. Otherwise each false flag removes its kind: (false, true, true,
        // true, false) drops plain categories and deleted items but keeps documents, folders and
        // links.
        if (view == null) {
            return null;
        }
        AbstractItemXML[] items =
            view.getSelectedItems();
        if (items == null) {
            return null;
        }
        if (items.length == 0) {
            return items;
        }
        if (includeCategories
            && includeDocuments
            && includeFolders
            && includeLinks
            && includeDeleted) {
            return items;
        }
        List<AbstractItemXML> list = new ArrayList<AbstractItemXML>(items.length);
        for (int i = 0; i < items.length; i++) {
            AbstractItemXML item = items[i];
            // includeDocuments and includeCategories exclude only the plain kinds, so folders and
            // links survive unless their own flags are false.
            if ((includeDeleted || !item.isDeleted())
                && (includeLinks || !item.isLink())
                && (includeDocuments || !item.isPlainDocument())
                && (includeCategories || !item.isPlainCategory())
                && (includeFolders || !item.isFolder())) {
                list.add(item);
            }
        }
        return list.toArray(new AbstractItemXML[list.size()]);
    }

    /**
     * @return la catégorie sélectionnée
     */
    public Category getSelectedCategory() {
        // Delegates to the tree, so it needs init to have run.
        return tree.getSelectedCategory();
    }

    /**
     * Shared by updateSelection and updateMenuBookmarks. updateSelection clears them, then fills
     * them, and updateMenuBookmarks adds to the same sets, so both results are applied together.
     */
    private final Set<String> setOn = new HashSet<String>();

    private final Set<String> setOff = new HashSet<String>();

    /**
     * Remplir un ensemble de commandes à activer ou à désactiver selon
     * l'état fourni
     * 
     * @param command
     *            nom de commande
     * @param enabled
     *            état
     */
    private final void updateMenu(String command, boolean enabled) {
        (enabled ? setOn : setOff).add(command);
    }

    /**
     * Rebuilds the bookmarks menu from the stored map: an add or remove entry for the selected
     * category, the manage entry, a separator, then one "BOOKMARK_<id>" item per bookmark.
     */
    private final void loadMenuBookmarks() throws Exception {
        JMenu menu = main.getMenu(MainFrame.MENU_BOOKMARKS);
        if (menu == null) {
            return;
        }
        menu.removeAll();

        Properties prop = Client.loadProperties();

        String bookmarkList = prop.getProperty("xml.bookmark.categories");
        LinkedHashMap<String, String> bookmarks =
            new LinkedHashMap<String, String>();
        StringHelper.decodeToMap(bookmarkList, bookmarks);

        int catID = getSelectedCategory().getID();
        boolean isBookmark = false;
        if (!bookmarks.isEmpty()) {
            Set<Entry<String, String>> entrySet = bookmarks.entrySet();
            for (Entry<String, String> e : entrySet) {
                // Stored ids are compared as numbers with the selected category's id; a match
                // offers "remove" instead of "add".
                if (Integer.parseInt(e.getValue()) == catID) {
                    JMenuItem delBookmarkItem =
                        main.addMenuItem(MainFrame.MENU_BOOKMARKS,
                            "BOOKMARK_DEL",
                            null,
                            I18n.AToms.tr("Retirer des favoris"));
                    Utils.setFont(delBookmarkItem, MINI_FONT);
                    isBookmark = true;
                    break;
                }
            }
            if (!isBookmark) {
                JMenuItem addBookmarkItem =
                    main.addMenuItem(MainFrame.MENU_BOOKMARKS,
                        "BOOKMARK_ADD",
                        null,
                        I18n.AToms.tr("Ajouter aux favoris"));
                Utils.setFont(addBookmarkItem, MINI_FONT);
            }
        }
        else {
            JMenuItem addBookmarkItem =
                main.addMenuItem(MainFrame.MENU_BOOKMARKS,
                    "BOOKMARK_ADD",
                    null,
                    I18n.AToms.tr("Ajouter aux favoris"));
            Utils.setFont(addBookmarkItem, MINI_FONT);
        }

        JMenuItem editBookmarksItem =
            main.addMenuItem(MainFrame.MENU_BOOKMARKS,
                "BOOKMARK_MANAGE",
                null,
                I18n.AToms.tr("Gérer les favoris"));
        Utils.setFont(editBookmarksItem, MINI_FONT);
        main.addSeparator(MainFrame.MENU_BOOKMARKS);
        if (!bookmarks.isEmpty()) {
            Set<Entry<String, String>> entrySet = bookmarks.entrySet();
            for (Entry<String, String> e : entrySet) {
                JMenuItem bookmarkItem =
                    main.addMenuItem(MainFrame.MENU_BOOKMARKS,
                        "BOOKMARK_" + e.getValue(),
                        null,
                        e.getKey());
                Utils.setFont(bookmarkItem, MINI_FONT);
            }
        }
        else {
            // With no stored bookmarks, the BOOKMARKS meta seeds them. "Home,12;News,news" gives
            // Home pointing at 12 and News at the id of alias news.
            String bookmarksMeta = params.clientXML.getATomsMeta("BOOKMARKS");
            if (bookmarksMeta != null) {
                // On génère des favoris à partir des métas
                Tokenizer tkz = new Tokenizer(bookmarksMeta, ';');
                while (tkz.hasNext()) {
                    String entry = tkz.next();
                    String bookmarkName =
                        entry.substring(0, entry.indexOf(','));
                    String catIDStr = entry.substring(entry.indexOf(',') + 1);
                    // A value that is not a number is resolved as a category alias, and the
                    // resolved id is stored in its place.
                    int id = StringHelper.parseInt(catIDStr, -1);
                    if (id == -1) {
                        // on cherche grâce à l'alias
                        id = params.clientXML.getCategoryForAlias(catIDStr);
                        catIDStr = String.valueOf(id);
                    }
                    // Ajout du favori dans la liste des favoris
                    bookmarks.put(bookmarkName, catIDStr);

                    // Ajout du bookmark dans le menu
                    JMenuItem bookmarkItem =
                        main.addMenuItem(MainFrame.MENU_BOOKMARKS,
                            "BOOKMARK_" + catIDStr,
                            null,
                            bookmarkName);
                    Utils.setFont(bookmarkItem, MINI_FONT);
                }
                // Ajout des favoris aux préférences
                prop.put(
                    "xml.bookmark.categories",
                    StringHelper.encodeToString(bookmarks));
                // The seeded map is saved, so seeding happens only while the preference is absent.
                Client.saveProperties();
            }
        }
    }

    @Override
    protected void updateSelection(Object[] u) {
        // Rebuilds every selection-dependent command state from scratch and applies it in one
        // setEnabled call.
        AbstractItemXML[] selection = (AbstractItemXML[])u;

        setOn.clear();
        setOff.clear();

        updateMenu("LINK", true);
        updateMenu("MOVE", true);
        updateMenu("STRUCTURE", true);
        updateMenu("RELOAD", true);
        updateMenu("FORM", true);
        updateMenu("NEWSLETTER", true);
        updateMenu("MAILING", true);
        // NEW_DOC depends on the view's own rule for the selected category and is off when there
        // is no view.
        updateMenu("NEW_DOC", view != null && view.allowCreateDoc(getSelectedCategory()));

        if (selection == null || selection.length == 0) {
            // rien de selectionne
            updateMenu("DUPLICATE", false);
            updateMenu("UP_LINK", false);
            updateMenu("DOWN_LINK", false);
            updateMenu("OPEN", false);
            updateMenu("XML", false);
            updateMenu("VERSION", false);
            updateMenu("DELETE_DOC", false);
            updateMenu("TRANSFORMATION", false);
            updateMenu("CLASSIFY", false);
        }
        else {
            // des elements sont selectionnes
            updateMenu("DELETE_DOC", true);
            // DUPLICATE, TRANSFORMATION and CLASSIFY need at least one selected item that is not
            // deleted and not a plain category.
            AbstractItemXML[] items = getSelectedItems(false, true, true, true, false);
            updateMenu("DUPLICATE", items != null && items.length > 0);
            updateMenu("TRANSFORMATION", items != null && items.length > 0);
            updateMenu("CLASSIFY", items != null && items.length > 0);
            if (selection.length == 1) {
                // un seul element est selectionne
                boolean deleted = selection[0].isDeleted();
                // Link reordering needs a single selected link that the view allows to move,
                // matching the guard in executeCommand.
                boolean upDownLink =
                    selection[0].isLink() && view != null && view.allowLinkReordering(selection[0]);
                updateMenu("UP_LINK", upDownLink);
                updateMenu("DOWN_LINK", upDownLink);
                updateMenu("OPEN", !deleted);
                updateMenu("XML", !deleted);
                // VERSION needs a single live document; OPEN and XML need only a single live item.
                updateMenu("VERSION", !deleted && selection[0].isDocument());
            }
            else {
                // plusieurs elements sont selectionnes
                updateMenu("UP_LINK", false);
                updateMenu("DOWN_LINK", false);
                updateMenu("OPEN", false);
                updateMenu("XML", false);
                updateMenu("VERSION", false);
            }
        }
        setEnabled(setOn, setOff);
    }

    /**
     * mise à jour du titre de la fenêtre et des boutons de contrôles
     */
    private void updateMenuCategory() {
        // Sets the window title and the category commands from the selected node, then merges the
        // bookmark states.
        String selectedCategoryName = null;
        Category selected = getSelectedCategory();
        // The root leaves the title null; other categories show "name (id)", e.g. "Actualités
        // (12)".
        if (selected != tree.root) {
            selectedCategoryName =
                selected.toString() + " (" + selected.getID() + ")";
        }
        main.setTitle(selectedCategoryName);
        Set<String> enabled = new HashSet<String>();
        Set<String> disabled = new HashSet<String>();

        //add new category
        if (selected.allows(StateConstants.ALLOW_CAT)
            && selected.getID() != -2) {
            // NEW_CAT is off for category -2 even when its state would allow subcategories.
            enabled.add("NEW_CAT");
        }
        else {
            disabled.add("NEW_CAT");
        }
        //edit category
        if (selected.getID() > 0) {
            enabled.add("EDIT_CAT");
            if (isManager) {
                enabled.add("COPY_CAT");
            }
            else {
                disabled.add("COPY_CAT");
            }
        }
        else {
            disabled.add("EDIT_CAT");
            disabled.add("COPY_CAT");
        }

        Category parent = (Category)selected.getParent();
        // Moves are allowed only under a parent that is not sorted by name, and only below the
        // forced-position bound. With 3 siblings, index 0 enables only DOWN_CAT.
        if (parent != null && selected.getPosition() < 1073741823) {
            if (parent.isSortedByName()) {
                disabled.add("UP_CAT");
                disabled.add("DOWN_CAT");
            }
            else {
                int nbch = parent.getChildCount();
                int nopos = parent.getIndex(selected);
                if (nopos > 0) {
                    enabled.add("UP_CAT");
                }
                else {
                    disabled.add("UP_CAT");
                }
                if (nopos < nbch - 1) {
                    enabled.add("DOWN_CAT");
                }
                else {
                    disabled.add("DOWN_CAT");
                }
            }
        }
        else {
            // déplacement des catégories interdit sur la racine ou si position forcée
            disabled.add("UP_CAT");
            disabled.add("DOWN_CAT");
        }
        // The same rule as the DELETE_CAT guard in executeCommand: locked categories and ids of
        // zero or below cannot be deleted.
        if (selected.isLocked() || selected.getID() <= 0) {
            disabled.add("DELETE_CAT");
        }
        else {
            enabled.add("DELETE_CAT");
        }
        setEnabled(enabled, disabled);
        updateMenuBookmarks();
    }

    /**
     * Mise à jour du menu de favoris
     */
    private void updateMenuBookmarks() {
        // BOOKMARK_ADD is off at the root. BOOKMARK_MANAGE is off while no bookmark preference is
        // stored. Each is removed from setOn before being put in setOff, so the two sets do not
        // both hold it.
        if (getSelectedCategory() == tree.root) {
            setOn.remove("BOOKMARK_ADD");
            setOff.add("BOOKMARK_ADD");
        }
        else {
            setOn.add("BOOKMARK_ADD");
        }
        if (Client.loadProperties().getProperty("xml.bookmark.categories") == null) {
            setOn.remove("BOOKMARK_MANAGE");
            setOff.add("BOOKMARK_MANAGE");
        }
        else {
            setOn.add("BOOKMARK_MANAGE");
        }
        setEnabled(setOn, setOff);
    }

    @Override
    protected void select() throws Exception {
        // On activation the base runs first, then category states, the view, a reload, the timer
        // stop, and the search panel.
        super.select();
        updateMenuCategory();
        if (view != null) {
            view.select();
        }
        askForReload(100);
        // arrêter le timer du drag and drop
        timerDragAndDrop.stop();
        searchPanel.select(true);
    }

    @Override
    protected boolean deselect(boolean force) {
        // Always returns true, whatever force is; the view and the search panel are deactivated as
        // well.
        super.deselect(force);
        if (view != null) {
            view.deselect();
        }
        // arrêter le timer du drag and drop
        timerDragAndDrop.stop();
        searchPanel.select(false);
        return true;
    }

    @Override
    protected void end(Properties prop) {
        // The base saves first, then the current view writes its own state into the same
        // Properties.
        super.end(prop);
        if (view != null) {
            view.end(prop);
        }
    }

    @Override
    public boolean isSearchOn() {
        // A view that disallows search overrides whatever the base reports.
        if (view != null && !view.getSearchAllowed()) {
            return false;
        }
        return super.isSearchOn();
    }

    /**
     * Changement de catégorie active par l'utilisateur
     * 
     * @param initialDelay
     *            delai de chargement, en ms
     */
    public void askForReload(int initialDelay) {
        // Swaps in the view suited to the selected category, then asks it to reload that category
        // after initialDelay ms.
        Category selected = tree.getSelectedCategory();

        // création / activation de la vue associée
        AbstractViewXML view2 = AbstractViewXML.getViewFor(this, selected, view);
        // On a change, the old view is deselected and ends with the shared properties, which are
        // saved before the new view initialises from them.
        if (view != view2) {
            Properties prop = Client.loadProperties();
            if (view != null) {
                view.deselect();
                view.end(prop);
                Client.saveProperties();
            }
            view = view2;
            // With no view for the category, only the search panel stays in the layout.
            if (view2 == null) {
                updateComponents(null, searchPanel);
            }
            else {
                view2.init(prop);
                // A view that forbids search turns search mode off before its panel is shown.
                if (!view2.getSearchAllowed()) {
                    setSearchDocument(false);
                }
                updateComponents(view2.getMainPanel(), searchPanel);
                view2.select();
            }
        }

        // The reload is requested even when the view did not change, e.g. after a command.
        if (view2 != null) {
            // rechargement de la vue
            view2.askForReload(initialDelay, selected.getID());
        }
    }

    @Override
    protected void setSearchDocument(boolean search) {
        // Turning search off is refused while a search context exists or the category's SEARCH
        // meta is "always". A view that forbids search forces it off, and only a view that allows
        // search (or no view) triggers a reload.
        Category selected = getSelectedCategory();
        if (selected != null
            && !search
            && (searchContext != null || "always".equals(selected.getMeta(
                "SEARCH",
                false)))) {
            search = true;
        }
        if (view != null && !view.getSearchAllowed()) {
            search = false;
        }
        super.setSearchDocument(search);
        if (view == null || view.getSearchAllowed()) {
            askForReload(500);
        }
    }

    /**
     * True only while search was switched on automatically by valueChanged. It lets the next
     * category without forced search switch it off again, while search the user turned on stays
     * on.
     */
    private boolean implicit = false;

    @Override
    public void valueChanged(TreeSelectionEvent evt) {
        // Runs on every tree selection change: command states, automatic search, custom actions,
        // then view reload and selection states.
        updateMenuCategory();
        Category selected = getSelectedCategory();
        String customClientActions = null;
        if (selected != null) {
            // activer ou non la recherche ?
            boolean search =
                searchContext != null
                    || "always".equals(selected.getMeta("SEARCH", false));
            // Search is forced on for categories that require it. It is switched off again only if
            // this method turned it on.
            boolean active = isSearchOn();
            if (search) {
                if (!active) {
                    // activer l'utilisation de la recherche
                    setSearchDocument(true);
                    // et abandonner l'utilisation de la recherche si changement de catégorie
                    implicit = true;
                }
            }
            else if (active && implicit) {
                // desactiver la recherche si implicite
                setSearchDocument(false);
                implicit = false;
            }
            // action personnalisée de la catégorie
            customClientActions =
                StringHelper.getStringTrimOrNull(selected.getMeta("CUSTOM_CLIENT_ACTION", false));
            // Custom actions come from the category's own meta and from the inherited _HERITED
            // meta; both must match the CUSTOM_CLIENT_ACTION pattern or are dropped with a log
            // line.
            String customClientActionsHeritted =
                StringHelper.getStringTrimOrNull(selected.getMeta(
                    "CUSTOM_CLIENT_ACTION_HERITED",
                    true));
            Pattern patternAction =
                MetaHelper.getRegex(MetaHelper.cat.class, "CUSTOM_CLIENT_ACTION");
            if (customClientActions != null &&
                !patternAction.matcher(customClientActions).matches()) {
                // assurer qu'on ne va pas appeler n'importe quoi
                System.err.println("Invalid value for meta CUSTOM_CLIENT_ACTION on category " +
                    selected.getID());
                customClientActions = null;
            }
            if (customClientActionsHeritted != null &&
                !patternAction.matcher(customClientActionsHeritted).matches()) {
                // assurer qu'on ne va pas appeler n'importe quoi
                System.err.println("Invalid value for meta CUSTOM_CLIENT_ACTION_HERITED on category " +
                    selected.getID());
                customClientActionsHeritted = null;
            }
            // Own actions come first, then inherited ones: own "a" with inherited "b" gives "a;b".
            // With no selection, null is loaded and the custom button has no actions.
            if (customClientActionsHeritted != null) {
                if (customClientActions == null) {
                    customClientActions = customClientActionsHeritted;
                }
                else {
                    customClientActions += ';' + customClientActionsHeritted;
                }
            }
        }
        // The custom actions are loaded before the reload, so the button matches the category the
        // view is about to show.
        customActions.loadActions(customClientActions);
        askForReload(100);
        updateSelection();
    }

    /**
     * Notification de chargement de la catégorie fournie
     * 
     * @param cat
     *            identifiant de catégorie
     */
    public void setLastModified(int cat, long date, long count) {
        // Forwards the category's date and count to the tree, which decides whether that branch
        // needs reloading.
        tree.checkReload(cat, date, count);
    }

    /**
     * Recharger les catégories fournies
     * 
     * @param category
     *            identifiant de catégorie
     */
    void reloadCategories(int category) {
        // The menus are refreshed in finally, so they reflect the tree even when the reload
        // throws.
        try {
            tree.reload(category);
        }
        finally {
            updateMenuCategory();
        }
    }

    @Override
    public void dragEnter(DropTargetDragEvent e) {
        // Entering the tree starts from a clean hover state, like an exit.
        dragExit(e);
    }

    @Override
    public void dragExit(DropTargetEvent e) {
        // Clears the hovered path and its start time and stops the timer. The tree repaints only
        // when a highlight was actually shown.
        dragOver = null;
        dragOverTime = 0;
        timerDragAndDrop.stop();
        if (tree.renderer.getHighlight() != null) {
            tree.renderer.setHighlight(null);
            tree.repaint();
        }
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent e) {
    }

    @Override
    public void dragOver(DropTargetDragEvent e) {
        TreePath p =
            tree.getPathForLocation(e.getLocation().x, e.getLocation().y);
        // Repeated events over the same row return early, so the hover time is not reset and the
        // row can expand.
        if (Helper.equals(p, dragOver)) {
            return;
        }
        if (p == null) {
            dragExit(e);
            return;
        }
        // The timer starts on the first hovered row and keeps running across rows; only dragExit
        // or an inactive window stops it.
        if (!timerDragAndDrop.isRunning()) {
            timerDragAndDrop.start();
        }
        dragOver = p;
        dragOverTime = System.currentTimeMillis();

        // The hovered node is highlighted by the renderer; the cast assumes every tree node is a
        // Category.
        tree.renderer.setHighlight((Category)p.getLastPathComponent());
        tree.repaint();
    }

    /**
     * Associer une catégorie à une autre et les relier
     * 
     * @param src
     *            catégorie source
     * @param dest
     *            catégorie de destination
     * @param struct
     *            si true, copie de la structure seule, sinon les documents
     *            sont aussi liés
     * @param srcCat
     *            catégorie dont les droits autorisent l'ajout des liens
     * @throws Exception
     *             si problème
     */
    private void linkCat(
            int src,
            int dest,
            boolean struct,
            Category srcCat) throws Exception {
        // Copies category src (and its loaded subtree) under dest, and links its documents unless
        // struct is set. A src that is not in the client tree is skipped.
        Category sel = tree.find(src);
        if (sel == null) {
            return;
        }
        // créer le répertoire de destination s'il n'existe pas
        int target = params.clientXML.createOrFindCat(dest, sel.toString());
        // createOrFindCat returns a category of the same name under dest, either existing or just
        // created; the existing comment below covers how absence is read.
        Category selectedTarget = tree.find(target);
        // A target absent from the client tree is taken to be newly created. If the destination
        // parent does not allow category creation (allows(ALLOW_CAT), the same test that gates NEW_CAT),
        // the new category is deleted and its whole subtree is skipped.
        if (selectedTarget == null) {
            // la cible n'existe pas donc a été créée
            // si la destination ne permet pas la création de catégorie,
            // la catégorie créée est supprimée
            Category parent = tree.find(dest);
            // A parent outside the client tree is not checked, and creation proceeds.
            if (parent != null && !parent.allows(StateConstants.ALLOW_CAT)) {
                params.clientXML.deleteCat(target);
                return;
            }
            // mettre à jour les meta de la cible créée
            params.clientXML.setCategoryState(
                target,
                sel.getState(),
                StringHelper.forColor(sel.getColor()),
                sel.getTags(false),
                sel.getMetas());
        }
        // Documents are linked only when the command is not STRUCTURE. When the target already
        // existed, its own rights decide through allows(ALLOW_LINK), and the passed srcCat is used only
        // for newly created targets.
        if (!struct) {
            // srcCat, once replaced by an existing target, is also what the recursive calls
            // receive for the children.
            if (selectedTarget != null) {
                // affecter les documents de la cible déjà existante
                srcCat = selectedTarget;
            }
            if (srcCat != null && srcCat.allows(StateConstants.ALLOW_LINK)) {
                // Each row's first column is the document id, linked into the target; linking is
                // skipped when srcCat does not allow ALLOW_LINK.
                ArrayList<String[]> vdocs =
                    params.clientXML.getDocuments(null, src, false);
                int nbdoc = vdocs.size();
                for (int i = 0; i < nbdoc; i++) {
                    // récupérer et affecter le document
                    params.clientXML.addLink(Integer.parseInt((vdocs.get(i))[0]), target);
                }
            }
        }
        // appel sur tous les fils
        for (Enumeration<?> iter = sel.children(); iter.hasMoreElements();) {
            // Only children loaded in the client tree are visited, each copied under the new
            // target. Copying A with child B into D gives A' under D, then B' under A'.
            linkCat(
                ((Category)iter.nextElement()).getID(),
                target,
                struct,
                srcCat);
        }
    }

    @Override
    public void drop(final DropTargetDropEvent e) {
        // The hover state is cleared before anything else, and the finally block always reports
        // completion and reloads.
        dragExit(e);
        boolean okCat = false;
        try {
            TreePath p =
                tree.getPathForLocation(e.getLocation().x, e.getLocation().y);
            if (p == null) {
                return;
            }

            final Category targetCat = (Category)p.getLastPathComponent();
            final int idc = targetCat.getID();
            // Dropping on category -2 turns moves into deletions: deleteCat for categories, delete
            // for documents, link removal alone for links.
            final boolean deleteIn = (idc == -2);
            final boolean searching = isSearchOn();

            // The drop is accepted with the user's action. The command actually applied comes from
            // the transferable (MOVE, LINK or STRUCTURE), along with the source category id t.idc.
            e.acceptDrop(e.getDropAction());

            AbstractViewXML.XmlTransferable t =
                (AbstractViewXML.XmlTransferable)e
                    .getTransferable()
                    .getTransferData(AbstractViewXML.xmlFlavor);

            // The local class keeps an error message and a partial-failure flag that are read
            // after multipleSend returns.
            final class DropRunnable implements RunnableClient {

                @Override
                public void runClient() throws Exception {
                    // drag&drop
                    int nb = t.items.length;
                    for (int i = 0; i < nb; i++) {
                        final AbstractItemXML item = t.items[i];
                        params.clientXML.setDialogTitle(i + "/" + nb);
                        if (item.isPlainCategory()) {
                            // Categorie
                            if (t.command == "MOVE") {
                                // Non-admins cannot move locked categories. The error stops the
                                // remaining items, while those already processed stay done.
                                if (!params.isAdmin() && tree.isLocked(item.getIDC())) {
                                    // erreur protection des categories
                                    error = I18n.AToms.tr("Vous ne pouvez pas faire cette action sur une catégorie protégée.\nContactez éventuellement votre administrateur.");
                                    return;
                                }

                                if (deleteIn) {
                                    if (!params.clientXML.deleteCat(item.getIDC())) {
                                        error = I18n.AToms.tr("Catégorie incorrecte, non vide ou contenant des documents de la poubelle");
                                        return;
                                    }
                                    continue;
                                }
                                // A rejected reparent counts as a partial failure, and the loop
                                // continues.
                                if (!params.clientXML.setParent(item.getIDC(), idc)) {
                                    someFailed = true;
                                }
                            }
                            else if (!deleteIn) {
                                // A structure copy into its own descendant is refused, because
                                // linkCat would recurse into the copy it creates.
                                if (params.clientXML.isCategoryInCategory(idc, item.getIDC())) {
                                    error = I18n.AToms.tr("On ne peut copier une structure dans un de ses descendants.");
                                    return;
                                }
                                // The copy keeps documents linked unless the command is STRUCTURE;
                                // the drop target's node decides link rights for newly created
                                // categories.
                                linkCat(
                                    item.getIDC(),
                                    idc,
                                    (t.command == "STRUCTURE"),
                                    tree.find(idc));
                            }
                        }
                        else if (item.isLink()) {
                            // lien
                            if (!targetCat.acceptDrop(item.getType(), 'S')) {
                                // The target category rejects link types it does not accept ('S');
                                // the item is counted as a failure and skipped.
                                someFailed = true;
                                continue;
                            }
                            if (t.command == "MOVE") {
                                // While searching, the source link is removed before the new one
                                // is added; otherwise the new link comes first. The third
                                // removeLink argument follows the search state.
                                if (searching) {
                                    // en recherche, on supprime d'abord le lien d'origine
                                    params.clientXML.removeLink(item.getIDD(), t.idc, true);
                                    if (!deleteIn) {
                                        params.clientXML.addLink(item.getIDD(), idc);
                                    }
                                }
                                else {
                                    // affecter à la destination sauf si vers la poubelle
                                    if (!deleteIn) {
                                        params.clientXML.addLink(item.getIDD(), idc);
                                    }
                                    params.clientXML.removeLink(item.getIDD(), t.idc, false);
                                }
                            }
                            else if (t.command == "LINK") {
                                if (!deleteIn) {
                                    params.clientXML.addLink(item.getIDD(), idc);
                                }
                            }
                        }
                        else if (item.isDocument()) {
                            // Document
                            if (!targetCat.acceptDrop(item.getType(), (t.command == "MOVE" ? 'D'
                                : 'S'))) {
                                // Moved documents are checked with 'D', linked ones with 'S'.
                                someFailed = true;
                                continue;
                            }
                            // déplacer un document déplace donc tous ses liens
                            if (t.command == "MOVE") {
                                if (!deleteIn) {
                                    // A move into a normal category changes the document's
                                    // category; setCategory returning false counts as a partial
                                    // failure.
                                    if (!params.clientXML.setCategory(item.getIDD(), idc)) {
                                        someFailed = true;
                                    }
                                }
                                else {
                                    delete(item);
                                }
                            }
                            else if (t.command == "LINK") {
                                if (!deleteIn) {
                                    params.clientXML.addLink(item.getIDD(), idc);
                                }
                            }
                        }
                    }
                }

                String error = null;

                boolean someFailed = false;

            }

            DropRunnable dropRunnable = new DropRunnable();
            params.clientXML.multipleSend(dropRunnable);
            // The error message and the partial-failure warning can both appear for the same drop.
            if (dropRunnable.error != null) {
                JOptionPane.showMessageDialog(tree, dropRunnable.error, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
            }
            if (dropRunnable.someFailed) {
                JOptionPane.showMessageDialog(
                    tree, I18n.AToms.tr("Certaines opérations ont été annulées à cause de restrictions\nsur les fiches admises dans les catégories."),
                    I18n.AToms.tr("Avertissement"),
                    JOptionPane.WARNING_MESSAGE);
            }
            // okCat becomes true only when no exception escaped, and dropComplete reports it.
            okCat = true;
        }
        catch (Exception ex) {
            params.showErrorMessage(tree, ex);
        }
        finally {
            // informer le système de drag&drop qu'on a fini
            e.dropComplete(okCat);
            // demander le rafraichissement des catégories et des documents concernés
            reloadCategories(-1);
            // The whole tree is reloaded (-1) and the view reloads after 500 ms, since both source
            // and target may have changed.
            askForReload(500);
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Only the drag-and-drop timer is handled. An inactive or hidden window stops it, which
        // ends hover expansion.
        if (evt.getSource() == timerDragAndDrop) {
            if (!main.owner.isActive() || !main.owner.isShowing()) {
                timerDragAndDrop.stop();
                return;
            }
            if (dragOverTime > 0 && dragOver != null) {
                // After 2000 ms over the same collapsed row it expands. With 500 ms ticks, this
                // happens on the first tick at or after that time.
                if (System.currentTimeMillis() >= dragOverTime
                        + DRAG_AND_DROP_REPAINT
                    && !tree.isExpanded(dragOver)) {
                    tree.expandPath(dragOver);
                }
                else {
                    // on fait défiler selon le bounds
                    Rectangle r = tree.getPathBounds(dragOver);
                    if (r != null) {
                        // Otherwise the hovered row is scrolled into view with 12 px of margin
                        // above and below: bounds y=100, h=18 become y=88, h=42.
                        r.y -= 12;
                        r.height += 24;
                        tree.scrollRectToVisible(r);
                    }
                }
            }
        }
    }

    /**
     * Only stores the context. It takes effect at the next selection change, setSearchDocument or
     * document creation.
     */
    public void setSearchContext(SearchContext context) {
        this.searchContext = context;
    }

    /**
     * Builds a tree path to catID from the server's path from the root. Index 0 is replaced by the
     * model root, catID is appended, and expandFullPath turns the placeholders into real nodes, or
     * null.
     */
    private TreePath findPathTo(int catID) throws Exception {
        int[] path = params.clientXML.findPathForCategory(null, catID);
        if (path == null) {
            return null;
        }
        TreePath tp = new TreePath(tree.getModel().getRoot());
        for (int i = 1; i < path.length; i++) {
            tp =
                tp.pathByAddingChild(new Category(
                    path[i],
                    String.valueOf(path[i])));
        }
        tp =
            tp.pathByAddingChild(new Category(catID, String.valueOf(catID)));
        // expand donne finalement l'objet arbre exact
        return tree.expandFullPath(tp);
    }

    /**
     * Ouvre le document demandé, ou seulement la catégorie si aucun document
     * n'est donné
     * 
     * @param catID
     *            identifiant de catégorie
     * @param docID
     *            identifiant de document, ou <= 0 si aucun
     */
    public void editPreview(final int catID, final int docID) {
        // Brings the window forward and selects the category, or the category holding the
        // document, then opens the document editor or the category dialog.
        try {
            if (catID <= 0 && docID <= 0) {
                return;
            }
            System.out.println("ouverture " + catID + "/" + docID);
            main.owner.toFront();
            Utils.requestFocus(tree);
            final AtomicReference<TreePath> ref = new AtomicReference<TreePath>();
            final AtomicReference<AbstractItemXML> item = new AtomicReference<AbstractItemXML>();
            params.clientXML.multipleSend(new RunnableClient() {

                @Override
                public void runClient() throws Exception {
                    // Path resolution runs inside multipleSend; its results come back through the
                    // two atomic references.
                    if (docID > 0) {
                        TreePath tp = null;
                        if (catID > 0) {
                            // On a le doc et la catégorie
                            int cat = catID;
                            int[] path =
                                params.clientXML.findPathForDocument(String.valueOf(catID), docID);
                            // When the document is not under catID, the first category sharing its
                            // inherited PUBLICATION meta value is tried instead.
                            if (path == null) {
                                // le document n'est pas dans la catégorie : on cherche
                                // une catégorie ayant la même méta PUBLICATION
                                String publi = params.clientXML.getCategoryMeta(catID, "PUBLICATION", true);
                                if (publi != null) {
                                    SetInt possibles = params.clientXML.findCategoriesByMeta("PUBLICATION", publi);
                                    if (!possibles.isEmpty()) {
                                        cat = possibles.iterator().next();
                                        path = params.clientXML.findPathForDocument(String.valueOf(cat), docID);
                                    }
                                }
                            }
                            if (path != null) {
                                int[] catPath = params.clientXML.findPathForCategory(null, cat);
                                if (catPath != null) {
                                    // The full path is the category's path from the root
                                    // (placeholders from index 1) followed by the document's path
                                    // from index 0.
                                    tp = new TreePath(tree.getModel().getRoot());
                                    for (int i = 1; i < catPath.length; i++) {
                                        tp = tp.pathByAddingChild(new Category(catPath[i], String.valueOf(catPath[i])));
                                    }
                                    for (int i = 0; i < path.length; i++) {
                                        tp = tp.pathByAddingChild(new Category(path[i], String.valueOf(path[i])));
                                    }
                                }
                            }
                        }
                        // With no usable category, any server path to the document is used, ending
                        // at the last category it lists.
                        if (tp == null) {
                            // la catégorie n'ayant pas été trouvée
                            int[] path =
                                params.clientXML.findPathForDocument(null, docID);
                            if (path != null) {
                                tp = findPathTo(path[path.length - 1]);
                            }
                            if (tp == null) {
                                return;
                            }
                        }
                        ref.set(tp);
                        // A placeholder item with only the document id stands for the document
                        // until the view supplies the real row.
                        item.set(new ItemXML(-1, docID, null));
                    }
                    else {
                        ref.set(findPathTo(catID));
                    }
                }
            });

            if (ref.get() == null) {
                return;
            }
            // Nothing happens when the placeholders cannot be turned into real tree nodes.
            TreePath tp = tree.expandFullPath(ref.get());
            if (tp == null) {
                return;
            }
            // rendre visible et sélectionner
            tree.scrollPathToVisible(tp);
            tree.setSelectionPath(tp);
            Category selected = (Category)tp.getLastPathComponent();
            // edit category or document
            if (docID > 0) {
                AbstractItemXML viewItem = item.get();
                if(viewItem != null) {
                    // The view's own row is preferred when it lists the document. If it does not,
                    // the placeholder is edited and selection is tried again afterwards.
                    AbstractItemXML ref2 = view.select(docID);
                    if(ref2 != null) viewItem = ref2;
                    edit(viewItem, selected);
                    if(ref2 == null) view.select(docID);
                }
            }
            else if (catID > 0 && DialogEditCategory.edit(this, selected)) {
                tree.model.nodeChanged(selected);
                reloadCategories(catID);
            }
        }
        catch (Exception ex) {
            params.showErrorMessage(main.owner, ex);
        }
    }

    /**
     * @return la correspondance entre le titre des colonnes et le nom de
     *         colonne
     */
    public Map<String, String> getTitleToColumn() {
        // Delegates to the current view's structure, so a view must be present.
        return view.structure.getTitleToColumn();
    }

    /**
     * Selects the document in the current view and returns its row; needs a non-null view.
     */
    public AbstractItemXML selectDocument(int idd) {
        return view.select(idd);
    }

    /**
     * Asks the current view whether documents can be created in the given category; needs a
     * non-null view.
     */
    public boolean isViewCreationAllowed(Category category) {
        return view.allowCreateDoc(category);
    }

    /**
     * Exportation des éléments sélectionnés vers l'URL donnée par la méta
     * EXPORT_URL. On ne peut exporter que des documents.
     * 
     * @throws Exception
     *             si problème
     */
    private void doSpecificExport() throws Exception {
        // Opens a browser on the EXPORT_URL page with the selected ids. It needs a view, a
        // non-empty selection and a non-null meta.
        if (view == null) {
            return;
        }
        AbstractItemXML[] selected = view.getSelectedItems();
        if (selected == null) {
            return;
        }
        int nb = selected.length;
        if (nb == 0) {
            return;
        }
        // génération de l'url spécifique pour l'export
        String uPrefix =
            StringHelper.getStringOrNull(params.clientXML.getATomsMeta("EXPORT_URL"));
        if (uPrefix == null) {
            return;
        }

        // The meta is resolved against the host, so a relative "/export.jsp" lands on that host.
        URL url = new URL(params.host, uPrefix);
        StringBuilder ref =
            new StringBuilder(Math.min(
                2048,
                Math.min(64, 16 + uPrefix.length() + nb * 8)));
        ref.append(url.toExternalForm());
        // "?" starts the query unless the meta already contains one, in which case "&" continues
        // it.
        if (uPrefix.indexOf('?') < 0) {
            ref.append('?');
        }
        else {
            ref.append('&');
        }
        // ajouter quelque-chose pour s'assurer que l'URL n'a pas été cachée
        // on ajoute un nombre pseudo-aléatoire en hexadécimal
        ref.append("rnd=" +
            Long.toHexString((System.nanoTime() * 2685821657736338717L)));
        // générer les paramètres d'exportation
        for (int i = 0; i < nb; i++) {
            // Each selected row adds a d parameter, in selection order: items 3 and 7 give
            // "...&d=3&d=7".
            ref.append("&d=").append(selected[i].getIDD());
        }
        url = new URL(ref.toString());

        // The finished URL is handed to the platform browser; nothing is downloaded by this
        // module.
        ToolkitHelper.showDocument(url);
    }
}
