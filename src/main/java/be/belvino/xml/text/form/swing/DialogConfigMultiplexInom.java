/*
 * Configures a multiplex inom item: the dialog adds no controls of its own and reports failures
 * from the inherited action handling through params. The static save appends the item's three
 * cells to an XML element, and load builds the item's combo box, modelEtat array and etatDefault
 * from documents fetched through the editor's clientXML.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.util.Item;
import be.belvino.xml.text.Editor;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.jdom.Element;

final class DialogConfigMultiplexInom extends be.belvino.xml.text.form.swing.DialogConfig {
	public DialogConfigMultiplexInom(Editor editor, Frame owner, JComponent comp) throws Exception {
		super(editor, owner, comp);
	}

	public DialogConfigMultiplexInom(
		Editor editor,
		Dialog owner,
		JComponent comp)
		throws Exception {
		super(editor, owner, comp);
	}

	protected void init(TablePanel boxLabelField) throws Exception {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			super.actionPerformed(e);
		} catch (Exception ex) {
			// Exceptions from the inherited handling are shown to the user here rather than
			// escaping the listener.
			params.showErrorMessage(this, ex);
		}
	}

	/*************************** STATIC ********************/

	static void save(MultiplexInom inom, Element itemE) {
		// The cells are appended in the fixed order cellDebut, cellFin, cellDuree.
		itemE.addContent(DialogConfig.save(inom.cellDebut));
		itemE.addContent(DialogConfig.save(inom.cellFin));
		itemE.addContent(DialogConfig.save(inom.cellDuree));
	}

	static void load(Editor editor, MultiplexInom inom, Element itemE) {
		try {
			// Any listed document whose id equals idL becomes the default item.
			int idL = editor.getParams().clientXML.getDocumentForAlias(
					"levering_staat_default");
			ArrayList list;
			inom.cbEtat = new JComboBox();
			MultiplexInom mi = inom;
			// Only the text before the first ';' is used as the category alias, so "x;y" looks up
			// "x".
			String idS = mi.getDocStaat().split(";")[0];
			int i = editor.getParams().clientXML.getCategoryForAlias(idS);
			list = editor.getParams().clientXML.getDocuments(null, i, false);
			inom.modelEtat = new Object[list.size()];
			// The variable i, just used for the category id, is reused here as the loop index.
			for (i = 0; i < list.size(); i++) {
				// Each entry is a String array of a numeric id and a label; a non-numeric id
				// throws NumberFormatException, which the catch below handles.
				Item ii =
					new Item(
						Integer.parseInt(((String[]) list.get(i))[0]),
						((String[]) list.get(i))[1]);
				// If several items share idL the last one wins; if none does, etatDefault keeps
				// its previous value.
				if (ii.id == idL)
					inom.etatDefault = ii;
				inom.modelEtat[i] = ii;
			}
		} catch (Exception e3) {
			// A failure is printed and leaves an empty model with no default, not a partly filled
			// one.
			e3.printStackTrace();
			inom.modelEtat = new Object[0];
			inom.etatDefault = null;
		}
	}

}
