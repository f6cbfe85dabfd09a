/*
 * Select shown as a scrolling JList, which adds the visible row count (size attribute) and the
 * multiple flag to what Select loads and saves. Its dialog extends Select.Config with a row-count
 * field and a multiple check box, and both are applied to the item before the base dialog rebuilds
 * the options.
 */
package be.belvino.xml.text.form.html;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.StringHelper;
import be.belvino.util.data.StringPair;
import be.belvino.util.swing.JIntegerField;
import be.belvino.xml.text.Form;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.BitSet;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jdom.Element;

public final class SelectList extends Select {

    /**
     * The container is the JScrollPane built in the constructor, and the JList is its viewport
     * view.
     */
    private final JList list=(JList)((JScrollPane)container).getViewport().getView();
    private final DefaultListModel model;
    private boolean multiple;

    public SelectList(Form form,Element elem) {
        super(form,elem,new JScrollPane(new JList(),JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),new DefaultListModel());
        this.list.setModel(model=(DefaultListModel)abstractModel);
        load(elem);
    }

// -------------------------------------------------------------------------

    protected void load(Element elem) {
        // When the size attribute is missing, 20 is passed to parseInt as the fallback.
        list.setVisibleRowCount(StringHelper.parseInt(elem.getAttributeValue("size"),20));
        // Read before super.load, because super.load ends in setSelectedIndices, which picks the
        // selection mode from multiple.
        this.multiple=elem.getAttributeValue("multiple")!=null;
        super.load(elem);
    }

    protected Element save() {
        Element elem=super.save();
        // size is always written, even when it was absent on load.
        elem.setAttribute("size",String.valueOf(list.getVisibleRowCount()));
        if (multiple) elem.setAttribute("multiple","multiple");
        return elem;
    }

    protected BitSet getSelectedIndices() {
        BitSet selected=new BitSet();
        int[] indices=list.getSelectedIndices();
        for (int i=0; i<indices.length; i++)
            selected.set(indices[i]);
        return selected;
    }

    protected void removeAllElements() {
        model.removeAllElements();
    }

    protected void addElement(StringPair option) {
        model.addElement(option);
    }

    protected void setSelectedIndices(BitSet selected) {
        // The mode is reset on every call, so a change to multiple made in the dialog takes effect
        // on the next rebuild.
        list.getSelectionModel().setSelectionMode(multiple?ListSelectionModel.MULTIPLE_INTERVAL_SELECTION:ListSelectionModel.SINGLE_SELECTION);
        int[] indices=new int[selected.cardinality()];
        int i=0;
        // Copies the set bits in ascending order into an array sized by cardinality; e.g. {0,2}
        // becomes [0, 2].
        for (int j=selected.nextSetBit(0); j>=0; j=selected.nextSetBit(j+1))
            indices[i++]=j;
        list.setSelectedIndices(indices);
    }

    public void edit() {
        Window w=Utils.getFirstFrameOrDialog(getEditor());
        if (w instanceof Frame)
            new Config((Frame)w,this);
        else if (w instanceof Dialog)
            new Config((Dialog)w,this);
    }

    private final static class Config extends Select.Config implements ItemListener {

        private JIntegerField iRows;
        private JCheckBox cb;

        Config(Frame parent,SelectList form) {
            super(parent,form);
        }

        Config(Dialog parent,SelectList form) {
            super(parent,form);
        }

        /**
         * Runs from Select.Config.init before the options table model is built.
         */
        protected void fill(JPanel fields) {
            fields.add(new JLabel(I18n.AToms.tr("Lignes visibles :"),JLabel.RIGHT));
            fields.add(iRows=new JIntegerField(0,64));
            fields.add(new JLabel(I18n.AToms.tr("Sélection :"),JLabel.RIGHT));
            fields.add(cb=new JCheckBox(I18n.AToms.tr("multiple")));
            // copy initial value
            iRows.set(((SelectList)form).list.getVisibleRowCount());
            // Both initial values are copied before any listener is attached. A listener fired
            // here would run changed, whose tableChanged would read a table model that does not
            // exist yet.
            cb.setSelected(((SelectList)form).multiple);
            // listen...
            iRows.getDocument().addDocumentListener(this);
            cb.addItemListener(this);
        }

        /**
         * Pushes both settings into the item first, so the tableChanged inside super.changed
         * applies the new selection mode.
         */
        protected void changed() {
            ((SelectList)form).list.setVisibleRowCount(iRows.get(false));
            ((SelectList)form).multiple=cb.isSelected();
            super.changed();
        }

    // =========================================================================
    // ITEM LISTENER
    // =========================================================================

        public void itemStateChanged(ItemEvent ev) { changed(); }

    }

}
