/*
 * Shows category trees in a Swing JTree so the user can mark which categories idd is linked to.
 * The caller supplies params and idd through set and the root aliases through setRootCategories.
 * The first time the tree is added to a showing hierarchy, ancestorAdded runs load, which builds
 * the nodes, marks the categories already linked and records their ids in links0, keeping the
 * first one apart as main. Nodes fetch their document children from the server the first time
 * their children are asked for. Double clicks toggle marks, and executeAfterSave and
 * shouldAskToSave compare the current marks with links0.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.remote.RunnableClient;
import be.belvino.remote.StateConstants;
import be.belvino.users.RightConstants;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.SetInt;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.xml.text.SwingEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class CategoryLinkTree extends JTree implements ShouldExecuteAfterSave,
														AncestorListener {
	private Params params;
	/**
	 * Stays -1 until set is called, and ancestorAdded loads nothing while it is negative.
	 */
	private int idd = -1;
	/**
	 * Hidden root whose children are the top categories; load rebuilds it.
	 */
	private Node root;
	/**
	 * Category aliases separated by ';', each resolved to one top-level node.
	 */
	private String rootCategories;
	/**
	 * When true, a double click offers to toggle the whole subtree as well.
	 */
	private boolean checkedSub;
	/**
	 * Null until load has finished, so ancestorAdded, executeAfterSave and shouldAskToSave use it
	 * as the loaded flag.
	 */
	private DefaultTreeModel model;
	/**
	 * Sorted ids linked at load or at the last save, main excluded; it must stay sorted because
	 * executeAfterSave binary-searches it.
	 */
	private int[] links0;
	/**
	 * First linked category: it cannot be toggled, is drawn bold and is never part of links0 or
	 * getLinks.
	 */
	private int main = -1;
	
	public CategoryLinkTree() {
		setRootVisible(false);
		setShowsRootHandles(true);
		setCellRenderer(new Renderer());
		setExpandsSelectedPaths(true);
		setRowHeight(20);
		// Three clicks to expand, so the double click used for marking does not also fold or
		// unfold the node.
		setToggleClickCount(3);
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		addAncestorListener(this);
		// A node the user selects is expanded at once.
		getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent ev) {
				if (ev.getNewLeadSelectionPath() != null)
					expandPath(ev.getNewLeadSelectionPath());
			}
		});
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Stores the context; the model set here wraps whatever root holds (null before the first
	 * load), and load replaces it.
	 */
	public void set(final Params params, final int idd)
	{
        if (params == null)
            throw new NullPointerException();

		this.params = params;
		this.idd = idd;
		
		setModel(new DefaultTreeModel(root));
	}
	
	public void ancestorRemoved(AncestorEvent ev) {}
	public void ancestorMoved(AncestorEvent ev) {}
	public void ancestorAdded(AncestorEvent ev) {
		// Loads at most once per tree, since model is set by a successful load.
		if (model != null)
			return;
		if (idd < 0 || params == null || rootCategories == null)
			return;
		// on va maintenant récupérer tous les liens existants :
		try {
			// load runs inside multipleSend, and any failure is shown to the user rather than
			// thrown.
			params.clientXML.multipleSend(new RunnableClient() {
				public void runClient() throws Exception {
					load();
				}
			});
		}
		catch(Exception ex) {
			params.showErrorMessage(this, ex);
		}
	}
	
	private void load() throws Exception {
		int[] ids;
		TreePath path;
		int[] c;
		SetInt links;
		int id;
		ArrayList<Item> a;
		int i, l;
		ArrayList<TreePath> al;
		Element de;
		Tokenizer tok;
		String alias;
		
		root = new Node();
		// d'abord on rempli les racines
		tok = new Tokenizer(rootCategories, ';');
		while (tok.hasMoreTokens()) {
			alias = tok.next();
			// recherche de l'id du module d'apres l'alias :
			id = params.clientXML.getCategoryForAlias(alias);
			de = params.clientXML.getCategories(id).getRootElement();
			root.categories.add(new Node(root, de));
		}
		
		links = new SetInt();
		al = new ArrayList<TreePath>();
		
		// Existing links of idd; entry 0 becomes main when its path is found, the rest go to
		// links.
		a = params.clientXML.getCategoryNames(idd);
		l = a.size();
		for(i = 0; i < l; i++) {
			id = a.get(i).id;
			ids = params.clientXML.findPathForCategory(null, id);
			if (ids == null)
				continue;	// well, maybe some link refers to a null categories !
			// The full path is the ancestors plus the category itself, e.g. ancestors {3,7} and id
			// 12 give {3,7,12}.
			c = new int[ids.length + 1];
			System.arraycopy(ids, 0, c, 0, ids.length);
			c[c.length - 1] = id;
			path = this.findPathToNode(id, c);
			// Links whose category is not under any shown root are skipped, and so are left out of
			// links0.
			if (path == null)
				continue;
			
			if (i == 0)
				this.main = id;
			else
				links.add(id);
			al.add(path);
		}
		
		// Sorted so equality tests and binary searches against getLinks work.
		links0 = links.toArray();
		Arrays.sort(links0);
		
		model = new DefaultTreeModel(root);
		setModel(model);
		
		// Added here rather than in the constructor; load runs only once, so the listener is added
		// once.
		this.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent ev) {
					if (ev.getClickCount() == 2)
						CategoryLinkTree.this.mouseClicked();
				}
		});
		
		model.reload();
		
		// Expanding each parent makes every linked node visible.
		for(i = 0, l = al.size(); i < l; i++)
			expandPath(al.get(i).getParentPath());
	}
	
	/**
	 * For each top node, finds its id in ids, then walks down the remaining ids through the
	 * children, which may fetch documents. With ids {1,3,7,12} and a top node 3, it must then
	 * match 7 and 12 below it. A full match marks the last node checked and returns its path;
	 * otherwise the next top node is tried, and null means none matched.
	 */
	private TreePath findPathToNode(int id, int[] ids) {
		TreePath path;
		int i;
		Node n, c;
		
		for(Iterator<Node> it = root.categories.iterator(); it.hasNext(); ) {
			// d'abord il faut retrouver ce noeud :
			n = it.next();
			// Scanning from the end finds the deepest occurrence, since a top node may sit below
			// the server's own root.
			for(i = ids.length - 1; i >= 0; i--)
				if (ids[i] == n.idc)
					break;
			if (i < 0)
				continue;
			
			// donc le noeud est trouvé, on descend
			path = new TreePath(root).pathByAddingChild(n);
			for(i += 1; i < ids.length; i++) {
				c = null;
				for(Node c_ : n.getChildren()) {
					if (c_.idc == ids[i]) {
						c = c_;
						break;
					}
				}
				if (c == null)
					break;
				n = c;
				path = path.pathByAddingChild(n);
			}
			// i reaches ids.length only if every remaining id was found.
			if (i >= ids.length) {
				n.checked = true;
				return path;
			}
		}
		return null;
	}

    public void setRootCategories(String rootCategories) {
        this.rootCategories = rootCategories;
    }

    public void setCheckedSub(boolean checkedSub) {
        this.checkedSub = checkedSub;
    }
    
    public boolean isCheckedSub() {
        return checkedSub;
    }

    public String getRootCategories() {
        return rootCategories;
    }

    /**
     * Draws each node as a check icon beside a folder or document icon; the bold and plain fonts
     * are derived from the tree font on first use and kept.
     */
    static final class Renderer extends DefaultTreeCellRenderer {
		private final ImageIcon iconCatClosed, iconCatOpened, iconDocClosed, iconDocOpened, iconSel0, iconSel1, iconSelX,
                                    iconStar;
		private Font fontN, fontB;

		Renderer() {
			super();
			this.iconCatClosed = ToolkitHelper.getIcon("images/folder_closed.gif");
			this.iconCatOpened = ToolkitHelper.getIcon("images/folder_opened.gif");
			this.iconDocClosed = ToolkitHelper.getIcon("images/doc_closed.gif");
			this.iconDocOpened = ToolkitHelper.getIcon("images/doc_opened.gif");
			this.iconSel0 = ToolkitHelper.getIcon("images/sel0.gif");
			this.iconSel1 = ToolkitHelper.getIcon("images/sel1.gif");
			this.iconSelX = ToolkitHelper.getIcon("images/selx.gif");
			this.iconStar = ToolkitHelper.getIcon("images/mini_star.gif");
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			Node n;
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			
			if (!(value instanceof Node))
				return this;		// on fait rien pour la racine !
				
			n = (Node)value;
			
			ImageIcon check;
			// The cast assumes the renderer is only used by a CategoryLinkTree.
			if (n.idc == ((CategoryLinkTree)tree).main) {
				if (fontB == null)
					fontB = tree.getFont().deriveFont(Font.BOLD);
				setFont(fontB);
				check = iconSelX;
			}
			else {
				if (fontN == null)
					fontN = tree.getFont().deriveFont(Font.PLAIN);
				setFont(fontN);
				check = n.checked ? iconSel1 : iconSel0;
			}

			setForeground((n).color);

			Icon folder;
			// Nodes built from category elements have isFolder false and get folder icons;
			// document nodes get the document icons.
			if (!((Node)value).isFolder)
				folder = expanded ? iconCatOpened : iconCatClosed;
			else
				folder = expanded ? iconDocOpened : iconDocClosed;

			if (((Node)value).isPublication)
				folder = new CompositeIcon(folder).add(CompositeIcon.CENTER, iconStar);
				
			setIcon(new CompositeIcon(check, folder));
			return this;
		}

	}
	
	/**
	 * Wraps a category or document element and also serves as the comparator that orders its own
	 * children.
	 */
	private final class Node implements TreeNode, Comparator<Node> {
		final Node parent;
		/**
		 * The category id, or for a document node its folder attribute.
		 */
		final int idc;
		final int pos;
		final String name;
		final Vector<Node> categories = new Vector<Node>();
		final boolean isFolder;
		final boolean sortByName;
		final boolean isPublication;
		final Color color;
		/**
		 * True once nothing is left to fetch; getChildren and isLeaf depend on it.
		 */
		boolean foldersLoaded;
		boolean checked;
		/**
		 * Cached write right, null until hasRight first asks the server.
		 */
		Boolean right;
		
		Node() {
			super();
			this.parent = null;
			this.foldersLoaded = true;
			this.isFolder = false;
			this.sortByName = false;
			this.idc = -1;
			this.pos = 0;
			this.name = "<root>";
			this.isPublication = false;
			this.color = Color.black;
			this.right = Boolean.FALSE;
		}

		/**
		 * Needs a non-null parent, whose sort rule, publication flag and colour are inherited.
		 */
		Node(final Node parent, final Element d) {
			super();
			
			final int state;
			List l;
			Map props;
		
			this.parent = parent;
			state = StringHelper.parseInt(d.getAttributeValue("state"), 0);
			// SORT_BY_NAME wins over SORT_BY_POS; with neither flag the parent's rule applies.
			if ((state & StateConstants.SORT_BY_NAME) != 0)
				sortByName = true;
			else if ((state & StateConstants.SORT_BY_POS) != 0)
				sortByName = false;
			else
				sortByName = parent.sortByName;
				
			Color c;			
			if (d.getName().equals("category")) {
				this.isFolder = false;
				this.idc = Integer.parseInt(d.getAttributeValue("id"));
				this.name = d.getAttributeValue("name");
				// Only an explicit hasFolder of "0" means there are no documents to fetch later.
				this.foldersLoaded = "0".equals(d.getAttributeValue("hasFolder"));
				String color = StringHelper.getStringTrimOrNull(d.getAttributeValue("color"));
				c = color != null ? Color.decode(color) : null;
			}
			else if (d.getName().equals("document")) {
				this.isFolder = true;
				this.idc = Integer.parseInt(d.getAttributeValue("folder"));
				this.name = d.getAttributeValue("NAME");
				this.foldersLoaded = false;
				c = null;
			}
			else
				throw new IllegalArgumentException("invalid element " + d);
				
			// A missing or unparsable pos gives -1, which sorts before positioned nodes when
			// sorting by position.
			this.pos = StringHelper.parseInt(d.getAttributeValue("pos"), -1);
				
			// Once a node is a publication, every node below it is too.
			if (parent.isPublication)
				isPublication = true;
			else {
				props = StringHelper.decodeToMap(d.getAttributeValue("meta"), null);
				isPublication = props != null && props.containsKey("PUBLICATION");
			}
			
			if (c == null)
				c = parent.color;
			this.color = c;
			
			// Child categories are built recursively at once; only documents wait for getChildren.
			l = d.getChildren("category");
			for(Iterator<Element> it = l.iterator(); it.hasNext(); )
				categories.add(new Node(this, it.next()));
				
			Collections.sort(categories, this);
		}
		
		public String toString() {
			return name;
		}

		/**
		 * Position order subtracts positions, e.g. pos 2 against pos 5 gives -3, so 2 comes first.
		 */
		public int compare(Node n1, Node n2) {
			if (sortByName)
				return StringHelper.compareIgnoreAll(n1.toString(), n2.toString());
			else
				return n1.pos - n2.pos;
		}
		
		/**
		 * On the first call for a node with documents, lists them from the server, builds and
		 * sorts nodes for them, and appends them after the categories. Every TreeNode method here
		 * goes through it, so even getChildCount can trigger that request.
		 */
		private Vector<Node> getChildren() {
			InputStream in;
			List l;
			Vector<Node> publ;
			Element de;
			
			if (foldersLoaded)
				return categories;

			try {
				publ = new Vector<Node>();
				
				in = params.clientXML.listDocumentsAsStream(null, idc, true);
				try {
					l = new SAXBuilder().build(in).getRootElement().getChild("content").getChildren("document");
				}
				finally {
					in.close();
				}

				for(Iterator<Element> it = l.iterator(); it.hasNext(); ) {
					de = it.next();
					publ.add(new Node(this, de));
				}
				
				// Documents are sorted among themselves only, so they always follow the
				// categories.
				Collections.sort(publ, this);

				categories.addAll(publ);

				return categories;
			}
			catch(Exception ex) {
				// The error is shown once; the finally block marks the node loaded, so the request
				// is not retried.
				params.showErrorMessage(CategoryLinkTree.this, ex);
				return categories;
			}
			finally {
				foldersLoaded = true;
			}
		}
			
		public Enumeration<Node> children() {
			return getChildren().elements();
		}
		
		public boolean getAllowsChildren() {
			return !getChildren().isEmpty();
		}

		public TreeNode getChildAt(int n) {
			return (TreeNode)getChildren().get(n);
		}
		
		public int getChildCount() {
			return getChildren().size();
		}
		
		public int getIndex(TreeNode node) {
			return getChildren().indexOf(node);
		}
		
		public TreeNode getParent() {
			return parent;
		}
		
		public boolean isLeaf() {
			// Does not fetch, so a node whose documents are not loaded yet still shows as
			// expandable.
			return (foldersLoaded && categories.isEmpty());
		}
		
		/**
		 * Walks the categories vector, which also holds any document nodes already loaded.
		 */
		void save(SetInt ids) {
			// les checked (isCategory !) ici
			if (checked && idc != main)
				ids.add(idc);
			
			for(Node c : categories)
				c.save(ids);
		}

		/**
		 * Main is never editable here; other answers are asked once and then cached in right.
		 */
		boolean hasRight() throws Exception {
			if (main == idc)
				return false;
			
			if (right == null)
				right = params.clientXML.hasRightOnCategory(idc, RightConstants.WRITE);
			return right;
		}
	}
	
	/**
	 * Toggles the mark of the selected node on a double click, if the tree is enabled, the node is
	 * not main and the user has the write right.
	 */
	private final void mouseClicked() {
        try {
            if (!isEnabled())
                return;

            TreePath p = getSelectionPath();
            if (p == null)
                return;

            Node n = (Node)p.getLastPathComponent();

            if (n.idc == main)
                return;

            if (!n.hasRight())
                throw new Exception("#RIGHT");

            n.checked = !n.checked;

            if (checkedSub && JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Voulez-vous sélectionner/déselectionner les sous-éléments ?"), I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, ToolkitHelper.getIcon("images/atoms.gif")) == JOptionPane.YES_OPTION)
                checkChildren(n);
            repaint();
        }
        catch(Exception ex) {
            params.showErrorMessage(this, ex);
        }
	}

    /**
     * Inverts each descendant on its own rather than copying the parent's new state, so a mixed
     * subtree stays mixed. A descendant without the right is left as it is.
     */
    private void checkChildren(Node n) throws Exception {
        Vector<Node> children = n.getChildren();
        if(children == null || children.isEmpty())
            return;
        for(int i = 0; i < children.size(); i++) {
            Node child =  children.get(i);
            if (child.hasRight())
                child.checked =  !child.checked;
            // Recursion continues even below a node without the right.
            checkChildren(child);
            }
    }

		
	/**
	 * Sorted so the result can be compared with links0 directly.
	 */
	private int[] getLinks() {
		SetInt links = new SetInt();
		root.save(links);
		int[] a = links.toArray();
		Arrays.sort(a);
		return a;
	}

	/**
	 * Sends only the difference: links0 {4,9} against current {4,11} adds 11 and removes 9.
	 */
	public void executeAfterSave(SwingEditor edit) throws Exception {
		if ((model == null))
			return;
			
		final int[] links1 = getLinks();
		if (Arrays.equals(links0, links1))
			return;
		
		params.clientXML.multipleSend("Links", new RunnableClient() {
			public void runClient() throws Exception {
				for(int i : links1)
					if (Arrays.binarySearch(links0, i) < 0)
						params.clientXML.addLink(idd, i);
				for(int i : links0)
					if (Arrays.binarySearch(links1, i) < 0)
						params.clientXML.removeLink(idd, i);
			}
		});
		
		// Reached only if multipleSend did not throw, so a failed send keeps the old baseline.
		links0 = links1;
	}
	
	/**
	 * Nothing to save before the tree has loaded.
	 */
	public boolean shouldAskToSave() {
		if (model == null)
			return false;

		int[] a = getLinks();
		return !Arrays.equals(links0, a);
	}

}
