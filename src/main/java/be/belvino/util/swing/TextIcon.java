/*
 * Wraps another icon and paints a short text centred over it, optionally inside a filled and
 * outlined box. The reported size is always the wrapped icon's size, so the text plays no part in
 * layout.
 */
package be.belvino.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

public class TextIcon implements Icon {

  private final Icon icon;
  private final Font font;
  private final Color background, foreground;
  private final String text;

  public TextIcon(final Icon icon, final Font font, final String text, final Color background, final Color foreground) {
    super();
    // The icon, font and foreground are required. Text and background may be null: null or empty
    // text paints only the wrapped icon, and a null background skips the box.
    if (icon == null) throw new NullPointerException();
    if (font == null) throw new NullPointerException();
    if (foreground == null) throw new NullPointerException();
    this.icon = icon;
    this.font = font;
    this.text = text;
    this.background = background;
    this.foreground = foreground;
  }

  public int getIconHeight() {
    return icon.getIconHeight();
  }

  public int getIconWidth() {
    return icon.getIconWidth();
  }

  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    icon.paintIcon(c, g, x, y);
    if (text == null || text.length() == 0) return;

    final Font oldFont = g.getFont();
    g.setFont(font);
    FontMetrics metrics = g.getFontMetrics();
    int w = getIconWidth();
    int h = getIconHeight();
    int tw = metrics.stringWidth(text);
    int th = metrics.getAscent();
    // The box is 2 pixels larger than the text in each direction. Example: a 32x32 icon, text
    // width 20 and ascent 10 give a 22x12 box at x+5, y+10.
    final int delta = 2;

    if (background != null) {
      g.setColor(background);
      g.fillRect(x + (w - (tw + delta)) / 2, y + (h - (th + delta)) / 2, tw + delta, th + delta);
    }
    // The foreground colour is used for both the box outline and the text.
    g.setColor(foreground);
    if (background != null) g.drawRect(x + (w - (tw + delta)) / 2, y + (h - (th + delta)) / 2, tw + delta, th + delta);
    // With the example above, the text starts at x+6 and its baseline is at y+21, so its 10-pixel
    // ascent spans y+11 to y+21 inside the box.
    g.drawString(text, x + (w - tw) / 2, y + (h + th) / 2); // baseline chosen so the text is vertically centred on the icon
    g.setFont(oldFont);
  }

}
