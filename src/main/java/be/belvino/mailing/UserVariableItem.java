/*
 * Form item for one user-variable name, saved as a mailingUserVariable element in the ATOMS
 * namespace with the name in its name attribute. edit lets the user pick or type the name through
 * EditUserVariableDialog, and refresh shows it between $ signs.
 */
package be.belvino.mailing;

import be.belvino.awt.Utils;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.form.custom.CustomItem;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;

class UserVariableItem extends CustomItem {

    UserVariableItem(MailingEditor owner, Form rootForm) {
        this(owner, rootForm, null);
    }

    UserVariableItem(MailingEditor owner, Form rootForm, Element content) {
        super(rootForm, new JPanel());
        this.owner = owner;
        ((JPanel) container).add(label = new JLabel());
        if (content != null)
            variable = content.getAttributeValue("name");
        refresh();
    }

    private void refresh() {
        // A new item has no name yet, so the label reads $null$ until it is edited.
        label.setText('$' + variable + '$');
        touch(true);
    }

    @Override
    protected Element save() {
        Element save = new Element("mailingUserVariable", ATomsNamespaceHelper.NAMESPACE);
        // An unnamed item is saved with no name attribute, which loads back as null.
        if (variable != null)
            save.setAttribute("name", variable);
        return save;
    }

    @Override
    public void edit() throws Exception {
        Window window = Utils.getFirstFrameOrDialog(owner);
        EditUserVariableDialog dlg;
        if (window instanceof Frame)
            dlg = new EditUserVariableDialog((Frame) window, owner.getParams(), variable);
        else
            dlg = new EditUserVariableDialog((Dialog) window, owner.getParams(), variable);
        if (dlg.isOK()) {
            // The combo is editable, so this can be any typed text, not only a name from the
            // server list.
            variable = dlg.getVariable();
            refresh();
        }
    }

    // Private members

    private final MailingEditor owner;
    private final JLabel label;
    private String variable;
}
