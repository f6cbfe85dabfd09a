/*
 * Turns a semicolon-separated list of class names, each optionally followed by comma-separated
 * arguments, into CustomAction instances for a module, and drives one toolbar button plus optional
 * menus from them. loadActions builds and initializes the actions, then binds the button either to
 * a single action or to a popup of all of them. Every button click and generated menu item goes
 * back to actionPerformed, and a menu item finds its action through a client property.
 * setDocumentsSelected and setSubMenuEnabled keep document-only actions disabled until documents
 * are selected. When an invoked action returns true, the module is asked to reload.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.util.ToolkitHelper;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * encapsuler l'invocation des actions personnalisées pour le module
 * soit exécuter directement, soit afficher un menu...
 */
public class CustomActionInvoker implements ActionListener {

    /**
     * Unique key object for the client property that links each generated menu item to its
     * CustomAction, so it cannot clash with other client property keys.
     */
    private final static Object ACTION_PROPERTY = new Object();

	private final ModuleXML module;

	private final JButton button;

	private final List<CustomAction> actions;

	private final ImageIcon defaultIcon;

	/**
	 * True when at least one loaded action is document-only; while false, enablement updates for
	 * menus are skipped entirely.
	 */
	private boolean hasDocumentActions;

	private boolean documentsSelected;

	/**
	 * Built lazily on the first button click when there are several actions; loadActions resets it
	 * to null so the next click rebuilds it from the new list.
	 */
	private JPopupMenu popupMenu;

	/**
	 * The button stays hidden and disabled until loadActions keeps at least one action.
	 */
	CustomActionInvoker(ModuleXML module, JButton button) {
		this.module = module;
		this.button = button;
		this.button.setVisible(false);
		this.button.setEnabled(false);
		this.button.addActionListener(this);
		defaultIcon = ModuleXML.getDecoratedIcon(ToolkitHelper.getIcon("images/32x32/page.png"), "mini_right.gif");
		actions = new ArrayList<CustomAction>();
	}

