package be.belvino.xml.edit.module;

import static be.belvino.util.StringHelper.getStringOrNull;
import static be.belvino.util.StringHelper.parseInt;
import static be.belvino.util.StringHelper.parseLong;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.remote.RunnableClient;
import be.belvino.util.data.IntIterator;
import be.belvino.util.data.ListInt;
import be.belvino.util.data.SetInt;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Classe : CategoryTree
 *
 * Description : Représentation graphique de la classification des document dans une JTree.
 */
public final class CategoryTree extends JTree implements TreeWillExpandListener, TreeSelectionListener
{
	/** Délai de rechargement automatique (en millisecondes) */
	private static final int AUTO_RELOAD = 60 * 1000; // 1 minute

	/** Paramètres liés à la session */
	final Params params;

	/** Identifiants optionnels des catégories sur lesquelles concentrer la navigation */
	final SetInt tops;

	/** Mode corbeille */
	final boolean trash;

	/** Modèle de l'arbre des catégories */
	final DefaultTreeModel model;

	/** Categorie racine */
	final Category root;

	/** Rendu personnalisé pour les noeuds (icône et police déterminées par l'état du noeud) */
	ColoredTreeCellRenderer renderer;

	/** Date de dernière modification des catégories (définie par le serveur) */
	long lastModified;

	/** Date du dernier rechargement */
	long lastLoaded;

	/**
	 * Constructeur interne pour factoriser le code qui suit...
	 * 
	 * @param root racine articificielle à utiliser
	 * @param params paramètres de connexion
	 * @param tops identifiants optionnels des catégories sur lesquelles concentrer la navigation, null sinon
	 * @param trash mode corbeille
	 */
	CategoryTree(final Category root, final Params params, final SetInt tops, final boolean trash) throws Exception
	{
		// The model is built around the artificial root, and line 83 reads it back, so the field
		// and the tree share the same model instance.
		super (new DefaultTreeModel(root));

		// These fields must be assigned before reloadRenderer and reload below, which read params,
		// tops and trash.
		this.params = params;
		this.trash = trash;
		this.tops = tops;
		this.model = (DefaultTreeModel) getModel();
		this.root = root;

		setShowsRootHandles(true);
		setEditable(false);
		reloadRenderer();

		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setRowHeight(20);
		setToolTipText(I18n.AToms.tr("Catégories"));
		// Selecting a node does not expand it by itself. valueChanged loads the node's children
		// and then expands it.
		setExpandsSelectedPaths(false);

		addTreeWillExpandListener(this);
		addTreeSelectionListener(this);

		// Nothing is selected yet, so the current selection is the root (id -1), and no node is
		// reselected after this first load.
		reload(-1);
	}

	/**
	 * Crée/recrée le rendu des noeuds.
	 */
	void reloadRenderer()
	{
		renderer = new ColoredTreeCellRenderer(params.isAdmin());
		setCellRenderer(renderer);
		repaint();
	}

	/**
	 * Constructeur public. Le contexte est les info de session.
	 *
	* @param params paramètres de connexion
	* @param tops identifiants optionnels des catégories sur lesquelles concentrer la navigation, null sinon
	* @param trash mode corbeille
	*/
	public CategoryTree(final Params params, final SetInt tops, final boolean trash) throws Exception
	{
		// The id -1 marks the artificial root, and reload puts the server's categories under it.
		this (new Category(-1, "<root>"), params, tops, trash);
	}

	/**
	 * Retourne la catégorie actuellement sélectionnée dans l'arbre.
	 *
	 * @return catégorie sélectionnée, la racine si aucune sélection
	 */
	public Category getSelectedCategory() { TreePath p = getSelectionPath(); return p == null ? root : (Category) p.getLastPathComponent(); }

	/**
	 * Retourne les catégories actuellement sélectionnées dans l'arbre.
	 *
	 * @return catégories sélectionnées, <code>null</code> si aucune sélection ou si le noeud « ... » est sélectionné
	 */
	public Category[] getSelectedCategories()
	{
		TreePath[] pp = getSelectionPaths();
		if (pp == null) return null;

		ArrayList <Category> res = new ArrayList <Category> (pp.length);

		for (int i = 0; i < pp.length; i++)
		{
			Category c = (Category) pp[i].getLastPathComponent();
			int id = c.getID();

			// A selected "..." node (id -2) discards the whole selection, including valid entries
			// already collected. Id 0 and other negative ids are dropped, so the result may be an
			// empty array.
			if (id == -2) return null; // "..." not in XML
			else if (id > 0 || id == -1) res.add(c); // both are okay, ignoring others
		}

		return res.toArray(new Category[res.size()]);
	}

