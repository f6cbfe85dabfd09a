package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.editor.MainFrame;
import be.belvino.remote.Client;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.MapIntObject;
import be.belvino.util.data.StringTriple;
import be.belvino.util.swing.SelectedButtonBorder;
import be.belvino.util.swing.ShortToggleButton;
import be.belvino.util.swing.ToggleButtonWithIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;

public final class ModuleMM extends AbstractModule implements ActionListener, TreeSelectionListener, DropTargetListener {

	/**
	 * Menu "Média"
	 */
	public static final AbstractWindow.Menu MENU_MEDIA = new AbstractWindow.Menu(MainFrame.MENU_EDIT, "MEDIA",
			I18n.AToms.marktr("Média"), ToolkitHelper.getIcon("images/16x16/pictures.png"));

	/**
	 * Menu "Affichage"
	 */
	public static final AbstractWindow.Menu MENU_VIEW = new AbstractWindow.Menu(MainFrame.MENU_EDIT, "VIEW",
			I18n.AToms.marktr("Affichage"), ToolkitHelper.getIcon("images/view.gif"));

	/** Délai en millisecondes avant ouverture automatique de l'arbre lors d'un drag */
	private static final int DRAG_OPEN_DELAY = 1000;

	/** Délai en millisecondes avant rechargement des données de la sous-vue active */
	static final int RELOAD_DELAY = 1000;

	static final Insets SMALL_MARGIN = new Insets(1, 1, 1, 1);
	static final Border SELECTED_BORDER = new CompoundBorder(
			new SelectedButtonBorder(new BevelBorder(BevelBorder.LOWERED), new BevelBorder(BevelBorder.RAISED)),
			new EmptyBorder(SMALL_MARGIN));

	/** Sous-vue active */
	private SubModuleMM sub;

	/** Arbre des catégories */
	TreeCategories tree;

	/** Timer utilisé pour ouvrir les noeuds de l'arbre survolés lors d'un drag */
	private Timer timer;

	/** Noeud au dessus duquel on fait un drag */
	private TreePath dragOverPath;

	/** Moment de début du drag en cours */
	private long dragOverTime;

	/** Liste des sous-vues */
	private final Map<String, SubModuleMM> subModules = new LinkedHashMap<>();

	/** Filtre à appliquer aux imports */
	private DropFilter filter;

	/** Propriétés de la catégorie actuelle */
	Document infos;

	/** Locales associées aux ID langue */
	final MapIntObject<Locale> locales = new MapIntObject<Locale>();

	/**
	 * True si l'utilisateur a le droit "PHOTO_HIRES".
	 */
	boolean hires;

	private static final HashSet<String> HIDDEN_COMMANDS = new HashSet<String>(Arrays.asList("DOWN_LINK", "UP_LINK",
			"STRUCTURE", "DUPLICATE", "COPY_CAT", "FIND_CAT", "LINK", "MOVE"));

	private static Boolean useLinksBoolean;

	/**
	 * The MM_LINKS flag is read once, from the first Params seen, and kept in a static for every
	 * later module. useLinks() is false until this has run.
	 */
	private static String[] getCommands(Params params) throws Exception {

		if (useLinksBoolean == null) {
			useLinksBoolean = "true".equals(params.clientXML.getATomsMeta("MM_LINKS"));
		}

		// Link mode adds the LINK and MOVE commands; the rest of the list is the same.
		if (useLinks()) {
			return new String[] { "NEW_CAT", "DELETE_CAT", "EDIT_CAT", "UP_CAT", "DOWN_CAT", "TRANSLATE", "VIEW_MEDIA",
					"VIEW_PHOTO", "THUMBNAIL", "CLEAN", "DEPLOY_WAR", "FIND_DOC", "NEW_DOC", "DELETE_DOC", "OPEN",
					"RELOAD", "LINK", "MOVE", "INDEX_ALL", "EDIT_KEYWORDS", "KEYWORDS" };
		}

		return new String[] { "NEW_CAT", "DELETE_CAT", "EDIT_CAT", "UP_CAT", "DOWN_CAT", "TRANSLATE", "VIEW_MEDIA",
				"VIEW_PHOTO", "THUMBNAIL", "CLEAN", "DEPLOY_WAR", "FIND_DOC", "NEW_DOC", "DELETE_DOC", "OPEN", "RELOAD",
				"INDEX_ALL", "EDIT_KEYWORDS", "KEYWORDS" };
	}

	public static boolean useLinks() {
		return useLinksBoolean != null && useLinksBoolean;
	}

	/**
	 * Ouvre le module "Ressources".
	 * 
	 * @param window
	 *            Fenêtre mère de cette vue.
	 */
	public ModuleMM(AbstractWindow window) throws Exception {
		super(window, I18n.AToms.tr("Médias"), "MM", ToolkitHelper.getIcon("images/16x16/pictures.png"),
				getCommands(window.params));

		// Initialisations spécifiques à cette vue
		if (window.hasRightOnModule("MM", RightConstants.MANAGE)) {
			ImageIcon icon = ToolkitHelper.getIcon("images/16x16/pictures.png");
			window.addMenuItem(MainFrame.MENU_FILES, "THUMBNAIL", icon, I18n.AToms.tr("Imagette"));
			window.addMenuItem(MainFrame.MENU_FILES, "CLEAN", icon, I18n.AToms.tr("Nettoyer"));
			window.addMenuItem(MainFrame.MENU_FILES, "DEPLOY_WAR", icon, I18n.AToms.tr("Déployer le WAR"));
			window.addMenuItem(MainFrame.MENU_CATEGORY, "TRANSLATE", ToolkitHelper.getIcon("images/16x16/locate.png"),
					I18n.AToms.tr("Traduire"));
		}
		window.addMenuItem(MENU_MEDIA, "KEYWORDS", ToolkitHelper.getIcon("images/16x16/key.png"),
				I18n.AToms.tr("Mots-clés"));
		if (window.hasRightOnModule("MM", RightConstants.WRITE)) {
			window.addMenuItem(MENU_MEDIA, "EDIT_KEYWORDS", ToolkitHelper.getIcon("images/16x16/book.png"),
					I18n.AToms.tr("Tous les mots-clés"));
		}

		ButtonGroup group = new ButtonGroup(), itemGroup = new ButtonGroup();

		// Crée une sous-vue de type "Fichiers"

		addSubModule(new SubModuleFiles(this));

		// Crée une sous-vue de type "Médias"
		addSubModule(new SubModuleMedia(this));

		// INDEX_ALL is offered only while the server index is started and the user has level 3 on
		// MM.
		if (params.clientMM.isIndexStarted() && window.hasRightOnModule("MM", RightConstants.MANAGE)) {
			window.addMenuItem(MainFrame.MENU_FILES, "INDEX_ALL", ToolkitHelper.getIcon("images/16x16/data_sort.png"),
					I18n.AToms.tr("Ré-indexer tout"));
		}
		// Crée la barre d'outil associée aux sous-vues
		if (subModules.size() > 1) {
			JMenu menu = window.getMenu(MENU_VIEW);
			for (SubModuleMM mm : subModules.values()) {
				group.add(mm.button);
				mm.button.addItemListener(window);
				tbRight.add(mm.button);
				if (menu != null) {
					itemGroup.add(mm.item);
					mm.item.addItemListener(window);
					menu.add(mm.item);
				}
			}
		}
	}

