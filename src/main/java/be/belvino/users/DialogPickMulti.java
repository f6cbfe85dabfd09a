/*
 * Shows a modal dialog that edits a set of users held in a JDOM Element through a UsersPanel,
 * adding OK and Cancel to that panel's own button bar. The static select blocks until the dialog
 * is disposed and then returns element. That is the panel's result after OK, or the input element
 * after Cancel or closing the window. A null input is replaced by an empty users element before
 * the panel is built.
 */
package be.belvino.users;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.jdom.Element;

public final class DialogPickMulti
  extends JDialog
  implements ActionListener
  {
  private Params params;
  private UsersPanel usersPanel;
  /**
   * Keeps the element as it was passed in, so Cancel can put it back as the result.
   */
  private Element initial;
  private Element element;
  private JButton bOk;
  private JButton bCancel;
  
  private DialogPickMulti(Frame owner,
                          Params params,
                          Element value)
      throws Exception {
    super(owner, I18n.AToms.tr("Sélection multiple"), true);
    init(params, value);
  }

  private DialogPickMulti(Dialog owner,
                          Params params,
                          Element value)
      throws Exception {
    super(owner, I18n.AToms.tr("Sélection multiple"), true);
    init(params, value);
  }
  private void init(Params params, Element value)
      throws Exception {
    this.params = params;
    if(value == null) {
      value = new Element("users");
    }
    element = value;
    initial = value;
    getContentPane().setLayout(new GridLayout(1, 1));
    // The panel receives the same element, with a null input already replaced, that element and
    // initial refer to.
    getContentPane().add(usersPanel = new UsersPanel(params, value));
    JPanel buttonsPanel = usersPanel.getButtonsPanel();
    buttonsPanel.add(bOk = ToolkitHelper.createButton("OK"));
    bOk.addActionListener(this);
    buttonsPanel.add(bCancel = ToolkitHelper.createButton("CANCEL"));
    bCancel.addActionListener(this);
    // Closing the window disposes without changing element, so the result is then the initial
    // value.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    Utils.pack(this);
    setVisible(true);
  }

  public static Element select(Component owner,
                          Params params,
                          Element value)
      throws Exception {
    Window wood = Utils.getFirstFrameOrDialog(owner);
    if(wood instanceof Frame) {
      return new DialogPickMulti((Frame)wood, params, value).element;
    }
    if(wood instanceof Dialog) {
      return new DialogPickMulti((Dialog)wood, params, value).element;
    }
    throw new IllegalArgumentException("invalid owner");
  }
  
  public void actionPerformed(ActionEvent event) {
    Object src = event.getSource();
    try {
      if(src == bOk) {
        // If the panel's get throws, the error is shown and the dialog stays open, so the user can
        // correct the input or cancel.
        element = usersPanel.get();
        dispose();
      } else if(src == bCancel) {
        element = initial;
        dispose();
      }
    } catch(Exception e) {
      params.showErrorMessage(this, e);
    }
  }
}
