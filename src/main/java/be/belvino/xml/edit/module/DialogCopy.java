/*
 * Modal Swing dialog that duplicates, links or moves a set of document items from category idc
 * into each category the user picks in a tree. The static execute opens it over a Frame or Dialog
 * owner, and init builds the option buttons, the tree and the action buttons before showing it;
 * setVisible then blocks until dispose because the dialog is modal. The radio-button and
 * tree-selection listeners keep the action button's label and enabled state current.
 * actionPerformed runs all server calls inside one multipleSend batch and collects items that
 * could not be handled into a warning text; the dialog closes only when that text is empty.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.remote.RunnableClient;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

final class DialogCopy extends JDialog implements TreeSelectionListener, ActionListener, ItemListener {

	private Params params;
	private AbstractItemXML[] items;
	/**
	 * ID of the category the items come from: it blocks linking or moving into the same category,
	 * chooses the first name tried when duplicating, and is the category a moved link is removed
	 * from.
	 */
	private int idc;

	private CategoryTree tree;
	private JButton bCopy;
	private JButton bCancel;

	private JRadioButton rbDup;
	private JRadioButton rbLink;
	private JRadioButton rbMove;

	boolean changed;

	/**
	 * execute dialog copy
	 */
	static void execute(Window parent, final Params params, Category root, int idc, final AbstractItemXML[] items) throws Exception {
		// An owner that is neither a Frame nor a Dialog, null included, opens no dialog at all.
		if(parent instanceof Frame)
			new DialogCopy((Frame) parent, params, root, idc, items);
		else if(parent instanceof Dialog)
			new DialogCopy((Dialog) parent, params, root, idc, items);
	}

	private DialogCopy(Frame parent, final Params params, Category root, int idc, final AbstractItemXML[] items) throws Exception {
		super(parent, I18n.AToms.tr("Dupliquer")+" / "+I18n.AToms.tr("Lien"), true);
		init(params, root, idc, items);
	}

	private DialogCopy(Dialog parent, final Params params, Category root, int idc, final AbstractItemXML[] items) throws Exception {
		super(parent, I18n.AToms.tr("Dupliquer")+" / "+I18n.AToms.tr("Lien"), true);
		init(params, root, idc, items);
	}

	private void init(final Params params, Category root, int idc, final AbstractItemXML[] items) throws Exception {
		this.params = params;
		this.items = items;
		this.idc = idc;

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		JPanel panel = new JPanel(new FlowLayout());
		getContentPane().add(panel, BorderLayout.NORTH);

		// The group allows at most one option, but none is selected at first, so actionPerformed
		// has to handle the no-option case.
		ButtonGroup bg = new ButtonGroup();
		panel.add(rbDup = new JRadioButton(I18n.AToms.tr("Dupliquer")));
		rbDup.addItemListener(this);
		panel.add(rbLink = new JRadioButton(I18n.AToms.tr("Lien")));
		rbLink.addItemListener(this);
		panel.add(rbMove = new JRadioButton(I18n.AToms.tr("Déplacer")));
		rbMove.addItemListener(this);
		bg.add(rbDup);
		bg.add(rbLink);
		bg.add(rbMove);

		panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder(I18n.AToms.tr("Catégories cibles")));
		getContentPane().add(panel, BorderLayout.CENTER);

		tree = new CategoryTree(root, params, null, false);
		// Discontiguous selection lets the user pick several targets; every selected category
		// receives the whole item set.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.addTreeSelectionListener(this);
		tree.setRootVisible(false);
		panel.add(new JScrollPane(tree), BorderLayout.CENTER);

		TreePath path = tree.findPathTo(idc);

		JPanel south = new JPanel(new FlowLayout());
		getContentPane().add(south, BorderLayout.SOUTH);
		south.add(bCopy = new JButton(I18n.AToms.tr("Copie"), ToolkitHelper.getIcon("images/32x32/page_copy.png")));
		bCopy.addActionListener(this);
		south.add(bCancel = ToolkitHelper.createButton("CANCEL"));
		bCancel.addActionListener(this);
		getRootPane().setDefaultButton(bCopy);

		// Selection happens only after bCopy exists, because selecting a path fires valueChanged,
		// which enables bCopy.
		if(path != null) {
			tree.expandPath(path);
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
		}
		Utils.pack(this);
		setVisible(true);
	}

	// TreeSelectionListener

	public void valueChanged(TreeSelectionEvent event) {
		Category[] cats = tree.getSelectedCategories();
		// The copy button is enabled only while at least one category is selected.
		bCopy.setEnabled((cats != null) && (cats.length != 0));
	}

	// ItemListener

	public void itemStateChanged(ItemEvent ie) {
		if(ie.getStateChange() == ItemEvent.SELECTED) {
			if(ie.getSource() == rbDup)
				bCopy.setText(I18n.AToms.tr("Dupliquer"));
			else if(ie.getSource() == rbLink)
				bCopy.setText(I18n.AToms.tr("Lien"));
			else if(ie.getSource() == rbMove)
				bCopy.setText(I18n.AToms.tr("Déplacer"));
			// Choosing an option re-enables the button even with no tree selection;
			// actionPerformed then returns without doing anything.
			bCopy.setEnabled(true);
		}
	}

	// ActionListener

	public void actionPerformed(ActionEvent event) {
		try {
			if(event.getSource() == bCopy) {
				// validation des options
				if(!rbLink.isSelected() && !rbDup.isSelected() && !rbMove.isSelected()) {
					JOptionPane.showMessageDialog(this, I18n.AToms.tr("Choisissez une des options "),
						I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				// validation des catégories
				final Category[] categories = tree.getSelectedCategories();
				if((categories == null) || (categories.length == 0)) {
					return;
				}
				// Gets one CRLF-prefixed line per item that was refused or failed; it is filled
				// inside runClient and read after multipleSend returns.
				final StringBuffer sb = new StringBuffer();
				// multi-client
				params.clientXML.multipleSend(new RunnableClient() {
					public void runClient() throws Exception {

						final String copie = I18n.AToms.tr("Copie de")+" ";

						for(int i=0; i<categories.length; i++) {
							// Progress title uses a zero-based index, so with three targets it
							// shows "0/3", "1/3", "2/3".
							params.clientXML.setDialogTitle(i+"/"+categories.length);
							Category category = categories[i];
							// Categories with ID -1 or -2 are skipped and add nothing to sb.
							if(category.getID() == -1) {
								continue;
							}
							if(category.getID() == -2) {
								System.out.println("poubelle");
								continue;
							}
							for(int j=0; j<items.length; j++) {
								AbstractItemXML item = items[j];
								// Items that are not documents are skipped silently, without a
								// warning line.
								if(item.isDocument()) {
									if(rbLink.isSelected()) {
										// lien seulement si changement de categorie
										if((category.getID() != idc) && category.acceptDrop(item.getType(), 'S')) {
											if(!params.clientXML.addLink(item.getIDD(), category.getID()))
												sb.append(StringHelper.CRLF).append(item.toString());
										} else {
											sb.append(StringHelper.CRLF).append(item.toString());
										}
									} else
									if(rbDup.isSelected()) {
										if(category.acceptDrop(item.getType(), 'D')) {
											String name = item.toString();
											// In the source category the original name is skipped.
											// For item "X" there the names tried are "Copie de X",
											// "Copie de X (2)", "(3)", "(4)"; in another category
											// "X" is tried first.
											int retry = (category.getID() == idc) ? 1 : 0;
											for(; retry<5; retry++) {
												try {
													// nouveau nom à chaque essai si le nom existe déjà
													String str;
													if(retry == 0)		str = name;
													else if(retry == 1)	str = copie+name;
													else				str = copie+name+" ("+retry+")";
													// duplicate document
													params.clientXML.copyDocument(item.getIDD(), -1, str, category.getID());
													break;
												} catch(Exception ex) {
													// An exception whose text contains "#NAME:" moves on
													// to the next name; any other exception leaves
													// runClient.
													if(ex.toString().indexOf("#NAME:") >= 0) {
														// continue -> retry
													} else {
														throw ex;
													}
												}
											}
											// break leaves retry at 4 or less, so 5 here means
											// every name was rejected.
											if(retry > 4) {
												sb.append(StringHelper.CRLF).append(item.toString());
											}
										} else {
											sb.append(StringHelper.CRLF).append(item.toString());
										}
									} else
									if(rbMove.isSelected()) {
										if(item.isLink()) {
											// The link is removed from idc only after addLink
											// succeeds, so a failed add never loses the item's
											// link.
											if(category.acceptDrop(item.getType(), 'S') && params.clientXML.addLink(item.getIDD(), category.getID())) {
												params.clientXML.removeLink(item.getIDD(), idc);
											} else {
												sb.append(StringHelper.CRLF).append(item.toString());
											}
										} else {
											// A plain document changes category only when the
											// target differs from the source and accepts the type
											// with 'D'.
											if((category.getID() != idc) && category.acceptDrop(item.getType(), 'D')) {
												// changement de categorie
												if(!params.clientXML.setCategory(item.getIDD(), category.getID())) {
													sb.append(StringHelper.CRLF).append(item.toString());
												}
											} else {
												sb.append(StringHelper.CRLF).append(item.toString());
											}
										}
									}
								}
							}
						}
					}
				});
				// end of multi-client
				if(sb.length() > 0) {
					JTextArea ta = new JTextArea(
						I18n.AToms.tr("Certaines opérations ont été annulées à cause de restrictions\n"+
							"sur les fiches admises dans les catégories.")+
						StringHelper.CRLF+sb.toString(), 8, 48);
					JOptionPane.showMessageDialog(this, new JScrollPane(ta),
						I18n.AToms.tr("Avertissement"), JOptionPane.WARNING_MESSAGE);
				} else {
					dispose();
				}
			} else
			if(event.getSource() == bCancel) {
				// cancel
				dispose();
			}
		} catch(Exception e) {
			// Covers errors raised inside the batch, such as non-name failures from copyDocument,
			// and the dialog stays open.
			params.showErrorMessage(this, e);
		}
	}	// actionPerformed(ActionEvent)


	// fin de classe
}	// DialogCopy
