/*
 * Shows a modal dialog listing the stored versions of one document, with the author, date and a
 * freeze marker for each row, and a diff view below that compares the selected versions. Each
 * settled row selection runs refreshDiff, which fetches the cached documents for the selected
 * versions and enables the Edit, XML and Merge buttons. The buttons merge two versions, compact
 * the whole history, or record the chosen version in the package-visible fields ver and xml before
 * closing. A click in the third column freezes or unfreezes the document, then reloads the model.
 * Because the dialog is modal, init blocks in setVisible(true), so callers read ver and xml after
 * open returns.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.users.RightConstants;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.DiffComponent;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdom.Document;

final class DialogVersion extends JDialog implements ActionListener, ListSelectionListener, MouseListener {

    // VARS
    
    private final ImageIcon ICON_FREEZE = ToolkitHelper.getIcon("images/16x16/temperature_1.png");

    // XML classes.
    private ModuleXML module;
    /**
     * Document id passed to every clientXML call made by the dialog and its model.
     */
    private int idd;
    /**
     * When true, refreshDiff refuses Edit for the last row of the history.
     */
    private boolean deleted;
    /**
     * Write right on the document; it gates every action button and whether the freeze mouse
     * listener is installed at all.
     */
    private boolean editable;

    // Display.
    private Model model;
    private JTable table;
    private JButton bOk;
    private JButton bEdit, bMerge;
    private JButton bEditXML;
    private JToggleButton bLongDiff;
    private DiffComponent diff;

    // Out.
    int ver;
    /**
     * Set to true only by the XML button; if the dialog is closed any other way, ver stays 0 and
     * xml stays false.
     */
    boolean xml;


    // CONSTRUCTORS

    static DialogVersion open(ModuleXML module, int idd, boolean deleted) throws Exception {
        // A JDialog needs a Frame or Dialog owner to be modal over it, so any other owner type is
        // rejected with an exception.
        if (module.main.owner instanceof Frame) {
            return new DialogVersion((Frame)module.main.owner, module, idd, deleted);
        } else if (module.main.owner instanceof Dialog) {
            return new DialogVersion((Dialog)module.main.owner, module, idd, deleted);
        } else {
            throw new IllegalArgumentException("invalid owner "+module.main.owner);
        }
    }

    private DialogVersion(Frame owner, ModuleXML module, int idd, boolean deleted) throws Exception {
        super(owner, I18n.AToms.tr("Version"), true);
        init(module, idd, deleted);
    }

    private DialogVersion(Dialog owner, ModuleXML module, int idd, boolean deleted) throws Exception {
        super(owner, I18n.AToms.tr("Version"), true);
        init(module, idd, deleted);
    }

    private void init(ModuleXML module, int idd, boolean deleted) throws Exception {
        this.module = module;
        this.idd = idd;
        this.deleted = deleted;
        this.editable = module.params.clientXML.hasRightOnDocument(idd, RightConstants.WRITE);
        
        this.getContentPane().setLayout(new BorderLayout());

        // CENTRAL

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        this.getContentPane().add(split, BorderLayout.CENTER);

        // The model is created before the buttons, but its data is loaded only after all the
        // components exist.
        table = new JTable(model = new Model());
        split.setTopComponent(new JScrollPane(table));
        
        diff = new DiffComponent(128, AbstractModule.MICRO_FONT);
        split.setBottomComponent(diff);

        // SOUTH

        JPanel south;
        this.getContentPane().add(south = new JPanel(new FlowLayout()), BorderLayout.SOUTH);

        if (module.params.isAdmin()) {
            south.add(bEditXML = new JButton("XML", ToolkitHelper.getIcon("images/32x32/tag.png")));
            bEditXML.addActionListener(this);
            bEditXML.setEnabled(false);
        }
        
        south.add(bLongDiff = new JToggleButton(I18n.AToms.tr("Long")));
        bLongDiff.addActionListener(this);
        bLongDiff.setToolTipText(I18n.AToms.tr("Activer l'affichage long (un attribut par ligne)"));

        south.add(bEdit = new JButton(I18n.AToms.tr("Editer"), ToolkitHelper.getIcon("images/32x32/pencil.png")));
        bEdit.addActionListener(this);
        south.add(bMerge = new JButton(I18n.AToms.tr("Fusionner"), ToolkitHelper.getIcon("images/32x32/arrow_join.png")));
        bMerge.addActionListener(this);

        south.add(new JSeparator());
        south.add(bOk = ToolkitHelper.createButton("CLOSE"));
        bOk.addActionListener(this);

        bEdit.setEnabled(false);
        
        // Loading before pack lets the table take its size from the real row count.
        model.load();

        Utils.setFont(south, AbstractModule.MINI_FONT);
        Utils.pack(this, false, false);
        
        // The listener is registered after the first load, so the first refreshDiff normally comes
        // from the deferred selection of the last row below.
        table.getSelectionModel().addListSelectionListener(this);
        split.setDividerLocation(0.33);

        final int n = model.getRowCount();
        table.setRowHeight(24);
        // Column 2 holds only the freeze icon, so it is kept narrow.
        table.getColumnModel().getColumn(2).setPreferredWidth(36);

        // Selects and reveals the newest version once the dialog is running; with 5 rows it
        // selects row 4 and scrolls to y = 5 * 24 = 120.
        if (n > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    table.getSelectionModel().setSelectionInterval(n-1, n-1);
                    table.scrollRectToVisible(new Rectangle(0, n * table.getRowHeight(), 1, 1));
                }
            });
        }
        
        if (editable) {
            table.addMouseListener(this);
        }
        
        // Blocks here until dispose is called, because the dialog was created modal.
        setVisible(true);
    }

    // EVENTS (ListSelectionListener)

    public void valueChanged(ListSelectionEvent event) {
        // Ignores intermediate events while a mouse drag is still changing the selection, so the
        // diff is fetched once per settled selection.
        if (event.getValueIsAdjusting()) {
            return;
        }

        refreshDiff();
    }
    

    private void refreshDiff() {
        try {
            boolean buttonEdit = false, buttonMerge = false;
            int[] selection = table.getSelectedRows();
            Document dLeft = null;
            Document dRight = null;
            String tLeft = null;
            String tRight = null;
            
            // With one row selected, the left side shows the previous version and the right side
            // shows the selected one; for row 0 there is no previous version, so the left side
            // stays null.
            if (selection.length == 1) {
                int index = selection[0];
                
                if (!deleted) {
                    buttonEdit = true;
                } else {
                    // For a deleted document the last row cannot be edited; any earlier row can.
                    if (index < table.getRowCount()-1) {
                        buttonEdit = true;
                    }
                }

                if (index > 0) {
                    dLeft = module.params.clientXML.getCachedDocument(idd, Integer.parseInt(model.data.get(index-1)[0]));
                    tLeft = (String) model.getValueAt(index-1, 0)+ " : "+ (String) model.getValueAt(index-1, 1);
                }

                dRight = module.params.clientXML.getCachedDocument(idd, Integer.parseInt(model.data.get(index)[0]));
                tRight = (String) model.getValueAt(index, 0)+ " : "+ (String) model.getValueAt(index, 1);
            }
            else if (selection.length == 2) {
                // Merge needs two adjacent rows: rows 2 and 3 enable it, while rows 1 and 3 only
                // show their diff.
                if (selection[0]+1 == selection[1]) {
                    buttonMerge = true;
                }

                dLeft = module.params.clientXML.getCachedDocument(idd, Integer.parseInt(model.data.get(selection[0])[0]));
                tLeft = (String) model.getValueAt(selection[0], 0)+ " : "+ (String) model.getValueAt(selection[0], 1);
                dRight = module.params.clientXML.getCachedDocument(idd, Integer.parseInt(model.data.get(selection[1])[0]));
                tRight = (String) model.getValueAt(selection[1], 0)+ " : "+ (String) model.getValueAt(selection[1], 1);
            }
            else if (selection.length == table.getRowCount()) {
                buttonMerge = true;
            }
            
            // When no branch set them, the null documents and titles clear the diff view.
            diff.set(dLeft, dRight);
            diff.setTitle(tLeft, tRight);

            // Each button needs both the write right and the condition computed above.
            bEdit.setEnabled(editable && buttonEdit);
            if (bEditXML != null) {
                bEditXML.setEnabled(editable && buttonEdit);
            }
            bMerge.setEnabled(editable && buttonMerge);
        }
        catch (Exception exception) {
            module.params.showErrorMessage(this, exception);
        }
    }


    // EVENTS (ActionListener)

    public void actionPerformed(ActionEvent event) {
        try {
            Object src = event.getSource();
            int[] selection = table.getSelectedRows();

            if (src == bOk) {
                this.dispose();
            }
            else if (src == bMerge) {
                if (editable) {
                    // All rows selected: the whole history is compacted instead of merging a
                    // single pair.
                    if (selection.length == table.getRowCount()) {
                        module.params.clientXML.compact(idd);
                        model.load();
                    }
                    else if (selection.length == 2 && selection[0]+1 == selection[1]) {
                        // Merge!
                        int version = model.getIDV(selection[0]);
                        int keep = model.getIDV(selection[1]);
                        module.params.clientXML.mergeVersions(idd, version, keep);
                        model.load();
                    }
                }
            }
            else if (src == bEdit) {
                if (selection.length > 0 && editable) {
                    // With several rows selected, the last selected row decides which version is
                    // edited.
                    ver = model.getIDV(selection[selection.length-1]);
                    this.dispose();
                }
            }
            else if (src == bEditXML) {
                if (selection.length > 0 && editable) {
                    ver = model.getIDV(selection[selection.length-1]);
                    xml = true;
                    this.dispose();
                }
            }
            else if (src == bLongDiff) {
                // Changing the attribute layout requires rebuilding the diff, so refreshDiff runs
                // again.
                diff.setAttributesExpanded(bLongDiff.isSelected());
                refreshDiff();
            }
        }
        catch (Exception exception) {
            module.params.showErrorMessage(this, exception);
        }
    }
    
    // EVENTS (MouseListener)

    public void mouseClicked(MouseEvent event) {
        try {
            if (event.getSource() == table && editable) {
                Point p = event.getPoint();
                int r = table.rowAtPoint(p);
                int c = table.columnAtPoint(p);
                // Only clicks on the freeze column, column 2, change the frozen state.
                if (r >= 0 && c == 2) {
                    // Clicking an already frozen row unfreezes the document, without passing a
                    // version.
                    if (model.isSelected(r)) {
                        module.params.clientXML.unfreezeDocument(idd);
                    } else {
                        int vidd = model.getIDV(r);
                        
                        // For the newest row, vidd becomes -1 when no row is frozen; when another
                        // row is frozen, the newest version's id is passed instead.
                        if (r == model.getRowCount()-1) {
                            // Last version: freeze nothing unless another version is already frozen.
                            boolean refdata = false;
                            int nr = model.getRowCount();
                            for (int rr = 0; rr < nr && !refdata; rr++) {
                                if (model.isSelected(rr)) {
                                    refdata = true;
                                }
                            }
                            if (!refdata) {
                                vidd = -1;
                            }
                        }
                        module.params.clientXML.freezeDocument(idd, vidd);
                    }
                    // Reloading rebuilds the row data, so row r is selected again to keep the diff
                    // on the clicked version.
                    model.load();
                    table.getSelectionModel().setSelectionInterval(r, r);
                }
            }
        }
        catch (Exception exception) {
            // Errors here are only printed, not shown to the user as the other handlers do.
            exception.printStackTrace();
        }
    }
    public void mousePressed(MouseEvent event) {}
    public void mouseReleased(MouseEvent event) {}
    public void mouseEntered(MouseEvent event) {}
    public void mouseExited(MouseEvent event) {}
    



    // MODEL

    /**
     * Table model.
     */
    final class Model extends AbstractTableModel {
        /**
         * Each row is a String array: [0] version id, [1] author, [2] epoch milliseconds, and an
         * optional [4] that marks the version as frozen when it is non-null.
         */
        private final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        private ArrayList<String[]> data = new ArrayList<String[]>();
        public int getColumnCount() { return 3; }
        public int getRowCount() { return data.size(); }
        @Override
        public Class<?> getColumnClass(int col) { return col == 2 ? ImageIcon.class : String.class; }
        @Override
        public String getColumnName(int col) {
            switch (col) {
                case 0: return I18n.AToms.tr("Modifi\u00e9 par");
                case 1: return I18n.AToms.tr("Date");
                case 2: return I18n.AToms.tr("S\u00e9lection");
                default: return null;
            }
        }
        public Object getValueAt(int row, int col) {
            String[] data = this.data.get(row);
            switch (col) {
                case 0: return data[1];
                // Parses the stored milliseconds; for example "0" formats as the epoch in the
                // short date and time style of the default locale.
                case 1: return format.format(new Date(Long.parseLong(data[2])));
                case 2:
                    // Rows with fewer than five fields are treated as not frozen.
                    if (data.length >= 5 && data[4] != null) {
                        return ICON_FREEZE;
                    }
                    else {
                        return null;
                    }
                default: return null;
            }
        }
        int getIDV(int row) { return Integer.parseInt(data.get(row)[0]); }
        boolean isSelected(int row) {
            String[] bd = this.data.get(row);
            return bd.length >= 5 && bd[4] != null;
        }

        void load() throws Exception {
            // If getVersions throws, data stays as the cleared list, and the finally block still
            // refreshes the table before the exception reaches the caller.
            data.clear();
            try {
                data = module.params.clientXML.getVersions(idd);
            }
            finally {
                fireTableDataChanged();
            }
        }

    } // EndClass

} // EndClass
