/*
 * Renders an HTML textarea element as a scrollable Swing JTextArea, and lets the user edit its
 * attributes in a modal dialog. load copies the element's name, rows, cols, text and readonly flag
 * into the component. save rebuilds an equivalent element, writing rows and cols only when they
 * differ from 2 and 20. edit finds the owning frame or dialog and opens Config. Config snapshots
 * the element with save, writes every field change straight to the live component, and on Cancel
 * or window close restores the snapshot through load.
 */
package be.belvino.xml.text.form.html;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.JIntegerField;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.WindowConfig;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Element;

/**
 * Un composant java graphique pour produire le rendu d'une textarea web.
 *
 * <form>
 * <textarea name="realname" rows="rowvisible+1" cols="colvisible" readonly="readonly">
 * Texte
 * </textarea>
 * </form>
 *
 */
public final class TextArea extends Form.Item {
    
    /**
     * Le conteneur graphique pour le rendu.
     */
    private JTextArea textarea;
    
    /**
     * Le paramètre readonly.
     */
    private boolean readonly;
    
    /**
     * Constructeur.
     */
    public TextArea(Form form, Element e) {
        // Form.Item is an inner class of Form, so the superclass constructor is called with form
        // as its enclosing instance; the component handed up is a scroll pane wrapping a new
        // JTextArea.
        form.super(form, new JScrollPane(new JTextArea()));
        // The superclass holds the scroll pane in container, so the JTextArea itself is recovered
        // from the scroll pane's viewport.
        this.textarea = (JTextArea)((JScrollPane)container).getViewport().getView();
        load(e);
    }
    
    /**
     * Chargement d'un élément métier vers l'élément graphique.
     */
    protected void load(Element e) {
        textarea.setName(e.getAttributeValue("name"));
        // The component keeps one row more than the attribute says: rows="5" gives setRows(6), and
        // save subtracts the one again, so a load followed by a save reproduces 5.
        textarea.setRows(1+StringHelper.parseInt(e.getAttributeValue("rows"), 2));
        textarea.setColumns(StringHelper.parseInt(e.getAttributeValue("cols"), 20));
        textarea.setText(e.getText());
        // Only the presence of the attribute counts, whatever its value, as with HTML's boolean
        // attributes.
        readonly = (e.getAttribute("readonly") != null);
        touch(true);
    }
    
    /**
     * Reconstitution de l'élément métier depuis l'élément graphique.
     */
    protected Element save() {
        Element e = new Element("textarea");
        // A name that fails the identifier check is dropped rather than written.
        if (JDomHelper.isValidIdentifier(textarea.getName()))
            e.setAttribute("name", textarea.getName());
        // Rows is written only when the visible count minus one is not 2, and cols only when it is
        // not 20; these are the same numbers load passes to parseInt.
        if (textarea.getRows()-1 != 2)
            e.setAttribute("rows", String.valueOf(textarea.getRows()-1));
        if (textarea.getColumns() != 20)
            e.setAttribute("cols", String.valueOf(textarea.getColumns()));
        e.setText(textarea.getText());
        if (readonly)
            e.setAttribute("readonly", "readonly");
        return e;
    }
    
    /**
     * Ouvrir un éditeur.
     */
    public void edit() {
        // Config needs a Frame or Dialog owner; if the editor sits under neither, no dialog opens.
        Window w = Utils.getFirstFrameOrDialog(getEditor());
        if (w instanceof Frame)
            new Config((Frame)w);
        else if (w instanceof Dialog)
            new Config((Dialog)w);
    }

    /**
     * Le dialogue de configuration.
     */
    private final class Config extends JDialog implements ActionListener, DocumentListener, WindowListener, ChangeListener {
        
        /**
         * Element captured by save before any edit, and reloaded by cancel.
         */
        private Element backup;
        private JButton bOk, bCancel;
        private JTextField tfName;
        private JTextArea taValue;
        private JIntegerField iRows, iCols;
        private JCheckBox cbReadOnly;

        /**
         * Constructeur.
         */
        Config(Frame owner) {
            super(owner, "textarea", true);
            init();
        }

        /**
         * Constructeur.
         */
        Config(Dialog owner) {
            super(owner, "textarea", true);
            init();
        }
        
