/*
 * Non-modal editor for the keyword document fetched from params.clientMM, with one row per
 * keyword. Column 0 is the usage count, and each further column n edits the text child with id n,
 * for locale n-1. Edits, creations and deletions only change the in-memory JDOM document, marking
 * elements with a state bit mask (1 created, 2 modified, 4 deleted) that touch propagates up to
 * the root. Save sends the whole document back, notifies the listener and reloads from the server.
 * The filter checkbox and word field rebuild the Model from the local document, and closing asks
 * to save whenever the root carries a state.
 */
package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.SortingTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Listens to its own buttons, filter checkbox, filter text field and window. Each handler reports
 * exceptions through params.showErrorMessage instead of propagating them.
 */
final class DialogAllKeywords extends JDialog implements ActionListener, ItemListener, WindowListener, DocumentListener {
    private Params params;
    private ChangeListener listener;
    private Model modelR;
    private SortingTableModel modelS;
    private JTable table;
    private JButton bSave, bClose, bNew, bDel;
    private Document document;
    private JCheckBox cbFilter;
    private JTextField tfFilter;
    /**
     * Locale at index i belongs to table column i+1 and to text id i+1.
     */
    private Locale[] locales;


    /**
     * Picks the constructor matching the owner type, since JDialog needs a Frame or Dialog owner.
     * The dialog makes itself visible at the end of init.
     */
    static void show(Window source, Params params, ChangeListener listener) throws Exception {
        if (source instanceof Frame) new DialogAllKeywords((Frame) source, params, listener);
        else if (source instanceof Dialog) new DialogAllKeywords((Dialog) source, params, listener);
        else throw new IllegalArgumentException("invalid owner " + source);
    }

    private DialogAllKeywords(Frame source, Params params, ChangeListener listener) throws Exception {
        super(source, I18n.AToms.tr("Editer les mots-clés"), false);
        init(params, listener);
    }

    private DialogAllKeywords(Dialog source, Params params, ChangeListener listener) throws Exception {
        super(source, I18n.AToms.tr("Editer les mots-clés"), false);
        init(params, listener);
    }

    private void init(Params params, ChangeListener listener) throws Exception {
        this.params = params;
        this.listener = listener;
        locales = params.clientTranslator.getLocales();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(table = new JTable()), BorderLayout.CENTER);
        // load runs before cbFilter and tfFilter exist, which is why Model null-checks them and
        // starts unfiltered.
        load(true);
        table.setDefaultRenderer(String.class, new Renderer());

