package be.belvino.stats.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.remote.MethodCall;
import be.belvino.remote.MultipleSendIterator;
import be.belvino.remote.RunnableClient;
import be.belvino.util.Code;
import be.belvino.util.Helper;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.net.URLHelper;
import be.belvino.util.swing.CompositeIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reporting module.
 */

public final class ModuleReporting
	extends AbstractModule
        implements TreeSelectionListener, ActionListener, RunnableClient, ReportingParams
{
	// ==========================================================================================
	// VARS
	// ==========================================================================================

	/** Icône de dossier. */
	private final ImageIcon ICON_FOLDER_OPEN = ToolkitHelper.getIcon("images/16x16/folder.png");
	/** Icône de dossier. */
	private final ImageIcon ICON_FOLDER_CLOSE = ToolkitHelper.getIcon("images/16x16/folder_closed.png");
	/** Icône de la racine. */
	private final ImageIcon ICON_ROOT = ToolkitHelper.getIcon("images/16x16/database.png");
	/** Icone de hidden. */
	private final ImageIcon ICON_HIDDEN = ToolkitHelper.getIcon("images/mini_password.gif");


	/** Root. */
	private RootTreeNode root;
	/** Model. */
	private DefaultTreeModel treeModel;
	/** Tree. */
	private JTree tree;

	/** Stop. */
	private JButton bStop;
	/** Rapport actuel. */
	private AbstractReporting current;

	/** Composant de label. */
	private JLabel label;

	/** Timer. */
	private Timer timer;
	/** ProgressBar. */
	private JLabel pbProgress;
	/** Panel du bas. */
	private JPanel panel;

	/** Alias. */
	private int alias = - 1;
	/** Code du dernier check. */
	private long code;
	/** Date du dernier check. */
	private long lastModified;
	/** Temps de la dernière vérification. */
	private long lastChecked;

	/** Délai entre 2 vérifications. */
	private static final int CHECK  =  5000;

	/** Map des reportings. */
	private final HashMap<String, AbstractReporting> reportings = new HashMap<String, AbstractReporting> ();

	// ==========================================================================================
	// INIT
	// ==========================================================================================

	/**
	 * Constructeur.
	 * 
	 * @param main Fenêtre parent.
	 */
	public ModuleReporting(AbstractWindow main) {
		super(main, I18n.AToms.tr("Reporting"), "REPORTING",
				ToolkitHelper.getIcon("images/16x16/table_gear.png"), new String[0]);
	}

	// ==========================================================================================
	// REPORTINGS
	// ==========================================================================================
	
	/**
	 * Enregistre le rapport dans la liste.
	 * 
	 * @param reporting Rapport à enregistrer.
	 */
	void register(AbstractReporting reporting) {
		// Reports are keyed by folder and ID joined with "/", so the same ID may appear in
		// different folders but not twice in one.
		final String KEY = reporting.idd + "/" + reporting.id;
		synchronized (reportings) {
			if (reportings.containsKey(KEY))
				throw(new IllegalArgumentException("duplicate reporting " + KEY));
			reportings.put(KEY, reporting);
		}
	}


	/**
	 * Possibilités de comportement génériques.
	 * 
	 * @param idd Identifiant du dossier parent.
	 * @param id Identifiant du rapport.
	 * @return Rapport générique ou null si non trouvé.
	 */
	public AbstractReporting getReporting(int idd, String id) {
		final String KEY = idd + "/" + id;
		synchronized (reportings) {
			return reportings.get(KEY);
		}
	}


	/**
	 * Possibilités de comportement spécifiques.
	 * 
	 * @param params Contexte.
	 * @param idd Identifiant du dossier parent.
	 * @param id Identifiant du rapport.
	 * @return Rapport particulier ou null si non trouvé.
	 * @throws Exception Si incohérence dans le déclaratif.
	 */
	public AbstractReporting getOwnReporting(ReportingParams params, int idd , String id) throws Exception {
		AbstractReporting r = getReporting(idd, id);
		if (r == null) return null;
		// A fresh report is built from the stored element with the caller's context. The
		// registered instance is only used to find that element.
		return AbstractReporting.getReporting(params, idd, r.element);
	}

	// ==========================================================================================
	// COMMANDS
	// ==========================================================================================


	/**
	 * Icône du document.
	 * 
	 * @param small Doit être petite?
	 * @return Icône. 
	 */
	@Override
	protected ImageIcon getDocumentIcon(boolean small) {
		return ToolkitHelper.getIcon(small ? "images/16x16/table_gear.png" : "images/32x32/table_gear.png");
	}


	/**
	 * Nom du document.
	 * 
	 * @return Nom du document.
	 */
	@Override
	protected String getDocumentName() {
		return I18n.AToms.tr("Rapport");
	}


	/**
	 * Nom d'une commande non standard.
	 * 
	 * @param name Commande.
	 * @return Nom.
	 */
	@Override
	protected String getCommandName(String name) {
		if ("RELOAD".equals(name)) return I18n.AToms.tr("Recharger le rapport");
		return null;
	}


	/** Commandes pour lesquelles l'icône doit être cachée. */
	private static final HashSet<String> DISABLED_COMMANDS = new HashSet<String> (
			Arrays.asList(new String [] {"FIND_DOC", "DOWN_LINK", "UP_LINK", "LINK", "MOVE", "STRUCTURE", "FIND_CAT", "UP_CAT", "DOWN_CAT", "COPY_CAT", "EDIT_CAT", "DELETE_CAT", "NEW_CAT"}));


	@Override
	protected boolean shouldHideDisabledIcon(String command) {
		return DISABLED_COMMANDS.contains(command);
	}


	/**
	 * Icone composite pour le module reporting.
	 * 
	 * @param icon Icone de base.
	 * @param cond Condition de taggage.
	 * @return Icone taggee ou icone d'origine.
	 */
	private Icon getHiddenIcon(Icon icon, boolean cond) {
		if (! cond)
			return icon;
		return new CompositeIcon(icon).add(
				CompositeIcon.BOTTOM_RIGHT,
				ICON_HIDDEN);
	}


	/**
	 * Initialisation du module.
	 * 
	 * @param p Propriétés de configuration du module.
	 * @throws Exception 
	 */
	@Override
	protected void init(Properties p) throws Exception {
		// Racine
		root = new RootTreeNode();

		// Arbre
		tree = new JTree(treeModel = new DefaultTreeModel(root));
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setAutoscrolls(true);
		tree.setExpandsSelectedPaths(true);
		tree.setScrollsOnExpand(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.getSelectionModel().addTreeSelectionListener(this);
		tree.setRowHeight(20);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(
					JTree tree,
					Object value,
					boolean sel,
					boolean expanded,
					boolean leaf,
					int row,
					boolean hasFocus)
			{
				// Open and closed icons are state kept on the shared renderer, so they are reset
				// for every cell. Otherwise a reporting node's icon would carry over to the next
				// plain folder.
				if (! (value instanceof ReportingTreeNode)) {
					setOpenIcon(ICON_FOLDER_OPEN);
					setClosedIcon(ICON_FOLDER_CLOSE);
					return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				}
				ReportingTreeNode tn = (ReportingTreeNode) value;
				AbstractReporting r = tn.getReporting();
				// The icons are chosen before the super call because the super call applies them.
				// A report shows its own icon; a folder with a parent shows the folder icon; a
				// node without a parent shows the root icon.
				if (r != null)
					setLeafIcon(getHiddenIcon(r.getIcon(), r.hidden));
				else if (tn.parent != null) {
					Icon hiddenIcon = getHiddenIcon(ICON_FOLDER_OPEN, tn.hidden);
					setOpenIcon(hiddenIcon);
					setClosedIcon(hiddenIcon);
				}
				else {
					setOpenIcon(ICON_ROOT);
					setClosedIcon(ICON_ROOT);
				}
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				// The error icon is set after the super call so that it replaces whatever icon was
				// just applied.
				if (tn.error)
					setIcon(ToolkitHelper.getIcon("images/bug.gif"));
				return this;
			}
		});

		// Label
		label = new JLabel('<' + I18n.AToms.tr("Sélectionnez un rapport à gauche") + '>', JLabel.CENTER);
		label.setFont(MINI_FONT);

		// Barre de temps
		panel = new JPanel(new BorderLayout());
		panel.add(bStop = new JButton("Stop"), BorderLayout.WEST);
		bStop.setEnabled(false);
		bStop.addActionListener(this);
		// Label
		panel.add(pbProgress = new JLabel(ToolkitHelper.getIcon("images/16x16/empty.png")), BorderLayout.CENTER);
		// Font
		Utils.setFont(panel, MICRO_FONT); 

		// Timer
		timer = new Timer(300, this);

		super.init(p);

		// reload
		reload(false);
	}


	/**
	 * Terminaison du module.
	 * 
	 * @param p Propriétés résultantes de l'exécution du module.
	 */
	@Override
	protected void end(Properties p) {
		super.end(p);
	}

	// ==========================================================================================
	// COMPONENTS
	// ==========================================================================================


	/**
	 * Composant de gauche.
	 * 
	 * @return Composant.
	 */
	@Override
	protected JComponent getLeftComponent() {
		return new JScrollPane(tree);
	}


	/**
	 * Composant de droite.
	 * 
	 * @return Composant.
	 */
	@Override
	protected JComponent getRightComponent() {
		JPanel panel = new JPanel(new BorderLayout());
		if (current == null) {
			panel.add(label, BorderLayout.CENTER);
			// The shared bottom panel is added to each new right pane. A Swing component has only
			// one parent, so this moves it from the previous pane.
			panel.add(this.panel, BorderLayout.SOUTH);
		}
		else {
			panel.add(current.getComponent(), BorderLayout.CENTER); 
			panel.add(this.panel, BorderLayout.SOUTH);
		}
		return panel;
	}

	// ==========================================================================================
	// AbstractModule
	// ==========================================================================================


	/**
	 * Exécution d'une commande.
	 * 
	 * @param command Commande.
	 * @return Une action a été faite en fonction de la commande, ou non.
	 * @throws Exception Si erreur.
	 */
	@Override
	public boolean executeCommand(String command) throws Exception {
		// Bouton reload
		if ("RELOAD".equals(command)) {
			// RELOAD is handled even when no report is selected. It forces a start, and with no
			// current report it only checks the server and stops.
			reload(true);
			return true;
		}
		if (current == null) return false;
		return current.executeCommand(command);
	}


	/**
	 * Récupère les éléments sélectionnés (pour les commandes sur l'édition de listes, par exemple).
	 * 
	 * @return Éléments sélectionnés (peut être null ou vide).
	 */
	@Override
	protected Object[] getSelectedItems() {
		return null;
	}


	/**
	 * Définit les éléments sélectionnés (au sein du module).
	 * 
	 * @param o Éléments sélectionnés.
	 */
	@Override
	protected void updateSelection(Object[] o) {}

	// ==========================================================================================
	// RunnableClient
	// ==========================================================================================


	/**
	 * Rafraichit la liste des reportings.
	 * 
	 * @throws Exception 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void runClient() throws Exception {
		// Vars
		long c = 275604541L;
		// The lists below stay index-aligned with the server replies: each reply is read in the
		// order its call was added, and "base" points at the matching entry of items.
		ArrayList<Item> items = new ArrayList<Item> ();

		// Liste des rapports
		try {
			// alias starts at -1, so the category is looked up on the first run, and again on
			// every run until a positive value comes back.
			if (alias <= 0)
				alias = params.clientXML.getCategoryForAlias("atoms-reporting");
			if (alias > 0) {
				long d = lastModified;
				try {
					// An unchanged modification date for the whole category ends the refresh here
					// without touching the tree. If this lookup fails, the search below still
					// runs.
					d = params.clientXML.getLastModifiedForCategoryContent(alias);
					if (d == lastModified) return;
				}
				catch (Exception ignore) {}

				// Recherche
				HashMap<String, String> pParams = new HashMap<String, String> (1);
				pParams.put("TAG", "atoms-reporting");
				Document result = params.clientXML.searchDocuments(alias, pParams);

				// Collecte
				Iterator<Element> i = result.getRootElement().getChild(
						"content").getChildren().iterator();
				while (i.hasNext()) {
					Element element = i.next();
					int id = StringHelper.parseInt(element.getAttributeValue("ID"), -1);
					// Only positive IDs are kept, so items never holds an entry for a missing or
					// unparsable ID.
					if (id > 0) items.add(new Item(id, element.getAttributeValue("NAME")));
				}
				// Tri de la liste
				Collections.sort(items, Helper.COMPARATOR_ITEM_ID);

				// Liste des dates de modification
				ArrayList<MethodCall> calls = new ArrayList<MethodCall> ();
				for (Iterator<Item> it = items.iterator(); it.hasNext(); )
					calls.add(new MethodCall("getLastModified", it.next().id));

				// Modifications ?
				MultipleSendIterator iterator = params.clientXML.multipleSend(calls);
				try {
					int base = 0;
					while (iterator.hasNext()) {
						MultipleSendIterator.Result call = iterator.next();
						long l = ((Long) call.getResult()).longValue();
						// An entry with no modification date is removed and base is not advanced,
						// so the next reply still lines up with the entry that has moved into this
						// slot.
						if (l <= 0) {
							items.remove(base);
							continue;
						}
						// Each remaining entry folds its date and ID into c, so adding, removing
						// or editing any report changes the fingerprint. With no category or no
						// items, c keeps its starting value.
						c = l ^ ((c + items.get(base++).id) * 236887691L);
						c += 256203161L;
					}
				}
				finally {
					if (iterator != null)
						iterator.close();
				}
				this.lastModified = d;
			}
		}
		catch (Exception e) {
			// After an error, items holds only what was gathered so far and c only what was folded
			// so far. The rebuild below then works from that partial state.
			params.showErrorMessage(tree, e);
		}

		// Inchangé
		if (code == c) return;

		// Nettoie le cache
		synchronized (reportings) { reportings.clear(); }

		// Nouvelle liste
		if (! items.isEmpty())
			Collections.sort(items, Helper.COMPARATOR_ITEM_TEXT);
		// The selection is captured before the children are removed, so the same report can be
		// found again in the rebuilt tree.
		final int selectedIDD = current == null ? - 1 : current.idd;
		final String selectedID = current == null ? null : current.id;
		TreePath findPath = null;
		try {
			root.removeAllChildren();
			try {
				ArrayList<MethodCall> calls = new ArrayList<MethodCall> ();
				for (Iterator<Item> it = items.iterator(); it.hasNext(); ) {
					calls.add(new MethodCall("getDocument", it.next().id, - 1, Boolean.FALSE));
				}

				MultipleSendIterator iterator = params.clientXML.multipleSend(calls);
				try {
					int base = 0;
					while (iterator.hasNext()) {
						MultipleSendIterator.Result call = iterator.next();
						Element category = ((Document) call.getResult()).getRootElement().getChild("category");
						if (category != null) {
							Item item = items.get(base);
							category.setAttribute("name", item.name);
							ReportingTreeNode documentNode = new ReportingTreeNode(this, item.id, null, category);
							root.add(documentNode);
							if (selectedIDD > 0 && item.id == selectedIDD && selectedID != null)
								findPath = documentNode.find(new TreePath(root), selectedID);
						}
						// base advances even when a reply has no category, which keeps it aligned
						// with items.
						base++;
					}
				}
				finally {
					if (iterator != null)
						iterator.close();
				}
			}
			finally {
				// The model is reloaded even if a call fails, so the view never shows a
				// half-cleared root without being told.
				treeModel.reload();
			}
		}
		finally {
			// The previous report is reselected only after the model reload. Before that, the path
			// would refer to nodes the view has not seen yet.
			if (findPath != null) {
				tree.expandPath(findPath);
				tree.setSelectionPath(findPath);
			}
		}

		// Nouvelle version
		code = c;
	}

	// ==========================================================================================
	// OPERATIONS
	// ==========================================================================================


	/**
	 * Sélection du module.
	 * 
	 * @throws Exception 
	 */
	@Override
	protected void select() throws Exception {
		super.select();
		((RootPaneContainer) main.owner).getRootPane().setDefaultButton(findButton("RELOAD"));
		// Resetting lastChecked makes the next reload check the server immediately, whatever the
		// delay since the last check.
		lastChecked = 0;
		reload(false);
		// A null event only refreshes the title and NEW_DOC. The report itself is not switched or
		// restarted.
		valueChanged(null);
	}


	/**
	 * Désélection du module.
	 */
	@Override
	protected boolean deselect(boolean closing) {
		super.deselect(closing);
		((RootPaneContainer) main.owner).getRootPane().setDefaultButton(null);
		// Deselecting always stops the running report and always reports success.
		stop();
		return true;
	}

	// ==========================================================================================
	// RELOAD
	// ==========================================================================================


	/**
	 * Changement de sélection.
	 * 
	 * @param e Événement.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		ReportingTreeNode node = null;
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			Object comp = path.getLastPathComponent();
			if (comp instanceof ReportingTreeNode)
				node = (ReportingTreeNode) comp;
			tree.expandPath(path);
		}
		if (node == null)
			main.setTitle("");
		else
			main.setTitle(node.toString());
		setEnabled("NEW_DOC", current != null && current.getAllowCreate());
		// Only a real selection event switches reports. Calls from select stop here.
		if (e == null) return;

		// Rapport sélectionné
		AbstractReporting r = node == null ? null : node.getReporting();
		if (r == null) {
			// Aucun rapport sélectionné
			setEnabled("RELOAD", false);
			setEnabled("NEW_DOC", false);
			setEnabled("OPEN", false);
			setEnabled("DELETE_DOC", false);
			setEnabled("DUPLICATE", false);
			setEnabled("EXPORT", false);
			stop();
			if (current != null) {
				current.clear();
				current = null;
			}
			updateComponents(getRightComponent(), null);
			pbProgress.setText("");
			return;
		}
		setEnabled("RELOAD", true);
		// Reselecting the same report keeps its component and only reloads it. Switching clears
		// the old report and rebuilds the right pane around the new search component.
		if (current != r) {
			if (current != null) {
				current.clear();
				setEnabled("OPEN", false);
				setEnabled("DELETE_DOC", false);
				setEnabled("DUPLICATE", false);
				setEnabled("EXPORT", false);
			}
			current = r;
			JComponent comp = current.getSearchComponent();
			updateComponents(getRightComponent(), comp);
			setSearchDocument(comp != null);
		}
		setEnabled("NEW_DOC", current != null && current.getAllowCreate());
		reload(false);
	}


	/**
	 * Recharge le rapport.
	 * 
	 * @param force Est-ce une interscution dans le cycle?
	 */
	@Override
	public void reload(boolean force) {
		// Vérification serveur
		final long TIME = System.currentTimeMillis();
		// The server is checked at most once every CHECK ms. For example, with lastChecked at
		// 10000, a call at 14000 skips the check and a call at 15001 makes it.
		if (TIME > lastChecked + CHECK) {
			lastChecked = TIME;
			try {
				// This module is passed as the RunnableClient, so the list refresh goes through
				// the client's multiple-send path.
				params.clientXML.multipleSend(this);
			}
			catch (Exception e) { e.printStackTrace(); }
		}

		// Démarrage du rapport
		if (current != null && (force || current.autoreload)) {
			pbProgress.setIcon(ToolkitHelper.getIcon("images/16x16/ajax-loader.gif"));
			current.start();
			timer.restart();
			bStop.setEnabled(true);
		}
		// Arrêt
		else
			stop();
	}


	/**
	 * Arrêt du reporting.
	 */
	private void stop() {
		if (current != null) current.stop();
		bStop.setEnabled(false);
		timer.stop();
		pbProgress.setIcon(ToolkitHelper.getIcon("images/16x16/empty.png"));
	}

	// ==========================================================================================
	// ACTIONS
	// ==========================================================================================


	/**
	 * Timer.
	 * 
	 * @param e Événement.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Reporting
		if (e.getSource() == timer) {
			// Terminé?
			if (current == null || ! current.update())
				stop();
			
			// Label
			String s = "";
			if (current != null)
				if (current.status != null)
					s = current.status;
				else
					s = current.getStatus();
			pbProgress.setText(s);
			return;
		}
		// Bouton stop
		else if (e.getSource() == bStop) {
			stop();
			return;
		}
	}

	// ==========================================================================================
	// DOCUMENTS
	// ==========================================================================================


	/**
	 * Exécute l'appel au serveur pour le rapport particulier.
	 * 
	 * @param rep Rapport.
	 * @param vars Variables soumises au serveur.
	 * @return Document chargé depuis le serveur avec les paramètres.
	 * @throws IOException En cas d'erreur de communication.
	 * @throws JDOMException Erreur de syntaxe.
	 */
	public Document readDocument(AbstractReporting rep, Map<String, String> vars)
	throws IOException, JDOMException {
		// Erreur
		final String ERROR = rep.getRequestParams(vars);
		if (ERROR != null) 
			throw new IllegalArgumentException(ERROR);

		// Vars
		vars.putAll(rep.defParams);

		// Résultat
		BufferedInputStream in = new BufferedInputStream(URLHelper.postFormToURL(
				params.clientXML.getURL("/servlet/Reporting"), vars, 60000));
		Document doc;
		try {
			doc = new SAXBuilder().build(in);
		}
		finally {
			// The stream is closed even if parsing fails.
			in.close();
		}
		// The server reports failures as a document whose root is "error". Its text becomes the
		// IOException message.
		if (doc.getRootElement().getName().equals("error"))
			throw new IOException(doc.getRootElement().getText());

		// Objet
		return doc;
	}


	/**
	 * Processus de lecture d'une liste avec icônes.
	 * 
	 * @return Liste.
	 */
	private List<Item> readItems(Document doc) {
		ArrayList<Item> items = new ArrayList<Item> ();

		for (Iterator<Element> i = doc.getRootElement().getChild("result").getChildren("r").iterator(); i.hasNext(); ) {
			Element r = i.next();
			// Each row must have at least two child elements, ID then name. Otherwise next throws
			// NoSuchElementException.
			Iterator<Element> j = r.getChildren().iterator();
			String id = (j.next()).getTextTrim();
			if (id.length() == 0) continue;
			String name = (j.next()).getTextTrim();
			items.add(new Item(Integer.parseInt(id), name));
		}

		return items;
	}


	/**
	 * Processus de lecture d'une liste classique.
	 * 
	 * @return Liste.
	 */
	private List<Code> readCodes(Document doc) {
		int cols = Integer.parseInt(
				doc.getRootElement().getChild("meta").getAttributeValue("cols"));
		ArrayList<Code> items = new ArrayList<Code> ();

		for (Iterator<Element> i = doc.getRootElement().getChild("result").getChildren("r").iterator(); i.hasNext(); ) {
			Element r = i.next();
			Iterator<Element> j = r.getChildren().iterator();
			String id = (j.next()).getText();
			// Rows with an empty first cell are skipped. With one column, the code is also its own
			// name. With more, rows with an empty second cell are skipped too.
			if (id.length() == 0) continue;
			String name = id;
			if (cols > 1) {
				name = (j.next()).getText();
				if (name.length() == 0) continue;
			}
			items.add(new Code(id, name));
		}

		return items;
	}


	/**
	 * Processus de lecture d'une liste.
	 * 
	 * @param rep Rapport.
	 * @param vars Variables soumises au serveur.
	 * @return Liste.
	 * @throws IOException En cas d'erreur de communication.
	 */
	public List<Item> readItems(AbstractReporting rep, Map<String, String> vars)
	throws IOException , JDOMException {
		return readItems(readDocument(rep, vars));
	}


	/**
	 * Processus de lecture d'une liste.
	 * 
	 * @param rep Rapport.
	 * @param vars Variables soumises au serveur.
	 * @return Liste.
	 * @throws IOException En cas d'erreur de communication.
	 */
	public List<Code> readCodes(AbstractReporting rep, Map<String, String> vars)
	throws IOException , JDOMException {
		return readCodes(readDocument(rep, vars));
	}


	/**
	 * Processus de lecture d'une liste.
	 * 
	 * @param rep Rapport.
	 * @param vars Variables soumises au serveur.
	 * @return Liste avec ou sans sélecteur d'icônes.
	 * @throws IOException En cas d'erreur de communication.
	 */
	public List<?> readList(AbstractReporting rep, Map<String, String> vars)
	throws IOException , JDOMException {
		Document doc = readDocument(rep, vars);
		Element meta = doc.getRootElement().getChild("meta");

		// Fewer than two columns always gives codes. Otherwise the first column's type decides: 4,
		// 5 or -6 read integer IDs as items, and any other type reads string codes.
		if (Integer.parseInt(meta.getAttributeValue("cols")) < 2)
			return readCodes(doc);
		else {
			int type = Integer.parseInt(
					((Element) meta.getChildren("column").get(0)).getAttributeValue("type"));
			if (type == 4 ||
					type == 5 ||
					type == -6)
				return readItems(doc);
			else
				return readCodes(doc);
		}
	}

	// ==========================================================================================
	// ReportingParams
	// ==========================================================================================


	/**
	 * Retourne la fenêtre principale.
	 * 
	 * @return Fenêtre principale de l'applicatif.
	 */
	@Override
	public AbstractWindow getMainWindow() {
		return main;
	}


	/**
	 * Retourne le module.
	 * 
	 * @return Module.
	 */
	@Override
	public ModuleReporting getModule() {
		return this;
	}


	/**
	 * Retourne les paramètres de connexion au serveur Atoms.
	 * 
	 * @return Paramètres de connexion au serveur Atoms.
	 */
	@Override
	public Params getParams() {
		return main.params;
	}


	/**
	 * Retourne la fenêtre de l'utilisateur pour dialogues JOptionPane.
	 * 
	 * @return Fenêtre.
	 */
	@Override
	public Window getWindow() {
		return main.owner;
	}


	/**
	 * Crée un nouveau dom.
	 * 
	 * @param rootName Nom de la racine.
	 * @return Nouveau document.
	 */
	@Override
	public Document createDocument(String rootName) {
		return new Document(new Element(rootName));
	}


	@Override
	public boolean hasPreview() {
		return true;
	}
	
}
