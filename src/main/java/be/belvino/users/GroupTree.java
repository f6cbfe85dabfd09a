/*
 * Tree of user groups with a check mark for each group, used to edit the groups one user belongs
 * to. set supplies the client and the user number. When the tree is first shown, load fetches the
 * group hierarchy and the user's current groups, builds Node objects with their checked state, and
 * expands the tree to show each checked group. A double click toggles the selected node and
 * notifies change listeners. save compares the checked ids with the set loaded earlier and sends
 * only the additions and removals. As an after-save hook, the tree saves itself once the
 * surrounding editor has saved, and it reports pending changes through shouldAskToSave.
 */
package be.belvino.users;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.remote.RunnableClient;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.text.SwingEditor;

import java.util.List;

import javax.swing.JTree;

import org.jdom.Element;

public final class GroupTree extends JTree implements be.belvino.xml.text.form.swing.ShouldExecuteAfterSave, javax.swing.event.AncestorListener
{
  private Params params;
  /**
   * Raw number passed to set; only its low 24 bits identify the user, and load tests the bits
   * above them.
   */
  private int idd = -1;
  /**
   * User id as a string, or null when idd <= 0, in which case no membership is loaded or saved.
   */
  private String idu = null;
  private Node root;
  /**
   * Null until load has built the tree; once it is set, load returns at once, so a successful load
   * runs only once.
   */
  private javax.swing.tree.DefaultTreeModel model;
  /**
   * Group ids the user belonged to at load or at the last save; this is the baseline for save and
   * shouldAskToSave.
   */
  private java.util.Set<String> savedSet;
  private java.util.ArrayList<javax.swing.event.ChangeListener> listeners;

  public GroupTree()
  {
    setRootVisible(false);
    setShowsRootHandles(true);
    setCellRenderer(new Renderer());
    setExpandsSelectedPaths(true);
    setRowHeight(20);
    // Three clicks toggle expansion, which leaves the double click free for checking a group.
    setToggleClickCount(3);
    getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);

    addAncestorListener(this);

