/*
 * Saves and restores where a tool bar is docked inside a BorderLayout parent, under a
 * caller-chosen key in the properties returned by Client.loadProperties(). Saving records the tool
 * bar's BorderLayout constraint string. Restoring reads that string back, re-adds the tool bar
 * under it and sets a matching orientation. Both methods return at once when the tool bar has no
 * parent or the parent's layout is not a BorderLayout, so a restore must run after the tool bar
 * has been added to its container.
 */
package be.belvino.util.swing;

import be.belvino.remote.Client;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JToolBar;

public final class SwingHelper {

  public static void saveToolBarPosition(JToolBar toolBar, String name) {
    Container parent = toolBar.getParent();
    if (parent == null) return;
    LayoutManager lm = parent.getLayout();
    if (!(lm instanceof BorderLayout)) return;
    Object constraints = ((BorderLayout) lm).getConstraints(toolBar);
    // A non-String constraint, including null when the tool bar was added without one, removes the
    // key, so a later restore leaves the tool bar where it is.
    if (constraints instanceof String) Client.loadProperties().setProperty(name, (String) constraints);
    else Client.loadProperties().remove(name);
    Client.saveProperties();
  }

  public static void restoreToolBarPosition(JToolBar toolBar, String name) {
    Container parent = toolBar.getParent();
    if (parent == null) return;
    LayoutManager lm = parent.getLayout();
    if (!(lm instanceof BorderLayout)) return;
    String constraints = Client.loadProperties().getProperty(name);
    if (constraints == null) return;
    // If another component already occupies the saved region, the tool bar stays where it is
    // rather than displacing that component.
    if (((BorderLayout) lm).getLayoutComponent(constraints) != null) return;
    parent.remove(toolBar);
    parent.add(toolBar, constraints);
    // "West" and "East" are the side regions of BorderLayout and get a vertical bar; every other
    // region gets a horizontal one.
    if (constraints.equals("West") || constraints.equals("East")) toolBar.setOrientation(JToolBar.VERTICAL);
    else toolBar.setOrientation(JToolBar.HORIZONTAL);
  }

  private SwingHelper() {
  }

}
