/*
 * Custom form item holding a condition field and a nested mailing editor. It loads both from an
 * XML element and saves them back as a mailingConditionnalContent element whose condition
 * attribute holds the field's text.
 */
package be.belvino.mailing;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.swing.verifier.ParserInputVerifier;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.form.custom.CustomItem;

import org.jdom.Element;

public class ConditionnalItem extends CustomItem {

    /**
     * Instance initialisers run after the superclass constructor returns, so this cast sees
     * container as that constructor left it.
     */
    private final ConditionnalItemInterface cii = (ConditionnalItemInterface)container;
    
    public ConditionnalItem(MailingEditor editor,Form form) {
        this(editor,form,null);
    }
    
    public ConditionnalItem(MailingEditor editor,Form form,Element item) {
        super(form,new ConditionnalItemInterface());
        // The verifier is built only for its effect on the condition field; no reference is kept.
        new ParserInputVerifier(cii.condition,true,true);
        // The nested editor shares the enclosing editor's toolbar and editability.
        cii.editor.setToolbar(editor.getToolbar());
        cii.editor.setEditable(editor.isEditable());
        // A null element means a new, empty item.
        if (item!=null) {
            cii.condition.setText(item.getAttributeValue("condition"));
            cii.editor.load(item);
        }
    }

    public void edit() throws Exception {
    }
    
    protected boolean isAloneInPara() {
        return true;
    }

    protected boolean adjustSize() {
        return true;
    }

    protected boolean useFullWidth() {
        return true;
    }

    /**
     * Reuses the nested editor's saved element, renaming it and adding the condition attribute.
     */
    protected Element save() {
        Element item = cii.editor.save();
        item.setName("mailingConditionnalContent");
        item.setNamespace(ATomsNamespaceHelper.NAMESPACE);
        item.setAttribute("condition",cii.condition.getText());
        return item;
    }    
    
}
