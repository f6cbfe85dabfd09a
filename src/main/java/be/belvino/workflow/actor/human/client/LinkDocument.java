/*
 * A client-side workflow step that records the current document as a link inside another XML
 * document chosen by the user. executeOnClient shows DialogPickXML with the configured filter and
 * parses the number after the colon of the reply as the target id. It then walks or builds the
 * element chain named by the slash-separated path and writes the current document's id, name and
 * type onto the last element before saving the target. findLink first looks for an element along
 * that path already holding the current id, so a repeated run changes nothing. DialogEdit is the
 * modal editor for the filter and path fields.
 */
package be.belvino.workflow.actor.human.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.workflow.player.ClientActor;
import be.belvino.workflow.player.Context;
import be.belvino.xml.edit.DialogPickXML;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public final class LinkDocument extends be.belvino.workflow.actor.human.LinkDocument implements ClientActor
{
	public void edit(Object parent, Object info) throws Exception
	{
		new DialogEdit((JDialog)parent);
	}

	public boolean executeOnClient(Context context) throws Exception
	{
		// A null reply means the pick was cancelled, which is reported as a false step result.
		String sxml=DialogPickXML.select(context.owner, context.params, filter, null, null, null);
		if(sxml==null) return false;

		// id stays 0 when the number cannot be parsed, so the finally block calls unlock only for
		// a parsed id.
		int id=0;
		try
		{
			// Example: a reply "doc:42" parses "42". Without a colon, indexOf gives -1, so the
			// whole string is parsed.
			id=Integer.parseInt(sxml.substring(sxml.indexOf(':')+1));
			Document doc=context.params.clientXML.getDocument(id, true);
			System.out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(doc));

			//'path' is like 'FORMULAIRE*/path1/path2/path3'

			//si le link est déjà là, on OK
			String[] p=Tokenizer.toArray(path, '/');
			Element e1=doc.getRootElement(), e2=e1;
			int f=0;
			// Example: with root "fiche" and path "fiche/liens/lien", f becomes 1 and the walk
			// starts at "liens" under the root. Otherwise the first segment is looked up as a
			// child of the root.
			if(e1.getName().equals(p[0])) f=1;//skip the root tag when the path starts with it
			// An existing link ends the step before any element is created, so updateDocument is
			// not called.
			if(findLink(e1, String.valueOf(context.idd), p, f)) return true;

			for(int i=f;i<p.length;i++)
			{
				// A starred segment always appends a fresh element without the star, so each run
				// adds a new sibling. A plain segment reuses the first child of that name and
				// creates one only if none exists.
				if(p[i].endsWith("*"))
				{
					//with *, we *must* create a new one
					e1=new Element(p[i].substring(0, p[i].length()-1));
					e2.addContent(e1);
				}
				else
				{
					e1=e2.getChild(p[i]);
					if(e1==null)
					{
						e1=new Element(p[i]);
						e2.addContent(e1);
					}
				}
				e2=e1;
			}

			// e1 is the element reached by the last segment. When the path is only the root name,
			// the loop does not run and the attributes land on the root itself.
			e1.setAttribute("id", String.valueOf(context.idd));
			e1.setAttribute("name", context.params.clientXML.getDocumentName(context.idd));
			e1.setAttribute("type", context.params.clientXML.getDocumentType(context.idd));
			context.params.clientXML.updateDocument(id, doc);
			return true;
		}
		catch(Exception e)
		{
			// Any failure, including a bad number or missing document, is shown to the user and
			// turned into false.
			context.params.showErrorMessage(context.owner, e);
			return false;
		}
		finally
		{
			if(id!=0) context.params.clientXML.unlock(id);
		}
	}

	private boolean findLink(Element e, String idd, String[] p, int i)
	{
		if(i>=p.length)
		{
			if(idd.equals(e.getAttributeValue("id"))) return true;
		}
		else
		{
			Iterator it;
			if(p[i].endsWith("*")) it=e.getChildren(p[i].substring(0, p[i].length()-1)).iterator();
			else it=e.getChildren(p[i]).iterator();
			while(it.hasNext()) if(findLink((Element)it.next(), idd, p, i+1)) return true;
		}

		return false;
	}

	class DialogEdit extends JDialog implements ActionListener
	{
		private JTextField tfpath, tffilter;
		private JButton bOk, bCancel;

		/**
		 * The dialog is modal, so setVisible blocks the caller until dispose. Its fields start
		 * from the outer filter and path.
		 */
		DialogEdit(JDialog parent) throws Exception
		{
			super(parent, I18n.AToms.tr("Lier dans un autre document"), true);

			getContentPane().setLayout(new BorderLayout());

			JPanel panel;

			//-- form options -------------------------------------------------
			getContentPane().add(panel=new JPanel(new TableLayout(2)), BorderLayout.NORTH);

			panel.add(new JLabel(I18n.AToms.tr("Filtre :")));
			panel.add(tffilter=new JTextField(LinkDocument.this.filter, 40));

			panel.add(new JLabel(I18n.AToms.tr("Chemin :")));
			panel.add(tfpath=new JTextField(LinkDocument.this.path, 40));

			getContentPane().add(new JLabel(I18n.AToms.tr("<html>Le chemin est de la forme <i>type/fichess/fiche*/lien</i><br>le caractère * signifie que cette balise est multiple (crée une nouvelle à chaque fois)</html>")));

			getContentPane().add(panel=new JPanel(new FlowLayout()), BorderLayout.SOUTH);

			panel.add(bOk=new JButton(I18n.AToms.tr("OK"), ToolkitHelper.getIcon("images/ok.gif")));
			bOk.addActionListener(this);

			panel.add(bCancel=new JButton(I18n.AToms.tr("Annuler"), ToolkitHelper.getIcon("images/cancel.gif")));
			bCancel.addActionListener(this);

			Utils.pack(this);

			setVisible(true);
		}

		public void actionPerformed(ActionEvent ae)
		{
			try
			{
				Object o=ae.getSource();
				if(o==bCancel)
				{
					dispose();
					return;
				}

				if(o!=bOk) return;

				String tffilterText=tffilter.getText().trim();
				String tfpathText=tfpath.getText().trim();
				// An empty path is refused with a message and the dialog stays open; an empty
				// filter is accepted. Cancel leaves filter and path unchanged.
				if(tfpathText.length()!=0)
				{
					LinkDocument.this.filter=tffilterText;
					LinkDocument.this.path=tfpathText;
					dispose();
				}
				else JOptionPane.showMessageDialog(this, I18n.AToms.tr("pas de chemin"), I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
