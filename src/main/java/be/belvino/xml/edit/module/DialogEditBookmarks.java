package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.remote.Client;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * définition de favoris dans un arbre
 */
public class DialogEditBookmarks
  extends JDialog
  implements ActionListener
{
  private JPanel   panelMain    = new JPanel(new BorderLayout());

  private JTree    tree;
  private JButton  bSave;
  private JButton  bCancel;
  private JButton  bDel;
  private JButton  bUp;
  private JButton  bDown;
  private JPanel   panelButtons = new JPanel(new FlowLayout());
  private DefaultTreeModel model;
  
  private static final String topName = "Favoris";
  public static final String PROPERTY = "xml.bookmark.categories";

  private static final String  COMMAND_SAVE          = "SAVE";
  private static final String  COMMAND_CANCEL        = "CANCEL";
  private static final String  COMMAND_DELETE        = "DELETE";
  private static final String  COMMAND_UP            = "UP";
  private static final String  COMMAND_DOWN          = "DOWN";

  /** constructeur
   */
  public DialogEditBookmarks(
    Frame   parent, 
    String  title, 
    boolean modal,
    String  _useragent)
  {
    super(parent, title, modal);
    
    bSave=ToolkitHelper.createButton(COMMAND_SAVE);
    bSave.addActionListener(this);
    bSave.setActionCommand(COMMAND_SAVE);
    bDel=ToolkitHelper.createButton(COMMAND_DELETE);
    bDel.addActionListener(this);
    bDel.setActionCommand(COMMAND_DELETE);
    bDel.setEnabled(false);
    bCancel=ToolkitHelper.createButton(COMMAND_CANCEL);
    bCancel.setActionCommand(COMMAND_CANCEL);
    bCancel.addActionListener(this);
    bUp=new JButton(I18n.AToms.tr("Monter"));
    bUp.setIcon(ToolkitHelper.getIcon("images/up16.gif"));
    bUp.setActionCommand(COMMAND_UP);
    bUp.addActionListener(this);
    bUp.setEnabled(false);
    bDown=new JButton(I18n.AToms.tr("Descendre"));
    bDown.setIcon(ToolkitHelper.getIcon("images/down16.gif"));
    bDown.setActionCommand(COMMAND_DOWN);
    bDown.addActionListener(this);
    bDown.setEnabled(false);
    panelButtons.add(bSave);
    panelButtons.add(bCancel);
    panelButtons.add(bDel);
    panelButtons.add(bUp);
    panelButtons.add(bDown);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(panelButtons, BorderLayout.SOUTH);
    getContentPane().add(panelMain, BorderLayout.CENTER);
    
    // The root has id "-1" and is the only node allowed children. Every bookmark sits directly
    // below it.
    final BookmarkTreeNode root = new BookmarkTreeNode(I18n.AToms.tr("Favoris"),"-1",true);
    final Properties p = Client.loadProperties();
    final LinkedHashMap<String,String> m = new LinkedHashMap<String,String>();
    StringHelper.decodeToMap(p.getProperty(PROPERTY), m);
    for(Map.Entry<String,String> e: m.entrySet())
    {
      root.add(new BookmarkTreeNode(e.getKey(),e.getValue()));
    }
    panelMain.add(new JScrollPane(tree=new JTree(model=new DefaultTreeModel(root))));
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // le double clic est réservé à l'édition
    tree.setToggleClickCount(3);
    tree.setEditable(true);
    tree.addMouseListener(new MouseListener());
    
    // The window's close box does nothing. Only Save, which then falls through to dispose, and
    // Cancel close the dialog.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    Utils.pack(this);
  }
  
  private final class MouseListener
    extends MouseAdapter
  {
    public void mouseClicked(MouseEvent e)
    {
      final TreePath path = tree.getPathForLocation(e.getX(), e.getY());
      final BookmarkTreeNode root=(BookmarkTreeNode)tree.getModel().getRoot();
      final DefaultTreeModel model=(DefaultTreeModel)tree.getModel();
      
      if (path!= null)
      {
        tree.expandPath(path);
        // double clic : édition
        if (e.getClickCount()==2&&root!=tree.getLastSelectedPathComponent())
        {
          tree.startEditingAtPath(path);
        }
      }
      
      if (path!=null&&root!=tree.getLastSelectedPathComponent())
      {
        bDel.setEnabled(true);
        int i = root.getIndex((BookmarkTreeNode)tree.getLastSelectedPathComponent());
        
        // Up is disabled on the first bookmark and Down on the last, because the move handlers
        // read the neighbour at i-1 or i+1.
        if (i>0)
        {
          bUp.setEnabled(true);
          if (i==model.getChildCount(root)-1)
            bDown.setEnabled(false);
          else
            bDown.setEnabled(true);
        }
        else if (i==0)
        {
          bUp.setEnabled(false);
          bDown.setEnabled(model.getChildCount(root)>1);
        }
      }
      else if (root==tree.getLastSelectedPathComponent())
      {
        bDel.setEnabled(false);
        bUp.setEnabled(false);
        bDown.setEnabled(false);
      }
    }
  }
  
  public void actionPerformed(ActionEvent ae)
  {
    final Object o = ae.getSource();
    
    if (o instanceof JButton)
    {
      final String s=((JButton)o).getActionCommand();
      
      if (COMMAND_SAVE.equals(s))
      {
        final Properties p = Client.loadProperties();
        final LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
        // Only leaf children under the root are written. A name that appears twice keeps its first
        // position but takes the later id.
        final TreeNode root=(TreeNode)tree.getModel().getRoot();
        if (root.getChildCount()>0)
        {
          for (int i=0;i<root.getChildCount();i++)
          {
            final BookmarkTreeNode node=(BookmarkTreeNode)root.getChildAt(i);
            if (!node.isLeaf()) continue;
            map.put(node.toString(),node.getId());
          }
          p.put(PROPERTY, StringHelper.encodeToString(map));
        }
        else p.remove(PROPERTY);
        Client.saveProperties();
      }
      else if (COMMAND_DELETE.equals(s))
      {
        final TreePath path = tree.getSelectionPath();
        if (path!=null)
        {
          final BookmarkTreeNode n=(BookmarkTreeNode)path.getLastPathComponent();
          // The root has no parent, so it can never be deleted.
          if (n.getParent() != null) model.removeNodeFromParent(n);
        }
        return;
      }
      else if (COMMAND_UP.equals(s))
      {
        final TreePath path = tree.getSelectionPath();
        
        if (path!=null)
        {
          final BookmarkTreeNode root=(BookmarkTreeNode)model.getRoot();
          final BookmarkTreeNode current=(BookmarkTreeNode)path.getLastPathComponent();
          final int i=root.getIndex(current);
          if (i<1)
          {
            bUp.setEnabled(false);
            return;
          }
          final BookmarkTreeNode precedent=(BookmarkTreeNode)root.getChildAt(i-1);
        
          // Swaps with the previous node. For [A,B,C] with B at 1: removing B and A leaves [C],
          // inserting B at 0 and A at 1 gives [B,A,C].
          model.removeNodeFromParent(current);
          model.removeNodeFromParent(precedent);
        
          model.insertNodeInto(current,root,i-1);
          model.insertNodeInto(precedent,root,i);

          // Removing a node from the model drops its selection, so the moved node is selected
          // again.
          tree.setSelectionPath(new TreePath(current.getPath()));
        
          if (root.getIndex(current)==0) 
            bUp.setEnabled(false);
        
          bDown.setEnabled(true);
        }
        return;
      }
      else if (COMMAND_DOWN.equals(s))
      {
        final TreePath  path = tree.getSelectionPath();
        
        if (path!=null)
        {        
          final BookmarkTreeNode root=(BookmarkTreeNode)model.getRoot();
          final BookmarkTreeNode current=(BookmarkTreeNode)path.getLastPathComponent();
          final int i = root.getIndex(current);
          if (i<0 || i+1>=root.getChildCount())
          {
            bDown.setEnabled(false);
            return;
          }
          final BookmarkTreeNode suivant = (BookmarkTreeNode)root.getChildAt(i+1);

          // For [A,B,C] with B at 1: removing B and C leaves [A], inserting B at 1 and then C at 1
          // gives [A,C,B].
          model.removeNodeFromParent(current);
          model.removeNodeFromParent(suivant);
        
          model.insertNodeInto(current,root,i);
          model.insertNodeInto(suivant,root,i);

          tree.setSelectionPath(new TreePath(current.getPath()));
        
          if (root.getIndex(current)== model.getChildCount(root)-1) 
            bDown.setEnabled(false);
          bUp.setEnabled(true);
        }
        return;
      }
      dispose();
    }
  }
  
  /**
   * Editing a node replaces only its displayed name, so the id survives a rename.
   */
  private final class BookmarkTreeNode
    extends DefaultMutableTreeNode
  {
    private final String id;
    
    /** constructeur par défaut */
    BookmarkTreeNode(String name,String id)
    {
      this(name, id, false);
    }
    
    BookmarkTreeNode(String name,String id,boolean isAllowChild)
    {
      super(name, isAllowChild);
      
      this.id=id;
    }
    
    public String getId()
    {
      return id;
    }
  }
}
