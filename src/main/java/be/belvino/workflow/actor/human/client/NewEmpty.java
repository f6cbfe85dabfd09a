/*
 * A client-side step that creates a document holding only an empty root element named by the
 * configured tag, in the configured category, without opening an editor. The name is the next
 * yearly sequence value when a sequence is set, otherwise a translated default. DialogEdit edits
 * the tag, sequence and category, and checks them with input verifiers before storing them.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.ui.player.CategoryLink;
import be.belvino.util.StringHelper;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.verifier.XmlTagInputVerifier;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;

public final class NewEmpty extends be.belvino.workflow.actor.human.NewEmpty implements ClientActor
{
	public void edit(Object parent, Object info) throws Exception
	{
		new DialogEdit((WorkflowGraph)info, (JDialog)parent);
	}

	public boolean executeOnClient(Context context) throws Exception
	{
		// No configured tag means there is no root to create.
		if(tag==null) return false;

		Params params=context.params;
		String name;

		if(sequence!=null) name=String.valueOf(params.clientXML.yearlySequence(sequence));
		else name=I18n.AToms.tr("Nouveau document");

		// The new id replaces context.idd, so later steps work on the created document.
		context.idd=params.clientXML.addDocument(name, new Document(new Element(tag)), StringHelper.parseInt(idc, -1));

		return true;
	}

	private final class DialogEdit extends SimpleDialog
		{
			private JTextField tfTag, tfSequence;
			private CategoryLink bLink;

		DialogEdit(WorkflowGraph wg, JDialog parent) throws Exception
		{
			super(parent, wg.editor.params, true);

			JPanel labels=new JPanel(new GridLayout(0, 1)), values=new JPanel(new GridLayout(0, 1));
			panelMain.add(labels, BorderLayout.WEST);
			panelMain.add(values, BorderLayout.CENTER);

			labels.add(new JLabel(I18n.AToms.tr("Tag :"), JLabel.RIGHT));
			values.add(tfTag=new JTextField(NewEmpty.this.tag));
			// true makes the tag mandatory; the sequence verifier below passes false, so it may
			// stay empty.
			new XmlTagInputVerifier(tfTag, true);// tag required

			labels.add(new JLabel(I18n.AToms.tr("Séquence :"), JLabel.RIGHT));
			values.add(tfSequence=new JTextField(NewEmpty.this.sequence));
			new XmlTagInputVerifier(tfSequence, false);// no tag required

			labels.add(new JLabel(I18n.AToms.tr("Catégorie :"), JLabel.RIGHT));
			values.add(bLink=new CategoryLink());

			String catName=null;
			// A failed category name lookup is printed, and the link is still set with a null
			// name.
			if(NewEmpty.this.idc!=null) try
			{
				catName=params.clientXML.getCategoryName(Integer.parseInt(NewEmpty.this.idc));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			bLink.set(params, NewEmpty.this.idc, catName, I18n.AToms.tr("Catégorie"));

			open();
		}

		/**
		 * A non-null return is an error message. Cancel returns null without touching the outer
		 * fields, and OK returns null only after storing all three values.
		 */
		protected String close(boolean ok)
		{
			if(!ok) return null;

			String ttag=tfTag.getText().trim();
			if(!tfTag.getInputVerifier().verify(tfTag)) return I18n.AToms.tr("Tag non valide :")+' '+ttag;

			String tsum=tfSequence.getText().trim();
			if(!tfSequence.getInputVerifier().verify(tfSequence)) return I18n.AToms.tr("Sequence non valide :")+' '+tsum;

			NewEmpty.this.tag=ttag;
			// An empty sequence is stored as null, so executeOnClient falls back to the default
			// name.
			NewEmpty.this.sequence=tsum.length()==0?null:tsum;
			NewEmpty.this.idc=bLink.id;

			return null;
		}
	}
}
