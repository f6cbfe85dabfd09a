/*
 * Modal dialog that creates or edits one user: identity fields, a password with a live quality
 * gauge, an optional lock flag, group membership in a GroupTree and a table of the user's rights.
 * init ends with setVisible(true) on a modal dialog, so open returns only after the dialog closes,
 * and callers then read modified and getUser. Save sends setUserInfo, which returns the user's ID.
 * It then saves the groups, reloads both the tree and the rights table, and sends a lock change
 * only if the checkbox moved. Every change to the password text recalculates the gauge through the
 * DocumentListener methods.
 */
package be.belvino.users;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.RunnableClient;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.verifier.MailAddressInputVerifier;
import be.belvino.util.swing.verifier.RegexInputVerifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class DialogEditUser extends JDialog implements ActionListener,DocumentListener {
/**
 * Gauge colours used by changed(): COLOR_0 below 50%, COLOR_1 from 50 to 99%, COLOR_2 at 100%.
 */
private final Color COLOR_0=Color.RED;
private final Color COLOR_1=Color.ORANGE;
private final Color COLOR_2=Color.GREEN.darker();
private final Params params;
/** ID du groupe parent */
private final String idg;
/** ID de l'utilisateur édité (null si nouvel utilisateur) */
private String idu;
/** Nom de la fiche Utilisateur */
private JTextField tfRecordName;
/** prénom */
private JTextField tfFirstName;
/** nom */
private JTextField tfLastName;
/** login */
private JTextField tfLogin;
/** adresse e-mail */
private JTextField tfMail;
/** nouveau mot de passe en clair */
private JTextField tfPassword;
private JCheckBox cbLocked;
/** qualité du mot de passe */
private JProgressBar quality;
/** remarques */
private JTextArea taInfo;
/** groupes */
private GroupTree groups;
/** si la base a été modifiée (user créé ou supprimé) */
boolean modified;
private JButton bKill,bSave,bClose;
private ModuleUSER.RightModel model;

private DialogEditUser(JFrame owner,Params params,String idg,String idu) throws Exception {
	super(owner,I18n.AToms.tr("Editer un utilisateur"),true);
	this.params=params;
	this.idg=idg;
	init(idu);
	}
private DialogEditUser(JDialog owner,Params params,String idg,String idu) throws Exception {
	super(owner,I18n.AToms.tr("Editer un utilisateur"),true);
	this.params=params;
	this.idg=idg;
	init(idu);
	}

/**
 * Picks the superconstructor that matches the owner's type; any other Window, including null,
 * raises IllegalArgumentException.
 */
static DialogEditUser open(Window owner,Params params,String idg,String idu) throws Exception {
	if (owner instanceof JFrame) return new DialogEditUser((JFrame)owner,params,idg,idu);
	if (owner instanceof JDialog) return new DialogEditUser((JDialog)owner,params,idg,idu);
	throw new IllegalArgumentException("invalid owner "+owner);
	}

private void init(String idu) throws Exception {
	this.idu=idu;
	if (idu!=null) this.setTitle(this.getTitle()+" ("+idu+")");
	this.getContentPane().setLayout(new BorderLayout());
	final JSplitPane sp=new JSplitPane();
	this.getContentPane().add(sp,BorderLayout.CENTER);
	JPanel panel=new JPanel(new TableLayout(2,false,true));
	sp.setLeftComponent(panel);
	panel.add(new JLabel(I18n.AToms.tr("Prénom")+" : ",SwingConstants.RIGHT));
	panel.add(tfFirstName=new JTextField(32));
	panel.add(new JLabel(I18n.AToms.trc("nom de famille","Nom")+" : ",SwingConstants.RIGHT));
	panel.add(tfLastName=new JTextField(32));
	panel.add(new JLabel(I18n.AToms.tr("Identifiant")+" : ",SwingConstants.RIGHT));
	panel.add(tfLogin=new JTextField(32));
	// The login must be 3 to 60 printable characters and the password 5 to 30; the password rule's
	// last argument is true only when a user is being created.
	new RegexInputVerifier(tfLogin,"^\\p{Print}{3,60}$",true);
	panel.add(new JLabel(I18n.AToms.tr("Mot de passe")+" : ",SwingConstants.RIGHT));
	panel.add(tfPassword=new JTextField(32));
	new RegexInputVerifier(tfPassword,"^\\p{Print}{5,30}$",(idu==null));
	panel.add(new JLabel(I18n.AToms.tr("Qualité du mot de passe")+" : ",SwingConstants.RIGHT));
	panel.add(quality=new JProgressBar(0,100));
	quality.setEnabled(false);
	quality.setStringPainted(true);
	// The lock checkbox exists only when the MAX_BAD_LOGS meta value parses to a positive number,
	// with 0 as the default. Otherwise cbLocked stays null and is skipped on load and on save.
	if (StringHelper.parseInt(params.clientXML.getATomsMeta("MAX_BAD_LOGS"),0)>0) {
		panel.add(new JLabel(I18n.AToms.tr("Tentatives maximum")+" : ",SwingConstants.RIGHT));
		panel.add(cbLocked=new JCheckBox(I18n.AToms.tr("Utilisateur verrouillé")));
		}
	// The listener is added before the generated password is set, so that setText already updates
	// the gauge.
	tfPassword.getDocument().addDocumentListener(this);
	if (idu==null) tfPassword.setText(StringHelper.getGoodPassword());
	else tfPassword.setToolTipText(I18n.AToms.tr("Laisser vide pour conserver le mot de passe actuel"));
	panel.add(new JLabel(I18n.AToms.tr("adresse e-mail")+" : ",SwingConstants.RIGHT));
	panel.add(tfMail=new JTextField(32));
	new MailAddressInputVerifier(tfMail,false);
	panel.add(new JLabel(I18n.AToms.tr("Remarques")+" : ",SwingConstants.RIGHT));
	panel.add(new JScrollPane(taInfo=new JTextArea(4,48)));
	panel.add(new JLabel(I18n.AToms.tr("Fiche")+" : ",SwingConstants.RIGHT));
	panel.add(tfRecordName=new JTextField(32));
	tfRecordName.setToolTipText(I18n.AToms.tr("Laissez ce champ vide pour définir automatiquement nom+prénom"));
	sp.setRightComponent(new JScrollPane(groups=new GroupTree()));
	// -1 is passed when the user has no ID yet.
	groups.set(params,idu==null?-1:Integer.parseInt(idu));
	model=new ModuleUSER.RightModel(params);
	final JTable table=new JTable(model);
	table.setShowGrid(true);
	panel.add(new JScrollPane(table),"C=2");
	table.setRowHeight(20);
	panel=new JPanel(new FlowLayout());
	this.getContentPane().add(panel,BorderLayout.SOUTH);
	panel.add(bSave=ToolkitHelper.createButton("SAVE"));
	bSave.addActionListener(this);
	panel.add(bClose=ToolkitHelper.createButton("CLOSE"));
	bClose.addActionListener(this);
	panel.add(bKill=new JButton(I18n.AToms.tr("Supprimer"),AbstractModule.getDecoratedIcon("images/32x32/user.png","16x16/trash.png")));
	bKill.addActionListener(this);
	// Delete is disabled when the edited user is the logged-in one. For a new user idu is null, so
	// the comparison is false and the button stays enabled.
	bKill.setEnabled(!params.clientXML.id_user.equals(idu));
	this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	Utils.pack(this,true,true);
	if (idu!=null) {
		final String[] user=params.clientUSER.getUserInfo(idu);
		tfLogin.setText(user[0]);
		tfPassword.setText(user[1]);
		tfFirstName.setText(user[2]);
		tfLastName.setText(user[3]);
		tfMail.setText(user[4]);
		taInfo.setText(user[5]);
		// The record name is shown only when it differs from "first last", in line with the
		// tooltip saying that an empty field gives the automatic name.
		if (!(user[2]+" "+user[3]).equals(user[6])) tfRecordName.setText(user[6]);
		if (cbLocked!=null) {
			// The info array may have seven or eight elements. Without the eighth the lock state
			// is unknown, so the checkbox is disabled and save never sends a lock change.
			if (user.length<8) cbLocked.setEnabled(false);
			else {
				// SOMETIMES 8 elements...
				cbLocked.setSelected(Boolean.parseBoolean(user[7]));
				// The component name stores the loaded lock state as "true" or "false", so save
				// can call setLocked only when the selection changed.
				cbLocked.setName(Boolean.toString(cbLocked.isSelected()));
				}
			}
		}
	Utils.setFont(this,AbstractModule.MINI_FONT);
	changed();
	// This is queued because the modal setVisible below blocks. The runnable runs once the dialog
	// is showing, when a proportional divider location can take effect, and the first rights load
	// happens then.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
			sp.setDividerLocation(0.66);
			reload();
			}
		});
	this.setVisible(true);
	}

