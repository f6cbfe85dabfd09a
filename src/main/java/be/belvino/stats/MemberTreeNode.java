/*
 * Exposes a JDOM element tree as a Swing TreeNode, building child nodes lazily on first access and
 * caching them in children. Elements named member are leaves, because getChildren returns null for
 * them, and every other element is a group whose children wrap its child elements. add walks the
 * tree and passes each member element below a node to a Newsletter.Model.
 */
package be.belvino.stats;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.jdom.Element;

final class MemberTreeNode implements TreeNode {
	private final MemberTreeNode parent;
	final Element element;
	private Vector children;

	MemberTreeNode(MemberTreeNode parent, Element element) {
		this.parent = parent;
		this.element = element;
	}

	public String toString() {
		// A leaf shows its member as "<mail> first last"; a group shows its name attribute.
		if (getChildren() == null) {
			return '<'+element.getAttributeValue("mail")+"> "+
				element.getAttributeValue("prenom")+' '+
				element.getAttributeValue("nom");
		}
		return element.getAttributeValue("name");
	}


	/**
	 * An empty group yields an empty, non-null Vector, so it still counts as a non-leaf that
	 * allows children.
	 */
	Vector getChildren() {
		if (children == null) {
			if (!element.getName().equals("member")) {
				List members = element.getChildren();
				int len = members.size();
				children = new Vector(len);
				for (int i = 0; i < len; i++)
					children.add(new MemberTreeNode(this, (Element) members.get(i)));
			}
		}
		return children;
	}

	public TreeNode getChildAt(int idx) { return (TreeNode) getChildren().get(idx); }
	public int getChildCount() { return isLeaf() ? 0 : getChildren().size(); }
	public TreeNode getParent() { return parent; }
	public int getIndex(TreeNode node) { return isLeaf() ? -1 : getChildren().indexOf(node); }
	public boolean getAllowsChildren() { return getChildren() != null; }
	public boolean isLeaf() { return getChildren() == null; }
	@SuppressWarnings("unchecked" )
	public Enumeration<MemberTreeNode> children() { return isLeaf() ? new Vector().elements() : getChildren().elements(); }

	/**
	 * Recurses from the last child to the first, so member elements reach model.add in reverse
	 * document order.
	 */
	void add(Newsletter.Model model) {
		Vector children = getChildren();
		if (children == null) {
			model.add(element);
		}
		else {
			for (int i = children.size() - 1; i >= 0; i--)
				((MemberTreeNode) getChildAt(i)).add(model);
		}
	}
}
