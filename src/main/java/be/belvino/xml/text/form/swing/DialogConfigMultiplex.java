/*
 * Configures a Multiplex component, whose cell combo box is edited in a nested configuration
 * dialog opened by the edit button. save and load write and read that cell as XML through
 * DialogConfig. load prints any failure and leaves the previous cell in place.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.text.Editor;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jdom.Element;

final class DialogConfigMultiplex extends DialogConfig {

  private JButton bText;

  public DialogConfigMultiplex(Editor editors, Frame f, JComponent c) throws Exception {
    super(editors, f, c);
  }

  public DialogConfigMultiplex(Editor editors, Dialog d, JComponent c) throws Exception {
    super(editors, d, c);
  }

  protected void init(TablePanel p) throws Exception {
    p.add(I18n.AToms.tr("Composant de cellule :"));
    p.add(bText = ToolkitHelper.createButton("EDIT"));
    bText.addActionListener(this);
    p.add(new JLabel());
  }

  public void actionPerformed(ActionEvent e) {
    try {
      if (e.getSource() == bText) {
        // Opens the standard configuration dialog for the cell component.
        config(editor, ((Multiplex) component).cell);
      } else {
        super.actionPerformed(e);
      }
    } catch (Exception ex) {
      params.showErrorMessage(this, ex);
    }
  }

  static void save(Multiplex c, Element root) {
    root.addContent(DialogConfig.save(c.cell));
  }

  static void load(Editor editor, Multiplex c, Element root) {
    try {
      // The element must describe a JComboBox; any other class fails the cast, and the exception
      // is printed.
      c.cell = (JComboBox) DialogConfig.load(editor, root);
    } catch (Exception ex) {
      // ignore
      ex.printStackTrace();
    }
  }
}
