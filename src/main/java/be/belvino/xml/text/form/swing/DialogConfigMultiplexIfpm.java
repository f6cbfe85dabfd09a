/*
 * Configures a MultiplexIfpm component, which holds three combo boxes, cell, cellDebut and
 * cellFin, each edited through its own button labelled 1 to 3. save appends all three to root, in
 * that order. load reads root itself and sets only cell, and only when root's class attribute
 * names JComboBox.
 */
package be.belvino.xml.text.form.swing;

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

final class DialogConfigMultiplexIfpm extends DialogConfig {

  private JButton bText;
  private JButton bText1;
  private JButton bText2;

  public DialogConfigMultiplexIfpm(Editor editors, Frame f, JComponent c) throws Exception {
    super(editors, f, c);
  }

  public DialogConfigMultiplexIfpm(Editor editors, Dialog d, JComponent c) throws Exception {
    super(editors, d, c);
  }

  protected void init(TablePanel p) throws Exception {

    p.add("Composant de cellule 1: ");
    p.add(bText = ToolkitHelper.createButton("EDIT"));
    p.add(new JLabel());
    bText.addActionListener(this);

    p.add("Composant de cellule 2: ");
    p.add(bText1 = ToolkitHelper.createButton("EDIT"));
    p.add(new JLabel());
    bText1.addActionListener(this);

    p.add("Composant de cellule 3: ");
    p.add(bText2 = ToolkitHelper.createButton("EDIT"));
    p.add(new JLabel());
    bText2.addActionListener(this);
  }

  /**
   * Each button opens the nested configuration for its own cell; other sources go to the base
   * handler.
   */
  public void actionPerformed(ActionEvent e) {
    try {
      if (e.getSource() == bText) {
        config(editor, ((MultiplexIfpm) component).cell);
      } else if (e.getSource() == bText1) {
        config(editor, ((MultiplexIfpm) component).cellDebut);
      } else if (e.getSource() == bText2) {
        config(editor, ((MultiplexIfpm) component).cellFin);
      } else {
        super.actionPerformed(e);
      }
    } catch (Exception ex) {
      params.showErrorMessage(this, ex);
    }
  }

  /**
   * The three cells must be written in this order for a reader that expects cell, then cellDebut,
   * then cellFin.
   */
  static void save(MultiplexIfpm c, Element root) {
    System.out.println("save multiplexIfpm");
    root.addContent(DialogConfig.save(c.cell));
    root.addContent(DialogConfig.save(c.cellDebut));
    root.addContent(DialogConfig.save(c.cellFin));

  }

  static void load(Editor editor, MultiplexIfpm c, Element root) {
    try {
      String className = root.getAttributeValue("class");
      // A missing class attribute throws here and is printed like any other failure.
      if (className.equals("javax.swing.JComboBox")) {
        c.cell = (JComboBox) DialogConfig.load(editor, root);

      }
    } catch (Exception ex) {
      // ignore
      ex.printStackTrace();
    }
  }
}
