/*
 * Base class for an editor module, which fills a split pane inside the main window. The left side
 * holds a category toolbar and panel, and the right side holds a document toolbar, an optional
 * search panel, the content and a status panel. The constructor builds both toolbars and registers
 * each button with the window, both as its event listener and as a menu entry. Content is built
 * lazily: select() calls initialize(), which runs init(Properties) once, then enables only the
 * commands in this module's mask and copies toolbar icons and labels onto the matching menu items.
 * Subclasses supply the components, the selected items, the command labels and the command
 * execution.
 */
package be.belvino.editor;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.remote.Client;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.ArrayIterator;
import be.belvino.util.data.ChainedIterator;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.CompositeImageIcon;
import be.belvino.util.swing.EmptyIcon;
import be.belvino.xml.edit.module.ATomsDocumentListener;
import be.belvino.xml.text.GraphicStyle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

public abstract class AbstractModule implements ATomsDocumentListener {
	/**
	 * Boutons
	 */
	public final static String //
			COMMAND_OK = "OK",

			COMMAND_CANCEL = "CANCEL",

			COMMAND_FIND_DOC = "FIND_DOC",

			COMMAND_STRUCTURE = "STRUCTURE",

			COMMAND_MOVE = "MOVE",

			COMMAND_LINK = "LINK",

			// Rechargement des documents
			COMMAND_RELOAD = "RELOAD",

			COMMAND_DUPLICATE = "DUPLICATE",

			COMMAND_CLASSIFY = "CLASSIFY",

			COMMAND_DOWN_LINK = "DOWN_LINK",

			COMMAND_UP_LINK = "UP_LINK",

			COMMAND_EDIT_DOC = "OPEN",

			COMMAND_EDIT_FOLDER = "EDIT_FOLDER",

			COMMAND_DELETE_DOC = "DELETE_DOC",

			COMMAND_NEW_DOC = "NEW_DOC",

			COMMAND_FIND_CAT = "FIND_CAT",

			COMMAND_DOWN_CAT = "DOWN_CAT",

			COMMAND_UP_CAT = "UP_CAT",

			COMMAND_EDIT_CAT = "EDIT_CAT",

			COMMAND_DELETE_CAT = "DELETE_CAT",

			COMMAND_NEW_CAT = "NEW_CAT",

			COMMAND_COPY_CAT = "COPY_CAT",

			COMMAND_VIEW = "VIEW",

			COMMAND_VIEW_MEDIA = "VIEW_MEDIA",

			COMMAND_VIEW_PHOTO = "VIEW_PHOTO",

			COMMAND_TRANSLATE = "TRANSLATE",

			COMMAND_INDEX_ALL = "INDEX_ALL",

			COMMAND_THUMBNAIL = "THUMBNAIL",

			COMMAND_CLEAN = "CLEAN",

			COMMAND_DEPLOY_WAR = "DEPLOY_WAR",

			COMMAND_ALL_KEYWORDS = "EDIT_KEYWORDS",

			COMMAND_KEYWORDS = "KEYWORDS",

			COMMAND_PASSWORD = "CHANGE_PASSWORD",

			COMMAND_RESTART = "RESTART",

			COMMAND_QUIT = "QUIT",

			COMMAND_HELP = "CONTENT",

			COMMAND_ABOUT = "ABOUT",

			COMMAND_COMPACT = "COMPACT",

			COMMAND_BACKUP = "BACKUP",

			COMMAND_DOWNLOAD_BACKUP = "DOWNLOAD_BACKUP",

			COMMAND_DEAD_LINKS = "DEAD_LINKS",

			COMMAND_IMPORT = "IMPORT",

			COMMAND_EXPORT = "EXPORT",

			COMMAND_VERSION = "VERSION",

			COMMAND_XML = "XML",

			COMMAND_FORM = "FORM",

			COMMAND_TRANSFO = "TRANSFORMATION",

			COMMAND_NEWSLETTER = "NEWSLETTER",

			COMMAND_MAILING = "MAILING",

			COMMAND_HOST = "GO_TO_HOST",

			COMMAND_STOP = "STOP",

			COMMAND_EMPTY_TRASH = "EMPTY_TRASH",

			COMMAND_RESTORE_TRASH = "RESTORE_TRASH",

			COMMAND_ALIAS = "ALIAS",

			COMMAND_RENAME = "RENAME",

			COMMAND_METAS = "META_INFOS",

			COMMAND_METAS_ATOMS = "META_ATOMS",

			COMMAND_DOWNLOAD = "DOWNLOAD",

			COMMAND_DEFAULT = "DEFAULT",

			COMMAND_CAT_OWNER = "CAT_OWNER",

			COMMAND_OWNER = "OWNER",

			COMMAND_OPEN_CAT = "OPEN_CAT",

