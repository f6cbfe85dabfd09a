/*
 * Shows a modal dialog in which the user picks one category of a module from a tree, and returns
 * it as a Code. The static select finds a Frame or Dialog owner and calls a constructor. The
 * constructor builds the tree and buttons in init, then blocks in setVisible until the dialog is
 * disposed. select then reads the selected field. OK is enabled only while the tree reports a
 * selected ID, which the tree selection listener keeps up to date; Cancel or closing the window
 * leaves the result null.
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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeSelectionModel;

public class DialogPickCat
    extends JDialog
    implements ActionListener, TreeSelectionListener {
  
  private final Params params;
  private final String module;
  private TreeCategories categories;
  /**
   * Set only when OK is pressed while a category is selected; select returns it after the modal
   * dialog closes, so it stays null on Cancel or close.
   */
  private Code selected;
  private JButton bOk;
  private JButton bCancel;
  
  private DialogPickCat(Frame owner,
                        Params params,
                        String module,
                        String selected)
      throws Exception {
    super(owner, true);
    this.params = params;
    this.module = module;
    init(selected);
  }
  
  private DialogPickCat(Dialog owner,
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
    // Fails before any component is built, so no dialog is shown for a module without categories.
    if(!params.clientUSER.hasCategories(module)) {
      throw new IllegalStateException("Module " + module + " does not have categories");
    }
    Container cont = getContentPane();
    cont.setLayout(new BorderLayout());
    // The ID passed in is handed to the tree as its initial selection; the OK button's starting
    // state below comes from whatever the tree then reports as selected.
    categories = new TreeCategories(params.clientUSER.getCategories(module)
        , selected);
    JScrollPane scroll = new JScrollPane(categories
        , JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
        , JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    cont.add(scroll, BorderLayout.CENTER);
    scroll.setBorder(new CompoundBorder(new TitledBorder(I18n.AToms.tr("Catégories")), new LineBorder(Color.BLACK)));
    scroll.setPreferredSize(new Dimension(240, 300));
    // Single selection keeps getSelectedID and getSelectedName referring to the same node.
    categories.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    categories.addTreeSelectionListener(this);
    JPanel panel = new JPanel(new FlowLayout());
    cont.add(panel, BorderLayout.SOUTH);
    panel.add(bOk = ToolkitHelper.createButton("OK"));
    panel.add(bCancel = ToolkitHelper.createButton("CANCEL"));
    bOk.addActionListener(this);
    bOk.setEnabled(categories.getSelectedID() != null);
    bCancel.addActionListener(this);
    Utils.pack(this);
    // The dialog is modal, so this call blocks until dispose, and the constructor returns only
    // after the user has finished.
    setVisible(true);
  }
  
  public void actionPerformed(ActionEvent event) {
    Object src = event.getSource();
    if(src == bCancel) {
      dispose();
    } else if(src == bOk) {
      String id = categories.getSelectedID();
      // Guards against a click that arrives while nothing is selected; the dialog then stays open.
      if(id != null) {
        selected = new Code(id, categories.getSelectedName());
        dispose();
      }
    }
  }
  
  public void valueChanged(TreeSelectionEvent event) {
    bOk.setEnabled(categories.getSelectedID() != null);
  }
  
  public static Code select(Component owner,
                            Params params,
                            String module,
                            String selected)
      throws Exception {
    // Any owner whose window resolves to neither a Frame nor a Dialog is rejected with
    // IllegalArgumentException.
    Window wood = Utils.getFirstFrameOrDialog(owner);
    DialogPickCat dialog;
    if(wood instanceof Frame) {
      dialog = new DialogPickCat((Frame) wood, params, module, selected);
    } else if(wood instanceof Dialog) {
      dialog = new DialogPickCat((Dialog) wood, params, module, selected);
    } else {
      throw new IllegalArgumentException("Invalid owner: " + wood);
    }
    return dialog.selected;
  }
}
