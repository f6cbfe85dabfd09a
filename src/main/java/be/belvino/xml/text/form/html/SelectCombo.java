/*
 * Single-choice select shown as a JComboBox. Options go into a DefaultComboBoxModel and the
 * selection is a single index, so only one selected option survives a load.
 */
package be.belvino.xml.text.form.html;

import be.belvino.awt.Utils;
import be.belvino.util.data.StringPair;
import be.belvino.xml.text.Form;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.BitSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.jdom.Element;

public final class SelectCombo extends Select {

    private final JComboBox cb=(JComboBox)container;
    private final DefaultComboBoxModel model;

    public SelectCombo(Form form,Element elem) {
        super(form,elem,new JComboBox(),new DefaultComboBoxModel());
        // The model must be installed before load, because load adds options through model.
        this.cb.setModel(model=(DefaultComboBoxModel)abstractModel);
        load(elem);
    }

// -------------------------------------------------------------------------

    protected void removeAllElements() {
        model.removeAllElements();
    }

    protected void addElement(StringPair option) {
        model.addElement(option);
    }

    /**
     * The result has at most one set bit: the combo's selected index, or none when nothing is
     * selected.
     */
    protected BitSet getSelectedIndices() {
        BitSet selected=new BitSet();
        int selectedIndex=cb.getSelectedIndex();
        if (selectedIndex>=0) selected.set(selectedIndex);
        return selected;
    }

    protected void setSelectedIndices(BitSet selected) {
        // BitSet.length is the highest set bit plus one, so bits {1,3} give index 3 and an empty
        // set gives -1, which clears the selection.
        cb.setSelectedIndex(selected.length()-1); // last one is the selected one
    }

    public void edit() {
        Window w=Utils.getFirstFrameOrDialog(getEditor());
        if (w instanceof Frame)
            new Config((Frame)w,this);
        else if (w instanceof Dialog)
            new Config((Dialog)w,this);
    }

}