	/**
	 * Example: "a.B;c.D,x,y" yields a.B with no arguments and c.D with arguments {"x","y"}. An
	 * entry whose class is unknown, is not a CustomAction, cannot be instantiated or whose init
	 * throws is skipped, so the button reflects only the actions that succeeded.
	 */
	synchronized void loadActions(String actionsData) {
		actions.clear();
		popupMenu = null;
		if (actionsData != null) {
			Pattern splitPattern = null;
			String[] pieces = actionsData.split(";");
			for (int i = 0; i < pieces.length; i++) {
				String className;
				String[] args;
				// A comma at index 0 does not count, so such a piece is used whole as the class
				// name; trailing empty fields are dropped by split, so "c.D," gives no arguments.
				if (pieces[i].indexOf(',') > 0) {
					if (splitPattern == null) {
						splitPattern = Pattern.compile(",");
					}
					String[] yetOtherPieces = splitPattern.split(pieces[i]);
					className = yetOtherPieces[0];
					args = new String[yetOtherPieces.length - 1];
					System.arraycopy(yetOtherPieces, 1, args, 0, args.length);
				} else {
					className = pieces[i];
					args = new String[0];
				}
				Class<? extends CustomAction> clazz = null;
				try {
					// asSubclass raises ClassCastException for a class that is not a CustomAction,
					// which is reported separately from lookup failures.
					clazz = Class.forName(className).asSubclass(CustomAction.class);
				} catch (ClassCastException e) {
					System.err.println("Class " + className + " does not implement " + CustomAction.class);
					continue;
				} catch (Exception e) {
					System.err.println("Invalid class name from meta CUSTOM_CLIENT_ACTION: " + className);
					continue;
				}
				CustomAction action = null;
				try {
					action = clazz.newInstance();
				} catch (Exception e) {
					System.err.println("Unable to create custom action " + className);
					continue;
				}
				try {
					action.init(module, args);
				} catch (Exception e) {
					module.params.showErrorMessage(module.main.owner, e);
					continue;
				}
				actions.add(action);
			}
		}
		// Selection is assumed cleared after a reload, so a single document-only action starts
		// disabled until setDocumentsSelected(true).
		hasDocumentActions = false;
		documentsSelected = false;
		if (actions.isEmpty()) {
			button.setVisible(false);
			button.setEnabled(false);
		} else {
			button.setVisible(true);
			button.setEnabled(true);
			// With one action the button shows that action's icon and label and runs it directly
			// on click.
			if (actions.size() == 1) {
				CustomAction action = actions.get(0);
				Icon icon = action.getIcon();
				if (icon == null) {
					icon = defaultIcon;
				}
				button.setIcon(icon);
				String label = action.getLabel();
				if (label == null) {
					System.err.println("No label from custom action " + action);
					label = I18n.AToms.tr("Action personnalisée");
				}
				button.setToolTipText(label);
				if (action.isDocumentOnly()) {
					hasDocumentActions = true;
					button.setEnabled(false);
				}
			} else {
				button.setIcon(defaultIcon);
				button.setToolTipText(I18n.AToms.tr("Actions personnalisées"));
				for (Iterator<CustomAction> it = actions.iterator(); it.hasNext();) {
					if (it.next().isDocumentOnly()) {
						hasDocumentActions = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Only the single-action button is toggled here; with several actions, enablement is applied
	 * to menu items when the popup or submenu is refreshed.
	 */
	public synchronized void setDocumentsSelected(boolean selected) {
		documentsSelected = selected;
		if (hasDocumentActions && actions.size() == 1) {
			button.setEnabled(documentsSelected);
		}
	}

	/**
	 * Rebuilds the given submenu from the actions flagged for the document menu, hiding it and
	 * returning false when there are none; item enablement is not set here, so setSubMenuEnabled
	 * must follow.
	 */
	synchronized boolean refreshSubMenu(JMenu menu) {
		List<CustomAction> temp = null;
		synchronized (this) {
			for (CustomAction action : actions) {
				if (action.isInDocumentMenu()) {
					if (temp == null) {
						temp = new ArrayList<CustomAction>();
					}
					temp.add(action);
				}
			}
		}
		menu.removeAll();
		if (temp == null) {
			menu.setVisible(false);
			return false;
		}
		menu.setVisible(true);
		for (CustomAction action : temp) {
			JMenuItem item = menu.add(action.getLabel());
			Icon icon = action.getIcon();
			if (icon != null) {
				item.setIcon(icon);
			}
			item.addActionListener(this);
			item.putClientProperty(ACTION_PROPERTY, action);
		}
		return true;
	}

	void setSubMenuEnabled(JMenu menu) {
		setMenuEnabled(menu.getPopupMenu());
	}

	/**
	 * Document-only items are enabled only while documents are selected; every other item stays
	 * enabled.
	 */
	private void setMenuEnabled(JPopupMenu menu) {
		if (!hasDocumentActions) {
			return;
		}
		for (int i = menu.getComponentCount() - 1; i >= 0; i--) {
			Component item = menu.getComponent(i);
			if (item instanceof JMenuItem) {
				Object prop = ((JMenuItem) item).getClientProperty(ACTION_PROPERTY);
				if (prop instanceof CustomAction) {
					item.setEnabled(!((CustomAction) prop).isDocumentOnly() || documentsSelected);
				} else if (prop != null) {
					System.err.println("Invalid object in ACTION_PROPERTY: " + prop);
				}
			} else {
				System.out.println("Not a menu item " + item);
			}
		}
	}

	/**
	 * Menu items are recognized first by their client property; any other source is treated as the
	 * button.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source instanceof JMenuItem) {
			Object prop = ((JMenuItem) source).getClientProperty(ACTION_PROPERTY);
			if (prop instanceof CustomAction) {
				invoke((CustomAction) prop);
			} else {
				System.err.println("Missing custom action on menu item " + source);
			}
			return;
		}
		CustomAction action = null;
		JPopupMenu menu = null;
		// The action or menu is chosen under the lock but invoked or shown after it is released,
		// so the action does not run while holding this monitor.
		synchronized (this) {
			if (actions.isEmpty()) {
				return;
			}
			if (actions.size() == 1) {
				action = actions.get(0);
			} else {
				if (popupMenu == null) {
					popupMenu = new JPopupMenu();
					for (CustomAction item : actions) {
						JMenuItem menuItem = popupMenu.add(item.getLabel());
						Icon icon = item.getIcon();
						if (icon != null) {
							menuItem.setIcon(icon);
						}
						menuItem.addActionListener(this);
						menuItem.putClientProperty(ACTION_PROPERTY, item);
						// On first build the items take the current selection state; on later
						// clicks setMenuEnabled refreshes them instead.
						if (item.isDocumentOnly() && !documentsSelected) {
							menuItem.setEnabled(false);
						}
					}
				} else {
					setMenuEnabled(popupMenu);
				}
				menu = popupMenu;
			}
		}
		if (action != null) {
			invoke(action);
		} else if (menu != null) {
			// The popup opens 10 pixels right of and below the button's top-left corner.
			menu.show(button, 10, 10);
		}
	}

	/**
	 * A true result from invokeAction triggers askForReload(100); any exception is shown as an
	 * error dialog to the module's owner.
	 */
	private void invoke(CustomAction action) {
		try {
			if (action.invokeAction()) {
				module.askForReload(100);
			}
		} catch (Exception e) {
			module.params.showErrorMessage(module.main.owner, e);
		}
	}
}
