/*
 * Edits the column list of an AutoTable inside the shared settings dialog. init writes the live
 * table out through saveModel and reloads each column from that XML with DialogConfig.load, and
 * the buttons then add, edit, move or remove entries in this list. After every change refresh
 * rebuilds the labels, reselects a row and shows the columns in the preview sample; only
 * updateComponent hands the list to the real table. loadModel and saveModel are the static
 * conversion used when reading and writing the definition.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.text.Editor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jdom.Element;

/**
 * Settings dialog for an AutoTable: beside the template rows, the list of its columns, each a
 * component configured with its own dialog. The static loadModel and saveModel convert the
 * columns from and to the &lt;model&gt; element of the definition.
 */
public class DialogConfigAutoTable extends DialogConfig {
    /**
     * The component classes a column may have, as the table cells handle them.
     */
    private static final String[] COLUMN_CLASSES = {
        "javax.swing.JTextField", "javax.swing.JTextArea", "javax.swing.JCheckBox", "javax.swing.JComboBox",
        "javax.swing.JList", "be.belvino.util.swing.JIntegerSpinner", "be.belvino.util.swing.JDoubleSpinner",
        "be.belvino.util.swing.JDateField", "javax.swing.JLabel", "be.belvino.ui.player.XMLButtonColor",
        "be.belvino.ui.player.Link"
    };

    // No initializers: the rows are built from the superclass constructor.
    private List<JComponent> columns;
    /**
     * One display string per column, kept in the same order as columns, so a list index is also a
     * columns index.
     */
    private DefaultListModel listModel;
    private JList list;
    private JComboBox cbClass;
    private JButton bAdd, bEdit, bUp, bDown, bDel;

    public DialogConfigAutoTable(Editor editor, Frame owner, JComponent component) throws Exception {
        super(editor, owner, component);
    }

    public DialogConfigAutoTable(Editor editor, Dialog owner, JComponent component) throws Exception {
        super(editor, owner, component);
    }

