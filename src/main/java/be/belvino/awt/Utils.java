/*
 * Static Swing and AWT helpers with no shared state: each method works only on the components,
 * windows, trees or graphics passed to it. Window sizing reads percentage factors from the client
 * properties, then centres the window horizontally with the top gap a third of the spare height.
 * getScreenBounds and moveInScreen keep rectangles inside the usable area of the screen under the
 * mouse. Some helpers climb the parent chain (the getFirst/getLast lookups, requestFocus,
 * scrollRectToVisible) and others descend through children (setFont, disable,
 * getAllComponentDescendant, mnemonic assignment, expand). The remaining methods add undo, redo
 * and tab indenting to text components, pick contrasting colours, swap tabs and draw wrapped text.
 */
package be.belvino.awt;

import be.belvino.remote.Client;
import be.belvino.util.StringHelper;
import be.belvino.util.swing.ToggleButtonWithIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.lang.reflect.Method;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Miscellaneous useful awt/swing functions.
 */
public class Utils {

    /**
     * Packs the window, then caps each dimension at a percentage of the full screen bounds of its
     * graphics configuration, with no inset subtraction, and centres it. Example: a 1920x1080
     * screen, factors 93 and a packed size of 2000x600 give width min(93*1920/100 = 1785, 2000) =
     * 1785 and height 600. The offsets are x = (1920-1785)/2 = 67 and y = (1080-600)/3 = 160, each
     * plus the screen origin.
     */
    public static void pack(Window window) {
        window.pack();
        Rectangle bounds = window.getGraphicsConfiguration().getBounds();
        Dimension size = window.getSize();
        Properties props = Client.loadProperties();
        int factorWidth = StringHelper.parseInt(props.getProperty("window.pack.width"), 93);
        int factorHeight = StringHelper.parseInt(props.getProperty("window.pack.height"), 93);
        size.setSize(Math.min(factorWidth * bounds.width / 100, size.width), Math.min(factorHeight * bounds.height / 100, size.height));
        // Math.max(0, ...) keeps the window from starting left of or above the screen origin if a
        // factor above 100 makes it larger than the screen; adding bounds.x and bounds.y places it
        // on its own monitor in a multi-screen layout.
        window.setBounds(Math.max(0, (bounds.width - size.width) / 2) + bounds.x,
                Math.max(0, (bounds.height - size.height) / 3) + bounds.y, size.width, size.height);
    }

    /**
     * Applies the font to a component and recursively to everything beneath it, skipping whole
     * subtrees that must keep their own font. The null check also covers JMenu.getItem, which
     * returns null for separators and other non-item entries.
     */
    public static void setFont(Component component, Font f) {
        if (component == null) {
            return;
        }
        // Returning here also leaves any children of a ToggleButtonWithIcon untouched.
        if (component instanceof ToggleButtonWithIcon) { //Hack for lafthemes the ToggleButtonWithIcon should NOT have a border!!(and normally they don't)
            return;
        }
        if (component instanceof JComponent) {
            JComponent c = (JComponent) component;
            //Components marked with the lockFont client property keep their own font.
            if ("1".equals(c.getClientProperty("be.belvino.lockFont"))) {
                return;
            }
            Border b = c.getBorder();
            // A titled border paints its title with its own font, so it is updated separately from
            // the component font.
            if (b instanceof TitledBorder) {
                ((TitledBorder) b).setTitleFont(f);
            }
        }

        // Setting the font only when it differs avoids needless invalidation; invalidate marks the
        // component for re-layout at the next validate, since a new font can change its preferred
        // size.
        if (!f.equals(component.getFont())) {
            component.setFont(f);
            component.invalidate();
        }

        if (component instanceof Container) {
            Container container = (Container) component;
            // Children are visited from last index to first; the order does not change the result
            // because each child gets the same font.
            for (int i = container.getComponentCount() - 1; i >= 0; i--) {
                setFont(container.getComponent(i), f);
            }
        }
        // A JMenu keeps its items in its popup menu rather than among its container children, so
        // they are reached through getItem.
        if (component instanceof JMenu) // Cannot call validate() on the component now.
        {
            JMenu menu = (JMenu) component;
            for (int i = menu.getItemCount() - 1; i >= 0; i--) {
                setFont(menu.getItem(i), f);
            }
        }
        // We ought to traverse pop-up menus too, but that's harder.
    }

