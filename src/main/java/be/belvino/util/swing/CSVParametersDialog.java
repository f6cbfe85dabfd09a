/*
 * Shows a modal dialog that asks for a CSV field separator and text delimiter, and optionally a
 * charset, then returns the choice to the caller. Each static getter calls prepare, which builds
 * the dialog on the window found for the parent, packs it and shows it. Because the dialog is
 * modal, setVisible blocks until OK or Cancel disposes it. OK copies the panel's values into the
 * parameters and charset fields and saves them as defaults; Cancel leaves them null.
 */
package be.belvino.util.swing;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.data.ObjectPair;
import be.belvino.util.data.Pair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class CSVParametersDialog extends JDialog {
  private CSVParametersInterface csvi;
  /**
   * Two chars from the panel: index 0 is the field separator and index 1 the text delimiter; stays
   * null when the dialog is closed without OK.
   */
  private char[] parameters;
  /**
   * Stays null unless the charset row was built and OK was pressed.
   */
  private Charset charset;

  /**
   * Accepts directories, so the user can browse, and files whose names end in lower-case ".csv";
   * "DATA.CSV" is rejected because endsWith is case-sensitive.
   */
  public static final FileFilter CSV_FILTER = new FileFilter() {
    public String getDescription() {
      return "CSV";
    }

    public boolean accept(File file) {
      if (file.isDirectory()) {
        return true;
      }
      return file.getName().endsWith(".csv");
    }
  };

  private CSVParametersDialog(Frame frame, Pair<JComponent>[] extras, boolean addCharset) {
    super(frame, I18n.AToms.tr("Param\u00e8tres CSV"), true);
    init(extras, addCharset);
  }

  private CSVParametersDialog(Dialog dialog, Pair<JComponent>[] extras, boolean addCharset) {
    super(dialog, I18n.AToms.tr("Param\u00e8tres CSV"), true);
    init(extras, addCharset);
  }

  /**
   * The settings panel goes in the centre and OK/Cancel in the south; each extra pair becomes a
   * new panel row, with its string as the label.
   */
  private void init(Pair<JComponent>[] extras, boolean addCharset) {
    getContentPane().setLayout(new BorderLayout());

    csvi = new CSVParametersInterface(addCharset);
    getContentPane().add(csvi, BorderLayout.CENTER);
    if (extras != null) {
      for (Pair<JComponent> component : extras) {
        csvi.add(component.string, component.object);
      }
    }
    JPanel south = new JPanel(new FlowLayout());
    getContentPane().add(south, BorderLayout.SOUTH);
    JButton validate = new JButton(I18n.AToms.tr("OK"));
    south.add(validate);
    validate.addActionListener(new OKListener());
    JButton annule = new JButton(I18n.AToms.tr("Annuler"));
    south.add(annule);
    annule.addActionListener(new CancelListener());
  }

  public static char[] getCSVParameters(Component parent) {
    return getCSVParameters(parent, null);
  }

  public static char[] getCSVParameters(Component parent, Pair<JComponent>[] extras) {
    // Returns null when the user cancels.
    return prepare(parent, extras, false).parameters;
  }

  public static ObjectPair<Charset, char[]> getCSVParametersWithCharset(Component parent) {
    return getCSVParametersWithCharset(parent, null);
  }

  public static ObjectPair<Charset, char[]> getCSVParametersWithCharset(Component parent, Pair<JComponent>[] extras) {
    CSVParametersDialog instance = prepare(parent, extras, true);
    // A cancelled dialog yields null rather than a pair holding a null array.
    if (instance.parameters == null) {
      return null;
    }
    return new ObjectPair<Charset, char[]>(instance.charset, instance.parameters);
  }

  private static CSVParametersDialog prepare(Component parent, Pair<JComponent>[] extras, boolean addCharset) {
    CSVParametersDialog instance;
    Window window = Utils.getFirstFrameOrDialog(parent);
    // Dialog is tested before Frame; any other result, including no window, is rejected.
    if (window instanceof Dialog) {
      instance = new CSVParametersDialog((Dialog)window, extras, addCharset);
    } else if (window instanceof Frame) {
      instance = new CSVParametersDialog((Frame)window, extras, addCharset);
    } else {
      throw new IllegalArgumentException("No parent Frame or Dialog found");
    }
    Utils.pack(instance);
    // Blocks here while the modal dialog is open, so the listeners have set the fields (or left
    // them null) by the time this returns.
    instance.setVisible(true);

    return instance;
  }

  private class OKListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The values are stored before dispose because dispose unblocks the caller, which reads them
      // right away.
      parameters = csvi.getParameters();
      charset = csvi.getCharset();
      csvi.saveProperties();
      dispose();
    }
  }

  private class CancelListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      dispose();
    }
  }
}
