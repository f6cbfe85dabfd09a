/*
 * Represents a reset or submit push button in an editable HTML form. load copies an element's name
 * and value attributes into a JButton, and save writes them back as an input element carrying the
 * fixed type. edit opens a modal dialog that writes every keystroke straight into the button. The
 * dialog snapshots the item with save before any change and restores it with load on cancel, so
 * these two methods must round-trip each other.
 */
package be.belvino.xml.text.form.html;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.WindowConfig;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Element;

abstract class ResetOrSubmit extends Form.Item {

    /**
     * Initialised only after the Item constructor has returned, so the cast sees the JButton
     * handed to super below.
     */
    private JButton button=(JButton)container;
    private final String type;

    /**
     * load is called last because it needs button, which is only set once the field initialisers
     * have run after super.
     */
    public ResetOrSubmit(Form form,Element elem,String type) {
        form.super(form,new JButton());
        this.type=type;
        load(elem);
    }

// -------------------------------------------------------------------------

    protected void load(Element elem) {
        button.setName(elem.getAttributeValue("name"));
        button.setText(elem.getAttributeValue("value"));
        touch(true);
    }

    protected Element save() {
        Element elem=new Element("input")
                .setAttribute("type",type);
        // A name is written only when it passes isValidIdentifier, so a name the dialog accepted
        // but that fails this test is dropped on save.
        if (JDomHelper.isValidIdentifier(button.getName()))
            elem.setAttribute("name",button.getName());
        if (button.getText()!=null)
            elem.setAttribute("value",button.getText());
        return elem;
    }

    public void edit() {
        // When the editor has neither a Frame nor a Dialog ancestor, nothing opens. The dialog is
        // modal and init ends with setVisible(true), so the Config constructor blocks until the
        // dialog is disposed.
        Window w=Utils.getFirstFrameOrDialog(getEditor());
        if (w instanceof Frame)
            new Config((Frame)w);
        else if (w instanceof Dialog)
            new Config((Dialog)w);
    }

    private final class Config extends JDialog implements ActionListener,DocumentListener,WindowListener {

        private Element backup;
        private JButton bOk,bCancel;
        private JTextField tfName,tfValue;

        Config(Frame parent) {
            super(parent,ResetOrSubmit.this.type,true);
            init();
        }

        Config(Dialog parent) {
            super(parent,ResetOrSubmit.this.type,true);
            init();
        }

        private void init() {
            // Snapshot taken before any field is wired, so cancel can restore exactly the state
            // the dialog opened with.
            backup=save();
            // Closing with [x] is routed through windowClosing to cancel instead of just hiding
            // the dialog.
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            JPanel fields;
            getContentPane().add(fields=new JPanel(new TableLayout(2)),BorderLayout.CENTER);
            fields.add(new JLabel(I18n.AToms.tr("Nom :"),JLabel.RIGHT));
            fields.add(tfName=new JTextField(button.getName()));
            tfName.getDocument().addDocumentListener(this);
            fields.add(new JLabel(I18n.AToms.tr("Texte :"),JLabel.RIGHT));
            fields.add(tfValue=new JTextField(button.getText()));
            tfValue.getDocument().addDocumentListener(this);
            JPanel buttons;
            getContentPane().add(buttons=new JPanel(new FlowLayout()),BorderLayout.SOUTH);
            buttons.add(bOk=ToolkitHelper.createButton("OK"));
            bOk.addActionListener(this);
            bOk.setEnabled(false);
            buttons.add(bCancel=ToolkitHelper.createButton("CANCEL"));
            bCancel.addActionListener(this);
            // Runs once with the initial field texts so OK's enabled state reflects the current
            // name instead of staying disabled.
            changed();
            pack();
            WindowConfig.move(this);
            addWindowListener(this);
            setVisible(true);
        }

        public void actionPerformed(ActionEvent ev) {
            // OK only disposes, because changed has already written every edit into the button.
            if (ev.getSource()==bOk) dispose();
            else if (ev.getSource()==bCancel) cancel();
        }

        /**
         * called by the window when the user clicks [x]
         */
        private void cancel() {
            load(backup);
            dispose();
        }

        private void changed() {
            String name=tfName.getText().trim();
            button.setName(name);
            // OK stays enabled for an empty name or a valid identifier. Any other name is still
            // pushed into the button but blocks OK, leaving Cancel or [x], which both restore the
            // backup.
            bOk.setEnabled(name.length()<=0||JDomHelper.isValidIdentifier(name));
            button.setText(tfValue.getText());
            touch(true);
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

    }

}
