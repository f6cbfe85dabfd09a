/*
 * Builds the editor's main window: a frame whose menu bar is filled on demand through getMenu and
 * addMenuItem, and whose tabbed pane holds one tab per loaded module. The constructor reads the
 * server metadata and the user's rights per module before anything else, because module creation,
 * the Help and Tools items and the per-module menu entries all depend on them. Tab changes go
 * through stateChanged, which lets the current module refuse to be left, and menu actions end in
 * executeCommand or updateToggles. Closing the window saves its bounds and each module's state,
 * then restarts through Params.start or exits the JVM, depending on the restart flag.
 */
package be.belvino.editor;

import be.belvino.atoms.I18n;
import be.belvino.atoms.ModuleAToms;
import be.belvino.atoms.Params;
import be.belvino.atoms.SplashScreen;
import be.belvino.awt.Utils;
import be.belvino.browser.PreviewBrowser;
import be.belvino.bugs.player.FrameSend;
import be.belvino.remote.Client;
import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.MapObjectInt;
import be.belvino.util.io.StandardOutputWrapper;
import be.belvino.util.swing.EditTextDialog;
import be.belvino.workflow.editor.Editor;
import be.belvino.xml.edit.DialogForms;
import be.belvino.xml.edit.module.ATomsDocumentListener;
import be.belvino.xml.edit.module.ModuleXML;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The visible window is the owner frame handed to the superclass; this object listens to its tabs,
 * menu items and window events.
 */
public final class MainFrame extends AbstractWindow implements ChangeListener {
	/**
	 * Menus are found by their command string, not their text, so the label can be translated
	 * without breaking lookups; marktr only marks the text, and getMenu translates it when the
	 * menu is created.
	 */
	public static final AbstractWindow.Menu MENU_FILES = new AbstractWindow.Menu("FILES", I18n.AToms.marktr("Fichiers"));
	public static final AbstractWindow.Menu MENU_EDIT = new AbstractWindow.Menu("EDIT", I18n.AToms.marktr("Éditer"));
	/**
	 * These two have MENU_EDIT as parent, so getMenu builds them as submenus inside the Edit popup
	 * rather than on the menu bar.
	 */
	public static final AbstractWindow.Menu MENU_CATEGORY = new AbstractWindow.Menu(MENU_EDIT, "CATEGORY", I18n.AToms.marktr("Catégorie"), null);
	public static final AbstractWindow.Menu MENU_DOCUMENT = new AbstractWindow.Menu(MENU_EDIT, "DOCUMENT", I18n.AToms.marktr("Document"), null);
	public static final AbstractWindow.Menu MENU_TOOLS = new AbstractWindow.Menu("TOOLS", I18n.AToms.marktr("Outils"));
	public static final AbstractWindow.Menu MENU_HELP = new AbstractWindow.Menu("HELP", I18n.AToms.marktr("Aide"));
	public static final AbstractWindow.Menu MENU_BOOKMARKS = new AbstractWindow.Menu("BOOKMARKS", I18n.AToms.marktr("Favoris"));

	private final JMenuBar menubar;
	private final JTabbedPane tabs;
	/**
	 * Holds the radio items made by addToggleMenu so that only one is selected at a time;
	 * updateToggles searches it by action command.
	 */
	private final ButtonGroup groupM = new ButtonGroup();
	/**
	 * Menu mirrors of the selected module's search toggle buttons; stateChanged copies the
	 * buttons' state into them on each module switch.
	 */
	private final JCheckBoxMenuItem mSearchC, mSearchD;

	/**
	 * Modules in the order their tabs were added, so a module's list index equals its tab index;
	 * addModule relies on this to place the icon.
	 */
	private ArrayList<AbstractModule> modules = new ArrayList<AbstractModule>();
	/**
	 * Read by windowClosed to choose between restarting the application and exiting.
	 */
	private boolean restart = false;
	/**
	 * Rights per module name, fetched once in the constructor; hasRightOnModule treats a missing
	 * name as -1.
	 */
	private final MapObjectInt<String> mapRights;

	/**
	 * A frame that forwards document-change callbacks; it must exist before super() runs, so it
	 * starts without a target and the constructor sets listener right after, with calls dropped
	 * while it is null.
	 */
	private final static class FrameDocumentListener extends JFrame implements ATomsDocumentListener {
		ATomsDocumentListener listener;