			COMMAND_TEMPLATES_EDITOR = "TEMPLATES_EDITOR",

			COMMAND_BOOKMARK_ADD = "BOOKMARK_ADD",

			COMMAND_BOOKMARK_DEL = "BOOKMARK_DEL",

			COMMAND_BOOKMARK_MANAGE = "BOOKMARK_MANAGE",

			COMMAND_PREVIEW_BROWSER = "PREVIEW_BROWSER",

			COMMAND_PREFERENCES = "PREFERENCES",

			COMMAND_RIGHTS_ON_CAT = "COMMAND_RIGHTS_ON_CAT",

			COMMAND_EXPORT_URL = "EXPORT_URL";

	static final List<String> allButtons = Arrays.asList(COMMAND_OK,

	COMMAND_NEW_CAT, COMMAND_DELETE_CAT, COMMAND_EDIT_CAT, COMMAND_UP_CAT, COMMAND_DOWN_CAT,
			COMMAND_FIND_CAT,

			COMMAND_NEW_DOC, COMMAND_DELETE_DOC, COMMAND_EDIT_DOC,

			COMMAND_UP_LINK, COMMAND_DOWN_LINK,

			COMMAND_DUPLICATE, COMMAND_RELOAD, COMMAND_LINK, COMMAND_MOVE, COMMAND_STRUCTURE,

			COMMAND_FIND_DOC,

			COMMAND_TRANSLATE, COMMAND_THUMBNAIL, COMMAND_CLEAN, COMMAND_DEPLOY_WAR,

			COMMAND_INDEX_ALL,

			COMMAND_METAS_ATOMS,

			COMMAND_ALL_KEYWORDS, COMMAND_KEYWORDS,

			COMMAND_COMPACT, COMMAND_BACKUP, COMMAND_DOWNLOAD_BACKUP, COMMAND_DEAD_LINKS,

			COMMAND_IMPORT, COMMAND_EXPORT,

			COMMAND_HOST,

			COMMAND_COPY_CAT,

			// Classifications
			COMMAND_CLASSIFY,

			// Scripts
			COMMAND_TEMPLATES_EDITOR);

	/**
	 * Both stay null until the static init(String, int) has run, so it must be called before any
	 * module's init(Properties) passes MICRO_FONT to Utils.setFont.
	 */
	public static Font MINI_FONT;
	public static Font MICRO_FONT;

	/**
	 * Owning window: it listens to every button and toggle created here, holds the menus, and is
	 * searched first when looking up buttons.
	 */
	public final AbstractWindow main;

	public final Params params;

	public final Icon icon;

	public final String title;

	/**
	 * Code d'enregistrement de l'éditeur
	 *
	 */
	public final String code;

	/**
	 * Si l'éditeur a été initialisé
	 * <p>
	 * L'appel à la méthode {@link #initialize()} se fait uniquement lors de la
	 * sélection de l'éditeur.
	 */
	private boolean initialized;

	/**
	 * Boutons associés à cet éditeur
	 * <p>
	 * Cette liste constitue un masque définissant quels sont les boutons
	 * accessibles dans ce mode (si le bouton n'est pas dans la liste, il sera
	 * désactivé).
	 * <p>
	 * La présence des boutons dans la barre d'outils est définie lors de la
	 * création de l'éditeur (voir {@link #addToolbarButton(boolean, String, ImageIcon)}
	 */
	final String[] buttons;

	/**
	 * Left component is tbLeft (NORTH) over pLeft; right component is ptbRight (NORTH) over
	 * pRight. The divider position is saved by end and restored by init as a fraction of the
	 * width.
	 */
	final JSplitPane split;

	/**
	 * pLeft receives the left component and the category search panel. pRight is rebuilt by
	 * updateComponents each time the right content changes.
	 */
	private final JPanel pLeft;
	private final JPanel pRight;
	/**
	 * Wraps tbRight in a BorderLayout so subclasses can place extra widgets around the document
	 * toolbar.
	 */
	protected final JPanel ptbRight;

	/**
	 * Category commands (mode false in addToolbarButton) go here; document commands (mode true) go
	 * in tbRight.
	 */
	final JToolBar tbLeft;
	protected final JToolBar tbRight;

	/**
	 * Makes LINK, MOVE and STRUCTURE mutually exclusive; updateToggles searches only this group.
	 */
	private final ButtonGroup groupB = new ButtonGroup();

	/**
	 * The two search toggles are outside groupB and get no menu item, so they switch independently
	 * of the link/move/structure mode.
	 */
	final JToggleButton tbSearchC;
	final JToggleButton tbSearchD;

	/**
	 * Set only through setSelection.
	 */
	public Object selection;

	public final JPanel statusPanel;

