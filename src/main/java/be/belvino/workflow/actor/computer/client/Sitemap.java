/*
 * Client-side editor for a sitemap crawl actor. edit opens a modal dialog pre-filled with the
 * actor's URL, target file, change frequency, depth, page, timeout, pause and priority settings.
 * On OK the close hook validates the URL and the file name and returns an error text if either
 * fails. Only when both pass does it copy every field back into the enclosing actor.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.util.StringHelper;
import be.belvino.util.swing.JDoubleSpinner;
import be.belvino.util.swing.JIntegerSpinner;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.verifier.URLInputVerifier;
import be.belvino.workflow.editor.WorkflowGraph;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Définition d'un crawling du site web pour créer un sitemap
 * 
 */
public final class Sitemap extends be.belvino.workflow.actor.computer.Sitemap
{
	/*** CONTEXTE GRAPHIQUE ***/
	@Override
	public void edit(Object parent, Object bgraph) throws Exception
	{
		new DialogEdit((WorkflowGraph)bgraph,(JDialog)parent);
	}

	/**
	 * Boite de dialogue pour l'édition de Sitemap
	 *
	 */
	private final class DialogEdit extends SimpleDialog
	{
		private JTextField tfURL,tfFile;
		private JComboBox cbFreq;
		private JIntegerSpinner iDepth,iPages,iTime,iPause;
		private JDoubleSpinner dPriority;
		/**
		 * ctor 
		 */
		DialogEdit(WorkflowGraph graph,final JDialog parent) throws Exception
		{
			super(parent,graph.editor.params,true);
			setTitle(Sitemap.this.toString());
			final JPanel pLeft=new JPanel(new GridLayout(0,1));
			final JPanel pRight=new JPanel(new GridLayout(0,1));
			panelMain.add(pLeft,BorderLayout.WEST);
			panelMain.add(pRight,BorderLayout.CENTER);
			pLeft.add(new JLabel(I18n.AToms.tr("URL de base :"),JLabel.TRAILING));
			pRight.add(tfURL=new JTextField(url,64));
			new URLInputVerifier(tfURL,true);
			pLeft.add(new JLabel(I18n.AToms.tr("Fichier de destination :"),JLabel.TRAILING));
			pRight.add(tfFile=new JTextField(file,64));
			pLeft.add(new JLabel(I18n.AToms.tr("Fréquence :"),JLabel.TRAILING));
			// The trailing blank entry means no change frequency is set. A null or empty
			// changefreq selects it, and on saving the blank is trimmed to an empty string before
			// going through getStringOrNull.
			pRight.add(cbFreq=new JComboBox(new String[]{"always","hourly","daily","weekly","monthly","yearly","never"," "}));
			final String freq=StringHelper.getStringTrimOrEmpty(changefreq);
			cbFreq.setSelectedItem(freq.length()==0?" ":freq);
			pLeft.add(new JLabel(I18n.AToms.tr("Profondeur max :"),JLabel.TRAILING));
			pRight.add(iDepth=new JIntegerSpinner(0,1000,Sitemap.this.maxdepth));
			pLeft.add(new JLabel(I18n.AToms.tr("Pages max :"),JLabel.TRAILING));
			// The range starts at -1, one below the lower bound of the other counters.
			pRight.add(iPages=new JIntegerSpinner(-1,100000,Sitemap.this.maxpages));
			pLeft.add(new JLabel(I18n.AToms.tr("Timeout (s) :"),JLabel.TRAILING));
			// The timeout is stored in milliseconds but edited in whole seconds, so integer
			// division drops the remainder. For example, 2500 ms opens as 2 and is saved back as
			// 2000.
			pRight.add(iTime=new JIntegerSpinner(0,600,Sitemap.this.timeout/1000));
			pLeft.add(new JLabel(I18n.AToms.tr("Pause (ms) :"),JLabel.TRAILING));
			pRight.add(iPause=new JIntegerSpinner(0,30000,Sitemap.this.pause));
			pLeft.add(new JLabel(I18n.AToms.tr("Priorité :"),JLabel.TRAILING));
			pRight.add(dPriority=new JDoubleSpinner(0.0,1.0,Sitemap.this.priority));
			// Priority moves in hundredths within 0.0 to 1.0.
			dPriority.setStepSize(0.01);
			
			setResizable(false);
			open();
		}
		@Override
		protected String close(final boolean isOk)
		{
			// Cancel returns null without assigning anything, so the actor keeps its previous
			// settings.
			if(!isOk)return null;
			// Both checks run before any assignment, so a rejected URL or file leaves every field
			// of the actor unchanged.
			if(!tfURL.getInputVerifier().verify(tfURL))return I18n.AToms.tr("URL non valide :")+" "+tfURL.getText();
			final String f=tfFile.getText().trim();
			if(f.length()==0)return I18n.AToms.tr("Fichier non valide");
			Sitemap.this.url=tfURL.getText();
			Sitemap.this.file=f;
			Sitemap.this.changefreq=StringHelper.getStringOrNull(cbFreq.getSelectedItem().toString().trim());
			Sitemap.this.maxdepth=iDepth.getIntegerValue();
			Sitemap.this.maxpages=iPages.getIntegerValue();
			Sitemap.this.timeout=iTime.getIntegerValue()*1000;
			Sitemap.this.pause=iPause.getIntegerValue();
			// Priority is edited as a double and narrowed to float for storage.
			Sitemap.this.priority=(float)dPriority.getDoubleValue();
			return null; // OK
		}
	}
}