    /**
     * Size the specified window to reasonable dimensions, and center it on
     * "screen" (taking in account the multiple monitors concept).
     *
     * @param window The window to resize.
     */
    public static void pack(Window window, boolean restrictX, boolean restrictY) {
        // Uses the same placement as pack(Window) but measures against the usable screen area, the
        // bounds minus taskbar and other insets. Each dimension is capped at the packed size only
        // when its restrict flag is set; otherwise the window takes the full percentage. Example:
        // usable 1920x1040, factors 93, restrictX true with packed width 800, restrictY false:
        // width 800, height 93*1040/100 = 967, x offset (1920-800)/2 = 560, y offset (1040-967)/3
        // = 24.
        window.pack();
        GraphicsConfiguration config = window.getGraphicsConfiguration();
        Rectangle usefulBounds = config.getBounds(); //config.getBounds(); does also give us an offset for dual monitor config.
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(config);
        usefulBounds.x += insets.left; //ADD the LEFT, TOP INSETS, since the object we use(graphicsconfig doesnt use getMaximumWindowBounds()
        usefulBounds.y += insets.top;
        usefulBounds.width -= (insets.left + insets.right); //REMOVE both LEFT&RIGHT INSETS for total width( same thing for HEIGHT)
        usefulBounds.height -= (insets.top + insets.bottom);
        Dimension size = window.getSize();
        Properties props = Client.loadProperties();
        int factorWidth = StringHelper.parseInt(props.getProperty("window.pack.width"), 93);
        int factorHeight = StringHelper.parseInt(props.getProperty("window.pack.height"), 93);
        int x = factorWidth * usefulBounds.width / 100;
        if (restrictX) {
            x = Math.min(x, size.width);
        }
        int y = factorHeight * usefulBounds.height / 100;
        if (restrictY) {
            y = Math.min(y, size.height);
        }
        window.setBounds(Math.max(0, (usefulBounds.width - x) / 2) + usefulBounds.x,
                Math.max(0, (usefulBounds.height - y) / 3) + usefulBounds.y, x, y);
    }

    /**
     * Picks a character from name that is not yet in used, trying digits first, then capital
     * letters, then lowercase letters turned to upper case, each group scanned left to right;
     * returns 0 when every candidate is taken. Example: name "Save as" with used "S" has no digit
     * and its capital S is taken, so the lowercase pass returns 'A'.
     */
    private static char findMnemonic(String name, StringBuffer used) {
        int nameLength = name.length();
        int usedLength = used.length();

        // Try to use a digit.
        for (int i = 0; i < nameLength; i++) {
            char c = name.charAt(i);
            if ((c >= '0') && (c <= '9')) {
                int j;
                // The inner loop leaves j equal to usedLength only when c matched no character in
                // used.
                for (j = 0; (j < usedLength); j++) {
                    if (c == used.charAt(j)) {
                        break;
                    }
                }
                if (j >= usedLength) {
                    return c;
                }
            }
        }

        // Try to use a capital letter.
        for (int i = 0; i < nameLength; i++) {
            char c = name.charAt(i);
            if ((c >= 'A') && (c <= 'Z')) {
                int j;
                for (j = 0; (j < usedLength); j++) {
                    if (c == used.charAt(j)) {
                        break;
                    }
                }
                if (j >= usedLength) {
                    return c;
                }
            }
        }

        // Try to use a small letter.
        for (int i = 0; i < nameLength; i++) {
            char c = name.charAt(i);
            // Lowercase letters are compared and returned in upper case, so 'a' and 'A' count as
            // the same mnemonic.
            if ((c >= 'a') && (c <= 'z')) {
                char mc = Character.toUpperCase(c);
                int j;
                for (j = 0; (j < usedLength); j++) {
                    if (mc == used.charAt(j)) {
                        break;
                    }
                }
                if (j >= usedLength) {
                    return mc;
                }
            }
        }
        return 0;
    }

