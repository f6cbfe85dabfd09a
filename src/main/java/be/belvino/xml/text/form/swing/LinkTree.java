/*
 * Shows a category tree with a tri-state checkbox on each row so the user can pick documents. set
 * builds the root from the category named by rootCategory, and each node lists its documents from
 * params.clientXML on first access. Clicks on a checkbox check or uncheck one document or every
 * document below a category. updateSelection then folds the leaf states up into their categories.
 * getContent writes the checked documents into an XML element as rows; setContent reads such rows
 * back, finds each document's category path, checks the document and expands that path.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;
import be.belvino.remote.RunnableClient;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.MapIntObject;
import be.belvino.util.swing.CompositeIcon;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;

public class LinkTree extends JTree implements MouseListener
{
    /**
     * Bit flags in Node.state: a leaf holds exactly one, and a category holds the OR of its
     * children, so 3 means mixed and shows the partial checkbox.
     */
    private final static byte SOME_ON = 1, SOME_OFF = 2;

    private String rowName, linkName, rootCategory, htmldisplay, tablehead;
    /**
     * When non-null, only documents and shortcuts with these TYPE values are listed, and those
     * types are always leaves. Nodes already built keep their old filtering, so set this before
     * set.
     */
    private Set<String> documentTypes;
    /**
     * When false, nested categories are not built from the category document or added from
     * document listings.
     */
    private boolean subCategories = true;
    private Params params;
    private Node root;
    private DefaultTreeModel model;

    public LinkTree()
    {
        super();
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new Renderer());
        setRowHeight(20);
    }

    public void set(final Params params)
    {
        // params cannot be null: every later server call and error report goes through it.
        if (params == null)
        {
            throw new NullPointerException();
        }
        try
        {
            this.params = params;
            int idc = params.clientXML.getCategoryForAlias(getRootCategory());
            // An alias that does not resolve to a positive category leaves the previous tree and
            // model in place.
            if (idc > 0)
            {
                Document doc = params.clientXML.getCategories(idc);
                root = new Node(null, doc.getRootElement());
                model = new DefaultTreeModel(root);
                setModel(model);
                // A rebuild must not register the listener again, or each click toggles twice.
                removeMouseListener(this);
                addMouseListener(this);
            }
        }
        catch (final Exception ex)
        {
            params.showErrorMessage(this, ex);
        }

    }

    /**
     * Replaces all children of the given element with one rowName element per checked document.
     * Each row wraps a linkName element whose id, atoms_idd and namespaced idd all carry the
     * document number, with idc set to the parent category. Rows come in ascending document
     * number, e.g. checked documents 42 and 7 give rows for 7 then 42. The element is cleared even
     * when rowName or linkName is missing, so it then ends up empty.
     */
    void getContent(final Element root)
    {
        if (this.root == null)
        {
            return;
        }
        root.getChildren().clear();
        if (rowName == null || linkName == null)
        {
            return;
        }
        List<Link> links = new ArrayList<Link>();
        // Only checked branches whose children were already loaded are visited, so collecting does
        // not call the server.
        this.root.getLinks(links);
        Collections.sort(links);
        for (Link node : links)
        {
            root.addContent(new Element(rowName).addContent(new Element(
                    linkName).setAttribute("id", node.iddstr).setAttribute(
                    "atoms_idd", node.iddstr).setAttribute("idd", node.iddstr,
                    ATomsNamespaceHelper.NAMESPACE).setAttribute("idc",
                    String.valueOf(node.idc)).setAttribute("name", node.name)
                    .setAttribute("type", node.type)));
        }
    }

    /**
     * Checks every document named by a row of the element and expands the categories that hold
     * them. Existing checks are kept: rows only add checks, never remove them. Rows without a
     * linkName child or with an id of 0 or less are skipped. So is any document whose path cannot
     * be traced from the root category.
     */
    @SuppressWarnings("unchecked")
    void setContent(final Element root)
    {
        if (rowName == null || linkName == null || this.root == null)
        {
            return;
        }
        final Set<TreePath> pathes = new LinkedHashSet<TreePath>();
        try
        {
            params.clientXML.multipleSend(new RunnableClient()
            {
                @Override
                public void runClient() throws Exception
                {

                    // The path lookups on clientXML take the category as a string.
                    final String rootidc = String.valueOf(LinkTree.this.root.idc);

                    // Caches root-to-category paths by category number, so many rows in one
                    // category need one findPathForCategory call.
                    MapIntObject<int[]> mapIntPath = new MapIntObject<int[]>();

                    for (Element e : ((List<Element>) root.getChildren(rowName)))
                    {
                        Element child = e.getChild(linkName);
                        if (child == null)
                        {
                            continue;
                        }
                        final int idd = StringHelper.parseInt(child
                                .getAttributeValue("id"), -1);
                        if (idd <= 0)
                        {
                            continue;
                        }

                        int[] intPath = null;
                        {
                            String idcAtt = child.getAttributeValue("idc");
                            if (idcAtt != null)
                            {
                                // A non-numeric idc throws here; the catch below then stops the
                                // remaining rows, but the finally block still refreshes and
                                // expands what was found.
                                int idc = Integer.parseInt(idcAtt);
                                intPath = LinkTree.this.params.clientXML
                                        .findPathForDocument(idcAtt, idd);
                                // When the document path is just its own category, the full path
                                // from the root is built instead as the category path plus that
                                // category. For example v = [1, 5] and idc 9 give [1, 5, 9].
                                if (intPath != null && intPath.length == 1
                                        && intPath[0] == idc)
                                {
                                    intPath = mapIntPath.get(idc);
                                    if (intPath == null)
                                    {
                                        int[] v = LinkTree.this.params.clientXML
                                                .findPathForCategory(rootidc,
                                                        idc);
                                        if (v != null && v.length > 0
                                                && v[0] == LinkTree.this.root.idc)
                                        {
                                            intPath = new int[v.length + 1];
                                            System.arraycopy(v, 0, intPath, 0,
                                                    v.length);
                                            intPath[v.length] = idc;
                                            mapIntPath.put(idc, intPath);
                                        }
                                    }
                                }
                            }
                        }

                        // Rows without an idc attribute, or where that lookup gave nothing usable,
                        // fall back to a search from the root category.
                        if (intPath == null)
                        {
                            intPath = LinkTree.this.params.clientXML
                                    .findPathForDocument(rootidc, idd);
                        }

                        // A usable path must begin at the tree's root category, since the walk
                        // below starts there.
                        if (intPath == null || intPath.length <= 0
                                || intPath[0] != LinkTree.this.root.idc)
                        {
                            continue;
                        }

                        Node node = LinkTree.this.root;
                        TreePath path = new TreePath(node);

                        // Walks the path one category per level, e.g. [1, 12, 34] goes from the
                        // root to its child 12, then to that node's child 34. children() fetches
                        // each node's documents from the server on first use. A missing level sets
                        // node to null and the row is dropped.
                        for (int i = 1; i < intPath.length && node != null; i++)
                        {
                            Node child2 = null;

                            // search for category in children
                            for (Enumeration<Node> en = node.children(); en
                                    .hasMoreElements()
                                    && child2 == null;)
                            {
                                Node child3 = en.nextElement();
                                if (child3.idc == intPath[i])
                                {
                                    child2 = child3;
                                }
                            }
                            node = child2;
                            if (node != null)
                            {
                                path = path.pathByAddingChild(node);
                            }
                        }

                        if (node != null)
                        {
                            pathes.add(path);
                            // we're now in the right category. Lets find the
                            // doc and check it!
                            Node doc = null;
                            for (Enumeration<Node> en = node.children(); en
                                    .hasMoreElements()
                                    && doc == null;)
                            {
                                Node child3 = en.nextElement();
                                if (child3.idd == idd)
                                {
                                    doc = child3;
                                }
                            }
                            if (doc != null)
                            {
                                doc.setSelection(true);
                            }
                        }
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Category states are recomputed and the structure refreshed even after an error, so
            // checks already made show correctly.
            LinkTree.this.root.updateSelection();
            model.nodeStructureChanged(LinkTree.this.root);
            // Paths are expanded only after the structure change, which would otherwise collapse
            // them.
            for (TreePath path : pathes)
            {
                expandPath(path);
            }
        }
    }

    public void mouseClicked(final MouseEvent evt)
    {
        try
        {
            if (!isEnabled())
            {
                return;
            }
            int x = evt.getX();
            int y = evt.getY();

            TreePath path = getPathForLocation(x, y);
            if (path == null)
            {
                return;
            }

            Rectangle bounds = getPathBounds(path);
            if (bounds == null || !bounds.contains(x, y))
            {
                return;
            }
            int rx = x - bounds.x;
            int ry = y - bounds.y;
            // Only clicks inside the first 12 by 12 pixels of the row, where the checkbox part of
            // the composite icon is drawn, toggle selection.
            if (rx < 0 || rx > 12 || ry < 0 || ry > 12)
            {
                return;
            }
            final Node node = (Node) path.getLastPathComponent();

            try
            {
                params.clientXML.multipleSend(new RunnableClient()
                {
                    public void runClient() throws Exception
                    {
                        // A document flips its own state. A category with any unchecked document
                        // below it, mixed included, gets everything checked; a fully checked or
                        // empty one gets everything unchecked.
                        if (node.idc < 0)
                        {
                            node.setSelection(!node.someSelected());
                        }
                        else if (node.someNotSelected())
                        {
                            node.setSelection(true);
                        }
                        else
                        {
                            node.setSelection(false);
                        }
                    }
                });
            }
            finally
            {
                // Recomputed even when the server call fails, so category checkboxes match the
                // leaves that did change.
                root.updateSelection();
            }
        }
        catch (final Exception ex)
        {
            params.showErrorMessage(this, ex);
        }
    }

    public void mouseEntered(MouseEvent e)
    {

    }

    public void mouseExited(MouseEvent e)
    {

    }

    public void mousePressed(MouseEvent e)
    {

    }

    public void mouseReleased(MouseEvent e)
    {

    }

    public String getRowName()
    {
        return rowName;
    }

    public void setRowName(String rowName)
    {
        this.rowName = rowName;
    }

    public String getLinkName()
    {
        return linkName;
    }

    public void setLinkName(String linkName)
    {
        this.linkName = linkName;
    }

    public String getRootCategory()
    {
        return rootCategory;
    }

    public void setRootCategory(String rootCategory)
    {
        this.rootCategory = rootCategory;
    }

    /**
     * Joins the types with ';' in the order they were given, or returns null when none are set.
     */
    public String getDocumentTypes()
    {
        if (documentTypes == null || documentTypes.isEmpty())
        {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for (String t : documentTypes)
        {
            if (buf.length() > 0)
            {
                buf.append(';');
            }
            buf.append(t);
        }
        return buf.toString();
    }

    /**
     * Splits on ';', trims each part and drops blanks, e.g. " a; ;b " keeps a and b. Input with no
     * usable type leaves null, which turns filtering off.
     */
    public void setDocumentTypes(String types)
    {
        if (types == null || types.trim().length() == 0)
        {
            documentTypes = null;
            return;
        }
        documentTypes = new LinkedHashSet<String>();
        Tokenizer tokenizer = new Tokenizer(types, ';');
        while (tokenizer.hasNext())
        {
            documentTypes.add(tokenizer.next().trim());
        }
        documentTypes.remove("");
        if (documentTypes.isEmpty())
        {
            documentTypes = null;
        }
    }

    public String getHtmlDisplay()
    {
        return htmldisplay;
    }

    public void setHtmlDisplay(String htmlDisplay)
    {
        this.htmldisplay = htmlDisplay;
    }

    public String getTableHead()
    {
        return tablehead;
    }

    public void setTableHead(String tablehead)
    {
        this.tablehead = tablehead;
    }

    public boolean isSubCategories()
    {
        return subCategories;
    }

    public void setSubCategories(boolean subCategories)
    {
        this.subCategories = subCategories;
    }

    /**
     * Draws each row as a checkbox icon followed by a folder or document icon, both combined in
     * one CompositeIcon.
     */
    static final class Renderer extends DefaultTreeCellRenderer
    {
        private final ImageIcon iconCatClosed = ToolkitHelper
                .getIcon("images/folder_closed.gif");
        private final ImageIcon iconCatOpened = ToolkitHelper
                .getIcon("images/folder_opened.gif");
        private final ImageIcon iconDocClosed = ToolkitHelper
                .getIcon("images/doc_closed.gif");
        private final ImageIcon iconDocOpened = ToolkitHelper
                .getIcon("images/doc_opened.gif");
        private final ImageIcon iconDoc = ToolkitHelper
                .getIcon("images/document.gif");
        private final ImageIcon iconSel0 = ToolkitHelper
                .getIcon("images/sel0.gif");
        /**
         * Used for the mixed state, while iconSel2 is used for fully checked.
         */
        private final ImageIcon iconSel1 = ToolkitHelper
                .getIcon("images/selx.gif");
        private final ImageIcon iconSel2 = ToolkitHelper
                .getIcon("images/sel1.gif");

        public Renderer()
        {

        }

        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
                    row, hasFocus);

            ImageIcon checkbox, node;
            // Values that are not nodes get an unchecked box and a folder icon.
            if (!(value instanceof Node))
            {
                checkbox = iconSel0;
                node = expanded ? iconCatOpened : iconCatClosed;
            }
            else
            {
                Node n = (Node) value;
                if (!n.someSelected())
                {
                    checkbox = iconSel0;
                }
                else if (!n.someNotSelected())
                {
                    checkbox = iconSel2;
                }
                else
                {
                    checkbox = iconSel1;
                }

                if (n.idc < 0)
                {
                    node = iconDoc;
                }
                else if (n.idd > 0)
                {
                    node = expanded ? iconDocOpened : iconDocClosed;
                }
                else
                {
                    node = expanded ? iconCatOpened : iconCatClosed;
                }
            }
            setIcon(new CompositeIcon(checkbox, node));
            return this;
        }
    }

    /**
     * One tree entry: a category (idd -1), a leaf document (idc -1), or a listed document whose
     * folder attribute makes it a container with its own children. Children are loaded lazily, and
     * checkbox state is kept as SOME_ON/SOME_OFF bits.
     */
    private final class Node implements TreeNode, Comparable<Node>
    {
        private final Node parent;
        private final int idc;
        private final int idd;
        private final int pos;
        private final String name;
        private final String type;

        /**
         * Subcategories built from the category document; documents holds the full loaded child
         * list and stays null until children are first asked for.
         */
        private final Vector<Node> categories;
        private Vector<Node> documents;

        /**
         * Starts unchecked.
         */
        byte state = SOME_OFF;

        Node(Node parent, Element e)
        {
            super();
            this.parent = parent;
            if (e.getName().equals("category"))
            {
                idd = -1;
                type = null;
                idc = Integer.parseInt(e.getAttributeValue("id"));
                name = e.getAttributeValue("name");
                pos = StringHelper.parseInt(e.getAttributeValue("pos"), -1);
                // With subCategories on, the whole nested category tree is built at once, sorted
                // at each level.
                if (subCategories)
                {
                    List<Element> l = e.getChildren("category");
                    categories = new Vector<Node>(l.size());
                    for (Iterator<Element> i = l.iterator(); i.hasNext();)
                    {
                        categories.add(new Node(this, i.next()));
                    }
                    Collections.sort(categories);
                }
                else
                {
                    categories = new Vector<Node>();
                }
            }
            else
            {
                type = e.getAttributeValue("TYPE");
                idd = Integer.parseInt(e.getAttributeValue("ID"));
                // A type listed in documentTypes is forced to be a leaf even if it has a folder.
                if (documentTypes != null && documentTypes.contains(type))
                {
                    this.idc = -1; // force document
                }
                else
                {
                    idc = StringHelper.parseInt(e.getAttributeValue("folder"),
                            -1);
                }
                pos = StringHelper.parseInt(e.getAttributeValue("NUM"), -1);
                name = e.getAttributeValue("NAME");
                // A positive folder makes this document a container, with an empty category list
                // to which its listing adds entries.
                if (this.idc > 0)
                {
                    categories = new Vector<Node>();
                }
                else
                {
                    categories = null;
                }
            }
        }

        boolean someSelected()
        {
            return (state & SOME_ON) != 0;
        }

        boolean someNotSelected()
        {
            return (state & SOME_OFF) != 0;
        }

        /**
         * Adds a Link for each checked leaf below this node, skipping branches with nothing
         * checked.
         */
        void getLinks(Collection<Link> links)
        {
            if (!someSelected())
            {
                return;
            }
            if (idc < 0)
            {
                links.add(new Link(idd, parent.idc, name, type));
            }
            else
            {
                if (documents != null)
                {
                    for (Enumeration<Node> i = children(); i.hasMoreElements();)
                    {
                        i.nextElement().getLinks(links);
                    }
                }
            }
        }

        void setSelection(boolean sel)
        {
            // A leaf stores the flag directly and repaints only on change. A category passes the
            // value to each child, which loads its children from the server if they were never
            // opened.
            if (idc < 0)
            {
                if (someSelected() != sel)
                {
                    state = (sel ? SOME_ON : SOME_OFF);
                    model.nodeChanged(this);
                }

            }
            else
            {
                for (Enumeration<Node> i = children(); i.hasMoreElements();)
                {
                    i.nextElement().setSelection(sel);
                }
            }
        }

        /**
         * Recomputes states bottom-up; nodes never opened (documents null) and leaves keep their
         * own state. For example children in states 1 and 2 give 3, mixed. An opened container
         * with no children gets 0, which draws as unchecked.
         */
        void updateSelection()
        {
            if (documents == null)
            {
                return;
            }
            byte b = 0;
            for (Enumeration<Node> i = children(); i.hasMoreElements();)
            {
                Node n = i.nextElement();
                n.updateSelection();
                b |= n.state;
            }
            if (state != b)
            {
                state = b;
                model.nodeChanged(this);
            }
        }

        @Override
        public String toString()
        {
            if (type != null)
            {
                return type + ": " + name;
            }
            return name;
        }

        private Vector<Node> getChildren()
        {
            // Loads once per non-leaf node. An error is reported and the partial list is kept,
            // since documents is then non-null and the load is not retried.
            if (documents == null && idc >= 0)
            {
                documents = new Vector<Node>(categories.size() + 16);
                documents.addAll(categories);
                try
                {
                    // A category number of 0 is sent to listDocuments as -1.
                    @SuppressWarnings("unchecked")
                    List<Element> l = params.clientXML
                            .listDocuments(idc == 0 ? -1 : idc)
                            .getRootElement().getChild("content").getChildren();
                    for (Element e : l)
                    {
                        if (e.getName().equals("document")
                                || e.getName().equals("shortcut"))
                        {
                            // With a type filter set, documents and shortcuts of other types are
                            // left out.
                            if (documentTypes != null
                                    && !documentTypes.contains(e
                                            .getAttributeValue("TYPE")))
                            {
                                continue;
                            }
                            documents.add(new Node(this, e));
                        }
                        else if (idd > 0 && subCategories
                                && e.getName().equals("category"))
                        {
                            documents.add(new Node(this, e));
                        }
                    }
                }
                catch (Exception ex)
                {
                    params.showErrorMessage(LinkTree.this, ex);
                }
                finally
                {
                    // Sorted and repainted even after a failed load, so partial results still
                    // display in order.
                    Collections.sort(documents);
                    model.nodeChanged(this);
                }
                documents.trimToSize();
            }
            return documents;
        }

        @Override
        public Enumeration<Node> children()
        {
            return getChildren().elements();
        }

        public boolean getAllowsChildren()
        {
            return !isLeaf();
        }

        public TreeNode getChildAt(int i)
        {
            return getChildren().get(i);
        }

        public int getChildCount()
        {
            return getChildren().size();
        }

        public int getIndex(TreeNode node)
        {
            return getChildren().indexOf(node);
        }

        public TreeNode getParent()
        {
            return parent;
        }

        public boolean isLeaf()
        {
            return idc < 0;
        }

        /**
         * Categories come before documents. Within each group the order is by pos ascending, then
         * by name through StringHelper.compareIgnoreAll. A missing pos counts as -1, so pos -1
         * against 3 gives -4 and the unnumbered node comes first.
         */
        public int compareTo(Node o)
        {
            if (idd < 0)
            {
                if (o.idd >= 0)
                {
                    return -1;
                }
                else if (pos != o.pos)
                {
                    return pos - o.pos;
                }
                return StringHelper.compareIgnoreAll(name, o.name);
            }
            else if (o.idd < 0)
            {
                return 1;
            }
            else if (pos != o.pos)
            {
                return pos - o.pos;
            }
            return StringHelper.compareIgnoreAll(name, o.name);
        }
    }

    /**
     * A checked document as written by getContent; idc is the category holding it.
     */
    private static class Link implements Comparable<Link>
    {
        private final int idd, idc;
        private final String name, type, iddstr;

        private Link(int idd, int idc, String name, String type)
        {
            super();
            this.idd = idd;
            this.iddstr = String.valueOf(idd);
            this.idc = idc;
            this.name = name;
            this.type = type;
        }

        public int compareTo(Link o)
        {
            // Orders by document number, ascending.
            return idd - o.idd;
        }

    }

}
