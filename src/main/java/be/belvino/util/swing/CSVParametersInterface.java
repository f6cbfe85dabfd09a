/*
 * Builds the grid of CSV settings rows and keeps the last choice in the client properties. The
 * constructor fills the separator and delimiter combos with items whose ids are character codes,
 * then preselects the ids stored under CSV.FIELD and CSV.TEXT. When asked, it also adds a charset
 * combo seeded from CSV.CHARSET. Callers can append rows with add, read the selection with
 * getParameters and getCharset, and persist it with saveProperties.
 */
package be.belvino.util.swing;

import be.belvino.atoms.I18n;
import be.belvino.remote.Client;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.data.MapIntObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CSVParametersInterface extends JPanel {
  private JComboBox fieldseparator;
  private JComboBox textdelimiter;
  private JComboBox cbcharset;
  /**
   * Next free grid row: 2 after the two fixed rows, or 3 when the charset row exists; add
   * increments it.
   */
  private int nblines;

  public CSVParametersInterface(boolean addCharset) {
    setLayout(new GridBagLayout());
    add(new JLabel(I18n.AToms.tr("S\u00e9parateur de champs :")), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    add(fieldseparator = new JComboBox(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    // One id-to-item map serves both combos, so a stored id is looked up without regard to which
    // list it belongs to.
    MapIntObject<Item> items = new MapIntObject<Item>();
    Item added;
    fieldseparator.addItem(added = new Item(44, I18n.AToms.tr("Virgule")));
    items.put(added.id, added);
    fieldseparator.addItem(added = new Item(59, I18n.AToms.tr("Point-virgule")));
    items.put(added.id, added);
    fieldseparator.addItem(added = new Item('\t', I18n.AToms.tr("Tabulation")));
    items.put(added.id, added);
    add(new JLabel("D\u00e9limiteur de texte:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    add(textdelimiter = new JComboBox(), new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    textdelimiter.addItem(added = new Item(34, I18n.AToms.tr("Guillemet double")));
    items.put(added.id, added);
    textdelimiter.addItem(added = new Item(39, I18n.AToms.tr("Guillemet simple")));
    items.put(added.id, added);

    Properties props = Client.loadProperties();
    // The stored value is an int code, and a missing key falls back to the comma's code; when the
    // lookup finds no item, the combo keeps its first entry, which JComboBox selects on the first
    // addItem.
    Item item = items.get(StringHelper.parseInt(props.getProperty("CSV.FIELD", String.valueOf((int)',')), -1));
    if (item != null) {
      fieldseparator.setSelectedItem(item);
    }
    item = items.get(StringHelper.parseInt(props.getProperty("CSV.TEXT", String.valueOf((int)',')), -1));
    if (item != null) {
      textdelimiter.setSelectedItem(item);
    }

    if (addCharset) {
      add(new JLabel(I18n.AToms.tr("Codage des caract\u00e8res :")), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
      add(cbcharset = new JComboBox(), new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
      // Lists every charset the JVM reports, in the sorted name order of availableCharsets; the
      // combo holds Charset objects, which getCharset casts back.
      for (Map.Entry charset : Charset.availableCharsets().entrySet()) {
        cbcharset.addItem(charset.getValue());
      }
      // Without a stored name, the platform default charset is preselected.
      Charset charset = Charset.forName(props.getProperty("CSV.CHARSET", Charset.defaultCharset().name()));
      cbcharset.setSelectedItem(charset);
      nblines = 3;
    } else {
      nblines = 2;
    }
  }

  /**
   * The label goes in column 0 only when it is non-empty; the component always takes column 1 of
   * the current row and stretches horizontally.
   */
  void add(String label, JComponent component) {
    if (label != null && label.length() > 0) {
      add(new JLabel(label), new GridBagConstraints(0, nblines, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
    }
    add(component, new GridBagConstraints(1, nblines, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
    nblines++;
  }

  /**
   * Each item id is cast to char: index 0 is the field separator and index 1 the text delimiter.
   */
  public char[] getParameters() {
    char[] res = new char[2];
    res[0] = (char)((Item)fieldseparator.getSelectedItem()).id;
    res[1] = (char)((Item)textdelimiter.getSelectedItem()).id;
    return res;
  }

  /**
   * Returns null when the panel was built without the charset row.
   */
  public Charset getCharset() {
    if (cbcharset == null) {
      return null;
    }
    return (Charset)cbcharset.getSelectedItem();
  }

  /**
   * Reloads the properties, writes the ids as decimal strings and the charset name, then saves;
   * CSV.CHARSET keeps its old value when there is no charset row or no selection.
   */
  public void saveProperties() {
    Properties props = Client.loadProperties();
    props.setProperty("CSV.FIELD", String.valueOf(((Item)fieldseparator.getSelectedItem()).id));
    props.setProperty("CSV.TEXT", String.valueOf(((Item)textdelimiter.getSelectedItem()).id));
    if (cbcharset != null) {
      Charset charset = (Charset)cbcharset.getSelectedItem();
      if (charset != null) {
        props.setProperty("CSV.CHARSET", charset.name());
      }
    }
    Client.saveProperties();
  }
}
