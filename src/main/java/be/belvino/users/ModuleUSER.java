/*
 * Builds a module tab whose init creates a tree of groups and users from clientUSER.getGroups and
 * a table of rules from getRights. A tree selection reloads the rules and updates which commands
 * are enabled; toolbar buttons and double clicks arrive as command strings in executeCommand,
 * which calls the server and then rebuilds the tree with reloadTree, passing a path of ids so the
 * right node is selected again. Drag and drop goes through Transfer, whose methods share the
 * dragged field set when a drag starts. RightModel.data holds the rows that the table shows and
 * getSelectedRule reads.
 */
package be.belvino.users;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.editor.AbstractModule;
import be.belvino.editor.AbstractWindow;
import be.belvino.remote.RunnableClient;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.JTableHelper;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Element;

/**
 * Users tab: the tree of groups and their members on the left, the rules of the selected group or
 * user on the right. Groups and users share one id space, so a rule is set on either id.
 */
public final class ModuleUSER extends AbstractModule implements TreeSelectionListener, ListSelectionListener {
	/**
	 * Created in init rather than the constructor, so these are null until init runs.
	 */
	private JTree tree;
	private DefaultTreeModel treeModel;
	private RightModel model;
	private JTable table;
	/** user node being dragged, set when the drag starts */
	private UserTreeNode dragged;

	public ModuleUSER(AbstractWindow main) {
		// The command list handed to AbstractModule; getCommandName gives each its label.
		super(main, I18n.AToms.tr("Utilisateurs"), "USER", ToolkitHelper.getIcon("images/16x16/group.png"), new String[] {
				"NEW_CAT", "DELETE_CAT", "EDIT_CAT", "COPY_CAT", "NEW_USER", "ADD_USER", "EDIT_USER", "NEW_DOC", "DELETE_DOC",
				"OPEN", "RELOAD" });
	}

	protected ImageIcon getCategoryIcon(boolean small) {
		return ToolkitHelper.getIcon(small ? "images/16x16/group.png" : "images/32x32/group.png");
	}

	protected String getCategoryName() {
		return I18n.AToms.tr("Groupe");
	}

	protected String getDocumentName() {
		return I18n.AToms.tr("R\u00e8gle");
	}

	protected String getCommandName(String command) {
		if ("NEW_CAT".equals(command)) return I18n.AToms.tr("Nouveau groupe");
		if ("DELETE_CAT".equals(command)) return I18n.AToms.tr("Supprimer le groupe");
		if ("EDIT_CAT".equals(command)) return I18n.AToms.tr("Editer un groupe");
		if ("COPY_CAT".equals(command)) return I18n.AToms.tr("Dupliquer");
		if ("NEW_USER".equals(command)) return I18n.AToms.tr("Nouvel utilisateur");
		if ("ADD_USER".equals(command)) return I18n.AToms.tr("Ajouter un utilisateur existant");
		if ("EDIT_USER".equals(command)) return I18n.AToms.tr("\u00c9diter l'utilisateur");
		if ("NEW_DOC".equals(command)) return I18n.AToms.tr("Nouvelle r\u00e8gle");
		if ("DELETE_DOC".equals(command)) return I18n.AToms.tr("Supprimer la r\u00e8gle");
		if ("OPEN".equals(command)) return I18n.AToms.tr("\u00c9diter la r\u00e8gle");
		if ("RELOAD".equals(command)) return I18n.AToms.tr("Recharger les r\u00e8gles");
		// Commands not listed above get no label.
		return null;
	}

	/**
	 * Inherited commands that have no use here are hidden rather than shown greyed out.
	 */
	private static final HashSet<String> DISABLED_COMMANDS = new HashSet<String>(Arrays.asList("FIND_DOC", "FIND_CAT",
			"UP_CAT", "DOWN_CAT", "DOWN_LINK", "UP_LINK", "LINK", "MOVE", "STRUCTURE", "DUPLICATE"));

