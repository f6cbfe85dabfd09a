/*
 * A modal, always-on-top dialog collects a title and a URL for one web link and passes them to
 * ModuleWEB. The constructor picks add or edit mode from whether a URL was given, then init builds
 * the form and shows it. Showing a modal dialog blocks the constructor until the dialog is
 * disposed. On OK the fields are checked, '|' is removed from the title, and the link goes to
 * addUrl or modifyUrl. Cancel or closing the window only disposes the dialog.
 */
package be.belvino.webTool;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.verifier.RequiredInputVerifier;
import be.belvino.util.swing.verifier.URLInputVerifier;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DialogWebLink extends JDialog implements ActionListener {
	private final ModuleWEB parent;
	private JButton ok, cancel;
	private JTextField title, url;
	private final boolean add;

	public DialogWebLink(ModuleWEB parent, String pUrl, String pTitle) {
		super();
		this.parent = parent;
		setAlwaysOnTop(true);
		setModal(true);
		// A null URL means a new link; any given URL, even an empty one, opens the dialog in edit
		// mode, which makes ModuleWEB replace the selected link.
		this.add = pUrl == null;
		init(pUrl, pTitle);
	}

	private void init(String pUrl, String pTitle) {
		getContentPane().setLayout(new BorderLayout());
		setTitle(I18n.AToms.tr("Ajout d'un lien web"));
		JPanel jp = new JPanel(new GridBagLayout());

		GridBagConstraints gbc0 = new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
		GridBagConstraints gbc1 = new GridBagConstraints(1, 0, 1, 1, 0.5D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		jp.add(new JLabel(I18n.AToms.tr("Intitulé") + " : "), gbc0);
		jp.add(title = new JTextField(pTitle == null ? "" : pTitle), gbc1);
		new RequiredInputVerifier(title);

		gbc0.gridy++;
		jp.add(new JLabel(I18n.AToms.tr("URL :")), gbc0);
		gbc1.gridy++;
		jp.add(url = new JTextField(pUrl != null ? pUrl : "http://", 50), gbc1);
		getContentPane().add(jp, BorderLayout.CENTER);
		new URLInputVerifier(url, true);

		jp = new JPanel();
		jp.add(ok = ToolkitHelper.createButton("OK"));
		jp.add(cancel = ToolkitHelper.createButton("CANCEL"));
		ok.addActionListener(this);
		cancel.addActionListener(this);
		getContentPane().add(jp, BorderLayout.SOUTH);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		Utils.pack(this);
		// The dialog is modal, so this call returns only after actionPerformed or the window close
		// disposes it.
		setVisible(true);
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == ok) {
			String url = StringHelper.getStringTrimOrNull(this.url.getText());
			String name = StringHelper.getStringTrimOrNull(title.getText());
			
			// Messages are collected rather than returned early, so a missing title and a bad URL
			// are reported together, separated by newlines.
			String errorString = null;
			if (name == null) {
				errorString = I18n.AToms.tr("Veuillez fournir l'intitulé.");
			}
			if (url == null) {
				if (errorString == null) {
					errorString = I18n.AToms.tr("Veuillez fournir l'URL.");
				} else {
					errorString += '\n' + I18n.AToms.tr("Veuillez fournir l'URL.");
				}
			} else {
				// Reuses the verifier attached to the URL field, so the OK check applies the same
				// rule as the field's own input check.
				if (!this.url.getInputVerifier().verify(this.url)) {
					if (errorString == null) {
						errorString = I18n.AToms.tr("L'URL est incorrecte.");
					} else {
						errorString += '\n' + I18n.AToms.tr("L'URL est incorrecte.");
					}
				}
			}
			
			if (errorString != null) {
				JOptionPane.showMessageDialog(this, new JLabel(errorString), I18n.AToms.tr("Attention"), JOptionPane.ERROR_MESSAGE);
			} else {
				try {
					if (add) {
						// ModuleWEB stores each link as "title|url" and splits at the first '|',
						// so a '|' left in the title would move part of it into the URL.
						this.parent.addUrl(url, name.replace("|", ""));
					} else {
						this.parent.modifyUrl(url, name.replace("|", ""));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				dispose();
			}
		} else {
			dispose();
		}
	}
}
