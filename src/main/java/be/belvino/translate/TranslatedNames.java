package be.belvino.translate;

import be.belvino.util.StringHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A resource bundle names panel
 */
class TranslatedNames extends JPanel {
  /**
   * The module
   */
  private final ModuleTranslator module;
  /**
   * The names
   */
  private final JTextField[] names;
  /**
   * The current names
   */
  private Map<Locale, String> currentNames;
  /**
   * The GridBagConstraints for this panel
   */
  final GridBagConstraints gbc;

  /**
   * Constructs a TranslatedNames
   *
   * @param module the module
   */
  TranslatedNames(final ModuleTranslator module) {
    // Labels go in column 0 with weight 0 and fields in column 1 with weight 1, so only the text
    // fields take extra width. Each locale gets its own row.
    super(new GridBagLayout());
    this.module = module;
    gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0
        , GridBagConstraints.WEST
        , GridBagConstraints.HORIZONTAL
        , new Insets(1, 1, 1, 1),
        0,
        0
    );
    names = new JTextField[this.module.locales.length];
    for (int i = 0; i < this.module.locales.length; i++) {
      add(new JLabel(StringHelper.localeToString(this.module.locales[i])), gbc);
      gbc.gridx = 1;
      gbc.weightx = 1;
      names[i] = new JTextField();
      // Fields start disabled until loadNames enables them according to writeLocales.
      names[i].setEditable(this.module.writeLocales[i]);
      names[i].setEnabled(false);
      add(names[i], gbc);
      gbc.gridx = 0;
      gbc.gridy++;
      gbc.weightx = 0;
    }
  }

  /**
   * Sets if the names must be editable
   *
   * @param editable true to make names editables
   */
  void setEditable(final boolean editable) {
    for (int i = 0; i < names.length; i++) {
      names[i].setEditable(editable);
    }
  }

  /**
   * Set all component of this panel visible or not
   *
   * @param visible if the panel should be visible
   */
  void setVisibleFields(final boolean visible) {
    for (int i = 0; i < names.length; i++) {
      names[i].setVisible(visible);
    }
    revalidate();
  }

  /**
   * Selects which locales are writables
   *
   * @param write should have at least as much elements as there is locales
   */
  void setWritable(final boolean[] write) {
    // Only the first names.length entries are read. Any extra entries are ignored.
    if (write.length < names.length)
      throw new IllegalArgumentException("write must have at least as much elements as locales");
    for (int i = 0; i < names.length; i++) {
      names[i].setEnabled(write[i]);
    }
  }

  /**
   * Loads the names from the given group (in the selected locale)
   *
   * @param group id of the group
   * @return true if loaded
   */
  boolean loadNames(final int group) {
    Map<Locale, String> map;
    try {
      // On failure the error is shown and the fields and currentNames keep their previous state.
      map = module.params.clientTranslator.getTranslationMapLocaleToString(group);
    } catch (final Exception e) {
      module.params.showErrorMessage(module.main.owner, e);
      return false;
    }
    for (int i = 0; i < names.length; i++) {
      String str = map.get(module.locales[i]);
      // A missing locale is stored as "" in the map. An untouched empty field then matches it in
      // save() and does not count as a change.
      if (str == null) {
        str = "";
        map.put(module.locales[i], str);
      }
      names[i].setText(str);
      names[i].setEnabled(module.writeLocales[i]);
    }
    currentNames = map;
    return true;
  }

  /**
   * Clears all loaded names
   */
  void clearNames() {
    for (int i = 0; i < names.length; i++) {
      names[i].setText("");
      names[i].setEnabled(false);
    }
    currentNames = null;
  }

  /**
   * Saves the editable names - If something has been modified it returns the
   * full list of available names - Else it return null
   *
   * @return null if nothing has been modified
   */
  Map<Locale, String> save() {
    // Nothing has been loaded, so there is nothing to save.
    if (currentNames == null) return null;
    // A copy keeps currentNames as the baseline. Only writable locales are overwritten; the others
    // keep their loaded value.
    final Map<Locale, String> map = new HashMap<Locale, String>(currentNames);
    for (int i = 0; i < names.length; i++) {
      if (module.writeLocales[i]) {
        map.put(module.locales[i], names[i].getText());
      }
    }
    if (currentNames.equals(map)) {
      return null;
    }
    return map;
  }

  /**
   * Should be called only if save returned a wrote map to current names
   *
   * @param names the new names
   */
  void resetCurrent(final Map<Locale, String> names) {
    // currentNames must be non-null, and names must be a different map. clear() runs first, so
    // passing currentNames itself would leave it empty.
    currentNames.clear();
    currentNames.putAll(names);
  }
}
