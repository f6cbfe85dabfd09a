/*
 * Form item for one system variable and its parameters. It is saved as a mailingSystemVariable
 * element in the ATOMS namespace: a plain name attribute holds the enum constant, and V_-prefixed
 * namespaced attributes hold the parameter values. Loading, editing through
 * EditSystemVariableDialog and saving all go through the var and params fields, and refresh
 * updates the label.
 */
package be.belvino.mailing;

import be.belvino.awt.Utils;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.xml.text.Form;
import be.belvino.xml.text.form.custom.CustomItem;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;

class SystemVariableItem extends CustomItem {

    SystemVariableItem(MailingEditor owner, Form rootForm) {
        this(owner, rootForm, null);
    }

    SystemVariableItem(MailingEditor owner, Form rootForm, Element content) {
        super(rootForm, new JPanel(new BorderLayout()));
        this.owner = owner;
        this.params = new HashMap<String, String>();
        ((JPanel) container).add(label = new JLabel(), BorderLayout.CENTER);
        if (content != null) {
            try {
                // A missing name attribute, or one that is not a constant, makes valueOf throw;
                // the item then loads with var null and shows missing. Only the parameters the
                // variable declares are read back, so other V_ attributes are dropped.
                var = Enum.valueOf(MailingHelper.SystemVariable.class, content.getAttributeValue("name"));
                for (String param : var.getParameterNames()) {
                    String value = content.getAttributeValue("V_" + param, ATomsNamespaceHelper.NAMESPACE);
                    if (value != null)
                        params.put(param, value);
                }
            } catch (RuntimeException ex) {
                var = null;
                ex.printStackTrace();
            }
        }
        refresh();
    }

    private void refresh() {
        // The label is $, the name and the parameters, then $, leaving out an empty parameter map;
        // an unset variable shows missing in bold.
        if (var == null)
            label.setText("<html>$<b>missing</b>$</html>");
        else
            label.setText('$' + var.name() + (params.isEmpty() ? "" : params) + '$');
        touch(true);
    }

    @Override
    protected Element save() {
        Element save = new Element("mailingSystemVariable", ATomsNamespaceHelper.NAMESPACE);
        // With no variable, an empty element is written and the parameters are dropped, which
        // loads back as missing.
        if (var != null) {
            for (Map.Entry<String, String> param : params.entrySet())
                save.setAttribute("V_" + param.getKey(), param.getValue(), ATomsNamespaceHelper.NAMESPACE);
            save.setAttribute("name", var.name());
        }
        return save;
    }

    @Override
    public void edit() throws Exception {
        Window window = Utils.getFirstFrameOrDialog(owner);
        EditSystemVariableDialog dlg;
        if (window instanceof Frame)
            dlg = new EditSystemVariableDialog((Frame) window, owner.getParams(), var, params, false);
        else
            dlg = new EditSystemVariableDialog((Dialog) window, owner.getParams(), var, params, false);
        if (dlg.isOK()) {
            var = dlg.getVariable();
            params.clear();
            dlg.getParameters(params);
            refresh();
        }
    }

    // Private members

    private final MailingEditor owner;
    private final JLabel label;
    private MailingHelper.SystemVariable var;
    private final Map<String, String> params;
}