    /**
     * Assigns one mnemonic to a single JMenu or JMenuItem and records it in used, so the next
     * sibling gets a different one. Any other object, such as a separator, is left unchanged and
     * used is not touched.
     */
    private static void findMnemonics(Object component, StringBuffer used) {

        char mnemonic = 0;

        // JMenu is tested first even though it is also a JMenuItem; both branches do the same
        // work.
        if (component instanceof JMenu) {
            JMenu menu = (JMenu) component;
            mnemonic = findMnemonic(menu.getText(), used);
            if (mnemonic != 0) {
                menu.setMnemonic(mnemonic);
            }
        } else if (component instanceof JMenuItem) {
            JMenuItem item = (JMenuItem) component;
            mnemonic = findMnemonic(item.getText(), used);
            if (mnemonic != 0) {
                item.setMnemonic(mnemonic);
            }
        }

        if (mnemonic != 0) {
            // Add the mnemonic to our list.
            used.append(mnemonic);
        }
    }

    /**
     * Works level by level: the first loop gives every direct child a distinct mnemonic from one
     * shared buffer, then the second loop recurses so each submenu starts a fresh buffer for its
     * own items. Mnemonics therefore only need to be unique among siblings, and a letter used on
     * the menu bar can appear again inside a menu. Objects that are not a menu bar, menu or popup
     * menu are ignored.
     */
    public static void setMnemonics(Object component) {
        if (component instanceof JMenuBar) {
            JMenuBar menubar = (JMenuBar) component;
            int menuCount = menubar.getMenuCount();
            StringBuffer usedMnemonics = new StringBuffer();
            for (int i = 0; i < menuCount; i++) {
                findMnemonics(menubar.getMenu(i), usedMnemonics);
            }
            for (int i = 0; i < menuCount; i++) {
                setMnemonics(menubar.getMenu(i));
            }
        } else if (component instanceof JMenu) {
            JMenu menu = (JMenu) component;
            // getMenuComponent reads the menu's popup contents, which is where JMenu holds its
            // items.
            int componentCount = menu.getMenuComponentCount();
            StringBuffer usedMnemonics = new StringBuffer();
            for (int i = 0; i < componentCount; i++) {
                findMnemonics(menu.getMenuComponent(i), usedMnemonics);
            }
            for (int i = 0; i < componentCount; i++) {
                setMnemonics(menu.getMenuComponent(i));
            }
        } else if (component instanceof JPopupMenu) {
            JPopupMenu menu = (JPopupMenu) component;
            int componentCount = menu.getComponentCount();
            StringBuffer usedMnemonics = new StringBuffer();
            for (int i = 0; i < componentCount; i++) {
                findMnemonics(menu.getComponent(i), usedMnemonics);
            }
            for (int i = 0; i < componentCount; i++) {
                setMnemonics(menu.getComponent(i));
            }
        }
    }

    /**
     * Like every getFirst lookup here, the walk starts at c itself and returns null when no
     * ancestor matches.
     */
    public static Window getFirstWindow(Component c) {
        return getFirstOfClass(c, Window.class);
    }

    /**
     * Returns the nearest Frame or Dialog, c included, or null when the parent chain ends first; a
     * plain Window such as a JWindow does not stop the walk.
     */
    public static Window getFirstFrameOrDialog(Component c) {
        for (; c != null; c = c.getParent()) {
            if (c instanceof Frame) {
                break;
            }
            if (c instanceof Dialog) {
                break;
            }
        }
        return (Window) c;
    }

