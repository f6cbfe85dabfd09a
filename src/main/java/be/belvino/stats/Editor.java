/*
 * Shows the newsletter categories as a tree rebuilt from params.clientNEWS.getMembers() and lists
 * the members of the selected node beside it. Every button goes through actionPerformed, which
 * makes one or more clientNEWS calls and then calls reload with the id of the category to show, so
 * the tree is read again from the server after each change. The root field is replaced on each
 * reload, and the selection helpers, findCategories and chooseCategory compare nodes against it by
 * identity. The constructor builds, fills and shows the window, so creating an Editor opens it.
 */
package be.belvino.stats;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.Item;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Element;

/**
 * Newsletter subscribers: the tree of categories from getMembers() and the members of the
 * selected one. Categories are created, renamed, moved and deleted by name; members are edited in
 * DialogEditMember and put in categories with setCategory.
 */
public final class Editor extends JFrame implements ActionListener, TreeSelectionListener {
   /**
    * Supplies clientNEWS for every server call and showErrorMessage for each failure caught in the
    * event handlers.
    */
   final Params params;

   /**
    * Single selection, so getSelectedCategory always sees at most one node; its model starts empty
    * until reload sets a root.
    */
   private final JTree tree;
   /**
    * Replaced by each reload, so a node kept from an earlier reload is never equal to it.
    */
   private CategoryTreeNode root;
   /**
    * Holds MemberTreeNode wrappers of the selected category's members; valueChanged clears and
    * refills it on every selection change.
    */
   private final DefaultListModel model = new DefaultListModel();
   private final JList list = new JList(model);

   /**
    * Rename, move and delete are enabled only while a real category, not the root, is selected;
    * valueChanged keeps this up to date.
    */
   private final JButton bNewCat, bRenameCat, bMoveCat, bDeleteCat;
   private final JButton bNewMember, bEditMember, bAddToCat, bStats, bClose;

