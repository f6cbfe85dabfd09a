/*
 * Runs a modal Swing dialog for choosing one link destination: an XML record, a category, a URL, a
 * mail address, a media resource, an anchor definition or choice, an optional auto-form, or links
 * the editor supplies. The static select method builds the dialog. Its init lays out the rows,
 * decodes the incoming link string by its prefix and blocks in setVisible until a button disposes
 * it, after which select returns the link, title and target. The static set method writes such a
 * link string onto a JDOM element as attributes. Static o-fields carry the last chosen values
 * between openings, and changed() copies them into the fields and shows only the controls of the
 * selected radio button.
 */
package be.belvino.xml.text;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.repository.DialogRessource;
import be.belvino.repository.MM;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Helper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.StringTriple;
import be.belvino.util.swing.ImageCanvas;
import be.belvino.util.swing.verifier.URLInputVerifier;
import be.belvino.xml.edit.DialogPickCat;
import be.belvino.xml.edit.DialogPickXML;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

final class DialogLink
extends JDialog
implements ActionListener, ItemListener
{
	// -- MEMBERS --------------------------------

	private static String oURL = "http://";
	private static String oXML;
	private static String oMM;
	private static String oCat;
	private static String oMail;
	private static String oDefAnchor;
	private static String oAnchor;

	/**
	 * Result state: select reads link, title and target after the modal dialog is disposed; link
	 * keeps its initial value on Cancel and becomes null on Delete.
	 */
	private Editor editor;
	private Params params;
	private String link, title, target;
	/**
	 * The s-fields hold the currently picked XML, media and category ids; OK only builds a link
	 * for those choices when the matching field is non-null.
	 */
	private String sXML, sMM, sCat,XMLfilter,XMLtop,CATfilter;
	/**
	 * Category roots passed to the category picker; null means no restriction, which is also what
	 * an empty parsed list is turned into.
	 */
	private ArrayList<String> CATroots;
	
	private DateFormat format;

	private JLabel lAFSujet, lAFMail;
	private JTextField lXML, lCat, tfTitle, tfParams;
	private ImageCanvas cMM;
	private JTextField tfURL, tfMail, tfAnchor, tfAFSujet, tfAFMail;

	private JButton bXML, bURL, bMM, bCat, bOk, bCancel, bRemove;

	/**
	 * rbCustom[i] selects cCustom[i]; both arrays have the same length and are only built when an
	 * editor is present.
	 */
	private JRadioButton rbXML, rbURL, rbMail, rbMM, rbCat,rbForm, rbDefAnchor, rbAnchor, rbCustom[];
	private JRadioButton rbTargetSelf, rbTargetBlank, rbTargetSave;

	private JComboBox cbAnchor, cbForm;

	private JComponent cCustom[];
		
	// -- CONSTRUCTOR ----------------------------

	private DialogLink(Editor editor, Frame parent, Params params, String link, String title, String target)
	{
		// The third argument makes the dialog modal, so init's final setVisible(true) blocks until
		// dispose() is called.
		super(parent, I18n.AToms.tr("Lien"), true);
		init(editor, parent, params, link, title, target);
	}
	

	private DialogLink(Editor editor, Dialog parent, Params params, String link, String title, String target)
	{
		super(parent, I18n.AToms.tr("Lien"), true);
		init(editor, parent, params, link, title, target);
	}

	/**
	 * Shared by both constructors: reads configuration, builds every row, decodes the incoming
	 * link and target, then shows the dialog and blocks.
	 */
	private void init(Editor editor, Window parent, Params params, String link, String title, String target)
	{	
		this.editor = editor;
		this.params = params;
		this.link = link;
		this.title = title;
		this.target = target;

		// Each picker setting prefers the editor's value and falls back to the client meta of the
		// same purpose when the editor is absent or returns null.
		if( editor != null )
			this.XMLfilter = editor.getXmlFilter();
		if( this.XMLfilter == null )
			this.XMLfilter = getMeta("LINK_XML_FILTER");

		if( editor != null )
			this.XMLtop = editor.getXmlTop();
		if( this.XMLtop == null )
			this.XMLtop = getMeta("LINK_XML_TOP");

		if( editor != null )
			this.CATfilter = editor.getCatFilter();
		if( this.CATfilter == null )
			this.CATfilter = getMeta("LINK_CAT_FILTER");

		
		String roots = null;
		
			if( editor != null )
				roots = editor.getCatRoot();
			if( roots == null )
				roots = getMeta("LINK_CAT_ROOTS");

			if( roots != null )
			{
				this.CATroots = new ArrayList<String>();
	
				// Parses a ';'-separated list where each entry is either a numeric category id or
				// an alias. For "12;news;-1", 12 is kept, "news" is replaced by the id its alias
				// lookup returns, and an entry equal to "-1" is dropped; an alias whose lookup
				// throws is skipped.
				String tmp[] = Tokenizer.toArray(roots,';');
				for (int i = 0; i < tmp.length; i++) {
					try{	
						Integer.parseInt(tmp[i]);
					}catch(NumberFormatException x){
						// not a numeric id: resolve it as a category alias
						try {

							tmp[i] = String.valueOf(this.params.clientXML.getCategoryForAlias(tmp[i]));

						} catch (Exception e) {
							System.err.println(e);
							continue;
						}
					}
					if (! "-1".equals(tmp[i]))CATroots.add(tmp[i]);
				}
				if(CATroots.isEmpty()) CATroots = null;
			}
		
		// Short date and time in the dialog's locale, used by setXML to show a record version's
		// timestamp.
		this.format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale());

		getContentPane().setLayout(new BorderLayout());
		ButtonGroup bg = new ButtonGroup();
		JPanel panel, left, center, right;
		getContentPane().add(panel = new JPanel(new BorderLayout()), BorderLayout.NORTH);
		panel.add(left = new JPanel(new GridLayout(0, 1)), BorderLayout.WEST);
		panel.add(center = new JPanel(new GridLayout(0, 1)), BorderLayout.CENTER);
		panel.add(right = new JPanel(new GridLayout(0, 1)), BorderLayout.EAST);

		left.add(new JLabel(I18n.AToms.tr("Texte alternatif") + ": ", SwingConstants.RIGHT));
		center.add(tfTitle = new JTextField(title, 32));
		right.add(new JLabel());

		left.add(rbXML = new JRadioButton(I18n.AToms.tr("Fiche"), false));
		bg.add(rbXML);
		rbXML.addItemListener(this);
		center.add(lXML = new JTextField(32));
		lXML.setEditable(false);

		right.add(bXML = ToolkitHelper.getFindButton("images/16x16/page.png"));
		bXML.setToolTipText(I18n.AToms.tr("Parcourir"));
		bXML.addActionListener(this);

		left.add(rbCat = new JRadioButton(I18n.AToms.tr("Catégorie"), false));
		bg.add(rbCat);
		rbCat.addItemListener(this);
		center.add(lCat = new JTextField(32));
		lCat.setEditable(false);

		right.add(bCat = ToolkitHelper.getFindButton("images/16x16/folder.png"));
		bCat.setToolTipText(I18n.AToms.tr("Parcourir"));
		bCat.addActionListener(this);

		left.add(rbURL = new JRadioButton("URL", false));
		bg.add(rbURL);
		rbURL.addItemListener(this);
		center.add(tfURL = new JTextField(32));
		new URLInputVerifier(tfURL, params.host, true);

		right.add(bURL = ToolkitHelper.getFindButton("images/16x16/world.png"));
		bURL.setToolTipText(I18n.AToms.tr("Parcourir"));
		bURL.addActionListener(this);

		left.add(rbMail = new JRadioButton("Courriel", false));
		bg.add(rbMail);
		rbMail.addItemListener(this);
		center.add(tfMail = new JTextField(32));
		right.add(new JLabel());

		// The form row and its subject and mail rows appear only when both metas are exactly
		// "true".
		if ("true".equals(getMeta("ENABLE_V1_FORMS")) && "true".equals(getMeta("LINK_AUTOFORM")))
		{
			rbForm = new JRadioButton(I18n.AToms.tr("Formulaire"), false);
			cbForm = new JComboBox<>(loadForm());
			tfAFSujet = new JTextField(32);
			lAFSujet = new JLabel("Sujet");
			tfAFMail = new JTextField(32);
			lAFMail = new JLabel("Mail");

			left.add(rbForm);
			bg.add(rbForm);
			rbForm.addItemListener(this);
			center.add(cbForm);
			right.add(new JLabel());

			left.add(lAFSujet);
			center.add(tfAFSujet);
			right.add(new JLabel());

			left.add(lAFMail);
			center.add(tfAFMail);
			right.add(new JLabel());
		}
		else
		{
			// Placeholder components are created even when forms are off, so changed(),
			// setAutoform and OK handling can use them without null checks; they are never added
			// to the layout.
			rbForm = new JRadioButton("", false);
			cbForm = new JComboBox<>();
			tfAFSujet = new JTextField();
			lAFSujet = new JLabel();
			tfAFMail = new JTextField();
			lAFMail = new JLabel();
		}

		left.add(rbDefAnchor = new JRadioButton(I18n.AToms.tr("Définition d'ancre"), false));
		bg.add(rbDefAnchor);
		rbDefAnchor.addItemListener(this);
		center.add(tfAnchor = new JTextField(32));
		right.add(new JLabel());

		left.add(rbAnchor = new JRadioButton(I18n.AToms.tr("Choix d'ancre"), false));
		bg.add(rbAnchor);
		rbAnchor.addItemListener(this);
		Vector<String> anchors = new Vector<>();

		// Anchors offered in the choice combo start with the global ';'-separated list from the
		// meta, followed by every NAME anchor found in the editor's saved document.
		String globaux = getMeta("LINK_GLOBAL_ANCHORS");
		if(globaux!=null)
		{
			for(Tokenizer stk = new Tokenizer(globaux,';');stk.hasMoreTokens();)
			anchors.add(stk.nextToken());
		}

		if( editor != null )
		{
			try
			{
				// Errors while saving or walking the document are printed and only reduce the
				// anchor list.
				load(editor.save(), anchors);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		center.add(cbAnchor = new JComboBox(anchors));
		right.add(new JLabel());
		if (! anchors.isEmpty())
			cbAnchor.setSelectedIndex(0);

		// With no anchors the choice row is disabled, so it can only end up selected when an
		// incoming ANCHOR: link selects it programmatically.
		rbAnchor.setEnabled(! anchors.isEmpty());
		cbAnchor.setEnabled(! anchors.isEmpty());

		if( editor != null )
		{
			// Each custom link component from the editor gets its own radio button labelled with
			// the component's name, in the same shared button group.
			cCustom = editor.getCustomLinks();
			rbCustom = new JRadioButton[cCustom.length];
			for (int i = 0; i < cCustom.length; i++)
			{
				left.add(rbCustom[i] = new JRadioButton(cCustom[i].getName(), false));
				bg.add(rbCustom[i]);
				rbCustom[i].addItemListener(this);
				center.add(cCustom[i]);
				right.add(new JLabel());
			}
		}

		getContentPane().add(center = new JPanel(new BorderLayout()), BorderLayout.CENTER);
		center.add(rbMM = new JRadioButton(I18n.AToms.tr("Média")), BorderLayout.NORTH);
		
		bg.add(rbMM);
		rbMM.addItemListener(this);
		center.add(cMM = new ImageCanvas(120, 120), BorderLayout.CENTER);
		cMM.setBorder(LineBorder.createGrayLineBorder());
		cMM.setEnabled(false);
		center.add(bMM = ToolkitHelper.getFindButton("images/16x16/pictures.png"), BorderLayout.EAST);
		bMM.setToolTipText(I18n.AToms.tr("Parcourir"));
		bMM.addActionListener(this);
		
		// ------------------------------------- cible
		JPanel pPart, pPart2;
		ButtonGroup g;
		center.add(pPart = new JPanel(new BorderLayout()), BorderLayout.SOUTH);
		pPart.setBorder(new TitledBorder(I18n.AToms.tr("Destination")));
		g = new ButtonGroup();
		JPanel pPart3;
		pPart.add(pPart3 = new JPanel(new FlowLayout()), BorderLayout.CENTER);
		pPart3.add(rbTargetSelf = new JRadioButton(I18n.AToms.tr("même fenêtre")));
		g.add(rbTargetSelf);
		pPart3.add(rbTargetBlank = new JRadioButton(I18n.AToms.tr("nouvelle fenêtre")));
		g.add(rbTargetBlank);
		pPart3.add(rbTargetSave = new JRadioButton(I18n.AToms.tr("forcer l'enregistrement")));
		g.add(rbTargetSave);
		
		pPart2 = new JPanel(new BorderLayout());
		pPart2.add(new JLabel(I18n.AToms.tr("Paramètres")+":"),BorderLayout.WEST);
		pPart2.add(tfParams = new JTextField(),BorderLayout.CENTER);
		pPart.add(pPart2, BorderLayout.SOUTH);
		
		// Decodes the target: null or unknown values select the same window. "_save" selects
		// forced saving. For "_blank;x=1" the ';' sits at index 6, the length of "_blank", so
		// "x=1" goes into the parameters field; "_self;x=1" is handled the same way.
		if (target == null)
		{
			rbTargetSelf.setSelected(true);
		}
		else if( target.equals("_save") )
		{
			rbTargetSave.setSelected(true);
		}
		else if (target.startsWith("_blank"))
		{
			rbTargetBlank.setSelected(true);
			if( target.indexOf(';') == "_blank".length() )
				tfParams.setText(target.substring("_blank".length()+1));
			
		}
		else if (target.startsWith("_self"))
		{
			rbTargetSelf.setSelected(true);
			if( target.indexOf(';') == "_self".length() )
				tfParams.setText(target.substring("_self".length()+1));
		}
		else rbTargetSelf.setSelected(true);
		
		// values
		if (link != null)
		{
			// The link is "PREFIX:value". Recognised prefixes store the value in the matching
			// static field and select the radio button. These selections fire item events, but
			// itemStateChanged ignores them because the dialog is not yet visible, so the target
			// decoded above is kept.
			if (link.startsWith("URL:"))
			{
				String u = link.substring("URL:".length());
				if (u.startsWith("mailto:"))
				{
					oMail = u.substring("mailto:".length());
					rbMail.setSelected(true);
				}
				else
				{
					oURL = u;
					rbURL.setSelected(true);
				}
			}
			else if (link.startsWith("XML:"))
			{
				oXML = link.substring("XML:".length());
				rbXML.setSelected(true);
			}
			else if (link.startsWith("CAT:"))
			{
				oCat = link.substring("CAT:".length());
				rbCat.setSelected(true);
			}
			else if (link.startsWith("MM:"))
			{
				oMM = link.substring("MM:".length());
				rbMM.setSelected(true);
			}
			else if (link.startsWith("NAME:"))
			{
				oDefAnchor = link.substring("NAME:".length());
				rbDefAnchor.setSelected(true);
			}
			else if (link.startsWith("ANCHOR:"))
			{
				oAnchor = link.substring("ANCHOR:".length());
				rbAnchor.setSelected(true);
			}
			else if (link.startsWith("AUTOFORM:"))
			{
				rbForm.setSelected(true);
				// Format is "AUTOFORM:form,mail|subject". For "AUTOFORM:contact,a@b|Hi" this
				// passes form "contact", subject "Hi" and mail "a@b"; a link lacking ',' or '|'
				// makes substring throw.
				setAutoform(link.substring("AUTOFORM:".length(),link.indexOf(",")),link.substring(link.indexOf("|") + 1,link.length()),link.substring(link.indexOf(",") + 1,link.indexOf("|")));
			}
			else if( editor != null )
			{
				// Unrecognised prefixes are offered to each custom component in order, and the
				// first one the editor reports as loaded gets selected.
				for (int i = 0; i < cCustom.length; i++)
				{
					if (editor.loadCustomLink(cCustom[i], link))
					{
						rbCustom[i].setSelected(true);
						break;
					}
				}
			}
		}

		// Pushes the stored values into the fields and sets visibility before packing, so the
		// packed size matches the initial choice.
		changed();

		getContentPane().add(panel = new JPanel(new FlowLayout()), BorderLayout.SOUTH);
		panel.add(bOk = ToolkitHelper.createButton("OK"));
		bOk.addActionListener(this);
		panel.add(bCancel = ToolkitHelper.createButton("CANCEL"));
		bCancel.addActionListener(this);
		panel.add(bRemove = ToolkitHelper.createButton("DELETE"));
		bRemove.addActionListener(this);

		Utils.setFont(this, AbstractModule.MINI_FONT);
		Utils.pack(this);
		// Blocks here until OK, Cancel or Delete disposes the dialog, then control returns through
		// the constructor to select.
		setVisible(true);
	}

	/**
	 * Any failure of the meta lookup is printed and yields null, which callers treat as the
	 * setting being absent.
	 */
	private String getMeta(String name)	{
		try {
			return this.params.clientXML.getATomsMeta(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Keeps only the form names whose template, fetched from host/template/<name>.xml, has a root
	 * element with a "meta" attribute that getStringOrNull does not turn into null. A form whose
	 * template cannot be fetched or parsed is skipped without stopping the others.
	 */
	public Vector<String> loadForm()	
	{
		Vector<String> templates = new Vector<>();
		SAXBuilder sax = new SAXBuilder();
		// Turns off resolution of external general and parameter entities while these remote
		// templates are parsed.
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		try
		{
			ArrayList forms = params.clientXML.getForms();

			for (int i=0;i < forms.size();i++)
			{
				try
				{
					Document doc = sax.build(new java.net.URL(params.host + "/template/" + (String)forms.get(i) + ".xml"));
					Element racine = doc.getRootElement();
					String meta = StringHelper.getStringOrNull(racine.getAttributeValue("meta"));
		
					if (meta != null)
						templates.addElement((String)forms.get(i));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    
		return templates;
	}

	/**
	 * Depth-first walk that appends the id of every <a type="NAME"> element with a non-empty id,
	 * in document order, with duplicates kept.
	 */
	void load(Element el, Vector<String> v)
	{
		if (el.getName().equals("a") && "NAME".equals(el.getAttributeValue("type")))
    {
      String s = el.getAttributeValue("id");
      if (s != null && s.length() > 0)
			{
          v.add(s);
			}
		}
    
    Iterator<Element> it = el.getChildren().iterator();
    
    while (it.hasNext())
    {
      load(it.next(), v);
		}
	}





	/**
	 * Writes the link string onto element. An empty or null link leaves the element untouched. A
	 * blank title removes the title attribute. The target only adds attributes: "_save" adds
	 * parameters=saveFile=true, "_blank" adds target=_blank, and "_blank" or "_self" followed
	 * directly by ';' adds the remainder as namespaced parameters.
	 */
	static void set(Editor editor, Element element, String link, String title, String target)
	{
		if (link == null || link.length() <= 0)
			return;

		String o = StringHelper.getStringTrimOrNull(title);

		if (o != null)
			element.setAttribute("title", o);
		else
			element.removeAttribute("title");
		
		if( target != null )
			if( target.equals("_save") )
				element.setAttribute("parameters","saveFile=true",ATomsNamespaceHelper.NAMESPACE);
			else if(target.startsWith("_self"))
			{
				int idx = target.indexOf(';');
				if( idx == "_self".length())
					element.setAttribute("parameters",target.substring(idx+1),ATomsNamespaceHelper.NAMESPACE);
			}
			else if(target.startsWith("_blank"))
			{
				element.setAttribute("target","_blank");
				int idx = target.indexOf(';');
				if( idx == "_blank".length())
					element.setAttribute("parameters",target.substring(idx+1),ATomsNamespaceHelper.NAMESPACE);
			}
			


		if (link.startsWith("URL:"))
		{
			element.setAttribute("type", "URL");
			String s = link.substring("URL:".length());
			element.setAttribute("id", s);
			element.setAttribute("href", s);
		}
		else if (link.startsWith("XML:"))
		{
			element.setAttribute("type", "XML");
			
			// "XML:12:34" gives id "12:34", idc "12" and idd "34", both plain and namespaced; a
			// value without a colon after its first character sets only id.
			String s = link.substring("XML:".length());
			element.setAttribute("id", s);
			int idx = s.indexOf(':');
			if( idx > 0 )
			{
			  element.setAttribute("idc",s.substring(0,idx));
				element.setAttribute("idd",s.substring(idx+1));
				element.setAttribute("idd",s.substring(idx+1),ATomsNamespaceHelper.NAMESPACE);
			}
		}
		else if (link.startsWith("CAT:"))
		{
			element.setAttribute("type", "CAT");
			String s = link.substring("CAT:".length());
			element.setAttribute("id", s);
			element.setAttribute("idc",s);
			element.setAttribute("idc",s,ATomsNamespaceHelper.NAMESPACE);
		}
		else if (link.startsWith("MM:"))
		{
			element.setAttribute("type", "MM");
			String s = link.substring("MM:".length());
			// "MM:5:7" gives id and namespaced idr "5" and idf "7"; "MM:5" gives id plus
			// namespaced idm and idr all "5".
			int idx = s.indexOf(':');
			String v;
			if( idx >= 0 )
			{
				v=s.substring(0,idx);
				element.setAttribute("id",v);
				element.setAttribute("idr",v,ATomsNamespaceHelper.NAMESPACE);
				v=s.substring(idx+1);
				element.setAttribute("idf",v);
				element.setAttribute("idf",v,ATomsNamespaceHelper.NAMESPACE);
			}
			else
			{
				element.setAttribute("id", s);
				element.setAttribute("idm", s,ATomsNamespaceHelper.NAMESPACE);
				element.setAttribute("idr", s,ATomsNamespaceHelper.NAMESPACE);
			}
		}
		else if (link.startsWith("ANCHOR:"))
		{
			element.setAttribute("type", "ANCHOR");
			String s = link.substring("ANCHOR:".length());
			element.setAttribute("id", s);
			element.setAttribute("href", "#" + s);
		}
		else if (link.startsWith("NAME:"))
		{
			element.setAttribute("type", "NAME");
			String s = link.substring("NAME:".length());
			element.setAttribute("id", s);
			element.setAttribute("name", s);
		}
		else if (link.startsWith("AUTOFORM:"))
		{
			element.setAttribute("type", "AUTOFORM");
			element.setAttribute("id", link.substring("AUTOFORM:".length()));

			// Decodes the same "form,mail|subject" layout produced by OK and builds a query-style
			// href plus separate form, mail and sujet attributes, while id keeps everything after
			// the prefix.
			String form = link.substring("AUTOFORM:".length(),link.indexOf(","));
      String mail = link.substring(link.indexOf(",") + 1,link.indexOf("|"));
      String sujet = link.substring(link.indexOf("|") + 1,link.length());
			String s = "FORM=" + form + "&SUBJECT=" + sujet + "&RECIPIENT=" + mail;
			element.setAttribute("href", s);

			element.setAttribute("form", form);
			element.setAttribute("mail", mail);
			element.setAttribute("sujet", sujet);
		}
		else if (editor.setCustomLinkValue(element, link))
		{
			int idx = link.indexOf(':');
			element.setAttribute("type", link.substring(0, idx));
			element.setAttribute("id", link.substring(idx + 1));
		}
	}

	// -- PRIVATE METHODS ------------------------

	private void changed()
	{
		// Fills every field from the static values; the setters return early when the value
		// matches the current one, so repeated calls skip the lookups.
		setCat(oCat);
		setXML(oXML);
		setMM(oMM);
		tfMail.setText(oMail);
		tfURL.setText(oURL);
		tfAnchor.setText(oDefAnchor);

		if (oAnchor != null)
			cbAnchor.setSelectedItem(oAnchor);

		tfAnchor.setVisible(rbDefAnchor.isSelected());
		cbAnchor.setVisible(rbAnchor.isSelected());
		
		bCat.setEnabled(rbCat.isSelected());
		lCat.setVisible(rbCat.isSelected());
		
		bXML.setEnabled(rbXML.isSelected());
		lXML.setVisible(rbXML.isSelected());

		bURL.setEnabled(rbURL.isSelected());
		tfURL.setVisible(rbURL.isSelected());
		tfMail.setVisible(rbMail.isSelected());

		bMM.setEnabled(rbMM.isSelected());
		cMM.setEnabled(rbMM.isSelected());

		cbForm.setVisible(rbForm.isSelected());
		lAFSujet.setVisible(rbForm.isSelected());
		lAFMail.setVisible(rbForm.isSelected());
		tfAFSujet.setVisible(rbForm.isSelected());
		tfAFMail.setVisible(rbForm.isSelected());

		// Extra parameters only apply to category and record links, and OK ignores the field while
		// it is disabled.
		tfParams.setEnabled(rbCat.isSelected() || rbXML.isSelected());
		
		// Forced saving is only offered for media; leaving media moves a selected save target back
		// to the same window.
		if (rbMM.isSelected())
		{
			rbTargetSave.setEnabled(true);
		}
		else
		{
			rbTargetSave.setEnabled(false);
			if( rbTargetSave.isSelected() )
				rbTargetSelf.setSelected(true);
		}

	}

	// -- ItemListener ---------------------------

	public void itemStateChanged(final ItemEvent ev)
	{
		// Events fired while init selects the initial radio buttons arrive before the dialog is
		// shown and are ignored here.
		if (! isVisible())
			return;


		// Each user change of radio button resets the target to that type's default, blank for
		// URL, save for media and same window otherwise. Deselection events also run this, but
		// only the SELECTED event refreshes the layout.
		if (ev.getSource() == rbURL)
		{
			rbTargetBlank.setSelected(true);
		}
		else if (ev.getSource() == rbMM)
		{
			rbTargetSave.setSelected(true);
		}
		else
		{
			rbTargetSelf.setSelected(true);
		}
		
		if (ev.getStateChange() == ItemEvent.SELECTED)
		{
			changed();
		}

	}

	// -- ActionListener -------------------------

	public void actionPerformed(final ActionEvent ev)
	{
		try
		{
			Object src = ev.getSource();

			if (src == bCancel)
			{
				dispose();
			}
			else if (src == bRemove)
			{
				link = null;
				dispose();
			}
			else if (src == bOk)
			{
				// Title and target are rebuilt on every OK press, even when the dialog then stays
				// open for lack of a value. For example, new window with parameters "a=1" gives
				// "_blank;a=1".
				title = StringHelper.getStringOrNull(tfTitle.getText());
				String params = StringHelper.getStringTrimOrNull(tfParams.isEnabled()?tfParams.getText():null);
				if( rbTargetBlank.isSelected())
					target = "_blank";
				else if( rbTargetSave.isSelected())
					target = "_save";
				else
					target = "_self";
				if( params != null )
					target +=";" + params;

				// A selected type without a picked value leaves the dialog open, and so does a URL
				// rejected by its verifier or an empty mail address.
				if (rbXML.isSelected() && sXML != null)
				{
					link = "XML:" + sXML;
					dispose();
				}
				else if (rbCat.isSelected() && sCat != null)
				{
					link = "CAT:" + sCat;
					dispose();
				}
				else if (rbURL.isSelected())
				{
					if (! tfURL.getInputVerifier().verify(tfURL))
						return;

					oURL = tfURL.getText().trim();
					link = "URL:" + oURL;
					dispose();
				}
				else if( rbMail.isSelected())
				{
					String email = tfMail.getText().trim();
					if( email.length() > 0)
					{
						// Building the mailto URL checks the address; an exception skips dispose
						// and is reported by the outer catch.
						new URL("mailto:"+email);
						oMail = email;
						link = "URL:mailto:"+email;
						dispose();
					}
				}

				else if (rbMM.isSelected() && sMM != null)
				{
					oMM = sMM;
					link = "MM:" + sMM;
					dispose();
				}
				else if (rbDefAnchor.isSelected())
				{
					String s = tfAnchor.getText().trim();
					oDefAnchor = s;
					link = "NAME:" + s;
					dispose();
				}
				else if (rbAnchor.isSelected())
				{
					String s = String.valueOf(cbAnchor.getSelectedItem());
					oAnchor = s;
					link = "ANCHOR:" + s;
					dispose();
				}
				else if (rbForm.isSelected())
				{
					String form = cbForm.getSelectedItem().toString();
					String mail = tfAFMail.getText().toString();
					String sujet = tfAFSujet.getText().toString();
					link = "AUTOFORM:" + form + "," + mail + "|" + sujet;
					
					dispose();
				}
				else if( editor == null )
					return;
				else
				{
					// The button group lets at most one custom button be selected, so dispose runs
					// at most once here.
					for (int i = 0; i < rbCustom.length; i++)
					{
						if (rbCustom[i].isSelected())
						{
							link = editor.getCustomLinkValue(cCustom[i]);
							dispose();
						}
					}
				}
			}
			else if (src == bXML)
			{
				String s = DialogPickXML.select(this, params, XMLfilter,XMLtop,null, sXML);
				if (s != null)
					setXML(s);
			}
			else if (src == bCat)
			{
				String s = DialogPickCat.select(this, params,null, sCat, CATroots,CATfilter);
				if (s != null)
					setCat(s);
			}
			else if (src == bURL)
			{
				URL u;
				try{
					// Opens the typed URL resolved against the host, or the host itself if
					// resolution fails, and selects the field text so it can be retyped.
					u = new URL(params.host, tfURL.getText().trim());
				}
				catch (Exception e){
					u =params.host;
				}
					
				tfURL.selectAll();
				tfURL.requestFocusInWindow();
				ToolkitHelper.showDocument(u);
			}
			else if (src == bMM)
			{
				String idr=null,idf=null;
				if (sMM != null)
				{
					// Splits the current "idr:idf" value to preselect in the resource picker; a
					// value with no colon after its first character is passed as idr alone.
					int idx = sMM.indexOf(':');
					if( idx > 0 )
					{
						idr=sMM.substring(0,idx);
						idf=sMM.substring(idx+1);
					}
					else
						idr = sMM;
				}
				MM mm = DialogRessource.select(this, params,idr,idf);
				if (mm != null)
				{
					if (mm.idf != null && mm.idf.length() >0 )
						setMM(mm.idr + ":" + mm.idf);
					else
						setMM(mm.idr);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure in a handler is shown as an error and the dialog stays open.
			params.showErrorMessage(this, ex);
		}
	}

	/**
	 * Argument order is form, subject, mail, which matches the call in init.
	 */
	private void setAutoform(final String form, final String sujet, final String mail)	{
		cbForm.setSelectedItem(form);
		tfAFSujet.setText(sujet);
		tfAFMail.setText(mail);
	}
	
	/**
	 * Also stores the value in the static memory. The category name becomes the label and, if the
	 * title is blank, the alternative text. A lookup failure is reported and leaves the label
	 * empty, and null simply clears it.
	 */
	private void setCat(String s)
	{
		if (Helper.equals(s, sCat))
			return;

		oCat = s;
		sCat = s;

		if (s != null)
		{
			try
			{
				String t = params.clientXML.getCategoryName(Integer.parseInt(s));
				lCat.setText(t);
				if (tfTitle.getText().trim().length() == 0)
					tfTitle.setText(t);
				return;
			}
			catch (Exception e)
			{
				params.showErrorMessage(this, e);
			}
		}
	
		lCat.setText("");
	}
	private void setMM(String s)
	{
		// Repainted before the equality check so an unchanged thumbnail is redrawn as well.
		cMM.repaint();
		if (Helper.equals(s, sMM))
			return;

		oMM = s;
		sMM = s;

		if (s != null)
		{
			try
			{
				// "idr:idf" shows the thumbnail of the idf part, while a plain idr shows the idr
				// thumbnail; thumbnail errors are only printed.
				int idx = s.indexOf(':');
				if( idx <= 0 )
					cMM.set(getToolkit().createImage(params.getThumbnailForIDR(s)));
				else
					cMM.set(getToolkit().createImage(params.getThumbnailForIDF(s.substring(idx+1))));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void setXML(String s)
	{
		if (Helper.equals(s, sXML))
			return;

		oXML = s;
		sXML = s;

		if (s != null)
		{
			try
			{
				// Takes the part after the first ':', so "12:34" looks up versions of 34 and a
				// value without a colon is parsed whole. The last version entry supplies the label
				// and default title, with element 2 read as epoch milliseconds.
				String ids = s.substring(s.indexOf(':') + 1);
				ArrayList<String[]> versions = params.clientXML.getVersions(Integer.parseInt(ids));
				String[] current = versions.get(versions.size()-1);
				lXML.setText(current[3] + " (" + current[1] + "): " + format.format(new Date(Long.parseLong(current[2]))));
				if (tfTitle.getText().trim().length() == 0)
					tfTitle.setText(current[3]);
				return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	
		lXML.setText("");
	}

	// -- EXPORTED METHODS -----------------------

	static StringTriple select(Editor editor, Params params, String link, String title, String target)
	{
		try
		{
			// The dialog is parented to the editor's window; if that is neither a Frame nor a
			// Dialog no dialog opens and the inputs come back unchanged.
			Window parent = Utils.getFirstWindow(editor);
			DialogLink d = null;

			if (parent instanceof Frame)
				d = new DialogLink(editor, (Frame)parent, params, link, title, target);
			else if (parent instanceof Dialog)
				d = new DialogLink(editor ,(Dialog)parent, params, link, title, target);

			// The constructor returns only after the modal dialog closes, so these fields already
			// hold the outcome.
			if (d != null)
				return new StringTriple(d.link, d.title, d.target);
		}
		catch (Exception e)
		{
			params.showErrorMessage(editor, e);
		}

		return new StringTriple(link, title, target);
	}
}
