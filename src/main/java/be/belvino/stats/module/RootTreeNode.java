/*
 * Invisible root holding the top-level report nodes, filled through add and emptied through
 * removeAllChildren; it has no parent and is never a leaf.
 */
package be.belvino.stats.module;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

final class RootTreeNode implements TreeNode {
    private Vector<TreeNode> vector=new Vector<TreeNode>();

    public String toString() {
        return "<root>";
    }
    public Enumeration<TreeNode> children() {
        return vector.elements();
    }
    public boolean getAllowsChildren() {
        return true;
    }
    public TreeNode getChildAt(int i) {
        return vector.elementAt(i);
    }
    public int getChildCount() {
        return vector.size();
    }
    public int getIndex(TreeNode treenode) {
        return vector.indexOf(treenode);
    }
    public TreeNode getParent() {
        return null;
    }
    public boolean isLeaf() {
        return false;
    }
    void removeAllChildren() {
        vector.clear();
    }
    
    void add(ReportingTreeNode node) {
    	vector.add(node);
    }
}