/** recharge la table des droits de l'utilisateur */
private void reload() {
	// The data is cleared first and the table refreshed in finally, so the table is redrawn even
	// when the fetch fails; in that case it shows nothing.
	model.data.clear();
	try {
		if (idu!=null) {
			params.clientUSER.multipleSend(new RunnableClient() {
				public void runClient() throws Exception {
					ArrayList<String[]> data=params.clientUSER.getRights(null,idu);
					/* premier sweep pour supprimer les éventuels doublons (double appartenance).
					Seule la dernière occurrence est conservée.*/
					for (int i=data.size()-2;i>=0;i--) {
						String[] s1=data.get(i);
						for (int j=i+1,m=data.size();j<m;j++) {
							String[] s2=data.get(j);
							if (model.equals(s1,s2)) {
								data.remove(i);
								break;
								}
							}
						}
					/* second sweep pour les droits MM: les entrées de la forme ?...?
					sont retirées de la liste */
					for (int i=data.size()-1;i>=0;i--) {
						String[] s1=data.get(i);
						if ("MM".equals(s1[1]) && s1[3].indexOf('?')>=0) {
							String[] t=s1[3].split(";");
							StringBuilder cat=new StringBuilder(s1[3].length());
							for (String pct:t) {
								if (pct.startsWith("?") && pct.endsWith("?")) continue;
								if (cat.length()>0) cat.append(';');
								cat.append(pct);
								}
							s1[3]=cat.toString();
							}
						}
					model.data.addAll(data);
					model.loadNames();
					}
				});
			}
		}
	catch (Exception ex) { params.showErrorMessage(this,ex); }
	finally {
		model.fireTableDataChanged();
		}
	}

