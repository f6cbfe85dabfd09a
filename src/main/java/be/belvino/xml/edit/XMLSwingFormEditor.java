/*
 * Shows a form document in a modal dialog for filling in data, and returns the resulting document,
 * or null when the user does not save. edit picks the constructor that matches the owner type.
 * Both constructors call init, which builds the toolbar, editor and buttons, configures the editor
 * from a copy of the form, then shows the dialog. Because the dialog is modal, setVisible blocks
 * inside the constructor until actionPerformed disposes it, so edit reads cancelled and the
 * editor's document only after the user is done.
 */
package be.belvino.xml.edit;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.users.RightConstants;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.text.SwingEditor;
import be.belvino.xml.text.Toolbar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.transform.TransformerFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.transform.JDOMSource;

public class XMLSwingFormEditor
    extends JDialog
    implements ActionListener
{
    private Toolbar toolbar;
    private SwingEditor editor;

    private JButton bSave, bCancel;
    /**
     * Stays true unless Save succeeds, so closing the window any other way returns null like
     * Cancel.
     */
    private boolean cancelled = true;

    private XMLSwingFormEditor(
        Params params,
        JDialog parent,
        Document form,
        Document data
    ) throws Exception
    {
        super(parent, "", true);
        init(params, form, data);
    }

    private XMLSwingFormEditor(
        Params params,
        JFrame parent,
        Document form,
        Document data
    ) throws Exception
    {
        super(parent, "", true);
        init(params, form, data);
    }

    private void init(Params params, Document form, Document data) throws Exception
    {
        toolbar = new Toolbar(params);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolbar, BorderLayout.NORTH);
        getContentPane().add(editor = new SwingEditor(toolbar, false), BorderLayout.CENTER);
        JPanel panelBottom;
        getContentPane().add(panelBottom = new JPanel(new FlowLayout()), BorderLayout.SOUTH);
        panelBottom.add(bSave = ToolkitHelper.createButton("SAVE"));
        bSave.addActionListener(this);
        panelBottom.add(bCancel = ToolkitHelper.createButton("CANCEL"));
        bCancel.addActionListener(this);

        // Working on a clone keeps the caller's form intact when the transform elements are
        // detached.
        Document frm = (Document)form.clone();
        // An optional transform_at_load child must hold an XSLT stylesheet element. It is compiled
        // into a Transformer for the editor and removed, so the editor never sees it as form
        // content. Without a stylesheet child, the detach call on null throws.
        Element elt = frm.getRootElement().getChild("transform_at_load");
        if (elt!=null)
        {
            elt.detach();
            editor.setTransformAtLoad(TransformerFactory.newInstance().newTransformer(
                new JDOMSource(new Document((Element)elt.getChild("stylesheet", JDomHelper.XSLT_NAMESPACE).detach()))));
        }
        // The transform applied at save is handled the same way.
        elt = frm.getRootElement().getChild("transform_at_save");
        if (elt!=null)
        {
            elt.detach();
            editor.setTransformAtSave(TransformerFactory.newInstance().newTransformer(
                new JDOMSource(new Document((Element)elt.getChild("stylesheet", JDomHelper.XSLT_NAMESPACE).detach()))));
        }
        editor.load(frm);
        editor.setDocument(data);
        editor.setEditable(false);
        editor.setRights(RightConstants.MANAGE, 0);
        editor.getContent(true, false);

        Utils.pack(this, false, false);
        setVisible(true);
    }

    public void actionPerformed(ActionEvent ae)
    {
        if (ae.getSource()==bSave)
        {
            // An incomplete form keeps the dialog open with an error; only a valid form clears
            // cancelled.
            if (editor.areAllFieldsOk())
            {
                cancelled = false;
                dispose();
            }
            else {
                JOptionPane.showMessageDialog(this, I18n.AToms.tr("Formulaire incomplet ou incorrect."), I18n.AToms.tr("Incorrect"), JOptionPane.ERROR_MESSAGE);
            }
        }
        else if (ae.getSource()==bCancel)
        {
            cancelled = true;
            dispose();
        }
    }

    public static Document edit(Params params, Window parent, Document form, Document data)
        throws Exception
    {
        XMLSwingFormEditor dlg;
        if (parent instanceof JDialog) {
            dlg = new XMLSwingFormEditor(params, (JDialog)parent, form, data);
        }
        else if (parent instanceof JFrame) {
            dlg = new XMLSwingFormEditor(params, (JFrame)parent, form, data);
        }
        else {
            // A null owner also ends here, since it matches neither type.
            throw new IllegalArgumentException("owner must be a JFrame or JDialog");
        }

        // This runs only after the modal dialog has closed.
        return dlg.cancelled?null:dlg.editor.getDocument();
    }
}