    getSelectionModel().addTreeSelectionListener(new javax.swing.event.TreeSelectionListener()
    {
      public void valueChanged(javax.swing.event.TreeSelectionEvent event)
      {
        // Selecting a node also expands it to show its subgroups.
        if( event.getNewLeadSelectionPath() != null )
          expandPath(event.getNewLeadSelectionPath());
      }
    });
    setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
  }

  public void ancestorRemoved(javax.swing.event.AncestorEvent event)
  {
  }

  public void ancestorMoved(javax.swing.event.AncestorEvent event)
  {
  }

  /**
   * Loading waits until the tree is added to a shown hierarchy; errors are reported through
   * params.
   */
  public void ancestorAdded(javax.swing.event.AncestorEvent event)
  {
    try
    {
      load();
    }
    catch( Exception e )
    {
      params.showErrorMessage(this, e);
    }
  }

  /**
   * Must be called before the tree is shown. For example, idd 0x1000005 gives idu '5'. The JTree
   * gets a model over the current root, which is null before the first load.
   */
  public void set(Params params, int idd)
  {
    this.params = params;
    this.idd = idd;
    if( idd <= 0 )
      idu = null;
    else
      idu = String.valueOf(idd & 0xffffff);
    setModel(new javax.swing.tree.DefaultTreeModel(root));
  }

  public void load() throws Exception
  {
    if( model != null || params == null )
      return;

    // Inside a SwingEditor, loading is skipped when idd has no bits above the low 24 (e.g. 5), but
    // it goes ahead for 0x1000005.
    if( Utils.getFirstOfClass(this, SwingEditor.class) != null && (idd & ~0xffffff) == 0 )
      return;

    params.clientUSER.multipleSend(new RunnableClient()
    {
      public void runClient() throws Exception
      {
        root = new Node();
        // savedSet must exist before any node is built, because each Node constructor reads it to
        // set its checked state.
        savedSet = new java.util.HashSet<String>();
        if( idu != null )
        {
          List<String> tmp = params.clientUSER.getContainingCategories("USER", idu);
          if( tmp != null )
            savedSet.addAll(tmp);
        }

        Element rootElement = params.clientUSER.getGroups().getRootElement();
        // Collects the path of every checked node while the tree is being built.
        java.util.ArrayList<javax.swing.tree.TreePath> list = new java.util.ArrayList<javax.swing.tree.TreePath>();
        javax.swing.tree.TreePath path = new javax.swing.tree.TreePath(root);
        for( Element category : (List<Element>)rootElement.getChildren("category") )
        {
          root.children.add(new Node(root, category, path, list));
        }

        model = new javax.swing.tree.DefaultTreeModel(root);
        setModel(model);
        
        // The listener is added only once, because a successful load sets model and load never
        // runs again.
        addMouseListener(new java.awt.event.MouseAdapter()
        {
          public void mouseClicked(java.awt.event.MouseEvent event)
          {
            if( event.getClickCount() == 2 )
              GroupTree.this.mouseClicked();
          }
        });

        model.reload();
        // Expanding each checked node's parent makes every checked group visible without opening
        // the group itself.
        for( javax.swing.tree.TreePath e : list )
          expandPath(e.getParentPath());
      }
    });
  }

  /**
   * Toggles the selected node. Listeners are called on a copy of the list, so they can add or
   * remove listeners while being notified.
   */
  private void mouseClicked()
  {
    if( !isEnabled() )
      return;
    javax.swing.tree.TreePath selectedPath = getSelectionPath();
    if( selectedPath == null )
      return;
    Node node = (Node)selectedPath.getLastPathComponent();
    node.checked = !node.checked;
    repaint();
    if( listeners != null )
    {
      javax.swing.event.ChangeEvent changeEvent = new javax.swing.event.ChangeEvent(this);
      for( javax.swing.event.ChangeListener l : new java.util.ArrayList<javax.swing.event.ChangeListener>(listeners) )
        l.stateChanged(changeEvent);
    }
  }

  /**
   * Masks to the low 24 bits, so 0x1000005 saves for user '5'. With savedSet {a,b} and checked
   * {b,c}, c is added and a is removed. savedSet becomes the new baseline only after the send, so
   * if it throws, the old baseline is kept.
   */
  void save(int idd) throws Exception
  {
    idd = idd & 0xffffff;
    if( idd <= 0 )
    {
      idu = null;
    }
    else
    {
      idu = String.valueOf(idd);
      final java.util.Set<String> currentSet = root.save(new java.util.HashSet<String>());
      if( savedSet.equals(currentSet) )
        return;

      params.clientUSER.multipleSend("Groups", new RunnableClient()
      {
        public void runClient() throws Exception
        {
          for( String g : currentSet )
            if( !savedSet.contains(g) )
              params.clientUSER.addToGroup(g, idu);
          for( String g : savedSet )
            if( !currentSet.contains(g) )
              params.clientUSER.removeFromGroup(g, idu);
        }
      });

      savedSet = currentSet;
    }
  }

  /**
   * Tree node for one category element and its checked state; children are built recursively from
   * nested category elements.
   */
  private final class Node
      implements javax.swing.tree.TreeNode
  {
    final Node parent;
    final String id, name;
    final java.util.Vector<Node> children = new java.util.Vector<Node>();
    boolean checked;

    Node()
    {
      this.parent = null;
      this.id = null;
      this.name = "<root>";
    }

    Node(Node parent, Element category, javax.swing.tree.TreePath parentPath, java.util.List<javax.swing.tree.TreePath> selection)
    {
      this.parent = parent;
      this.id = category.getAttributeValue("id");
      this.name = category.getAttributeValue("name");
      this.checked = savedSet.contains(id);
      javax.swing.tree.TreePath tmp = parentPath.pathByAddingChild(this);
      if( checked )
        selection.add(tmp);
      for( Element e : (List<Element>)category.getChildren("category") )
        children.add(new Node(this, e, tmp, selection));
    }

    public String toString()
    {
      return name;
    }

    public java.util.Enumeration<Node> children()
    {
      return children.elements();
    }

    public boolean getAllowsChildren()
    {
      return true;
    }

    public javax.swing.tree.TreeNode getChildAt(int childIndex)
    {
      return children.get(childIndex);
    }

    public int getChildCount()
    {
      return children.size();
    }

    public int getIndex(javax.swing.tree.TreeNode arg)
    {
      return children.indexOf(arg);
    }

    public javax.swing.tree.TreeNode getParent()
    {
      return parent;
    }

    /**
     * No node reports being a leaf, so the renderer always uses the open or closed folder icons
     * that carry the check mark.
     */
    public boolean isLeaf()
    {
      return false;
    }

    /**
     * Adds the ids of this node and of its checked descendants to set, depth first, and returns
     * the same set.
     */
    java.util.Set<String> save(java.util.Set<String> set)
    {
      if( checked )
        set.add(id);
      for( Node e : children )
        e.save(set);
      return set;
    }
  } // Node

  /**
   * One renderer component serves every row, so the open and closed icons are set again for each
   * node, combining sel1 or sel0 with a folder image.
   */
  static final class Renderer
      extends javax.swing.tree.DefaultTreeCellRenderer
  {
    private final javax.swing.ImageIcon iconSel0 = ToolkitHelper.getIcon("images/sel0.gif");
    private final javax.swing.ImageIcon iconSel1 = ToolkitHelper.getIcon("images/sel1.gif");
    private final javax.swing.Icon iconClosed = ToolkitHelper.getIcon("images/16x16/folder_closed.png");
    private final javax.swing.Icon iconOpened = ToolkitHelper.getIcon("images/16x16/folder_user.png");
    private final javax.swing.Icon iconClosed0 = new be.belvino.util.swing.CompositeIcon(iconSel0, iconClosed);
    private final javax.swing.Icon iconClosed1 = new be.belvino.util.swing.CompositeIcon(iconSel1, iconClosed);
    private final javax.swing.Icon iconOpened0 = new be.belvino.util.swing.CompositeIcon(iconSel0, iconOpened);
    private final javax.swing.Icon iconOpened1 = new be.belvino.util.swing.CompositeIcon(iconSel1, iconOpened);

    public java.awt.Component getTreeCellRendererComponent(javax.swing.JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
      if( value instanceof Node )
      {
        Node node = (Node)value;
        setOpenIcon(node.checked ? iconOpened1 : iconOpened0);
        setClosedIcon(node.checked ? iconClosed1 : iconClosed0);
      }

      return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }
  } // Renderer
  
  /**
   * Runs after the editor has saved and pushes membership changes for the current user; it does
   * nothing until params, a loaded root and a user are all present.
   */
  public void executeAfterSave(SwingEditor editor) throws Exception
  {
    if( params==null || root==null || this.idu==null )
      return;
    save(Integer.parseInt(this.idu));
  }
  
  /**
   * True only when the checked groups differ from savedSet.
   */
  public boolean shouldAskToSave()
  {
    if (model==null || this.idu==null || root==null )
      return false;
    return !savedSet.equals(root.save(new java.util.HashSet<String>()));
  }
  
  /**
   * A null listener is rejected; the list is created on first use.
   */
  public void addChangeListener(javax.swing.event.ChangeListener l)
  {
    if( l == null )
      throw new NullPointerException();
    if( listeners == null )
      listeners = new java.util.ArrayList<javax.swing.event.ChangeListener>(4);
    listeners.add(l);
  }

  public void removeChangeListener(javax.swing.event.ChangeListener l)
  {
    if( listeners != null )
      listeners.remove(l);
  }

}