    /**
     * Each column comes from a &lt;component&gt; child; its width attribute, written by
     * saveModel, becomes the "width" client property that AutoTable.setColumns reads.
     */
    static void loadModel(Editor parent, Params params, JComponent c, Element model) {
        AutoTable table = (AutoTable) c;
        table.set(params);
        List<JComponent> columns = new ArrayList<JComponent>();
        for (Element e : (List<Element>) model.getChildren("component")) {
            // A failure on any column child is rethrown unchecked, so it stops the whole load and
            // setColumns is never reached.
            try {
                JComponent column = DialogConfig.load(parent, e);
                if (e.getAttributeValue("width") != null)
                    column.putClientProperty("width", e.getAttributeValue("width"));
                columns.add(column);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        table.setColumns(parent, columns);
    }

    static void saveModel(JComponent c, Element parent) {
        AutoTable table = (AutoTable) c;
        // The table model writes its own element as a child of parent; init looks it up as the
        // model child of its scratch element.
        parent.addContent(((AutoTable.Model) table.getTable().getModel()).save(table));
    }

    protected void init(TablePanel panel) throws Exception {
        columns = new ArrayList<JComponent>();
        // Scratch wrapper: saveModel appends the table's model element inside it, hence the
        // getChild("model") below, and the columns are rebuilt from that XML rather than taken
        // from the live table.
        Element model = new Element("model");
        saveModel(component, model);
        for (Element e : (List<Element>) model.getChild("model").getChildren("component"))
            columns.add(DialogConfig.load(editor, e));
        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(6);
        // Runs before the buttons exist; refresh only needs list, listModel and columns, and it
        // also fills the preview sample.
        refresh(0);

        JPanel p = new JPanel(new BorderLayout());
        p.add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout());
        p.add(buttons, BorderLayout.SOUTH);
        buttons.add(cbClass = new JComboBox(COLUMN_CLASSES));
        buttons.add(bAdd = new JButton(ToolkitHelper.getIcon("images/mini_new.gif")));
        buttons.add(bEdit = ToolkitHelper.createButton("EDIT"));
        buttons.add(bUp = new JButton(ToolkitHelper.getIcon("images/mini_up.gif")));
        buttons.add(bDown = new JButton(ToolkitHelper.getIcon("images/mini_down.gif")));
        buttons.add(bDel = new JButton(ToolkitHelper.getIcon("images/mini_del.gif")));
        bAdd.setToolTipText(I18n.AToms.tr("Ajouter"));
        bUp.setToolTipText(I18n.AToms.tr("Monter"));
        bDown.setToolTipText(I18n.AToms.tr("Descendre"));
        bDel.setToolTipText(I18n.AToms.tr("Supprimer"));
        bAdd.addActionListener(this);
        bEdit.addActionListener(this);
        bUp.addActionListener(this);
        bDown.addActionListener(this);
        bDel.addActionListener(this);

        panel.add(I18n.AToms.tr("Colonnes :"));
        panel.add(p);
        panel.add(new JLabel());
    }

    /**
     * Rebuilds every label: label Colonne 1, class javax.swing.JTextField and no name give
     * "Colonne 1 [JTextField]", and a missing label becomes empty text. An out-of-range selected,
     * such as -1 after the last column is deleted, leaves no row selected.
     */
    private void refresh(int selected) {
        listModel.removeAllElements();
        for (JComponent c : columns) {
            String label = (String) c.getClientProperty("label");
            String name = c.getClass().getName();
            listModel.addElement((label == null ? "" : label) + " [" + name.substring(name.lastIndexOf('.') + 1) + (c.getName() == null ? "" : " " + c.getName()) + "]");
        }
        if (selected >= 0 && selected < columns.size())
            list.setSelectedIndex(selected);
        ((AutoTable) sample).setColumns(editor, columns);
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        try {
            Object source = e.getSource();
            int i = list.getSelectedIndex();
            if (source == bAdd) {
                // Needs a public no-argument constructor; the default label numbers the column one
                // past the current count, e.g. Colonne 3 when two exist.
                JComponent column = (JComponent) Class.forName((String) cbClass.getSelectedItem()).newInstance();
                column.putClientProperty("label", I18n.AToms.tr("Colonne") + " " + (columns.size() + 1));
                columns.add(column);
                // Selects and previews the new column before its settings dialog opens; the second
                // refresh shows whatever config changed, such as the label.
                refresh(columns.size() - 1);
                config(editor, column);
                refresh(columns.size() - 1);
            } else if (source == bEdit) {
                if (i >= 0) {
                    config(editor, columns.get(i));
                    refresh(i);
                }
            } else if (source == bUp) {
                if (i > 0) {
                    // remove returns the moved column, so with i = 2 it is taken out and
                    // reinserted at index 1, swapping places with its predecessor.
                    columns.add(i - 1, columns.remove(i));
                    refresh(i - 1);
                }
            } else if (source == bDown) {
                if (i >= 0 && i < columns.size() - 1) {
                    columns.add(i + 1, columns.remove(i));
                    refresh(i + 1);
                }
            } else if (source == bDel) {
                if (i >= 0) {
                    columns.remove(i);
                    // Keeps the same index selected, or the new last row when the last one was
                    // deleted; an emptied list gives -1 and no selection.
                    refresh(Math.min(i, columns.size() - 1));
                }
            } else {
                // Other sources go to the superclass, and the early return skips changed(null),
                // which only list edits trigger here.
                super.actionPerformed(e);
                return;
            }
            changed(null);
        } catch (Exception ex) {
            params.showErrorMessage(this, ex);
        }
    }

    protected boolean isOk() {
        // columns is null until init has run, and a table with no column cannot be confirmed.
        return columns != null && !columns.isEmpty() && super.isOk();
    }

    /**
     * Hands the edited list to the real table; until then only the preview sample has received it.
     */
    protected void updateComponent() {
        ((AutoTable) component).setColumns(editor, columns);
    }
}
