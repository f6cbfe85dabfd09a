/*
 * Shows a modal dialog for choosing one document of a module, with a category tree on the left of
 * a split pane and the selected category's documents in a list on the right. Selecting a tree node
 * disables OK and refills the list from the client through reloadDocuments; selecting a list item
 * enables OK again. The static select builds the dialog, which blocks in setVisible until it is
 * disposed, and then returns the chosen Code, or null after Cancel or close. When an initial
 * document ID is given, the first category that contains it is preselected, and the matching list
 * entry is selected.
 */
package be.belvino.users;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.Code;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeSelectionModel;

public class DialogPickDoc
    extends JDialog
    implements ActionListener, TreeSelectionListener, ListSelectionListener {
  
  private final Params params;
  private final String module;
  private TreeCategories categories;
  private JList documents;
  private DefaultListModel model;
  /**
   * Set only by OK from the selected list item; it stays null otherwise and is what select
   * returns.
   */
  private Code selected;
  private JButton bOk;
  private JButton bCancel;
  
  private DialogPickDoc(Frame owner,
                        Params params,
                        String module,
                        String selected)
      throws Exception {
    super(owner, true);
    this.params = params;
    this.module = module;
    init(selected);
  }
  
  private DialogPickDoc(Dialog owner,
                        Params params,
                        String module,
                        String selected)
      throws Exception {
    super(owner, true);
    this.params = params;
    this.module = module;
    init(selected);
  }
  
  private void init(String selected)
      throws Exception {
    // Fails before the UI is built, so no dialog is shown for a module without documents.
    if(!params.clientUSER.hasDocuments(module)) {
      throw new IllegalStateException("Module " + module + " does not have documents");
    }
    Container cont = getContentPane();
    cont.setLayout(new BorderLayout());
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    // preselect the first category containing the selected document
    String id = null;
    if(selected != null) {
      // The returned raw list is read as String category IDs; a null or empty list leaves the tree
      // with no preselected category.
      List l = params.clientUSER.getContainingCategories(module, selected);
      if(l != null && !l.isEmpty()) {
        id = (String) l.get(0);
      }
    }
    categories = new TreeCategories(params.clientUSER.getCategories(module)
        , id);
    {
      JScrollPane scroll = new JScrollPane(categories
          , JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
          , JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      split.add(scroll);
      scroll.setBorder(new CompoundBorder(new TitledBorder(I18n.AToms.tr("Catégories")), new LineBorder(Color.BLACK)));
      scroll.setPreferredSize(new Dimension(240, 300));
    }
    categories.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    categories.addTreeSelectionListener(this);
    
    // The list model holds Code objects, which actionPerformed casts back when OK is pressed.
    documents = new JList(model = new DefaultListModel());
    documents.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    documents.addListSelectionListener(this);
    {
      JScrollPane scroll = new JScrollPane(documents
          , JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
          , JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scroll.setBorder(new CompoundBorder(new TitledBorder(I18n.AToms.tr("Documents")), new LineBorder(Color.BLACK)));
      scroll.setPreferredSize(new Dimension(240, 300));
      split.add(scroll);
    }
    cont.add(split, BorderLayout.CENTER);
    
    JPanel panel = new JPanel(new FlowLayout());
    cont.add(panel, BorderLayout.SOUTH);
    panel.add(bOk = ToolkitHelper.createButton("OK"));
    panel.add(bCancel = ToolkitHelper.createButton("CANCEL"));
    bOk.addActionListener(this);
    // OK starts disabled and is enabled only by the list selection listener once a document is
    // selected.
    bOk.setEnabled(false);
    bCancel.addActionListener(this);
    Utils.pack(this);
    // Runs after the tree has its initial selection, so the list shows that category's documents
    // before the initial document is looked up in it.
    reloadDocuments();
    if(selected != null) {
      // JList selects the first element equal to this Code, which is built with a null name; if no
      // element is equal, the list stays unselected and OK stays disabled.
      documents.setSelectedValue(new Code(selected, null), true);
    }
    setVisible(true);
  }
  
  public void actionPerformed(ActionEvent event) {
    Object src = event.getSource();
    if(src == bCancel) {
      dispose();
    } else if(src == bOk) {
      if(documents.getSelectedValue() != null) {
        selected = (Code) documents.getSelectedValue();
        dispose();
      }
    }
  }
  
  public void valueChanged(TreeSelectionEvent event) {
    // Disabled first because reloadDocuments empties the list, so any previous document selection
    // is gone.
    bOk.setEnabled(false);
    reloadDocuments();
  }
  
  /**
   * Lists the documents of the selected category. If no category is selected or the client call
   * fails, the list ends up empty; failures are reported through params.showErrorMessage rather
   * than thrown.
   */
  private void reloadDocuments() {
    String catid = categories.getSelectedID();
    List l = null;
    if(catid != null) {
      try {
        l = params.clientUSER.listDocuments(module, catid);
      } catch(Exception e) {
        params.showErrorMessage(this, e);
      }
    }
    // Cleared even when the fetch failed, so documents of a previous category never remain
    // visible.
    model.removeAllElements();
    if(l != null) {
      for(Iterator i = l.iterator(); i.hasNext();) {
        // Every element must be a Code; any other type throws ClassCastException here.
        Code code = (Code) i.next();
        model.addElement(code);
      }
    }
  }
  
  public void valueChanged(ListSelectionEvent event) {
    bOk.setEnabled(documents.getSelectedValue() != null);
  }
  
  public static Code select(Component owner,
                            Params params,
                            String module,
                            String selected)
      throws Exception {
    // Rejects owners whose window is neither a Frame nor a Dialog with IllegalArgumentException.
    Window wood = Utils.getFirstFrameOrDialog(owner);
    DialogPickDoc dialog;
    if(wood instanceof Frame) {
      dialog = new DialogPickDoc((Frame) wood, params, module, selected);
    } else if(wood instanceof Dialog) {
      dialog = new DialogPickDoc((Dialog) wood, params, module, selected);
    } else {
      throw new IllegalArgumentException("Invalid owner: " + wood);
    }
    return dialog.selected;
  }
}