    /**
     * jc is overwritten at each JComponent while climbing, so the outermost JComponent ancestor (c
     * included) is returned, or null if there is none.
     */
    public static JComponent getTopJComponent(Component c) {
        JComponent jc = null;
        for (; c != null; c = c.getParent()) {
            if (c instanceof JComponent) {
                jc = (JComponent) c;
            }
        }
        return jc;
    }

    /**
     * isAssignableFrom also matches subclasses, so asking for Window stops at a Frame or Dialog
     * too; when nothing matches, c is null and clazz.cast returns null.
     */
    public static <C extends Component> C getFirstOfClass(Component c, Class<C> clazz) {
        for (; c != null; c = c.getParent()) {
            if (clazz.isAssignableFrom(c.getClass())) {
                break;
            }
        }
        return clazz.cast(c);
    }

    /**
     * Matches the same way as getFirstOfClass but keeps the last hit, returning the outermost
     * matching ancestor.
     */
    public static <C extends Component> C getLastOfClass(Component c, Class<C> clazz) {
        Component last = null;
        for (; c != null; c = c.getParent()) {
            if (clazz.isAssignableFrom(c.getClass())) {
                last = c;
            }
        }
        return clazz.cast(last);
    }

    public static Frame getFirstFrame(Component c) {
        return getFirstOfClass(c, Frame.class);
    }

    public static Dialog getFirstDialog(Component c) {
        return getFirstOfClass(c, Dialog.class);
    }

    /**
     * Makes c visible and focused. Each enclosing JTabbedPane, innermost first, switches to the
     * tab holding the chain that leads to c; then the direct parent scrolls c into view and focus
     * is requested within the window. c must not be null.
     */
    public static void requestFocus(Component c) {
        for (Component parent = c; parent != null; parent = parent.getParent()) {
            Container p2 = parent.getParent();
            if (p2 instanceof JTabbedPane) {
                ((JTabbedPane) p2).setSelectedComponent(parent);
            }
        }
        // c.getBounds is in the parent's coordinates, which is what the parent's
        // scrollRectToVisible expects.
        Container parent = c.getParent();
        if (parent instanceof JComponent) {
            JComponent jc = (JComponent) parent;
            jc.scrollRectToVisible(c.getBounds());
        }
        c.requestFocusInWindow();
    }

    /**
     * Follows the owner chain up to the window that has no owner; c must not be null, and an
     * unowned window is returned as is.
     */
    public static Window getTopOwner(Window c) {
        while (c.getOwner() != null) {
            c = c.getOwner();
        }
        return c;
    }

    /***
     * Call GraphicsConfiguration.getBounds() on the SCREEN where the MOUSE is currently in, minus the screen insets.
     */
    public static Rectangle getScreenBounds() {
        // The reflective lookup yields the device of the screen under the pointer; any exception,
        // including a call on a null pointer info, is swallowed and leaves device null.
        GraphicsDevice device = null;
        try { //Looked up by reflection, falls back to the default screen when unavailable
            Class c = Class.forName("java.awt.MouseInfo");
            Method m = c.getMethod("getPointerInfo", new Class[0]);
            Object pointerInfo = m.invoke(null, new Object[0]);
            c = Class.forName("java.awt.PointerInfo");
            m = c.getMethod("getDevice", new Class[0]);
            device = (GraphicsDevice) m.invoke(pointerInfo, new Object[0]);
        } catch (Throwable t) {
        }

        //Assume that we get the screen of the MAIN MONITOR
        if (device == null) {
            device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        }

        // Example: a 1920x1080 screen at the origin with a 40-pixel taskbar at the bottom yields
        // (0, 0, 1920, 1040).
        Rectangle bounds = device.getDefaultConfiguration().getBounds();
        //And take the inset of the taskbar into account
        GraphicsConfiguration configuration = device.getDefaultConfiguration();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        return new Rectangle(bounds.x + insets.left, bounds.y + insets.top, bounds.width - (insets.left + insets.right), bounds.height - (insets.top + insets.bottom));
    }

