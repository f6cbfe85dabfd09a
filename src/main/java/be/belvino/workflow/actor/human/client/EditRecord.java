/*
 * Lets a workflow designer choose which form an edit-record step uses, then opens the current
 * user's record in that form at run time. The modal dialog stores the chosen item in the inherited
 * form field only on OK. executeOnClient reads that field to pick one of three paths: the generic
 * editor when no form is set, the legacy player for id 0, or the form player for a positive id.
 * Legacy forms are listed as items with id 0 so that this choice can be made.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.Item;
import be.belvino.util.ToolkitHelper;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class EditRecord extends be.belvino.workflow.actor.human.EditRecord implements ClientActor {
  @Override
  public void edit(Object parent, Object graph) throws Exception {
    new DialogEdit((WorkflowGraph) graph, (JDialog) parent);
  }

  @Override
  public boolean executeOnClient(Context context) throws Exception {
    // The record edited is the user's own record, fetched from clientXML, and context.idd is
    // overwritten with its id.
    context.idd = context.params.clientXML.getUserRecord();
    // A negative id makes the step return false before any editor opens.
    if (context.idd < 0) {
      return false;
    }
    // When no form was chosen, Editor.edit receives null in place of an editor choice.
    if (form == null) {
      Editor.edit(context.owner, context.params, null, context.idd, -1, false, true, false, null, false);
    } else if (form.id == 0) {
      // Legacy form editor
      XmlEditor.edit(new String[] { "be.belvino.xml.ui.player.Player" }, context.owner, context.params,
          context.params.clientXML.getDocumentType(context.idd), context.idd, -1, false, true, false);
    } else {
      // The form id is passed to the form player as a string argument. The document type is left
      // null, whereas the legacy branch looks it up from the record.
      XmlEditor.edit(new String[] { "be.belvino.xml.text.form.swing.FormPlayer", String.valueOf(form.id) },
          context.owner, context.params, null, context.idd, -1, false, true, false);
    }
    return true;
  }

  /**
   * The same picker as in the edit step, without the confirmation checkbox.
   */
  private final class DialogEdit extends JDialog implements ActionListener, ListSelectionListener, ItemListener {
    private Params params;
    private DefaultListModel model;
    private JList listF;
    private JButton bOk;
    private JButton bCancel;
    /**
     * Null unless ENABLE_V1_FORMS is "true". When it is null, loadList lists only modern editors.
     */
    private JCheckBox cbNewEditor;

    DialogEdit(WorkflowGraph graph, JDialog parent) throws Exception {
      super(parent, "Edition", true);
      this.params = graph.editor.params;
      model = new DefaultListModel();
      getContentPane().setLayout(new BorderLayout());
      JPanel pane = new JPanel(new GridLayout(0, 1));
      getContentPane().add(pane, BorderLayout.NORTH);
      if ("true".equals(params.clientXML.getATomsMeta("ENABLE_V1_FORMS"))) {
        // Starts checked when the current form has a positive id, meaning it is not a legacy form.
        pane.add(cbNewEditor = new JCheckBox(I18n.AToms.tr("nouvel éditeur"), form != null && form.id > 0));
        cbNewEditor.addItemListener(this);
      }
      pane.add(new JLabel(I18n.AToms.tr("Choisissez un formulaire")));
      JScrollPane scrollPane;
      getContentPane().add(scrollPane = new JScrollPane(listF = new JList(model)));
      scrollPane.setBorder(
          new CompoundBorder(new TitledBorder(I18n.AToms.tr("Formulaire")), new LineBorder(Color.BLACK)));
      JPanel pButton = new JPanel(new FlowLayout());
      getContentPane().add(pButton, BorderLayout.SOUTH);
      pButton.add(bOk = new JButton(I18n.AToms.tr("OK"), ToolkitHelper.getIcon("images/ok.gif")));
      bOk.addActionListener(this);
      pButton.add(bCancel = new JButton(I18n.AToms.tr("Annuler"), ToolkitHelper.getIcon("images/cancel.gif")));
      bCancel.addActionListener(this);
      // The model is still empty here, so OK starts disabled.
      bOk.setEnabled(!listF.isSelectionEmpty());
      loadList();
      // List selection
      listF.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Added after loadList so that the preselection below fires valueChanged, which enables OK
      // when form equals a listed element.
      listF.addListSelectionListener(this);
      if (form != null) {
        listF.setSelectedValue(form, true);
      }
      // Afficher
      Utils.pack(this);
      setVisible(true);
    }

    /**
     * Clears the selection and the model, then refills from either the editors or the legacy
     * forms. With the listener attached, clearing the selection disables OK.
     */
    private void loadList() throws Exception {
      listF.clearSelection();
      model.removeAllElements();
      if (cbNewEditor == null || cbNewEditor.isSelected()) {
        // Modern or local editors
        Item[] editors = Editor.getEditorsFor(params, null);
        for (int i = 0, n = editors.length; i < n; i++) {
          model.addElement(editors[i]);
        }
      } else {
        // Legacy inline editor
        ArrayList list = params.clientXML.getForms();
        for (int i = 0, n = list.size(); i < n; i++) {
          // Id 0 marks the item as a legacy form for executeOnClient.
          model.addElement(new Item(0, (String) list.get(i)));
        }
      }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
      bOk.setEnabled(!listF.isSelectionEmpty());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        Object s = e.getSource();
        if (s == bCancel) {
          dispose();
        } else if (s == bOk) {
          // OK can fire only while something is selected. Cancel leaves form unchanged.
          form = (Item) listF.getSelectedValue();
          dispose();
        }
      } catch (Exception x) {
        x.printStackTrace();
      }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
      try {
        // Toggling the checkbox reloads the list. A failure is shown to the user in a message
        // rather than printed.
        loadList();
      } catch (Exception ex) {
        params.showErrorMessage(this, ex);
      }
    }
  }
}
