/*
 * Shows a modal dialog to rename an XML document on the remote client and to set its URL "simple
 * name", either derived automatically or entered by hand. When the translator is available, it can
 * also edit per-language translations of both names. Each constructor stores the arguments, passes
 * the dialog to params.clientXML.multipleSend and then calls setVisible(true), which blocks until
 * dispose. runClient checks rights and builds the components. Listeners keep the simple name in
 * step with the name field, and OK writes the metas, the name and the translations before setting
 * changed, which the static edit methods return.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.TitledComponentPanel;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DialogRenameDocument extends JDialog implements ActionListener,ItemListener,FocusListener,DocumentListener,RunnableClient {
    //----------------------------------------
    public static boolean edit(ModuleXML module,int idd,String name) throws Exception {
        if(module.main.owner instanceof Dialog)
            return DialogRenameDocument.edit((Dialog)module.main.owner,module.params,idd,name);
        else if(module.main.owner instanceof Frame)
            return (new DialogRenameDocument((Frame)module.main.owner,module.params,idd,name)).changed;
        else return false;
    }
    
    //----------------------------------------
    public static boolean edit(Dialog owner,Params params,int idd,String name) throws Exception {
        return (new DialogRenameDocument(owner,params,idd,name)).changed;
    }
    //----------------------------------------
    private final Params params;
    private final int idd;
    private final String name;
    /**
     * changed is set only when updateDocument or model.save returns true; manager records the
     * MANAGE right and decides whether the simple name may be typed by hand.
     */
    private boolean changed,manager;
    //----------------------------------------
    
    //----------------------------------------
    private DialogRenameDocument(Frame frame,Params params,int idd,String name) throws Exception {
        super(frame,true);
        this.params=params;
        this.idd=idd;
        this.name=name;
        params.clientXML.multipleSend(this);
        setVisible(true);
    }
    
    private DialogRenameDocument(Dialog dialog,Params params,int idd,String name) throws Exception {
        super(dialog,true);
        this.params=params;
        this.idd=idd;
        this.name=name;
        params.clientXML.multipleSend(this);
        setVisible(true);
    }
    
    //----------------------------------------
    @Override
    public void runClient() throws Exception {
        // Without the WRITE right no component is built and an IOException is thrown.
        if(!params.clientXML.hasRightOnDocument(idd,RightConstants.WRITE))
            throw new java.io.IOException("#RIGHT");
        manager=params.clientXML.hasRightOnDocument(idd,RightConstants.MANAGE);
        
        setTitle(I18n.AToms.tr("Renommer"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new java.awt.BorderLayout());
        
        // A null name from the caller falls back to the document's current name on the server.
        String name=this.name;
        if(name==null) name=params.clientXML.getDocumentName(idd);
        tfName=new JTextField(name,32);
        tfSimple=new JTextField(20);
        // Manual mode is on only when the COMPUTE_SIMPLE_NAME meta is exactly "manual"; null or
        // any other value means automatic.
        final boolean manual="manual".equals(params.clientXML.getDocumentMeta(idd,"COMPUTE_SIMPLE_NAME"));
        cbManual=new JCheckBox(I18n.AToms.tr("URL manuelle"),manual);
        final JPanel pName=new JPanel(new java.awt.GridBagLayout());
        pName.add(new JLabel(I18n.AToms.tr("Nom")+" : "),new java.awt.GridBagConstraints(0,0,1,1,0,0,java.awt.GridBagConstraints.NORTHEAST,java.awt.GridBagConstraints.NONE,new java.awt.Insets(0,0,0,0),0,0));
        pName.add(tfName,new java.awt.GridBagConstraints(1,0,1,1,1,0,java.awt.GridBagConstraints.NORTHWEST,java.awt.GridBagConstraints.BOTH,new java.awt.Insets(0,0,0,0),0,0));
        pName.add(new JLabel(" "+I18n.AToms.tr("Nom URL")+": "),new java.awt.GridBagConstraints(2,0,1,1,0,0,java.awt.GridBagConstraints.CENTER,java.awt.GridBagConstraints.HORIZONTAL,new java.awt.Insets(0,0,0,0),0,0));
        pName.add(tfSimple,new java.awt.GridBagConstraints(3,0,1,1,1,0,java.awt.GridBagConstraints.CENTER,java.awt.GridBagConstraints.HORIZONTAL,new java.awt.Insets(0,0,0,0),0,0));
        pName.add(cbManual,new java.awt.GridBagConstraints(4,0,1,1,0,0,java.awt.GridBagConstraints.CENTER,java.awt.GridBagConstraints.HORIZONTAL,new java.awt.Insets(0,0,0,0),0,0));
        getContentPane().add(pName,java.awt.BorderLayout.NORTH);
        
        // In manual mode the stored SIMPLE_NAME is shown and only a manager may edit it; in
        // automatic mode it is computed from the name and read-only.
        if(manual) {
            tfSimple.setText(params.clientXML.getDocumentMeta(idd,"SIMPLE_NAME"));
            tfSimple.setEditable(manager);
        } else {
            tfSimple.setText(StringHelper.simplify(tfName.getText()));
            tfSimple.setEditable(false);
        }
        
        tfSimple.addFocusListener(this);
        // Only managers can switch between manual and automatic; everyone else sees the checkbox
        // disabled.
        if(manager) cbManual.addItemListener(this);
        else cbManual.setEnabled(false);
        // The listener is attached after tfName already holds its initial text, so building the
        // dialog triggers no nameChanged.
        tfName.getDocument().addDocumentListener(this);
        
        // isFromXpath becomes true when the document type's metas contain XPATH_NAME_ALL or any
        // key starting with "XPATH_NAME:"; it later disables the translate toggle and is what the
        // model reports for every language.
        final Map metas=params.clientXML.getDocumentTypeMetas(params.clientXML.getDocumentType(idd));
        if(metas.containsKey("XPATH_NAME_ALL")) isFromXpath=true;
        else {
            for(final Iterator it=metas.entrySet().iterator();it.hasNext();) {
                final String meta=(String)((Map.Entry)it.next()).getKey();
                if(meta.startsWith("XPATH_NAME:")) {
                    isFromXpath=true;
                    break;
                }
            }
        }
        
        // vérifier s'il faut interdire la modification du nom
        final String nameXPath=(String)metas.get("XPATH_NAME");
        // The name can be typed only when the XPATH_NAME meta is absent or empty.
        tfName.setEditable((nameXPath==null || nameXPath.length()==0));
        
        if(params.clientTranslator.isAvailable()) {
            // A document without translations gets a model only if the user has MANAGE on both the
            // DOC_NAME and DOC_SIMPLE_NAME groups; one with translations keeps its model only if
            // canReadAny is true.
            if(params.clientXML.getDocumentNameTranslated(idd)==null) {
                if(params.clientTranslator.hasRightOnGroup(
                "atoms:DOC_NAME",
                RightConstants.MANAGE) &&
                params.clientTranslator.hasRightOnGroup(
                "atoms:DOC_SIMPLE_NAME",
                RightConstants.MANAGE)) model=new DocumentTranslationTableModel();
            }
            else {
                model=new DocumentTranslationTableModel();
                if(model!=null && !model.canReadAny()) model=null;
            }
        }
        
        if(model!=null) {
            // The toggle starts selected when the model already holds translations (trads
            // non-null).
            cbTranslate=new JToggleButton(I18n.AToms.tr("Traduire"),(model.trads!=null));
            cbTranslate.setMargin(new java.awt.Insets(1,1,1,1));
            final ImageIcon icon=ToolkitHelper.getIcon("images/16x16/locate.png");
            cbTranslate.setSelectedIcon(icon);
            cbTranslate.setIcon(ToolkitHelper.getDisabledIcon(icon));
            // The toggle gets a listener only when the model can manage both names; otherwise it
            // is disabled.
            if(model.canManageBoth()) cbTranslate.addItemListener(this);
            else cbTranslate.setEnabled(false);
            
            table=new JTable(model);
            table.putClientProperty("terminateEditOnFocusLost",Boolean.TRUE);
            // The viewport is as tall as all rows together, for example 3 rows of 16 pixels give
            // 48; a width of 0 leaves the width to the layout.
            table.setPreferredScrollableViewportSize(new java.awt.Dimension(0,table.getRowHeight()*table.getRowCount()));
            // The cases fall through: a 3-column model sets widths on columns 2, 1 and 0, a
            // 2-column model on 1 and 0, and a 1-column model on column 0 only.
            switch(model.getColumnCount()) {
                case 3: table.getColumnModel().getColumn(2).setPreferredWidth(96); // fall
                case 2: table.getColumnModel().getColumn(1).setPreferredWidth(128); // fall
                case 1: table.getColumnModel().getColumn(0).setPreferredWidth(32);
            }
            inner=new JScrollPane(table);
            // The table stays hidden until translations exist or the toggle is switched on.
            inner.setVisible(model.trads!=null);
            getContentPane().add(translatePanel=new TitledComponentPanel(cbTranslate,inner),java.awt.BorderLayout.CENTER);
            // A name taken from XPath disables the toggle even for users who could manage both
            // names.
            if(isFromXpath) cbTranslate.setEnabled(false);
        }
        
        JPanel p2=new JPanel(new FlowLayout());
        getContentPane().add(p2,java.awt.BorderLayout.SOUTH);
        
        p2.add(bOk=ToolkitHelper.createButton("OK"));bOk.addActionListener(this);
        p2.add(bCancel=ToolkitHelper.createButton("CANCEL"));bCancel.addActionListener(this);
        getRootPane().setDefaultButton(bOk);
        
        be.belvino.awt.Utils.setFont(this,AbstractModule.MICRO_FONT);
        be.belvino.awt.Utils.pack(this);
    }
    
    //----------------------------------------
    private JButton bOk,bCancel;
    private JToggleButton cbTranslate;
    private JTable table;
    private JComponent inner;
    private JTextField tfName,tfSimple;
    private TitledComponentPanel translatePanel;
    private JCheckBox cbManual;
    private DocumentTranslationTableModel model;
    private boolean isFromXpath;
    
    //----------------------------------------
    @Override
    public void changedUpdate(DocumentEvent e) {
        nameChanged();
    }
    
    @Override
    public void insertUpdate(DocumentEvent e) {
        nameChanged();
    }
    
    @Override
    public void removeUpdate(DocumentEvent e) {
        nameChanged();
    }
    
    /**
     * Called for every change to the name field; it refreshes the simple name only in automatic
     * mode, so a hand-entered URL name is never overwritten while typing.
     */
    private void nameChanged() {
        if(!cbManual.isSelected())
            tfSimple.setText(StringHelper.simplify(tfName.getText()));
    }
    
    //----------------------------------------
    @Override
    public void focusGained(FocusEvent e) {
    }
    
    @Override
    public void focusLost(FocusEvent e) {
        // On leaving the URL field in manual mode the text is replaced by its simplified form, and
        // the user is warned with both strings when the simplified form differs.
        if(cbManual.isSelected()) {
            final String str1=tfSimple.getText();
            final String str2=StringHelper.simplify(str1);
            if(!str1.equals(str2)) {
                JOptionPane.showMessageDialog(tfSimple,
                I18n.AToms.tr("Attention, le nom URL \"{0}\" a été simplifié en \"{1}\".",new Object[] {str1,str2}));
            }
            tfSimple.setText(str2);
        }
    }
    
    //----------------------------------------
    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            final Object src=ev.getSource();
            if(src==null)                       return;
            else if(src==bCancel)               dispose();
            else if(src==bOk) {
                // The name is passed through clear32 and trimmed; an empty result keeps the dialog
                // open and nothing is written.
                final String name=StringHelper.clear32(tfName.getText()).trim();
                if(name.length()<=0) {
                    JOptionPane.showMessageDialog(this,I18n.AToms.tr("Nom de catégorie incorrect"));
                    return;
                }
                
                // The requested mode is compared with the stored one, where a missing meta counts
                // as "auto", so the mode meta is written only when it changes; automatic mode is
                // stored by removing the meta, not by writing "auto".
                final String newval=cbManual.isSelected() ? "manual" : "auto";
                String val=params.clientXML.getDocumentMeta(idd,"COMPUTE_SIMPLE_NAME");
                if(val==null) val="auto";
                
                if(newval.equals("auto")) {
                    if(!val.equals("auto"))
                    params.clientXML.removeDocumentMeta(idd,"COMPUTE_SIMPLE_NAME"); // auto
                }
                else if(newval.equals("manual")) {
                    // Manual mode rejects a URL name that is empty after simplify, clear32 and
                    // trim; otherwise SIMPLE_NAME is rewritten on every OK, even when unchanged.
                    if(StringHelper.clear32(StringHelper.simplify(tfSimple.getText())).trim().length()<=0) {
                        JOptionPane.showMessageDialog(this,I18n.AToms.tr("Nom URL incorrect"));
                        return;
                    }
                    if(!val.equals("manual"))
                    params.clientXML.setDocumentMeta(idd,"COMPUTE_SIMPLE_NAME","manual"); // manual
                    params.clientXML.setDocumentMeta(idd,"SIMPLE_NAME",StringHelper.simplify(tfSimple.getText()));
                }
                
                // The metas above are already written before the rename, so a failure here leaves
                // them changed.
                if(params.clientXML.updateDocument(idd,name)) changed=true;
                try {
                    // Ends any cell edit in progress so the typed value reaches the model before
                    // save; getCellEditor returns null when no cell is being edited, and the
                    // resulting exception is ignored.
                    if(table!=null) table.getCellEditor().stopCellEditing();
                }
                catch (Exception ex) {
                }
                // save receives the toggle state; model is non-null only when the toggle exists,
                // so cbTranslate is set here.
                if(model!=null && model.save(cbTranslate.isSelected())) changed=true;
                dispose();
            }
            return;
        }
        catch (Exception ex) {
            // Any failure from a server call is shown to the user and the dialog stays open for
            // another try.
            params.showErrorMessage(this,ex);
        }
    }
    
    //----------------------------------------
    @Override
    public void itemStateChanged(ItemEvent ev) {
        if(ev.getSource()==cbManual) {
            // Switching back to automatic locks the field, recomputes the simple name from the
            // name and asks the model to recalc its rows.
            if(cbManual.isSelected()) {
                tfSimple.setEditable(manager);
            }
            else {
                tfSimple.setEditable(false);
                tfSimple.setText(StringHelper.simplify(tfName.getText()));
                if(model!=null) model.recalc();
            }
        }
        else if(model!=null && ev.getSource()==cbTranslate) {
            if(cbTranslate.isSelected()) {
                model.prepare();
                inner.setVisible(true);
                cbManual.setVisible(true);
                translatePanel.revalidate();
            }
            else {
                // Switching the toggle off while translations exist asks for confirmation; on
                // cancel, re-selecting the toggle fires this listener again, which runs the
                // selected branch and calls prepare.
                if(model.trads!=null && JOptionPane.showConfirmDialog(cbTranslate,"Supprimer la traduction ?",I18n.AToms.tr("Traduire"),
                JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION) {
                    cbTranslate.setSelected(true);
                    return;
                }
                else {
                    inner.setVisible(false);
                    cbManual.setVisible(true);
                    translatePanel.revalidate();
                }
            }
            // pack resizes the dialog to fit the shown or hidden table.
            pack();
        }
    }
    
    //----------------------------------------
    private final class DocumentTranslationTableModel extends TranslationTableModel {
        DocumentTranslationTableModel() throws Exception {
            super(DialogRenameDocument.this.params,DialogRenameDocument.this.idd);
        }
        
        void recalc() {
            final int max=getRowCount();
            // Passes each column-1 value back through setValueAt, so the model handles every row
            // again after the switch to automatic mode.
            for(int i=0;i<max;i++) setValueAt(getValueAt(i,1),i,1);
        }
        
        @Override
        protected boolean setTranslated(boolean translated) throws Exception {
            return params.clientXML.setDocumentNameTranslated(id,translated);
        }
        
        @Override
        protected int[] getTranslated() throws Exception {
            return params.clientXML.getDocumentNameTranslated(id);
        }
        
        @Override
        protected String getDefault() {
            return tfName.getText();
        }
        
        @Override
        public boolean isManual() {
            return cbManual.isSelected();
        }
        
        @Override
        public boolean isFromXPath(String lang) {
            // Returns the same dialog-wide flag whatever language is asked.
            return isFromXpath; 
        }
        
    }
}
