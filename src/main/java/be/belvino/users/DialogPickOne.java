/*
 * Shows a modal dialog for searching users and/or groups by name and picking one. The pick is
 * returned as a JDOM user or group element with an id attribute and the display name as text.
 * Search trims the text field and reloads the inner table model from the client, filtered by the
 * pickUser and pickGroup flags. OK turns the selected row into the result, Administrator returns a
 * fixed user with id -1, and Cancel or close returns null. select blocks while the modal dialog is
 * shown and reads result after it has been disposed.
 */
package be.belvino.users;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.JTableHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

public final class DialogPickOne
  extends JDialog
  implements ActionListener, ListSelectionListener {
  
  private Params params;
  private JTextField tfName;
  private Model model;
  private JTable table;
  /**
   * Stays null unless OK with a selected row or the Administrator button sets it; select returns
   * this value.
   */
  private Element result;
  private boolean pickUser;
  private boolean pickGroup;
  private JButton bSearch;
  private JButton bAdmin;
  private JButton bOk;
  private JButton bCancel;
  
  private DialogPickOne(Frame owner, Params params, boolean pickUser, boolean pickGroup, String initialValue)
      throws Exception {
    super(owner, I18n.AToms.tr("Sélection"), true);
    init(params, pickUser, pickGroup, initialValue);
  }
  
  private DialogPickOne(Dialog owner, Params params, boolean pickUser, boolean pickGroup, String initialValue)
      throws Exception {
    super(owner, I18n.AToms.tr("Sélection"), true);
    init(params, pickUser, pickGroup, initialValue);
  }
  
  private void init(Params params, boolean pickUser, boolean pickGroup, String initialValue)
      throws Exception {
    this.params = params;
    this.pickUser = pickUser;
    this.pickGroup = pickGroup;
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(tfName = new JTextField(32), BorderLayout.NORTH);
    getContentPane().add(new JScrollPane(table = new JTable(model = new Model())), BorderLayout.CENTER);
    JPanel panel = new JPanel(new FlowLayout());
    getContentPane().add(panel, BorderLayout.SOUTH);
    panel.add(bSearch = new JButton(I18n.AToms.tr("Chercher"), ToolkitHelper.getIcon("images/user_magnify.gif")));
    bSearch.addActionListener(this);
    panel.add(bAdmin = ToolkitHelper.getCompositeButton(I18n.AToms.tr("Administrateur"), "images/user.gif", "images/mini_password.gif"));
    bAdmin.addActionListener(this);
    panel.add(bOk = ToolkitHelper.createButton("OK"));
    bOk.setEnabled(false);
    bOk.addActionListener(this);
    panel.add(bCancel = ToolkitHelper.createButton("CANCEL"));
    bCancel.addActionListener(this);
    table.getSelectionModel().addListSelectionListener(this);
    JTableHelper.forceIconRenderer(table);
    // Making Search the default button lets Enter in the name field run a search instead of
    // confirming.
    getRootPane().setDefaultButton(bSearch);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    tfName.requestFocusInWindow();
    Utils.pack(this);
    setVisible(true);
  }
  
  public static Element select(Component owner,
                               Params params,
                               boolean pickUser,
                               boolean pickGroup)
      throws Exception {
    Window wood = Utils.getFirstFrameOrDialog(owner);
    if(wood instanceof Frame) {
      return new DialogPickOne((Frame) wood, params, pickUser, pickGroup, null).result;
    }
    if(wood instanceof Dialog) {
      return new DialogPickOne((Dialog) wood, params, pickUser, pickGroup, null).result;
    }
    throw new IllegalArgumentException("invalid owner");
  }
  
  public void actionPerformed(ActionEvent event) {
    Object src = event.getSource();
    try {
      if(src == bSearch) {
        model.reload();
      } else if(src == bAdmin) {
        // The administrator entry does not come from a search: it always has id -1 and uses the
        // button's own label as its text.
        result = new Element("user").setAttribute("id", "-1").setText(bAdmin.getText());
        dispose();
      } else if(src == bOk) {
        int row = table.getSelectedRow();
        if(row >= 0) {
          // Each row array holds the id at index 0, the identifier at index 1 and the name at
          // index 2. No sorter is set, so the view row equals the model row.
          String[] datum = model.data.get(row);
          // A non-null identifier marks a user row, and null marks a group; for example, the row
          // {"12", null, "Sales"} yields a group element with id 12 and text Sales.
          if(datum[1] != null) {
            result = new Element("user").setAttribute("id", datum[0]).setText(datum[2]);
          } else {
            result = new Element("group").setAttribute("id", datum[0]).setText(datum[2]);
          }
          dispose();
        }
      } else if(src == bCancel) {
        dispose();
      }
    } catch(Exception e) {
      params.showErrorMessage(this, e);
    }
  }
  
  public void valueChanged(ListSelectionEvent event) {
    if(event.getSource() == table.getSelectionModel()) {
      // Only the table's own selection model counts; OK is enabled while any row is selected.
      bOk.setEnabled(table.getSelectedRow() >= 0);
    }
  }
  
  final class Model
    extends AbstractTableModel {
    /**
     * Rows as returned by the client search; replaced wholesale on each reload.
     */
    private ArrayList<String[]> data = new ArrayList<String[]>(32);
    
    public int getColumnCount() {
      return 3;
    }
    
    public int getRowCount() {
      return data.size();
    }
    
    public Class getColumnClass(int column) {
      return (column == 0) ? ImageIcon.class : String.class;
    }
    
    public String getColumnName(int column) {
      if(column == 0) {
        return I18n.AToms.tr("Type");
      } else if(column == 1) {
        return I18n.AToms.tr("Identifiant");
      } else if(column == 2) {
        return I18n.AToms.tr("Nom");
      }
      return null;
    }
    
    public Object getValueAt(int row, int column) {
      String[] datum = data.get(row);
      switch(column) {
        case 0:
          // A null identifier is what marks a group row, matching the user/group choice OK makes.
          return (datum[1] == null) ? ClientUSER.ICON_GROUP : ClientUSER.ICON_USER;
        case 1:
          return datum[1];
        case 2:
          return datum[2];
      }
      return null;
    }
    
    /**
     * Clears the rows first, so a failed search leaves an empty table. The trimmed text is written
     * back to the field before the client search, which uses the pickUser and pickGroup flags.
     * Errors are printed and shown to the user instead of being thrown.
     */
    void reload() {
      data.clear();
      try {
        String text = tfName.getText().trim();
        tfName.setText(text);
        data = params.clientUSER.findUserOrGroup(text, pickUser, pickGroup);
      } catch(Exception e) {
        e.printStackTrace();
        params.showErrorMessage(DialogPickOne.this, e);
      } finally {
        // Fired in finally, so the table repaints after both success and failure.
        fireTableDataChanged();
        if(data.size() == 1) {
          // When exactly one row matches, it is selected automatically, which enables OK through
          // the selection listener.
          table.selectAll();
        }
      }
    }
  }
}