	/**
	 * Uniquement les fichiers (Visionneuse)
	 */
	void forceFile() {
		// Does nothing unless a "PHOTO" subview is registered. It then hides every
		// ShortToggleButton in the right toolbar, not only the subview buttons.
		if (!subModules.containsKey("PHOTO")) {
			return;
		}
		// On active la vue "Photo" car il n'y a que elle qui est utile
		select("PHOTO");

		// On cache les boutons superflus
		for (Component component : tbRight.getComponents()) {
			if (component instanceof ShortToggleButton) {
				component.setVisible(false);
			}
		}
	}

	/**
	 * Ajoute une sous-vue au module des ressources.
	 * 
	 * @param mm
	 *            Sous-vue à ajouter
	 */
	private void addSubModule(SubModuleMM mm) {
		// Subviews are keyed by id. A duplicate id replaces the earlier subview, but the
		// LinkedHashMap keeps the original position in the order.
		subModules.put(mm.id, mm);
	}

	@Override
	protected ImageIcon getCategoryIcon(boolean small) {
		return ToolkitHelper.getIcon(small ? "images/16x16/folder_picture.png" : "images/32x32/folder_picture.png");
	}

	@Override
	protected ImageIcon getDocumentIcon(boolean small) {
		return ToolkitHelper.getIcon(small ? "images/16x16/page_paintbrush.png"
				: "images/32x32/page_paintbrush.png");
	}

	@Override
	protected String getDocumentName() {
		return I18n.AToms.tr("Ressource");
	}

	@Override
	protected String getCommandName(String command) {
		if ("COPY_CAT".equals(command) || "FIND_CAT".equals(command) || "UP_LINK".equals(command)
				|| "DOWN_LINK".equals(command) || "STRUCTURE".equals(command)) {
			return null;
		}
		if ("VIEW_MEDIA".equals(command)) {
			return I18n.AToms.tr("Ressources");
		}
		if ("VIEW_PHOTO".equals(command)) {
			return I18n.AToms.tr("Fichiers");
		}

		// A name from the active subview overrides the default command name.
		if (sub != null) {
			String name = sub.getCommandName(command);
			if (name != null) {
				return name;
			}
		}
		return super.getCommandDefaultName(command);
	}

	@Override
	protected boolean shouldHideDisabledIcon(String command) {
		// Disabled icons of the listed commands are hidden. MOVE and LINK are hidden only when
		// link mode is off.
		if (!HIDDEN_COMMANDS.contains(command)) {
			return false;
		}
		if (!command.equals("MOVE") && !command.equals("LINK")) {
			return true;
		}
		return !useLinks();
	}

	@Override
	protected JComponent getLeftComponent() {
		return new JScrollPane(tree);
	}

	@Override
	protected JComponent getRightComponent() {
		return null;
	}

