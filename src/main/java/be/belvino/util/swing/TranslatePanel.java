/*
 * Titled panel that holds one copy of an edited component per locale and shows the copy for the
 * locale picked in a combo box in the title. The copies are made by serializing the original once
 * and deserializing it once per locale, so every copy has the same named child components. Each
 * copy's descendants are indexed by name per locale; find, getText and setText use these indexes
 * to reach a field of a given locale. Choosing a locale swaps that locale's copy into the centre
 * panel.
 */
package be.belvino.util.swing;

import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public class TranslatePanel extends TitledComponentPanel {

  /**
   * Keys follow the order of the locales array; a repeated locale keeps its first position but
   * holds the last copy.
   */
  private final LinkedHashMap<Locale, JComponent> roots;
  private final LinkedHashMap<Locale, HashMap<String, Component>> components;
  private final JComboBox cb;
  private final JPanel panel;
  private final Locale def;

  public TranslatePanel(final Locale[] locales, final String label, final JComponent original, Locale def) {
    super(new JLabel(label), new JPanel(new BorderLayout()));
    this.cb = new JComboBox(locales);
    addTitle(cb);
    addTitle(Box.createHorizontalGlue());
    // center is the BorderLayout JPanel passed to the superclass constructor.
    this.panel = (JPanel) center;

    try {
      // Serialize the original once and deserialize a copy of it for each locale
      final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
      final ObjectOutputStream oos = new ObjectOutputStream(baos);
      // The original and all its children must be serializable; any failure in this block is
      // rethrown as IllegalStateException.
      oos.writeObject(original);
      oos.close();
      final byte[] content = baos.toByteArray();

      this.roots = new LinkedHashMap(locales.length);
      this.components = new LinkedHashMap<Locale, HashMap<String, Component>>(locales.length);
      for (int i = 0; i < locales.length; i++) {
        final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(content));
        // Each read from a fresh stream over the same bytes yields an independent copy.
        final JComponent panel = (JComponent) ois.readObject();
        roots.put(locales[i], panel);
        HashMap<String, Component> map = new HashMap<String, Component>();
        register(panel, map);
        components.put(locales[i], map);
      }

      // A default that is not among the locales, including null, falls back to the first locale;
      // an empty array fails here and is rethrown as IllegalStateException.
      if (!roots.containsKey(def)) def = locales[0];
      panel.add((Component) roots.get(def), "Center");
      this.def = def;
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }

    cb.setMaximumSize(new Dimension(160, 32));
    cb.setRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
          final boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        Locale l = (Locale) value;
        this.setIcon(ToolkitHelper.getIcon("images/locales/" + l.getLanguage() + ".png"));
        // Locale names are shown in the language of the default locale.
        this.setText(l.getDisplayName(TranslatePanel.this.def == null ? l : TranslatePanel.this.def));
        return this;
      }
    });

    cb.addItemListener(new ItemListener() {
      public void itemStateChanged(final ItemEvent e) {
        // Item listeners fire for both deselection and selection; only the newly selected item is
        // handled.
        if (e.getStateChange() != ItemEvent.SELECTED) return;
        Locale l = (Locale) cb.getSelectedItem();
        panel.removeAll();
        panel.add((Component) roots.get(l), "Center");
        // revalidate and repaint are needed so the replaced child is laid out and shown.
        panel.revalidate();
        panel.repaint();
      }
    });
    // If the default is already selected, no event fires, but its copy was added above, so it is
    // shown either way.
    cb.setSelectedItem(this.def);
  }

  private void register(final Component c, final HashMap<String, Component> map) {
    final String name = c.getName();
    // Unnamed components are not indexed; a repeated name keeps the last component met in this
    // depth-first walk.
    if (name != null) map.put(name, c);
    if (c instanceof Container) {
      final Container cont = (Container) c;
      final int max = cont.getComponentCount();
      for (int i = 0; i < max; i++) {
        register(cont.getComponent(i), map);
      }
    }
  }

  public Component find(final Locale l, final String name) {
    // A locale not passed to the constructor throws NullPointerException; an unknown name returns
    // null.
    return components.get(l).get(name);
  }

  public Set<Locale> getLocales() {
    return Collections.unmodifiableSet(roots.keySet());
  }

  public String getText(final Locale l, final String name) {
    // The named component must be a JTextComponent, otherwise the cast throws ClassCastException.
    final JTextComponent txt = (JTextComponent) find(l, name);
    return txt.getText();
  }

  public void setText(final Locale l, final String name, final String text) {
    final JTextComponent txt = (JTextComponent) find(l, name);
    txt.setText(text);
  }

}
