/*
 * Client-side editor for an actor started by documents that meet a condition. It extends the modal
 * category picker with fields for document tags, a Lucene query, an XPath with a last-version box,
 * and a meta condition. check adds rules on top of the picker's own. The fields are copied back
 * into the actor after the dialog closes, and only when isOk is set. A test button and a
 * right-click menu help write the Lucene query.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.verifier.ParserInputVerifier;
import be.belvino.util.swing.verifier.TagListInputVerifier;
import be.belvino.util.swing.verifier.XPathInputVerifier;
import be.belvino.workflow.actor.computer.MetaConditionHelper;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.xml.edit.DialogPickCat;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Acteur déclenché par l'apparition d'un document qui répond à une condition XPath et/ou Lucene
 * 
 */
public final class StartOnCondition extends be.belvino.workflow.actor.computer.StartOnCondition
{
	/*** CONTEXTE GRAPHIQUE ***/
	@Override
	public void edit(final Object parent, final Object bgraph) throws Exception
	{
		new DialogEdit((WorkflowGraph)bgraph,(JDialog)parent);
	}

	/**
	 * Boite de dialogue pour l'édition de StartOnCondition
	 *
	 */
	final class DialogEdit extends DialogPickCat implements MouseListener
	{
		private JTextField tfXPath,tfTags;
		private JTextArea taLucene,taMetas;
		private JCheckBox cbLast;
		private JButton bTest;
		private JPopupMenu popup;
		DialogEdit(final WorkflowGraph graph,final JDialog parentDialog) throws Exception
		{
			// The actor's categories are passed to the picker, which builds the category part of
			// the dialog.
			super(parentDialog,I18n.AToms.tr("Entrée conditionnelle"),graph.editor.params,I18n.AToms.tr("Choisissez des catégories et une condition XPath et/ou Lucene"),true,categories,null,null);
			// The layout has three columns, so each row is a label, a field and a third cell.
			// Empty labels fill that third cell, except on the XPath row where the last-version
			// box takes it.
			final JPanel panel=new JPanel(new TableLayout(3));
			this.panel.add(panel);
			panel.add(new JLabel(I18n.AToms.tr("Types de documents :")));
			panel.add(this.tfTags=new JTextField(tags,48));
			this.tfTags.setToolTipText(I18n.AToms.tr("Types de documents pris en compte séparés par des virgules"));
			// Validates the field as a comma-separated list of tags.
			new TagListInputVerifier(tfTags,',',false);
			panel.add(new JLabel());
			panel.add(new JLabel(I18n.AToms.tr("Condition Lucene :")));
			panel.add(new JScrollPane(this.taLucene=new JTextArea(lucene,6,48)));
			this.taLucene.setLineWrap(true);
			this.taLucene.setWrapStyleWord(true);
			panel.add(new JLabel());
			panel.add(new JLabel(I18n.AToms.tr("Condition XPath :")));
			panel.add(this.tfXPath=new JTextField(xpath,48));
			new XPathInputVerifier(tfXPath,false);
			panel.add(this.cbLast=new JCheckBox(I18n.AToms.tr("dernière version"),lastVersion));
			panel.add(new JLabel(I18n.AToms.tr("Condition Métas :")));
			panel.add(new JScrollPane(this.taMetas=new JTextArea(metas,6,48)));
			this.taMetas.setLineWrap(true);
			this.taMetas.setWrapStyleWord(true);
			// The meta condition is checked against the variable names supplied by
			// MetaConditionHelper.
			new ParserInputVerifier(taMetas,true,false,MetaConditionHelper.getVariableSet());
			this.taMetas.setToolTipText(MetaConditionHelper.HELP_MESSAGE);
			panel.add(new JLabel());
			// The test button and every menu item share this dialog as listener, and
			// actionPerformed tells them apart.
			buttons.add(this.bTest=new JButton("LUCENE",ToolkitHelper.getIcon("images/magnify.gif")));
			bTest.addActionListener(this);
			this.popup=new JPopupMenu();
			// Each item inserts its own label as a placeholder; for example, choosing day replaces
			// the selection with [:day].
			popup.add(new JMenuItem("second")).addActionListener(this);
			popup.add(new JMenuItem("minute")).addActionListener(this);
			popup.add(new JMenuItem("hour")).addActionListener(this);
			popup.add(new JMenuItem("day")).addActionListener(this);
			popup.add(new JMenuItem("week")).addActionListener(this);
			popup.add(new JMenuItem("min_date")).addActionListener(this);
			popup.add(new JMenuItem("max_date")).addActionListener(this);
			popup.add(new JMenuItem("date")).addActionListener(this);
			popup.add(new JMenuItem("time")).addActionListener(this);
			popup.addSeparator();
			popup.add(new JMenuItem("toDate()")).addActionListener(this);
			this.taLucene.addMouseListener(this);
			Utils.pack(this);
			// The dialog is modal, so the lines after this run only after it has closed.
			setVisible(true);
			if(isOk)
			{
				xpath=tfXPath.getText().trim();
				// lastVersion is kept only when an XPath is present, matching the rule enforced in
				// check.
				if(xpath.length()>0)lastVersion=cbLast.isSelected();
				else lastVersion=false;
				lucene=this.taLucene.getText().trim();
				// Tags are split on commas into an insertion-ordered set, which drops duplicates:
				// "a,b,a" is stored as "a,b". An empty field stores null.
				final Set set=Tokenizer.addToCollection(tfTags.getText().trim(),',',new LinkedHashSet());
				if(!set.isEmpty())tags=Tokenizer.toString(set,',');
				else tags=null;
				metas=this.taMetas.getText().trim();
			}
		}