    /**
     * Takes a rectangle(calling this with the BOUNDS of a window) and makes sure that the window(rectangle) is within my screen bounds.
     *
     * @param window
     * @return
     */
    public static Rectangle moveInScreen(Rectangle window) {
        // Adjusts the passed rectangle in place and returns the same object; a rectangle already
        // inside the usable bounds of the screen under the mouse comes back unchanged. On each
        // axis, one starting at or before the screen edge, or at least as large as the screen, is
        // pinned to that edge; otherwise one overflowing the far edge is shifted back to meet it.
        // Example: screen (0, 0, 1920, 1040) and window (1800, 100, 400, 300) give x = 1920 - 400
        // = 1520, with y still 100.
        Rectangle screen = getScreenBounds();
        if (!screen.contains(window)) {
            if ((window.x > screen.x) && (window.width < screen.width)) { //We must also be carrfull that the width is not bigger then the screen,else we get stuck
                if (window.x + window.width > screen.x + screen.width) {
                    window.x = screen.x + screen.width - window.width;
                }
            } else {
                window.x = screen.x;
            }
            if ((window.y > screen.y) && (window.height < screen.height)) { //We must also be carrfull that the height is not bigger then the screen,else we get stuck
                if (window.y + window.height > screen.y + screen.height) {
                    window.y = screen.y + screen.height - window.height;
                }
            } else {
                window.y = screen.y;
            }
        }
        return window;
    }

    /**
     * Disables the component and all of its descendants.
     */
    public static void disable(Component c) {
        c.setEnabled(false);
        if (c instanceof Container) {
            Container container = (Container) c;
            int count = container.getComponentCount();
            for (int i = 0; i < count; i++) {
                disable(container.getComponent(i));
            }
        }
    }

    /**
     * Expands every node depth-first from the root, each parent before its children; expanding a
     * leaf path has no effect in JTree. The whole model is traversed regardless of its size.
     */
    public static void expand(JTree tree) {
        TreeModel model = tree.getModel();
        expand(tree, new TreePath(model.getRoot()), model);
    }

    private static void expand(JTree tree, TreePath path, TreeModel model) {
        tree.expandPath(path);
        Object treeNode = path.getLastPathComponent();
        int count = model.getChildCount(treeNode);
        for (int i = 0; i < count; i++) {
            Object Child = model.getChild(treeNode, i);
            TreePath childPath = path.pathByAddingChild(Child);
            expand(tree, childPath, model);
        }
    }

    /**
     * Returns black for light colours and white for dark ones by comparing the sum of the three
     * channels with 384, an average of 128 per channel; alpha is ignored. Example: (200, 200, 0)
     * sums to 400 and gives black, while (100, 100, 100) sums to 300 and gives white.
     */
    public static Color getContrastedColor(Color color) {
        int sum = color.getRed() + color.getGreen() + color.getBlue();
        if (sum >= 256 + 128) {
            return Color.BLACK;
        }
        return Color.WHITE;
    }

    /**
     * point is taken in screen coordinates. The component's origin is converted to screen
     * coordinates and combined with its size; isShowing is checked first because a component not
     * on screen has no screen location. A null argument or a hidden component gives false.
     */
    public static boolean componentContainsScreenPoint(Component c, Point point) {
        if ((c != null) && (point != null) && (c.isShowing())) {
            Point p = new Point(0, 0);
            SwingUtilities.convertPointToScreen(p, c); //The position of our component relative to the ENTIRE SCREEN(all screens together)
            Rectangle bounds = new Rectangle(p.x, p.y, c.getWidth(), c.getHeight());
            return bounds.contains(point);
        } else {
            return false;
        }
    }

