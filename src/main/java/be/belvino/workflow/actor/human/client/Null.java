package be.belvino.workflow.actor.human.client;

import be.belvino.awt.Utils;
import be.belvino.util.swing.translate.LocaleChooserGroup;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xml.edit.Editor;

import javax.swing.JDialog;

/**
 *  This actor ask a yes/no to confirm something.
 *  You can specify different langs.
 */
public final class Null extends be.belvino.workflow.actor.human.Null implements ClientActor
{
	/**
	 * Settings are copied back only on OK. confirmMessage is cleared first so languages removed in
	 * the dialog do not linger.
	 */
	public void edit(Object parent, Object info) throws Exception
	{
		WorkflowGraph wg=(WorkflowGraph)info;
                LocaleChooserGroup lcg = LocaleChooserGroup.fromParams(wg.editor.params);
		lcg.setUseValidation(false); // we dont require all languages here

		NullInterface dlg = new NullInterface((JDialog)parent, lcg);
		dlg.cbConfirm.setSelected(!shouldConfirm);
		dlg.cbConfirm.doClick(0); // toggles to shouldConfirm and fires the action so dependent fields follow
		dlg.cbShowDoc.setSelected(showDocument);
		dlg.confirmMessage.setValues(confirmMessage);
		Utils.pack(dlg);
		dlg.setVisible(true);
		if(dlg.isOK())
		{
			shouldConfirm=dlg.cbConfirm.isSelected();
			showDocument=dlg.cbShowDoc.isSelected();
			confirmMessage.clear();
			confirmMessage.putAll(dlg.confirmMessage.getValues());
		}
	}

	public boolean executeOnClient(Context context) throws Exception
	{
		// Always returns true. A viewer failure is only printed, so the workflow continues.
		if(!showDocument) return true;

		try
		{
			Editor.edit(context.owner, context.params, null, context.idd, -1, true, true, false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
}