		@Override
		public void documentChanged(String code, int idd) {
			if (listener != null) {
				listener.documentChanged(code, idd);
			}
		}

	}

	/**
	 <b>summary</b>Main Atoms XML panel.<br>
	 */
	public MainFrame(Params params) throws Exception {
		// The frame is built before this object exists, so its back-reference to this window is
		// set on the next line.
		super(params, new FrameDocumentListener());
		((FrameDocumentListener)owner).listener = this;
		// recupère les metadonnées Atoms d'abord
		Map aMetas = params.clientXML.getATomsMetas();
		// Stored globally before any module is created; the same map is read again below for the
		// MODULE_CLASS, MODULE_ICON, MODULE_NAME and MODULE_ARG keys.
		ModuleAToms.setAtomsMetas(aMetas);
		// timeout 1 minute si non défini dans les metas
		params.clientXML.setTimeOut(StringHelper.parseInt(params.clientXML.getATomsMeta("CLIENT_XML_TIMEOUT"), 60000));
		// fuseau horaire par défaut
		String timeZoneName = params.clientXML.getATomsMeta("CLIENT_TIME_ZONE");
		// Used when the metadata names no zone.
		if (timeZoneName == null) {
			timeZoneName = "Europe/Paris";
		}
		// Changes the JVM-wide default zone, so every later date formatting follows it, including
		// the console display in executeCommand; Java maps an unknown zone ID to GMT.
		TimeZone.setDefault(TimeZone.getTimeZone(timeZoneName));
		// affiche quelques métas sur la console
		System.out.println("AToms server internal URL : " + params.clientXML.getATomsMeta("ATOMS_SERVER_INTERNAL"));
		System.out.println("AToms server version : " + params.clientXML.getATomsMeta("ATOMS_SERVER_VERSION"));
		// owner is the FrameDocumentListener passed to super().
		JFrame frame = (JFrame)owner;
		frame.setIconImage(ToolkitHelper.getImage("images/atoms.gif"));
		// The menu bar must be in place before the first getMenu call, since getMenu searches it
		// for existing menus.
		frame.setJMenuBar(menubar = new JMenuBar());
		// These calls fix the left-to-right order of the top-level menus; getMenu creates a menu
		// only when it is missing, so later calls just fetch it.
		getMenu(MENU_FILES);
		JMenu mEdit = getMenu(MENU_EDIT);
		getMenu(MENU_TOOLS);
		getMenu(MENU_BOOKMARKS);
		getMenu(MENU_HELP);
		// Created inside Edit before Preferences is added, so Category and Document come first in
		// that menu.
		JMenu menuCategory = getMenu(MENU_CATEGORY);
		menuCategory.setActionCommand(MENU_CATEGORY.command);
		mSearchC = new JCheckBoxMenuItem(I18n.AToms.tr("Rechercher"), false);
		mSearchC.setActionCommand("FIND_CAT");
		// State changes of this item are reported to this window as item events.
		mSearchC.addItemListener(this);
		menuCategory.add(mSearchC);
		menuCategory.addSeparator();
		JMenu menuDocument = getMenu(MENU_DOCUMENT);
		menuDocument.setActionCommand(MENU_DOCUMENT.command);
		mSearchD = new JCheckBoxMenuItem(I18n.AToms.tr("Rechercher"), false);
		mSearchD.setActionCommand("FIND_DOC");
		mSearchD.addItemListener(this);
		menuDocument.add(mSearchD);
		// Uses the platform's menu shortcut key, so the shortcut follows the usual modifier of
		// each system.
		mSearchD.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, mSearchD.getToolkit().getMenuShortcutKeyMask(), false));
		menuDocument.addSeparator();
		addMenuItem(MENU_EDIT, "PREFERENCES", ToolkitHelper.getIcon("images/16x16/interface_preferences.png"), I18n.AToms.tr("Préférences"));
		mEdit.addSeparator();
		tabs = new JTabbedPane();
		tabs.setFont(AbstractModule.MINI_FONT);
		frame.getContentPane().add(tabs, BorderLayout.CENTER);
		// modules connus + modules de l'utilisateur, dont on récupère les droits
		HashSet<String> lstModules = new HashSet<String>();
		// The set drops duplicates between the fixed names and the user's own modules, so each
		// name is asked once; the array follows the set's iteration order, not this listing, which
		// sets the order of the Tools entries below.
		lstModules.addAll(Arrays.asList(new String[] { "XML", "WORKFLOW", "NEWSLETTER",
				"FORM", "BUG", "USER", "SPELLCHECK", "MM",
				"TRANSFO", "PHOTO", "PHOTO_HIRES", "FILE-MANAGER", "REPORTING",
			"TRANSLATOR", "TRANSFORMATION", "MAILING" }));
		lstModules.addAll(Arrays.asList(params.clientUSER.getModules()));
		String[] modules = lstModules.toArray(new String[lstModules.size()]);
		// Rights come back by position: rights[i] belongs to modules[i].
		int[] rights = params.clientXML.getRightsOnModules(modules);
		mapRights = new MapObjectInt<String>();
		for (int i = 0; i < modules.length; ++i) {
			mapRights.put(modules[i], rights[i]);
		}
		ModuleXML moduleXML;
		// A null module is skipped by addModule. moduleXML stays null when the XML module is not created,
		// which hides the browser item.
		addModule(moduleXML = (ModuleXML)getModule("XML", null, true));
		addModule(getModule("MM", null, true));
		addModule(getModule("USER", null, true));
		addModule(getModule("FILES", null, true));
		addModule(getModule("CONNECTIONS", null, true));
		addModule(getModule("WF", null, true));
		addModule(getModule("REPORTING", null, true));
		addModule(getModule("TRANSLATOR", null, true));
		addModule(getModule("WEB_TOOL", null, true));
		// ajoute l'item de menu "Changer de mot de passe"
		if (!Client.NO_PASSWORD_MENU) {
			// Shown only unless the client disables the password menu.
			addMenuItem(MENU_FILES, "CHANGE_PASSWORD", ToolkitHelper.getIcon("images/16x16/key.png"), I18n.AToms.tr("Mot de passe"));
		}
		// ajoute l'item de menu "Redémarrer"
		addMenuItem(MENU_FILES, "RESTART", ToolkitHelper.getIcon("images/16x16/home_page.png"), I18n.AToms.tr("Redémarrer"));
		// ajoute l'item de menu "Quitter"
		addMenuItem(MENU_FILES, "QUIT", ToolkitHelper.getIcon("images/16x16/cancel.png"), I18n.AToms.tr("Quitter"));
		// met la touche F1 en accélérateur de l'item de menu "Manuel d'utilisation"
		addMenuItem(MENU_HELP, "CONTENT", ToolkitHelper.getIcon("images/16x16/help.png"), I18n.AToms.tr("Manuel d'utilisation")).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		//On ne propose l'envoi d'infos que si l'utilisateur y a droit
		if (hasRightOnModule("BUG", RightConstants.READ)) {
			//ajoute l'item de menu "Bug"
			addMenuItem(MENU_HELP, "SEND_BUG", ToolkitHelper.getIcon("images/16x16/bug.png"), I18n.AToms.tr("Envoi d'infos à exampleco"));
		}
		// ajoute l'item de menu "A propos d'Atoms"
		addMenuItem(MENU_HELP, "ABOUT", ToolkitHelper.getIcon("images/mini_atoms.gif"), I18n.AToms.tr("A propos d'Atoms"));
		//Affiche une fenetre listant le contenu de la console (si l'encapsulation des sorties standards a été faite)
		if (StandardOutputWrapper.isInstalled()) {
			// Added only when standard output is wrapped; executeCommand still reports the case
			// where no output is available.
			addMenuItem(MENU_HELP, "SHOW_CONSOLE_OUTPUT", ToolkitHelper.getIcon("images/16x16/bug_error.png"), I18n.AToms.tr("Contenu de la console"));
		}
		// Opening the workflow editor needs the MANAGE right, not just READ.
		if (hasRightOnModule("WORKFLOW", RightConstants.MANAGE)) {
			addMenuItem(MENU_TOOLS, "WORKFLOW", ToolkitHelper.getIcon("images/16x16/sitemap.png"), I18n.AToms.tr("Workflow"));
		}
		// ajoute les modules déclarés
		for (int i = 0, n = modules.length; i < n; ++i) {
			// modules here is the local array of names, which hides the list field of the same
			// name.
			String moduleName = modules[i];
			//On vérifie que l'utilisateur a le droit d'accéder au module
			if (hasRightOnModule(moduleName, RightConstants.READ)) {
				// cherche et vérifie l'existence de la classe
				String className = (String)aMetas.get("MODULE_CLASS:" + moduleName);
				// A module gets a Tools entry only when the class named in its metadata is found.
				if (ModuleAToms.exists(className)) {
					// recherche l'icône
					String iconURL = (String)aMetas.get("MODULE_ICON:" + moduleName);
					// Fallback icon when the metadata gives none.
					if (iconURL == null) {
						iconURL = "images/16x16/box_closed.png";
					}
					// recherche le label
					String moduleLabel = (String)aMetas.get("MODULE_NAME:" + moduleName);
					if (moduleLabel == null) {
						moduleLabel = moduleName;
					}
					// création du menu
					JMenuItem mi = addMenuItem(MENU_TOOLS, moduleLabel, ToolkitHelper.getIcon(iconURL), null);
					mi.setActionCommand("MODULE");
					mi.setName(className);
					// cherche les arguments d'initialisation si présents
					int index = 0;
					// Arguments are read from MODULE_ARG:<name>0, 1 and so on until the first
					// missing index; with keys for indexes 0, 1 and 3, only two arguments are
					// kept. executeCommand reads them back from the ARG client properties in the
					// same order.
					while (true) {
						String arg = (String)aMetas.get("MODULE_ARG:" + moduleName + index);
						if (arg == null) {
							break;
						}
						mi.putClientProperty("ARG" + index, arg);
						index++;
					}
				}
			}
		}
		// ajoute le navigateur web si le module 'XML' est accessible
		if (moduleXML != null) {
			addMenuItem(MENU_TOOLS, "PREVIEW_BROWSER", ToolkitHelper.getIcon("images/16x16/www_page.png"), I18n.AToms.tr("Navigateur"));
		}
		// gère la sélection initiale du module
		if (tabs.getTabCount() > 0) {
			tabs.setSelectedIndex(0);
		}
		tabs.addChangeListener(this);
		// Applied after all items exist, so every menu and item gets the small font.
		Utils.setFont(menubar, AbstractModule.MINI_FONT);
		// Lays out the components; the resulting size is then replaced by the saved or screen
		// bounds.
		owner.pack();
		// place la fenêtre
		Rectangle frameRect;
		// Reads the four bounds saved by windowClosed; a missing or non-numeric value makes
		// parseInt throw, and the frame then takes the full bounds of its screen.
		try {
			Properties props = Client.loadProperties();
			frameRect = new Rectangle(Integer.parseInt(props.getProperty("editor.xml.bounds.x")), Integer.parseInt(props.getProperty("editor.xml.bounds.y")),
					Integer.parseInt(props.getProperty("editor.xml.bounds.width")), Integer.parseInt(props.getProperty("editor.xml.bounds.height")));
		} catch (Exception ex) {
			frameRect = owner.getGraphicsConfiguration().getBounds();
		}
		Utils.moveInScreen(frameRect);
		owner.setBounds(frameRect);
		owner.setVisible(true);
		// Fired by hand because the listener was added after the first selection; it selects the
		// module of the first tab.
		stateChanged(new ChangeEvent(tabs));
		owner.toFront();
	}

	@Override
	public boolean hasRightOnModule(String moduleName, int right) throws Exception {
		// -1 marks a name that was not fetched in the constructor; such names fall back to the
		// superclass.
		int rightUser = mapRights.get(moduleName, -1);
		if (rightUser >= 0) {
			// Rights compare as numbers, so a user right meets any requested right less than or
			// equal to it.
			return rightUser >= right;
		}
		return super.hasRightOnModule(moduleName, right);
	}

	@Override
	protected void addModule(AbstractModule newModule) {
		// getModule may yield null, so such modules are skipped without a tab.
		if (newModule == null) {
			return;
		}
		super.addModule(newModule);
		// The module's split pane becomes the tab's component; stateChanged matches tabs to
		// modules through it.
		tabs.add(newModule.title + "  ", newModule.split);
		// Taken before the module is appended, which is the new tab's index as long as tabs and
		// modules grow together.
		int index = modules.size();
		tabs.setIconAt(index, newModule.icon);
		modules.add(newModule);
	}

	@Override
	protected void addToggleMenu(String action, String label, boolean initial) {
		// If Edit already holds an item with this action, nothing is added, so modules asking for
		// the same toggle share one radio item.
		JMenu mEdit = getMenu(MENU_EDIT);
		int n = mEdit.getItemCount();
		for (int i = 0; i < n; ++i) {
			JMenuItem m = mEdit.getItem(i);
			if ((m != null) && (m.getActionCommand().equals(action))) {
				return;
			}
		}
		// sinon ajoute toggle à l'édition
		JMenuItem item = new JRadioButtonMenuItem(label, initial);
		item.setActionCommand(action);
		item.addItemListener(this);
		mEdit.add(item);
		// Joining the group makes selecting this item clear the other toggles.
		groupM.add(item);
	}

	@Override
	public JMenu getMenu(AbstractWindow.Menu menu) {
		// Parents are resolved recursively, creating them first if needed; only direct children of
		// the bar or of the parent popup are searched, by command.
		MenuElement root = (menu.parent == null) ? (MenuElement)menubar : (MenuElement)getMenu(menu.parent).getPopupMenu();
		MenuElement[] subs = root.getSubElements();
		for (int i = 0; i < subs.length; ++i) {
			if (subs[i] instanceof JMenu) {
				JMenu m = ((JMenu)subs[i]);
				if (menu.command.equals(m.getActionCommand())) {
					return m;
				}
			}
		}
		// Translated at creation only; an existing menu keeps its first text.
		JMenu menuAdd = new JMenu(I18n.AToms.tr(menu.text));
		menuAdd.setActionCommand(menu.command);
		if (menu.icon != null) {
			menuAdd.setIcon(menu.icon);
		}
		if (root instanceof JMenuBar) {
			((JMenuBar)root).add(menuAdd);
		} else {
			((JPopupMenu)root).add(menuAdd);
		}
		// For a submenu the parent passed is the popup's invoker, the parent JMenu, because
		// setMnemonic only counts siblings of a JMenuBar or JMenu.
		setMnemonic((root instanceof JPopupMenu) ? ((JPopupMenu)root).getInvoker() : root, menuAdd);
		return menuAdd;
	}

	@Override
	public void addSeparator(AbstractWindow.Menu menu) {
		// getMenu creates the menu when it is missing.
		JMenu mParent = getMenu(menu);
		if (mParent != null) {
			mParent.addSeparator();
		}
	}

	@Override
	public JMenuItem addMenuItem(AbstractWindow.Menu menu, String action, Icon icon, String text) {
		// An item with the same action is returned as is, so a later call with another icon or
		// text changes nothing; text defaults to the action.
		JMenu mParent = getMenu(menu);
		int n = mParent.getItemCount();
		// si cette action est déjà présente, rend
		for (int i = 0; i < n; ++i) {
			JMenuItem m = mParent.getItem(i);
			if ((m != null) && (action.equals(m.getActionCommand()))) {
				return m;
			}
		}
		if (text == null) {
			text = action;
		}
		JMenuItem item = new JMenuItem(text, icon);
		item.setActionCommand(action);
		// Action events of every added item go to this window.
		item.addActionListener(this);
		mParent.add(item);
		setMnemonic(mParent, item);
		return item;
	}

	/**
	 * Walks the bar, then each menu's items recursively; a JMenu is expanded rather than listed,
	 * and separators, which getItem returns as null, are skipped.
	 */
	private ArrayList<AbstractButton> addMenuToList(ArrayList<AbstractButton> list, Object parent) {
		if (parent instanceof JMenuBar) {
			JMenuBar mBar = (JMenuBar)parent;
			for (int i = 0, n = mBar.getMenuCount(); i < n; ++i) {
				addMenuToList(list, mBar.getMenu(i));
			}
		} else if (parent instanceof JMenu) {
			JMenu mm = (JMenu)parent;
			for (int i = 0, n = mm.getItemCount(); i < n; ++i) {
				addMenuToList(list, mm.getItem(i));
			}
		} else if (parent instanceof AbstractButton) {
			list.add((AbstractButton)parent);
		}
		return list;
	}

	@Override
	protected Iterator<AbstractButton> getAbstractButtonIterator() {
		return addMenuToList(new ArrayList<AbstractButton>(), menubar).iterator();
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		try {
			if (event.getSource() == tabs) {
				// Starts as the current module, so a tab without a matching module leaves the
				// selection unchanged.
				AbstractModule newOne = selected;
				Component open = tabs.getSelectedComponent();
				for (int i = modules.size() - 1; i >= 0; --i) {
					AbstractModule tab = modules.get(i);
					if (tab.split == open) {
						newOne = tab;
					}
				}
				if (selected != newOne) {
					// deselect(false) returning false vetoes the switch: the old tab is
					// reselected, which fires this method again, and since newOne then equals
					// selected nothing else happens.
					if ((selected != null) && (!selected.deselect(false))) {
						for (int i = tabs.getComponentCount() - 1; i >= 0; --i) {
							Component c = tabs.getComponent(i);
							if (c == selected.split) {
								tabs.setSelectedIndex(i);
								break;
							}
						}
						return;
					}
					selected = newOne;
					setTitle(null);
					if (selected != null) {
						selected.select();
						// Keeps the menu check boxes in step with the newly selected module's
						// toolbar buttons.
						mSearchC.setSelected(selected.tbSearchC.isSelected());
						mSearchD.setSelected(selected.tbSearchD.isSelected());
					}
				}
			}
		} catch (Exception ex) {
			// A listener cannot throw, so errors are shown to the user instead.
			params.showErrorMessage(owner, ex);
		}
	}

	/**
	 * Only the window close button asks for confirmation; the Quit item passes false. Clearing
	 * restart makes the following windowClosed exit the JVM.
	 */
	private void quit(boolean confirm) {
		if (confirm && (JOptionPane.showConfirmDialog(owner, I18n.AToms.tr("Voulez-vous quitter AToms ?"), I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, ToolkitHelper.getIcon("images/atoms.gif")) != JOptionPane.YES_OPTION)) {
			return;
		}
		restart = false;
		owner.dispose();
	}

	/**
	 <b>summary</b>Demande un mot de passe ; rend une chaîne vide si annulé.<br>
	 */
	private String getPassword(String label, String okLabel, String cancelLabel) {
		// Stays empty on cancel or close, so callers cannot tell an empty entry from a cancel and
		// treat both as a cancel.
		String password = "";
		Object[] message = { label, new JPasswordField() };
		String[] options = new String[] { okLabel, cancelLabel };
		// The field is passed as the initial value so it takes focus; index 0 is the OK option.
		if (JOptionPane.showOptionDialog(owner, message, label, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, message[1]) == 0) {
			password = new String(((JPasswordField)message[1]).getPassword());
		}
		return password;
	}

	private void changePassword() throws Exception {
		// demande le mot de passe initial
		String passwordInitial = getPassword(I18n.AToms.tr("Mot de passe actuel"), I18n.AToms.tr("OK"), I18n.AToms.tr("Annuler"));
		if (passwordInitial.equals("")) {
			return;
		}
		// vérifie le mot de passe initial
		if (!params.clientUSER.checkPassword(passwordInitial)) {
			// Thrown to the caller of executeCommand, ending the change before the new password is
			// asked.
			throw new IllegalArgumentException(I18n.AToms.tr("Mot de passe incorrect"));
		}
		// demande le nouveau mot de passe
		String password = getPassword(I18n.AToms.tr("Nouveau mot de passe"), I18n.AToms.tr("OK"), I18n.AToms.tr("Annuler"));
		if (password.equals("")) {
			return;
		}
		// demande une confirmation du nouveau mot de passe
		String confirmation = getPassword(I18n.AToms.tr("Confirmez le nouveau mot de passe"), I18n.AToms.tr("OK"), I18n.AToms.tr("Annuler"));
		if (confirmation.equals("")) {
			return;
		}
		// vérifie que tout correspond
		if ((!password.equals(confirmation)) || (!password.equals(password.trim())) || (password.length() < 5)) {
			throw new IllegalArgumentException(I18n.AToms.tr("Le mot de passe doit comporter 5 lettres minimum\net les 2 champs doivent correspondre"));
		}
		params.clientXML.check(false, true, null);
		// change le mot de passe de l'utilisateur
		params.clientUSER.changePasword(password);
		// redémarre l'application
		restart = true;
		// Disposing with restart set makes windowClosed start the application again.
		owner.dispose();
	}

	@Override
	public void windowClosed(WindowEvent e) {
		// The last chance for the open module to finish its work before the window goes away.
		if (selected != null) {
			selected.deselect(true);
		}
		// sauve la position de la fenêtre
		Properties props = Client.loadProperties();
		// Written under the same keys the constructor reads back.
		Rectangle r = owner.getBounds();
		props.setProperty("editor.xml.bounds.x", String.valueOf(r.x));
		props.setProperty("editor.xml.bounds.y", String.valueOf(r.y));
		props.setProperty("editor.xml.bounds.width", String.valueOf(r.width));
		props.setProperty("editor.xml.bounds.height", String.valueOf(r.height));
		// Each module writes its own state into props before they are saved.
		for (AbstractModule module : modules) {
			module.end(props);
		}
		// sauve les propriétés
		Client.saveProperties();
		// Parameters are closed before either a restart or an exit.
		params.close();
		if (restart) {
			Client.resetProperties();
			Params.start(false);
		} else {
			// Ends the JVM, not just this window.
			System.exit(0);
		}
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// The close button goes through the confirmation dialog.
		quit(true);
	}

	@Override
	public boolean accept(Object userObject) {
		// Accepts any object.
		return true;
	}

	@Override
	protected boolean updateToggles(String actionCommand, boolean selected) {
		// Returns true when the command was handled; the two search commands apply to the
		// currently selected module.
		if (actionCommand.equals("FIND_CAT")) {
			mSearchC.setSelected(selected);
			this.selected.setSearchCategory(selected);
		} else if (actionCommand.equals("FIND_DOC")) {
			mSearchD.setSelected(selected);
			this.selected.setSearchDocument(selected);
		} else if (selected) {
			// For any other command, only a selection is handled: the radio item with that action
			// is selected, and false is returned when none matches or when the event is a
			// deselection.
			Enumeration en = groupM.getElements();
			while (en.hasMoreElements()) {
				AbstractButton ab = (AbstractButton)en.nextElement();
				if (actionCommand.equals(ab.getActionCommand())) {
					if (!ab.isSelected()) {
						ab.setSelected(true);
					}
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void executeCommand(JComponent item, String actionCommand) throws Exception {
		// owner is the JFrame created for this window.
		JFrame frame = (JFrame)owner;
		if (actionCommand.equals("CONTENT")) {
			// ouvre le manuel HTML
			params.showHelp();
		} else if (actionCommand.equals("ABOUT")) {
			// ouvre le dialogue 'a propos'
			new SplashScreen(owner, true);
		} else if (actionCommand.equals("RESTART")) {
			// redémarre l'application
			restart = true;
			owner.dispose();
		} else if (actionCommand.equals("CHANGE_PASSWORD")) {
			// change le mot de passe
			changePassword();
		} else if (actionCommand.equals("WORKFLOW")) {
			// ouvre la fenêtre Workflow
			new Editor(params);
		} else if (actionCommand.equals("SEND_BUG")) {
			//ouvre la fenêtre d'envoi de BUG
			FrameSend.open(params.clientXML);
		} else if (actionCommand.equals("FORM")) {
			//Ouvre une fenêtre demandant quel formulaire on veut éditer
			new DialogForms(frame, params);
		} else if (actionCommand.equals("SHOW_CONSOLE_OUTPUT")) {
			//Récupère la sortie standard en cours et l'affiche en popup
			String out = StandardOutputWrapper.getOutput();
			// Shown when the output wrapper cannot supply the console text.
			if (out == null) {
				String msg = I18n.AToms.tr("Encapsulation de la sortie standard non installée, impossible d'afficher le contenu de la console.");
				JOptionPane.showMessageDialog(owner, msg, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
			} else {
				// Splits on each CR or LF character, so empty lines are dropped.
				StringTokenizer st = new StringTokenizer(out, StringHelper.CRLF);
				StringBuilder sb = new StringBuilder();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS");
				long oldT = 0;
				String oldDateStr = null;
				// remplace l'horodatage en tête de ligne par une date lisible
				while (st.hasMoreTokens()) {
					String line = st.nextToken();
					// A line whose first word is a positive millisecond count gets that word
					// replaced by the formatted time, keeping the space; lines with no space, or
					// whose first word is not a positive number, are copied unchanged.
					int space = line.indexOf(' ');
					if (space < 0) {
						sb.append(line).append(StringHelper.CRLF);
						continue;
					} else {
						long t = StringHelper.parseLong(line.substring(0, space), -1l);
						if (t > 0) {
							String dateStr;
							// Consecutive lines with the same timestamp reuse the previous
							// formatted string instead of formatting again.
							if ((t == oldT) && (oldDateStr != null)) {
								dateStr = oldDateStr;
							} else {
								dateStr = format.format(new Date(t));
							}
							sb.append(dateStr);
							oldT = t;
							oldDateStr = dateStr;
							line = line.substring(space);
						}
					}
					sb.append(line).append(StringHelper.CRLF);
				}
				EditTextDialog.displayText(owner, sb.toString(), new ConsoleTokenMarker());
			}
		} else if (actionCommand.equals("MODULE") && (item != null)) {
			// ouvre le module personnalisé
			String className = item.getName();
			// Arguments are read back from ARG0 upward until the first gap, as stored by the
			// constructor.
			ArrayList<String> lst = new ArrayList<String>();
			for (int index = 0;; ++index) {
				String arg = (String)item.getClientProperty("ARG" + index);
				if (arg == null) {
					break;
				}
				lst.add(arg);
			}
			// A false result from open is reported as a missing right.
			if (!ModuleAToms.open(frame, params, className, lst.toArray(new String[lst.size()]))) {
				String msg = I18n.AToms.tr("Vous n'avez pas le droit de faire cette action.\nContactez éventuellement votre administrateur.");
				JOptionPane.showMessageDialog(owner, msg, I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
			}
		} else if (actionCommand.equals("PREVIEW_BROWSER")) {
			// ouvre le navigateur web
			new PreviewBrowser((ModuleXML)getModule("XML", null, false));
		} else if (actionCommand.equals("QUIT")) {
			// quitte
			quit(false);
		} else {
			// Any other command goes to the superclass.
			super.executeCommand(item, actionCommand);
		}
	}

	/**
	 * First sets fixed accelerators by action command, then gives the item the first character of
	 * its text that is not a space and not already a mnemonic of a sibling in either case, falling
	 * back to digits and letters; with a sibling using F, an item labelled "Favoris" gets a.
	 */
	static void setMnemonic(Object parent, AbstractButton item) {
		if (item instanceof JMenuItem) {
			int mask = item.getToolkit().getMenuShortcutKeyMask();
			if (item.getActionCommand().equals("NEW_DOC")) {
				((JMenuItem)item).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, mask, false));
			} else if (item.getActionCommand().equals("OPEN")) {
				((JMenuItem)item).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, mask, false));
			} else if (item.getActionCommand().equals("QUIT")) {
				((JMenuItem)item).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, mask, false));
			} else if (item.getActionCommand().equals("DUPLICATE")) {
				((JMenuItem)item).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, mask, false));
			} else if (item.getActionCommand().equals("FIND_DOC")) {
				((JMenuItem)item).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, mask, false));
			} else if (item.getActionCommand().equals("DELETE_DOC")) {
				((JMenuItem)item).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			} else if (item.getActionCommand().equals("CONTENT")) {
				((JMenuItem)item).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
			} else if (item.getActionCommand().equals("RELOAD")) {
				((JMenuItem)item).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			}
		}
		// mnémoniques déjà utilisés par les frères
		BitSet bs = new BitSet();
		// Only a menu bar or a menu has siblings to check.
		int m;
		if (parent instanceof JMenuBar) {
			m = ((JMenuBar)parent).getMenuCount();
		} else if (parent instanceof JMenu) {
			m = ((JMenu)parent).getItemCount();
		} else {
			// Any other parent keeps the accelerators set above but gets no mnemonic.
			return;
		}
		for (int i = 0; i < m; ++i) {
			AbstractButton mi;
			if (parent instanceof JMenuBar) {
				mi = ((JMenuBar)parent).getMenu(i);
			} else if (parent instanceof JMenu) {
				mi = ((JMenu)parent).getItem(i);
			} else {
				continue;
			}
			if (mi != null) {
				char c = (char)mi.getMnemonic();
				// Items without a mnemonic report 0, which only marks character 0 as used.
				bs.set(c);
				bs.set(Character.toUpperCase(c));
				bs.set(Character.toLowerCase(c));
			}
		}
		// The appended digits and letters give a fallback when every character of the text is
		// taken.
		String txt = item.getText() + "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		m = txt.length();
		for (int i = 0; i < m; ++i) {
			char c = txt.charAt(i);
			if ((c != ' ') && (!bs.get(c))) {
				item.setMnemonic(c);
				break;
			}
		}
	}
}
