/*
 * Shows a category hierarchy from a JDOM document as a read-only tree with a hidden root, building
 * one node per category element that has an id. The constructor fills the tree, then expands,
 * scrolls to and selects the node whose id matches the requested one. getSelectedID and
 * getSelectedName read the selection back, or return null when no category node is selected.
 */
package be.belvino.users;

import be.belvino.util.ToolkitHelper;

import java.awt.Component;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;

class TreeCategories extends JTree {
	final DefaultMutableTreeNode root;
	private final DefaultTreeModel model;

	TreeCategories(Document categories, String idc) throws Exception {
		this.root = new DefaultMutableTreeNode("<root>", true);

		setRootVisible(false);
		setCellRenderer(new Renderer());
		// With asksAllowsChildren true, a node is drawn as a leaf only when load has turned off
		// allowsChildren.
		this.model = new DefaultTreeModel(root, true);
		setModel(model);
		setShowsRootHandles(true);
		setAutoscrolls(true);
		setEditable(false);
		setExpandsSelectedPaths(true);

		DefaultMutableTreeNode nodes = load(root, categories.getRootElement(),
				idc, null);

		// Nodes were added to root directly, without model events, so the model is reloaded before
		// paths are expanded.
		model.reload();

		if (nodes != null) {
			TreePath path = new TreePath(model.getPathToRoot(nodes));
			expandPath(path);
			scrollPathToVisible(path);
			setSelectionPath(path);
		}
	}

	/**
	 * Adds the child categories of element under node and returns the first
	 * category whose id equals idc, or c if already found.
	 */
	private Category load(DefaultMutableTreeNode node, Element element,
			String idc, Category c) {
		boolean last = true;
		// Walks depth-first in document order and keeps the first match by passing c down. For
		// example, two categories with id 5 leave the outer or earlier one selected.
		for (Element child : (List<Element>) element.getChildren("category")) {
			String id = child.getAttributeValue("id");
			// Category elements without an id are skipped together with everything nested under
			// them.
			if (id != null) {
				last = false;
				Category x = new Category(id, child.getAttributeValue("name"));
				node.add(x);
				if ((c == null) && id.equals(idc)) {
					c = x;
				}
				c = load(x, child, idc, c);
			}
		}
		// A node with no id-bearing category children gets allowsChildren false and shows as a
		// leaf.
		if (last)
			node.setAllowsChildren(false);
		return c;
	}

	private Category getSelectedCategory() {
		TreePath path = getSelectionPath();
		if (path == null) {
			return null;
		}
		Object x = ((DefaultMutableTreeNode) path.getLastPathComponent());
		if (x instanceof Category) {
			return (Category) x;
		} else {
			return null;
		}
	}

	String getSelectedID() {
		Category node = getSelectedCategory();
		return (node == null) ? null : node.idc;
	}

	String getSelectedName() {
		Category node = getSelectedCategory();
		return (node == null) ? null : node.name;
	}

	private final class Category extends DefaultMutableTreeNode {
		final String idc;
		final String name;

		private Category(String idc, String name) {
			super(null, true);
			this.idc = idc;
			if (name == null) {
				// A category without a name shows its id in angle brackets, for example <12>.
				this.name = "<" + idc + ">";
			} else {
				this.name = name;
			}
		}

		public String toString() {
			return name;
		}
	}

	private final class Renderer extends DefaultTreeCellRenderer {
		private final ImageIcon ICON_CLOSED = ToolkitHelper
				.getIcon("images/16x16/folder_closed.png");
		private final ImageIcon ICON_OPENED = ToolkitHelper
				.getIcon("images/16x16/folder_user.png");

		public Component getTreeCellRendererComponent(JTree tree,
				Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, selected, expanded,
					leaf, row, hasFocus);
			// The icon follows the expanded state only, so leaves and collapsed nodes both get the
			// closed folder.
			if (expanded) {
				setIcon(ICON_OPENED);
			} else {
				setIcon(ICON_CLOSED);
			}
			return this;
		}
	}
}
