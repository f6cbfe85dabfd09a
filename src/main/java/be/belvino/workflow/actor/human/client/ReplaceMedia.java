/*
 * Lets a workflow step replace one file of a media resource whose identifier is read from the
 * client document. edit fills a ReplaceMediaInterface dialog with the XPath and the no-file flag,
 * and copies them back only if the dialog was confirmed. executeOnClient evaluates the XPath on
 * the document and loads the resource's files. It replaces the only file directly, or otherwise
 * lets the user pick one from a list; replaceFile then uploads a chosen local file in its place.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.ExtensionFileFilter;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.data.Pair;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xpath.ExtendedJDOMXPath;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jdom.Document;

public class ReplaceMedia extends be.belvino.workflow.actor.human.ReplaceMedia implements ClientActor {
	
	@Override
	public void edit(Object parent, Object graph) throws Exception {
		ReplaceMediaInterface dlg = new ReplaceMediaInterface((JDialog) parent);
		dlg.mediaXPath.setText(mediaXPath);
		dlg.validNoFile.setSelected(validNoFile);
		// The dialog is modal, so the fields are read only after it closes.
		dlg.setVisible(true);
		if (dlg.isOK()) {
			mediaXPath = dlg.mediaXPath.getText().trim();
			validNoFile = dlg.validNoFile.isSelected();
		}
	}
	
	@Override
	public boolean executeOnClient(final Context context) throws Exception {
		Document doc = context.params.clientXML.getDocument(context.idd, false);

		Object o = new ExtendedJDOMXPath(mediaXPath).selectSingleNode(doc);
		// No node matched the XPath, so the resource cannot be found.
		if (o == null) {
			if (validNoFile) {
				String[] options = {I18n.AToms.tr("Continuer sans remplacer de fichier"), I18n.AToms.tr("Choisir un fichier à remplacer plus tard")};
				// With validNoFile, choosing the first option (index 0) returns true; the second
				// option, or closing the dialog (-1), returns false.
				return JOptionPane.showOptionDialog(context.owner, I18n.AToms.tr("Impossible de récupérer la ressource dont on veut remplacer un fichier depuis le document."), I18n.AToms.tr("Erreur"),
						JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]) == 0;				
			} else {
				JOptionPane.showMessageDialog(context.owner, I18n.AToms.tr("Impossible de récupérer la ressource dont on veut remplacer un fichier depuis le document."), I18n.AToms.tr("Erreur"),
					JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		// The matched node's string value is used as the resource identifier for loadFiles.
		String media = JDomHelper.toString(o);
		java.util.List files = context.params.clientMM.loadFiles(media, false);
		if (files.isEmpty()) {
			JOptionPane.showMessageDialog(context.owner, I18n.AToms.tr("La ressource ne contient aucun fichier, rien à remplacer."), I18n.AToms.tr("Pas de fichier à remplacer"),
					JOptionPane.INFORMATION_MESSAGE);			
			// A resource with no files counts as success, since there is nothing to replace.
			return true;
		}
		if (files.size() == 1) {
			return replaceFile(context, (String[]) files.get(0));
		}
		Pair[] pairs = new Pair[files.size()];
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, I18n.AToms.getLocale());
		// Each entry is a String array: info[9] is parsed as a millisecond timestamp, and 0 (also
		// the fallback when it cannot be parsed) appends no date; info[11] is the label.
		for (int n=pairs.length-1; n>=0; n--) {
			String[] info = (String[]) files.get(n);
			long t = StringHelper.parseLong(info[9], 0);
			String title = info[11];
			if (t > 0) title += " " + df.format(new Date(t));
				pairs[n] = new Pair(info, title);
		}
		// Each Pair keeps the original array, so the selected entry's info goes straight to
		// replaceFile; cancelling yields null and false.
		Pair pair = (Pair) JOptionPane.showInputDialog(context.owner, I18n.AToms.tr("Choisissez le fichier à remplacer"), I18n.AToms.tr("Choix"), JOptionPane.QUESTION_MESSAGE, null, pairs, pairs[0]);
		if (pair != null) {
			return replaceFile(context, (String[]) pair.object);
		}
		return false;
	}
	
	private boolean replaceFile(final Context context, String[] info) throws Exception {
		JFileChooser chooser = new JFileChooser();
		
		chooser.setApproveButtonText(I18n.AToms.tr("Remplacer le fichier {0}", new Object[] { info[11] }));

		chooser.setDialogTitle(I18n.AToms.tr("Remplacer le fichier"));
		// Only files with info[3] as their extension can be picked; that value also serves as the
		// filter's description.
		chooser.setAcceptAllFileFilterUsed(false);
		ExtensionFileFilter filter = new ExtensionFileFilter(info[3], info[3]); 
		chooser.setFileFilter(filter);
		if (chooser.showOpenDialog(context.owner) == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			String fileName = file.getName();
			// The picked file is sent together with info[0] of the chosen entry and the local file
			// name.
			context.params.clientMM.sendFile(file, info[0], fileName);
			return true;
		}
		return false;
	}
}
