/*
 * Modal dialog that copies one category under each target category selected in a tree, using a new
 * name and two link options passed to the server copy. execute returns the changed flag after the
 * modal dialog closes; it is true once at least one copyCategory call has completed. init finds
 * the source in the tree and keeps that tree node for comparisons. valueChanged disables copying
 * when a target forbids categories or lies inside the source's subtree, and actionPerformed makes
 * one copyCategory call per target.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.remote.StateConstants;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

final class DialogCopyCategory extends JDialog implements TreeSelectionListener, ActionListener {

	private Params params;
	private Category category;

	private CategoryTree tree;
	private JButton bCopy;
	private JButton bCancel;

	private JCheckBox cbLinkDocs;
	private JCheckBox cbLinkFolders;
	private JTextField tfName;

	boolean changed;

	/**
	 * execute dialog copy
	 */
	static boolean execute(Window parent, final Params params, Category root, Category category) throws Exception {
		if(parent instanceof Frame) {
			// The constructor's setVisible blocks until the dialog is disposed, so changed is read
			// only after the user has finished.
			return new DialogCopyCategory((Frame) parent, params, root,category).changed;
		} else if(parent instanceof Dialog) {
			return new DialogCopyCategory((Dialog) parent, params, root,category).changed;
		} else {
			// With any other owner no dialog opens and false is returned.
			return false;
		}
	}

	private DialogCopyCategory(Frame parent, final Params params, Category root, Category category) throws Exception {
		super(parent, I18n.AToms.tr("Copier la catégorie"), true);
		init(params, root, category);
	}

	private DialogCopyCategory(Dialog parent, final Params params, Category root, Category category) throws Exception {
		super(parent, I18n.AToms.tr("Copier la catégorie"), true);
		init(params, root, category);
	}

	private void init(final Params params, Category root, Category category) throws Exception {
		this.params = params;

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		JPanel nord = new JPanel(new BorderLayout());
		getContentPane().add(nord, BorderLayout.NORTH);

		nord.add(new JLabel(I18n.AToms.tr("Nom")), BorderLayout.WEST);
		nord.add(tfName = new JTextField(I18n.AToms.tr("Copie de")+" "+category.toString()), BorderLayout.CENTER);
		JPanel check = new JPanel(new GridLayout(1, 0));
		nord.add(check, BorderLayout.SOUTH);
		check.add(cbLinkDocs = new JCheckBox(I18n.AToms.tr("Liens vers les documents")));
		check.add(cbLinkFolders = new JCheckBox(I18n.AToms.tr("Liens vers les folders")));

		JPanel nordOuest = new JPanel(new BorderLayout());
		nordOuest.setBorder(new TitledBorder(I18n.AToms.tr("Catégories cibles")));
		getContentPane().add(nordOuest, BorderLayout.CENTER);

		tree = new CategoryTree(root, params, null, false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		// The root is shown so that it can be chosen as a target.
		tree.setRootVisible(true);
		nordOuest.add(new JScrollPane(tree), BorderLayout.CENTER);

		// A source missing from the tree raises an exception before the dialog is shown.
		TreePath path = tree.findPathTo(category.getID());
		if(path == null)
			throw new IllegalStateException("category not found "+category.getID());
		// Keeps the tree's own node, so the equals checks in valueChanged compare nodes of the
		// same tree.
		this.category = (Category) path.getLastPathComponent();

		JPanel sud = new JPanel(new FlowLayout());
		getContentPane().add(sud, BorderLayout.SOUTH);
		sud.add(bCopy = new JButton(I18n.AToms.tr("Copie"), ToolkitHelper.getIcon("images/32x32/page_copy.png")));
		bCopy.addActionListener(this);
		sud.add(bCancel = ToolkitHelper.createButton("CANCEL"));
		bCancel.addActionListener(this);
		getRootPane().setDefaultButton(bCopy);

		tree.expandPath(path);
		// Selecting the source fires valueChanged, which leaves Copy disabled unless the source is
		// the root.
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
		Utils.pack(this);
		setVisible(true);
	}

	// TreeSelectionListener

	public void valueChanged(TreeSelectionEvent event) {
		Category[] cats = tree.getSelectedCategories();
		boolean enable = (cats != null) && (cats.length != 0);
		if(enable) {
			// Stops at the first disallowed target; a root target is accepted without any check.
			for(int i=0; i<cats.length && enable; i++) {
				Category cat = cats[i];
				// is root
				if(cat.isRoot())
					continue;
				// disabled
				if(!cat.allows(StateConstants.ALLOW_CAT))
					enable = false;
				// cible dans la catégorie copiée
				while((cat != null) && enable) {
					if(cat.equals(category))
						enable = false;
					cat = (Category) cat.getParent();
				}
			}
		}
		bCopy.setEnabled(enable);
	}

	// ActionListener

	public void actionPerformed(ActionEvent event) {
		try {
			if(event.getSource() == bCopy) {
				String name = tfName.getText().trim();
				// A name that is blank after trimming makes the click do nothing.
				if(name.length() == 0) {
					return;
				}
				try {
					Category[] cats = tree.getSelectedCategories();
					// The first failure stops the loop: earlier copies remain, changed stays true,
					// and the error is shown and tree.reload(0) called while the dialog stays
					// open.
					for(int i=0; i<cats.length; i++) {
						params.clientXML.copyCategory(category.getID(), cats[i].getID(), name,
							cbLinkDocs.isSelected(), cbLinkFolders.isSelected());
						changed = true;
					}
					dispose();
				} catch(Exception ex) {
					params.showErrorMessage(this, ex);
					tree.reload(0);
				}
			} else
			if(event.getSource() == bCancel) {
				// cancel
				dispose();
			}
		} catch(Exception e) {
			params.showErrorMessage(this, e);
		}
	}	// actionPerformed(ActionEvent)


	// fin de classe
}	// DialogCopyCategory
