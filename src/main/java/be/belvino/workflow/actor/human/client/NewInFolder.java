package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.util.Item;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.ui.player.XmlEditor;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Doc crée:
 * - category<br>
 * - un dossier (à la main!)<br>
 * - la liste des forms qui (doivent) avoir le mime dossier que celui-ci<br>
 * - une fiche vide<br>
 * - un formulaire pour cette fiche<br>
 */
public class NewInFolder extends be.belvino.workflow.actor.human.NewInFolder implements ClientActor
{
	public void edit(Object parent, Object info) throws Exception
	{
		WorkflowGraph wg=(WorkflowGraph)info;

		Item[] editor=Editor.getEditorsFor(wg.editor.params, null);
		Item selectedItem=null;
		//Attention: un formulaire peut avoir le même id,
		//au quel cas on prend le plus récent!
		if(form>=0) for(int i=editor.length-1;i>=0;i--) if(editor[i].id==form)
		{
			selectedItem=editor[i];
			break;
		}
		Item item=(Item)JOptionPane.showInputDialog((JDialog)parent, I18n.AToms.tr("Choisissez un formulaire"), I18n.AToms.tr("Formulaire"), JOptionPane.QUESTION_MESSAGE, null, editor, selectedItem);
		// Cancelling keeps the previous form.
		if(item!=null) form=item.id;
	}

	public boolean executeOnClient(Context context) throws Exception
	{
		//BEFORE, AVOID TO MAKE THE FOLDER THEN RECOVER FROM ERROR
		//which is tricky.. better get these guys BEFORE

		//-- form ----
		//asks for form tag
		String tag=context.params.clientXML.getDocumentMeta(form, "SWING_FORM_TAG");
		if(tag==null)
		{
			JOptionPane.showMessageDialog(null, I18n.AToms.tr("Impossible de charger le formulaire."), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
			System.err.println("swingForm not found "+form);
			return false;
		}

		//-- folder ---
		int folderId=context.params.clientXML.getDocumentFolder(context.idd);
		// An existing folder is reused. Otherwise the document is converted, and a non-positive id
		// means the conversion failed.
		if(folderId<=0) //le document n'est pas encore un folder
		{
			//hop on le crée direct!
			folderId=context.params.clientXML.setDocumentFolder(context.idd, true);
			if(folderId<=0)
			{
				JOptionPane.showMessageDialog(null, I18n.AToms.tr("Impossible de transformer le document en folder."), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				System.err.println("Cannot set document "+context.idd+" to folder");
				return false;
			}
		}

		//-- edit file ----
		String[] editor={"be.belvino.xml.text.form.swing.FormPlayer", String.valueOf(form)};
		// The new record is created unnamed inside the folder and destroyed if the editor is not
		// confirmed.
		int idd=context.params.clientXML.addDocument(null, new Document(new Element(tag)), folderId);

		if(XmlEditor.edit(editor, context.owner, context.params, tag, idd, -1, false, true, false)) return true;
		else
		{
			context.params.clientXML.destroyDocument(idd);
			return false;
		}
	}
}