        /**
         * Initialisation du dialogue de configuration.
         */
        private void init() {
            // The snapshot is taken before the fields are built, because each later field event
            // writes into the component immediately.
            backup = save();
            // Closing from the title bar is routed to windowClosing, which cancels, instead of
            // hiding the dialog with the changes kept.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            
            JPanel p;
            getContentPane().add(p = new JPanel(new TableLayout(2)), "Center");
            p.add(new JLabel(I18n.AToms.tr("Nom :"), JLabel.RIGHT));
            p.add(tfName = new JTextField(textarea.getName()));
            tfName.getDocument().addDocumentListener(this);
            p.add(new JLabel(I18n.AToms.tr("Texte :"), JLabel.RIGHT));
            p.add(new JScrollPane(taValue = new JTextArea(textarea.getText(), 4, 32)));
            taValue.getDocument().addDocumentListener(this);
            p.add(new JLabel(I18n.AToms.tr("Lignes visibles :"), JLabel.RIGHT));
            // Shows rows minus one, the same number save writes as the attribute.
            p.add(iRows = new JIntegerField(0, 64, textarea.getRows()-1));
            iRows.getDocument().addDocumentListener(this);
            p.add(new JLabel(I18n.AToms.tr("Colonnes visibles :"), JLabel.RIGHT));
            p.add(iCols = new JIntegerField(0, 256, textarea.getColumns()));
            iCols.getDocument().addDocumentListener(this);
            p.add(new JLabel(I18n.AToms.tr("Lecture seule :"), JLabel.RIGHT));
            p.add(cbReadOnly = new JCheckBox());
            cbReadOnly.setSelected(readonly);
            cbReadOnly.addChangeListener(this);

            getContentPane().add(p = new JPanel(new FlowLayout()), "South");
            p.add(bOk = ToolkitHelper.createButton("OK"));
            bOk.addActionListener(this);
            p.add(bCancel = ToolkitHelper.createButton("CANCEL"));
            bCancel.addActionListener(this);
            
            // Runs once only after bOk exists, because it sets bOk's enabled state; an earlier
            // call would reach a null button.
            changed();
            pack();
            WindowConfig.move(this);
            addWindowListener(this);
            // The dialog is modal, so setVisible blocks here until dispose, and edit returns only
            // after the dialog has closed.
            setVisible(true);
        }
        
        /**
         * Evenements déclenchés.
         */
        public void actionPerformed(ActionEvent e) {
            // OK only disposes, because the edits are already in the component.
            if (e.getSource() == bOk)
                dispose();
            else if (e.getSource() == bCancel)
                cancel();
        }
        
        /**
         * Annuation des modifications.
         */
        private void cancel() {
            // Restores name, rows, columns, text and readonly from the snapshot, undoing
            // everything changed() wrote.
            load(backup);
            dispose();
        }
        
        /**
         * Action des modifications.
         */
        private void changed() {
            // Pushes every dialog field into the live component on each event. The name is
            // trimmed, so "  " counts as empty and leaves OK enabled; OK is disabled only while a
            // non-empty name fails the identifier check.
            String s = tfName.getText().trim();
            textarea.setName(s);
            readonly = cbReadOnly.isSelected();
            bOk.setEnabled(s.length() <= 0 || JDomHelper.isValidIdentifier(s));
            // Adds back the one row that the dialog field takes off.
            textarea.setRows(iRows.get(false) + 1);
            textarea.setColumns(iCols.get(false));
            textarea.setText(taValue.getText());
            textarea.repaint();
            touch(true);
        }
        
        /**
         * Each text field and the checkbox report here, so the component follows every keystroke.
         */
        public void insertUpdate(DocumentEvent e) {
            changed();
        }
        public void removeUpdate(DocumentEvent e) {
            changed();
        }
        public void changedUpdate(DocumentEvent e) {
            changed();
        }
        public void stateChanged(ChangeEvent e) {
            changed();
        }
        
        public void windowOpened(WindowEvent e) {
        }
        /**
         * A title-bar close behaves exactly like Cancel.
         */
        public void windowClosing(WindowEvent e) {
            cancel();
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
    }
}