	@Override
	protected void end(Properties properties) {
		// Terminer les sous-vues initialisées
		for (SubModuleMM mm : subModules.values()) {
			// Only subviews that were actually shown are ended. MM.IDC and MM.UI are saved here
			// and read back by init.
			if (mm.initialized) {
				mm.end(properties);
			}
		}

		// Sauvegarder
		if (tree != null) {
			String idc = tree.getSelectedID();
			if (idc != null) {
				properties.setProperty("MM.IDC", idc);
			}
		}
		if (sub != null) {
			properties.setProperty("MM.UI", sub.id);
		}
		super.end(properties);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void init(Properties properties) throws Exception {

		String idc = null;
		// For a resource selection, the category comes from the server meta info. The selection's
		// own idc is kept only if it appears in the comma-separated "links" attribute. The
		// selection is rebuilt with the description and remark, or cleared when there is no
		// category or no "ressource" element.
		if (selection instanceof MM) {
			MM selection = (MM) this.selection;
			this.infos = params.clientMM.getMetaInfo(selection.idr, params.id_langue);
			idc = this.infos.getRootElement().getAttributeValue("idc");
			if (idc != null) {
				String links = this.infos.getRootElement().getAttributeValue("links");
				if (links != null && selection.idc != null && Tokenizer.contains(links, selection.idc, ',')) {
					idc = selection.idc;
				}
			}

			Element ressource = this.infos.getRootElement().getChild("ressource");
			if (idc != null && ressource != null) {
				this.selection = new MM(idc, selection.idr, selection.idf, ressource.getChildText("description"),
						ressource.getChildText("remarque"));
			} else {
				this.selection = null;
			}
		} else {
			this.selection = null;

			this.infos = params.clientMM.getMetaInfo(null, params.id_langue);
		}

		// Construire les locales à partir de la liste des langues
		this.locales.clear();
		for (Element element : (List<Element>) this.infos.getRootElement().getChild("langues").getChildren("langue")) {
			// Languages with a missing or negative id are skipped. The locale attribute falls back
			// to "code".
			int idLangue = StringHelper.parseInt(element.getAttributeValue("id"), -1);
			if (idLangue < 0) {
				continue;
			}

			String locale = element.getAttributeValue("locale");
			if (locale == null) {
				locale = element.getAttributeValue("code");
			}

			this.locales.put(idLangue, StringHelper.parseLocale(locale));
		}

		// The saved category is used only when the selection gave none.
		if (idc == null) {
			idc = properties.getProperty("MM.IDC");
		}

		// Cet objet doit être créé AVANT SubModuleMM.init(Properties)
		tree = new TreeCategories(params, idc, main.hasRightOnModule("MM", RightConstants.MANAGE));

		// Crée le timer utilisé lors du drag
		timer = new Timer(333, this);

		// Installer un drop target sur l'arbre
		new DropTarget(tree, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, this);

		// Ajouter le listener qui rechargera la sous-vue lors d'un changement
		// de catégorie
		tree.addTreeSelectionListener(this);

		// Initialiser le panneau en appelant la méthode de la classe parente
		super.init(properties);

		// Activer une sous-vue
		select(properties.getProperty("MM.UI", "MM"));

		// Droit de l'utilisateur sur les photos haute résolution
		hires = main.hasRightOnModule("PHOTO_HIRES", RightConstants.READ);

		// Mise à jour de la font de l'arbre
		tree.setFont(AbstractModule.MINI_FONT);
	}

	/**
	 * Only the direct children of the selected node (or of the root when nothing is selected) are
	 * searched, and every child is assumed to be a Category. Without a match the selection is left
	 * unchanged.
	 */
	void openCategory(String idc) {
		TreePath path = tree.getSelectionPath();
		if (path == null) {
			path = new TreePath(tree.root);
		}

		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) path.getLastPathComponent();
		for (int i = 0, count = parent.getChildCount(); i < count; i++) {
			TreeCategories.Category child = (TreeCategories.Category) parent.getChildAt(i);
			if (child.idc.equals(idc)) {
				tree.setSelectionPath(path.pathByAddingChild(child));
				break;
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// DropTargetListener
	// /////////////////////////////////////////////////////////////////////////////////

	@Override
	public void drop(DropTargetDropEvent event) {
		try {
			event.acceptDrop(event.getDropAction());

			// Récupérer l'élément de l'arbre au dessus duquel le drop s'est fait
			TreePath path = tree.getPathForLocation(event.getLocation().x, event.getLocation().y);
			Transferable transferable = event.getTransferable();

			if (path != null && transferable != null) {
				drop((DefaultMutableTreeNode) path.getLastPathComponent(), transferable);
			}

		} catch (Exception exception) {
			// Afficher l'erreur
			params.showErrorMessage(tree, exception);
		} finally {
			// The drop is always reported complete, even after an error. Clearing dragOverPath
			// stops the timer from expanding a node once the drop is over.
			event.dropComplete(true);
			dragOverPath = null;
		}
	}

	void drop(DefaultMutableTreeNode node, Transferable transferable) {
		try {
			DataFlavor flavor;

			// True si l'arbre doit être rechargé
			boolean dropped = false;

			// On mémorise la catégorie sélectionnée car elle peut
			// avoir changé au cours de l'exécution de cette méthode.
			String idc = tree.getSelectedID();

			try {
				// Liste des fichiers à importer
				for (DataFlavor dataFlavor : transferable.getTransferDataFlavors()) {
					// The first flavor that matches wins and the loop breaks, so the order of
					// getTransferDataFlavors decides between a file list and a URI list.
					flavor = dataFlavor;

					// Drop d'une liste de fichiers
					if (flavor.isFlavorJavaFileListType()) {
						dropped = true;

						@SuppressWarnings("unchecked")
						List<File> list = (List<File>) transferable.getTransferData(flavor);
						dropFileList(node, list);
						break;
					}

					// Drop d'une liste d'URL
					if (flavor.getMimeType().startsWith("text/uri-list") && flavor.isRepresentationClassReader()) {
						BufferedReader reader = new BufferedReader((Reader) transferable.getTransferData(flavor));
						try {
							List<File> list = new ArrayList<File>();
							String line;
							while ((line = reader.readLine()) != null) {
								// Decoding happens before the prefix test; a '+' stays a plus.
								// For example, "file:/tmp/a%20b.jpg" becomes the file
								// "/tmp/a b.jpg". Lines with any other scheme are dropped
								// silently.
								line = URLDecoder.decode(line.replace("+", "%2B"), StringHelper.DEFAULT_ENCODING);
								if (line.startsWith("file:")) {
									list.add(new File(line.substring(5)));
								}
							}

							// Set even when no line was a file URI, so an empty list still causes
							// a tree reload.
							dropped = true;
							dropFileList(node, list);
						} finally {
							reader.close();
						}
						break;
					}
				}

				// Drop de texte brut (déplacement de ressources).
				if (!dropped && transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					String data = (String) transferable.getTransferData(DataFlavor.stringFlavor);
					if (data.startsWith("MM;")) {
						// Identification de la catégorie cible
						String target = null;
						if (node instanceof TreeCategories.Category) {
							target = ((TreeCategories.Category) node).idc;
						}

						DropClient client = new DropClient(target, data);
						try {
							params.clientMM.multipleSend(client);
						} finally {
							// Si des modifications ont été faites,
							// on recharge toujours la vue.
							if (client.changed) {
								dropped = true;
							}
						}

						// Both flags can be set at once; the two messages are then concatenated
						// into one warning.
						if (client.error || client.right) {
							String msg = "";
							if (client.right) {
								msg = I18n.AToms.tr("Vous n'avez pas le droit de faire cette action.\nContactez éventuellement votre administrateur.")
										+ "\r\n";
							}
							if (client.error) {
								msg += I18n.AToms.tr("Certaines opérations ont été annulées à cause de restrictions\nsur les fiches admises dans les catégories.");
							}
							JOptionPane.showMessageDialog(tree, msg, I18n.AToms.tr("Avertissement"),
									JOptionPane.WARNING_MESSAGE);
						}
					}
				}
			} finally {
				// Reloading in finally means a partial import is shown even when an exception
				// escapes; the exception is then reported by the outer catch.
				if (dropped) {
					tree.load(idc);
				}
			}
		} catch (Exception exception) {
			params.showErrorMessage(tree, exception);
		}
	}

	/**
	 * Classe qui s'occupe de faire le déplacement ou la mise en lien
	 */
	private final class DropClient implements RunnableClient {
		final String target;
		final String idc;
		final List<String> list;
		final boolean link;
		final boolean sub;
		boolean changed;
		boolean error;
		boolean right;

		/**
		 * Parses the drag text written by dragGestureRecognized:
		 * "MM;<idc>;<sub>;<L|M>;<item>;<item>…". The first four tokens must be present or list.get
		 * throws. For example, "MM;12;false;M;R5;R7" gives idc "12", sub false, link false, and
		 * two items.
		 */
		DropClient(String target, String data) {
			this.target = target;
			this.list = Tokenizer.toList(data, ';', new ArrayList<String>());
			this.idc = this.list.get(1);
			this.sub = "true".equals(this.list.get(2));
			this.link = "L".equals(this.list.get(3));
		}

		@Override
		public void runClient() throws Exception {
			// Liste des ID de ressources concernés
			int size = list.size();

			// Le premier élément de la liste contient "MM"
			// Le deuxième élément de la liste contient l'ID de la catégorie
			// d'origine
			// Le troisième élément de la liste contient "true" ou "false"
			// (sous-catégories incluses)
			// Le quatrième élément de la liste donne le type d'opération "L"
			// (lien) ou "M" (déplacement)
			for (int i = 4; i < size; i++) {
				// Mise à jour de la barre de progression
				try {
					params.clientMM.setDialogTitle(link + " " + (i - 3) + "/" + (size - 4));

					// Analyser le type de l'opération
					String line = list.get(i);
					// Each item token is a one-letter kind followed by an id: 'R' is a resource,
					// 'L' a link, 'F' a category. An empty token makes charAt throw. That
					// exception reaches the catch below and is rethrown unless it mentions
					// "#RIGHT".
					char c = line.charAt(0);
					String val = line.substring(1);

					// On crée un lien ou déplace une ressource vers cette
					// catégorie
					if (link) {

						// In link mode only 'R' and 'L' items can be linked. 'F' items, and any
						// item when target is null, are counted as errors.
						if (c == 'R' || c == 'L') {
							if (target != null && params.clientMM.createLink(target, val)) {
								changed = true;
							} else {
								error = true;
							}
						} else {
							error = true;
						}

					} else if (c == 'R') {

						// La ressource n'est plus associée à la catégorie
						// d'origine
						if (target != null && params.clientMM.moveRessource(target, val)) {
							changed = true;
						} else {
							error = true;
						}

					} else if (c == 'L') {
						// Déplacement d'un lien vers sa propre catégorie : rien à faire
						if (target.equals(this.idc)) {
							continue;
						}

						// Suppression de l'ancien lien et création du
						// nouveau
						if (params.clientMM.removeLink(this.idc, val, sub)) {
							if (params.clientMM.createLink(target, val)) {
								changed = true;
							} else {
								error = true;
							}
						} else {
							// On n'a pas pu supprimer l'ancien lien,
							// inutile de créer le nouveau
							error = true;
						}

					} else if (c == 'F') {
						// Moving a category onto itself is refused locally, before any server
						// call.
						if (target != null && target.equals(val)) {
							// La catégorie cible ne peut être la sous-catégorie
							// d'elle-même
							error = true;

						} else if (!params.clientMM.moveCategory(target, val)) {
							// Impossible d'effectuer le déplacement
							error = true;
						} else {
							changed = true;
						}
					}

				} catch (Exception exception) {
					// A rights refusal only sets right and moves on to the next item. Any other
					// exception stops the loop and propagates out of multipleSend, so the items
					// after it are never attempted.
					if (exception.toString().indexOf("#RIGHT") < 0) {
						throw exception;
					}
					right = true;
				}
			}
		}
	}

	/**
	 * Importer une liste de fichiers dropés depuis d'autres applications
	 */
	private void dropFileList(DefaultMutableTreeNode node, final List<File> list) throws Exception {
		// The drop filter is fetched once, on the first file drop, and reused for every later
		// import.
		if (filter == null) {
			filter = DropFilter.get(params);
		}
		// Exécution sur le serveur
		params.clientMM.multipleSend("drop", new RunnableClient() {
			@Override
			public void runClient() throws Exception {
				int i = 0;

				// Pour chaque fichier (et sous dossiers si possible)
				for (int j = 0, count = list.size(); j < count; j++) {
					i = drop(node, list.get(j), i);
				}
			}
		});
	}

	/**
	 * count is the running number of imported entries, threaded through the recursion and returned
	 * updated. A directory counts as one plus its contents. For example, a folder holding two
	 * files that the filter accepts adds 3. If node is not a Category, idc stays null.
	 */
	private int drop(DefaultMutableTreeNode node, File file, int count) throws Exception {
		String idc = null;
		if (node instanceof TreeCategories.Category) {
			idc = ((TreeCategories.Category) node).idc;
		}

		String name = file.getName();

		params.clientXML.setDialogTitle("drop " + name + " (" + count + ")");

		if (file.isFile()) {
			// Drop de fichier
			if (filter.drop(idc, file)) {
				count++;
			}
			return count;
		} else if (file.isDirectory()) {
			// Drop de répertoire
			StringTriple result = params.clientMM.createSubCategory(idc, null, name);
			TreeCategories.Category category = tree.new Category(result.s1, idc, result.s3, name, 0);
			node.add(category);
			count++;

			// On importe récursivement tous les fichiers du répertoire
			String[] list = file.list();
			for (int j = 0, len = list == null ? 0 : list.length; j < len; j++) {
				count = drop(category, new File(file, list[j]), count);
			}
			return count;
		} else {
			// Ni fichier, ni répertoire
			return count;
		}
	}

	@Override
	protected boolean updateToggles(String command, boolean state) {
		if (super.updateToggles(command, state)) {
			return true;
		}

		// Activer un sous-vue ?
		if (command.startsWith("VIEW_")) {
			// Only a button being turned on switches the subview. Any VIEW_ command counts as
			// handled, whatever its state.
			if (state) {
				for (SubModuleMM mm : subModules.values()) {
					if (command.equals(mm.button.getActionCommand())) {
						select(mm.id);
						break;
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean executeCommand(String command) throws Exception {
		if (command.equals("DOWN_CAT") || command.equals("UP_CAT")) {
			TreeCategories.Category test = tree.getSelectedCategory();
			if (test == null) {
				return true;
			}
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) test.getParent();
			int index = parent.getIndex(test);
			int count = parent.getChildCount();
			// Reordering needs at least two siblings.
			if (count <= 1) {
				return true;
			}

			if (command.equals("UP_CAT") && index > 0) {
				// Déplacer cet enfant vers le haut
				// Mettre la catégorie précédente plus bas
				TreeCategories.Category swap = (TreeCategories.Category) parent.getChildBefore(test);
				// The server swap comes first; the local tree is rearranged only when it succeeds.
				// Both nodes are removed and reinserted: with test at index 2 and swap at 1, test
				// ends at 1 and swap at 2.
				if (swap != null && params.clientMM.swapCategories(swap.idc, test.idc)) {
					parent.remove(swap);
					parent.remove(test);
					parent.insert(test, index - 1);
					parent.insert(swap, index);

					// Sauvegarder les changements dans l'arbre
					((DefaultTreeModel) tree.getModel()).nodeStructureChanged(parent);
					tree.setSelectionPath(new TreePath(test.getPath()));
				}

			} else if (command.equals("DOWN_CAT") && index < count - 1) {

				// Mettre la catégorie suivante plus haut
				TreeCategories.Category swap = (TreeCategories.Category) parent.getChildAfter(test);
				if (swap != null && params.clientMM.swapCategories(test.idc, swap.idc)) {
					// Déplacer cet enfant vers le bas
					parent.remove(test);
					parent.remove(swap);
					parent.insert(swap, index);
					parent.insert(test, index + 1);

					// Sauvegarder les changements dans l'arbre
					((DefaultTreeModel) tree.getModel()).nodeStructureChanged(parent);
					tree.setSelectionPath(new TreePath(test.getPath()));
				}
			}
		} else if (command.equals("NEW_CAT")) {
			// Obtention de la catégorie actuellement sélectionnée par
			// l'utilisateur
			TreePath path = tree.getSelectionPath();
			if (path == null) {
				return true;
			}

			// Récupérer la catégorie parente
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) path.getLastPathComponent();
			String idc = null;
			if (parent instanceof TreeCategories.Category) {
				idc = ((TreeCategories.Category) parent).idc;
			}

			// Définir le nouveau nom de la catégorie
			String name = JOptionPane.showInputDialog(tree, I18n.AToms.tr("Nom de la catégorie") + " : ",
					I18n.AToms.tr("Nouvelle catégorie"));
			// Cancelling returns null and does nothing. An empty name is still sent to the server.
			if (name == null) {
				return true;
			}

			// The category is created on the server in the current language, then added to the
			// tree locally without a full reload.
			StringTriple result = params.clientMM.createSubCategory(idc, params.id_langue, name);
			TreeCategories.Category category = tree.new Category(result.s1, idc, result.s3, name, 0);
			parent.add(category);

			// Sauvegarder les changements dans l'arbre
			((DefaultTreeModel) tree.getModel()).nodeStructureChanged(parent);
			tree.setSelectionPath(new TreePath(category.getPath()));
		} else if (command.equals("DELETE_CAT")) {
			TreeCategories.Category test = tree.getSelectedCategory();
			// Only categories with no child nodes can be deleted. A server refusal is reported as
			// a non-empty category.
			if (test == null || test.getChildCount() != 0) {
				return true;
			}
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) test.getParent();
			int index = parent.getIndex(test);

			if (!params.clientMM.deleteCategory(test.idc)) {
				JOptionPane.showMessageDialog(tree, I18n.AToms.tr("Catégorie non vide"), I18n.AToms.tr("Erreur"),
						JOptionPane.ERROR_MESSAGE);
				return true;
			}
			parent.remove(index);
			// Sauvegarder les changements dans l'arbre
			((DefaultTreeModel) tree.getModel()).nodeStructureChanged(parent);
			tree.setSelectionPath(new TreePath(parent.getPath()));
		} else if (command.equals("EDIT_CAT")) {
			TreeCategories.Category test = tree.getSelectedCategory();
			if (test == null) {
				return true;
			}
			// The parent is captured before editing because the node may be detached afterwards.
			// In that case the whole model is reloaded and the old parent is selected.
			TreeNode parent = test.getParent();
			if (!DialogMeta.edit(tree, params, test)) {
				return true;
			}
			tree.reloadAliases();

			if (test.getParent() != null) {
				((DefaultTreeModel) tree.getModel()).nodeChanged(test);
				tree.setSelectionPath(new TreePath(test.getPath()));
			} else {
				((DefaultTreeModel) tree.getModel()).reload();
				if (parent instanceof DefaultMutableTreeNode) {
					tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) parent).getPath()));
				}
			}
		} else if (command.equals("TRANSLATE")) {
			String idc = tree.getSelectedID();
			if (idc == null) {
				// Unlike the other category commands, this reports the command as unhandled when
				// nothing is selected.
				return false;
			}

			if (!DialogTranslate.edit(Utils.getFirstFrameOrDialog(tree), params, idc)) {
				return true;
			}
			tree.load(idc);
		} else if (command.equals("CLEAN")) {
			JOptionPane.showMessageDialog(main.owner, params.clientMM.clean() + " ressources");
		} else if (command.equals("DEPLOY_WAR")) {
			MM[] mms = sub.getSelectedMMs();
			if (mms != null && mms.length == 1) {
				params.clientMM.deployWAR(mms[0].idr);
			}
		} else if (command.equals("THUMBNAIL")) {
			if (JOptionPane.showConfirmDialog(main.owner,
					I18n.AToms.tr("Voulez-vous reconstruire toutes les imagettes de la catégorie sélectionnée ?"),
					I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return true;
			}

			// Rechercher la liste des images concernées
			Map<String, Object> query = new HashMap<String, Object>(2);
			query.put("IDC", tree.getSelectedID());
			query.put("SUB", "true");

			final Document document = params.clientMM.searchImages(params.id_langue, query);

			// Supprimer puis recréer les imagettes
			params.clientMM.multipleSend(I18n.AToms.tr("Imagette"), new RunnableClient() {
				@Override
				public void runClient() throws Exception {
					@SuppressWarnings("unchecked")
					List<Element> list = (List<Element>) document.getRootElement().getChildren("file");
					int size = list.size(), i = 1;
					for (Element element : list) {
						// Mise à jour de la barre de progression
						params.clientMM.setDialogTitle("delete " + i + "/" + size);

						// Supprimer les fichiers de qualité 10 sans père
						if (element.getAttributeValue("quality").equals("10") && element.getAttributeValue("pere") == null) {
							String id = element.getAttributeValue("idf");
							deleteFile(main.owner, params, Integer.parseInt(id));

							// deleteFile interrupts the thread when the user cancels.
							// Thread.interrupted clears that flag and ends the whole job, so the
							// regeneration pass is skipped.
							if (Thread.interrupted()) {
								return;
							}
						}
						i++;
					}

					// Recréer les imagettes
					i = 1;
					for (Element element : list) {
						// Mise à jour de la barre de progression
						params.clientMM.setDialogTitle("thumbnail " + i + "/" + size);

						// Générer l'imagette des autres fichiers
						if (!element.getAttributeValue("quality").equals("10")) {
							String id = element.getAttributeValue("idf");
							try {
								File local = params.clientMM.getFile(id);
								try {
									DialogFichier.sendThumbnail(params, element.getAttributeValue("idr"), id, local);
								} finally {
									// The downloaded copy is removed whether or not the thumbnail
									// upload succeeds.
									local.delete();
								}
							} catch (Exception exception) {
								// Rien
							}
						}
						i++;
					}
				}
			});
		} else if (command.equals("INDEX_ALL")) {
			if (JOptionPane.showConfirmDialog(main.owner,
					I18n.AToms.tr("Voulez-vous reconstruire l'index fulltext ?"), I18n.AToms.tr("Confirmation"),
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return true;
			}
			params.clientMM.indexAll();
		} else if (command.equals("EDIT_KEYWORDS")) {
			DialogAllKeywords.show(main.owner, params, sub);
		} else if (command.equals("KEYWORDS")) {
			MM[] mms = sub.getSelectedMMs();

			if (mms == null || mms.length == 0) {
				JOptionPane.showMessageDialog(main.owner, I18n.AToms.tr("Choisissez des ressources"));
			} else {
				// Duplicate resource ids across the selection collapse to one entry.
				HashSet<String> idr = new HashSet<String>(mms.length);
				for (int i = 0; i < mms.length; i++) {
					idr.add(mms[i].idr);
				}
				if (!idr.isEmpty()) {
					DialogKeywords.edit(main.owner, params, idr.toArray(new String[idr.size()]));
					// Schedules a delayed reload of the subview so the edited keywords show up.
					sub.stateChanged(null);
				}
			}
		} else {
			// Commands not handled here are passed to the active subview.
			if (sub != null) {
				return sub.executeCommand(command);
			}
			return false;
		}
		return true;
	}

	/**
	 * Sélectionner une sous-vue donnée
	 * 
	 * @param id
	 *            ID de la sous-vue à activer
	 */
	private void select(String id) {
		// Déjà sélectionné
		if (sub != null && sub.id.equals(id)) {
			return;
		}

		// Unknown or null ids fall back to the first registered subview. The constructor always
		// registers two, so the iterator is never empty.
		if (id == null || !subModules.containsKey(id)) {
			id = subModules.keySet().iterator().next();
		}

		// Dé-selectionner l'onglet actuel
		if (sub != null) {
			sub.deselect();
			sub = null;
		}

		// Temporairement effectue le travail sans lancer de rechargement.
		boolean lock = !main.locked;
		if (lock) {
			main.locked = true;
		}

		try {
			for (SubModuleMM mm : subModules.values()) {
				boolean sel = mm.id.equals(id);
				mm.button.setSelected(sel);
				mm.item.setSelected(sel);
				if (sel) {
					// Sélectionner le nouvel onglet
					sub = mm;
				}
			}
		} finally {
			if (lock) {
				main.locked = false;
			}
		}

		// Sélectionner le nouvel onglet
		if (sub != null) {
			sub.select();

			// Activer les onglets spécifiques
			updateComponents(sub.mainpanel, sub.getSearchComponent());

			// Lancer une mise à jour de la liste
			sub.reload(tree.getSelectedID());
		}
	}

	/**
	 * Also stops the drag timer, so it cannot expand nodes while this module is inactive.
	 */
	protected boolean deselect(boolean closing) {
		if (timer != null) {
			timer.stop();
		}

		// Désactiver la sous-vue active
		if (sub != null) {
			sub.deselect();
		}
		return true;
	}

	@Override
	protected void select() throws Exception {
		super.select();

		// Mettre à jour la barre de menu
		updateMenuCategory();

		// Mettre à jour les menus liés à la sélection
		updateSelection();

		// Activer la sous-vue
		sub.select();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// This listener is shared, so only ticks of the drag timer are handled.
		if (event.getSource() != timer) {
			return;
		}

		// Fenêtre inactive : arrêter le timer
		if (!main.owner.isActive()) {
			timer.stop();
		} else {
			// Dans le cas contraire afficher les sous-catégories de la catégorie
			// au dessus de laquelle est positionné le pointeur de la souris
			if (dragOverPath != null && dragOverTime != 0 && System.currentTimeMillis() - dragOverTime > DRAG_OPEN_DELAY) {
				tree.expandPath(dragOverPath);
				int row = tree.getRowForPath(dragOverPath);

				if (row >= 0) {
					if (row > 0) {
						tree.scrollRowToVisible(row - 1);
					}
					tree.scrollPathToVisible(dragOverPath);
					if (row < tree.getRowCount() - 1) {
						tree.scrollRowToVisible(row + 1);
					}
				}
				dragOverTime = 0;
			}
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent event) {
		dragOverPath = null;
	}

	@Override
	public void dragExit(DropTargetEvent event) {
		dragOverPath = null;
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent event) {
		// Rien
	}

	@Override
	public void dragOver(DropTargetDragEvent event) {
		// The timer starts on the first dragOver. It is stopped only by deselect or when the
		// window is no longer active.
		if (!timer.isRunning()) {
			timer.start();
		}

		TreePath path = tree.getPathForLocation(event.getLocation().x, event.getLocation().y);
		// Any change of hovered path, including moving off all nodes, restarts the hover clock. A
		// null path is never expanded.
		if (path == null || !path.equals(dragOverPath)) {
			dragOverPath = path;
			dragOverTime = System.currentTimeMillis();
		}
	}

	@Override
	protected void setSearchDocument(boolean searchDocument) {
		super.setSearchDocument(searchDocument);

		// Propager à la sous-vue
		sub.setSearchDocument(searchDocument);

		// Recharger la liste des fiches
		sub.reload(tree.getSelectedID());
	}

	@Override
	public void valueChanged(TreeSelectionEvent event) {
		// Mettre à jour la barre de menu
		updateMenuCategory();

		// Recharger la liste des fiches
		sub.reload(tree.getSelectedID());
	}

	private void updateMenuCategory() {
		String title = null;
		TreeCategories.Category test = tree.getSelectedCategory();
		if (test != null) {
			title = test.toString() + " (" + test.idc + ")";
			int count = 0;
			int index = 0;
			TreeNode parent = test.getParent();
			// A node without a parent leaves count and index at 0, which disables both UP_CAT and
			// DOWN_CAT (0 < -1 is false).
			if (parent != null) {
				count = parent.getChildCount();
				index = parent.getIndex(test);
			}
			setEnabled("EDIT_CAT", true);
			setEnabled("UP_CAT", index > 0);
			setEnabled("DOWN_CAT", index < count - 1);
			// Locked categories and categories with children cannot be deleted.
			setEnabled("DELETE_CAT", !test.isLocked() && test.getChildCount() == 0);
			setEnabled("TRANSLATE", params.isAdmin());
		} else {
			setEnabled("EDIT_CAT", false);
			setEnabled("UP_CAT", false);
			setEnabled("DOWN_CAT", false);
			setEnabled("DELETE_CAT", false);
			setEnabled("TRANSLATE", false);
		}
		main.setTitle(title);
	}

	@Override
	protected Object[] getSelectedItems() {
		// With no active subview there is no selection to report.
		if (sub == null) {
			return null;
		}
		return sub.getSelectedMMs();
	}

	@Override
	protected void updateSelection(Object[] selection) {
		if (sub != null) {
			sub.updateMenuDocument(selection);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////
	// Classe interne : sous-vue du module "Ressources"
	// //////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Sous-vue du module "Ressources"
	 */
	abstract static class SubModuleMM implements DragGestureListener, DropTargetListener, MouseListener,
			DocumentListener, ChangeListener, ListSelectionListener, ActionListener {

		/**
		 * Propriétaire de cette sous-vue.
		 */
		protected final ModuleMM module;
		protected final Params params;

		/**
		 * ID de la sous vue
		 */
		final String id;

		private final ShortToggleButton button;

		private final JRadioButtonMenuItem item;

		/**
		 * True si cette vue a été initialisée par {@link #init(Properties)}.
		 */
		private boolean initialized;

		/**
		 * Panneau principal de la sous-vue.
		 */
		protected JPanel mainpanel;

		/**
		 * Libellé de statut de la sous-vue.
		 */
		protected JLabel lStatus;

		/**
		 * ID de la catégorie sélectionnée.
		 */
		protected String idc;

		private static HashMap<String, Icon> icons = new HashMap<String, Icon>();

		/**
		 * Timestamp de la demande de rechargement. Un rechargement différé laisse le temps à l'utilisateur de terminer
		 * sa saisie.
		 */
		protected volatile long modified;

		/** Timer permettant de demander les mises à jour */
		protected final Timer timer;

		protected final JPanel ptbRight;

		/**
		 * Créer une sous-vue
		 * 
		 * @param module
		 *            La vue mère de cette sous-vue
		 * @param id
		 *            ID de la sous-vue
		 * @param icon
		 *            Icône décrivant la sous-vue
		 * @param command
		 *            Commande déclenchée par cette sous-vue
		 * @param name
		 *            Nom de la sous-vue
		 */
		SubModuleMM(ModuleMM module, String id, Icon icon, String command, String name) {
			this.module = module;
			this.params = module.params;
			this.id = id;

			button = new ShortToggleButton(name, icon);
			// The button and the menu item share the same action command. updateToggles relies on
			// this to map a VIEW_ command back to the subview.
			button.setActionCommand(command);

			item = new JRadioButtonMenuItem(name, icon);
			item.setActionCommand(command);

			// Polls at a third of RELOAD_DELAY (333 ms), so a due reload starts at most about a
			// third of a second late.
			timer = new Timer(RELOAD_DELAY / 3, this);
			ptbRight = module.ptbRight;
		}

		protected abstract String getCommandName(String command);

		/**
		 * Récupérer l'icône associée à un type de fichier.
		 */
		static Icon getIconForExtension(String type) {
			// The cache is static, shared by all subviews, and keyed by the lower-cased extension.
			// The operating-system fallback is cached too, so each extension is resolved only
			// once.
			type = type.toLowerCase();
			Icon icon = icons.get(type);
			if (icon != null) {
				return icon;
			}
			icon = ToolkitHelper.getIcon("images/f_" + type + ".gif");

			if (icon == ToolkitHelper.ERROR) {
				// Icône du système d'exploitation
				icon = ToolkitHelper.getFileSystemIcon(type);
			}

			icons.put(type, icon);
			return icon;
		}

		@Override
		public final void valueChanged(ListSelectionEvent event) {
			// Intermediate events of a selection still being dragged are ignored; the menu is
			// updated once, when the selection settles.
			if (event.getValueIsAdjusting()) {
				return;
			}
			module.updateSelection();
		}

		private final HashSet<String> setOn = new HashSet<String>();

		private final HashSet<String> setOff = new HashSet<String>();

		private final void updateMenu(String command, boolean on) {
			if (on) {
				setOn.add(command);
			} else {
				setOff.add(command);
			}
		}

		/**
		 * Activer / désactiver le menu en fonction de la sélection.
		 */
		protected final void updateMenuDocument(Object[] selection) {
			// Both sets are rebuilt from scratch on every call and applied in a single setEnabled
			// call.
			setOn.clear();
			setOff.clear();
			updateMenu("RELOAD", true);
			updateMenu("NEW_DOC", idc != null);
			updateMenu("DELETE_DOC", selection != null && selection.length > 0);
			updateMenu("OPEN", selection != null && selection.length == 1);
			updateMenu("LINK", ModuleMM.useLinks());
			updateMenu("MOVE", ModuleMM.useLinks());
			module.setEnabled(setOn, setOff);
		}

		/**
		 * Vérifier l'état d'un ensemble de boutons. S'ils sont tous non sélectionnés et que <code>all</code> est vrai,
		 * l'appel de cette méthode entraîne leur sélection immédiate.
		 * 
		 * @param buttons
		 *            Boutons à vérifier / forcer
		 * @return true si au moins l'un d'entre eux est sélectionné.
		 */
		protected final boolean checkButtons(AbstractButton[] buttons, boolean all) {
			// Fichiers et répertoires à afficher
			if (buttons == null) {
				return true;
			}

			// Vérifier si un type de fichier ou de répertoire
			// a été coché ?
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].isVisible() && buttons[i].isSelected()) {
					return true;
				}
			}
			if (!all) {
				return false;
			}

			// Si on arrive ici, c'est qu'aucun répertoire ou fichier
			// n'a été sélectionné. Tout doit donc être coché à la place

			// Cocher manuellement tous les filtres
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].isVisible()) {
					buttons[i].setSelected(true);
				}
			}
			return false;
		}

		/**
		 * Vérifier l'état d'un ensemble d'icônes. S'ils sont tous non sélectionnés et que <code>all</code> est vrai,
		 * l'appel de cette méthode entraîne leur sélection immédiate.
		 * 
		 * @param buttons
		 *            Boutons à vérifier / forcer
		 * @return true si au moins l'un d'entre eux est sélectionné.
		 */
		protected final boolean checkButtons(ToggleButtonWithIcon[] buttons, boolean all) {
			// Fichiers et répertoires à afficher
			if (buttons == null) {
				return true;
			}

			// Vérifier si un type de fichier ou de répertoire
			// a été coché ?
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].isVisible() && buttons[i].isSelected()) {
					return true;
				}
			}
			if (!all) {
				return false;
			}

			// Si on arrive ici, c'est qu'aucun répertoire ou fichier
			// n'a été sélectionné. Tout doit donc être coché à la place

			// Cocher manuellement tous les filtres
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].isVisible()) {
					buttons[i].setSelected(true);
				}
			}
			return false;
		}

		/**
		 * Obtenir la liste, séparée par des virgules, des noms des boutons affichés et sélectionnés. Renvoie null si
		 * aucun ou tous sont sélectionnés.
		 */
		protected final String getValue(AbstractButton[] buttons) {
			if (buttons == null) {
				return null;
			}
			// Construire la chaîne associée
			StringBuffer buffer = new StringBuffer();

			boolean all = true, none = true;
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].isShowing() && buttons[i].isSelected()) {
					if (none) {
						none = false;
					} else {
						buffer.append(',');
					}
					buffer.append(buttons[i].getName());
				} else {
					all = false;
				}
			}
			if (none || all) {
				return null;
			}
			return buffer.toString();
		}

		/**
		 * Obtenir la liste, séparée par des virgules, des noms des boutons affichés et sélectionnés. Renvoie une chaîne
		 * vide si aucun bouton affiché n'est sélectionné, null si tous sont sélectionnés ou aucun n'est affiché.
		 */
		protected final String getValue(ToggleButtonWithIcon[] buttons) {
			if (buttons == null) {
				return null;
			}
			// Construire la chaîne associée
			StringBuffer buffer = new StringBuffer();

			// Unlike the AbstractButton version, "" is returned when some buttons are showing but
			// none is selected, and null when none is showing. For example, showing a(selected),
			// b(selected) and hidden c gives "a,b", because c stops "all" from being true.
			boolean all = true, none = true, ok = false;
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].isShowing()) {
					ok = true;

					if (buttons[i].isSelected()) {
						if (none) {
							none = false;
						} else {
							buffer.append(',');
						}
						buffer.append(buttons[i].getName());
					} else {
						all = false;
					}
				} else {
					all = false;
				}
			}
			if (none) {
				if (ok) {
					return "";
				}
				return null;
			}
			if (all) {
				return null;
			}
			return buffer.toString();
		}

		// //////////////////////////////////////////////////////////////////////////////////////////
		// Méthodes destinées à être surchargées pour une meilleure
		// personnalisation
		// //////////////////////////////////////////////////////////////////////////////////////////

		/**
		 * Récupérer la barre de recherche si cette fenêtre en a une.
		 * 
		 * @return Composant associé à la barre de recherche ou null s'il n'y en a pas.
		 */
		protected JComponent getSearchComponent() {
			return null;
		}

		/**
		 * Initialisation spécifique à cette fenêtre peut être effectuée à cet endroit.
		 */
		protected void init(Properties properties) {
			mainpanel = new JPanel(new BorderLayout());
			lStatus = new JLabel(" ");
			lStatus.setFont(AbstractModule.MICRO_FONT);
		}

		/**
		 * Cette méthode est appelée avant que la fenêtre ne soit masquée ou détruite.
		 */
		protected void end(Properties properties) {
			// Rien
		}

		/**
		 * Cette méthode est appelée lorsque cette sous-vue est désactivée.
		 */
		protected void deselect() {
			module.statusPanel.remove(lStatus);
			((RootPaneContainer) module.main.owner).getRootPane().setDefaultButton(null);
			timer.stop();
		}

		/**
		 * Cette méthode est appelée lorsque cette fenêtre est active.
		 */
		protected void select() {
			// Initialization is lazy: it happens on the first activation, with freshly loaded
			// client properties. end() later runs only for subviews that reached this point.
			if (!initialized) {
				initialized = true;

				// Initialisations personnalisées
				init(Client.loadProperties());
			}

			// Ajouter l'interface associée à cette sous-vue
			mainpanel.add(getMainComponent(), BorderLayout.CENTER);
			module.statusPanel.add(lStatus, BorderLayout.CENTER);
			timer.start();
			// Toolbar tooltips are refreshed from this subview's command names; commands it does
			// not name keep their tooltip.
			for (Component component : module.tbRight.getComponents()) {
				if (component instanceof AbstractButton) {
					String command = ((AbstractButton) component).getActionCommand();
					if (command != null) {
						String name = getCommandName(command);
						if (name != null) {
							((AbstractButton) component).setToolTipText(name);
						}
					}
				}
			}
		}

		/**
		 * Préciser s'il faut chercher uniquement des documents.
		 */
		protected void setSearchDocument(boolean searchDocument) {
		}

		/**
		 * Récupérer le composant contenant l'interface de cette vue.
		 */
		protected abstract JComponent getMainComponent();

		/**
		 * Recharger toutes les données de cette sous-vue.
		 * 
		 * @param idc
		 *            ID de la catégorie sélectionnée par l'utilisateur.
		 */
		protected final void reload(String idc) {
			// Remembers the category so that reload() without an argument reuses it.
			this.idc = idc;
			reload(idc, null);
		}

		/**
		 * Recharger toutes les données de cette sous-vue pour la catégorie courante.
		 */
		protected final void reload() {
			reload(idc, null);
		}

		/**
		 * Recharger toutes les données de cette sous-vue.
		 * 
		 * @param idc
		 *            ID de la catégorie sélectionnée par l'utilisateur.
		 * @param search
		 *            Filtres définis par l'utilisateur.
		 */
		protected abstract void reload(String idc, String search);

		/**
		 * Récupérer la première ressource sélectionnée par l'utilisateur dans la liste
		 */
		protected MM getSelectedMM() {
			MM[] selection = getSelectedMMs();
			if (selection == null || selection.length == 0) {
				return null;
			}
			return selection[0];
		}

		/**
		 * Récupérer les ressources sélectionnées par l'utilisateur dans la liste.
		 */
		protected abstract MM[] getSelectedMMs();

		/**
		 * Cette méthode est appelée si une commande est appelée par l'utilisateur.
		 * 
		 * @return true si la commande a été traitée.
		 */
		protected boolean executeCommand(String command) throws Exception {
			// Rien
			return false;
		}

		// ////////////////////////////////////////////////////////////////////////////////////////////
		// DropTargetListener
		// ////////////////////////////////////////////////////////////////////////////////////////////

		@Override
		public final void dragEnter(DropTargetDragEvent event) {
			// Ne fait rien
		}

		@Override
		public final void dragExit(DropTargetEvent event) {
			// Ne fait rien
		}

		@Override
		public final void dragOver(DropTargetDragEvent event) {
			// Ne fait rien
		}

		@Override
		public final void dropActionChanged(DropTargetDragEvent event) {
			// Ne fait rien
		}

		// ////////////////////////////////////////////////////////////////////////////////////////////
		// DocumentListener & ChangeListener
		// ////////////////////////////////////////////////////////////////////////////////////////////

		/**
		 * Marquer le besoin de rafraîchir les données de la vue immédiatement.
		 */
		protected final void askForReload() {
			// The timestamp never moves backwards. An immediate request does not bring forward a
			// delayed one already pending: a delayed request at t=0 sets 1000, and askForReload at
			// t=200 leaves it at 1000.
			this.modified = Math.max(modified, System.currentTimeMillis());
		}

		/**
		 * Marquer le besoin de rafraîchir les données de la vue ultérieurement.
		 */
		protected final void askForReloadDelayed() {
			// Each edit pushes the due time to now + RELOAD_DELAY, so the reload waits until one
			// second after the last keystroke.
			this.modified = Math.max(modified, System.currentTimeMillis() + RELOAD_DELAY);
		}

		@Override
		public final void changedUpdate(DocumentEvent event) {
			askForReloadDelayed();
		}

		@Override
		public final void insertUpdate(DocumentEvent event) {
			askForReloadDelayed();
		}

		@Override
		public final void removeUpdate(DocumentEvent event) {
			askForReloadDelayed();
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			askForReloadDelayed();
		}

		// ////////////////////////////////////////////////////////////////////////////////////////////
		// DragGestureListener & DropTargetListener
		// ////////////////////////////////////////////////////////////////////////////////////////////

		@Override
		public void dragGestureRecognized(DragGestureEvent event) {
			MM mms[] = getSelectedMMs();

			// Rien a drag
			if (mms == null || mms.length == 0) {
				return;
			}

			// Préparer le contenu à drag
			// "MM;IDC;SUB;LM;RID1;RID2";
			StringBuffer buffer = new StringBuffer(64).append("MM").append(';').append(module.tree.getSelectedID())
					.append(';').append(false);

			// Link ou Move
			boolean link = useLinks() && module.isSelected("LINK");
			// A link drag is produced only when link mode is on and the LINK toggle is selected;
			// otherwise the drag is a move.
			buffer.append(';').append(link ? 'L' : 'M');
			for (int i = 0; i < mms.length; i++) {
				// RID
				buffer.append(';').append('R').append(mms[i].idr);
			}

			// Et lancer le drag
			event.startDrag(link ? DragSource.DefaultLinkDrop : DragSource.DefaultMoveDrop, new StringSelection(buffer.toString()));
		}

		@Override
		public final void drop(DropTargetDropEvent event) {
			try {
				event.acceptDrop(event.getDropAction());

				// Le drop se fait dans la catégorie sélectionnée dans l'arbre
				Transferable transferable = event.getTransferable();
				TreePath path = module.tree.getSelectionPath();

				// Seuls les drops sans texte (fichiers) sont traités ici
				if (path != null && transferable != null
						&& !transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					module.drop((DefaultMutableTreeNode) path.getLastPathComponent(), transferable);
				}

			} catch (Exception exception) {
				// Afficher l'erreur
				params.showErrorMessage(getMainComponent(), exception);
			} finally {
				event.dropComplete(true);
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////////////////
		// MouseListener
		// ////////////////////////////////////////////////////////////////////////////////////////////

		@Override
		public final void mouseEntered(MouseEvent event) {
		}

		@Override
		public final void mouseExited(MouseEvent event) {
		}

		@Override
		public final void mousePressed(MouseEvent event) {
		}

		@Override
		public final void mouseReleased(MouseEvent event) {
		}
	}

	/**
	 * Supprimer une ressource
	 * 
	 * @return true si la ressource a été supprimée
	 */
	static boolean deleteResource(Component owner, Params params, int idr, AtomicReference<Boolean> confirm) throws Exception {
		List<Item> list = params.clientXML.getAnyLinksToResourceWithName(idr);
		if (list != null && !list.isEmpty()) {
			Boolean conf;

			// confirm has three states. A null reference gives a plain yes/no/cancel dialog on
			// every call. A non-null reference holding null gives the five-option dialog, whose
			// "all" answers are stored for the following calls. TRUE deletes without asking; FALSE
			// skips resources that are in use. Resources with no links are deleted without any
			// prompt.
			if (confirm == null || (conf = confirm.get()) == null) {
				StringBuilder buffer = new StringBuilder(512);
				buffer.append(I18n.AToms.tr("Cette ressource est utilisée par"));
				for (Item item : list) {
					buffer.append("\r\n - ").append(item.name);
				}
				buffer.append("\r\n").append(I18n.AToms.tr("Voulez-vous la supprimer quand même ?"));
				if (confirm == null) {
					int confirmation = JOptionPane.showConfirmDialog(params.clientMM.getDialog(),
							new JScrollPane(new JTextArea(buffer.toString(), 8, 64)), I18n.AToms.tr("Confirmation"),
							JOptionPane.YES_NO_CANCEL_OPTION);
					if (confirmation == JOptionPane.CANCEL_OPTION) {
						// Interrupting the current thread lets a batch loop that checks
						// Thread.interrupted stop after a cancel.
						Thread.currentThread().interrupt();
						return false;
					} else if (confirmation != JOptionPane.YES_OPTION) {
						return false;
					}

				} else {
					String[] options = new String[] { I18n.AToms.tr("Oui"), I18n.AToms.tr("Non"),
							I18n.AToms.tr("Annuler"), I18n.AToms.tr("Tout supprimer"),
							I18n.AToms.tr("Ne pas supprimer les utilisés") };
					int confirmation = JOptionPane.showOptionDialog(params.clientMM.getDialog(),
							new JScrollPane(new JTextArea(buffer.toString(), 8, 64)), I18n.AToms.tr("Confirmation"),
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);

					// The cases are indexes into options. Closing the dialog returns -1 and falls
					// into the cancel branch.
					switch (confirmation) {
					case 0: /* Oui */
						break;
					case 1: /* Non */
						return false;
					case 3: /* Tout supprimer */
						confirm.set(Boolean.TRUE);
						break;
					case 4: /* Ne rien supprimer si utilisé */
						confirm.set(Boolean.FALSE);
						return false;
					default: /* Annuler */
						Thread.currentThread().interrupt();
						return false;
					}
				}
			} else if (conf == false) {
				return false;
			}
		}

		// Supprimer la fiche
		params.clientMM.deleteRessource(String.valueOf(idr));
		return true;
	}

	/**
	 * Supprimer un fichier
	 * 
	 * @return true si le fichier a été supprimé
	 */
	static boolean deleteFile(Component owner, Params params, int idf) throws Exception {
		List<Item> list = params.clientXML.getLinksToFileWithName(idf);
		if (list == null) {
			return true;
		}

		if (!list.isEmpty()) {
			// Objet encore utilisé
			StringBuilder buffer = new StringBuilder(512);
			buffer.append(I18n.AToms.tr("Cette ressource est utilisée par"));
			for (Item item : list) {
				buffer.append("\r\n - ").append(item.name);
			}
			buffer.append("\r\n").append(I18n.AToms.tr("Voulez-vous la supprimer quand même ?"));
			int confirmation = JOptionPane.showConfirmDialog(params.clientMM.getDialog(),
					new JScrollPane(new JTextArea(buffer.toString(), 8, 64)), I18n.AToms.tr("Confirmation"),
					JOptionPane.YES_NO_CANCEL_OPTION);
			// Cancel interrupts the current thread; the THUMBNAIL job checks this after each
			// deletion and stops.
			if (confirmation == JOptionPane.CANCEL_OPTION) {
				Thread.currentThread().interrupt();
				return false;
			} else if (confirmation != JOptionPane.YES_OPTION) {
				return false;
			}
		}

		// Supprimer le fichier
		params.clientMM.deleteFile(String.valueOf(idf));
		return true;
	}
}
