/*
 * A client-side step that creates a new document from a configured category, form and optional
 * template element. executeOnClient asks for a name and finds the root tag either in a remote
 * template file or in the form document's "tag" attribute. It then stores the document, opens the
 * editor, and destroys the document again if editing reports false. context.idd is overwritten
 * with the new document's id. DialogEdit gathers the category, form and template text, and writes
 * them back only when the dialog is confirmed.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.Item;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xml.edit.DialogPickCat;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 *  Doc crée:
 *  - category<br>
 *  - form (ou template)<br>
 *  - doc's name<br>
 *<br>
 */
public final class New extends be.belvino.workflow.actor.human.New implements ClientActor
{
	public void edit(Object parent, Object info) throws Exception
	{
		WorkflowGraph wg=(WorkflowGraph)info;

		new DialogEdit(wg, (JDialog)parent);
	}

	public boolean executeOnClient(Context context) throws Exception
	{
		// Both a form and a category must be configured.
		if(form==null||category==null) return false;

		Params params=context.params;

		//bon... si c'est avec un template, il faut pas crier!
		if(form.id==0 && !"true".equals(params.clientXML.getATomsMeta("ENABLE_V1_FORMS")))
		{
			JOptionPane.showMessageDialog(context.owner, I18n.AToms.tr("Aucun formulaire"), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		String docName=JOptionPane.showInputDialog(context.owner, I18n.AToms.tr("Nom du document :"), I18n.AToms.tr("Nouveau document"));
		if(docName==null) return false;

		docName=docName.trim();
		// A blank name after trimming ends the step just like a cancel.
		if(docName.length()==0) return false;

		// category holds a numeric id as a string; a non-numeric value throws out of the method.
		int catId=Integer.parseInt(category);

		//find tag
		String tag;
		String[] editor;

		if(form.id==0)
		{
			// The template path is built from the form's string value, as "/template/" + form +
			// ".xml", and its root's "tag" attribute names the new root.
			tag=((new SAXBuilder()).build(params.getRemoteFile("/template/"+form+".xml")).getRootElement()).getAttributeValue("tag");
			editor=new String[]{"be.belvino.xml.ui.player.Player"};
		}
		else
		{
			tag=params.clientXML.getDocument(form.id, false).getRootElement().getAttributeValue("tag");
			String formid=String.valueOf(form.id);
			editor=new String[]{"be.belvino.xml.text.form.swing.FormPlayer", formid};
		}

		Element root;
		// The template is cloned only when its name equals the tag, so the stored template is
		// never attached to the new document. Example: template <fiche> with tag "fiche" is
		// cloned, while tag "dossier" gives an empty <dossier/>.
		if(template!=null && template.getName().equals(tag)) root=(Element)template.clone();
		else root=new Element(tag);

		// The document is stored before editing so the editor has an id. A false return from the
		// editor destroys it, so a cancelled edit leaves no document behind.
		context.idd=params.clientXML.addDocument(docName, new Document(root), catId);
		if(!XmlEditor.edit(editor, context.owner, context.params, tag, context.idd, -1, false, true, false))
		{
			params.clientXML.destroyDocument(context.idd);
			return false;
		}

		return true;
	}

	private final class DialogEdit extends DialogPickCat implements ItemListener
	{
		private Params params;
		private DefaultListModel model;
		private JList lForms;
		private JCheckBox cbNewEditor;
		private JTextArea taTemplate;

		DialogEdit(WorkflowGraph wg, JDialog parent) throws Exception
		{
			// Opens on the currently configured category.
			super(parent, I18n.AToms.tr("Nouveau document"), I18n.AToms.tr("Choisissez une catégorie et un formulaire"), wg.editor.params, New.this.category, null);

			params=wg.editor.params;
			model=new DefaultListModel();
			JComponent c;
			panel.add(c=new JScrollPane(lForms=new JList(model)));
			c.setBorder(new CompoundBorder(new TitledBorder(I18n.AToms.tr("Formulaire")), new LineBorder(Color.BLACK)));
			// The checkbox exists only when old forms are enabled; otherwise cbNewEditor stays
			// null and loadList always lists the new editors.
			if("true".equals(params.clientXML.getATomsMeta("ENABLE_V1_FORMS")))
			{
				// It starts checked when the current form has a positive id, meaning a new-editor
				// form.
				panel.add(cbNewEditor=new JCheckBox(I18n.AToms.tr("nouvel éditeur"), New.this.form!=null && New.this.form.id>0));
				cbNewEditor.addItemListener(this);
			}
			panel.add(c=new JScrollPane(taTemplate=new JTextArea(6, 32)));
			c.setBorder(new CompoundBorder(new TitledBorder("Template"), new LineBorder(Color.BLACK)));
			taTemplate.setLineWrap(false);
			if(New.this.template!=null)
			{
				StringWriter sw=new StringWriter();
				new XMLOutputter(Format.getPrettyFormat()).output(New.this.template, sw);
				taTemplate.setText(sw.toString());
			}

			loadList();
			lForms.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			if(New.this.form!=null) lForms.setSelectedValue(New.this.form, true);

			Utils.pack(this);
			setVisible(true);

			// isOk is read after the modal dialog closes, and the outer fields change only on
			// confirmation. The first picked category wins, or none if the list is empty.
			if(isOk)
			{
				if(!list.isEmpty()) New.this.category=list.get(0);
				else New.this.category=null;
				New.this.form=(Item)lForms.getSelectedValue();
				New.this.template=getTemplate();
			}
		}

		/**
		 * New editors come from Editor.getEditorsFor; old forms are wrapped as Items with id 0,
		 * which is how executeOnClient tells the two kinds apart. The selection is cleared because
		 * the two lists hold different items.
		 */
		private void loadList() throws Exception
		{
			lForms.clearSelection();
			model.removeAllElements();
			Item[] editor;

			if(cbNewEditor==null||cbNewEditor.isSelected())
			{
				editor=Editor.getEditorsFor(params, null);
				for(int i=0, l=editor.length;i<l;i++) model.addElement(editor[i]);
			}
			else
			{
				ArrayList a=params.clientXML.getForms();
				for(int i=0, l=a.size();i<l;i++) model.addElement(new Item(0, (String)a.get(i)));
			}
		}

		private Element getTemplate() throws JDOMException, IOException
		{
			String tmplt=taTemplate.getText().trim();
			if(tmplt.length()>0)
			{
				// An XML declaration is prepended before parsing. Empty text returns null, so
				// saving clears the stored template.
				final String PRE="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
				return (new SAXBuilder()).build(new StringReader(PRE+tmplt)).getRootElement();
			}

			return null;
		}

		/**
		 * A non-null message is returned while a check fails: first the parent's checks, then a
		 * selected form, then template text that parses. null is returned once all pass.
		 */
		protected String check()
		{
			final String error=super.check();
			if(error!=null) return error;
			if(lForms.isSelectionEmpty()) return I18n.AToms.tr("Choisissez un formulaire");

			//check template
			try
			{
				getTemplate();
			}
			catch(Exception e1)
			{
				e1.printStackTrace();
				return I18n.AToms.tr("Template non valide");
			}

			return(null);
		}

		/**
		 * Toggling the checkbox switches the list between old forms and new editors.
		 */
		public void itemStateChanged(ItemEvent ie)
		{
			try
			{
				loadList();
			}
			catch(Exception e)
			{
				params.showErrorMessage(this, e);
			}
		}
	}
}
