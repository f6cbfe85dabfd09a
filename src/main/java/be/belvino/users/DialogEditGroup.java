/*
 * Modal dialog that creates, renames or deletes one group through params.clientUSER. The
 * constructors build the form in init, which ends with setVisible(true); on a modal dialog that
 * call blocks, so open returns only after the dialog is closed, and the caller then reads modified
 * and getGroup. A null idg2 means that OK creates a new group under the parent idg1. Otherwise the
 * current name of idg2 is fetched, and OK sends a rename only if the text differs from it.
 */
package be.belvino.users;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class DialogEditGroup extends JDialog implements ActionListener {
private final Params params;
/** ID du groupe parent */
private final String idg1;
/** nom du groupe édité (vide si new) */
private String original;
/** ID du groupe édité (null si new) */
private String idg2;
/** nom du groupe */
private JTextField tfName;
/** si la base a été modifiée (groupe créé, renommé ou supprimé) */
boolean modified;
private JButton bKill,bOk,bCancel;

DialogEditGroup(JFrame owner,Params params,String idg1,String idg2) throws Exception {
	super(owner,I18n.AToms.tr("Editer un groupe"),true);
	this.params=params;
	this.idg1=idg1;
	init(idg2);
	}
DialogEditGroup(JDialog owner,Params params,String idg1,String idg2) throws Exception {
	super(owner,I18n.AToms.tr("Editer un groupe"),true);
	this.params=params;
	this.idg1=idg1;
	init(idg2);
	}
/**
 * Picks the superconstructor that matches the owner's type; any other Window, including null, is
 * rejected with IllegalArgumentException.
 */
static DialogEditGroup open(Window owner,Params params,String idg1,String idg2) throws Exception {
	if (owner instanceof JFrame) return new DialogEditGroup((JFrame)owner,params,idg1,idg2);
	if (owner instanceof JDialog) return new DialogEditGroup((JDialog)owner,params,idg1,idg2);
	throw new IllegalArgumentException("invalid owner "+owner);
	}

private void init(String idg) throws Exception {
	idg2=idg;
	// The group ID is added to the title only when an existing group is edited.
	if (idg!=null) this.setTitle(this.getTitle()+" ("+idg+")");
	this.getContentPane().setLayout(new BorderLayout());
	this.getContentPane().add(new JLabel(I18n.AToms.tr("Nom")+" : "),BorderLayout.WEST);
	this.getContentPane().add(tfName=new JTextField(32),BorderLayout.CENTER);
	final JPanel panel=new JPanel(new FlowLayout());
	this.getContentPane().add(panel,BorderLayout.SOUTH);
	panel.add(bOk=ToolkitHelper.createButton("OK"));
	bOk.addActionListener(this);
	panel.add(bCancel=ToolkitHelper.createButton("CANCEL"));
	bCancel.addActionListener(this);
	panel.add(bKill=new JButton(I18n.AToms.tr("Supprimer"),AbstractModule.getDecoratedIcon("images/32x32/group.png","16x16/trash.png")));
	bKill.addActionListener(this);
	this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	Utils.pack(this);
	// original keeps the name as loaded, so OK sends setGroupName only when the trimmed text
	// differs from it.
	if (idg!=null) {
		this.original=params.clientUSER.getGroupName(idg);
		tfName.setText(original);
		}
	else this.original="";
	getRootPane().setDefaultButton(bOk);
	Utils.setFont(this,AbstractModule.MINI_FONT);
	this.setVisible(true);
	}

String getGroup() { return idg2; }

@Override
public void actionPerformed(ActionEvent e) {
	Object bouton=e.getSource();
	try {
		if (bouton==bOk) {
			final String name=tfName.getText().trim();
			// A blank or whitespace-only name leaves the dialog open and sends nothing.
			if (name.length()>0) {
				if (idg2==null) {
					this.idg2=params.clientUSER.createGroup(idg1,name);
					modified=true;
					}
				else if (!name.equals(original)) {
					params.clientUSER.setGroupName(idg2,name);
					modified=true;
					}
				this.dispose();
				}
			}
		else if (bouton==bCancel) this.dispose();
		else if (bouton==bKill) {
			if (idg2!=null) {
				// deleteGroup returns false when the group was not removed. An admin can then
				// confirm a forced destroyGroup, while other users only get a message and the
				// dialog stays open.
				if (params.clientUSER.deleteGroup(idg2)) {
					// Clearing idg2 makes getGroup return null after a deletion, which, together
					// with modified=true, tells the caller the group is gone.
					idg2=null;
					modified=true;
					this.dispose();
					}
				else if (!params.isAdmin()) {
					JOptionPane.showMessageDialog(this,I18n.AToms.tr("Groupe non vide"));
					}
				else {
					if (JOptionPane.showConfirmDialog(this,I18n.AToms.tr("Souhaitez-vous vraiment supprimer la categorie ?"),I18n.AToms.tr("Confirmation"),JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION) {
						params.clientUSER.destroyGroup(idg2);
						idg2=null;
						modified=true;
						dispose();
						}
					}
				}
			else this.dispose();
			}
		}				
	catch (Exception ex) { params.showErrorMessage(this,ex);}
	}

}
