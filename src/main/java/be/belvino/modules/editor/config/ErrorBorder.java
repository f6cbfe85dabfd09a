package be.belvino.modules.editor.config;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

/**
 * Marks an invalid component by wrapping its existing border inside a red line, so the original
 * border can be restored later.
 */
final class ErrorBorder extends CompoundBorder {
  
  private static final LineBorder ERROR = new LineBorder(Color.red);
  
  static void setBorder(JComponent c, boolean ok) {
    final Border border = c.getBorder();
    if (ok) {
      if (border instanceof ErrorBorder) {
        // Unwrapping restores the exact border the component had before it was flagged.
        c.setBorder(((ErrorBorder) border).getInsideBorder());
      }
    } else {
      // Already flagged, so it is not wrapped a second time and one unwrap always restores the
      // original.
      if (border instanceof ErrorBorder) {
        // do nothing
      } else {
        c.setBorder(new ErrorBorder(border));
      }
    }
  }
  
  private ErrorBorder(Border border) {
    super(ERROR, border);
  }
}
