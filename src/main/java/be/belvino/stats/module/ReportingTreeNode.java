/*
 * Builds a Swing tree from a reporting XML element, one node per element. A "category" element
 * becomes a branch whose children are built recursively and whose hidden children are dropped
 * unless the user is an admin. Any other element becomes a leaf holding a report made by
 * AbstractReporting.getReporting and registered with the module; if building it throws, the leaf
 * keeps an error label and the error flag instead. find walks the tree depth first to locate a
 * report by id.
 */
package be.belvino.stats.module;

import be.belvino.util.Log;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Element;

final class ReportingTreeNode implements TreeNode {
	/**
	 * Shared empty list for leaves and empty categories; children() checks for it by identity.
	 */
	private final static Vector<ReportingTreeNode> EMPTY=new Vector<ReportingTreeNode>(0);

	final ReportingTreeNode parent;
	private final Vector<ReportingTreeNode> vector;
	private final AbstractReporting reporting;
	private final String name;
	final boolean error;
	final boolean hidden;

	ReportingTreeNode(ModuleReporting module,int idd,ReportingTreeNode parent,Element element) {
		this.parent=parent;

		AbstractReporting reporting=null;
		String name=null;
		boolean error=false;
		boolean hidden=false;
		if (element.getName().equals("category")) {
			name=element.getAttributeValue("name");
			if (name==null) name="<no name>";

			// Only the exact text "true", in any case, marks a category hidden.
			hidden="true".equalsIgnoreCase(element.getAttributeValue("hidden"));

			Vector<ReportingTreeNode> vector=new Vector<ReportingTreeNode>();
			Iterator<?> iterator=element.getChildren().iterator();
			while (iterator.hasNext()) {
				ReportingTreeNode r=new ReportingTreeNode(module,idd,this,(Element)iterator.next());
                // Admins see every child; other users get only children whose hidden flag is
                // false.
                if (module.params.isAdmin()) {
                    vector.add(r);
                }
                else if (!r.hidden) {
				    vector.add(r);
                }
			}
			// An empty category reuses EMPTY; a filled one is trimmed, as it never changes after
			// construction.
			if (vector.isEmpty()) vector=EMPTY;
			else vector.trimToSize();
			this.vector=vector;
		}
		else {
			this.vector=EMPTY;
			try {
				reporting=AbstractReporting.getReporting(module,idd,element);
				module.register(reporting);
				name=reporting.toString();
				hidden=reporting.hidden;
			} catch (Exception e) {
				Throwable t=Log.getCause(e);
				t.printStackTrace();

				name=t.toString()+" : "+element.getAttributeValue("name");
				reporting=null;
				error=true;
			}
		}
		this.reporting=reporting;
		this.name=name;
		this.error=error;
		this.hidden=hidden;
	}

	AbstractReporting getReporting() {
		return reporting;
	}
	public TreeNode getParent() {
		return parent;
	}
	/**
	 * Leaves are exactly the nodes with a report, so a failed report reads as an empty branch.
	 */
	public boolean getAllowsChildren() {
		return reporting==null;
	}
	public boolean isLeaf() {
		return reporting!=null;
	}
	public String toString() {
		return name;
	}
	public int getChildCount() {
		return vector.size();
	}
	public Enumeration<? extends TreeNode> children() {
		if (vector==EMPTY) return DefaultMutableTreeNode.EMPTY_ENUMERATION;
		return vector.elements();
	}
	public TreeNode getChildAt(int index) {
		return vector.get(index);
	}
	public int getIndex(TreeNode node) {
		return vector.indexOf(node);
	}

	/**
	 * Returns the path from the given parent down to the first node, depth first, whose report id
	 * equals id, or null; the path includes this node.
	 */
	TreePath find(TreePath parent,String id) {
		parent=parent.pathByAddingChild(this);
		if (reporting!=null && id.equals(reporting.id)) return parent;
		Enumeration<?> enumeration=children();
		while (enumeration.hasMoreElements()) {
			ReportingTreeNode child=(ReportingTreeNode)enumeration.nextElement();
			TreePath path=child.find(parent,id);
			if (path!=null) return path;
		}
		return null;		
	}
}
