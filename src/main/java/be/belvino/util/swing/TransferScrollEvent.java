/*
 * Shared mouse wheel listener for scroll panes. When the wheel turns up at the very top of the
 * view, or down at the very bottom, it consumes the event and dispatches a copy to the scroll
 * pane's parent, so an enclosing component can go on scrolling. The listener holds no state, and
 * its only instance comes from get().
 */
package be.belvino.util.swing;

import java.awt.Container;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Passes mouse wheel events of a scroll pane on to its parent once the view
 * has reached its top or bottom.
 */
public class TransferScrollEvent implements MouseWheelListener {

  private static final TransferScrollEvent singleton = new TransferScrollEvent();

  public static TransferScrollEvent get() {
    return singleton;
  }

  private TransferScrollEvent() {
  }

  public void mouseWheelMoved(final MouseWheelEvent event) {
    if (event.isConsumed()) return;
    final Object source = event.getSource();
    if (!(source instanceof JScrollPane)) return;
    final JScrollPane scroller = (JScrollPane) source;
    boolean transferEvent = false;
    final JViewport vp = scroller.getViewport();
    if (event.getWheelRotation() < 0) {
      // A negative rotation means scrolling up, which is transferred only when the view is already
      // at its top.
      transferEvent = (vp.getViewPosition().y <= 0);
    }
    else if (event.getWheelRotation() > 0) {
      // Example: a view 500 high with a 200-pixel extent at position 300 gives 300 + 200 >= 500,
      // so the view is at its bottom.
      transferEvent = (vp.getViewPosition().y + vp.getExtentSize().height >= vp.getViewSize().height);
    }
    if (transferEvent) {
      final Container parent = scroller.getParent();
      if (parent != null) {
        event.consume();
        // The copy has the parent as its source but keeps the original x and y, which stay
        // relative to the scroll pane.
        parent.dispatchEvent(new MouseWheelEvent(parent, event.getID(), event.getWhen(), event.getModifiers(), event.getX(),
            event.getY(), event.getClickCount(), event.isPopupTrigger(), event.getScrollType(), event.getScrollAmount(),
            event.getWheelRotation()));
      }
    }
  }

}
