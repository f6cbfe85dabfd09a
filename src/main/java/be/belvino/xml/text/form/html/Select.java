/*
 * Shared base for HTML select items whose options live in a Swing list model as StringPair values
 * (value, text). load clears the model and refills it from option children, recording selected
 * positions in a BitSet, and save walks the model back into option elements. Subclasses supply how
 * options are added and how the selection is read and applied. The nested Config dialog edits the
 * name and options through a three-column table, rebuilds the item's model on every table or name
 * change, and reloads a save snapshot on cancel.
 */
package be.belvino.xml.text.form.html;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.util.CheckedCode;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.StringPair;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.WindowConfig;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

abstract class Select extends Form.Item {

    /**
     * The same model object the subclass installs in its Swing component, so getSize and
     * getElementAt here read the component's live options.
     */
    protected final AbstractListModel abstractModel;

    /**
     * Does not call load: subclasses must first give abstractModel to their component, and each
     * subclass constructor then calls load itself.
     */
    protected Select(Form form,Element elem,JComponent container,AbstractListModel model) {
        form.super(form,container);
        this.abstractModel=model;
    }

// -------------------------------------------------------------------------

    protected abstract void removeAllElements();
    protected abstract void addElement(StringPair option);
    protected abstract BitSet getSelectedIndices();
    protected abstract void setSelectedIndices(BitSet selected);

    protected void load(Element elem) {
        BitSet selected=new BitSet();
        removeAllElements();
        container.setName(elem.getAttributeValue("name"));
        // Clearing first makes the model size equal the index the next option will take, so
        // selected.set(getSize()) marks that option's future position. E.g. options A, B
        // (selected), C see sizes 0, 1, 2, so only bit 1 is set.
        for (Element option : (List<Element>)elem.getChildren("option")) {
            // Only the presence of the attribute counts; any value marks the option selected.
            if (option.getAttributeValue("selected")!=null)
                selected.set(abstractModel.getSize());
            addElement(new StringPair(option.getAttributeValue("value"),option.getText()));
        }
        setSelectedIndices(selected);
        touch(true);
    }

    protected Element save() {
        Element elem=new Element("select");
        if (JDomHelper.isValidIdentifier(container.getName()))
            elem.setAttribute("name",container.getName());
        BitSet selected=getSelectedIndices();
        int count=abstractModel.getSize();
        for (int i=0; i<count; i++) {
            StringPair pair=(StringPair)abstractModel.getElementAt(i);
            // Pairs with a null value or text are skipped entirely, even when selected.
            if (pair.s1==null||pair.s2==null) continue;
            // An unselected option needs both a non-empty value and a non-empty text, while a
            // selected one is kept regardless. E.g. ("", "Other") is dropped unless selected, and
            // so is the blank trailing row the dialog adds.
            if (selected.get(i)||(pair.s1.length()>0&&pair.s2.length()>0)) {
                Element option=new Element("option");
                option.setAttribute("value",pair.s1);
                if (selected.get(i)) option.setAttribute("selected","selected");
                option.setText(pair.s2);
                elem.addContent(option);
            }
        }
        return elem;
    }

    /**
     * Static so that subclasses' dialogs can extend it; the item being edited is passed in and
     * held in form.
     */
    protected static class Config extends JDialog implements ActionListener,DocumentListener,WindowListener,TableModelListener {

        protected Select form;
        private Element backup;
        private JButton bOk,bCancel;
        private JTextField tfName;
        private Model model;
        /**
         * Breaks the cycle tableChanged → changed → tableChanged(null): the inner call sees the
         * flag and returns.
         */
        private volatile boolean locked;

        Config(Frame parent,Select form) {
            super(parent,"select",true);
            this.form=form;
            init();
        }

        Config(Dialog parent,Select form) {
            super(parent,"select",true);
            this.form=form;
            init();
        }

        /**
         * Hook for subclasses to add their own rows between the name field and the options table.
         * It runs before model exists.
         */
        protected void fill(JPanel fields) {}

        protected void init() {
            // Snapshot taken before the dialog changes anything, so cancel can reload the opening
            // state.
            backup=form.save();
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            JPanel fields;
            getContentPane().add(fields=new JPanel(new TableLayout(2)),BorderLayout.CENTER);
            fields.add(new JLabel(I18n.AToms.tr("Nom :"),JLabel.RIGHT));
            fields.add(tfName=new JTextField(form.container.getName()));
            tfName.getDocument().addDocumentListener(this);
            fill(fields);
            fields.add(new JLabel(I18n.AToms.tr("Choix :"),JLabel.RIGHT));
            fields.add(new JScrollPane(new JTable(model=new Model())));
            JPanel buttons;
            getContentPane().add(buttons=new JPanel(new FlowLayout()),BorderLayout.SOUTH);
            buttons.add(bOk=ToolkitHelper.createButton("OK"));
            bOk.addActionListener(this);
            buttons.add(bCancel=ToolkitHelper.createButton("CANCEL"));
            bCancel.addActionListener(this);
            // The listener is added only after the Model constructor has filled its rows, so
            // building the table triggers no rebuild.
            model.addTableModelListener(this);
            pack();
            WindowConfig.move(this);
            addWindowListener(this);
            setVisible(true);
        }

        public void actionPerformed(ActionEvent ev) {
            // OK just closes, since tableChanged and changed have already pushed every edit into
            // the item.
            if (ev.getSource()==bOk) dispose();
            else if (ev.getSource()==bCancel) cancel();
        }

