/*
 * Shows a category hierarchy, fetched as an XML document through params.clientMM for the language
 * in params.id_langue, as a single-selection Swing tree whose nodes below the root are Category
 * objects. load clears the root, rebuilds the nodes recursively from nested "category" elements,
 * selects the requested id or a fallback, then rebuilds the alias-to-path map; filter later
 * reshapes the same tree in place and repeats that last step. The Renderer and the tooltip read
 * each node's state bits, alias and inherited color, and getIcon turns a state value into a folder
 * icon with overlays, caching one icon per distinct value.
 */
package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.remote.StateConstants;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.MapIntObject;
import be.belvino.util.swing.CompositeIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Document;
import org.jdom.Element;

final class TreeCategories extends JTree
{
    private final ImageIcon ICON_LOCKED = ToolkitHelper.getIcon("images/mini/lock.png");
    private final ImageIcon ICON_ALIAS = ToolkitHelper.getIcon("images/mini/alias.png");
    private final ImageIcon ICON_KEYWORDS = ToolkitHelper.getIcon("images/mini/box.png");
    private final ImageIcon ICON_CLOSED = ToolkitHelper.getIcon("images/16x16/folder_closed.png");
    private final ImageIcon ICON_OPENED = ToolkitHelper.getIcon("images/16x16/folder_picture.png");
    private final Params params;
    final DefaultMutableTreeNode root;
    private final DefaultTreeModel model;
    /**
     * Cache from a rendered state value to its finished icon, so each combination of expanded,
     * keywords, alias and locked bits is built only once and then reused for every row with that
     * value.
     */
    private final MapIntObject<Icon> icons = new MapIntObject<>();

    /**
     * Maps each alias to the path of the category that carries it; only reloadAliases fills it, so
     * it is stale after any tree change until that runs again.
     */
    HashMap<String,TreePath> aliases = new HashMap<>();

