/*
 * Asks the user for a user-variable name. The server's user variables, fetched through
 * ClientMailing, fill an editable combo box, and the caller reads isOK() and getVariable() as soon
 * as the constructor returns. Both constructors run the whole dialog through init, which ends by
 * calling open().
 */
package be.belvino.mailing;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.remote.ClientProxy;
import be.belvino.util.swing.SimpleDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Arrays;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;

class EditUserVariableDialog extends SimpleDialog {

    public EditUserVariableDialog(Frame parent, Params params, String defaultName) throws Exception {
        super(parent, params, true);
        init(defaultName);
    }

    public EditUserVariableDialog(Dialog parent, Params params, String defaultName) throws Exception {
        super(parent, params, true);
        init(defaultName);
    }

    @SuppressWarnings("unchecked")
    private void init(String defaultName) throws Exception {
        setTitle(I18n.AToms.tr("Variable utilisateur"));
        // Starts false, so the result reads as cancelled unless close is called with true.
        isOK = false;
        panelMain.setLayout(new BorderLayout());

        ClientMailing client = (ClientMailing) ClientProxy.getSpecializedClient(params.clientXML, ClientMailing.class);

        Set<String> set = client.listUserVariables();
        String[] names = set.toArray(new String[set.size()]);
        // Sorted in String natural order, which puts upper-case names before lower-case ones.
        Arrays.sort(names);
        varcombo = new JComboBox(names);
        varcombo.setEditable(true);

        // Because the combo is editable, a default name that is not in the server list is still
        // shown as the selection.
        if (defaultName != null)
            varcombo.setSelectedItem(defaultName);

        panelMain.add(new JLabel(I18n.AToms.tr("Nom de la variable") + ':'), BorderLayout.WEST);
        panelMain.add(varcombo, BorderLayout.CENTER);

        open();
    }

    @Override
    protected String close(boolean isOK) throws Exception {
        this.isOK = isOK;
        return null;
    }

    boolean isOK() {
        return isOK;
    }

    String getVariable() {
        // This may be a name typed by the user rather than one of the listed variables.
        return (String) varcombo.getSelectedItem();
    }

    // Private members

    private JComboBox varcombo;
    private boolean isOK;
}