String getUser() { return idu; }

public void actionPerformed(ActionEvent e) {
	Object bouton=e.getSource();
	try {
		if (bouton==bSave) {
			// A password with surrounding spaces is only trimmed in the field on this click;
			// nothing is saved, and the user must press Save again.
			String password=tfPassword.getText();
			String pwdTrim=password.trim();
			if (!password.equals(pwdTrim)) {
				tfPassword.setText(pwdTrim);
				}
			else {
				// changed() recomputes the gauge so that the test below uses the current text.
				changed();
				// mot de passe vide conservé pour un utilisateur existant, sinon qualité non nulle
				if ((idu!=null && password.length()<=0) || quality.getValue()!=0) {
					// setUserInfo creates the user when idu is null and returns the ID in both
					// cases; the group save and the lock update below need that ID.
					idu=params.clientUSER.setUserInfo(idg,idu,tfLogin.getText().trim(),password,tfFirstName.getText().trim(),tfLastName.getText().trim(),tfMail.getText().trim(),taInfo.getText().trim(),tfRecordName.getText().trim());
					modified=true;
					// groups.load and reload run even if saving the groups throws, so the tree and
					// the table show what the server holds; the exception still reaches the catch
					// and is shown.
					try {
						groups.save(Integer.parseInt(idu));
						}
					finally { groups.load(); reload(); }
					if (cbLocked!=null && cbLocked.isEnabled()) {
						String lock=Boolean.toString(cbLocked.isSelected());
						if (!lock.equals(cbLocked.getName())) params.clientUSER.setLocked(idu,cbLocked.isSelected());
						}
					}
				else JOptionPane.showMessageDialog(this,I18n.AToms.tr("Le mot de passe doit comporter 5 lettres minimum\net les 2 champs doivent correspondre"),I18n.AToms.tr("Erreur"),JOptionPane.ERROR_MESSAGE);
				}
			}
		else if (bouton==bClose) dispose();
		else if (bouton==bKill) {
			// A user that was never saved has nothing to remove, so the dialog simply closes
			// without asking for confirmation.
			if (idu==null || JOptionPane.showConfirmDialog(this,"Supprimer définitivement cet utilisateur ?",I18n.AToms.tr("Confirmation"),JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION) {
				if (idu!=null) {
					params.clientUSER.deleteGroup(idu);
					idu=null;
					modified=true;
					}
				dispose();
				}
			}
		}				
	catch (Exception ex) { params.showErrorMessage(this,ex);}
	}

/** calcul et affiche la qualité mais ne vérifie PAS le mdp (fait dans InputVerifier) */
private void changed() {
	final String password=tfPassword.getText().trim();
	// For an existing user, an empty field keeps the current password: the gauge shows 0 with an
	// explanatory label instead of a score.
	if (idu!=null && password.length()==0) {
		quality.setValue(0);
		quality.setString(I18n.AToms.tr("Conserver le mot de passe actuel"));
		quality.setForeground(Color.DARK_GRAY);
		}
	else {
		// 0 -> 1
		final int value=Math.round(100.0F*StringHelper.getPasswordQuality(password));
		quality.setValue(value);
		quality.setString(value+"%");
		if (value<50) quality.setForeground(COLOR_0);
		else if (value<100) quality.setForeground(COLOR_1);
		else quality.setForeground(COLOR_2);
		}
	}

/**
 * All three document events call changed(), so typing, deleting and programmatic setText all keep
 * the gauge current.
 */
public void changedUpdate(DocumentEvent doc) { changed(); }

public void insertUpdate(DocumentEvent doc) { changed(); }

public void removeUpdate(DocumentEvent doc) { changed(); }

}