    /**
     * Builds the empty model and the view settings, then calls load, so construction fails with
     * the same exceptions as load, including when nothing can be selected.
     */
    TreeCategories(final Params params, String selected, final boolean showRoot) throws Exception
    {
        super();
        this.params = params;

        root = new DefaultMutableTreeNode("<"+I18n.AToms.tr("racine")+">",true);
        // The model asks each node whether it allows children, so a Category, which always allows
        // them, is drawn as a folder even when it has no children.
        model = new DefaultTreeModel(root,true);
        setModel(model);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new Renderer());
        setRootVisible(showRoot);
        setShowsRootHandles(true);
        setAutoscrolls(true);
        setEditable(false);
        setExpandsSelectedPaths(true);
        setToolTipText(I18n.AToms.tr("Catégories"));
        load(selected);
    }

    /**
     * Builds the icon from the bits of value: the closed or opened folder depending on EXPANDED, a
     * keywords overlay at top right when KEYWORDS is set, and at bottom left either the alias
     * overlay or, only when ALIAS is clear, the lock overlay. With none of those three bits set
     * the plain folder icon is returned.
     */
    private Icon getIcon(int value)
    {
        Icon icon = icons.get(value);
        if(icon==null)
        {
            icon = ((value & StateConstants.EXPANDED) == 0)?ICON_CLOSED:ICON_OPENED;
            CompositeIcon compositeIcon = new CompositeIcon(icon);
            if((value & StateConstants.KEYWORDS) != 0)
                icon = compositeIcon.add(CompositeIcon.TOP_RIGHT,ICON_KEYWORDS);
            if((value&StateConstants.ALIAS) != 0)
                icon = compositeIcon.add(CompositeIcon.BOTTOM_LEFT,ICON_ALIAS);
            else if((value & StateConstants.LOCKED) !=0)
                icon = compositeIcon.add(CompositeIcon.BOTTOM_LEFT,ICON_LOCKED);
            // The cache key is the full state value, including bits that do not change the
            // picture, so values that differ only in such bits are stored as separate entries
            // holding equal-looking icons.
            icons.put(value,icon);
        }
        return icon;
    }

    /**
     * Tree node for one category: idc, idp and idt come from the element's "id", "idp" and "idt"
     * attributes, text is the trimmed element text shown in the row, and state holds the bits read
     * by the renderer and isLocked.
     */
    final class Category extends DefaultMutableTreeNode
    {
        final String idc;
        final String idp;
        final String idt;
        String text;
        String alias;
        Color color;
        int state;
        Category(final String idc,final String idp,final String idt,final String text, int state)
        {
            super(null,true);
            this.idc=idc;
            this.idp=idp;
            this.idt=idt;
            this.text=text;
            this.state=state;
        }

        /**
         * Reads one "category" element. The "state" attribute must be a decimal integer; if it is
         * missing or not a number, Integer.parseInt throws and the whole load stops.
         */
        Category(final Element element)
        {
            this(element.getAttributeValue("id"),
                 element.getAttributeValue("idp"),
                 element.getAttributeValue("idt"),
                 element.getTextTrim(),
                 Integer.parseInt(element.getAttributeValue("state"))
                );

            alias=element.getAttributeValue("alias");
            String cs=element.getAttributeValue("color");
            // An absent color or the literal text "null" leaves color unset so getColor falls back
            // to an ancestor; Color.decode accepts forms such as "#FF0000" or "0xFF0000", and a
            // value it rejects is also left unset without error.
            if(cs!=null && !cs.equals("null"))
                try
                {
                    color=Color.decode(cs.trim());
                }
                catch(Exception ignore)
                {
                }
        }

        /**
         * Depth-first search of this subtree: this node is tested first, then children from last
         * to first, each recursing, and the first match found is returned; null means the id is
         * nowhere below.
         */
        Category find(final String id)
        {
            if(idc.equals(id))
                return this;
            for(int i=getChildCount()-1;i>=0;i--)
            {
                final Category r=((Category)getChildAt(i)).find(id);
                if(r!=null)
                    return r;
            }
            return null;
        }

        @Override
        public String toString()
        {
            return text;
        }

        /**
         * Appends the ids of this subtree in pre-order: this node, then each child's subtree from
         * first to last.
         */
        void addTo(ArrayList<String> list)
        {
            list.add(idc);
            int count=getChildCount();
            for(int i=0;i<count;i++)
                ((Category)getChildAt(i)).addTo(list);
        }

        /**
         * True when this node's state has any bit of the mask 0x20000002 set, or when any
         * descendant at any depth does, so one marked leaf makes all its ancestors report locked.
         */
        public boolean isLocked()
        {
            if((state&0x20000002) != 0)
                return true;
            int count=getChildCount();
            for(int i=0;i<count;i++)
                if(((Category)getChildAt(i)).isLocked())
                    return true;
            return false;
        }

        /**
         * Walks up from this node and returns the first color set on it or an ancestor; the walk
         * stops with null at the first node that is not a Category, which is the root.
         */
        public Color getColor()
        {
            TreeNode node=this;
            while(node!=null)
            {
                if(!(node instanceof Category))
                    return null;
                if(((Category)node).color!=null)
                    return ((Category)node).color;
                node=node.getParent();
            }
            return null;
        }
    }

    /**
     * The superclass call resets text, colors and icon for each row, so the foreground set here
     * for one colored category does not carry over to the next row drawn.
     */
    private final class Renderer extends DefaultTreeCellRenderer
    {
        @Override
        public Component getTreeCellRendererComponent(final JTree tree,Object value,boolean sel,boolean expanded,boolean leaf,int row,boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);
            boolean showAlias=false;
            int state;
            // The root has no Category fields, so it is always drawn with the lock overlay; other
            // nodes add the ALIAS bit when an alias is set, even if their stored state lacks it.
            if(value==TreeCategories.this.root)
                state=StateConstants.LOCKED;
            else
            {
                Category category=(Category)value;
                state=category.state;
                if(category.alias!=null)
                    state|=StateConstants.ALIAS;
                Color color=category.getColor();
                if(color!=null)
                    setForeground(color);
            }
            if(expanded)
                state|=StateConstants.EXPANDED;
            setIcon(TreeCategories.this.getIcon(state));
            return this;
        }
    }

    /**
     * A category row shows "alias : text", or just text when it has no alias; the root row and
     * empty space fall back to the fixed tooltip set in the constructor.
     */
    @Override
    public String getToolTipText(MouseEvent event)
    {
        TreePath path=getPathForLocation(event.getX(),event.getY());
        if(path!=null)
        {
            DefaultMutableTreeNode node=(DefaultMutableTreeNode)path.getLastPathComponent();
            if(node instanceof Category)
            {
                Category category=(Category)node;
                if(category.alias==null)
                    return category.text;
                return category.alias+" : "+category.text;
            }
        }
        return getToolTipText();
    }

    /**
     * Clears the tree and rebuilds it from the server document, then picks what to select: the
     * category whose id equals selected, otherwise the root when it is visible, otherwise the
     * first top-level category; with none of these it throws Exception("#RIGHT").
     */
    void load(final String selected) throws Exception
    {
        DefaultMutableTreeNode selectedNode=null;
        root.removeAllChildren();
        try
        {
            Document document=params.clientMM.getCategories(params.id_langue);
            selectedNode=load(root,document.getRootElement(),selected,null);
        }
        finally
        {
            // Reloading in finally makes the view match the model even when fetching or parsing
            // fails, in which case the tree stays empty, or partly built, and the exception
            // propagates before any selection or alias rebuild.
            model.reload();
        }
        if(selectedNode==null)
        {
            if(isRootVisible())
                selectedNode=root;
            else if(root.getChildCount()>0)
                selectedNode=(DefaultMutableTreeNode)root.getChildAt(0);
            else
                throw new Exception("#RIGHT");
        }
        TreePath path=new TreePath(model.getPathToRoot(selectedNode));
        expandPath(path);
        scrollPathToVisible(path);
        setSelectionPath(path);
        reloadAliases();
    }

    /**
     * Adds every "category" child of element under parent and recurses into each, threading
     * selectedNode through the calls so the first category in document order whose id equals
     * selected wins and later duplicates are ignored.
     */
    private DefaultMutableTreeNode load(final DefaultMutableTreeNode parent,final Element element,final String selected,DefaultMutableTreeNode selectedNode)
    {
        for(Element child:(List<Element>)element.getChildren("category"))
        {
            Category category=new Category(child);
            parent.setAllowsChildren(true);
            parent.add(category);
            if(selectedNode==null && selected!=null && category.idc.equals(selected))
                selectedNode=category;
            selectedNode=load(category,child,selected,selectedNode);
        }
        return selectedNode;
    }

    /**
     * Rebuilds the alias map from scratch by a pre-order walk from the root; when two categories
     * share an alias, the one later in that walk replaces the earlier.
     */
    void reloadAliases()
    {
        aliases.clear();
        reloadAliases(root,new TreePath(root));
    }
    private void reloadAliases(TreeNode node,TreePath path)
    {
        if(node instanceof Category)
        {
            Category category=(Category)node;
            if(category.alias!=null)
                aliases.put(category.alias,path);
        }

        int count=node.getChildCount();
        for(int i=0;i<count;i++)
        {
            TreeNode child=node.getChildAt(i);
            reloadAliases(child,path.pathByAddingChild(child));
        }
    }

    /**
     * Returns null both when nothing is selected and when the selected node is the visible root.
     */
    Category getSelectedCategory()
    {
        TreePath path=getSelectionPath();
        if(path==null)
            return null;
        DefaultMutableTreeNode node=(DefaultMutableTreeNode)path.getLastPathComponent();
        if(!(node instanceof Category))
            return null;
        return (Category)node;
    }

    String getSelectedID()
    {
        Category category=getSelectedCategory();
        if(category==null)
            return null;
        return category.idc;
    }

    /**
     * Searches each top-level category from last to first; the cast relies on every direct child
     * of root being a Category.
     */
    Category find(final String id)
    {
        for(int i=root.getChildCount()-1;i>=0;i--)
        {
            final Category r=((Category)root.getChildAt(i)).find(id);
            if(r!=null)
                return r;
        }
        return null;
    }

    /**
     * Keeps only the categories whose ids are in nodes, lifting each one that is not already
     * top-level, with its subtree, to the root, then dropping every top-level category not in the
     * set. For A containing B containing C and nodes = {B}, B moves to the root still holding C
     * and A is removed; if C were also in the set it would leave B and end up top-level too.
     */
    void filter(Set<String> nodes)
    {
        String selected=getSelectedID();
        System.out.println("filter "+nodes);
        // Déplace les noeuds trouvés dans la root
        for(String nodeID:nodes)
        {
            Category category=find(nodeID);
            System.out.println("find "+nodeID+":"+category);
            if(category!=null && category.getParent()!=root)
            {
                category.removeFromParent();
                root.add(category);
            }
        }
        // supprime les categorie restantes dans la root
        for(int i=root.getChildCount()-1;i>=0;i--)
        {
            Category category=(Category)root.getChildAt(i);
            if(!nodes.contains(category.idc))
                category.removeFromParent();
        }
        model.reload();

        // The previous selection is restored only if its category is still in the tree after
        // filtering; otherwise the tree is left as reload left it.
        if(selected!=null)
        {
            Category category=find(selected);
            if(category!=null)
            {
                TreePath path=new TreePath(model.getPathToRoot(category));
                expandPath(path);
                scrollPathToVisible(path);
                setSelectionPath(path);
            }
        }
        reloadAliases();
    }
}
