/*
 * Edits the settings of a create-from-mail actor in a modal form: mail login and password, a
 * subject regular expression, an XML category, a media category, the root element name, delete and
 * tidy flags, and a table of mail session properties. The constructor fills the widgets from the
 * actor's fields and blocks in setVisible until the dialog is disposed. The category buttons open
 * pickers and keep each choice in newidc and newidcmm until OK. save() then validates the form and
 * copies everything back, while Cancel or closing the window discards all edits.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.Code;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.NameValueTableModel;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.xml.edit.DialogPickCat;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.jdom.Verifier;

public class CreateFromMail extends be.belvino.workflow.actor.computer.CreateFromMail {
  public void edit(Object context, Object wg) throws Exception {
    new DialogEdit((WorkflowGraph)wg, (JDialog)context);
  }

  private class DialogEdit extends JDialog implements ActionListener {
    private final Params params;
    private final JTextField tfUser;
    private final JTextField tfPassword;
    private final JTextField tfSubject;
    private final JTextField tfRootname;
    private final JCheckBox cbDelete;
    private final JCheckBox cbTidy;
    private final NameValueTableModel model;
    private final JTable table;
    /**
     * These are pending category ids. They are set from idc and idcmm at startup and changed by
     * the pickers, but save() is the only place that copies them into the actor, so Cancel drops a
     * new pick.
     */
    private String newidc;
    private String newidcmm;
    private final JButton bCat;
    private final JButton bCatMM;
    private final JButton bOk;
    private final JButton bCancel;

    DialogEdit(WorkflowGraph wg, JDialog parent) {
      super(parent, I18n.AToms.tr("Création de fiche depuis un mail"), true);
      // params supplies the clients used to look up category names and the error display used
      // after picker failures.
      params = wg.editor.params;
      getContentPane().setLayout(new BorderLayout());

      JPanel p;
      getContentPane().add(p = new JPanel(new GridBagLayout()), BorderLayout.CENTER);

      // One constraint object is reused for every add. Column 1 holds the labels on rows 1 to 6,
      // then gridx and weightx change for the input column, so each later add depends on the
      // values left by earlier ones.
      GridBagConstraints gbc = new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                      GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0);
      p.add(new JLabel(I18n.AToms.tr("Login :")), gbc);
      gbc.gridy = 2;
      p.add(new JLabel(I18n.AToms.tr("Mot de passe :")), gbc);
      gbc.gridy = 3;
      p.add(new JLabel(I18n.AToms.tr("Filtre sur le sujet :")), gbc);
      gbc.gridy = 4;
      p.add(new JLabel(I18n.AToms.tr("Catégorie :")), gbc);
      gbc.gridy = 5;
      p.add(new JLabel(I18n.AToms.tr("Catégorie média :")), gbc);
      gbc.gridy = 6;
      p.add(new JLabel(I18n.AToms.tr("Élément racine :")), gbc);

      gbc.gridx = 2;
      gbc.gridy = 1;
      gbc.weightx = 1;
      p.add(tfUser = new JTextField(mailuser), gbc);
      gbc.gridy = 2;
      p.add(tfPassword = new JTextField(mailpassword), gbc);
      gbc.gridy = 3;
      p.add(tfSubject = new JTextField(mailsubject), gbc);
      tfSubject.setToolTipText(I18n.AToms.tr("<html>Expression rationnelle,<br>seuls les mails dont le sujet vérifie<br>" +
                               "cette expression seront traités.</html>"));

      gbc.gridy = 4;
      p.add(bCat = new JButton(), gbc);
      // When idc is null the button starts blank and newidc stays null, so OK stores null again
      // unless a category is picked.
      if (idc != null) {
        newidc = idc;
        String name;
        try {
          // idc is parsed as an int for the lookup. Any failure is printed and its message becomes
          // the label text, so a bad id still shows as "id (message)".
          name = params.clientXML.getCategoryName(Integer.parseInt(idc));
        } catch (Exception ex) {
          ex.printStackTrace();
          name = ex.getMessage();
        }
        bCat.setText(idc + " (" + name + ")");
      }
      bCat.addActionListener(this);
      gbc.gridy = 5;
      p.add(bCatMM = new JButton(), gbc);
      if (idcmm != null) {
        newidcmm = idcmm;
        String name;
        try {
          int idname = params.clientMM.getCategoryNameTranslated(idcmm);
          // A negative id from the media client is shown as "not found". Otherwise the id is
          // translated in the current locale.
          if (idname < 0) {
            name = "not found";
          } else {
            name = params.clientTranslator.getTranslatedText(idname, I18n.AToms.getLocale(), null);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          name = ex.getMessage();
        }
        bCatMM.setText(idcmm + " (" + name + ")");
      }
      bCatMM.addActionListener(this);

      gbc.gridy = 6;
      p.add(tfRootname = new JTextField(rootname), gbc);

      gbc.gridy = 7;
      p.add(cbDelete = new JCheckBox(I18n.AToms.tr("Supprimer les mails après récupération")), gbc);
      cbDelete.setSelected(deleteafter);
      gbc.gridy = 8;
      p.add(cbTidy = new JCheckBox(I18n.AToms.tr("Convertir les contenus HTML en XHTML")), gbc);
      cbTidy.setSelected(tidy);

      gbc.gridx = 1;
      gbc.gridy = 9;
      gbc.gridwidth = 2;
      gbc.weighty = 1;
      JScrollPane sp;
      p.add(sp = new JScrollPane(table = new JTable()), gbc);
      sp.setBorder(new TitledBorder(I18n.AToms.tr("Propriétés (mail session)")));
      // The current mailprops are copied into Code pairs of key and value for the table. Editing
      // the table leaves mailprops unchanged until save().
      ArrayList list = new ArrayList();
      for (Enumeration en = mailprops.propertyNames(); en.hasMoreElements();) {
        String s = (String)en.nextElement();
        list.add(new Code(s, mailprops.getProperty(s)));
      }
      model = new NameValueTableModel(table, new String[] { "mail.host", "mail.store.protocol", "mail.pop3.host", "mail.imap.protocol" },
                                      (Code[])list.toArray(new Code[list.size()]), false);

      getContentPane().add(p = new JPanel(new FlowLayout()), BorderLayout.SOUTH);
      p.add(bOk = ToolkitHelper.createButton("OK"));
      bOk.addActionListener(this);
      p.add(bCancel = ToolkitHelper.createButton("CANCEL"));
      bCancel.addActionListener(this);
      // Closing the window disposes it without saving, the same as Cancel.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      Utils.pack(this);
      setVisible(true);
    }

    /**
     * Returns false at the first failed check and keeps the dialog open. Every check runs before
     * any assignment, so a failure leaves the actor unchanged.
     */
    private boolean save() {
      // Only a non-null subject is compiled as a regex. The same value goes into mailsubject, so a
      // pattern that fails to compile is never stored.
      String s = StringHelper.getStringOrNull(tfSubject.getText());
      if (s != null) {
        try {
          Pattern.compile(s);
        } catch (PatternSyntaxException ex) {
          JOptionPane.showMessageDialog(this, I18n.AToms.tr("L'expression rationnelle ne peut pas être compilée.") +
                                        '\n' + ex, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
          return false;
        }
      }
      String r = tfRootname.getText();
      // JDOM's checkElementName returns null for a legal XML element name and a reason otherwise.
      // The text is checked and stored as typed, without trimming.
      String err = Verifier.checkElementName(r);
      if (err != null) {
        JOptionPane.showMessageDialog(this, I18n.AToms.tr("Mauvais élément racine") + '\n' + err, I18n.AToms.tr("Erreur"),
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      }
      if (!model.check()) {
        JOptionPane.showMessageDialog(this, I18n.AToms.tr("Variables incorrectes"), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
      mailuser = StringHelper.getStringOrNull(tfUser.getText());
      mailpassword = StringHelper.getStringOrNull(tfPassword.getText());
      mailsubject = s;
      idc = newidc;
      idcmm = newidcmm;
      rootname = r;
      deleteafter = cbDelete.isSelected();
      tidy = cbTidy.isSelected();
      // mailprops is rebuilt from scratch, so a key removed from the table is dropped. Each Code's
      // id becomes the property key and its name becomes the value.
      mailprops.clear();
      Code[] codes = model.save();
      for (int ix = 0; ix < codes.length; ix++) {
        mailprops.setProperty(codes[ix].id, codes[ix].name);
      }
      return true;
    }

    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source == bCancel) {
        dispose();
      } else if (source == bOk) {
        if (!save()) {
          return;
        }
        dispose();
      } else if (source == bCat) {
        try {
          // Picks from the XML categories with no title, starting at the pending id. A null result
          // keeps the previous choice.
          String id = DialogPickCat.select(this, params, null, newidc, null);
          if (id != null) {
            newidc = id;
            String name;
            try {
              name = params.clientXML.getCategoryName(Integer.parseInt(newidc));
            } catch (Exception ex) {
              ex.printStackTrace();
              name = ex.getMessage();
            }
            bCat.setText(newidc + " (" + name + ")");
          }
        } catch (Exception ex) {
          // Picker failures are reported through params and leave the pending id unchanged.
          params.showErrorMessage(this, ex);
        }
      } else if (source == bCatMM) {
        try {
          // The media picker returns an Item. Its numeric id is stored as text, and its name is
          // shown directly without a translation lookup.
          Item item = be.belvino.repository.DialogPickCat.select(this, params, "", newidcmm);
          if (item != null) {
            newidcmm = String.valueOf(item.id);
            bCatMM.setText(newidcmm + " (" + item.name + ")");
          }
        } catch (Exception ex) {
          params.showErrorMessage(this, ex);
        }
      }
    }
  }
}
