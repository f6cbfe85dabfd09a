/*
 * Renders an HTML input of type text or password as a Swing JTextField whose document enforces the
 * element's maxlength. Subclasses pass in the field and the type string. The constructor installs
 * MaxLengthDocument before load, so the loaded value already meets the limit. load and save
 * convert between the component and the element's name, size, maxlength, readonly and value
 * attributes. edit opens a modal Config dialog that writes each change straight to the component
 * and restores a saved snapshot on Cancel or window close.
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
import java.awt.FontMetrics;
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
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.jdom.Element;

/**
 * Abstract class managing input type="text" and input type="password" with
 * a swing JTextField.
 *
 */
abstract class TextOrPassword extends Form.Item {
    
    /**
     * The same component passed to the superclass; its document is replaced by MaxLengthDocument.
     */
    private JTextField textfield;
    
    /**
     * Maximum character count, read by MaxLengthDocument, changed() and save; 0 disables the limit
     * throughout this class.
     */
    private int maxlength;
    
    /**
     * Comes from the presence of the readonly attribute or from the dialog checkbox, and is
     * written back by save.
     */
    private boolean readonly;
    
    /**
     * Written as the input element's type attribute and used as the dialog title.
     */
    private final String type;
    
    protected TextOrPassword(Form form, Element e, JTextField jtf, String type) {
        form.super(form, jtf);
        textfield = jtf;
        this.type = type;
        // Must come before load, because replacing the document afterwards would discard the text
        // load puts in.
        textfield.setDocument(new MaxLengthDocument());
        load(e);
    }
    
    /**
     * Hauteur constante qu'occupent ces zones.
     */
    protected int getAscent() {
        // Sums the border's top inset, the font leading and the ascent. A top inset of 2, a
        // leading of 1 and an ascent of 12 give 15 pixels from the field's top edge to the text
        // baseline.
        FontMetrics fm = textfield.getFontMetrics(textfield.getFont());
        return textfield.getBorder().getBorderInsets(textfield).top +
                fm.getLeading() +
                fm.getAscent();
    }
    
    /**
     * Chargement d'un élément métier vers l'élément graphique.
     */
    protected void load(Element e) {
        textfield.setName(e.getAttributeValue("name"));
        // The default of 20 matches the value save leaves out.
        textfield.setColumns(StringHelper.parseInt(e.getAttributeValue("size"), 20));
        maxlength = StringHelper.parseInt(e.getAttributeValue("maxlength"), 0);
        // The document rejects an over-long insert as a whole, so the value is truncated first.
        String value = e.getAttributeValue("value");
        // With maxlength 5, the value "abcdefgh" keeps "abcde"; a null value or a maxlength of 0
        // skips the cut.
        if (value != null && maxlength > 0 && value.length() > maxlength)
            value = value.substring(0, maxlength);
        textfield.setText(value);
        readonly = (e.getAttribute("readonly") != null);
        touch(true);
    }
    
    /**
     * Reconstitution de l'élément métier depuis l'élément graphique.
     */
    protected Element save() {
        // The type given by the subclass becomes the type attribute.
        Element result = new Element("input").setAttribute("type", type);
        if (JDomHelper.isValidIdentifier(textfield.getName()))
            result.setAttribute("name", textfield.getName());
        if (textfield.getColumns() != 20)
            result.setAttribute("size", String.valueOf(textfield.getColumns()));
        if (maxlength > 0)
            result.setAttribute("maxlength", String.valueOf(maxlength));
        if (readonly)
            result.setAttribute("readonly", "readonly");
        // Unlike the optional attributes above, the value is always written, even when it is
        // empty.
        result.setAttribute("value", textfield.getText());
        return result;
    }
    
    /**
     * Ouvrir un éditeur sur le dialogue de paramétrage.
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
    private final class Config extends JDialog implements ActionListener, DocumentListener,
            WindowListener, ChangeListener {
        
        /**
         * Element captured by save before any edit, and reloaded by cancel.
         */
        private Element backup;
        private JButton bOk, bCancel;
        private JTextField tfName, tfValue;
        private JIntegerField iSize, iMaxLength;
        private JCheckBox cbReadOnly;
        
        /**
         * Constructeur.
         */
        Config(Frame owner) {
            super(owner, type, true);
            init();
        }
        
