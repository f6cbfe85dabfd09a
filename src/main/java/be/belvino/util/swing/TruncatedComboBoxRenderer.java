package be.belvino.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Combo box renderer that clips the displayed text to the width of the list,
 * ending it with "..." when it does not fit. The full text is set as the
 * tooltip of the list for the selected element.
 */
public final class TruncatedComboBoxRenderer extends BasicComboBoxRenderer {

  public TruncatedComboBoxRenderer(final int width) {
    // A single space gives a preferred height taken from the font. The width is then forced to the
    // given value.
    setText(" ");
    final Dimension d = getPreferredSize();
    d.width = width;
    setPreferredSize(d);
    setSize(d);
  }

  @Override
  public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
      final boolean cellHasFocus) {
    try {
      final String text;
      if (value == null) {
        text = "";
      }
      else {
        text = value.toString();
      }
      final Color bg, fg;
      if (isSelected) {
        bg = list.getSelectionBackground();
        fg = list.getSelectionForeground();
        // Index -1 is the combo's own display area, so the tooltip is set only for selected
        // entries in the popup list.
        if (index >= 0) {
          list.setToolTipText(text);
        }
      }
      else {
        bg = list.getBackground();
        fg = list.getForeground();
      }
      setBackground(bg);
      setForeground(fg);
      final Font font = list.getFont();
      setFont(font);
      // Before the list is laid out its width is 0, so every entry shows "...".
      setText(clip(this.getFontMetrics(font), text, list.getWidth()));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return this;
  }

  private String clip(final FontMetrics m, final String s, final int width) {
    if (s == null) return null;
    final int len = s.length();
    // Tries the longest prefix first and stops at the first one strictly narrower than width. If
    // none fits, "..." is returned even if too wide.
    for (int i = len; i > 0; --i) {
      final String str;
      if (i == len) {
        str = s;
      }
      else {
        str = s.substring(0, i) + "...";
      }
      if (m.stringWidth(str) < width) return str;
    }
    return "...";
  }

}
