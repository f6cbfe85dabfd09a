package be.belvino.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Instances of this class are used to add a custom component (eg a button, a
 * text field etc) into the border area of another element. This is often
 * encountered in eclipse (checkboxes inside the borders of some panels...).
 */
public class TitledComponentPanel extends JPanel implements Border {

  /**
   * An empty-titled border draws just the frame line. The title area is the box of components
   * instead.
   */
  private static final Border BORDER = BorderFactory.createTitledBorder("");

  private final Box box;
  protected final Component top, center;

  public TitledComponentPanel(final Component center) {
    this(null, center);
  }

  public TitledComponentPanel(final Component top, final Component center) {
    super(new BorderLayout());
    this.top = top;
    this.center = center;
    add(center, "Center");
    // Use a box holding the title components, starting with a small strut on the left
    box = Box.createHorizontalBox();
    box.add(Box.createHorizontalStrut(5));
    // Add the box to the top of this panel
    add(box, BorderLayout.NORTH);
    // top may be null, which addTitle ignores.
    addTitle(this.top);
    // The panel is its own border, so paintBorder can line the frame up with the title box.
    setBorder(this);
  }

  /**
   * Add a label with the given text.
   * 
   * @param label null values are ignored.
   */
  public void addTitle(final String label) {
    if (label != null) {
      final JLabel l = new JLabel(label);
      l.setOpaque(true);
      addTitle(l);
    }
  }

  /**
   * 
   * @param comp null values are ignored
   */
  public void addTitle(final Component comp) {
    if (comp != null) {
      // Opaque title components hide the border line passing behind them.
      if (comp instanceof JComponent) {
        ((JComponent) comp).setOpaque(true);
      }
      box.add(comp);
    }
  }

  public boolean isBorderOpaque() {
    return BORDER.isBorderOpaque();
  }

  public void paintBorder(final Component c, final Graphics g, final int _x, final int _y, final int width, final int height) {
    // Paint the center (the component close to the line is vertically centered)
    final int offset = box.getHeight() / 2;
    BORDER.paintBorder(c, g, _x, _y + offset, width, height - offset);
  }

  public Insets getBorderInsets(final Component c) {
    // Fixed insets, whatever the title row's height.
    return new Insets(4, 8, 6, 4);
  }

}
