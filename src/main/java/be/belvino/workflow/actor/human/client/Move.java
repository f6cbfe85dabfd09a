/*
 * A client-side step that lets the user reassign the current document's main category from a
 * configured set. edit stores that set through a multi-pick, and executeOnClient opens the
 * document in the editor, then offers a single pick limited to the set, and saves the result.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xml.edit.DialogPickCat;
import be.belvino.xml.edit.Editor;

public final class Move extends be.belvino.workflow.actor.human.Move implements ClientActor
{
	public void edit(Object parent, Object info) throws Exception
	{
		WorkflowGraph wg=(WorkflowGraph)info;

		//choix des categorie multiple
		DialogPickCat.selectMulti(parent, wg.editor.params, I18n.AToms.tr("Choisissez les catégories où les documents pourront être déplacés"), categories, null);
	}

	public boolean executeOnClient(Context context) throws Exception
	{
		// With no configured categories there is nothing to offer, so the step fails.
		if(categories.isEmpty()) return false;

		try
		{
			String type=context.params.clientXML.getDocumentType(context.idd);
			Editor.edit(context.owner, context.params, type, context.idd, -1);
		}
		catch(Exception e)
		{
			// An editor failure is only printed; the category choice still follows.
			e.printStackTrace();
		}

		String c=null;

		int catId=context.params.clientXML.getMainCategory(context.idd);
		// A non-positive main category leaves c null, so nothing is preselected.
		if(catId>0) c=String.valueOf(catId);

		c=DialogPickCat.select(context.owner, context.params, I18n.AToms.tr("Choisissez la catégorie principale du document"), c, categories);
		if(c==null) return false;
		return context.params.clientXML.setCategory(context.idd, Integer.parseInt(c));
	}
}
