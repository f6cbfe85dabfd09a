/*
 * Lets a workflow step upload a user-chosen file into a media resource. The target is set in one
 * of three exclusive fields: a category in which a new resource is created, a fixed resource id,
 * or an XPath evaluated on the client document. edit maps these onto an UploadMediaInterface
 * dialog and back, clearing the two unused fields. executeOnClient filters a file chooser on
 * formats listed by the server, resolves the resource, sends the file and can store the new
 * resource and file ids in context variables. When no file is added, validNoFile decides whether
 * the step may continue.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.ExtensionFileFilter;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xpath.ExtendedJDOMXPath;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;

public class UploadMedia extends be.belvino.workflow.actor.human.UploadMedia 
	implements ClientActor {
	
	@Override
	public void edit(Object parent, Object graph) throws Exception {
		Params params = ((WorkflowGraph)graph).editor.params;
 		UploadMediaInterface dlg = new UploadMediaInterface((JDialog) parent);
 		
 		dlg.message.setText(message);
 		// The radio button for the first non-null field is clicked, checked in the order category,
 		// media, XPath; when all three are null, none is clicked.
 		if (mediaCat != null) dlg.typeCat.doClick();
 		else if (media != null) dlg.typeMedia.doClick();
 		else if (mediaXPath != null) dlg.typeMediaFromDoc.doClick();
 		
 		dlg.mediaCat.set(params, mediaCat, null, I18n.AToms.tr("Catégorie"));
		dlg.media.set(params, media, null, null);
		dlg.mediaXPath.setText(mediaXPath);
		dlg.resourceName.setText(resourceName);
		dlg.resourceId.setText(resourceId); 
		dlg.fileId.setText(fileId);
		dlg.validNoFile.setSelected(validNoFile);
 		
		dlg.setVisible(true);
		
		if (dlg.isOK()) {
 			message = dlg.message.getText();
 			// Only the selected mode is kept and the others are nulled, so executeOnClient's
 			// checks in the same order find exactly one.
 			if (dlg.typeCat.isSelected()) {
 				mediaCat = dlg.mediaCat.id;
 				mediaXPath = null;
 				media = null;
 			} else if (dlg.typeMedia.isSelected()) {
 				media = dlg.media.id;
 				mediaXPath = null;
 				mediaCat = null;
 			} else {
 				media = null;
 				mediaCat = null;
 				mediaXPath = dlg.mediaXPath.getText().trim();
 			}
 			// Each optional variable or name goes through getStringOrNull, and executeOnClient
 			// skips any that is null.
 			resourceName = StringHelper.getStringOrNull(dlg.resourceName.getText());
 			resourceId = StringHelper.getStringOrNull(dlg.resourceId.getText());
 			fileId = StringHelper.getStringOrNull(dlg.fileId.getText());
 			validNoFile = dlg.validNoFile.isSelected();
 		}
	}
	
	@Override
	public boolean executeOnClient(final Context context) throws Exception {
		
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(message);
		chooser.setApproveButtonText(I18n.AToms.tr("Ajouter le fichier"));
		chooser.setAcceptAllFileFilterUsed(false);

		// Extensions come from the "ext" attribute of each format child of the server metadata's
		// "formats" element; HTML, JPEG and TIFF are always added on top.
		Element root = context.params.clientMM.getMetaInfo(null,context.params.id_langue).getRootElement();
		ExtensionFileFilter filter = new ExtensionFileFilter(I18n.AToms.tr("Fichiers"));
		List formats = root.getChild("formats").getChildren("format");
		for (Iterator it=formats.iterator(); it.hasNext(); )
			filter.add(((Element)it.next()).getAttributeValue("ext"));
		filter.add("HTML");
		filter.add("JPEG");
		filter.add("TIFF");
		chooser.setFileFilter(filter);
		// Labelled block: break select skips the upload and falls through to the validNoFile
		// handling, as a cancel does.
		select: {
			if (chooser.showOpenDialog(context.owner) == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				String fileName = file.getName();
				int idx = fileName.lastIndexOf('.');
				// "photo.jpg" gives idx 5, so the name is "photo" and the format "jpg"; ".jpg"
				// (idx 0) and "photo" (idx -1) are rejected.
				if (idx > 0) { // index 0 => le fichier est un .xxx
					String media;
					if (mediaCat != null) { // On veut créer une ressource
						// On utilise le même nom que le fichier, sauf si on a explicitement
						// demandé un autre nom
						String name;
						// The new resource takes the file name without its extension, unless
						// resourceName is set; in that case it is expanded with the context
						// variables.
						if (resourceName == null) name = fileName.substring(0, idx);
						else name = StringHelper.replace(resourceName, context.info);
						media = context.params.clientMM.createRessource(
								mediaCat, 
								"0",
								name);
						// The newly created resource id is stored in the variable that resourceId
						// names.
						if (resourceId != null) context.info.set(resourceId, media);
					} else if (this.media != null) {
						media = this.media; // On a déjà la référence
					} else if (mediaXPath != null) {
						Document drprs = context.params.clientXML.getDocument(context.idd, false);
						Object o = new ExtendedJDOMXPath(mediaXPath).selectSingleNode(drprs);
						if (o == null) {
							JOptionPane.showMessageDialog(
									context.owner, 
									I18n.AToms.tr("Impossible de récupérer la ressource où enregistrer le fichier depuis le document"),
									I18n.AToms.tr("Erreur"),
									JOptionPane.ERROR_MESSAGE);
							break select;						
						}
						media = JDomHelper.toString(o);
					} else {
						// Reached only when all three target fields are null.
						System.out.println("One of mediaCat media mediaXPath must be non null");
						return false;
					}
					String format = fileName.substring(idx+1);
					// The returned server id is stored in the variable named by fileId, when one
					// is set.
					String serverFileId = context.params.clientMM.newFile(
							file,
							format,
							media,
							"0",
							"20",
							context.params.login,
							fileName,
							null,
							false);
					if (fileId != null) context.info.set(fileId, serverFileId);
					return true;
				}
				// A file without an extension is not uploaded; after this message the validNoFile
				// handling below runs.
				JOptionPane.showMessageDialog(
						context.owner, 
						I18n.AToms.tr("Le fichier n'a pas d'extension"),
						I18n.AToms.tr("Erreur"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
		// Reached after a cancel, an unresolved XPath or a missing extension; option 0 returns
		// true, while the other option or closing the dialog returns false.
		if (validNoFile) {
			String[] options = {I18n.AToms.tr("Continuer sans ajouter de fichier"), I18n.AToms.tr("Choisir un fichier plus tard")};
			return JOptionPane.showOptionDialog(context.owner, I18n.AToms.tr("Voulez-vous continuer sans fournir de fichier?"), I18n.AToms.tr("Continuer"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]) == 0;
		} else {
			return false;
		}
	}
}