	/**
	 * Indique si le dossier est verrouillé.
	 * 
	 * @param id identifiant du dossier
	 * @return <code>true</code> si le dossier est verrouillé ou n'existe plus
	 */
	boolean isLocked(final int id) throws Exception
	{
		Category c = find(id);
		// A category no longer present in the tree counts as locked.
		return c == null || c.isLocked();
	}

	/**
	 * Trouve la catégorie d'un dossier.
	 *
	 * @param id dossier à trouver
	 * @return catégorie ciblée, <code>null</code> si catégorie inexistante
	 */
	Category find(final int id)
	{
		TreePath p = findPathTo(id);
		return p == null ? null : (Category) p.getLastPathComponent();
	}

	/**
	 * Si l'arbre des catégories est sur le point de se compacter.
	 * Cette méthode n'effectue aucune action.
	 *
	 * @param e évènement decompactage
	 */
	public void treeWillCollapse(final TreeExpansionEvent e) {}

	/**
	 * Si l'arbre des catégories est sur le point de s'élargir, on recharge le dossier en préparation.
	 * 
	 * @param e évènement élargissement
	 */
	public void treeWillExpand(final TreeExpansionEvent e) { doExpand(e.getPath(), false); }

	/**
	 * Réalise le recharge de la catégorie.
	 * 
	 * @param p chemin complet du dossier à traiter
	 * @param coll déplier la branche
	 */
	private void doExpand(final TreePath p, final boolean coll)
	{
		try
		{
			if (p == null) return;
			Category c = (Category) p.getLastPathComponent();
			// Children are loaded on demand, and the model is notified only when expand reports a
			// change. Errors are printed and swallowed, so the expansion is never vetoed.
			if (c.expand(params)) model.reload(c);
			if (coll) setExpandedState(p, true);
		}
		catch (final Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Expand full path and return last found path
	 *
	 * @param p path to expand
	 * @return last expanded path, <code>null</code> if none
	 */
	public TreePath expandFullPath(final TreePath p)
	{
		if (p == null) return null;
		int depth = p.getPathCount();
		// A path of length 1 holds only the root, which has nothing to expand.
		if (depth <= 1) return null;

		TreePath lastFound = null;

		// Index 0 is the root and is skipped. Each level is looked up again by id, because the
		// given path may hold nodes from an older tree. Each level is expanded, which loads its
		// children, before the next level is searched. An id that is not found ends the loop with
		// null.
		for (int i = 1; i < depth; i++)
		{
			Category tp = (Category) p.getPathComponent(i);
			lastFound = findPathTo(tp.getID());
			if (lastFound == null) break;
			doExpand(lastFound, true);
		}

		return lastFound;
	}

	/**
	 * Rechercher le chemin d'un dossier dans l'arbre.
	 *
	 * @param id identifiant du dossier recherché
	 * @return chemin d'accès au dossier, <code>null</code> si non trouvé
	 */
	public TreePath findPathTo(final int id) { return root.findPathTo(id, new TreePath(root)); }

	/**
	 * Affiche l'info-bulle associée au dossier survolé par la souris.
	 *
	 * @param event événement souris
	 * @return infos du dossier survolé, sinon l'info-bulle par défaut
	 */
	public String getToolTipText(final MouseEvent event)
	{
		TreePath p = getPathForLocation(event.getX(), event.getY());
		// Outside any node, the generic tooltip set in the constructor is shown.
		return p != null ? ((Category) p.getLastPathComponent()).getInfos() : getToolTipText();
	}

	/**
	 * Recharge le cache le cas échéant.
	 * La raison du reload peut-être le temps écoulé, un noeud recherché absent ou le reload du contenu d'un dossier.
	 */
	void checkReload(final int catId, final long maxLastModified, final long ctrModif)
	{
		boolean reload = false;

		// A reload happens when a minute has passed, or when the server date differs from the last
		// load. It also happens when the given category is absent or its modification counter
		// differs from ctrModif.
		if (System.currentTimeMillis() > lastLoaded + AUTO_RELOAD) reload = true;
		else if (maxLastModified != lastModified) reload = true;
		else if (catId > 0)
		{
			// check presence of item and its last modification
			TreePath p = findPathTo(catId);
			if (p == null) reload = true;
			else
			{
				Category c = (Category) p.getLastPathComponent();
				if (c == null || c.getModif() != ctrModif) reload = true;
			}
		}

		// reload(-1) keeps the current selection.
		if (reload) reload(-1);
	}

	/**
	 * Analyse récursivement les identifiants demandés.
	 *
	 * @param elems les dossiers à traiter
	 * @param ret les catégories trouvées
	 */
	private void findTops(final Iterator <Element> elems, final List <Element> ret)
	{
		while (elems.hasNext())
		{
			Element elem = elems.next();
			// Descent stops at a match, so a requested id nested under another requested id moves
			// with its ancestor and is not listed on its own. A missing or unreadable id is read
			// as 0.
			if (tops.contains(parseInt(elem.getAttributeValue("id"), 0))) ret.add(elem);
			else findTops(elem.getChildren("category").iterator(), ret);
		}
	}

	/**
	 * Mets à jour l'arbre après une opération sur les catégories.
	 * Les dossiers ouverts et les dossier sélectionnés sont conservés après l'opération.
	 */
	public void nodeStructureChanged()
	{
		// backup selected ids before update
		ListInt selectedIds = new ListInt();
		ListInt expandedIds = new ListInt();

		// Ids are saved rather than paths, because the structure change below collapses the tree
		// and the nodes must be found again afterwards.
		Category[] selected = getSelectedCategories();
		if (selected != null)
		for (int i = 0; i < selected.length; i++)
			selectedIds.add(selected[i].getID());

		// backup states before update
		Enumeration states = getExpandedDescendants(new TreePath(root));
		while (states != null && states.hasMoreElements())
			expandedIds.add(((Category) ((TreePath) states.nextElement()).getLastPathComponent()).getID());

		// reload model
		model.nodeStructureChanged(root);

		// restore expanded paths
		if (!expandedIds.isEmpty())
		for (IntIterator i = expandedIds.iterator(); i.hasNext();)
		{
			// Expanding a parent may already have expanded this node. expandFullPath loads
			// children level by level.
			TreePath p = findPathTo(i.next());
			if (p == null || isExpanded(p)) continue;
			expandFullPath(p);
		}

		// restore selections
		if (!selectedIds.isEmpty())
		for (IntIterator i = selectedIds.iterator(); i.hasNext();)
		{
			TreePath p = findPathTo(i.next());
			if (p != null && !isPathSelected(p))
			{
				// The tree allows only a single selection, so each call replaces the previous one.
				setSelectionPath(p);
				scrollPathToVisible(p);
			}
		}
	}

	/**
	 * (Re)construire la totalité de l'arbre
	 *
	 * @param selCatID identifiant de dossier à sélectionner après le rechargement de l'arbre, -1 si aucun
	 */
	void reload(final int selCatID)
	{
		lastLoaded = System.currentTimeMillis();

		// getSelectedCategory never returns null. With nothing selected it yields the root id -1,
		// and then no node is reselected in finally.
		int catId = selCatID <= 0 && getSelectedCategory() != null ? getSelectedCategory().getID() : selCatID;
		try
		{
			final List <Category> changed = new ArrayList <Category>();
			params.clientXML.multipleSend("reload", new RunnableClient() { public void runClient() throws Exception
			{
				Category root = CategoryTree.this.root;
				// Passing -1 fetches the whole tree every time. Changes are detected afterwards
				// from the dates.
				Document d = params.clientXML.getCategoriesIfModifiedSince(-1);

				// if only some categories are to be done, we filter the XML from this point on
				if (tops != null)
				{
					long maxModif = parseLong(d.getRootElement().getAttributeValue("modif"), -1);
					long maxLastModified = parseLong(d.getRootElement().getAttributeValue("lastModified"), -1);
					// The new top element has id -1, matching the artificial root. The requested
					// categories are moved under it and become the only top level.
					Element remapper = new Element("category").setAttribute("id", "-1").setAttribute("name", "").setAttribute("simple", "").setAttribute("hasFolder", "0").setAttribute("state", "0"); // root
					// This local list shadows the field, so the set of requested ids is reached
					// through CategoryTree.this.tops.
					List <Element> tops = new ArrayList <Element> (CategoryTree.this.tops.size());
					findTops(d.getRootElement().getChildren("category").iterator(), tops);
					SetInt loaded = new SetInt();

					for (Element elem : tops)
					{
						loaded.add(parseInt(elem.getAttributeValue("id"), 0));

						// inherit tags from the closest ancestor
						String tags = null;
						// The walk starts at the element itself. It must run before the detach
						// below, which cuts the link to the parents.
						for (Element parent = elem; parent != null && tags == null; parent = parent.getParentElement())
						tags = getStringOrNull(parent.getAttributeValue("tags"));
						if (tags != null) elem.setAttribute("tags", tags);

						// The dates of every moved category are merged, so the new root carries
						// the most recent ones for checkReload to compare.
						maxLastModified = Math.max(maxLastModified, parseLong(elem.getAttributeValue("lastModified"), -1));
						maxModif = Math.max(maxModif, parseLong(elem.getAttributeValue("modif"), -1));
						remapper.addContent(elem.detach());
					}

					// if requested categories not found until now, check their state because it may be limited by an ancestor in the hierarchy
					for (IntIterator notfound = CategoryTree.this.tops.iterator(); notfound.hasNext();)
					{
						// Requested ids absent from the full tree are fetched one by one.
						int id = notfound.next();
						if (loaded.contains(id)) continue; // already found

						Element elem = CategoryTree.this.params.clientXML.getCategories(id).getRootElement();

						// Only bits 0x4 and 0x8 are taken from ancestors. Index 0 of the path is
						// never queried, and the search stops at the first entry carrying either
						// bit. For example, an own state of 0x1 with an ancestor at 0x8 gives 0x9.
						int state = parseInt(elem.getAttributeValue("state"), 0), cleaned = state & 0xc;
						if (cleaned == 0)
						{
							int[] path = CategoryTree.this.params.clientXML.findPathForCategory(null, id);
							for (int j = path.length - 1; j > 0 && cleaned == 0; j--)
							cleaned = parseInt(CategoryTree.this.params.clientXML.getCategories(path[j]).getRootElement().getAttributeValue("state"), 0) & 0xc;
						}
						if (cleaned != 0) elem.setAttribute("state", String.valueOf(state | cleaned)); // inherit the state bits found in the ancestors

						maxLastModified = Math.max(maxLastModified, parseLong(elem.getAttributeValue("lastModified"), -1));
						maxModif = Math.max(maxModif, parseLong(elem.getAttributeValue("modif"), -1));
						remapper.addContent(elem.detach());
					}

					// the artificial root keeps the most recent dates
					if (maxModif > 0) remapper.setAttribute("modif", String.valueOf(maxModif));
					// A date of -1 means missing and is not written.
					if (maxLastModified > 0) remapper.setAttribute("lastModified", String.valueOf(maxLastModified));

					d = new Document(remapper);
				}

				// With tops, this is the merged date of the filtered root, the same value
				// checkReload compares.
				CategoryTree.this.lastModified = parseLong(d.getRootElement().getAttributeValue("lastModified"), -1);

				// backup display states before update
				SetInt expandedIds = new SetInt();
				expandedIds.add(-1); // for state diff in any case
				Enumeration states = getExpandedDescendants(new TreePath(root));
				while (states != null && states.hasMoreElements())
				expandedIds.add(((Category) ((TreePath) states.nextElement()).getLastPathComponent()).getID());
	
				// update client nodes that needs it
				root.update(params, expandedIds, d.getRootElement(), changed, trash);
			}});

			if (!changed.isEmpty())
			{
				boolean errors = false;
				// Each changed node is notified separately. Any single failure makes the whole
				// model reload once after the loop.
				for (Iterator <Category> it = changed.iterator(); it.hasNext();)
				try { model.nodeStructureChanged(it.next()); } // on failure, the whole model is reloaded below
				catch (Exception ignore) { errors = true; }

				if (errors) model.reload();
			}
		}
		catch (final Exception e) { params.showErrorMessage(this, e); }
		finally
		{
			// This runs even after an error. Nodes may have been replaced, so the selection is
			// found again by id.
			if (catId > 0)
			{
				TreePath p = findPathTo(catId);
				if (p != null && !isPathSelected(p))
				{
					setSelectionPath(p);
					scrollPathToVisible(p);
				}
			}
		}
	}

	/**
	 * Se déroule quand la valeur de l'arbre des catégorie a changé.
	 * 
	 * @param event évènement sur la sélection
	 */
	public void valueChanged(final TreeSelectionEvent event) { doExpand(event.getPath(), true); }
}
