package be.belvino.xml.text;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Abstract class providing common functionalities to classes managing the
 * configuration dialogs.
 * 
 * 
 */

abstract class AbstractConfig implements ItemListener {
  private final Editor editor;
  protected final JPanel panel;
  protected final BlockInfo info;
  private volatile boolean blocked;

  protected AbstractConfig(Editor editor, JPanel panel, BlockInfo info) {
    this.editor = editor;
    this.panel = panel;
    this.info = info;
  }

  protected JRadioButton create(JPanel p, String action) {
    return create(p, action, editor.getFullName(action));
  }

  protected JRadioButton create(JPanel p, String action, String label) {
    // The button starts selected when its action name equals the ancestor's tag.
    JRadioButton rb = new JRadioButton(label, action.equals(info.ancestor.tag));
    p.add(rb);
    rb.addItemListener(this);
    // The action name is stored as the component name, and itemStateChanged reads it back from
    // there.
    rb.setName(action);
    return rb;
  }
  

  /**
   * Called when the user select on of the configuration option (= one of the
   * radiobuttons created through the <CODE>create</CODE> method)
   */
  protected abstract Block action(String action);

  /**
   * Only SELECTED events act, so the deselection event from the radio button being switched off is
   * ignored. The blocked flag drops events raised while one is being handled, such as those caused
   * by moveTo.
   */
  public void itemStateChanged(ItemEvent e) {
    if (blocked || e.getStateChange() != ItemEvent.SELECTED)
      return;

    blocked = true;
    try {
      if (e.getSource() instanceof JRadioButton) {
        Block destination;
        String action = ((JRadioButton) e.getSource()).getName();
        if (action != null && (destination = action(action)) != null) {
          // Important : touching the ancestor will change the
          // BlockInfo value for each of the block descendants
          info.change();
          info.ancestor.touch();
          editor.moveTo(destination);
        }
      }
    } finally {
      // This runs even when action() throws, so later selections are not ignored forever.
      blocked = false;
    }
  }

}