    /**
     * Asks every JComponent from c upward to scroll the same rectangle into view, so nested scroll
     * panes all move. The origin is converted into each parent's coordinates before stepping up,
     * and the walk stops at the first ancestor that is not a JComponent, such as a window.
     */
    public static void scrollRectToVisible(Component c, Rectangle rect) {
        Point p = new Point(rect.x, rect.y);
        while (c instanceof JComponent) {
            ((JComponent) c).scrollRectToVisible(new Rectangle(p, rect.getSize()));
            Container parent = c.getParent();
            if (parent == null) {
                break;
            }
            p = SwingUtilities.convertPoint(c, p, parent);
            c = parent;
        }
    }

    /**
     * Collects every descendant but not the container itself, depth-first with each child listed
     * before its own descendants; siblings appear in reverse index order.
     */
    public static List<Component> getAllComponentDescendant(Container container) {
        List<Component> components = new ArrayList<Component>();
        for (int i = container.getComponentCount() - 1; i >= 0; i--) {
            Component component = container.getComponent(i);
            components.add(component);
            if (component instanceof Container) {
                components.addAll(getAllComponentDescendant((Container) component));
            }
        }
        return components;
    }

    /**
     * Swaps the tabs on the position entered as parameters.When the first is AFTER the second the order of operation differs
     *
     * @param tabbedPane
     * @param first
     * @param second
     */
    public static void swapTabs(JTabbedPane tabbedPane, int first, int second) {
        if (first == second) {
            //Don't do anything,it is the same tab.
            return;
        }
        // Only the title, icon, component and tooltip of each tab are captured, so these are the
        // only per-tab values the swapped tabs keep.
        String firstName = tabbedPane.getTitleAt(first);
        Icon firstIcon = tabbedPane.getIconAt(first);
        Component firstComp = tabbedPane.getComponentAt(first);
        String firstToolTip = tabbedPane.getToolTipTextAt(first);

        String secondName = tabbedPane.getTitleAt(second);
        Icon secondIcon = tabbedPane.getIconAt(second);
        Component secondComp = tabbedPane.getComponentAt(second);
        String secondTooltip = tabbedPane.getToolTipTextAt(second);


        // Removing the higher index first keeps the lower index valid, and inserting at the lower
        // index first puts the later insert where it belongs. Example with five tabs, first 1 and
        // second 3: remove 3, remove 1, insert the old tab 3 at 1, then the old tab 1 at 3.
        if (second > first) { //order is important
            tabbedPane.remove(second);
            tabbedPane.remove(first);
            tabbedPane.insertTab(secondName, secondIcon, secondComp, secondTooltip, first);
            tabbedPane.insertTab(firstName, firstIcon, firstComp, firstToolTip, second);
        } else {
            tabbedPane.remove(first);
            tabbedPane.remove(second);
            tabbedPane.insertTab(firstName, firstIcon, firstComp, firstToolTip, second);
            tabbedPane.insertTab(secondName, secondIcon, secondComp, secondTooltip, first);
        }

    }

    /**
     * ADD UNDO REDO TO A COMPONENT( Using CTRL+Z CTRL+Y )
     *
     * @param component
     */
    public static void addUndoRedo(JTextComponent component) {
        // Each call creates its own UndoManager, shared by the listener that records edits and by
        // the two actions that replay them. The key mask is the platform menu shortcut, Command on
        // macOS and Ctrl elsewhere. getInputMap() is the focused-component map, so the keys work
        // only while this component has focus.
        final UndoManager undo = new UndoManager();
        Document doc = component.getDocument();
        // Listen for undo and redo events
        doc.addUndoableEditListener(new UndoableEditListener() {

            @Override
            public void undoableEditHappened(UndoableEditEvent evt) {
                // Every undoable change to the document, typed or made in code, is recorded here.
                undo.addEdit(evt.getEdit());
            }

        });

        // Create an undo action and add it to the text component
        component.getActionMap().put("Undo",
                new AbstractAction("Undo") {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // canUndo is checked and CannotUndoException ignored, so the key does nothing when
                // there is nothing to undo.
                try {
                    if (undo.canUndo()) {
                        undo.undo();
                    }
                } catch (CannotUndoException e) {
                }
            }
        });

