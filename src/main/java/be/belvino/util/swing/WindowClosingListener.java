package be.belvino.util.swing;

import java.awt.AWTEvent;

/**
 * All listeners that want to be fired when the user closes a window
 * (JFrame, JDialog, JInternalFrame) must implement this interface.
 */
public interface WindowClosingListener {

  /**
   * Called when the user closes a window.
   * 
   * @param evt
   */
  void windowClosing(AWTEvent evt);

}
