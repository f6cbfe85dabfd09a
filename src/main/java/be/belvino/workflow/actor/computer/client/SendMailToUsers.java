/*
 * Client-side editor for a "send mail to users" workflow actor. It shows a modal dialog that is
 * pre-filled from the inherited subject, from, reply and text fields, and writes the edited values
 * back into them. The edit method opens the dialog and waits for it to close, then turns a blank
 * subject or text into null. Inside the dialog, the recipient button updates the inherited users
 * field straight away. The OK button checks that subject and text are not empty before it stores
 * anything.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.users.DialogPickMulti;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.syntax.JEditTextArea;
import be.belvino.util.swing.syntax.tokenmarker.ATomsParamTokenMarker;
import be.belvino.workflow.editor.WorkflowGraph;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public final class SendMailToUsers extends be.belvino.workflow.actor.computer.SendMailToUsers {

	public void edit(final Object object, Object otherObject) throws Exception{

		//display the dialog
		JDialog dialog=(JDialog) object;
		WorkflowGraph graph=(WorkflowGraph) otherObject;
		// The dialog is modal and calls setVisible(true) in its own constructor, so this line
		// returns only after the dialog has been disposed, and the cleanup below sees the final
		// values.
		new DialogEdit(graph,dialog);

		//cleanup
		if (subject!=null){
			// A subject of "  " trims to "" and is then stored as null, so later code only has to
			// test for null.
			subject=subject.trim();
			if (subject.length()==0) subject=null;
		}
		if (text!=null){
			text=text.trim();
			if (text.length()==0) text=null;
		}
	}

	/**
	 * Holds the input widgets and the graph, which gives access to the editor parameters used by
	 * the user picker.
	 */
	private final class DialogEdit
	extends JDialog
	implements ActionListener{

		private JTextField tfSubject,tfReply,tfFrom;
		private JEditTextArea taText;
		private JButton bRecipient;
		private JButton bOk,bCancel;

		private WorkflowGraph graph;

		DialogEdit(WorkflowGraph graph,JDialog dial) throws Exception{
			// Passing true makes the dialog modal, and that modality is what makes edit block
			// until OK or Cancel.
			super(dial,I18n.AToms.tr("Envoi de mail"),true);
			this.graph=graph;
			getContentPane().setLayout(new BorderLayout());

			JPanel panel;
			getContentPane().add(panel=new JPanel(new TableLayout(2)),BorderLayout.NORTH);
			panel.add(new JLabel(I18n.AToms.tr("Destinataires :")));
			panel.add(bRecipient=new JButton(I18n.AToms.tr("Utilisateurs")));
			bRecipient.addActionListener(this);
			panel.add(new JLabel(I18n.AToms.tr("Sujet :")));
			// Fields are filled from the outer instance's current values. A null value shows as an
			// empty field.
			panel.add(tfSubject=new JTextField(subject,40));
			panel.add(new JLabel(I18n.AToms.tr("De :")));
			panel.add(tfFrom=new JTextField(from,40));
			panel.add(new JLabel(I18n.AToms.tr("Répondre à :")));
			panel.add(tfReply=new JTextField(reply,40));

			taText=new JEditTextArea(true);
			taText.setText(text);
			taText.setTokenMarker(new ATomsParamTokenMarker());
			getContentPane().add(taText,BorderLayout.CENTER);
			taText.setBorder(new TitledBorder("Texte"));

			JPanel pBottom;
			getContentPane().add(pBottom=new JPanel(new FlowLayout()),BorderLayout.SOUTH);
			pBottom.add(bOk=new JButton(I18n.AToms.tr("OK"),ToolkitHelper.getIcon("images/ok.gif")));
			bOk.addActionListener(this);
			pBottom.add(bCancel=new JButton(I18n.AToms.tr("Annuler"),ToolkitHelper.getIcon("images/cancel.gif")));
			bCancel.addActionListener(this);

			Utils.pack(this);
			setVisible(true);
		}

		public void actionPerformed(ActionEvent e){
			try{
				Object source=e.getSource();

				if (source==bRecipient){
					// The picked users are stored as soon as the picker returns, not on OK, so a
					// later Cancel keeps this choice.
					users=DialogPickMulti.select(this,graph.editor.params,users);
					return;
				}

				if (source==bCancel){
					dispose();
					return;
				}
				// Events from any other source are ignored.
				if (source!=bOk) return;

				//subject
				String subject=tfSubject.getText().trim();
				// A blank subject shows an error and returns without dispose, so the user can
				// correct it.
				if (subject.length()==0){
					JOptionPane.showMessageDialog(this,
						I18n.AToms.tr("Pas de sujet"),I18n.AToms.tr("Erreur"),
						JOptionPane.ERROR_MESSAGE);
					return;
				}

				//text
				String text=taText.getText().trim();
				if (text.length()==0){
					JOptionPane.showMessageDialog(this,
						I18n.AToms.tr("Pas de texte"),I18n.AToms.tr("Erreur"),
						JOptionPane.ERROR_MESSAGE);
					return;
				}

				//if everything ok
				SendMailToUsers.this.reply=tfReply.getText().trim();
				SendMailToUsers.this.from=tfFrom.getText().trim();
				SendMailToUsers.this.subject=subject;
				SendMailToUsers.this.text=text;
				dispose();
			}catch(Exception ex){
				// Any failure is only printed, and the dialog stays open.
				ex.printStackTrace();
			}
		}
	}
}
