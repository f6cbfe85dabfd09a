/*
 * Adapts a group hierarchy read from XML into a Swing TreeNode. The public constructor turns each
 * element into a group node, with one child built recursively for each sub-element. The private
 * constructor builds member nodes from triples, and these carry no child list. A group's members
 * are fetched from params.clientUSER only the first time its children are asked for, and they are
 * appended after the sub-groups taken from the XML.
 */
package be.belvino.users;

import be.belvino.atoms.Params;
import be.belvino.util.data.StringTriple;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jdom.Element;

final class UserTreeNode
implements javax.swing.tree.TreeNode
{
	/**
	 * Shared empty list returned for nodes without a child list, so such nodes never allocate or
	 * load anything.
	 */
	private final static Vector<UserTreeNode> EMPTY = new Vector<UserTreeNode>(0);
	
	private final Params params;
	private final UserTreeNode parent;
	private final StringTriple triple;
	private final Vector<UserTreeNode> vector;
	private boolean loaded;
	
	UserTreeNode(Params params, UserTreeNode parent, Element element)
	{
		this.params = params;
		this.parent = parent;
		
		this.triple = new StringTriple(element.getAttributeValue("id"), element.getAttributeValue("name"), "G");
		// On doit se mémoriser ses sous-éléments
		this.vector = new Vector<UserTreeNode>(8);
		for (Iterator iterator=element.getChildren().iterator(); iterator.hasNext(); )
			this.vector.add(new UserTreeNode(params, this, (Element)iterator.next()));
		this.loaded = false;
	}
	
	/**
	 * Nodes built here have no child list, so they report no children even when their triple is
	 * typed as a group.
	 */
	private UserTreeNode(Params params, UserTreeNode parent, StringTriple triple)
	{
		this.params = params;
		this.parent = parent;
		this.triple = triple;
		// Pas de sous-éléments
		this.vector = null;
		this.loaded = true;
	}
	
	void add(StringTriple child)
	{
		this.vector.add(new UserTreeNode(params, this, child));
	}
	
	private synchronized Vector<UserTreeNode> getChildren()
	{
		if (vector == null)
			return EMPTY;
		
		// Chargement paresseux des membres du groupe
		if (!loaded)
		{
			// Set before the fetch so that a failing call is attempted only once; the node then
			// keeps only its XML sub-groups.
			loaded = true;
			try
			{
				for (StringTriple child:params.clientUSER.getGroupMembers(getID()))
					vector.add(new UserTreeNode(params, this, child));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return vector;
	}
	
	String getID(){ return triple.s1; }
	
	boolean isUser(){ return triple.s3.equals("U"); }
	boolean isGroup(){ return triple.s3.equals("G"); }
	
	public TreeNode getParent(){ return parent; }
	public boolean getAllowsChildren(){ return isGroup(); }
	public boolean isLeaf(){ return isUser(); }
	public String toString(){ return triple.s2; }
	public int getChildCount(){ return getChildren().size(); }
	@SuppressWarnings("unchecked")
	public Enumeration children(){ return (vector == null)? DefaultMutableTreeNode.EMPTY_ENUMERATION:this.getChildren().elements(); }
	public TreeNode getChildAt(int i){ return getChildren().get(i); }
	public int getIndex(TreeNode node){ return getChildren().indexOf(node); }
	
	/**
	 * Scans the direct children by id, which triggers the lazy member load first; returns null
	 * when none matches.
	 */
	UserTreeNode findDirectSon(String id)
	{
		for (int i=0, imax=getChildCount(); i<imax; i++)
		{
			UserTreeNode utn = (UserTreeNode)this.getChildAt(i);
			if (id.equals(utn.getID()))
				return utn;
		}
		return null;
	}
	
	/**
	 * True when child is this node or any node below it, found by walking up the parent chain from
	 * child; a null child gives false.
	 */
	boolean contains(TreeNode child)
	{
		while (child != null)
		{
			if (child == this)
				return true;
			child = child.getParent();
		}
		return false;
	}
}