		@Override
		protected String check()
		{
			// The picker's own validation runs first, and its message wins.
			final String oncheck=super.check();
			if(oncheck!=null)return oncheck;
			final String q=taLucene.getText().trim();
			// At least one of XPath, Lucene or meta conditions is required; tags alone are not
			// enough.
			if(tfXPath.getText().trim().length()==0&&q.length()==0&&taMetas.getText().trim().length()==0)return I18n.AToms.tr("Expression XPath ou Lucene ou Métas requise");
			if(!tfTags.getInputVerifier().verify(tfTags))return I18n.AToms.tr("tag non valide");
			if(!tfXPath.getInputVerifier().verify(tfXPath))return I18n.AToms.tr("Expression XPath non valide");
			if(!taMetas.getInputVerifier().verify(taMetas))return I18n.AToms.tr("Expression métas non valide");
			// Last version only applies to an XPath condition.
			if(cbLast.isSelected() && tfXPath.getText().trim().length()<=0)return I18n.AToms.tr("Pas d'XPath et 'dernière version' cochée");
			final String check;
			if(q.length()>0)
			{
				// The server check returns null for a valid query or a message otherwise. A thrown
				// exception is turned into its text and returned as the error.
				try{check=this.params.clientXML.checkLuceneQuery(q);}catch(final Exception ex){return ex.toString();}
			}
			else check=null;
			return check;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			final Object o=e.getSource();
			if(o==bTest)
			{
				String r;
				try
				{
					// Unlike check, this sends the query even when it is empty.
					r=this.params.clientXML.checkLuceneQuery(taLucene.getText().trim());
				}catch(final Exception ex){r=ex.toString();}
				// A null answer means the query passed.
				if(r==null)r=I18n.AToms.tr("OK");
				JOptionPane.showMessageDialog(this,r);
			}
			else if(o instanceof JMenuItem)
			{
				taLucene.replaceSelection("[:"+((JMenuItem)o).getText()+"]");
			}
			else super.actionPerformed(e);
		}

		/* pop-up */
		public void mouseClicked(MouseEvent e)
		{
			// The menu opens only when the Lucene area already has focus and the click is not a
			// plain left click.
			if(e.getSource()==taLucene && taLucene.isFocusOwner())
			{
				if(e.isMetaDown() || e.getButton()!=MouseEvent.BUTTON1) popup.show(taLucene,e.getX(),e.getY());
			}
		}
		/**
		 * The remaining MouseListener methods have no work to do.
		 */
		public void mousePressed(MouseEvent e)
		{
		}
		public void mouseReleased(MouseEvent e)
		{
		}
		public void mouseEntered(MouseEvent e)
		{
		}
		public void mouseExited(MouseEvent e)
		{
		}
	}

}
