/*
 * Edits one stored document as an HTML form in a window, together with its name. edit works out
 * whether writing is allowed, fetches the document, cleans it, gives a clone to an HtmlEditor and
 * shows the window. shouldSave decides whether there is anything to save, save sends it with the
 * name, and close asks the user before discarding changes. The unmodified currentDocument,
 * currentName and lv are the baseline that shouldSave compares against, and save resets them after
 * a successful update.
 */
package be.belvino.xml.text.form.html;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.users.RightConstants;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.Toolbar;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;

public class FormEditor extends XmlEditor implements ActionListener, WindowListener
{
    private boolean editable;
    private JButton bSave, bClose;
    private Document currentDocument;
    private int lv;
    
    private JTextField tfName;
    private HtmlEditor editor; 
    private String currentName;
    
    
    public FormEditor(Window parent)
    {
        super(parent);
    }
    
    
    protected boolean edit(Params p, String name, int idd, int idv, String[] args, boolean readOnly, boolean modal) throws Exception
    {
        // Writing needs both a caller that did not ask for read-only and write rights on the
        // document.
        editable = !readOnly && p.clientXML.hasRightOnDocument(idd, RightConstants.WRITE);
        setTitle(I18n.AToms.tr("Editer")+" ("+idd+")");
        // For editable sessions, the finally block below calls unlock on the same document.
        currentDocument = p.clientXML.getDocument(idd, idv, editable);
        
        try
        {
            // lv is later compared with idv. Opening version 3 when the last version is 5
            // therefore counts as a change even without any edit.
            if (idv == -1) this.lv = -1;
            else this.lv = p.clientXML.getLastVersionID(idd);
            
            // Cleaned before cloning, so the editor copy and the comparison baseline start from
            // the same cleaned tree.
            JDomHelper.clean(currentDocument.getRootElement());
            
            // Nom
            currentName = p.clientXML.getDocumentName(idd);
            
            // Toolbar
            Toolbar tb = new Toolbar(p);
            
            // Fenetre
            JPanel panel = new JPanel(new BorderLayout());
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(tb, BorderLayout.NORTH);
            getContentPane().add(panel, BorderLayout.CENTER);

            JPanel panel2, pName;
            panel.add(panel2 = new JPanel(new BorderLayout()), BorderLayout.NORTH);
            panel2.add(pName = new JPanel(new GridLayout(1,0)), BorderLayout.CENTER);
            
            JPanel pName2;
            pName.add(pName2 = new JPanel(new BorderLayout()));
            pName2.add(new JLabel(I18n.AToms.tr("Nom :")), BorderLayout.WEST);
            pName2.add(tfName = new JTextField(currentName), BorderLayout.CENTER);
            
            editor = new HtmlEditor(tb, true);
            // The editor gets a clone, so currentDocument stays the unedited baseline for
            // JDomHelper.equals.
            editor.load((Document)currentDocument.clone());
            editor.setEditable(editable);
            tfName.setEditable(editable);
            panel.add(new JScrollPane(editor), BorderLayout.CENTER);
            
            panel.add(panel2 = new JPanel(new FlowLayout()), BorderLayout.SOUTH);
            panel2.add(bSave = ToolkitHelper.createButton("SAVE"));
            bSave.addActionListener(this);
            bSave.setEnabled(editable);
            panel2.add(bClose = ToolkitHelper.createButton("CLOSE"));
            bClose.addActionListener(this);
            
            panel2.add(new JSeparator());
            // The close box goes through windowClosing to close(), so unsaved changes are asked
            // about first.
            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            addWindowListener(this);
            
            Utils.pack(this, false, false);
            setVisible(true);
            
            return isChanged();
        }
        finally
        {
            if (editable)
              p.clientXML.unlock(idd);
        }
    }
    
    
    /**
     * Returns the document to save, or null when the session is read-only or nothing differs. The
     * checks run in order: a changed trimmed name, then a version other than the last one, then a
     * content comparison with the baseline.
     */
    protected Document shouldSave()
    {
        if (!editable) return null;
        
        // The edited root is renamed htmlForm and cleaned both as an element and as a document, so
        // it compares on the same terms as the cleaned baseline.
        Element e = editor.save().setName("htmlForm");
        JDomHelper.clean(e);
        Document doc = new Document(e);
        JDomHelper.clean(doc);
        
        if (!currentName.equals(tfName.getText().trim())) return doc;
        
        if (lv != idv) return doc;
        
        if (JDomHelper.equals(currentDocument, doc)) return null;

        return doc;
    }
    
    
    /**
     * With a null document nothing is sent, but the saved message is still shown and true is
     * returned. A false result from the server or any exception returns false, and the exception
     * is reported.
     */
    protected boolean save(Document doc)
    {
        try
        {
            if (doc != null)
            {
                // A non-null message from check is shown as an error and stops the save before
                // anything is sent.
                String s = check();

                if (s != null)
                {
                    JOptionPane.showMessageDialog(this, s, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                String name = tfName.getText().trim();

                if (params.clientXML.updateDocument(idd, name, doc))
                {
                    setChanged(false);
                    currentName = name;
                    currentDocument = (Document)doc.clone();
                    // After a successful update, idv and lv are both -1 and the baseline is a
                    // clone of what was saved, so shouldSave reports no change until the next
                    // edit.
                    idv = lv = -1;
                }
                else return false;
            }
            
            JOptionPane.showMessageDialog(bSave, I18n.AToms.tr("Document sauvé"));
            return true;
        }
        catch (Exception x)
        {
            params.showErrorMessage(this, x);
            return false;
        }
    }
    

    private void close()
    {
        Document doc = shouldSave();
        
        if (doc != null)
        {
            int n = JOptionPane.showConfirmDialog(this, 
              I18n.AToms.tr("Le document a été modifié, souhaitez-vous le sauver ?"),
              I18n.AToms.tr("Sauver"),
              JOptionPane.YES_NO_CANCEL_OPTION);
          
            // Cancel or closing the prompt keeps the window open, and so does a failed save; No
            // closes without saving.
            if (n == JOptionPane.CANCEL_OPTION || n == JOptionPane.CLOSED_OPTION) return;
             
            if (n == JOptionPane.YES_OPTION && !save(doc)) return;
        }
        
        // Reached when there was nothing to save, when the user chose No, or after a successful
        // Yes.
        dispose();
    }
      

    protected String check()
    {
        if (!editable) return null;
        
        String s = null;
        
        return s;
    }
  
  
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            Object o = e.getSource();

            // The Save button passes through shouldSave, so saving an unchanged document only
            // shows the saved message.
            if (o == bSave)
                save(shouldSave());
            else if (o == bClose)
                close();
        }
        catch (Exception x)
        {
            params.showErrorMessage(this, x);
        }
    }
    
    
    public void windowOpened(WindowEvent e)                 {}
    public void windowClosing(WindowEvent e)                {close();}
    public void windowClosed(WindowEvent e)                 {}
    public void windowIconified(WindowEvent e)              {}
    public void windowDeiconified(WindowEvent e)            {}
    public void windowActivated(WindowEvent e)              {}
    public void windowDeactivated(WindowEvent e)            {}
}