	/**
	 * Blank 32x32 icon used as the disabled icon when shouldHideDisabledIcon says so, so a
	 * disabled button keeps its size but shows nothing.
	 */
	protected static final Icon EMPTY_ICON = new EmptyIcon(32, 32);

	/**
	 * Command to overlay image name, filled once on first use in addToolbarButton; commands
	 * without an entry get a null overlay name.
	 */
	private static final HashMap<String, String> DECORATIONS = new HashMap<>();

	/**
	 * The family list is sorted because binarySearch needs sorted input, and a negative result
	 * means the font is absent, so "SansSerif" is used. MICRO_FONT is one point smaller: a size of
	 * 11 gives 10.0f.
	 */
	public static void init(String fontName, int size) {
		final String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		java.util.Arrays.sort(fonts);
		if (Arrays.binarySearch(fonts, fontName) < 0) {
			fontName = "SansSerif";
		}

		MINI_FONT = new Font(fontName, Font.PLAIN, size);

		MICRO_FONT = MINI_FONT.deriveFont((float) (size - 1));

		GraphicStyle.init(fontName, size);
	}

	/**
	 * Overridable methods (icon getters, shouldHideDisabledIcon, getCommandName) run here, before
	 * any subclass field initializers. The order of the addToolbarButton calls fixes the
	 * left-to-right order of buttons in each toolbar and the order of their menu items.
	 */
	protected AbstractModule(AbstractWindow main, String title, String code, Icon icon, final String[] buttons) {
		super();
		this.main = main;
		this.params = main.params;
		this.buttons = buttons;
		this.title = title;
		this.code = code;
		this.icon = icon;

		final JPanel left = new JPanel(new BorderLayout());
		final JPanel right = new JPanel(new BorderLayout());

		// The true argument turns on continuous layout, so both sides repaint while the divider is
		// dragged.
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, left, right);

		left.add(tbLeft = new JToolBar(), BorderLayout.NORTH);
		left.add(pLeft = new JPanel(new BorderLayout()), BorderLayout.CENTER);

		right.add((ptbRight = new JPanel(new BorderLayout())), BorderLayout.NORTH);
		right.add(pRight = new JPanel(new BorderLayout()), BorderLayout.CENTER);

		ptbRight.add((tbRight = new JToolBar()), BorderLayout.CENTER);
		tbRight.setFloatable(false);

		final ImageIcon icoFolder = getCategoryIcon(false);

		addToolbarButton(false, COMMAND_NEW_CAT, icoFolder);
		addToolbarButton(false, COMMAND_DELETE_CAT, icoFolder);
		addToolbarButton(false, COMMAND_EDIT_CAT, icoFolder);

		tbLeft.addSeparator();

		addToolbarButton(false, COMMAND_UP_CAT, icoFolder);
		addToolbarButton(false, COMMAND_DOWN_CAT, icoFolder);

		tbLeft.addSeparator();

		addToolbarButton(false, COMMAND_COPY_CAT, icoFolder);

		// Built by hand rather than through addToolbarButton so it is a toggle with an
		// ItemListener. main then receives item events instead of action events.
		tbSearchC = new JToggleButton(getDecoratedIcon(icoFolder, "mini_magnify.gif"), false);
		tbLeft.add(tbSearchC);
		tbSearchC.addItemListener(main);
		tbSearchC.setToolTipText(getCommandName(COMMAND_FIND_CAT));
		tbSearchC.setActionCommand(COMMAND_FIND_CAT);

		if (shouldHideDisabledIcon(COMMAND_FIND_CAT)) {
			tbSearchC.setDisabledIcon(EMPTY_ICON);
		}

		final ImageIcon icoPage = getDocumentIcon(false);

		tbSearchD = new JToggleButton(getDecoratedIcon(icoPage, "mini_magnify.gif"), false);
		tbRight.add(tbSearchD);
		tbSearchD.addItemListener(main);
		tbSearchD.setToolTipText(getCommandName(COMMAND_FIND_DOC));
		tbSearchD.setActionCommand(COMMAND_FIND_DOC);

		if (shouldHideDisabledIcon(COMMAND_FIND_DOC)) {
			tbSearchD.setDisabledIcon(EMPTY_ICON);
		}

		addToolbarButton(true, COMMAND_RELOAD, icoPage);

		tbRight.addSeparator();

		addToolbarButton(true, COMMAND_NEW_DOC, icoPage);
		addToolbarButton(true, COMMAND_DELETE_DOC, icoPage);
		addToolbarButton(true, COMMAND_EDIT_DOC, icoPage);

		tbRight.addSeparator();

		addToolbarButton(true, COMMAND_UP_LINK, icoPage);
		addToolbarButton(true, COMMAND_DOWN_LINK, icoPage);

		tbRight.addSeparator();

		addToolbarButton(true, COMMAND_DUPLICATE, icoPage);

