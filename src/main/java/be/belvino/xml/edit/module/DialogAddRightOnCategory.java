/*
 * Modal dialog that adds or removes a right on the category identified by idc for a chosen group
 * or user. It fills a tree from the groups document returned by params.clientUSER.getGroups,
 * nesting subgroups and then appending each group's members, and offers six mutually exclusive
 * right buttons plus an inheritance checkbox. OK stays disabled until both a non-root node and a
 * right are chosen. On OK the right is sent with setRight for resource "C" + idc, then the parent
 * dialog's name field and rightM model are updated. The constructor does not return until the
 * dialog closes, because init ends by showing the modal dialog.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.StringTriple;
import be.belvino.util.swing.CompositeIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Document;
import org.jdom.Element;

public class DialogAddRightOnCategory extends JDialog implements ActionListener, TreeSelectionListener {
	
	/**
	 * Category id, sent to the server and to the parent as "C" + idc.
	 */
	private final int idc;
	
	private final DialogRightsOnCategory parent;
	
	private JRadioButton plusRead;
	
	private JRadioButton plusWrite;
	
	private JRadioButton plusManage;
	
	private JRadioButton minusRead;
	
	private JRadioButton minusWrite;
	
	private JRadioButton minusManage;
	
	private JButton ok;
	
	private JButton cancel;
	
	/**
	 * Checked by default; when unchecked, getRightSelected returns values 256 greater in
	 * magnitude.
	 */
	private JCheckBox herited;
	
	private final Params params;
	
	private JTree tree;
	
	public DialogAddRightOnCategory(DialogRightsOnCategory parent, int idc, Params params) {
		this.parent = parent;
		this.idc = idc;
		this.params = params;
		// Modality and always-on-top are set before init because init ends with setVisible(true),
		// which blocks until dispose.
		setAlwaysOnTop(true);
		setModal(true);
		init();
	}
	
	@SuppressWarnings("serial")
	private void init() {
		getContentPane().setLayout(new BorderLayout());
		setTitle(I18n.AToms.tr("Ajout d'un droit"));
		// The root carries the id "-1", which getUserId and valueChanged treat as not selectable.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new UserNode("<racine>", "-1", true));
		tree = new JTree(root);
		
		loadTree(root);
		
		tree.setRootVisible(true);
		tree.setShowsRootHandles(true);
		tree.setExpandsSelectedPaths(true);
		// Expands row 0, the root, so the top-level groups are visible at once.
		tree.expandPath(tree.getPathForRow(0));
		tree.setScrollsOnExpand(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.getSelectionModel().addTreeSelectionListener(this);
		tree.setRowHeight(20);
		MyRenderer rd = new MyRenderer();
		tree.setCellRenderer(rd);
		JScrollPane scrollCateg = new JScrollPane(tree);
		scrollCateg.setBorder(new TitledBorder(I18n.AToms.tr("Groupe/Utilisateur")));
		getContentPane().add(scrollCateg, BorderLayout.NORTH);
		
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(I18n.AToms.tr("Type de droits")));
		ButtonGroup group = new ButtonGroup();
		group.add(plusRead = new JRadioButton("+" + I18n.AToms.tr("Lire")));
		group.add(plusWrite = new JRadioButton("+" + I18n.AToms.tr("Ecrire")));
		group.add(plusManage = new JRadioButton("+" + I18n.AToms.tr("Gérer")));
		
		group.add(minusRead = new JRadioButton("-" + I18n.AToms.tr("Lire")));
		group.add(minusWrite = new JRadioButton("-" + I18n.AToms.tr("Ecrire")));
		group.add(minusManage = new JRadioButton("-" + I18n.AToms.tr("Gérer")));
		
		plusRead.addActionListener(this);
		plusWrite.addActionListener(this);
		plusManage.addActionListener(this);
		minusRead.addActionListener(this);
		minusWrite.addActionListener(this);
		minusManage.addActionListener(this);
		
		panel.add(new JLabel(ToolkitHelper.getIcon("images/16x16/add.png")));
		panel.add(plusRead);
		panel.add(plusWrite);
		panel.add(plusManage);
		
		panel.add(new JLabel(ToolkitHelper.getIcon("images/16x16/delete.png")));
		panel.add(minusRead);
		panel.add(minusWrite);
		panel.add(minusManage);
		
		herited = new JCheckBox(I18n.AToms.tr("Hériter"), true);
		panel.add(herited);
		
		getContentPane().add(panel, BorderLayout.CENTER);
		JPanel jp = new JPanel();
		jp.add(ok = ToolkitHelper.createButton("OK"));
		// OK is enabled later by actionPerformed or valueChanged once both a right and a non-root
		// node are chosen.
		ok.setEnabled(false);
		jp.add(cancel = ToolkitHelper.createButton("CANCEL"));
		ok.addActionListener(this);
		cancel.addActionListener(this);
		getContentPane().add(jp, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Utils.pack(this);
		setVisible(true);
	}
	
	/**
	 * If getGroups fails or returns null, the tree keeps only the root and OK can never be
	 * enabled.
	 */
	private void loadTree(DefaultMutableTreeNode root) {
		Document docGroups = null;
		try {
			docGroups = params.clientUSER.getGroups();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (docGroups == null) {
			return;
		}
		loadGroups(docGroups.getRootElement(), root);
	}
	
	/**
	 * Depth-first: each child element becomes a group node, its subgroups are added recursively,
	 * and its members are appended afterwards, so within a group the subgroups come before the
	 * users.
	 */
	private void loadGroups(Element group, DefaultMutableTreeNode nodeGroup) {
		List<Element> children = group.getChildren();
		DefaultMutableTreeNode newNode;
		for (Iterator<Element> it = children.iterator(); it.hasNext();) {
			Element el = it.next();
			newNode = new DefaultMutableTreeNode(new UserNode(el.getAttributeValue("name"), el.getAttributeValue("id"), true));
			nodeGroup.add(newNode);
			loadGroups(el, newNode);
			loadChildren(newNode);
		}
	}
	
	/**
	 * Makes one server call per group; each member becomes a leaf whose name is s2 and whose id is
	 * s1. A failure only stops adding members to that group.
	 */
	private void loadChildren(DefaultMutableTreeNode nodeGroup) {
		List<StringTriple> groupMembers = null;
		try {
			groupMembers = params.clientUSER.getGroupMembers(((UserNode) nodeGroup.getUserObject()).id);
			for (Iterator<StringTriple> it = groupMembers.iterator(); it.hasNext();) {
				StringTriple elt = it.next();
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(new UserNode(elt.s2, elt.s1, false));
				nodeGroup.add(child);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Plus buttons give positive values and minus buttons negative ones, with 1, 2 and 3 for read,
	 * write and manage. For example, +Ecrire with Hériter unchecked gives 258, and −Gérer with it
	 * checked gives -3. The result is 0 when no button is selected.
	 */
	private int getRightSelected() {
		int right = 0;
		if (plusRead.isSelected()) {
			right = herited.isSelected() ? 1 : 257;
		} else if (plusWrite.isSelected()) {
			right = herited.isSelected() ? 2 : 258;
		} else if (plusManage.isSelected()) {
			right = herited.isSelected() ? 3 : 259;
		} else if (minusRead.isSelected()) {
			right = herited.isSelected() ? -1 : -257;
		} else if (minusWrite.isSelected()) {
			right = herited.isSelected() ? -2 : -258;
		} else if (minusManage.isSelected()) {
			right = herited.isSelected() ? -3 : -259;
		}
		return right;
	}
	
	/**
	 * Radio-button clicks only enable OK once both a right and a non-root node are chosen. On OK,
	 * a setRight failure is printed and shown, and the dialog stays open without updating the parent.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok) {
			int nbRef = getRightSelected();
			String user = getUserId();
			if (nbRef != 0 && user != null) {
				try {
					params.clientUSER.setRight(user, "XML", "C" + idc, nbRef);
				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(this, String.valueOf(ex.getMessage()), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			
			// The selected node's name replaces the parent's name field unless that field holds
			// "*".
			if (!"*".equals(parent.name.getText())) {
				parent.name.setText(((UserNode) (((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent())).getUserObject()).name);
			}
			
			// The parent's model receives the triple of user id, category resource and right
			// value, and is then reloaded.
			parent.rightM.setValue(new StringTriple(user, "C" + idc, String.valueOf(nbRef)));
			parent.rightM.reload();
			dispose();
		} else if (e.getSource() == cancel) {
			dispose();
		} else if (getRightSelected() != 0 && getUserId() != null) {
			ok.setEnabled(true);
		}
	}
	
	/**
	 * Tree payload: toString supplies the label shown in the tree, and isGroup selects the icon.
	 */
	final class UserNode {
		
		String name;
		
		String id;
		
		boolean isGroup;
		
		public UserNode(String name, String id, boolean isGroup) {
			this.name = name;
			this.id = id;
			this.isGroup = isGroup;
		}
		
		public String toString() {
			return name;
		}
	}
	
	class MyRenderer extends DefaultTreeCellRenderer {
		
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			// Group nodes, including the root, get a folder icon that changes with the expanded
			// state; member nodes get the user icon.
			boolean isGroup = ((UserNode) ((DefaultMutableTreeNode) value).getUserObject()).isGroup;
			if (isGroup) {
				if (expanded) {
					setIcon(new CompositeIcon(ToolkitHelper.getIcon("images/16x16/folder_user.png")));
				} else {
					setIcon(new CompositeIcon(ToolkitHelper.getIcon("images/16x16/folder_closed.png")));
				}
			} else {
				setIcon(ToolkitHelper.getIcon("images/16x16/user.png"));
			}
			return this;
		}
	}
	
	/**
	 * Returns the id of the selected node, or null when nothing or the root is selected.
	 */
	private String getUserId() {
		return tree.getSelectionPath() != null && !"-1".equals(((UserNode) (((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent())).getUserObject()).id) ? ((UserNode) (((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent())).getUserObject()).id : null;
	}
	
	/**
	 * Selecting a non-root node expands it if it has children and enables OK when a right is
	 * already chosen; selecting the root or clearing the selection disables OK.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		if (e.getNewLeadSelectionPath() != null && !"-1".equals(((UserNode) (((DefaultMutableTreeNode) e.getNewLeadSelectionPath().getLastPathComponent())).getUserObject()).id)) {
			if (((DefaultMutableTreeNode) e.getNewLeadSelectionPath().getLastPathComponent()).getChildCount() > 0)
				tree.expandPath(e.getNewLeadSelectionPath());
			if (getRightSelected() != 0) {
				ok.setEnabled(true);
			}
		} else {
			ok.setEnabled(false);
		}
	}
}
