/*
 * Modal dialog for editing a class name and an XML configuration element. The constructor lays out
 * a text field above a syntax-highlighted XML pane, then opens the dialog. close records whether
 * OK was chosen and, if so, detaches the edited root element. Callers then read isOK, getClassName
 * and getSpecialConfig.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

import org.jdom.Document;
import org.jdom.Element;

public class SpecialConfigDialog extends SimpleDialog
{
	private final JTextField tfClassName;
	private final HighlightTextPane textpane;
	private final XmlHighlighter highlighter;
	private boolean ok;
	/**
	 * Set only by close on OK, so it stays null after a cancel.
	 */
	private Element specialConfig;

	public SpecialConfigDialog(final Dialog dlg, Params params, String className, Element specialConfig) throws IOException, BadLocationException
	{
		super(dlg,params,true);
		panelMain.setLayout(new GridBagLayout());
		// A single constraint object is reused and moved row by row: the first row holds the label
		// in column 0 and the stretching text field in column 1.
		final GridBagConstraints cc=new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0);
		panelMain.add(new JLabel(I18n.AToms.tr("Classe définie sur le serveur")),cc);
		++cc.gridx;cc.weightx=1.0;
		panelMain.add(tfClassName=new JTextField(className),cc);
		// The label and the XML pane below it span both columns, and the pane alone takes extra
		// vertical space.
		cc.gridx=0;++cc.gridy;cc.gridwidth=2;
		panelMain.add(new JLabel(I18n.AToms.tr("Configuration passée à la classe :")),cc);
		highlighter=new XmlHighlighter();
		textpane=new HighlightTextPane(highlighter);
		final Document doc;
		if(specialConfig==null)doc=new Document(new Element("specialConfig"));
		else doc=new Document((Element)specialConfig.clone());
		highlighter.setDocument(doc);
		++cc.gridy;cc.weighty=1.0;
		panelMain.add(textpane,cc);
		open(dlg);
	}

	@Override
	protected String close(boolean isOk) throws Exception
	{
		this.ok=isOk;
		// detachRootElement takes the root out of the highlighter's document, leaving an element
		// that can be attached elsewhere.
		if(ok)this.specialConfig=highlighter.getDocument().detachRootElement();
		return null;
	}

	boolean isOK(){return ok;}
	String getClassName(){return tfClassName.getText();}
	Element getSpecialConfig(){return specialConfig;}

}
