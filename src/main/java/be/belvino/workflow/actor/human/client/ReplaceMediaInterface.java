/*
 * A modal dialog that collects the XPath locating a media resource and whether the step may
 * continue without a file. ReplaceMedia.edit fills the two fields, shows the dialog and reads the
 * fields back only when isOK is true; close checks the input when the dialog is confirmed.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.xpath.ExtendedJDOMXPath;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

class ReplaceMediaInterface extends SimpleDialog {
	
	/**
	 * Package-visible so that ReplaceMedia reads and writes these fields directly.
	 */
	final JTextField mediaXPath;
	final JCheckBox validNoFile;
	/**
	 * Set by close; stays false until a confirmation has been requested.
	 */
	private boolean ok;
	
	ReplaceMediaInterface(JDialog owner) {
		super(owner, null, true);
		setTitle(I18n.AToms.tr("Remplacer un fichier dans un média"));
		GridBagLayout gbl = new GridBagLayout();
		panelMain.setLayout(gbl);
		JLabel lblMedia = new JLabel(I18n.AToms.tr("Média depuis le document"));
		panelMain.add(lblMedia, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,4,4), 0, 0));
		
		mediaXPath = new JTextField();
		mediaXPath.setToolTipText(I18n.AToms.tr("XPath (ExtendedJDOMXPath) permettant de récupérer l'identifiant de la ressource"));
		panelMain.add(mediaXPath, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,4,0), 0, 0));
				
		validNoFile = new JCheckBox(I18n.AToms.tr("Autoriser à continuer sans supprimer de fichier"));
		panelMain.add(validNoFile, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,4,0), 0, 0));
		
		Utils.pack(this);
	}
	
	boolean isOK() {
		return ok;
	}
	
	@Override
	protected String close(boolean ok) throws Exception {
		this.ok = ok;
		if (ok) {
			String xpath = mediaXPath.getText().trim();
			if ("".equals(xpath)) {
				return I18n.AToms.tr("Vous devez fournir un XPath pour trouver la ressource où supprimer un fichier");
			}
			try {
				// Building the expression only checks that it parses; the object is discarded.
				new ExtendedJDOMXPath(xpath);
			} catch (Exception ex) {
				ex.printStackTrace();
				return I18n.AToms.tr("Expression xpath invalide ({0})", new Object[] {
						ex.getMessage()
				});
			}
		}
		return null;
	}
	
}
