/*
 * Form item for a hidden input. It shows name=value in small italic HTML inside a black-bordered
 * label. load reads the name and value attributes into fields and the label, and save always
 * writes both back. edit opens a modal Config dialog. Config updates the fields and the label
 * while the user types and reloads a snapshot if the user cancels or closes the window.
 */
package be.belvino.xml.text.form.html;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.WindowConfig;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Element;

public final class Hidden extends Form.Item
{
    private JLabel label;
    private String name, value;
    
    
    public Hidden(Form textArea, Element element)
    {
        // Creates the label first, so the same instance can go to the superclass and into the
        // field.
        this(textArea, element, new JLabel());
    }


    private Hidden(Form textArea, Element element, JLabel label)
    {
        // Form.Item is an inner class, so the superclass constructor is qualified with the owning
        // Form.
        textArea.super(textArea, label);
        this.label = label;
        // getAscent reads this border's bottom inset, so the label must have a border.
        label.setBorder(new LineBorder(Color.black));
        load(element);
    }
    
    
    protected int getAscent() 
    {
        Insets i = label.getBorder().getBorderInsets(label);
        return height - i.bottom;
    }
    
    
    protected void load(Element e)
    {
        name = StringHelper.getStringNotNull(e.getAttributeValue("name"));
        value = StringHelper.getStringNotNull(e.getAttributeValue("value"));
        // Name and value are escaped so that the label renders them literally. For example, name
        // "a<b" and value "x&y" display as a<b=x&y, from the markup a&lt;b=x&amp;y.
        label.setText("<html><i><small>"+escape(name)+"="+escape(value)+"</small></i></html>");
        touch(true);
    }
    
    
    /**
     * Replaces only <, >, & and the double quote with entities and copies every other character,
     * single quote included.
     */
    private static String escape(String s)
    {
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '&') b.append("&amp;");
            else if (c == '"') b.append("&quot;");
            else b.append(c);
        }
        return b.toString();
    }
    
    
    protected Element save()
    {
        // Unlike the toggle items, name and value are written even when empty, with no identifier
        // check.
        Element e = new Element("input").setAttribute("type", "hidden");
        e.setAttribute("name", name);
        e.setAttribute("value", value);
        return e;
    }
    
    
    /* Options d'affichage ****************************************/
    
    private final class Config extends JDialog implements ActionListener, DocumentListener, ItemListener, WindowListener
    {
        /**
         * Snapshot taken before any edit; cancel reloads it to restore the name, value and label.
         */
        private Element backup;
        private JButton bOk, bCancel;
        private JTextField tfName, tfValue;
        /**
         * Re-entry guard for changed(), which every document listener calls.
         */
        private volatile boolean locked;
        
        
        Config(Frame parent)
        {
            super(parent, "hidden", true);
            init();
        }
        
        
        Config(Dialog parent)
        {
            super(parent, "hidden", true);
            init();
        }
        
        
        private void init()
        {
            backup = save();
            // The close box is handled by windowClosing, which cancels, so closing discards the
            // edits.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            
            JPanel p = new JPanel(new TableLayout(2));
            getContentPane().add(p, BorderLayout.CENTER);
            { 
                p.add(new JLabel(I18n.AToms.tr("Nom :"), SwingConstants.RIGHT));
                p.add(tfName = new JTextField(name));
                tfName.getDocument().addDocumentListener(this);

                p.add(new JLabel(I18n.AToms.tr("Valeur :"), SwingConstants.RIGHT));
                p.add(tfValue = new JTextField(value));
                tfValue.getDocument().addDocumentListener(this);
            }
            
            
            p = new JPanel(new FlowLayout());
            getContentPane().add(p, BorderLayout.SOUTH);
            { 
                p.add(bOk = ToolkitHelper.createButton("OK"));
                bOk.addActionListener(this);

                p.add(bCancel = ToolkitHelper.createButton("CANCEL"));
                bCancel.addActionListener(this);
            }
            
            
            // Runs once to sync the fields and the label with the text boxes before the dialog is
            // shown.
            changed();
            pack();
            WindowConfig.move(this);
            addWindowListener(this);
            // The modal dialog blocks here until it is disposed, so edit returns only after the
            // dialog closes.
            setVisible(true);
        }
        
        
        public void actionPerformed(ActionEvent a)
        {
            if (a.getSource() == bOk)
            {
                // The fields are already updated while typing, so OK only closes the dialog.
                dispose();
            }
            else if (a.getSource() == bCancel)
            {
                cancel();
            }
        }
        
        
        private void cancel()
        {
            load(backup);
            dispose();
        }
        
        
        /**
         * Copies both text fields into the item and rebuilds the label on every keystroke. There
         * is no validation, so OK stays enabled for any name.
         */
        private void changed()
        {
            if (locked) return;
            locked = true;
            
            try
            {
                // The name is trimmed; the value is kept exactly as typed.
                name = tfName.getText().trim();
                
                value = tfValue.getText();
                
                // This must build the same markup as load, or the label would change its look
                // after the first edit.
                label.setText("<html><i><small>"+escape(name)+"="+escape(value)+"</small></i></html>");
                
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
        /**
         * Closing the window counts as Cancel.
         */
        public void windowClosing(WindowEvent e)                {cancel();}
        public void windowClosed(WindowEvent e)                 {}
        public void windowIconified(WindowEvent e)              {}
        public void windowDeiconified(WindowEvent e)            {}
        public void windowActivated(WindowEvent e)              {}
        public void windowDeactivated(WindowEvent e)            {}
        
        
        /* ItemListener *********************************************/
        
        public void itemStateChanged(ItemEvent e)               {changed();}
    }
  
  
    /* Edit, Config *************************************************/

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