        // Bind the undo action to ctl-Z
        component.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "Undo");

        // Create a redo action and add it to the text component
        component.getActionMap().put("Redo",
                new AbstractAction("Redo") {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Mirrors the undo action: nothing happens when there is nothing to redo.
                try {
                    if (undo.canRedo()) {
                        undo.redo();
                    }
                } catch (CannotRedoException e) {
                }
            }
        });

        // Bind the redo action to ctl-Y
        component.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "Redo");
    }

    /**
     * Use the TAB to indent code
     *
     * @param jTextArea
     */
    public static void setTabToIndent(final JTextArea jTextArea) {
        jTextArea.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_TAB) {
                    evt.consume();
                    try {
                        boolean addTab = true;
                        // Tab has just been pressed
                        if (evt.isShiftDown()) {
                            addTab = false;
                        }
                        Document doc = jTextArea.getDocument();
                        int startPosition = jTextArea.getSelectionStart();
                        int endPosition = jTextArea.getSelectionEnd();

                        int startRow = jTextArea.getLineOfOffset(startPosition);
                        int endRow = jTextArea.getLineOfOffset(endPosition);

                        //Navigate through rows
                        for (int i = startRow; i <= endRow; i++) {

                            // Line starts are looked up by index on each pass, so earlier
                            // insertions or removals do not shift later positions.
                            int pos = jTextArea.getLineStartOffset(i);
                            if (addTab) {
                                jTextArea.insert("\t", pos);
                            } else {
                                // The SHIFT key is depressed
                                // Check if first char is a '\t' then delete,
                                // else don't do anything
                                String oneChar = doc.getText(pos, 1);

                                if (oneChar.equals("\t")) {
                                    doc.remove(pos, 1);
                                }
                            }
                        }
                    } catch (BadLocationException ex) {
                        // A bad offset is printed and ends the loop, leaving the remaining lines
                        // untouched.
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Draws text wrapped to width inside the box at (startX, startY) using the current font, and
     * stops once the stacked line heights reach height. The text must not be empty, because
     * AttributedString.addAttribute rejects zero-length text.
     */
    public static void drawWrappedText(Graphics2D g2d, String text, int startX, int startY, int width, int height) {
        AttributedString as = new AttributedString(text);
        as.addAttribute(TextAttribute.FONT, g2d.getFont());
        AttributedCharacterIterator aci = as.getIterator();

        LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(aci, g2d.getFontRenderContext());
        Shape clip = g2d.getClip();
        // setClip replaces the caller's clip rather than intersecting it, so the original is saved
        // first and restored after drawing.
        g2d.setClip(startX, startY, width, height);

        //draw the string to graphic
        int runningHeight = 0;
        while (lineMeasurer.getPosition() < text.length()) { //going to draw and then nextLayout to next position.
            TextLayout textLayout = lineMeasurer.nextLayout(width);
            // Each line is drawn on its baseline: the running height gains the ascent before
            // drawing and the descent and leading after, and the int compound assignment drops
            // fractions. Example: ascent 12, descent 3 and leading 1 put the first baseline at
            // startY + 12 and the second at startY + 28.
            runningHeight += textLayout.getAscent();
            textLayout.draw(g2d, startX, startY + runningHeight);
            //add the leading for next line
            runningHeight += (textLayout.getDescent() + textLayout.getLeading());
            // The check runs after drawing, so the last line may cross the bottom edge, where the
            // clip cuts it off.
            if (runningHeight >= height) {
                break; // do not draw lines outside height.
            }
        }
        g2d.setClip(clip);

    }
}
