/*
 * Builds a check-box tree from a JDOM document, with one Node per nested "item" element and a
 * three-way selection state on each node, and toggles that state when the icon area of a row is
 * clicked. setContent marks the nodes whose codes are given, then expands and scrolls to them;
 * getContent gathers the selected nodes for SwingItem.saveMultiple. When last is set, only leaves
 * count as chosen, and each branch state is derived from its children and pushed upward through
 * update; otherwise each node toggles on its own. When multiple is false, a new selection clears
 * the others through exclusive.
 */
package be.belvino.xml.text.form.swing;

final class SpecialTreeModel extends javax.swing.tree.DefaultTreeModel
implements java.awt.event.MouseListener
{
	private final javax.swing.JTree tree;
	private final boolean multiple;
	private final boolean last; //?selectable content of the branch

	/**
	 * Installs this object as the tree's model, mouse listener and renderer. A SpecialTreeModel
	 * listener left on the same tree is removed first, so a reused tree does not also send clicks
	 * to an old model.
	 */
	SpecialTreeModel(final javax.swing.JTree tree, final org.jdom.Document doc, final boolean multiple, final boolean last)
	{
		// The true flag makes DefaultTreeModel judge leaves by getAllowsChildren, which Node ties
		// to having no sons.
		super(new Node(null, doc.getRootElement()), true);
		this.tree = tree;
		this.multiple = multiple;
		this.last = last;
		tree.setModel(this);
		final java.util.EventListener[] l = tree.getListeners(java.awt.event.MouseListener.class);
		for(int i = 0; i < l.length; i++) if(l[i] instanceof SpecialTreeModel)
			tree.removeMouseListener((java.awt.event.MouseListener)l[i]);
		tree.addMouseListener(this);
		
		tree.setCellRenderer(new Renderer());
	}
	
	static final class Node extends be.belvino.util.Code
	implements javax.swing.tree.TreeNode
	{
		private final Node parent;
			//?null for the root node
		private final java.util.Vector<Node> sons;
		private int state;
			//? -1 == unselected
			//?  0 == partially selected
			//? +1 == selected
	
		Node(final Node parent, final org.jdom.Element el)
		{
			// Each node takes its code from the "code" attribute and its label from the trimmed
			// text, and it builds its sons recursively before any state is set.
			super(el.getAttributeValue("code"), el.getTextTrim());
			this.parent = parent;
			final java.util.List l = el.getChildren("item");
			sons = new java.util.Vector<Node>(l.size());
			for(final java.util.Iterator i = l.iterator(); i.hasNext();)
				sons.add(new Node(this, (org.jdom.Element)i.next()));
			state = -1;
		}
	
		//---------------------------------------------------------------------
		// tree model methods
		//---------------------------------------------------------------------
	
		public final java.util.Enumeration<Node> children() { return sons.elements();  }
		public final boolean getAllowsChildren() { return !isLeaf(); }
		public final javax.swing.tree.TreeNode getChildAt(final int index) { return sons.get(index); }
		public final int getChildCount() { return sons.size(); }
		public final int getIndex(final javax.swing.tree.TreeNode node) { return sons.indexOf(node); }
		public final javax.swing.tree.TreeNode getParent() { return parent; }
		public final boolean isLeaf() { return sons.isEmpty(); }
	
		//---------------------------------------------------------------------
		// special methods
		//---------------------------------------------------------------------
	
		private void update(final SpecialTreeModel model)
		{
			// Derives this branch state from its sons: all +1 gives 1, all -1 gives -1, anything
			// mixed gives 0; for example, sons {1, -1} set partial and clear total, which gives 0.
			// It notifies and climbs to the parent only on a change, so propagation stops at the
			// first ancestor that stays the same.
			boolean partial = false, total = true;
			for(Node n : sons)
			{
				if(n.state == -1)
					total = false;
				else if(n.state == 1)
					partial   = true;
				else
				{
					partial   = true;
					total     = false;
				}
			}
			final int activate = partial ? (total ? 1 : 0) : -1;
			if(state != activate)
			{
				state = activate;
				model.nodeChanged(this);
				if(parent != null)
					parent.update(model);
			}
		}
	
		/**
		 * Returns whether this node changed. When it is already at the requested state, its sons
		 * are not visited even with deep set.
		 */
		private boolean switchto(final int state, final SpecialTreeModel model, final boolean deep)
		{
			if(this.state == state) return false;
			this.state = state;
			model.nodeChanged(this);
			if(deep)
				for(Node n : sons)
					n.switchto(state, model, true);
			return true;
		}
	
		/**
		 * Clears every node except but. In last mode each branch recomputes its state from its
		 * sons after recursing, so the ancestors of but go back to 0 or 1 instead of staying
		 * cleared.
		 */
		private void exclusive(final SpecialTreeModel model, final Node but, final boolean last)
		{
			if(this!=but)
				switchto(-1, model, false);
			if(isLeaf()) return;
	
			if(last)
			{
				boolean partial = false, total = true;
				for(Node n : sons)
				{
					n.exclusive(model, but, true);
					if(n.state == -1)
						total = false;
					else if(n.state == 1)
						partial   = true;
					else
					{
						partial   = true;
						total     = false;
					}
				}
				switchto(partial ? (total ? 1 : 0) : -1, model, false);
			}
			else
				for(Node n : sons)
					n.exclusive(model, but, false);
		}
	
		/**
		 * Collects nodes with state 1 in preorder; in last mode only leaves qualify, because
		 * branch states there are only derived.
		 */
		private java.util.List<Node> getSelected(final java.util.List<Node> result, final boolean last)
		{
			if(state==1 && (isLeaf() || !last))
				result.add(this);
			if(!isLeaf())
				for(Node n : sons)
					n.getSelected(result, last);
			return result;
		}
	
		private void expand(final javax.swing.JTree tree, final SpecialTreeModel model, final javax.swing.tree.TreePath parent, final java.util.Set<String> selected, final boolean last)
		{
			final javax.swing.tree.TreePath path =
				(parent==null ? new javax.swing.tree.TreePath(this) : parent.pathByAddingChild(this));
	
			// In last mode a branch is never set from the codes directly; its state comes from its
			// leaves through update.
			boolean select = selected.contains(id);
			if(select && last && !isLeaf()) select = false;
			if(switchto(select ? 1 : -1, model, false) && last && this.parent!=null)
				this.parent.update(model);
			if(!isLeaf())
				for(Node n : sons)
					n.expand(tree, model, path, selected, last);
			// The sons are handled before this check, so in last mode a branch holding any
			// selected leaf is expanded here.
			if(state != -1)
			{
				tree.expandPath(path);
				if(state==1) tree.scrollPathToVisible(path);
			}
		}
	}

	//-------------------------------------------------------------------------
	// cell renderer
	//-------------------------------------------------------------------------

	static final class Renderer extends javax.swing.tree.DefaultTreeCellRenderer
	{
		public java.awt.Component getTreeCellRendererComponent(final javax.swing.JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean focus)
		{
			// The default renderer styles the label first, and the check image chosen by the
			// three-way state is then composed in front of its icon or disabled icon.
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focus);
			
			final Node n = (Node)value;
			
			final javax.swing.ImageIcon check =
				be.belvino.util.ToolkitHelper.getIcon(n.state == 1 ? "images/sel1.gif" : (n.state == 0 ? "images/selx.gif" : "images/sel0.gif"));
			if(!tree.isEnabled())
			{
				this.setDisabledIcon(new be.belvino.util.swing.CompositeIcon(check, getDisabledIcon()));
			}
			else
				this.setIcon(new be.belvino.util.swing.CompositeIcon(check, getIcon()));
			return this;
		}
	}
	
	//-------------------------------------------------------------------------
	// MouseListener
	//-------------------------------------------------------------------------

	public void mouseClicked(final java.awt.event.MouseEvent e)
	{
		if(!tree.isEnabled()) return;
		
		int x = e.getX();
		int y = e.getY();
		
		final javax.swing.tree.TreePath path = tree.getPathForLocation(x, y);
		if(path==null) return;
		
		final java.awt.Rectangle rect = tree.getPathBounds(path);
		if(rect==null || !rect.contains(x, y)) return;
	
		// only clicks on the check icon at the start of the row count
		x-=rect.x;
		y-=rect.y;
		// Only a 13-pixel square at the left of the row bounds counts; for example, a click at
		// rect.x + 20 is ignored.
		if(x<0 || x>12 || y<0 || y>12) return;
		
		final Node cnode = (Node)path.getLastPathComponent();
		// In last mode a click flips the whole subtree and then recomputes the ancestor chain. In
		// single mode a branch cannot be switched on this way, since that would select several
		// leaves.
		if(last)
		{
			if(cnode.state == 1)
			{
				cnode.switchto(-1, this, true);
			}
			else 
			{
				if(!multiple && !cnode.isLeaf()) return;
				cnode.switchto(1, this, true);
			}
			
			if(cnode.parent != null)
			{
				cnode.parent.update(this);
			}
		}
		else
		{
			if(cnode.state == 1)
				cnode.switchto(-1, this, false);
			else
				cnode.switchto(1, this, false);
		}
		// In single mode, turning a node on clears every other node. Turning a node off needs no
		// clearing.
		if(!multiple && cnode.state == 1)
		{
			((Node)getRoot()).exclusive(this, cnode, last);
		}
	}
	
	
	public void mouseEntered (final java.awt.event.MouseEvent e) { }
	public void mouseExited  (final java.awt.event.MouseEvent e) { }
	public void mousePressed (final java.awt.event.MouseEvent e) { }
	public void mouseReleased(final java.awt.event.MouseEvent e) { }
	
	//-------------------------------------------------------------------------
	// content
	//-------------------------------------------------------------------------

	void setContent(final org.jdom.Element parent)
	{
		final java.util.Set<String> selected = new java.util.HashSet<String>();
		final String code = parent.getText();
		// Non-blank element text is taken as the only code; otherwise "selected" children are
		// used, and single mode keeps just the first non-empty one.
		if(code == null || code.trim().length() <= 0)
		{
			for(org.jdom.Element child : (java.util.List<org.jdom.Element>)parent.getChildren("selected"))
			{
				final String val = child.getText();
				if(val!=null && val.length() > 0)
				{
					selected.add(val);
					if(!multiple) break;
				}
			}
		}
		else selected.add(code);
		((Node)getRoot()).expand(tree, this, null, selected, last);
	}
	
	void getContent(final org.jdom.Element parent)
	{
		// Passes the selected nodes in preorder, together with !multiple, to
		// SwingItem.saveMultiple.
		SwingItem.saveMultiple(((Node)getRoot()).getSelected(new java.util.ArrayList<Node>(), last).toArray(), parent, !multiple, true);
	}
}