	protected boolean shouldHideDisabledIcon(String command) {
		return DISABLED_COMMANDS.contains(command);
	}

	protected void init(Properties p) throws Exception {
		tree = new JTree(treeModel = new DefaultTreeModel(new UserTreeNode(params, null, params.clientUSER.getGroups()
				.getRootElement())));
		// The root is hidden and handles are shown, so top-level groups appear as the tree's
		// roots.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// Three clicks toggle expansion, which leaves the double-click free for editing the node.
		tree.setToggleClickCount(3);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean focus) {
				super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, focus);
				// The icon depends only on whether the node is a user or a group.
				setIcon(((UserTreeNode) value).isUser() ? ClientUSER.ICON_USER : ClientUSER.ICON_GROUP);
				return this;
			}
		});
		// A user is dragged onto a group; DropMode.ON makes the drop target a node rather than a
		// gap between nodes.
		tree.setDragEnabled(true);
		tree.setDropMode(DropMode.ON);
		tree.setTransferHandler(new Transfer());
		model = new RightModel(params);
		table = new JTable(model);
		table.setShowGrid(true);
		table.setRowHeight(20);
		// Single selection, so getSelectedRule reads at most one row.
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);
		// Column 4 holds only the plus or minus icon.
		table.getColumnModel().getColumn(4).setMaxWidth(24);
		JTableHelper.forceIconRenderer(table);
		// Double-click edits the node or the rule under the mouse.
		MouseAdapter mouse = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2) return;
				try {
					UserTreeNode node = getSelectedNode();
					// On the table the rule is opened; on the tree a user or group is edited
					// depending on the node.
					if (e.getSource() == table) executeCommand("OPEN");
					else if (node != null) executeCommand(node.isUser() ? "EDIT_USER" : "EDIT_CAT");
				} catch (Exception ex) {
					params.showErrorMessage(main.owner, ex);
				}
			}
		};
		tree.addMouseListener(mouse);
		table.addMouseListener(mouse);
		// The three user buttons share one icon, each drawn with a different small decoration.
		ImageIcon user = ToolkitHelper.getIcon("images/32x32/user.png");
		addToolbarButton(false, "NEW_USER", user);
		findButton("NEW_USER").setIcon(getDecoratedIcon(user, "16x16/add.png"));
		addToolbarButton(false, "ADD_USER", user);
		findButton("ADD_USER").setIcon(getDecoratedIcon(user, "16x16/group.png"));
		addToolbarButton(false, "EDIT_USER", user);
		findButton("EDIT_USER").setIcon(getDecoratedIcon(user, "mini_edit.gif"));
		super.init(p);
	}

	protected JComponent getLeftComponent() {
		return new JScrollPane(tree);
	}

	protected JComponent getRightComponent() {
		return new JScrollPane(table);
	}

	private UserTreeNode getSelectedNode() {
		TreePath path = tree.getSelectionPath();
		return path == null ? null : (UserTreeNode) path.getLastPathComponent();
	}

	/** The selected rule, only when it is set on the selected node itself (not inherited). */
	private String[] getSelectedRule() {
		UserTreeNode node = getSelectedNode();
		int row = table.getSelectedRow();
		if (node == null || row < 0) return null;
		String[] rule = model.data.get(row);
		// Inherited rules carry the id of another group in rule[0], so they are refused: for user
		// 12 inheriting a rule from group 3, "3" differs from "12" and null is returned.
		return node.getID().equals(rule[0]) ? rule : null;
	}

	protected Object[] getSelectedItems() {
		String[] rule = getSelectedRule();
		// An empty array when no own rule is selected, which makes updateSelection disable OPEN
		// and DELETE_DOC.
		return rule == null ? new Object[0] : new Object[] { rule };
	}

	protected void select() throws Exception {
		super.select();
		setTitle();
	}

	private void setTitle() {
		UserTreeNode node = getSelectedNode();
		// The node's name is shown in quotes; with nothing selected the title is cleared.
		main.setTitle(node == null ? null : "'" + node + "'");
	}

	protected void updateSelection(Object[] selection) {
		UserTreeNode node = getSelectedNode();
		boolean group = node != null && node.isGroup(), user = node != null && node.isUser();
		setEnabled("DELETE_CAT", group);
		setEnabled("EDIT_CAT", group);
		setEnabled("ADD_USER", group);
		setEnabled("COPY_CAT", user);
		setEnabled("EDIT_USER", user);
		setEnabled("NEW_DOC", node != null);
		setEnabled("RELOAD", node != null);
		// selection comes from getSelectedItems, which holds zero or one rule.
		setEnabled("OPEN", selection.length == 1);
		setEnabled("DELETE_DOC", selection.length == 1);
	}

	/**
	 * Rules are loaded before the commands are updated, so the rule-dependent commands see the new
	 * table.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		setTitle();
		reloadRules();
		updateSelection();
	}

	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events during a mouse drag are ignored.
		if (!e.getValueIsAdjusting()) updateSelection();
	}

	/** Loads the rules of the selected node, its own and those it inherits. */
	private void reloadRules() {
		// Cleared first, so a failed request leaves an empty table; the finally block refreshes
		// the table in either case.
		model.data.clear();
		final UserTreeNode node = getSelectedNode();
		try {
			if (node != null) {
				// getRights and loadNames run inside one multipleSend run.
				params.clientUSER.multipleSend(new RunnableClient() {
					public void runClient() throws Exception {
						model.data.addAll(params.clientUSER.getRights(node.getID(), null));
						model.loadNames();
					}
				});
			}
		} catch (Exception ex) {
			params.showErrorMessage(main.owner, ex);
		} finally {
			model.fireTableDataChanged();
		}
	}

	/**
	 * Rebuilds the tree from the server and selects the node reached by following the given ids
	 * from the root, as far as they are found.
	 */
	private void reloadTree(List<String> ids) throws Exception {
		// A new node tree each time, so the old nodes and selection are dropped.
		UserTreeNode node = new UserTreeNode(params, null, params.clientUSER.getGroups().getRootElement());
		treeModel.setRoot(node);
		TreePath path = new TreePath(node);
		// Each id is looked up only among the children of the previous node, stopping at the first
		// null or missing id; ids ["5","12"] select user 12 in group 5, or group 5 alone if 12 is
		// gone.
		for (String id : ids) {
			node = (id == null) ? null : node.findDirectSon(id);
			if (node == null) break;
			path = path.pathByAddingChild(node);
		}
		// A count of 1 means only the hidden root was found, and then nothing is selected.
		if (path.getPathCount() > 1) {
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
		}
	}

	/** ids of the nodes of a path, the hidden root left out */
	private static List<String> getIDs(TreePath path) {
		List<String> ids = new ArrayList<String>();
		if (path != null) {
			// Starts at 1 to leave out the hidden root.
			for (int i = 1; i < path.getPathCount(); i++)
				ids.add(((UserTreeNode) path.getPathComponent(i)).getID());
		}
		return ids;
	}

	protected boolean executeCommand(String command) throws Exception {
		TreePath path = tree.getSelectionPath();
		UserTreeNode node = getSelectedNode();
		// The group that new groups and users go into: the selected group, the group of the
		// selected user, or the root.
		TreePath groupPath = (node == null) ? new TreePath(treeModel.getRoot()) : node.isGroup() ? path : path.getParentPath();
		UserTreeNode group = (UserTreeNode) groupPath.getLastPathComponent();
		List<String> ids = getIDs(path);
		if ("RELOAD".equals(command)) {
			reloadRules();
		} else if ("NEW_CAT".equals(command)) {
			DialogEditGroup dialog = DialogEditGroup.open(main.owner, params, group.getID(), null);
			if (dialog.modified) {
				// The new group's id is appended to its parent's path so the new group gets
				// selected.
				ids = getIDs(groupPath);
				ids.add(dialog.getGroup());
				reloadTree(ids);
			}
		} else if ("EDIT_CAT".equals(command)) {
			if (node != null && node.isGroup()) {
				DialogEditGroup dialog = DialogEditGroup.open(main.owner, params, ((UserTreeNode) node.getParent()).getID(),
						node.getID());
				// When the dialog gives no group back, the parent group is selected instead of the
				// edited one.
				if (dialog.modified) reloadTree(dialog.getGroup() == null ? getIDs(path.getParentPath()) : ids);
			}
		} else if ("DELETE_CAT".equals(command)) {
			if (node != null && node.isGroup()) {
				if (JOptionPane.showConfirmDialog(main.owner, I18n.AToms.tr("Souhaitez-vous vraiment supprimer la categorie ?")
						+ "\r\n" + node, I18n.AToms.tr("Confirmation"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
					return true;
				// When deleteGroup returns false the tree is left as is and the user is told the
				// group is not empty.
				if (params.clientUSER.deleteGroup(node.getID())) reloadTree(getIDs(path.getParentPath()));
				else JOptionPane.showMessageDialog(main.owner, I18n.AToms.tr("Groupe non vide"));
			}
		} else if ("NEW_USER".equals(command)) {
			DialogEditUser dialog = DialogEditUser.open(main.owner, params, group.getID(), null);
			if (dialog.modified) {
				ids = getIDs(groupPath);
				ids.add(dialog.getUser());
				reloadTree(ids);
			}
		} else if ("EDIT_USER".equals(command)) {
			if (node != null && node.isUser()) {
				// group here is the parent group of the selected user.
				DialogEditUser dialog = DialogEditUser.open(main.owner, params, group.getID(), node.getID());
				if (dialog.modified) reloadTree(dialog.getUser() == null ? getIDs(groupPath) : ids);
			}
		} else if ("COPY_CAT".equals(command)) {
			if (node != null && node.isUser()) {
				// The prompt is prefilled with the first value returned by getUserInfo for this
				// user.
				String login = JOptionPane.showInputDialog(main.owner, I18n.AToms.tr("Login :"), params.clientUSER
						.getUserInfo(node.getID())[0]);
				if (StringHelper.getStringTrimOrNull(login) != null) {
					ids = getIDs(groupPath);
					// duplicateUser returns the copy's id, so the copy is selected in the same
					// group.
					ids.add(params.clientUSER.duplicateUser(node.getID(), login.trim()));
					reloadTree(ids);
				}
			}
		} else if ("ADD_USER".equals(command)) {
			if (node != null && node.isGroup()) {
				Element user = DialogPickOne.select(tree, params, true, false);
				// "-1" is the administrator choice of the picker, which is no member of any group.
				if (user != null && !"-1".equals(user.getAttributeValue("id"))) {
					// The user id is appended to the group's path, so the added user is selected
					// under this group.
					params.clientUSER.addToGroup(node.getID(), user.getAttributeValue("id"));
					ids.add(user.getAttributeValue("id"));
					reloadTree(ids);
				}
			}
		} else if ("NEW_DOC".equals(command) || "OPEN".equals(command)) {
			// NEW_DOC opens the dialog with no rule; OPEN needs an own selected rule.
			String[] rule = "OPEN".equals(command) ? getSelectedRule() : null;
			if (node != null && (rule != null || "NEW_DOC".equals(command))) {
				// Rules are reloaded only when the dialog reports a change.
				if (DialogRight.open(main.owner, params, node.getID(), rule).modified) reloadRules();
			}
		} else if ("DELETE_DOC".equals(command)) {
			String[] rule = getSelectedRule();
			if (rule != null
					&& JOptionPane.showConfirmDialog(main.owner, I18n.AToms.tr("Supprimer la r\u00e8gle") + " ?\r\n" + rule[1] + " "
							+ rule[3], I18n.AToms.tr("Confirmation"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
				// Level 0 removes the rule, as DialogRight does.
				params.clientUSER.setRight(rule[0], rule[1], rule[2], 0);
				reloadRules();
			}
		} else {
			// Unknown commands are printed and false tells the caller they were not handled.
			System.err.println(title + ": " + command);
			return false;
		}
		return true;
	}

	/**
	 * Drags a user onto a group, which adds the user to the group or moves it there.
	 */
	private final class Transfer extends TransferHandler {
		public int getSourceActions(JComponent c) {
			return COPY_OR_MOVE;
		}

		protected Transferable createTransferable(JComponent c) {
			UserTreeNode node = getSelectedNode();
			// Reset to null when the selection is not a user, which makes canImport refuse every
			// drop.
			dragged = (node != null && node.isUser()) ? node : null;
			return dragged == null ? null : new StringSelection(dragged.getID());
		}

		public boolean canImport(TransferSupport support) {
			// Only drops carrying text are accepted, and only while a user drag is under way.
			if (!support.isDrop() || dragged == null || !support.isDataFlavorSupported(DataFlavor.stringFlavor)) return false;
			TreePath path = ((JTree.DropLocation) support.getDropLocation()).getPath();
			if (path == null) return false;
			UserTreeNode target = (UserTreeNode) path.getLastPathComponent();
			// The target must be a group, must not be the user's current group, and must not be
			// one that dragged.contains reports.
			return target.isGroup() && target != dragged.getParent() && !dragged.contains(target);
		}

		public boolean importData(TransferSupport support) {
			// The drop is checked again before anything is sent.
			if (!canImport(support)) return false;
			TreePath path = ((JTree.DropLocation) support.getDropLocation()).getPath();
			UserTreeNode target = (UserTreeNode) path.getLastPathComponent();
			// The user's group before the change, needed for a move.
			UserTreeNode from = (UserTreeNode) dragged.getParent();
			String message = I18n.AToms.tr(
					"Voulez-vous ajouter cet utilisateur '@1'\nau groupe '@2' ou le d\u00e9placer?\n\nChoisissez OUI pour l'ajouter.\nChoisissez NON pour le d\u00e9placer.")
					.replace("@1", dragged.toString()).replace("@2", target.toString());
			try {
				int answer = JOptionPane.showConfirmDialog(tree, message, I18n.AToms.tr("Confirmation"),
						JOptionPane.YES_NO_CANCEL_OPTION);
				// Cancel or closing the dialog aborts the drop.
				if (answer != JOptionPane.YES_OPTION && answer != JOptionPane.NO_OPTION) return false;
				// Adding always comes first; NO then removes the user from the old group, which
				// makes it a move.
				params.clientUSER.addToGroup(target.getID(), dragged.getID());
				if (answer == JOptionPane.NO_OPTION) params.clientUSER.removeFromGroup(from.getID(), dragged.getID());
				// path leads to the drop target, so appending the user's id selects it in its new
				// group.
				List<String> ids = getIDs(path);
				ids.add(dragged.getID());
				reloadTree(ids);
				return true;
			} catch (Exception ex) {
				params.showErrorMessage(tree, ex);
				return false;
			}
		}
	}

	/**
	 * Rules table. Each row is {idg, module, filter, name, level}: the filter is "" for the whole
	 * module, "C" or "D" followed by an id for a category or a document, and the level is ±1 to ±3,
	 * moved 256 further from 0 when the rule is not inherited.
	 */
	static class RightModel extends AbstractTableModel {
		private final Params params;
		/**
		 * Shared with the enclosing module, which fills it in reloadRules and reads it in
		 * getSelectedRule.
		 */
		final List<String[]> data = new ArrayList<String[]>();
		/** group names by id */
		private final Map<String, String> groups = new HashMap<String, String>();

		RightModel(Params params) {
			this.params = params;
		}

		/** Two rules are the same when they are on the same module and scope. */
		boolean equals(String[] a, String[] b) {
			return a[1].equals(b[1]) && a[2].equals(b[2]);
		}

		/** Fills the names of the groups and of the categories and documents that have none. */
		void loadNames() throws Exception {
			// Cleared on every load, so names are read again from the server.
			groups.clear();
			params.clientUSER.multipleSend(new RunnableClient() {
				public void runClient() throws Exception {
					// n is fixed at the start, so rows added meanwhile would not be named.
					for (int i = 0, n = data.size(); i < n; i++) {
						params.clientUSER.setDialogTitle(I18n.AToms.tr("Chargement des noms {0}/{1}", i + 1, n));
						String[] rule = data.get(i);
						// Fetches each distinct group name once per load.
						if (!groups.containsKey(rule[0])) groups.put(rule[0], params.clientUSER.getGroupName(rule[0]));
						// Only filters with a kind letter and an id and with a blank name are
						// looked up: "D42" gives id "42" and, for module XML, the document's name.
						if (rule[2].length() > 1 && StringHelper.getStringTrimOrNull(rule[3]) == null) {
							String id = rule[2].substring(1);
							if ("USER".equals(rule[1])) rule[3] = params.clientUSER.getGroupName(id);
							else if ("XML".equals(rule[1]))
								rule[3] = (rule[2].charAt(0) == 'C') ? params.clientXML.getCategoryName(Integer.parseInt(id))
										: params.clientXML.getDocumentName(Integer.parseInt(id));
						}
					}
				}
			});
		}

		public int getRowCount() {
			return data.size();
		}

		public int getColumnCount() {
			// Six columns from five fields: columns 4 and 5 both come from rule[4].
			return 6;
		}

		public String getColumnName(int column) {
			switch (column) {
			case 0: return I18n.AToms.tr("Groupe");
			case 1: return I18n.AToms.tr("Module");
			case 2: return I18n.AToms.tr("Type");
			case 3: return I18n.AToms.tr("Nom");
			case 4: return "";
			default: return I18n.AToms.tr("Niveau");
			}
		}

		public Class<?> getColumnClass(int column) {
			return column == 4 ? Icon.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			String[] rule = data.get(row);
			boolean user = "USER".equals(rule[1]);
			// A level that is not a number counts as 0.
			int level = StringHelper.parseInt(rule[4], 0);
			switch (column) {
			case 0:
				String name = groups.get(rule[0]);
				return name == null ? rule[0] : name;
			case 1:
				return rule[1];
			case 2:
				if (rule[2].length() == 0) return I18n.AToms.tr("Module");
				if (rule[2].charAt(0) == 'C') return user ? I18n.AToms.tr("Groupe") : I18n.AToms.tr("Cat\u00e9gorie");
				return user ? I18n.AToms.tr("Utilisateur") : I18n.AToms.tr("Document");
			case 3:
				return rule[3];
			case 4:
				// Level 0 shows the minus icon.
				return level > 0 ? ClientUSER.ICON_PLUS : ClientUSER.ICON_MINUS;
			default:
				// e.g. -258 gives "-Ecrire (Non hérité)"
				int abs = Math.abs(level);
				// Levels past NOT_INHERITED are brought back to their base level before naming,
				// and the sign is kept from the stored value.
				String text = (level > 0 ? "+" : "-") + getLevelName(abs > RightConstants.NOT_INHERITED ? abs - RightConstants.NOT_INHERITED : abs);
				return abs > RightConstants.NOT_INHERITED ? text + " (" + I18n.AToms.tr("Non h\u00e9rit\u00e9") + ")" : text;
			}
		}

		private static String getLevelName(int level) {
			switch (level) {
			case RightConstants.READ: return I18n.AToms.tr("Lire");
			case RightConstants.WRITE: return I18n.AToms.tr("Ecrire");
			case RightConstants.MANAGE: return I18n.AToms.tr("G\u00e9rer");
			// Any other level is shown as its number.
			default: return String.valueOf(level);
			}
		}
	}
}