        /**
         * called by the window when the user clicks [x]
         */
        private void cancel() {
            form.load(backup);
            dispose();
        }

        protected void changed() {
            String name=tfName.getText().trim();
            form.container.setName(name);
            bOk.setEnabled(name.length()<=0||JDomHelper.isValidIdentifier(name));
            // Rebuilds the options from the table whenever the name changes. When changed was
            // itself called from tableChanged, the locked flag makes this call return at once.
            tableChanged(null);
            form.container.repaint();
            form.touch(true);
        }

        public void insertUpdate(DocumentEvent ev) { changed(); }
        public void removeUpdate(DocumentEvent ev) { changed(); }
        public void changedUpdate(DocumentEvent ev) { changed(); }

    // =========================================================================
    // WINDOW LISTENER
    // =========================================================================

        public void windowOpened(WindowEvent ev) {}
        public void windowClosing(WindowEvent ev) { cancel(); }
        public void windowClosed(WindowEvent ev) {}
        public void windowIconified(WindowEvent ev) {}
        public void windowDeiconified(WindowEvent ev) {}
        public void windowActivated(WindowEvent ev) {}
        public void windowDeactivated(WindowEvent ev) {}

    // =========================================================================
    // TABLE MODEL LISTENER
    // =========================================================================

        public void tableChanged(TableModelEvent ev) {
            // Returns for any re-entrant call, including those caused by fireTableRowsDeleted
            // below and by changed.
            if (locked) return;
            locked=true;
            try {
                BitSet selected=new BitSet();
                // Options are rebuilt from scratch in table order, so each row's index equals its
                // option's index for the selection bits.
                form.removeAllElements();
                int i=0;
                while (i<model.getRowCount()) {
                    String id=(String)model.getValueAt(i,1);
                    String name=(String)model.getValueAt(i,2);
                    // empty rows are dropped, except the trailing one
                    if ((id==null||id.length()==0)&&name.length()==0&&i<model.getRowCount()-1) {
                        model.data.remove(i);
                        model.fireTableRowsDeleted(i,i);
                        continue;
                    }
                    // The trailing blank row is also added to the item, but save drops it unless
                    // it is checked.
                    if ((Boolean)model.getValueAt(i,0)) selected.set(i);
                    form.addElement(new StringPair(id,name));
                    i++;
                }
                form.setSelectedIndices(selected);
                // Re-applies the name and repaints; its nested tableChanged(null) is skipped
                // because locked is still set.
                changed();
            } finally {
                locked=false;
            }
        }

        /**
         * Table rows hold the selected flag in column 0, the option value in column 1 and the text
         * in column 2. The model keeps its own list of the options, always ending with one blank
         * row for typing a new option.
         */
        private final class Model extends AbstractTableModel {

            final ArrayList<CheckedCode> data;

            Model() {
                int size=form.abstractModel.getSize();
                data=new ArrayList<CheckedCode>(size);
                BitSet selected=form.getSelectedIndices();
                for (int i=0; i<size; i++) {
                    StringPair pair=(StringPair)form.abstractModel.getElementAt(i);
                    data.add(new CheckedCode(pair.s1,pair.s2,selected.get(i)));
                }
                // The blank row lets the user add an option; setValueAt appends a fresh one as
                // soon as this one is filled.
                data.add(new CheckedCode("","",false));
            }

            /**
             * Returning Boolean for column 0 makes JTable render and edit that column as a check
             * box.
             */
            public Class<?> getColumnClass(int column) {
                return column==0?Boolean.class:String.class;
            }

            public String getColumnName(int column) {
                switch (column) {
                case 0:  return "Sélectionné";
                case 1:  return "Valeur";
                case 2:  return "Texte";
                default: return null;
                }
            }

            public boolean isCellEditable(int row,int column) {
                return true;
            }

            public int getRowCount() {
                return data.size();
            }

            public int getColumnCount() {
                return 3;
            }

            public Object getValueAt(int row,int column) {
                CheckedCode ti=data.get(row);
                switch (column) {
                case 0:  return new Boolean(ti.checked);
                case 1:  return ti.id;
                case 2:  return ti.name;
                default: return null;
                }
            }

            /**
             * The row is replaced by a new CheckedCode carrying the changed field rather than
             * modified in place.
             */
            public void setValueAt(Object value,int row,int column) {
                CheckedCode ti=data.get(row);
                switch (column) {
                case 0:  ti=new CheckedCode(ti.id,ti.name,((Boolean)value).booleanValue()); break;
                case 1:  ti=new CheckedCode((String)value,ti.name,ti.checked); break;
                case 2:  ti=new CheckedCode(ti.id,(String)value,ti.checked); break;
                }
                data.set(row,ti);
                // This event reaches tableChanged, which rebuilds the item's options from the
                // table at once.
                fireTableCellUpdated(row,column);
                int rowCount=getRowCount();
                // Filling the last row, by checking it or typing a value or text, appends a fresh
                // blank row. E.g. with 3 rows, typing "x" in row 2 column 1 adds row 3 and fires
                // rows-inserted for index 3.
                if (row==rowCount-1&&(ti.checked||ti.id.length()>0||ti.name.length()>0)) {
                    data.add(new CheckedCode("","",false));
                    fireTableRowsInserted(rowCount,rowCount);
                }
            }

        }

    }

}