        JPanel p = new JPanel(new FlowLayout());
        getContentPane().add(p, BorderLayout.SOUTH);
        p.add(cbFilter = new JCheckBox(I18n.AToms.tr("Filtrer")));
        cbFilter.addItemListener(this);
        p.add(bNew = ToolkitHelper.createButton("NEW"));
        bNew.addActionListener(this);
        p.add(bDel = ToolkitHelper.createButton("DELETE"));
        bDel.addActionListener(this);
        p.add(new JSeparator());
        p.add(bSave = ToolkitHelper.createButton("SAVE"));
        bSave.addActionListener(this);
        p.add(bClose = ToolkitHelper.createButton("CLOSE"));
        bClose.addActionListener(this);
        p.add(new JLabel(" " + I18n.AToms.tr("Mot") + ":"));
        p.add(tfFilter = new JTextField(8));
        tfFilter.getDocument().addDocumentListener(this);
        // Closing the window goes through windowClosing to close(), so unsaved changes can be
        // offered for saving before dispose.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        Utils.pack(this);
        setVisible(true);
    }

    /**
     * Ors state into the state attribute of e and of each ancestor. It stops at the first element
     * that already has those bits, because an earlier touch already set the whole chain above it.
     * Example: modifying a text sets text=2, keyword=2 and root=2. Modifying a second text of the
     * same keyword then stops at the keyword, which already has 2.
     */
    private void touch(Element e, int state) {
        while (e != null) {
            String s = e.getAttributeValue("state");
            int oldState;
            if (s != null) {
                oldState = Integer.parseInt(s);
                if ((oldState & state) != 0) return;
            } else oldState = 0;
            e.setAttribute("state", String.valueOf(oldState | state));
            e = e.getParentElement();
        }
    }


    /**
     * server=true refetches the document, while false reuses the local one so unsaved edits
     * survive refiltering. A fresh Model is built each time because its row list is fixed at
     * construction.
     */
    private void load(boolean server) throws Exception {
        if (server || document == null) document = params.clientMM.getKeywords(null);
        modelR = new Model();
        table.setModel(modelR);
        modelS = new SortingTableModel(table);
        modelR.fireTableDataChanged();
    }

    /**
     * Reloading after the upload replaces the local document, together with its state flags.
     */
    private void save() throws Exception {
        params.clientMM.setKeywords(document);
        if (listener != null) listener.stateChanged(null);
        load(true);
    }

    /**
     * Touches propagate up to the root, so a state attribute there means some element was touched
     * since the document was loaded.
     */
    private boolean shouldSave() {
        return document.getRootElement().getAttributeValue("state") != null;
    }

    private void close() {
        try {
            if (shouldSave()
                    && JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Voulez-vous sauver les mots-clés ?"), I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                save();
            dispose();
        } catch (Exception e) {
            e.printStackTrace();
            params.showErrorMessage(this, e);
        }

    }

    public void actionPerformed(ActionEvent e) {
        try {
            try {
                // Commits a cell still being edited into the document before save, create or
                // delete. When no editor is active, getCellEditor returns null and the resulting
                // exception is ignored.
                table.getCellEditor().stopCellEditing();
            } catch (Exception ignore) {
            }
            Object source = e.getSource();
            if (source == bClose) close();
            else if (source == bSave) {
                if (shouldSave()) save();
            } else if (source == bNew) {
                modelR.create();
            } else if (source == bDel) {
                // The selected view row is mapped to the model row, and only a non-negative result
                // is acted on.
                int row = modelS.convert(table.getSelectedRow());
                if (row >= 0) modelR.delete(row);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            params.showErrorMessage(this, ex);
        }
    }

    /**
     * Filter changes rebuild the model from the local document with load(false), keeping unsaved
     * edits.
     */
    private void changed() {
        try {
            load(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            params.showErrorMessage(this, ex);
        }
    }

    public void itemStateChanged(ItemEvent iEvt) {
        changed();
    }

    public void insertUpdate(DocumentEvent e) {
        changed();
    }

    public void removeUpdate(DocumentEvent e) {
        changed();
    }

    public void changedUpdate(DocumentEvent e) {
        changed();
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        close();
    }

    private final class Renderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The super call sets the text and default colours first; the branches below then
            // override the colours.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            String text = (String) value;
            setHorizontalAlignment(column == 0 ? SwingConstants.CENTER : SwingConstants.LEFT);
            // Missing text, or text starting with "?" like the "??" placeholder for new or blanked
            // entries, is flagged pink on red regardless of state.
            if (text == null || text.startsWith("?")) {
                setBackground(Color.pink);
                setForeground(Color.red);
            } else {
                // State is looked up by model row, since row here is a view index that sorting can
                // reorder.
                int state = modelR.getState(modelS.convert(row), column);
                if ((state & 4) != 0) {  // détruit
                    setBackground(Color.darkGray);
                    setForeground(Color.white);
                } else if ((state & 1) != 0) {  // créé
                    setBackground(Color.lightGray);
                    setForeground(Color.blue);
                } else if ((state & 2) != 0) {  // modifié ds la table
                    setBackground(Color.lightGray);
                    setForeground(Color.black);
                } else {
                    setBackground(Color.white);
                    if (column == 0) setForeground(Color.darkGray);
                    else setForeground(Color.black);
                }
            }
            return this;
        }
    }

    private final class Model extends AbstractTableModel {
        /**
         * True when either filter is active. In that case list is a private copy, and create must
         * append new keywords to it explicitly.
         */
        private final boolean filtered;
        private final List<Element> list;

        Model() {
            // Null checks cover the first construction from init, before the filter widgets exist.
            boolean onlyNew = cbFilter != null && cbFilter.isSelected();
            String word = "";
            if (tfFilter != null) word = tfFilter.getText().trim().toUpperCase();
            boolean onlyKey = word.length() > 0;
            filtered = onlyNew || onlyKey;

            // Unfiltered, list is JDOM's live child list of the root, so keywords added by create
            // appear without extra bookkeeping.
            if (filtered) {  // on filtre
                List<Element> olist = document.getRootElement().getChildren("keyword");
                list = new ArrayList<Element>(olist.size());
                Element o;
                for (Element element : olist) {
                    o = element;
                    boolean add = false;
                    Iterator i2 = o.getChildren("text").iterator();
                    for (; !add && i2.hasNext(); ) {
                        String text = ((Element) i2.next()).getText();
                        // A keyword is kept if any of its texts is empty or starts with "?"
                        // (checkbox on), or starts with the uppercased filter word. For example,
                        // "VIN" keeps a keyword whose texts include "VINO".
                        if (onlyNew && (text.length() == 0 || text.startsWith("?"))) add = true;
                        else if (onlyKey && text.startsWith(word)) add = true;
                    }
                    if (add) list.add(o);
                }
            } else list = document.getRootElement().getChildren();
        }

        /**
         * Returns the keyword's bits, except for a locale column of a keyword that is neither
         * created nor deleted. There the cell's own text state is used, so only edited cells are
         * highlighted. Example: a keyword with state 2 whose only modified text is id 1 gives 2
         * for column 1 and 0 for column 2.
         */
        int getState(int row, int column) {
            Element e = list.get(row);
            String s = e.getAttributeValue("state");
            int state;
            if (s == null) state = 0;
            else state = Integer.parseInt(s);
            if (column > 0 && (state & 5) == 0) {  // txt de locale, ni créé ni détruit
                Element elText = JDomHelper.getChildWithAttribute(e, "text", "id", String.valueOf(column));
                if (elText == null) return state;
                String s2 = elText.getAttributeValue("state");
                if (s2 == null) return 0;
                return Integer.parseInt(s2);
            } else return state;
        }

        public int getColumnCount() {
            return locales.length + 1;
        }

        public int getRowCount() {
            return list.size();
        }

        public Class<?> getColumnClass(int column) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            if (column <= 0) return false;   // count. not editable
            int state = getState(row, column);
            return (state & 4) == 0; // pas marqué effacé
        }

        public String getColumnName(int column) {
            if (column == 0) return I18n.AToms.tr("Utilisé par");
            // The header shows the locale's name in its own language.
            Locale locale = locales[column - 1];
            return locale.getDisplayName(locale);
        }

        public Object getValueAt(int row, int column) {
            Element e = list.get(row);
            if (column == 0) {
                String n = e.getAttributeValue("count");
                if (n.equals("0")) n = I18n.AToms.tr("Inutilisé");
                return n;
            } else {
                // Texts are matched by an id equal to the column index. A missing one yields null,
                // which the renderer flags.
                Element elText = JDomHelper.getChildWithAttribute(e, "text", "id", String.valueOf(column));
                if (elText == null) return null;
                return elText.getText();
            }
        }

        public void setValueAt(Object aValue, int row, int column) {
            if (column <= 0) return; // autre que locale
            Element e = list.get(row);
            String s = e.getAttributeValue("state");
            int state;
            if (s == null) state = 0;
            else state = Integer.parseInt(s);
            if ((state & 4) != 0) return;  // le ligne est supprimée, ciao!

            // Entries are stored trimmed and uppercased. Blank input becomes "??", so it stays
            // flagged and matches the new-only filter.
            String value = ((String) aValue).trim().toUpperCase();
            if (value.length() <= 0) value = "??";
            String id = String.valueOf(column);
            Element elText = JDomHelper.getChildWithAttribute(e, "text", "id", id);
            // Creates the text element for this locale if the keyword lacks one.
            if (elText == null) {
                elText = new Element("text").setAttribute("id", id);
                e.addContent(elText);
            }
            // Only a real change touches the text with bit 2, so re-entering the same value leaves
            // shouldSave unaffected.
            if (!elText.getText().equals(value)) {
                elText.setText(value);
                touch(elText, 2);
                // tri suspendu pendant la mise à jour de la ligne
                modelS.setSorting(false);
                // The finally re-enables sorting even if a table listener throws.
                try {
                    super.fireTableRowsUpdated(row, row);
                } finally {
                    modelS.setSorting(true);
                }
            }
        }

        /**
         * Toggles deletion and removes nothing from the document. An unmarked keyword is flagged 4
         * after confirmation, with a usage warning when count is not "0". An already flagged
         * keyword has bit 4 cleared, restoring the row.
         */
        void delete(int row) {
            final Element e = list.get(row);
            String s = e.getAttributeValue("state");
            int state;
            if (s == null) state = 0;
            else state = Integer.parseInt(s);
            if ((state & 4) == 0) {
                StringBuffer sb = new StringBuffer();
                String s2 = e.getAttributeValue("count");
                if (!e.getAttributeValue("count").equals("0")) {
                    // trn picks the singular or plural message from the count, parsed with default
                    // 0. For example, count "3" gives the plural text with {0}=3.
                    sb.append(I18n.AToms.trn(
                            "Attention, ce mot-clé est utilisé par {0} ressource.",
                            "Attention, ce mot-clé est utilisé par {0} ressources.",
                            StringHelper.parseInt(s2, 0),
                            new Object[]{s2}))
                            .append("\r\n");
                }
                sb.append(I18n.AToms.tr("Voulez-vous supprimer ce mot clé ?\nVous pouvez le récupérer en réutilisant \"Supprimer\"\nsur cette ligne tant que vous n'aurez pas sauvé."));
                if (JOptionPane.showConfirmDialog(table, sb.toString(), I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                    touch(e, 4);
            } else e.setAttribute("state", String.valueOf(state & ~4));
            // Full refresh, since the row's colours and editability change.
            super.fireTableDataChanged();
        }

        /**
         * Adds a keyword with count "0" and a "??" text for every locale. Each text is touched
         * with bit 1, so the keyword and the root become created and dirty.
         */
        void create() {
            Element e = new Element("keyword").setAttribute("count", "0");
            document.getRootElement().addContent(e);
            if (filtered) list.add(e);
            int l = locales.length;
            for (int i = 1; i <= l; i++) {
                Element elText = new Element("text").setAttribute("id", String.valueOf(i)).setText("??");
                e.addContent(elText);
                touch(elText, 1);
            }
            try {
                super.fireTableDataChanged();
            } finally {
                // Deferred so the table has processed the data change first. The new last model
                // row is then mapped to its view position, and its first locale cell is put into
                // editing with its text selected.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        int row = modelS.findRowForIndex(getRowCount() - 1);
                        int column = 1;
                        if (table.editCellAt(row, column)) {
                            table.changeSelection(row, column, false, false);
                            Component component = table.getEditorComponent();
                            if (component != null) {
                                component.requestFocusInWindow();
                                if (component instanceof JTextField) ((JTextField) component).selectAll();
                            }
                        }
                    }
                });
            }
        }
    }

}
