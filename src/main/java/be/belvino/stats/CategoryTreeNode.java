/*
 * Presents a JDOM category element as a Swing TreeNode: its "category" child elements become child
 * nodes and its "member" child elements are the node's members. Both lists are built on first
 * access and cached, so later changes to the element are not reflected. The find methods search
 * depth-first by id attribute, returning either the node or its TreePath, and descendantOrSelf
 * walks the parent chain upward.
 */
package be.belvino.stats;

import be.belvino.util.StringHelper;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Element;

final class CategoryTreeNode implements TreeNode {
   private final CategoryTreeNode parent;
   final Element element;

   // built lazily from the element
   private Vector<CategoryTreeNode> children;
   private Vector<Element> members;

   CategoryTreeNode(CategoryTreeNode parent, Element elt) {
      this.parent = parent;
      this.element = elt;
   }

   public String getID() {
      return this.element.getAttributeValue("id");
   }

   @Override
   public String toString() {
      return this.element.getAttributeValue("name");
   }

   Vector<Element> getMembers() {
      if (this.members == null) {
         List list = this.element.getChildren("member");
         final int n = list.size();
         this.members = new Vector<>(n);
         for (int i = 0; i < n; i++) {
            Element elt = (Element) list.get(i);
            this.members.add(elt);
         }
      }
      return this.members;
   }

   Vector<CategoryTreeNode> getChildren() {
      if (this.children == null) {
         List list = this.element.getChildren("category");
         final int n = list.size();
         this.children = new Vector<>(n);
         for (int i = 0; i < n; i++) {
            children.add(new CategoryTreeNode(this, (Element) list.get(i)));
         }
      }
      return this.children;
   }

   @Override
   public TreeNode getChildAt(int childIndex) {
      return this.getChildren().get(childIndex);
   }

   @Override
   public int getChildCount() {
      return this.getChildren().size();
   }

   @Override
   public TreeNode getParent() {
      return this.parent;
   }

   @Override
   public int getIndex(TreeNode node) {
      // Vector.indexOf uses equals, which this class leaves as identity; a node that is not a
      // child gives -1.
      return this.getChildren().indexOf(node);
   }

   @Override
   public boolean getAllowsChildren() {
      return true;
   }

   @Override
   public boolean isLeaf() {
      // A category without subcategories is a leaf even if it has members.
      return this.getChildren().isEmpty();
   }

   @Override
   public Enumeration<CategoryTreeNode> children() {
      return this.getChildren().elements();
   }

   /**
    * Pre-order search: this node is tested before its children, so the first match in document
    * order wins.
    */
   CategoryTreeNode find(String id) {
      if (StringHelper.equals(this.getID(), id))
         return this;
      int n = this.getChildCount();
      for (int i = 0; i < n; i++) {
         CategoryTreeNode ctn = ((CategoryTreeNode) this.getChildAt(i)).find(id);
         if (ctn != null)
            return ctn;
      }
      return null;
   }

   /**
    * Each level appends this node to the path, so the result runs from the node first called with
    * null down to the match; id must not be null because id.equals is called.
    */
   TreePath find(TreePath path, String id) {
      TreePath tp;
      if (path == null) {
         tp = new TreePath(this);
      } else {
         tp = path.pathByAddingChild(this);
      }
      if (id.equals(this.getID()))
         return tp;
      int n = this.getChildCount();
      for (int i = 0; i < n; i++) {
         TreePath stp = ((CategoryTreeNode) this.getChildAt(i)).find(tp, id);
         if (stp != null)
            return stp;
      }
      return null;
   }

   /**
    * Returns true when ctn is this node or one of its ancestors; e.g. a leaf called with the root
    * returns true.
    */
   boolean descendantOrSelf(CategoryTreeNode ctn) {
      if (this == ctn)
         return true;
      if (this.parent == null)
         return false;
      return this.parent.descendantOrSelf(ctn);
   }
}