   /**
    * Throws if the first reload fails, in which case the window is never made visible.
    */
   public Editor(Params params) throws Exception {
      super(I18n.AToms.tr("Abonnés à la newsletter"));
      this.params = params;
      setIconImage(ToolkitHelper.getImage("images/32x32/statistics.png"));

      tree = new JTree(new DefaultTreeModel(null));
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      tree.addTreeSelectionListener(this);

      JPanel cats = new JPanel(new BorderLayout());
      cats.setBorder(new TitledBorder(I18n.AToms.tr("Catégories")));
      cats.add(new JScrollPane(tree), BorderLayout.CENTER);
      JPanel catButtons = new JPanel(new GridLayout(0, 2));
      catButtons.add(bNewCat = button(I18n.AToms.tr("Nouvelle catégorie")));
      catButtons.add(bRenameCat = button(I18n.AToms.tr("Renommer")));
      catButtons.add(bMoveCat = button(I18n.AToms.tr("Déplacer")));
      catButtons.add(bDeleteCat = button(I18n.AToms.tr("Supprimer")));
      cats.add(catButtons, BorderLayout.SOUTH);

      JPanel members = new JPanel(new BorderLayout());
      members.setBorder(new TitledBorder(I18n.AToms.tr("Abonnés")));
      members.add(new JScrollPane(list), BorderLayout.CENTER);
      JPanel memberButtons = new JPanel(new GridLayout(0, 3));
      memberButtons.add(bNewMember = button(I18n.AToms.tr("Nouvel abonné")));
      memberButtons.add(bEditMember = button(I18n.AToms.tr("Editer")));
      memberButtons.add(bAddToCat = button(I18n.AToms.tr("Ajouter à une catégorie")));
      members.add(memberButtons, BorderLayout.SOUTH);
      // A double click on a member does the same as the edit button.
      list.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2)
               editMember();
         }
      });

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, cats, members), BorderLayout.CENTER);
      JPanel south = new JPanel(new FlowLayout());
      south.add(bStats = new JButton(I18n.AToms.tr("Statistiques"), ToolkitHelper.getIcon("images/32x32/statistics.png")));
      bStats.addActionListener(this);
      south.add(bClose = ToolkitHelper.createButton("CLOSE"));
      bClose.addActionListener(this);
      getContentPane().add(south, BorderLayout.SOUTH);

      // Selecting the root here fires valueChanged, which fills the list and sets the button
      // states before the window appears.
      reload(null);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      Utils.pack(this, false, false);
      setVisible(true);
   }

   /**
    * All these buttons share this frame as listener; actionPerformed tells them apart by comparing
    * the event source.
    */
   private JButton button(String label) {
      JButton b = new JButton(label);
      b.addActionListener(this);
      return b;
   }

   /**
    * Reads the members again and selects the category of that id (the root when not found).
    */
   private void reload(String selectId) throws Exception {
      Element top = params.clientNEWS.getMembers().getRootElement();
      top.setAttribute("name", I18n.AToms.tr("Abonnés à la newsletter"));
      // Every reload builds a new node tree, so the old selection is lost and has to be set again
      // by id below.
      root = new CategoryTreeNode(null, top);
      ((DefaultTreeModel) tree.getModel()).setRoot(root);
      TreePath path = selectId == null ? null : root.find(null, selectId);
      // Falls back to the root when no id is given or find returns null; setting the path fires
      // valueChanged.
      tree.setSelectionPath(path == null ? new TreePath(root) : path);
   }

   private CategoryTreeNode getSelectedCategory() {
      TreePath path = tree.getSelectionPath();
      return path == null ? null : (CategoryTreeNode) path.getLastPathComponent();
   }

   /** The root holds the tree, it is no category of its own. */
   private CategoryTreeNode getSelectedRealCategory() {
      CategoryTreeNode ctn = getSelectedCategory();
      return ctn == null || ctn == root ? null : ctn;
   }

   public void valueChanged(TreeSelectionEvent e) {
      model.clear();
      CategoryTreeNode ctn = getSelectedCategory();
      // With no selection the list stays empty; the root lists its own members like any category.
      if (ctn != null)
         for (Element member : ctn.getMembers())
            model.addElement(new MemberTreeNode(null, member));
      boolean real = getSelectedRealCategory() != null;
      bRenameCat.setEnabled(real);
      bMoveCat.setEnabled(real);
      bDeleteCat.setEnabled(real);
   }

   /**
    * The categories holding the member of that id, as items of category id and name.
    */
   public Collection<Item> findCategories(String memberId) {
      List<Item> result = new ArrayList<Item>();
      findCategories(root, memberId, result);
      return result;
   }

   /**
    * Depth-first walk that skips the root; break adds a category once even when the member appears
    * in it twice. A non-numeric category id makes parseInt throw NumberFormatException.
    */
   private void findCategories(CategoryTreeNode ctn, String memberId, List<Item> result) {
      if (ctn != root)
         for (Element member : ctn.getMembers())
            if (memberId.equals(member.getAttributeValue("id"))) {
               result.add(new Item(Integer.parseInt(ctn.getID()), ctn.toString()));
               break;
            }
      for (CategoryTreeNode child : ctn.getChildren())
         findCategories(child, memberId, result);
   }

   /**
    * Asks for one of the categories; except, when given, and its subcategories are not offered.
    */
   private CategoryTreeNode chooseCategory(String title, CategoryTreeNode except, boolean withRoot) {
      List<CategoryTreeNode> all = new ArrayList<CategoryTreeNode>();
      // collect lists every node in pre-order, root first.
      collect(root, all);
      List<Object> choices = new ArrayList<Object>();
      for (CategoryTreeNode ctn : all)
         if ((withRoot || ctn != root) && (except == null || !ctn.descendantOrSelf(except)))
            choices.add(ctn);
      // Returns null when nothing is offered, the same result as a cancelled dialog.
      if (choices.isEmpty())
         return null;
      // Preselects the first choice and shows each node by its toString; cancelling returns null.
      return (CategoryTreeNode) JOptionPane.showInputDialog(this, title, title, JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), choices.get(0));
   }

   private static void collect(CategoryTreeNode ctn, List<CategoryTreeNode> all) {
      all.add(ctn);
      for (CategoryTreeNode child : ctn.getChildren())
         collect(child, all);
   }

   private void editMember() {
      MemberTreeNode node = (MemberTreeNode) list.getSelectedValue();
      if (node == null)
         return;
      try {
         Element m = node.element;
         CategoryTreeNode ctn = getSelectedCategory();
         // The member id attribute must be numeric, otherwise parseInt throws and the error is
         // shown.
         DialogEditMember dialog = new DialogEditMember(this, Integer.parseInt(m.getAttributeValue("id")), m.getAttributeValue("mail"),
               m.getAttributeValue("prenom"), m.getAttributeValue("nom"));
         // Reloads with the selected category's id so the same list is shown again with the edited
         // values.
         if (dialog.changed)
            reload(ctn.getID());
      } catch (Exception x) {
         params.showErrorMessage(this, x);
      }
   }

   public void actionPerformed(ActionEvent evt) {
      Object src = evt.getSource();
      try {
         // cat is null when the root is selected or nothing is, which makes rename, move and
         // delete do nothing.
         CategoryTreeNode ctn = getSelectedCategory();
         CategoryTreeNode cat = getSelectedRealCategory();
         if (src == bClose) {
            dispose();
         } else if (src == bStats) {
            new DialogStats(this, params);
         } else if (src == bNewCat) {
            String name = JOptionPane.showInputDialog(this, I18n.AToms.tr("Nouvelle catégorie"), "");
            if (name != null && name.trim().length() > 0) {
               // A category made at the root has no parent.
               int id = params.clientNEWS.addCategory(cat == null ? null : cat.toString(), name.trim());
               // addCategory returns the new id, so the new category ends up selected.
               reload(String.valueOf(id));
            }
         } else if (src == bRenameCat && cat != null) {
            String name = JOptionPane.showInputDialog(this, I18n.AToms.tr("Nouveau nom"), cat.toString());
            // An unchanged or blank name makes no server call.
            if (name != null && name.trim().length() > 0 && !name.trim().equals(cat.toString())) {
               params.clientNEWS.editCategory(cat.toString(), name.trim());
               reload(cat.getID());
            }
         } else if (src == bMoveCat && cat != null) {
            // cat itself is passed as except; withRoot true lets the category be moved to the top
            // level.
            CategoryTreeNode parent = chooseCategory(I18n.AToms.tr("Déplacer dans"), cat, true);
            if (parent != null) {
               // The new parent is given by name, or null for the root.
               params.clientNEWS.setParent(Integer.parseInt(cat.getID()), parent == root ? null : parent.toString());
               reload(cat.getID());
            }
         } else if (src == bDeleteCat && cat != null) {
            if (JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Supprimer la catégorie {0} ?", cat.toString()), I18n.AToms.tr("Confirmation"),
                  JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
               params.clientNEWS.deleteCategory(cat.toString());
               // The deleted category is gone after reload, so its parent is selected; cat is
               // never the root here, so it has a parent.
               reload(((CategoryTreeNode) cat.getParent()).getID());
            }
         } else if (src == bNewMember) {
            // A new member goes into the selected category, so one must be chosen first.
            if (cat == null)
               cat = chooseCategory(I18n.AToms.tr("Catégorie"), null, false);
            if (cat != null) {
               // Opens the dialog with id -1 and blank fields for a new member.
               DialogEditMember dialog = new DialogEditMember(this, -1, "", "", "");
               // getID() below 0 means no member was saved, and then the member is put in no
               // category.
               if (dialog.changed && dialog.getID() >= 0) {
                  params.clientNEWS.setCategory(dialog.getID(), cat.toString());
                  reload(cat.getID());
               }
            }
         } else if (src == bEditMember) {
            editMember();
         } else if (src == bAddToCat) {
            // Each selected member is added to the one chosen target category.
            Object[] selected = list.getSelectedValues();
            if (selected.length > 0) {
               CategoryTreeNode target = chooseCategory(I18n.AToms.tr("Ajouter à une catégorie"), null, false);
               if (target != null) {
                  for (Object o : selected)
                     params.clientNEWS.setCategory(Integer.parseInt(((MemberTreeNode) o).element.getAttributeValue("id")), target.toString());
                  // Reselects the previously shown node, so the list keeps showing the same
                  // category rather than the target.
                  reload(ctn == null ? null : ctn.getID());
               }
            }
         }
      } catch (Exception x) {
         params.showErrorMessage(this, x);
      }
   }
}