		// The glue on each side keeps the three mode toggles apart from the edit buttons on the
		// left and from CLASSIFY at the right end.
		tbRight.add(Box.createHorizontalGlue());

		// LINK starts selected. Because of groupB, selecting MOVE or STRUCTURE later deselects it.
		addToggleButton(COMMAND_LINK, getDecoratedIcon(icoPage, "mini_shortcut.gif"), true);
		addToggleButton(COMMAND_MOVE, getDecoratedIcon(icoPage, "mini_scale.gif"), false);
		addToggleButton(COMMAND_STRUCTURE, getDecoratedIcon(icoPage, "mini_struct.gif"), false);

		tbRight.add(Box.createHorizontalGlue());

		// Classification automatique des documents
		if (params.clientClassifier.isAvailable()) {
			addToolbarButton(true, COMMAND_CLASSIFY, icoPage);
		}

		// Created last; updateComponents always re-adds it at the bottom of pRight.
		statusPanel = new JPanel(new BorderLayout());
	}

	protected final JSplitPane getSplitPane() {
		return split;
	}

	/**
	 * Feeds updateSelection(), which passes the items to both this module and the main window.
	 */
	protected abstract Object[] getSelectedItems();

	/**
	 * Reflects only the document search toggle, not the category one.
	 */
	public boolean isSearchOn() {
		return tbSearchD.isSelected();
	}

	@Override
	public void documentChanged(String code, int idd) {
		// Nothing to do here
	}

	/**
	 * Adds a mode toggle to tbRight and to groupB and registers a toggle menu entry. When the
	 * disabled icon is hidden, the button starts unselected whatever defaultState says. The menu
	 * entry is still registered with defaultState, and its label falls back to
	 * getCommandDefaultName when getCommandName gives null.
	 */
	private void addToggleButton(String actionCommand, Icon icon, boolean defaultState) {
		final JToggleButton button = new JToggleButton(icon, defaultState);
		if (shouldHideDisabledIcon(actionCommand)) {
			button.setSelected(false);
			button.setDisabledIcon(EMPTY_ICON);
		}

		tbRight.add(button);
		button.addItemListener(main);
		final String s = getCommandName(actionCommand);
		if (s != null) {
			button.setToolTipText(s);
		}
		button.setActionCommand(actionCommand);

		groupB.add(button);

		main.addToggleMenu(actionCommand, s == null ? getCommandDefaultName(actionCommand) : s, defaultState);
	}

	/**
	 * mode picks the toolbar and the menu: true means tbRight and MENU_DOCUMENT, false means
	 * tbLeft and MENU_CATEGORY. If that toolbar already has a button with the same command, the
	 * method returns early, so no second button and no second menu item is created.
	 */
	protected final void addToolbarButton(boolean mode, String actionCommand, ImageIcon icon) {
		final JToolBar toolbar = mode ? tbRight : tbLeft;

		// Ne pas redéfinir un bouton déjà défini
		for (int i = 0, n = toolbar.getComponentCount(); i < n; ++i) {
			final Component c = toolbar.getComponent(i);

			if ((c instanceof AbstractButton) && actionCommand.equals(((AbstractButton) c).getActionCommand())) {

				return;
			}
		}

		final String iconName;

		// The lock and the isEmpty test make the map fill only once, even if several modules are
		// built from different threads.
		synchronized (DECORATIONS) {
			if (DECORATIONS.isEmpty()) {
				DECORATIONS.put(COMMAND_NEW_CAT, "mini_new.gif");
				DECORATIONS.put(COMMAND_NEW_DOC, "mini_new.gif");
				DECORATIONS.put(COMMAND_DELETE_CAT, "mini_del.gif");
				DECORATIONS.put(COMMAND_DELETE_DOC, "mini_del.gif");
				DECORATIONS.put(COMMAND_EDIT_CAT, "mini_edit.gif");
				DECORATIONS.put(COMMAND_EDIT_DOC, "mini_edit.gif");
				DECORATIONS.put(COMMAND_UP_CAT, "mini_up.gif");
				DECORATIONS.put(COMMAND_UP_LINK, "mini_up.gif");
				DECORATIONS.put(COMMAND_DOWN_CAT, "mini_down.gif");
				DECORATIONS.put(COMMAND_DOWN_LINK, "mini_down.gif");
				DECORATIONS.put(COMMAND_COPY_CAT, "mini_plus.gif");
				DECORATIONS.put(COMMAND_DUPLICATE, "mini_plus.gif");
				DECORATIONS.put(COMMAND_RELOAD, "mini_reload.gif");
				DECORATIONS.put(COMMAND_VERSION, "mini_clock.gif");
				DECORATIONS.put(COMMAND_XML, "mini_xml.gif");
				DECORATIONS.put(COMMAND_CLASSIFY, "/mini/box.png");

				DECORATIONS.put(COMMAND_DOWNLOAD, "mini_down.gif");
			}
			iconName = DECORATIONS.get(actionCommand);
		}

		// Example: COMMAND_NEW_CAT maps to "mini_new.gif". replaceIcon turns that into
		// "16x16/add.png", so "images/16x16/add.png" is drawn at the top left of the folder icon.
		final ImageIcon actualIcon = getDecoratedIcon(icon, iconName);

		final JButton button = new JButton(actualIcon);

		if (shouldHideDisabledIcon(actionCommand)) {
			button.setDisabledIcon(EMPTY_ICON);
		}

		toolbar.add(button);
		button.addActionListener(main);
		final String s = getCommandName(actionCommand);

		if (s != null) {
			button.setToolTipText(s);
		}

		button.setActionCommand(actionCommand);

		// The tooltip text doubles as the menu label, or the default French label when the
		// subclass gives none.
		main.addMenuItem( //
				mode ? MainFrame.MENU_DOCUMENT : MainFrame.MENU_CATEGORY, //
				actionCommand, //
				null, //
				s == null ? getCommandDefaultName(actionCommand) : s);
	}

	/**
	 * The base version only clears the window title and returns true.
	 */
	protected boolean deselect(boolean closing) {
		main.setTitle(null);

		return true;
	}

	/**
	 * Stores the divider as a fraction of the usable width, for example a divider at 300 with a
	 * width of 810 and a divider size of 10 gives 300 / 800 = 0.375. init later passes this
	 * fraction to setDividerLocation(double).
	 */
	protected void end(Properties props) {
		props.setProperty("editor." + code + ".split.double",
				String.valueOf((double) split.getDividerLocation() / (split.getWidth() - split.getDividerSize())));
	}

	/**
	 * Returns true when the command belongs to groupB, whether or not force is set. With force,
	 * the button is selected, and the group then deselects the others.
	 */
	protected boolean updateToggles(String actionCommand, boolean force) {
		for (final Enumeration<AbstractButton> e = groupB.getElements(); e.hasMoreElements();) {
			final AbstractButton button = e.nextElement();

			if (actionCommand.equals(button.getActionCommand())) {
				if (force && !button.isSelected()) {
					button.setSelected(true);
				}

				return true;
			}
		}

		return false;
	}

	protected abstract boolean executeCommand(String s) throws Exception;

	/**
	 * Yields the main window's buttons first, then every component of tbLeft and tbRight,
	 * including separators and glue. For this reason each caller filters with instanceof.
	 */
	private Iterator<Component> getAbstractButtons() {
		final ChainedIterator<Component> chain = new ChainedIterator<>();

		chain.append(main.getAbstractButtonIterator());
		chain.append((Iterator<Component>) new ArrayIterator(tbLeft.getComponents()));
		chain.append((Iterator<Component>) new ArrayIterator(tbRight.getComponents()));

		return chain;
	}

	/**
	 * Returns the first plain JButton with the command, searching main's buttons before the
	 * toolbars. Toggle buttons are never returned, and a null command gives null.
	 */
	protected JButton findButton(String command) {
		if (command != null) {
			for (final Iterator<Component> i = getAbstractButtons(); i.hasNext();) {
				final Component c = i.next();

				if (c instanceof JButton) {
					final JButton item = (JButton) c;

					if (command.equals(item.getActionCommand())) {
						return item;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Indique si l'icône d'un bouton doit être retirée lorsque le bouton est
	 * désactivé.
	 *
	 * @param actionCommand
	 *            L'action d'un bouton proposé par cet éditeur
	 * @return {@code false} par défaut
	 */
	protected boolean shouldHideDisabledIcon(String actionCommand) {
		return false;
	}

	/**
	 * true gives the 16x16 folder used in menus, false gives the 32x32 folder used on the toolbar.
	 */
	protected ImageIcon getCategoryIcon(boolean isSmall) {
		return ToolkitHelper.getIcon(isSmall ? "images/16x16/folder.png" : "images/32x32/folder.png");
	}

	protected String getCategoryName() {
		return I18n.AToms.tr("Cat\u00e9gorie");
	}

	/**
	 * Maps the older overlay names to 16x16 PNGs. Names not listed, such as "/mini/box.png", are
	 * used as given.
	 */
	private final static HashMap<String, String> replaceIcon = new HashMap<>();
	static {
		replaceIcon.put("mini_magnify.gif", "16x16/magnifier.png");
		replaceIcon.put("mini_del.gif", "16x16/trash.png");
		replaceIcon.put("mini_new.gif", "16x16/add.png");
		replaceIcon.put("mini_reload.gif", "16x16/arrow_refresh.png");
		replaceIcon.put("mini_edit.gif", "16x16/pencil.png");
		replaceIcon.put("mini_plus.gif", "16x16/arrow_divide.png");
		replaceIcon.put("mini_scale.gif", "16x16/transform_move.png");
		replaceIcon.put("mini_struct.gif", "16x16/folders_explorer.png");
		replaceIcon.put("mini_clock.gif", "16x16/clock_history_frame.png");
		replaceIcon.put("mini_xml.gif", "16x16/tag.png");
	};

	/**
	 * The overlay name is first swapped through replaceIcon, then loaded from under "images/" and
	 * composed at TOP_LEFT over base.
	 */
	public static ImageIcon getDecoratedIcon(final ImageIcon base, String overlay) {
		final String replace = replaceIcon.get(overlay);

		if (replace != null) {
			overlay = replace;
		}

		return new CompositeImageIcon(base).add(CompositeIcon.TOP_LEFT,
				ToolkitHelper.getIcon("images/" + overlay));
	}

	/**
	 * Same as the ImageIcon version, except the base is first loaded from its resource path.
	 */
	public static ImageIcon getDecoratedIcon(final String base, String overlay) {
		final String replace = replaceIcon.get(overlay);

		if (replace != null) {
			overlay = replace;
		}

		return new CompositeImageIcon(ToolkitHelper.getIcon(base)).add(CompositeIcon.TOP_LEFT,
				ToolkitHelper.getIcon("images/" + overlay));
	}

	protected ImageIcon getDocumentIcon(boolean isSmall) {
		return ToolkitHelper.getIcon(isSmall ? "images/16x16/page.png" : "images/32x32/page.png");
	}

	protected String getDocumentName() {
		return I18n.AToms.tr("Document");
	}

	/**
	 * A null result leaves the button without a tooltip and makes menu labels fall back to
	 * getCommandDefaultName.
	 */
	protected abstract String getCommandName(String actionCommand);

	/**
	 * Covers only the commands the constructor creates, and gives null for any other. UP_CAT and
	 * UP_LINK both give "Monter", and the two DOWN commands both give "Descendre".
	 */
	protected final String getCommandDefaultName(String actionCommand) {
		if (COMMAND_NEW_CAT.equals(actionCommand)) {
			return I18n.AToms.tr("Nouvelle cat\u00e9gorie");
		} else if (COMMAND_DELETE_CAT.equals(actionCommand)) {
			return I18n.AToms.tr("Supprimer la cat\u00e9gorie");
		} else if (COMMAND_EDIT_CAT.equals(actionCommand)) {
			return I18n.AToms.tr("\u00c9diter la cat\u00e9gorie");
		} else if (COMMAND_UP_CAT.equals(actionCommand)) {
			return I18n.AToms.tr("Monter");
		} else if (COMMAND_DOWN_CAT.equals(actionCommand)) {
			return I18n.AToms.tr("Descendre");
		} else if (COMMAND_COPY_CAT.equals(actionCommand)) {
			return I18n.AToms.tr("Dupliquer la cat\u00e9gorie");
		} else if (COMMAND_FIND_CAT.equals(actionCommand)) {
			return I18n.AToms.tr("Rechercher des cat\u00e9gories");
		} else if (COMMAND_NEW_DOC.equals(actionCommand)) {
			return I18n.AToms.tr("Nouveau document");
		} else if (COMMAND_DELETE_DOC.equals(actionCommand)) {
			return I18n.AToms.tr("Supprimer le document");
		} else if (COMMAND_EDIT_DOC.equals(actionCommand)) {
			return I18n.AToms.tr("\u00c9diter le document");
		} else if (COMMAND_UP_LINK.equals(actionCommand)) {
			return I18n.AToms.tr("Monter");
		} else if (COMMAND_DOWN_LINK.equals(actionCommand)) {
			return I18n.AToms.tr("Descendre");
		} else if (COMMAND_DUPLICATE.equals(actionCommand)) {
			return I18n.AToms.tr("Dupliquer le document");
		} else if (COMMAND_FIND_DOC.equals(actionCommand)) {
			return I18n.AToms.tr("Rechercher des documents");
		} else if (COMMAND_RELOAD.equals(actionCommand)) {
			return I18n.AToms.tr("Recharger les documents");
		} else if (COMMAND_LINK.equals(actionCommand)) {
			return I18n.AToms.tr("Lien");
		} else if (COMMAND_MOVE.equals(actionCommand)) {
			return I18n.AToms.tr("D\u00e9placer");
		} else if (COMMAND_STRUCTURE.equals(actionCommand)) {
			return I18n.AToms.tr("Structure seule");
		} else if (COMMAND_CLASSIFY.equals(actionCommand)) {
			return I18n.AToms.tr("Classement automatique des documents");
		}
		return null;
	}

	/**
	 * Composant de la partie gauche
	 * <p>
	 * Ce composant est ajouté en dessous de la barre d'outils de gauche
	 *
	 * @return Le composant ou {@code null}
	 */
	protected abstract JComponent getLeftComponent();

	protected abstract JComponent getRightComponent();

	/**
	 * Panneau de recherche des catégories (optionnel)
	 *
	 * @return Le composant de recherche ou {@code null}
	 */
	protected JComponent getSearchComponentCategory() {
		return null;
	}

	/**
	 * Panneau de recherche des documents (optionnel)
	 *
	 * @return Le composant de recherche ou {@code null}
	 */
	protected JComponent getSearchComponentDocument() {
		return null;
	}

	/**
	 * Runs once, through initialize. The category search panel sits above the left component and
	 * stays hidden until setSearchCategory(true).
	 */
	protected void init(Properties props) throws Exception {
		JComponent co = getLeftComponent();

		if (co != null) {
			pLeft.add(co, BorderLayout.CENTER);
		}

		co = searchComponentC = getSearchComponentCategory();

		if (co != null) {
			co.setBorder(new TitledBorder(I18n.AToms.tr("Rechercher")));
			Utils.setFont(co, MICRO_FONT);
			pLeft.add(co, BorderLayout.NORTH);

			co.setVisible(false);
		}

		// The document side is built through updateComponents, so it follows the same layout rules
		// as any later replacement.
		updateComponents(getRightComponent(), getSearchComponentDocument());

		// With no saved value, getProperty returns null and parseDouble throws. The catch then
		// passes -1, which resets the divider to the components' preferred sizes.
		try {
			split.setDividerLocation(
					Double.parseDouble(props.getProperty("editor." + code + ".split.double")));
		} catch (Exception e) {
			split.setDividerLocation(-1);
		}
	}

	/**
	 * The search panels currently shown. searchComponentD is replaced by updateComponents and
	 * updateSearchComponent, and the setSearch methods toggle both.
	 */
	private JComponent searchComponentC;
	private JComponent searchComponentD;

	/**
	 * Clears pRight and rebuilds it: search panel NORTH, content CENTER, statusPanel SOUTH. The
	 * new search panel's visibility copies tbSearchD, so an open search stays open after the swap.
	 * revalidate and repaint are needed because the panel may already be on screen.
	 */
	protected final void updateComponents(final JComponent comp, JComponent search) {
		pRight.removeAll();

		if ((this.searchComponentD = search) != null) {
			Utils.setFont(search, MICRO_FONT);
			pRight.add(search, BorderLayout.NORTH);

			search.setVisible(tbSearchD.isSelected());
		}

		if (comp != null) {
			pRight.add(comp, BorderLayout.CENTER);
		}

		pRight.add(statusPanel, BorderLayout.SOUTH);

		pRight.revalidate();
		pRight.repaint();
	}

	/**
	 * Swaps only the NORTH search panel and leaves the content and status panel in place.
	 */
	protected void updateSearchComponent(JComponent searchComponent) {
		if (this.searchComponentD != null) {
			pRight.remove(this.searchComponentD);
		}

		if ((this.searchComponentD = searchComponent) != null) {
			Utils.setFont(searchComponent, MICRO_FONT);
			pRight.add(searchComponent, BorderLayout.NORTH);
			searchComponent.setVisible(tbSearchD.isSelected());
		}

		pRight.revalidate();
		pRight.repaint();
	}

	/**
	 * The flag is set before init runs, so later calls skip init even if the first run threw.
	 */
	public void initialize() throws Exception {
		if (!initialized) {
			initialized = true;

			init(Client.loadProperties());
		}
	}

	/**
	 * Enables or disables only commands listed in main.allButtons, according to whether this
	 * module's buttons mask contains them. Other commands are left as they are.
	 */
	protected void select() throws Exception {
		initialize();

		final HashSet<String> list = new HashSet<>(Arrays.asList(buttons));
		final HashMap<String, JMenuItem> menuItems = new HashMap<>();
		final HashMap<String, AbstractButton> toolButtons = new HashMap<>();

		for (final Iterator<Component> i = getAbstractButtons(); i.hasNext();) {
			final Component c = i.next();

			if (c instanceof AbstractButton) {
				final AbstractButton ab = (AbstractButton) c;
				final String actionCommand = ab.getActionCommand();

				if (actionCommand != null) {
					// JMenuItem is tested first because menu items are AbstractButtons too. When a
					// command has several buttons, the later one in chain order wins, so a toolbar
					// button replaces one from the main window.
					if (ab instanceof JMenuItem) {
						menuItems.put(actionCommand, (JMenuItem) ab);
					} else if (ab instanceof JButton) {
						toolButtons.put(actionCommand, ab);
					} else if (ab instanceof JToggleButton) {
						toolButtons.put(actionCommand, ab);
					}

					// N'activer que les boutons de cet editeur
					if (main.allButtons.contains(actionCommand)) {
						final boolean enable = list.contains(actionCommand);

						ab.setEnabled(enable);
					}
				}
			}
		}

		// Renames the Edit submenus tagged "CATEGORY" and "DOCUMENT" after this module's category
		// and document names and icons.
		final JMenu menuEdit = main.getMenu(MainFrame.MENU_EDIT);

		if (menuEdit != null) {
			for (int i = 0, n = menuEdit.getMenuComponentCount(); i < n; ++i) {
				if (menuEdit.getMenuComponent(i) instanceof JMenu) {
					final JMenu jMenu = (JMenu) menuEdit.getMenuComponent(i);

					if ("CATEGORY".equals(jMenu.getActionCommand())) {
						jMenu.setText(getCategoryName());
						jMenu.setIcon(getCategoryIcon(true));
						MainFrame.setMnemonic(menuEdit, jMenu);
					} else if ("DOCUMENT".equals(jMenu.getActionCommand())) {
						jMenu.setText(getDocumentName());
						jMenu.setIcon(getDocumentIcon(true));
						MainFrame.setMnemonic(menuEdit, jMenu);
					}
				}
			}
		}

		// Gives each menu item the icon of the toolbar button with the same command, scaled to
		// 16x16 when it is an ImageIcon, and the button's tooltip. The label is taken from the
		// subclass name, then the default name, then the raw command string.
		for (final Map.Entry<String, AbstractButton> entry : toolButtons.entrySet()) {
			final AbstractButton button = entry.getValue();
			final JMenuItem menu = menuItems.get(entry.getKey());

			if (menu != null) {
				final Icon icon = button.getIcon();
				menu.setIcon(icon instanceof ImageIcon ? //
						ToolkitHelper.getScaledIcon((ImageIcon) icon, 16, 16) : icon);

				String text = getCommandName(entry.getKey());

				if (text == null) {
					text = getCommandDefaultName(entry.getKey());

					if (text == null) {
						text = entry.getKey();
					}
				}

				menu.setText(text);
				menu.setToolTipText(button.getToolTipText());
			}
		}

		updateSelection();
	}

	protected abstract void updateSelection(Object list[]);

	/**
	 * Reads the current selection once and passes the same array to the module and then to the
	 * main window.
	 */
	public final void updateSelection() {
		final Object[] list = getSelectedItems();

		updateSelection(list);
		main.updateSelection(list);
	}

	/**
	 * Changes every matching button in the chain, so a menu item and its toolbar button stay in
	 * step.
	 */
	public void setEnabled(String actionCommand, boolean on) {
		for (final Iterator<Component> i = getAbstractButtons(); i.hasNext();) {
			final Component c = i.next();

			if (c instanceof AbstractButton) {
				final AbstractButton ab = (AbstractButton) c;

				if (actionCommand.equals(ab.getActionCommand())) {
					ab.setEnabled(on);
				}
			}
		}
	}

	/**
	 * A command in both sets is enabled, because onList is checked first. A command in neither set
	 * is left unchanged.
	 */
	public void setEnabled(Set<String> onList, Set<String> offList) {
		for (final Iterator<Component> i = getAbstractButtons(); i.hasNext();) {
			final Component c = i.next();

			if (c instanceof AbstractButton) {
				final AbstractButton ab = (AbstractButton) c;
				final String actionCommand = ab.getActionCommand();

				if (onList.contains(actionCommand)) {
					ab.setEnabled(true);
				} else if (offList.contains(actionCommand)) {
					ab.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Answers from the first match in chain order. A main-window component with the same command
	 * is therefore checked before a toolbar toggle.
	 */
	public boolean isSelected(String actionCommand) {
		for (final Iterator<Component> i = getAbstractButtons(); i.hasNext();) {
			final Component c = i.next();

			if (c instanceof AbstractButton) {
				final AbstractButton ab = (AbstractButton) c;

				if (actionCommand.equals(ab.getActionCommand())) {
					return ab.isSelected();
				}
			}
		}

		return false;
	}

	/**
	 * For a JToggleButton, setSelected fires an item event to main when the state actually
	 * changes. The search panel is shown or hidden only if the subclass supplied one.
	 */
	protected void setSearchCategory(boolean value) {
		tbSearchC.setSelected(value);

		if (searchComponentC != null) {
			searchComponentC.setVisible(value);
			pLeft.revalidate();
		}
	}

	protected void setSearchDocument(boolean value) {
		tbSearchD.setSelected(value);

		if (searchComponentD != null) {
			searchComponentD.setVisible(value);
			pRight.revalidate();
		}
	}

	/**
	 * Package-private setter for the public selection field.
	 */
	void setSelection(Object selection) {
		this.selection = selection;
	}
}
