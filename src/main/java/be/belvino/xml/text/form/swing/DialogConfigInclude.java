/*
 * Sets which form an Include component embeds. The edit button lists the forms from
 * params.clientXML sorted by tag, with a leading none entry of id 0, and preselects the sample's
 * current form. The choice goes on the sample and into the Form property editor, and into the
 * Alias editor when the document has an alias. updateComponent copies the sample's form onto the
 * real component.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.util.FormItem;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.JIntegerSpinner;
import be.belvino.xml.text.Editor;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

final class DialogConfigInclude extends DialogConfig {

  private JButton bForm;

  public DialogConfigInclude(Editor editors, Frame f, JComponent c) throws Exception {
    super(editors, f, c);
  }

  public DialogConfigInclude(Editor editors, Dialog d, JComponent c) throws Exception {
    super(editors, d, c);
  }

  /**
   * The sample receives the dialog's params before any button is pressed.
   */
  protected void init(TablePanel p) throws Exception {
    ((Include) sample).setParams(params);

    p.add(I18n.AToms.tr("Formulaire :"));
    p.add(bForm = ToolkitHelper.createButton("EDIT"));
    bForm.addActionListener(this);
    p.add(new JLabel());
  }

  public void actionPerformed(ActionEvent e) {
    try {
      if (e.getSource() == bForm) {
        int form = ((Include) sample).getForm();

        List forms = params.clientXML.listForms(null, null, -1);
        Collections.sort(forms, new Comparator<FormItem>() {

          public int compare(FormItem l, FormItem r) {
            return l.tag.compareToIgnoreCase(r.tag);
          }
        });
        forms.add(0, new FormItem(0, "?", '<' + I18n.AToms.tr("aucun") + '>'));

        // Searches back from the end for the current form; when nothing matches, n stops at 0, the
        // none entry.
        int n = forms.size() - 1;
        while (n > 0 && ((FormItem) forms.get(n)).id != form) {
          --n;
        }
        FormItem selection = (FormItem) JOptionPane.showInputDialog(this,
            I18n.AToms.tr("Choisissez un formulaire"), I18n.AToms.tr("Inclusion"),
            JOptionPane.QUESTION_MESSAGE, null, forms.toArray(), (FormItem) forms.get(n));
        // Cancelling the chooser leaves the sample and the editors unchanged.
        if (selection == null) {
          return;
        }

        String alias = params.clientXML.getAliasForDocument(selection.id);

        ((Include) sample).setForm(selection.id);
        for (Map.Entry me : editors.entrySet()) {
          String name = (String) me.getKey();
          if (name.equals("Form")) {
            ((JIntegerSpinner) me.getValue()).setValue(new Integer(selection.id));
          } else if (alias != null && name.equals("Alias")) {
            ((JTextField) me.getValue()).setText(alias);
          }
        }
      } else {
        super.actionPerformed(e);
      }
    } catch (Exception ex) {
      // Any failure, including one from listing the forms, is shown as an error message instead of
      // being thrown.
      params.showErrorMessage(this, ex);
    }
  }

  protected void updateComponent() {
    ((Include) component).setForm(((Include) sample).getForm());
  }
}
