/*
 * Shared base for toggle-button form items. load maps an input element's name, value and checked
 * attributes onto the button and field, and save builds a new input element from them. edit opens
 * a modal Config dialog. Config edits the live item field by field and reloads a snapshot taken at
 * opening if the user cancels or closes the window. The subclass supplies the concrete button and
 * the type string.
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
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Element;

abstract class CheckBoxOrRadio extends Form.Item
{
    private JToggleButton button;
    private String value;
    /**
     * Written as the type attribute of every saved element, and also used as the Config dialog
     * title.
     */
    private final String type;
    
    
    protected CheckBoxOrRadio(Form textArea, Element element, JToggleButton button, String type)
    {
        // Form.Item is an inner class of Form, so its constructor has to be qualified with the
        // owning Form instance.
        textArea.super(textArea, button);
        
        this.button = button;
        this.type = type;
        
        load(element);
        // Not opaque, so the form behind the button shows through.
        button.setOpaque(false);
    }
    
    
    /**
     * Uses the inherited height field minus the bottom inset of the button's border.
     */
    protected int getAscent() 
    {
        Insets i = button.getBorder().getBorderInsets(button);
        return height - i.bottom;
    }
    
    
    protected void load(Element element)
    {
        button.setName(element.getAttributeValue("name"));
        value = element.getAttributeValue("value");
        // Only the exact attribute value "checked" selects the button. An absent attribute or any
        // other value leaves it unselected.
        button.setSelected("checked".equals(element.getAttributeValue("checked")));
        touch(true);
    }
    
    
    protected Element save()
    {
        Element e = new Element("input").setAttribute("type", type);
        // An empty or invalid name is left out of the saved element instead of being written.
        if (JDomHelper.isValidIdentifier(button.getName()))
            e.setAttribute("name", button.getName());
        if (value != null)
            e.setAttribute("value", value);
        if (button.isSelected())
            e.setAttribute("checked", "checked");
        return e;
    }
    
    
    /* Options d'affichage ******************************************/
    
    private final class Config extends JDialog implements ActionListener, DocumentListener, ItemListener, WindowListener
    {
        /**
         * Snapshot of the item taken before any edit; cancel reloads it to undo every live change.
         */
        private Element backup;
        private JButton bOk, bCancel;
        private JTextField tfName, tfValue;
        private JCheckBox cb;
        /**
         * Re-entry guard for changed(), which several listeners call.
         */
        private volatile boolean locked;
        
        
        Config(Frame parent)
        {
            super(parent, type, true);
            init();
        }
        
        
        Config(Dialog parent)
        {
            super(parent, type, true);
            init();
        }
        
        
        private void init()
        {
            backup = save();
            // The window's close box is routed through windowClosing to cancel, so closing the
            // window discards the edits.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            
            JPanel p = new JPanel(new TableLayout(2));
            getContentPane().add(p, BorderLayout.CENTER);
            
            p.add(new JLabel(I18n.AToms.tr("Nom :"), SwingConstants.RIGHT));
            p.add(tfName = new JTextField(button.getName()));
            tfName.getDocument().addDocumentListener(this);
            
            p.add(new JLabel(I18n.AToms.tr("Valeur :"), SwingConstants.RIGHT));
            p.add(tfValue = new JTextField(value));
            tfValue.getDocument().addDocumentListener(this);
            
            p.add(new JLabel(I18n.AToms.tr("Etat :"), SwingConstants.RIGHT));
            p.add(cb = new JCheckBox(I18n.AToms.tr("S\u00e9lectionn\u00e9"), button.isSelected()));
            cb.addItemListener(this);
            
            p = new JPanel(new FlowLayout());
            getContentPane().add(p, BorderLayout.SOUTH);
            
            p.add(bOk = ToolkitHelper.createButton("OK"));
            bOk.addActionListener(this);
            // Starts disabled; the changed() call below sets its real state from the name field.
            bOk.setEnabled(false);
            
            p.add(bCancel = ToolkitHelper.createButton("CANCEL"));
            bCancel.addActionListener(this);
            
            // Runs once so that the button and the OK state match the fields before the dialog is
            // shown.
            changed();
            pack();
            WindowConfig.move(this);
            addWindowListener(this);
            // A modal JDialog blocks here until it is disposed, so edit returns only after OK,
            // Cancel or close.
            setVisible(true);
        }
        
        
        public void actionPerformed(ActionEvent a)
        {
            if (a.getSource() == bOk)
            {
                // The edits are already applied to the item as they are typed, so OK only closes
                // the dialog.
                dispose();
            }
            else if (a.getSource() == bCancel)
            {
                cancel();
            }
        }
        
        
        /**
         * Reloading the backup restores the name, value and selection that the item had before the
         * dialog opened.
         */
        private void cancel()
        {
            load(backup);
            dispose();
        }
        
        
        private void changed()
        {
            // Calls that arrive while an update is running are ignored.
            if (locked) return;
            locked = true;
            
            try
            {
                button.setSelected(cb.isSelected());
                
                String s = tfName.getText().trim();
                button.setName(s);
                // An invalid name is still set on the button, but OK stays disabled. An empty name
                // is allowed and is then omitted by save.
                bOk.setEnabled(s.length() <= 0 || JDomHelper.isValidIdentifier(s));
                
                // The value is kept exactly as typed, unlike the name, which is trimmed.
                value = tfValue.getText();
                
                touch(true);
            }
            finally
            {
                locked = false;
            }
        }
        
        
        /* DocumentListener *****************************************/
        
        public void insertUpdate(DocumentEvent e) {changed();}
        public void removeUpdate(DocumentEvent e) {changed();}
        public void changedUpdate(DocumentEvent e) {changed();}
        
        
        /* WindowListener *******************************************/
        
        public void windowOpened(WindowEvent e)                 {}
        public void windowClosing(WindowEvent e)                {cancel();}
        public void windowClosed(WindowEvent e)                 {}
        public void windowIconified(WindowEvent e)              {}
        public void windowDeiconified(WindowEvent e)            {}
        public void windowActivated(WindowEvent e)              {}
        public void windowDeactivated(WindowEvent e)            {}
        
        
        /* ItemListener *********************************************/
        
        public void itemStateChanged(ItemEvent e)               {changed();}
    }
  
  
    /* Edit & Config ************************************************/

    public void edit()
    {
        // If the editor has no enclosing Frame or Dialog, no dialog is opened.
        Window w = Utils.getFirstFrameOrDialog(getEditor());
        if (w instanceof Frame)
            new Config((Frame)w);
        else if (w instanceof Dialog)
            new Config((Dialog)w);
    }
}