        /**
         * Constructeur.
         */
        Config(Dialog owner) {
            super(owner, type, true);
            init();
        }
        
        /**
         * Initialisation du dialogue de configuration.
         */
        private void init() {
            // The snapshot is taken first, because every later field event writes into the
            // component immediately.
            backup = save();
            // Closing from the title bar goes through windowClosing, and so through cancel.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            
            JPanel p;
            getContentPane().add(p = new JPanel(new TableLayout(2)), "Center");
            p.add(new JLabel(I18n.AToms.tr("Nom :"), JLabel.RIGHT));
            p.add(tfName = new JTextField(textfield.getName()));
            tfName.getDocument().addDocumentListener(this);
            p.add(new JLabel(I18n.AToms.tr("Texte :"), JLabel.RIGHT));
            p.add(tfValue = new JTextField(textfield.getText()));
            tfValue.getDocument().addDocumentListener(this);
            p.add(new JLabel(I18n.AToms.tr("Taille :"), JLabel.RIGHT));
            p.add(iSize = new JIntegerField(1, 512, textfield.getColumns()));
            iSize.getDocument().addDocumentListener(this);
            p.add(new JLabel(I18n.AToms.tr("Taille maximale :"), JLabel.RIGHT));
            p.add(iMaxLength = new JIntegerField(0, 1024, maxlength));
            iMaxLength.getDocument().addDocumentListener(this);
            p.add(new JLabel(I18n.AToms.tr("Lecture seule :"), JLabel.RIGHT));
            p.add(cbReadOnly = new JCheckBox());
            cbReadOnly.setSelected(readonly);
            cbReadOnly.addChangeListener(this);
            
            getContentPane().add(p = new JPanel(new FlowLayout()), "South");
            p.add(bOk = ToolkitHelper.createButton("OK"));
            bOk.addActionListener(this);
            p.add(bCancel = ToolkitHelper.createButton("CANCEL"));
            bCancel.addActionListener(this);
            
            // Must follow bOk's creation, because changed() sets bOk's enabled state.
            changed();
            pack();
            WindowConfig.move(this);
            addWindowListener(this);
            // The dialog is modal, so this call blocks until dispose, and edit returns only after
            // the dialog has closed.
            setVisible(true);
        }
        
        /**
         * Evenements déclenchés.
         */
        public void actionPerformed(ActionEvent e) {
            // OK only disposes, because every edit has already been applied by changed().
            if (e.getSource() == bOk)
                dispose();
            else if (e.getSource() == bCancel)
                cancel();
        }
        
        /**
         * Annuation des modifications.
         */
        private void cancel() {
            // Reapplies the snapshot through load, including its maxlength truncation.
            load(backup);
            dispose();
        }
        
        /**
         * Action des modifications.
         */
        private void changed() {
            // Pushes all the dialog fields into the live field on each event; a non-empty name
            // that fails the identifier check disables OK.
            String s = tfName.getText().trim();
            textfield.setName(s);
            bOk.setEnabled(s.length() <= 0 || JDomHelper.isValidIdentifier(s));
            // maxlength is updated before the text is set, so lowering it re-cuts the current
            // text: lowering it from 10 to 3 turns "password1" into "pas".
            maxlength = iMaxLength.get(false);
            readonly = cbReadOnly.isSelected();
            textfield.setColumns(iSize.get(false));
            s = tfValue.getText();
            // tfValue itself has no limit, so the text is cut here. Otherwise setText would hand
            // the whole string to MaxLengthDocument, which would refuse it and leave the field
            // empty.
            if (maxlength > 0 && s.length() > maxlength)
                s = s.substring(0, maxlength);
            textfield.setText(s);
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
        public void windowClosing(WindowEvent e) {
            // A title-bar close behaves exactly like Cancel.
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
    
    /**
     * Document with a maxlength limit.
     */
    private class MaxLengthDocument extends PlainDocument {
        
        public void insertString(int offset, String str, AttributeSet attr)
                throws BadLocationException
        {
            // Rejects the whole insert instead of cutting it. With maxlength 5 and "abc" present,
            // inserting "def" adds nothing, while inserting "de" succeeds; a null string is
            // ignored.
            if (str == null || ((maxlength > 0) && (str.length() + getLength() > maxlength)))
                return;
            super.insertString(offset, str, attr);
        }
        
    }
}
