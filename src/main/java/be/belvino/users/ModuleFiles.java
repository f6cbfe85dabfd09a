/*
 * Provides a two-pane manager for files kept on a remote server: a directory tree on the left that
 * loads lazily, and a sortable table of the selected directory's entries on the right. Selecting a
 * tree node makes that node list its entries through params.clientUSER, and the table model takes
 * the list. Commands, double-clicks and in-cell renames call the client and then reload, which
 * rebuilds the tree while keeping expanded and selected paths by name. Files leave by export, by
 * drag-and-drop into temporary files, or by a desktop editing session that a small dialog watches
 * and saves back. Files and folders come in by import or by dropping them on the table.
 */
package be.belvino.users;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.remote.RunnableClient;
import be.belvino.util.DesktopHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.io.FileHelper;
import be.belvino.util.io.TempFile;
import be.belvino.util.swing.JTableHelper;
import be.belvino.util.swing.SortingTableModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Element;

/**
 * Files module: tree list of directories and table of files.
 */
public final class ModuleFiles extends AbstractModule implements TreeSelectionListener, MouseListener, MouseMotionListener,
        ListSelectionListener {
    /**
     * Icons are loaded once in the constructor and shared by the tree renderer and by column 0 of
     * the table model, which picks the closed-folder icon for directories and the page icon for
     * everything else.
     */
    private final ImageIcon ICON_DIRECTORY_CLOSED;
    private final ImageIcon ICON_DIRECTORY_OPEN;
    private final ImageIcon ICON_FILE;

    /** Racine de l'arborescence des fichiers. */
    private FileTreeNode root;
    /** Arborescence des répertoires. */
    private JTree tree;
    /** Affichage des fichiers du répertoire courant. */
    private JTable table;
    /** Modèle de table utilisé pour mémoriser le contenu. */
    private Model model;
    /** Possibilité de trier la table. */
    private SortingTableModel sorting;
    /** Pour alléger l'affichage des dates de fichier. */
    private Calendar calendar;
    // Date du jour; ne change pas intraday
    private int cy, cm, cd;

    /** Pour l'import, l'export et le drag-and-drop. Crée au démarrage du module. */
    private FilesTransferHandler fth;

    /**
     * Construction
     */
    public ModuleFiles(final AbstractWindow main) {
        // The command array names every toolbar action this module can take part in;
        // executeCommand below answers each of them and returns false for anything else so the
        // base class can handle it.
        super(main, I18n.AToms.tr("Fichiers"), "FILES", ToolkitHelper.getIcon("images/mini_atoms.gif"), new String[] { "NEW_CAT",
                "DELETE_CAT", "EDIT_CAT", "NEW_DOC", "DELETE_DOC", "OPEN", "DUPLICATE", "RELOAD", "EXPORT", "IMPORT",
        "DOWNLOAD" });
        ICON_DIRECTORY_CLOSED = ToolkitHelper.getIcon("images/16x16/folder_closed.png");
        ICON_DIRECTORY_OPEN = ToolkitHelper.getIcon("images/16x16/folder.png");
        ICON_FILE = ToolkitHelper.getIcon("images/16x16/page.png");
    }

    /**
     * Returns the category name.
     */
    @Override
    protected String getCategoryName() {
        // Each of these label methods passes its French text through the AToms translator, so the
        // displayed word depends on the active locale.
        return I18n.AToms.tr("Répertoire");
    }

    /**
     * Returns the document name.
     */
    @Override
    protected String getDocumentName() {
        return I18n.AToms.tr("Fichier");
    }

    /**
     * Returns a command name.
     */
    @Override
    protected String getCommandName(final String command) {
        // Labels are matched by exact command string; NEW_DOC is checked last, but order does not
        // matter because each test is an equality.
        if ("NEW_CAT".equals(command)) {
            return I18n.AToms.tr("Nouveau répertoire");
        }
        if ("DELETE_CAT".equals(command)) {
            return I18n.AToms.tr("Supprimer le répertoire");
        }
        if ("EDIT_CAT".equals(command)) {
            return I18n.AToms.tr("Renommer le répertoire");
        }
        if ("DELETE_DOC".equals(command)) {
            return I18n.AToms.tr("Supprimer le fichier");
        }
        if ("OPEN".equals(command)) {
            return I18n.AToms.tr("Éditer le fichier");
        }
        if ("DUPLICATE".equals(command)) {
            return I18n.AToms.tr("Dupliquer le fichier");
        }
        if ("RELOAD".equals(command)) {
            return I18n.AToms.tr("Recharger les fichiers");
        }
        if ("DOWNLOAD".equals(command)) {
            return I18n.AToms.tr("Télécharger le fichier");
        }
        if ("NEW_DOC".equals(command)) {
            return I18n.AToms.tr("Nouveau fichier");
        }
        // Any other command, EXPORT and IMPORT included, gets null here.
        return null;
    }

    /**
     * Commands listed here have their icon hidden when disabled; OPEN is in the set, so its icon
     * disappears whenever updateSelection turns it off.
     */
    private final static HashSet<String> DISABLED_COMMANDS = new HashSet<String>(Arrays.asList("FIND_DOC", "FIND_CAT", "UP_CAT",
            "DOWN_CAT", "COPY_CAT", "OPEN", "DOWN_LINK", "UP_LINK", "LINK", "MOVE", "STRUCTURE"));

    /**
     * Returns <code>true</code> for the commands whose icon is hidden when disabled.
     */
    @Override
    protected boolean shouldHideDisabledIcon(final String command) {
        // Lookup in a static HashSet, so the check costs the same however many commands are
        // listed.
        return DISABLED_COMMANDS.contains(command);
    }

    /**
     * Construit l'interface du module.
     */
    @Override
    protected void init(final Properties cp) throws Exception {
        // The root node uses "/" both as its name and as its remote path; FileTreeNode builds
        // every child path from it, e.g. "/docs", then "/docs/sub".
        root = new FileTreeNode(null, "/");
        tree = new JTree();
        tree.setModel(new DefaultTreeModel(root));
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        tree.setExpandsSelectedPaths(true);
        // Three clicks are needed to toggle a node, which leaves double-click free for renaming in
        // mouseClicked without also expanding or collapsing the node.
        tree.setToggleClickCount(3);
        tree.setScrollsOnExpand(true);
        // Single selection keeps the table bound to exactly one directory, which valueChanged,
        // setTitle and the commands all rely on when they read getSelectionPath.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.getSelectionModel().addTreeSelectionListener(this);
        tree.addMouseListener(this);
        tree.setRowHeight(20);

        // The cast holds only while the tree keeps its default renderer; only the open and closed
        // folder icons are changed, and leaf icons are never used because isLeaf always returns
        // false.
        final DefaultTreeCellRenderer cellRenderer = (DefaultTreeCellRenderer) tree.getCellRenderer();
        cellRenderer.setOpenIcon(ICON_DIRECTORY_OPEN);
        cellRenderer.setClosedIcon(ICON_DIRECTORY_CLOSED);

        model = new Model();
        table = new JTable(model);
        // The sorting wrapper reorders the view, so every lookup into model.data elsewhere first
        // maps a view row through sorting.convert.
        sorting = new SortingTableModel(table);

        // Today's year, month and day are captured once here; the date renderer compares against
        // them, so after midnight files from the new day still show full dates until the module is
        // rebuilt.
        calendar = Calendar.getInstance();
        cy = calendar.get(Calendar.YEAR);
        cm = calendar.get(Calendar.MONTH);
        cd = calendar.get(Calendar.DATE);

        // Dates from today show only the short time, others show short date and time; for example,
        // a file changed today at 14:05 shows as "14:05", while yesterday's shows the date plus
        // time. The renderer reuses the module's calendar field for the comparison.
        table.setDefaultRenderer(Date.class, new DefaultTableCellRenderer() {
            final DateFormat formatter1 = DateFormat.getTimeInstance(DateFormat.SHORT);
            final DateFormat formatter2 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

            @Override
            public void setValue(final Object value) {
                // Directories and files both carry a modified date, so null only appears if a
                // model returns no date; it is shown as an empty cell.
                if (value == null) {
                    setText("");
                } else {
                    final Date date = (Date) value;
                    calendar.setTime(date);
                    if (calendar.get(Calendar.YEAR) == cy && calendar.get(Calendar.MONTH) == cm && calendar.get(Calendar.DATE) == cd) {
                        setText(formatter1.format(date));
                    } else {
                        setText(formatter2.format(date));
                    }
                }
            }
        });

        table.setRowHeight(20);
        // Column 0 holds only the 16-pixel icon, so it is capped at 20 pixels to leave width for
        // name, size and date.
        table.getColumnModel().getColumn(0).setMaxWidth(20);
        table.addMouseListener(this);
        // The motion listener lets mouseDragged start a copy drag even when a single row is
        // selected.
        table.addMouseMotionListener(this);
        table.getSelectionModel().addListSelectionListener(this);
        JTableHelper.forceIconRenderer(table);

        // One handler instance serves both the table and the scroll pane from getRightComponent,
        // and IMPORT also calls its importFiles directly.
        fth = new FilesTransferHandler();
        table.setTransferHandler(fth);

        // The DOWNLOAD toolbar button is only added for administrators; EXPORT runs the same code
        // path from executeCommand.
        if (params.isAdmin()) {
            addToolbarButton(true, "DOWNLOAD", getDocumentIcon(false));
        }

        // Initialisations finales
        super.init(cp);
    }

    /**
     * Returns module's left component.
     */
    @Override
    protected JComponent getLeftComponent() {
        return new JScrollPane(tree);
    }

    /**
     * Returns module's right component.
     */
    @Override
    protected JComponent getRightComponent() {
        // Putting the handler on the scroll pane as well accepts drops on the empty area below the
        // last table row, not only on the rows themselves.
        final JComponent component = new JScrollPane(table);
        component.setTransferHandler(fth);
        return component;
    }

    /**
     * Not used.
     */
    protected JComponent getSearchComponent() {
        return null;
    }

    /**
     * Met à jour le titre avec l'arborescence courante.
     */
    private void setTitle() {
        // The title is the remote path of the selected directory, or null when nothing is
        // selected.
        String title = null;
        final TreePath path = tree.getSelectionPath();
        if (path != null) {
            title = ((FileTreeNode) path.getLastPathComponent()).path;
        }
        main.setTitle(title);
    }

    /**
     *
     * @see be.belvino.editor.AbstractModule#select()
     */
    @Override
    protected void select() throws Exception {
        // The title is refreshed after the base selection so the window shows the current
        // directory when the module comes to the front.
        super.select();
        setTitle();
    }

    /**
     * Le module peut-il etre mis en arrière plan ?
     */
    @Override
    protected boolean deselect(final boolean closing) {
        // Always returns true, so switching away from this module is never refused, whatever the
        // base class decides.
        super.deselect(closing);
        return true;
    }

    /**
     * Returns currently selected object(s).
     */
    @Override
    protected Object[] getSelectedItems() {
        // View rows are converted to model rows first, otherwise a sorted table would return the
        // paths of the wrong entries. The result holds remote paths such as "/docs/a.txt", one per
        // selected row, directories included.
        final int[] selectedRows = sorting.convert(table.getSelectedRows());
        final String[] paths = new String[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            paths[i] = model.data[selectedRows[i]].path;
        }
        return paths;
    }

    /**
     * Executes a command associated to the module.
     *
     * @param command
     * @return True if the command was handled by the module
     */
    @Override
    protected boolean executeCommand(final String command) throws Exception {
        // The selected directory node, when there is one, is computed once and shared by the
        // command branches below; several of them do nothing when it is null.
        TreePath path = tree.getSelectionPath();
        FileTreeNode node = null;
        if (path != null) {
            node = (FileTreeNode) path.getLastPathComponent();
        }

        // EDIT_CAT: Renommer le répertoire
        // --------
        if (command.equals("EDIT_CAT")) {
            edit(tree.getSelectionPath());
            return true;
        }

        // NEW_CAT: Création d'un nouveau répertoire
        // --------
        if (command.equals("NEW_CAT")) {
            // A default name is proposed under the selected directory, e.g. "/docs/new" for
            // "/docs", or "/new" for the root, whose path already ends with a slash.
            if (node != null) {
                String filename = node.path;
                if (!filename.endsWith("/")) {
                    filename += "/";
                }
                filename += "new";
                filename = JOptionPane.showInputDialog(tree, I18n.AToms.tr("Nouveau répertoire"), filename);
                // Cancel returns null and blank input is ignored; otherwise the trimmed path goes
                // to the server and the tree is rebuilt with the same selection.
                if (filename != null && filename.trim().length() > 0) {
                    params.clientUSER.createDirectory(filename.trim());
                    reload(path);
                }
            }
            return true;
        }

        // NEW_DOC: Création d'un nouveau fichier
        // --------
        if (command.equals("NEW_DOC")) {
            // Same naming rule as NEW_CAT, but the server is asked to create an empty file instead
            // of a directory.
            if (node != null) {
                String filename = node.path;
                if (!filename.endsWith("/")) {
                    filename += "/";
                }
                filename += "new";
                filename = JOptionPane.showInputDialog(tree, I18n.AToms.tr("Nouveau fichier"), filename);
                if (filename != null && filename.trim().length() > 0) {
                    params.clientUSER.createFile(filename.trim());
                    reload(path);
                }
            }
            return true;
        }

        // RELOAD: Recharger les fichiers
        // ------
        if (command.equals("RELOAD")) {
            if (path != null) {
                reload(path);
            }
            return true;
        }

        // DELETE_CAT: Supprimer un répertoire vide
        // ----------
        if (command.equals("DELETE_CAT")) {
            // The root has no parent and is never deleted.
            if (node != null && node.getParent() != null) {
                // isEmpty also reports false when the directory listing failed, so a directory
                // whose contents could not be read is refused here rather than deleted.
                if (!node.isEmpty()) {
                    JOptionPane.showMessageDialog(tree, I18n.AToms.tr("On ne peut supprimer que les répertoires vides"),
                            I18n.AToms.tr("Non vide"), JOptionPane.ERROR_MESSAGE);
                } else {
                    // Saving null content for the path is how both delete commands here remove an
                    // entry.
                    params.clientUSER.saveFile(node.path, null);
                    reload(path);
                }
            }
            return true;
        }

        // DELETE_DOC: Supprimer le fichier
        // ----------
        if (command.equals("DELETE_DOC")) {
            // Rows are mapped to model indexes before any path is read; the selection may mix
            // files and directories, and every selected entry is deleted.
            final int[] rows = sorting.convert(table.getSelectedRows());
            if (rows.length > 0) {
                Object message;
                if (rows.length == 1) {
                    message = I18n.AToms.tr("Voulez-vous supprimer le fichier «{0}» ?", model.data[rows[0]].path);
                } else {
                    final StringBuffer buffer = new StringBuffer(I18n.AToms.trn("Voulez-vous supprimer le fichier suivant ?",
                            "Voulez-vous supprimer les {0} fichiers suivants ?", rows.length, rows.length)).append("\r\n\r\n");
                    for (int i = 0; i < rows.length; i++) {
                        buffer.append(model.data[rows[i]].path).append("\r\n");
                    }

                    // Up to 14 paths go straight into the dialog as text; from 15 on, the list is
                    // wrapped in a 16-line by 48-column scrolling text area so the dialog stays on
                    // screen.
                    if (rows.length < 15) {
                        message = buffer.toString(); // will fit on the screen anyway
                    } else {
                        message = new JScrollPane(new JTextArea(buffer.toString(), 16, 48));
                    }

                }

                if (JOptionPane.showConfirmDialog(table, message, I18n.AToms.tr("Supprimer"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                    try {
                        // All deletions run as one client batch; the progress title counts from 0,
                        // so deleting three files shows 0/3, 1/3, 2/3.
                        params.clientUSER.multipleSend(I18n.AToms.tr("Suppression {0}/{1}", 0, rows.length), new RunnableClient() {
                            @Override
                            public void runClient() throws Exception {
                                for (int i = 0; i < rows.length; i++) {
                                    params.clientUSER.setDialogTitle(I18n.AToms.tr("Suppression {0}/{1}", i, rows.length));
                                    params.clientUSER.saveFile(model.data[rows[i]].path, null);
                                }
                            }
                        });
                    } finally {
                        // The tree is rebuilt even when a deletion throws, so entries already
                        // removed disappear from the view before the error propagates.
                        reload(path);
                    }
                }
            }
            return true;
        }

        // DOWNLOAD ou EXPORT: Export le(s) fichier(s)
        // ------------------------------------------
        if (command.equals("DOWNLOAD") || command.equals("EXPORT")) {
            // Inutile s'il n'y a pas de fichiers visibles...
            boolean filesSelected = false;
            // Only regular files can be exported; if every selected row is a directory, no folder
            // chooser is shown at all.
            final int[] rows = sorting.convert(table.getSelectedRows());
            for (int i = 0; i < rows.length; i++) {
                if (!model.data[rows[i]].directory) {
                    filesSelected = true;
                    break;
                }
            }

            if (filesSelected) {
                final JFileChooser chooser = new JFileChooser();
                // The chooser asks for a target folder; the last used one is remembered under the
                // "files" key and offered again next time.
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setCurrentDirectory(AbstractWindow.getCurrentDir("files"));
                final int code = chooser.showSaveDialog(table);
                if (code == JFileChooser.APPROVE_OPTION) {
                    final File f = chooser.getSelectedFile();
                    // Si par mégarde on sélectionne un seul fichier avec un sélecteur prévu pour
                    // les répertoires, on ne fait rien.
                    // Cela peut, par contre ne rien faire, si f est un raccourci par exemple
                    // vers un fichier...
                    if (!f.isDirectory()) {
                        return true;
                    }

                    // The folder is stored only after it is known to be a directory, so a wrong
                    // pick does not become the next default.
                    AbstractWindow.setCurrentDir("files", f);

                    for (int i = 0; i < rows.length; i++) {
                        final FileInfo info = model.data[rows[i]];
                        // On n'exporte pas les répertoires
                        if (info.directory) {
                            continue;
                        }
                        final String filename = info.name;
                        final File dest = new File(f, filename);
                        // For an existing local file, Cancel stops the whole export, No skips only
                        // this file, and Yes overwrites it.
                        if (dest.isFile()) {
                            final int choice = JOptionPane.showConfirmDialog(table, I18n.AToms.tr("Remplacer le fichier «{0}» ?", dest.getPath()),
                                    I18n.AToms.tr("Fichier existant"), JOptionPane.YES_NO_CANCEL_OPTION);
                            if (choice == JOptionPane.CANCEL_OPTION) {
                                // C'est tout
                                return true;
                            }
                            if (choice != JOptionPane.YES_OPTION) {
                                // On passe le suivant
                                continue;
                            }
                        }

                        // The file returned by loadFile is moved onto the destination name in the
                        // chosen folder; files already moved stay there even if a later one fails.
                        FileHelper.move(params.clientUSER.loadFile(info.path), dest);
                    }
                }
            }
            return true;
        }

        // IMPORT: Import des fichiers
        // ----------
        if (command.equals("IMPORT")) {
            // Imports always go into the directory selected in the tree; with no selection the
            // command does nothing.
            if (node != null) {
                final JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(true);
                // Files and folders can both be picked; folders are copied recursively by
                // importFiles.
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                chooser.setCurrentDirectory(AbstractWindow.getCurrentDir("files"));
                final int code = chooser.showSaveDialog(table);
                if (code == JFileChooser.APPROVE_OPTION) {
                    final File[] files = chooser.getSelectedFiles();
                    final String prefix;
                    // A trailing slash is ensured so names can be appended directly, e.g. "/docs"
                    // becomes "/docs/" while "/" stays as it is.
                    if (!node.path.endsWith("/")) {
                        prefix = node.path + "/";
                    } else {
                        prefix = node.path;
                    }
                    try {
                        params.clientUSER.multipleSend(I18n.AToms.tr("Import"), new RunnableClient() {
                            @Override
                            public void runClient() throws Exception {
                                fth.importFiles(files, prefix);
                            }
                        });
                    } finally {
                        // Reloading in finally shows whatever was uploaded before a failure.
                        reload(path);
                    }
                }
            }
            return true;
        }

        // DUPLICATE: Dupliquer le fichier
        // -------
        if (command.equals("DUPLICATE")) {
            // Only the lead selected row is used, so with several rows selected only one file is
            // duplicated.
            final int row = table.getSelectedRow();
            if (row >= 0) {
                final FileInfo info = model.data[sorting.convert(row)];
                if (!info.directory) {
                    String filename = JOptionPane.showInputDialog(tree, I18n.AToms.tr("Nouveau nom"), info.name);
                    if (filename != null) {
                        filename = filename.trim();
                        // An unchanged or blank name is ignored, which prevents copying a file
                        // onto itself.
                        if (filename.length() > 0 && !filename.equals(info.name)) {
                            // The copy is made by downloading the file and saving it under the new
                            // name in the same parent directory, e.g. "/docs/a.txt" renamed
                            // "b.txt" becomes "/docs/b.txt".
                            final File copy = params.clientUSER.loadFile(info.path);
                            try {
                                try {
                                    params.clientUSER
                                    .saveFile(new File(new File(info.path).getParentFile(), filename).getPath(), copy);
                                } finally {
                                    reload(path);
                                }
                            } finally {
                                // The downloaded local file is deleted in an outer finally, so it
                                // goes away even when saving or reloading throws.
                                copy.delete();
                            }
                        }
                    }
                }
            }

            return true;
        }

        // OPEN: ouvre le fichier courant
        // ----
        if (command.equals("OPEN")) {
            // Without desktop edit or open support the command is accepted but does nothing;
            // updateSelection keeps OPEN disabled in that case.
            if (DesktopHelper.isEditSupported() || DesktopHelper.isOpenSupported()) {
                final int row = table.getSelectedRow();
                if (row == -1) {
                    return true;
                }

                final FileInfo info = model.data[sorting.convert(row)];
                if (info.directory) {
                    return true;
                }

                // The content is downloaded and handed to the private edit method, which opens it
                // with the desktop and watches it through a DialogEdit.
                edit(info.path, info.name, params.clientUSER.loadFile(info.path));
            }
            return true;
        }

        // False tells the caller that this module did not handle the command.
        return false;
    }

    /**
     * Cette méthode est appelée par l'arbre lorsque le noeud sélectionné est modifié.
     *
     * @param event Un événement lié à l'arbre des fichiers
     */
    @Override
    public void valueChanged(final TreeSelectionEvent event) {
        // Selecting a node expands it and fills the table from its cached listing; a listing
        // fetched once is reused until reload clears the tree.
        setTitle();
        final TreePath path = tree.getSelectionPath();
        ArrayList<FileInfo> data = null;
        if (path != null) {
            tree.expandPath(path);
            data = ((FileTreeNode) path.getLastPathComponent()).getFiles();
        }
        // A null list clears the table when the selection disappears.
        model.reload(data);
    }

    /**
     * Recharge l'arbo complète et sélectionne le noeud.
     */
    private void reload(final TreePath selected) {
        // Expanded paths are collected before the tree is rebuilt, because they point at nodes
        // that are about to be discarded.
        final ArrayList<TreePath> expanded = new ArrayList<TreePath>();
        final Enumeration< ? > enu = tree.getExpandedDescendants(new TreePath(root));
        while (enu.hasMoreElements()) {
            expanded.add((TreePath) enu.nextElement());
        }

        // Clearing the root's children makes getChildren fetch again; all nodes below it are
        // recreated, so the whole tree reloads lazily from the server.
        root.dirs = null;
        try {
            params.clientUSER.multipleSend(I18n.AToms.tr("Recharger"), new RunnableClient() {
                @Override
                public void runClient() {
                    ((DefaultTreeModel) tree.getModel()).reload();

                    for (final TreePath path : expanded) {
                        // The root path itself has no parent and is skipped; only paths with at
                        // least one directory below the root are re-expanded.
                        if (path.getParentPath() != null) {
                            // On peut redevelopper des arborescences entières en une seule fois
                            tree.expandPath(convert(path));
                        }
                    }
                    // Selecting the converted path fires valueChanged, which refills the table
                    // with the fresh listing.
                    tree.setSelectionPath(convert(selected));
                }
            });
        } catch (final Exception ex) {
            // A failed rebuild is only printed, so callers that reload inside finally still report
            // their own error first.
            ex.printStackTrace();
        }
    }

    /**
     * Converts a path of the old tree into a path of the new tree.
     */
    private TreePath convert(final TreePath source) {
        // Paths are matched component by component by name, starting at the new root; the walk
        // stops at the first name that no longer exists. For example, "/ > docs > old" after "old"
        // was renamed becomes "/ > docs", so the nearest surviving ancestor is selected.
        TreePath result = new TreePath(root);
        if (source == null) {
            return result;
        }
        final int count = source.getPathCount();
        for (int i = 1; i < count; i++) {
            // Components are compared through toString, so a path extended with a plain String, as
            // mouseClicked does, converts just like one made of nodes.
            final TreeNode child = ((FileTreeNode) result.getLastPathComponent()).find(source.getPathComponent(i).toString());
            if (child == null) {
                break;
            }
            result = result.pathByAddingChild(child);
        }
        return result;
    }

    /**
     * Double-clic: ouvre un répertoire de la table, ou renomme un noeud de l'arbre.
     */
    @Override
    public void mouseClicked(final MouseEvent event) {
        try {
            // Single and triple clicks are ignored here; triple click is left to the tree for
            // toggling.
            if (event.getClickCount() != 2) {
                return;
            }

            if (event.getSource() == table) {
                final int row = table.rowAtPoint(event.getPoint());
                if (row >= 0) {
                    final FileInfo info = model.data[sorting.convert(row)];
                    if (info.directory) {
                        // Double-clicking a directory row selects that subdirectory in the tree:
                        // the name is appended to the current tree path and resolved by convert
                        // during the reload.
                        reload(tree.getSelectionPath().pathByAddingChild(info.name));
                    }
                }
            } else if (event.getSource() == tree) {
                // Double-clicking a tree row asks for a new name for that directory; a click
                // outside any row gives a null path, which edit ignores.
                edit(tree.getPathForLocation(event.getX(), event.getY()));
            }
        } catch (final Exception ex) {
            // Errors from renaming or reloading are shown to the user instead of being thrown out
            // of the mouse event.
            params.showErrorMessage(tree, ex);
        }
    }

    /**
     * Edit path name.
     *
     * @param path Path of a tree node.
     */
    private void edit(final TreePath path) throws Exception {
        // Null paths and the root, which has no parent path, cannot be renamed.
        if (path == null || path.getParentPath() == null) {
            // On ne peut éditer le nom de la racine
            return;
        }

        final FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
        final String newname = JOptionPane.showInputDialog(tree, I18n.AToms.tr("Nouveau nom"), node.name);
        if (newname == null) {
            return;
        }

        final String name = newname.trim();
        // Blank or unchanged names cause no server call.
        if (name.length() == 0 || name.equals(node.name)) {
            return;
        }

        // The new name keeps the old parent directory, e.g. "/docs/old" becomes "/docs/new"; the
        // reload then keeps the nearest surviving ancestor selected because "old" is gone.
        params.clientUSER.renameFile(node.path, new File(new File(node.path).getParentFile(), name).getPath());
        reload(path);
    }

    @Override
    public void mouseEntered(final MouseEvent event) {}

    @Override
    public void mouseExited(final MouseEvent event) {}

    @Override
    public void mousePressed(final MouseEvent event) {}

    @Override
    public void mouseReleased(final MouseEvent event) {}

    @Override
    public void mouseMoved(final MouseEvent event) {}

    /**
     * Drag and Drop sur la table. On le lance pour qu'il se déclenche même lorsqu'une seule ligne est
     * sélectionnée (le cas par défaut essaye de changer la sélection au drag and drop).
     */
    @Override
    public void mouseDragged(final MouseEvent event) {
        // Only drags that start on the table with at least one row selected begin a transfer; tree
        // drags are not handled here.
        if (event.getSource() == table && table.getSelectedRow() >= 0) // le == suffit, le reste est géré par JTable
        {
            // Starting the drag here as a copy stops JTable from changing the selection on a
            // single-row drag; the transfer handler then builds a FilesTransferable from the
            // current selection.
            table.getTransferHandler().exportAsDrag(table, event, DnDConstants.ACTION_COPY);
            event.consume();
        }
    }

    @Override
    public void valueChanged(final ListSelectionEvent event) {
        // Intermediate events during a mouse drag are skipped, so the command states update once
        // per finished selection change.
        if (event.getValueIsAdjusting()) {
            return;
        }

        if (event.getSource() == table.getSelectionModel()) // On n'a vraiment besoin de ne réagir qu'au modèle
        {
            updateSelection();
        }
    }

    /**
     * Met à jour la liste des commandes applicables à l'objet ou aux objets sélectionnés.
     *
     * @param selection Sélection concernée
     */
    @Override
    protected void updateSelection(final Object[] selection) {
        // OPEN and DUPLICATE need exactly one selected row, and OPEN also needs desktop edit or
        // open support; DELETE_DOC and DOWNLOAD need at least one row. For example, three selected
        // rows enable only DELETE_DOC and DOWNLOAD.
        setEnabled("OPEN", selection.length == 1 && (DesktopHelper.isEditSupported() || DesktopHelper.isOpenSupported()));
        setEnabled("DUPLICATE", selection.length == 1);
        setEnabled("DELETE_DOC", selection.length > 0);
        setEnabled("DOWNLOAD", selection.length > 0);
    }

    /**
     * One entry of a directory listing, built from an element returned by listFiles; instances are
     * immutable and shared by the tree node's file list and the table model.
     */
    static final class FileInfo {
        final boolean directory;
        final String path;
        final String name;
        final long length;
        final Date modified;

        FileInfo(final String path, final Element e) {
            // An element named "directory" marks a folder; any other element name is taken as a
            // file.
            this.directory = e.getName().equals("directory");
            this.name = e.getText();
            // Listings of the root give "/a.txt"; any other directory gives "parent/a.txt",
            // matching the paths that FileTreeNode builds.
            if (path.equals("/")) {
                this.path = path + name;
            } else {
                this.path = path + "/" + name;
            }

            if (directory) {
                // Directories get length -1 and no size is read; the table shows their size cell
                // as empty.
                this.length = -1L;
            } else {
                this.length = Long.parseLong(e.getAttributeValue("length"));
            }
            // The modified attribute is read as milliseconds since the epoch; a missing or
            // non-numeric value throws and marks the whole listing as failed in getChildren.
            this.modified = new Date(Long.parseLong(e.getAttributeValue("modified")));
        }
    }

    /**
     * Table model for files list.
     */
    private final class Model extends AbstractTableModel {
        // Données brutes
        private FileInfo[] data;

        Model() {
            // Starts with no rows, so the table is valid before any directory is selected.
            data = new FileInfo[0];
        }

        @Override
        public int getColumnCount() {
            // Columns are icon, name, size and modified date, in that order; the classes below
            // pick the renderers, including the Date renderer set in init.
            return 4;
        }

        @Override
        public Class< ? > getColumnClass(final int col) {
            switch (col) {
            case 0:
                return ImageIcon.class;
            case 1:
                return String.class;
            case 2:
                return Long.class;
            case 3:
                return Date.class;
            default:
                return null;
            }
        }

        @Override
        public String getColumnName(final int col) {
            switch (col) {
            case 0:
                return "";
            case 1:
                return I18n.AToms.tr("Nom");
            case 2:
                return I18n.AToms.tr("Taille");
            case 3:
                return I18n.AToms.tr("Modifié");
            default:
                return null;
            }
        }

        /**
         * Seul le nom peut etre édité.
         */
        @Override
        public boolean isCellEditable(final int row, final int col) {
            // Only the name column is editable, and never for an entry whose path is "/".
            return col == 1 && !data[row].path.equals("/");
        }

        @Override
        public int getRowCount() {
            return data.length;
        }

        @Override
        public Object getValueAt(final int row, final int col) {
            final FileInfo info = data[row];
            switch (col) {
            case 0: // Icone
                return info.directory ? ICON_DIRECTORY_CLOSED : ICON_FILE;
            case 1: // Nom
                return info.name;
            case 2: // Taille (null pour un répertoire)
                // Size is null for directories so that column shows an empty cell rather than -1.
                return info.directory ? null : new Long(info.length);
            case 3: // Date de dernière modification
                return info.modified;
            default:
                return null;
            }
        }

        @Override
        public void setValueAt(final Object object, final int row, final int col) {
            try {
                // Guards against edits on cells the table would not allow, such as the icon or
                // date columns.
                if (!isCellEditable(row, col)) {
                    return;
                }

                switch (col) {
                case 1: // Nom
                {
                    final FileInfo info = data[row];
                    final String name = object.toString();
                    // Renaming is done on the server in the same parent directory and the tree is
                    // reloaded; an unchanged name makes no call.
                    if (!info.name.equals(name)) {
                        params.clientUSER.renameFile(info.path, new File(new File(info.path).getParentFile(), name).getPath());
                        ModuleFiles.this.reload(tree.getSelectionPath());
                    }
                    break;
                }
                }
            } catch (final Exception ex) {
                // Errors are shown in a dialog because setValueAt cannot throw checked exceptions
                // to the table.
                params.showErrorMessage(table, ex);
            }
        }

        /**
         * Reload data.
         */
        void reload(final ArrayList<FileInfo> list) {
            if (list == null) {
                // A null list clears the table; otherwise the array is a snapshot of the list, so
                // later changes to the node's list do not reach the table until the next reload.
                data = new FileInfo[0];
            } else {
                data = new FileInfo[list.size()];
                data = list.toArray(data);
            }
            // Fires a full data change so the sorting wrapper and the selection are refreshed for
            // the new rows.
            fireTableDataChanged();
        }
    }

    /**
     * Tree node that represents a directory in the files tree.
     */
    private final class FileTreeNode implements TreeNode, Comparable<FileTreeNode> {
        /**
         * A node for one remote directory; its subdirectories and its full entry list are fetched
         * together on first use and cached until dirs is cleared.
         */
        private final FileTreeNode parent;
        final String path, name;
        private Vector<FileTreeNode> dirs;
        private final ArrayList<FileInfo> files;
        /**
         * Set when the last listing attempt threw, so isEmpty can refuse to call a directory empty
         * when it could not be read.
         */
        private boolean failed;

        FileTreeNode(final FileTreeNode parent, final String name) {
            this.parent = parent;
            files = new ArrayList<FileInfo>();

            this.name = name;
            // The root keeps its own name as path; direct children of the root get "/name" so no
            // double slash appears; deeper nodes append "/name" to the parent path.
            if (parent == null) {
                path = name;
            } else if (parent.parent == null) {
                path = '/' + name;
            } else {
                path = parent.path + '/' + name;
            }
        }

        /**
         * Compare for sort.
         */
        @Override
        public int compareTo(final FileTreeNode node) {
            // Sibling directories are sorted by name without regard to case, e.g. "apps" before
            // "Bin".
            return name.compareToIgnoreCase(node.name);
        }

        ArrayList<FileInfo> getFiles() {
            // Reading the files triggers the same lazy listing as the tree does, so selecting a
            // node that was never expanded still fills the table.
            getChildren();
            return files;
        }

        private Vector<FileTreeNode> getChildren() {
            // Listing runs only while dirs is null; the file list is cleared first so entries are
            // not duplicated when the cache is reset and filled again.
            if (dirs == null) {
                dirs = new Vector<FileTreeNode>();
                files.clear();
                failed = false;

                try {
                    // Every child element becomes a FileInfo in files, and each directory among
                    // them also becomes a child node; the child nodes are then sorted, while files
                    // keep the server's order.
                    final Iterator< ? > iterator = params.clientUSER.listFiles(path).getRootElement().getChildren().iterator();
                    while (iterator.hasNext()) {
                        final FileInfo info = new FileInfo(path, (Element) iterator.next());
                        files.add(info);
                        if (info.directory) {
                            dirs.add(new FileTreeNode(this, info.name));
                        }
                    }
                    Collections.sort(dirs);
                } catch (final Exception ex) {
                    // On failure the node keeps whatever was added before the exception, and
                    // failed stays true until the next listing.
                    failed = true;
                    ex.printStackTrace();
                }
            }
            return dirs;
        }

        boolean isEmpty() {
            // A directory counts as empty only when it was listed successfully and has no entries
            // at all.
            return getChildren().isEmpty() && !failed && files.isEmpty();
        }

        @Override
        public TreeNode getParent() {
            return parent;
        }

        /**
         * Returns <code>true</code>: on peut déjà créer des sous-répertoires.
         *
         * @see javax.swing.tree.TreeNode#getAllowsChildren()
         * @return True
         */
        @Override
        public boolean getAllowsChildren() {
            return true;
        }

        /**
         * Returns <code>false</code>: on n'a pas nécessairement de fils.
         *
         * @see javax.swing.tree.TreeNode#isLeaf()
         * @return False
         */
        @Override
        public boolean isLeaf() {
            // Every node reports that it is not a leaf, so an expand handle shows before the
            // listing is fetched; expanding an empty directory simply shows nothing.
            return false;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int getChildCount() {
            return this.getChildren().size();
        }

        @Override
        public Enumeration<FileTreeNode> children() {
            return this.getChildren().elements();
        }

        @Override
        public TreeNode getChildAt(final int index) {
            return this.getChildren().get(index);
        }

        @Override
        public int getIndex(final TreeNode node) {
            return this.getChildren().indexOf(node);
        }

        /**
         * Find node.
         */
        TreeNode find(final String name) {
            // A linear search over the sorted children; the name comparison is case-sensitive,
            // unlike the sort order.
            for (final Enumeration<FileTreeNode> enu = this.children(); enu.hasMoreElements();) {
                final FileTreeNode node = enu.nextElement();
                if (node.name.equals(name)) {
                    return node;
                }
            }
            return null;
        }
    }

    /**
     * The dragged selection exposed as a list of files: it carries remote paths, and get downloads
     * each one into a temporary file only when a drop target reads it.
     */
    private final class FilesTransferable extends AbstractList<File> implements Transferable {
        final String[] filenames;
        final File[] files;

        FilesTransferable() {
            // The view rows are read before the selection is cleared; afterwards only the file
            // rows are selected again, so the user sees which rows will be transferred.
            final int[] rows = table.getSelectedRows();
            table.getSelectionModel().clearSelection(); // Seuls les fichiers restent sélectionnés

            final int n = rows.length;
            final ArrayList<String> filenamesList = new ArrayList<String>();
            for (int i = 0; i < n; i++) {
                // Data is read through the converted model index, while the selection is restored
                // with the view row so the same visible rows stay selected.
                final FileInfo info = model.data[sorting.convert(rows[i])];
                if (!info.directory) {
                    filenamesList.add(info.path);
                    table.getSelectionModel().addSelectionInterval(rows[i], rows[i]);
                }
            }

            filenames = filenamesList.toArray(new String[filenamesList.size()]);
            // All slots start null; get fills them one at a time.
            files = new File[filenames.length];
        }

        /**
         * Takes data flavor as input and returns data in that flavor.
         *
         * @param flavor A flavor for speficied data format
         * @return The data in specified flavor
         */
        @Override
        public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }

            // The transferable itself is the file list, so a target asking for javaFileListFlavor
            // receives this lazily downloading list.
            return this;
        }

        /**
         * Returns the Transferable's data flavor.
         *
         * @return The supported data flavor
         */
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.javaFileListFlavor };
        }

        /**
         * Checks to see if a certain flavor is supported.
         *
         * @param flavor A flavor to check
         * @return Whether transferring the data for this flavor is supported
         */
        @Override
        public boolean isDataFlavorSupported(final DataFlavor flavor) {
            return flavor.isFlavorJavaFileListType();
        }

        /**
         * Downloads the file on first access.
         *
         * @see java.util.AbstractList#get(int)
         */
        @Override
        public File get(final int index) {
            // Downloads lazily: the server is asked for a file only when a drop target reads that
            // element, and each slot is fetched at most once. The temp file takes the last path
            // segment as its name, e.g. "/docs/a.txt" becomes "a.txt". On failure the error is
            // shown, any partial download is deleted and the element cannot be read.
            if (files[index] == null) {
                // The temporary file is named after the last segment of the remote path; the
                // downloaded content is moved onto it.
                try {
                    final String path = filenames[index];
                    files[index] = TempFile.getFile(path.substring(path.lastIndexOf('/') + 1));
                    FileHelper.move(params.clientUSER.loadFile(filenames[index]), files[index]);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    if (files[index] != null) {
                        files[index].delete();
                        files[index] = null;
                    }
                    params.showErrorMessage(table, ex);
                    throw new IllegalStateException(ex);
                }
            }
            return files[index];
        }

        /**
         * @see java.util.AbstractCollection#size()
         */
        @Override
        public int size() {
            // The size is the number of files selected when the drag started, whether or not they
            // have been downloaded yet.
            return files.length;
        }

        /**
         * Efface les fichiers temporaires.
         */
        void flush() {
            // Only slots that were downloaded and still exist as files are deleted.
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null && files[i].isFile()) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * DnD pour la table des fichiers.
     */
    private final class FilesTransferHandler extends TransferHandler {
        /**
         * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
         */
        @Override
        public int getSourceActions(final JComponent comp) {
            // Only copy is offered, so a drop never asks the source to delete the remote files.
            return COPY;
        }

        /**
         * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
         */
        @Override
        protected Transferable createTransferable(final JComponent comp) {
            // A new transferable is built for each drag from the current table selection.
            return new FilesTransferable();
        }

        /**
         * @see javax.swing.TransferHandler#exportDone(javax.swing.JComponent, java.awt.datatransfer.Transferable, int)
         */
        @Override
        protected void exportDone(final JComponent comp, final Transferable t, final int action) {
            // Temporary downloads are removed once the drag ends, whatever the drop action was.
            if (t instanceof FilesTransferable) {
                ((FilesTransferable) t).flush();
            }
        }

        /**
         * @see javax.swing.TransferHandler#canImport(javax.swing.JComponent, java.awt.datatransfer.DataFlavor[])
         */
        @Override
        public boolean canImport(final JComponent c, final DataFlavor[] flavors) {
            // Any transfer that offers a Java file list is accepted, whatever component it is
            // dropped on.
            for (int i = 0; i < flavors.length; i++) {
                if (flavors[i].isFlavorJavaFileListType()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Uploads each item under prefix plus its local name; a folder is created first, then its
         * contents are sent with the folder path plus "/" as the new prefix. For example, a local
         * folder "pics" holding "a.png" imported into "/docs/" gives "/docs/pics" and then
         * "/docs/pics/a.png". Items that are neither files nor folders are skipped.
         */
        private void importFiles(final File[] files, final String prefix) throws Exception {
            String destination;
            for (int i = 0; i < files.length; i++) {
                destination = prefix + files[i].getName();
                params.clientUSER.setDialogTitle(I18n.AToms.tr("Import {0}", destination));
                if (files[i].isFile()) {
                    params.clientUSER.saveFile(destination, files[i]);
                } else if (files[i].isDirectory()) {
                    params.clientUSER.createDirectory(destination);
                    importFiles(files[i].listFiles(), destination + "/");
                }
            }
        }

        /**
         * @see javax.swing.TransferHandler#importData(javax.swing.JComponent, java.awt.datatransfer.Transferable)
         */
        @Override
        public boolean importData(final JComponent c, final Transferable t) {
            // Drops always go into the directory selected in the tree, not into a row under the
            // pointer; with nothing selected the drop is refused.
            final TreePath path = tree.getSelectionPath();
            if (path == null) {
                return false;
            }

            final FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
            try {
                // L'arbre n'est rechargé qu'à la fin
                final String prefix;
                if (!node.path.endsWith("/")) {
                    prefix = node.path + '/';
                } else {
                    prefix = node.path;
                }

                // The cast relies on canImport having accepted only the Java file list flavor.
                final List<File> list = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                if (list.isEmpty()) {
                    // An empty list counts as success; the reload in finally still runs.
                    return true;
                }

                // The list is copied to an array so importFiles can treat dropped items and folder
                // contents the same way.
                final File[] files = new File[list.size()];
                list.toArray(files);

                // The whole import runs as one client batch, so the progress dialog covers every
                // file and folder dropped.
                params.clientUSER.multipleSend(I18n.AToms.tr("Import"), new RunnableClient() {
                    @Override
                    public void runClient() throws Exception {
                        importFiles(files, prefix);
                    }
                });
                return true;
            } catch (final Exception ex) {
                // Failures are shown to the user and the drop is reported as not done; files
                // uploaded before the error stay on the server.
                params.showErrorMessage(table, ex);
                return false;
            } finally {
                // The tree is reloaded in every case, so partial imports show up.
                reload(path);
            }
        }

    }

    /**
     * Edit a file.
     */
    private void edit(final String filename, final String display, final File file) throws IOException {
        final String basename;
        final String extension;

        // The extension comes from the last dot, e.g. "report.pdf" gives "report" and ".pdf". A
        // name with no dot, a leading dot such as ".profile", or a trailing dot such as "notes."
        // keeps the whole name as base and gets ".txt".
        final int p = display.lastIndexOf('.');
        if (p <= 0 || p >= display.length() - 1) {
            basename = StringHelper.simplify(display);
            extension = ".txt";
        } else {
            basename = StringHelper.simplify(display.substring(0, p));
            extension = display.substring(p);
        }

        // File.createTempFile needs a prefix of at least three characters, so shorter bases are
        // padded, e.g. "ab" becomes "ab___".
        final File temp = File.createTempFile(basename.length() < 3 ? basename + "___" : basename, extension);
        FileHelper.move(file, temp);

        // The desktop edit action is tried first and open second; only when one of them starts is
        // a watching dialog created, otherwise the temporary copy is deleted right away.
        if (DesktopHelper.edit(temp) || DesktopHelper.open(temp)) {
            new DialogEdit(filename, display, temp);
        } else {
            temp.delete();
        }
    }

    // Position du prochain dialogue d'édition
    private Point next = null;

    /**
     * Pendant de l'édition du fichier temporaire généré par {@link #edit(
     * String, String, File)}.
     */
    private final class DialogEdit extends JDialog implements ActionListener {
        // PArametres
        private final String filename;
        /**
         * The local temporary copy being edited; the dialog owns it and deletes it on dispose.
         */
        private final File data;
        private final String display;

        // Elements d'interface
        private final Timer timer;

        // Attributs internes
        private long date;

        // Elements d'interface
        private final JButton bSave;
        /**
         * The close button, labelled from the "CLOSE" key; it asks about unsaved changes before
         * closing.
         */
        private final JButton bCancel;

        /**
         * Construction.
         *
         * @param filename Le nom distant du fichier
         * @param display Le nom à afficher
         * @param data Le fichier temporaire contenant les donnees à éditer
         */
        public DialogEdit(final String filename, final String display, final File data) {
            // The dialog is not modal, so the user keeps working in the main window and several
            // edit dialogs can be open at once.
            super(Utils.getFirstFrame(main.owner), I18n.AToms.tr("Édition de {0}", display), false);

            this.filename = filename;
            this.data = data;
            this.display = display;
            // The file's timestamp at opening is the baseline: any later change in lastModified
            // counts as an unsaved edit.
            this.date = data.lastModified();

            final JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            panel.add(bSave = ToolkitHelper.createButton("SAVE"));
            bSave.addActionListener(this);
            // Save starts disabled and is turned on by the timer once the editor changes the file.
            bSave.setEnabled(false);
            panel.add(bCancel = ToolkitHelper.createButton("CLOSE"));
            bCancel.addActionListener(this);
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(new JLabel(I18n.AToms.tr("Utilisez cette fenêtre après édition du fichier «{0}»", display)), BorderLayout.CENTER);
            getContentPane().add(panel, BorderLayout.SOUTH);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            // Every 500 ms the timer calls actionPerformed, which checks the temporary file.
            timer = new Timer(500, this);

            // Taille / dimension
            Utils.setFont(this, MINI_FONT);
            pack();
            final Rectangle screen = Utils.getScreenBounds();

            // The first dialog is placed at the bottom-left corner of the screen; next is shared
            // by all dialogs, which are laid out in rows.
            if (next == null) {
                next = new Point(0, screen.height - getHeight());
            }
            setLocation(next);
            // When the dialog runs off the screen to the right it moves up one row at x 0; if that
            // is off screen too, placement starts again at the bottom-left corner.
            if (!screen.contains(getBounds())) {
                next.setLocation(0, next.y - getHeight());
                setLocation(next);

                if (!screen.contains(getBounds())) {
                    next = new Point(0, screen.height - getHeight());
                    setLocation(next);
                }
            }
            // The following dialog starts at this one's right edge. For example, with
            // 300-pixel-wide dialogs on a 1920-pixel screen, six fit on the bottom row at x 0, 300
            // … 1500, and the seventh moves up one row.
            next.x = (getX() + getWidth());

            timer.start();
            setVisible(true);
        }

        /**
         * Libère les ressources: détruit le fichier temporaire au passage.
         */
        @Override
        public void dispose() {
            // Stopping the timer first avoids polling a file that is being deleted; the local copy
            // is then removed whichever way the dialog closes.
            timer.stop();
            data.delete();
            super.dispose();
        }

        /**
         * Sauve le fichier.
         *
         * @return <code>true</code> si tout a bien été sauvé
         */
        private boolean save() {
            bSave.setEnabled(false);
            try {
                // The edited copy is uploaded under its remote path, and the new timestamp becomes
                // the baseline so Save stays off until the next change.
                params.clientUSER.saveFile(filename, data);
                date = data.lastModified();
                // Running RELOAD refreshes the tree and table for the currently selected
                // directory, which may differ from the one holding the edited file.
                executeCommand("RELOAD");
                return true;
            } catch (final Exception ex) {
                // On failure the button stays disabled until the timer sees that the timestamp
                // still differs and turns it back on.
                params.showErrorMessage(bSave, ex);
                return false;
            }
        }

        /**
         * Event - activate/desactivate save button.
         *
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent event) {
            // If the temporary file no longer exists the dialog closes itself; otherwise Save is
            // enabled exactly when the timestamp differs from the baseline.
            if (event.getSource() == timer) {
                // Timer de modification - permet de savoir si le bouton sauve doit etre activé
                if (!data.isFile()) {
                    dispose();
                } else {
                    bSave.setEnabled(data.lastModified() != date);
                }
            } else if (event.getSource() == bCancel) {
                // With no change since opening or the last save, closing asks nothing.
                if (date == data.lastModified()) {
                    dispose();
                    return;
                }
                switch (JOptionPane.showConfirmDialog(bCancel, I18n.AToms.tr("Sauver le fichier «{0}» ?", display),
                        I18n.AToms.tr("Fichier modifié"), JOptionPane.YES_NO_CANCEL_OPTION)) {
                case JOptionPane.YES_OPTION:
                    // Yes closes only after a successful upload, so a failed save keeps the dialog
                    // and the edited file.
                    if (save()) {
                        dispose();
                    }
                    break;

                case JOptionPane.NO_OPTION:
                    // No discards the edits: dispose deletes the local copy without uploading.
                    dispose();
                    break;

                // Cancel keeps the dialog open and the edits unsaved.
                case JOptionPane.CANCEL_OPTION:
                    break;
                }
            } else if (event.getSource() == bSave) {
                // Saving from the button keeps the dialog open for further edits.
                save();
            }
        }
    }
}
