/*
 * A Swing editor for a two-level link: first a document (id1, name1, type1), then an element
 * inside that document (id2, name2, type2) chosen from the nodes the configured XPath selects.
 * load reads an XML link element and its optional "sub" child into these fields. The buttons, or
 * the two combo models when combo mode is on, then change the fields. save writes them back. Each
 * level is shown either as a text field with a pick button or as a combo, and updateInterface
 * swaps between the two. setMask and setXPath should be called before load or any picking, because
 * both the dialogs and the combo models read them.
 */
package be.belvino.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Code;
import be.belvino.util.Helper;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.CacheObjectObjectTime;
import be.belvino.util.swing.verifier.RequiredInputVerifier;
import be.belvino.xml.edit.DialogPickXML;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;

public final class SubLink extends AbstractLink implements ActionListener
{
	/* cache du menu de sous-liens */
	static CacheObjectObjectTime<String, List<Code>>	subslists = new CacheObjectObjectTime<String, List<Code>>(10, 60 * 1000L);

	/** les paramètres */
	private Params					params;

	/** le champ du lien */
	private JTextField				field1;

	/** le champ du sous-lien */
	private JTextField				field2;

	/** le bouton du lien */
	private JButton					button1;

	/** le bouton du sous-lien */
	private JButton					button2;

	/** les colonnes de saisie */
	private int						Columns, ColumnsSecond;

	/** le panel */
	private JPanel					centerpanel;

	/** les combos */
	private JComboBox				combolink, combosublink;

	/** les modèles */
	private ComboModel				model;
	/**
	 * Non-null only while the matching combo mode is on; updateInterface creates or drops them, so
	 * every caller checks for null before reloading.
	 */
	private ComboSubModel			modelsub;

	/** affichage en combo ? */
	private boolean					combo, combosub;

	/** éditable ? */
	private boolean					editable;
	
	/** activé ? */
	private boolean					enabled = true;

	/** masque à appliquer */
	private String					mask;
	
	/** la méthode xpath */
	private String					xpathString;
	/**
	 * Compiled from xpathString; it stays null when compilation fails, and choose2 and
	 * ComboSubModel.load then offer no sub-links.
	 */
	private JDOMXPath				xpath;
	
	/** le lien */
	private String					id1, name1, type1;
	
	/** le sous-lien */
	private String					id2, name2, type2;

	/**
	 * Starts in text-field mode with the two levels side by side in a 1x2 grid; the buttons only
	 * get their listener in load, so clicks do nothing before the first load.
	 */
	public SubLink()
	{
		super(new BorderLayout());
		
		this.editable = true;

		// base
		this.centerpanel = new JPanel(new GridLayout(1, 2));
		this.add(this.centerpanel, BorderLayout.CENTER);
		
		// 1er panel
		JPanel panel;
		this.centerpanel.add(panel = new JPanel(new BorderLayout()));
		panel.add(this.field1 = new JTextField(16), BorderLayout.CENTER);
		panel.add(this.button1 = new JButton(ToolkitHelper.getIcon("images/16x16/link.png")), BorderLayout.EAST);
		
		// 2eme panel
		this.centerpanel.add(panel = new JPanel(new BorderLayout()));
		panel.add(this.field2 = new JTextField(16), BorderLayout.CENTER);
		panel.add(this.button2 = new JButton(ToolkitHelper.getIcon("images/16x16/link.png")), BorderLayout.EAST);
	}
	/**
	 * Rebuilds both halves from scratch; a combo is created lazily and kept while its mode stays
	 * on, and leaving the mode discards it, so re-enabling creates and loads a fresh model.
	 */
	private void updateInterface()
	{
		// enlever les champs
		this.centerpanel.removeAll();
		
		// 1è combo
		JPanel panel;
		this.centerpanel.add(panel = new JPanel(new BorderLayout()));
		if(this.combo)
		{
			if(this.combolink == null)
			{
				this.combolink = new JComboBox(this.model = new ComboModel());
				// Without params or when read-only, the new model holds only its blank entry until
				// setParams or load supplies params.
				if(this.isEditable() && this.params != null)
					this.model.load(this.params);
			}
			panel.add(this.combolink, BorderLayout.CENTER);
		}
		else
		{
			this.combolink = null;
			this.model = null;
			panel.add(this.field1, BorderLayout.CENTER);
			panel.add(this.button1, BorderLayout.EAST);
		}
		
		// 2è combo
		this.centerpanel.add(panel = new JPanel(new BorderLayout()));
		if(this.combosub)
		{
			if(this.combosublink == null)
			{
				this.combosublink = new JComboBox(this.modelsub = new ComboSubModel());
				if(this.isEditable() && this.params != null)
					this.modelsub.load(this.params);
			}
			panel.add(this.combosublink, BorderLayout.CENTER);
		}
		else
		{
			this.combosublink = null;
			this.modelsub = null;
			panel.add(this.field2, BorderLayout.CENTER);
			panel.add(this.button2, BorderLayout.EAST);
		}
	}
	/**
	 * Reloads the models only when a different Params object is passed, so repeated calls with the
	 * same one do not refetch the lists.
	 */
	@Override
	public void setParams(Params aparams)
	{
		boolean changed = (this.params != aparams);
		this.params = aparams;
		
		if(changed && this.isEditable() && aparams != null)
		{
			if(this.model != null)
				this.model.load(aparams);
			if(this.modelsub != null)
				this.modelsub.load(aparams);
		}
	}
	/**
	 * All six fields are cleared first, so a missing attribute or an absent "sub" child ends up
	 * null instead of keeping the previous link.
	 */
	@Override
	public void load(Params aparams, Element alink)
	{
		// paramètres
		this.setParams(aparams);
		
		// nettoyer
		this.type2 = this.name2 = this.id2 = null;
		this.type1 = this.name1 = this.id1 = null;
		if(alink != null)
		{
			// 1è parts
			this.id1 = alink.getAttributeValue("id");
			// Falls back to the namespaced "idd" attribute when plain "id" is absent.
			if(this.id1 == null)
				this.id1 = alink.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE);
			this.type1 = alink.getAttributeValue("type");
			this.name1 = alink.getAttributeValue("name");
			
			// 2è parts
			Element child = alink.getChild("sub");
			if(child != null)
			{
				this.id2 = child.getAttributeValue("id");
				if(this.id2 == null)
					this.id2 = child.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE);
				this.type2 = child.getAttributeValue("type");
				this.name2 = child.getAttributeValue("name");
			}
		}

		// rafraichir les menus
		if(this.model != null)
			this.model.refresh();
		// The document list does not depend on id1 and only needs repainting, but the sub list is
		// built from id1, so it must be reloaded.
		if(this.modelsub != null && aparams != null)
			this.modelsub.load(aparams);

		this.field1.setText(this.name1);
		this.field2.setText(this.name2);
		
		// prise en compte
		this.button1.removeActionListener(this);
		this.button1.addActionListener(this);
		this.button2.removeActionListener(this);
		this.button2.addActionListener(this);
		this.changed();
	}
	@Override
	public boolean isEditable()
	{
		return this.editable;
	}
	@Override
	public void setEditable(boolean b)
	{
		this.editable = b;
		this.updateFieldsEditable();
		this.button1.setEnabled(b && enabled);
		this.button2.setEnabled(b && enabled);
	}
	/**
	 * A name field is editable and focusable only when its level has an id, because save writes
	 * the field text back as that level's name.
	 */
	private void updateFieldsEditable()
	{
		this.field1.setEditable(this.editable && this.id1 != null);
		this.field1.setFocusable(this.editable && this.id1 != null);
		this.field2.setEditable(this.editable && this.id2 != null);
		this.field2.setFocusable(this.editable && this.id2 != null);
	}
	@Override
	public boolean isEnabled()
	{
		return this.enabled;
	}
	@Override
	public void setEnabled(boolean b)
	{
		this.enabled = b;
		this.field1.setEnabled(b);
		this.field2.setEnabled(b);
		this.button1.setEnabled(this.editable && b);
		this.button2.setEnabled(this.editable && b);
	}
	@Override
	public void setToolTipText(String text)
	{
		super.setToolTipText(text);
		this.field1.setToolTipText(text);
		this.field2.setToolTipText(text);
		this.button1.setToolTipText(text);
		this.button2.setToolTipText(text);
	}
	public int getColumns()
	{
		return this.Columns;
	}
	public void setColumns(int columns)
	{
		this.Columns = columns;
	}
	public int getColumnsSecond()
	{
		return this.ColumnsSecond;
	}
	public void setColumnsSecond(int columns)
	{
		this.ColumnsSecond = columns;
	}
	public boolean isCombo()
	{
		return this.combo;
	}
	public void setCombo(boolean b)
	{
		boolean changed = (this.combo != b);
		this.combo = b;
		if(changed)
		{
			// enlever les champs
			this.updateInterface();
		}
	}
	public boolean isSubCombo()
	{
		return this.combosub;
	}
	public void setSubCombo(boolean b)
	{
		boolean changed = (this.combosub != b);
		this.combosub = b;
		if(changed)
		{
			// enlever les champs
			this.updateInterface();
		}
	}
	public String getText1() 
	{
		return this.field1.getText().trim();
	}
	public String getText2()
	{
		return this.field2.getText().trim();
	}
	public String getMask()
	{
		return this.mask;
	}
	/**
	 * Blank input is stored as null, which ComboModel.load reports as an error and choose1 treats
	 * as no category filter.
	 */
	public void setMask(String s)
	{
		if(s != null)
		{
			s = s.trim();
			if(s.length() == 0)
				s = null;
		}
		this.mask = s;
	}
	public String getXPath()
	{
		return this.xpathString;
	}
	/**
	 * On a compile failure only the compiled form is cleared; xpathString keeps its previous
	 * value.
	 */
	public void setXPath(String s)
	{
		try
		{
			JDOMXPath xpath = JDomHelper.getXPath(s);
			this.xpath = xpath;
			this.xpathString = s;
		}
		catch(Exception e)
		{
			this.xpath = null;
		}
	}
	/**
	 * Clicking the sub-link button with no document yet opens the document picker instead, since
	 * sub-links are drawn from that document.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(this.isEditable() && this.params != null)
			{
				if(event.getSource() == this.button1)
					this.choose1();
				else if(event.getSource() == this.button2)
				{
					if(this.id1 != null)
						this.choose2();
					else
						this.choose1();
				}
			}
		}
		catch(Exception e)
		{
			this.params.showErrorMessage(this, e);
		}
	}
	/**
	 * The category passed to the picker comes from the part of the mask before ';': "12;article"
	 * gives "12", while "wines;article" gives the number returned for alias "wines". A mask
	 * starting with ';' or without ';' passes no category.
	 */
	private void choose1() throws Exception
	{
		String catalias = null;
		if(this.mask != null)
		{
			int index = this.mask.indexOf(';');
			if(index > 0)
			{
				String t = this.mask.substring(0, index).trim();
				try
				{
					Integer.parseInt(t);
					catalias = t;
				}
				catch(NumberFormatException nfe)
				{
					catalias = String.valueOf(this.params.clientXML.getCategoryForAlias(t));
				}
			}
		}
		String selection = DialogPickXML.select(Utils.getFirstFrameOrDialog(this), this.params, mask, catalias, null, this.id1);
		if(selection != null)
		{
			try
			{
				// The id is taken after the first ':'; for "doc:345" that gives "345". Without a
				// ':', indexOf returns -1 and the whole string is used. A non-numeric id throws
				// and clears the first level.
				this.id1 = selection.substring(selection.indexOf(':')+1);
				int did = Integer.parseInt(this.id1);
				this.type1 = this.params.clientXML.getDocumentType(did);
				this.name1 = this.params.clientXML.getDocumentName(did);
				this.field1.setText(this.name1);
				this.updateFieldsEditable();
			}
			catch(Exception e)
			{
				this.type1 = this.id1 = null;
				this.field1.setText("");
				this.updateFieldsEditable();
			}
			// In combo mode the sub list is only refreshed; otherwise the sub-link dialog opens
			// right after the document is picked.
			if(this.combosub)
			{
				if(this.modelsub != null && this.params != null)
					this.modelsub.load(this.params);
			}
			else
				this.choose2();
		}
		else if(this.id1 != null && JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Supprimer ce lien ?"), I18n.AToms.tr("Supprimer"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			this.type2 = this.id2 = null;
			this.type1 = this.id1 = null;
			this.field1.setText("");
			this.field2.setText("");
			this.updateFieldsEditable();
			if(this.modelsub != null && this.params != null)
				this.modelsub.load(this.params);
		}
	}
	/**
	 * Evaluates the XPath on document id1 and offers every selected element that has an id,
	 * labelled "type: name", sorted by text and preselecting the current id2. An empty list or a
	 * cancelled dialog clears the sub-link. changed() runs on every path.
	 */
	private void choose2() throws Exception
	{
		if(this.id1 != null && this.xpath != null)
		{
			// document de référence
			int did = Integer.parseInt(this.id1);
			Document doc = this.params.clientXML.getDocument(did, false);
			
			// liste de liens possibles
			HashMap<String, Element> list = new HashMap<String, Element>();
			ArrayList<Code> codes = new ArrayList<Code>();
			Code code = null;
			Iterator<Element> it = this.xpath.selectNodes(doc).iterator();
			while(it.hasNext())
			{
				Element e = it.next();
				String id = e.getAttributeValue("id");
				if(id == null)
					continue;
				// When two elements share an id, the map keeps the later one, so its name and type
				// win even though both entries appear in the list.
				list.put(id, e);
				codes.add(new Code(id, e.getAttributeValue("type") + ": " + e.getAttributeValue("name")));
				if(id.equals(this.id2))
					code = codes.get(codes.size()-1);
			}
			
			// sélectionner
			if(codes.isEmpty())
				code = null;
			else
			{
				Collections.sort(codes, Helper.COMPARATOR_CODE_TEXT);
				code = (Code)JOptionPane.showInputDialog(this, I18n.AToms.tr("Choisissez un lien"), I18n.AToms.tr("Lien"), JOptionPane.QUESTION_MESSAGE, null, codes.toArray(), code);
			}
			if(code != null)
			{
				Element e = list.get(code.id);
				if(e != null)
				{
					this.id2 = code.id;
					this.name2 = e.getAttributeValue("name");
					this.type2 = e.getAttributeValue("type");
					this.field2.setText(this.name2);
					this.updateFieldsEditable();
				}
			}
			else
			{
				this.type2 = this.id2 = null;
				this.field2.setText("");
				this.updateFieldsEditable();
			}
		}
		else
		{
			this.type2 = this.id2 = null;
			this.field2.setText("");
			this.updateFieldsEditable();
		}
		this.changed();
	}
	/**
	 * The component's own verifier runs first. Then each filled level gets a RequiredInputVerifier
	 * built on its field, and each empty level has its field's verifier removed.
	 */
	@Override
	protected void changed()
	{
		if(this.getInputVerifier() != null)
			this.getInputVerifier().verify(this);
		if(this.id1 == null)
			this.field1.setInputVerifier(null);
		else
			new RequiredInputVerifier(this.field1);
		if(this.id2 == null)
			this.field2.setInputVerifier(null);
		else
			new RequiredInputVerifier(this.field2);
		this.updateFieldsEditable();
		super.changed();
	}
	/**
	 * The null checks matter because Swing may call setFont from the superclass constructor,
	 * before these fields are assigned.
	 */
	@Override
	public void setFont(Font f)
	{
		super.setFont(f);
		if(this.button1 != null)
			this.button1.setFont(f);
		if(this.button2 != null)
			this.button2.setFont(f);
		if(this.field1 != null)
			this.field1.setFont(f);
		if(this.field2 != null)
			this.field2.setFont(f);
	}
	/**
	 * Both levels are required; a document without a sub-link does not count as filled.
	 */
	@Override
	public boolean isFilled()
	{
		return this.id1 != null && this.id2 != null;
	}
	/**
	 * Old attributes and "sub" children are removed first, so clearing the link leaves nothing
	 * stale. The id is written in three forms: id, atoms_idd and the namespaced idd.
	 */
	@Override
	public Element save(Element root)
	{
		// nettoyer
		root.removeAttribute("id");
		root.removeAttribute("atoms_idd");
		root.removeAttribute("idd", ATomsNamespaceHelper.NAMESPACE);
		root.removeAttribute("name");
		root.removeAttribute("type");
		// JDOM returns a live child list, so clearing it removes the "sub" children from root.
		List<Element> l = root.getChildren("sub");
		l.clear();

		if(this.id1 != null)
		{
			// 1è part
			root.setAttribute("id", this.id1);
			root.setAttribute("atoms_idd", this.id1);
			root.setAttribute("idd", this.id1, ATomsNamespaceHelper.NAMESPACE);
			// The name is re-read from the field, so text the user typed over the picked name is
			// what gets saved.
			this.name1 = this.field1.getText().trim();
			JDomHelper.setAttribute(root, "name", this.name1);
			JDomHelper.setAttribute(root, "type", this.type1);
			
			// 2è part
			if(this.id2 != null)
			{
				Element e2 = new Element("sub");
				e2.setAttribute("id", this.id2);
				e2.setAttribute("atoms_idd", this.id2);
				e2.setAttribute("idd", this.id2, ATomsNamespaceHelper.NAMESPACE);
				this.name2 = this.field2.getText().trim();
				JDomHelper.setAttribute(e2, "name", this.name2);
				JDomHelper.setAttribute(e2, "type", this.type2);
				root.addContent(e2);
			}
		}
		return root;
	}
	/**
	 * Copies the top-level attributes and replaces every "sub" child of dst with a clone of the
	 * first "sub" of src, if src has one.
	 */
	@Override
	public void copyContent(Element src, Element dst)
	{
		if(src != null && dst != null)
		{
			// base
			JDomHelper.setAttribute(dst, "id", src.getAttributeValue("id"));
			JDomHelper.setAttribute(dst, "atoms_idd", src.getAttributeValue("atoms_idd"));
			JDomHelper.setAttribute(dst, "idd", ATomsNamespaceHelper.NAMESPACE, src.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE));
			JDomHelper.setAttribute(dst, "name", src.getAttributeValue("name"));
			JDomHelper.setAttribute(dst, "type", src.getAttributeValue("type"));
			
			// 2è part
			List<Element> l = dst.getChildren("sub");
			l.clear();
			Element e2 = src.getChild("sub");
			if(e2 != null)
				dst.addContent((Element)e2.clone());
		}
	}
	/**
	 * Combo model for the document level; entry 0 is always a blank item with a null id meaning
	 * "no link". The selection is not stored here but derived from id1.
	 */
	private class ComboModel extends AbstractListModel implements ComboBoxModel
	{
		private Vector<Link.DocumentItem> datas = new Vector<Link.DocumentItem>();
		ComboModel()
		{
			this.datas.add(new Link.DocumentItem(null, "", ""));
		}
		/**
		 * Any failure, such as a null mask or a mask with no category before ';', is reported
		 * through showErrorMessage and leaves only the blank item. Lists are cached per mask
		 * string in Link.docslists under its lock, so "3;article" is fetched once for category 3
		 * and type "article".
		 */
		void load(Params aparams)
		{
			this.datas.clear();
			this.datas.add(new Link.DocumentItem(null, "", ""));
			try
			{
				// récupérer la liste
				if(mask == null)
					throw new NullPointerException("Missing mask");
				int index = mask.indexOf(';');
				if(index <= 0)
					throw new NullPointerException("Mask does not define top and tag");
				synchronized(Link.docslists)
				{
					List<Link.DocumentItem> l = Link.docslists.get(mask);
					if(l == null)
					{
						l = new ArrayList<Link.DocumentItem>();
						String catalias = mask.substring(0, index).trim();
						int cat;
						try { cat = Integer.parseInt(catalias); } catch(NumberFormatException nfe) { cat = aparams.clientXML.getCategoryForAlias(catalias); }
						String type = mask.substring(index+1);
						Iterator<String[]> iit = aparams.clientXML.getDocuments(type, cat, false).iterator();
						while(iit.hasNext())
						{
							String doc[] = iit.next();
							l.add(new Link.DocumentItem(doc[0], doc[1], doc[5]));
						}
						Link.docslists.put(mask, l);
					}
					this.datas.addAll(l);
				}
			}
			catch(Exception e)
			{
				aparams.showErrorMessage(SubLink.this, e);
			}
			this.refresh();
		}
		void refresh()
		{
			// The blank entry guarantees size-1 is at least 0.
			this.fireContentsChanged(this, 0, this.datas.size()-1);
		}
		@Override
		public Object getElementAt(int index)
		{
			return this.datas.get(index);
		}
		@Override
		public int getSize()
		{
			return this.datas.size();
		}
		@Override
		public Object getSelectedItem()
		{
			Iterator<Link.DocumentItem> it = this.datas.iterator();
			while(it.hasNext())
			{
				Link.DocumentItem item = it.next();
				if(StringHelper.equals(id1, item.id))
					return item;
			}
			return null;
		}
		/**
		 * Ignored when read-only, so the combo keeps showing id1. Otherwise it sets the first
		 * level and then either reloads the sub combo or opens the sub-link dialog, as choose1
		 * does.
		 */
		@Override
		public void setSelectedItem(Object item)
		{
			if(isEditable())
			{
				id1 = ((Code)item).id;
				name1 = ((Code)item).name;
				type1 = ((Link.DocumentItem)item).type;
				field1.setText(name1);
				if(combosub)
				{
					if(modelsub != null && params != null)
						modelsub.load(params);
				}
				else
				{
					try
					{
						choose2();
					}
					catch(Exception e)
					{
						params.showErrorMessage(SubLink.this, e);
					}
				}
				changed();
			}
		}
	}
	/**
	 * Combo model for the sub-link level; entry 0 is a blank Code with a null id. Candidates are
	 * built like in choose2 but cached in subslists, keyed by id1 and the XPath text.
	 */
	private class ComboSubModel extends AbstractListModel implements ComboBoxModel
	{
		private Vector<Code> datas = new Vector<Code>();
		ComboSubModel()
		{
			this.datas.add(new Code(null, ""));
		}
		@SuppressWarnings("unchecked")
		void load(Params aparams)
		{
			this.datas.clear();
			this.datas.add(new Code(null, ""));
			// With no document or no valid XPath there can be no sub-link, so id2 is cleared.
			if(id1 != null && xpath != null)
			{
				try
				{
					// récupérer la liste
					List<Code> l;
					synchronized(subslists)
					{
						String k = id1 + '{' + xpathString + '}';
						l = subslists.get(k);
						if(l == null)
						{
							l = new ArrayList<Code>();
							
							// document de référence
							int did = Integer.parseInt(id1);
							Document doc = aparams.clientXML.getDocument(did, false);
							
							// liste de liens possibles
							HashMap<String, Element> list = new HashMap<String, Element>();
							Iterator<Element> it = xpath.selectNodes(doc).iterator();
							while(it.hasNext())
							{
								Element e = it.next();
								String id = e.getAttributeValue("id");
								if(id == null)
									continue;
								list.put(id, e);
								l.add(new Code(id, e.getAttributeValue("type") + ": " + e.getAttributeValue("name")));
							}
							
							subslists.put(k, l);
						}
					}

					// An id2 that is not among the candidates, for example after the document
					// changed, is cleared so the selection cannot point outside the list.
					if(id2 != null)
					{
						Iterator<Code> iit = l.iterator();
						while(true)
						{
							if(!iit.hasNext())
							{
								id2 = null;
								break;
							}
							Code code = iit.next();
							if(id2.equals(code.id))
								break;
						}
					}
					
					this.datas.addAll(l);
				}
				catch(Exception e)
				{
					aparams.showErrorMessage(SubLink.this, e);
				}
			}
			else
				id2 = null;
			this.refresh();
		}
		void refresh()
		{
			this.fireContentsChanged(this, 0, this.datas.size()-1);
		}
		@Override
		public Object getElementAt(int index)
		{
			return this.datas.get(index);
		}
		@Override
		public int getSize()
		{
			return this.datas.size();
		}
		@Override
		public Object getSelectedItem()
		{
			Iterator<Code> it = this.datas.iterator();
			while(it.hasNext())
			{
				Code item = it.next();
				if(StringHelper.equals(id2, item.id))
					return item;
			}
			return null;
		}
		/**
		 * The cached Codes hold only the combined "type: name" text, so the document is queried
		 * again to get the separate name and type. Choosing the blank entry leaves id2, name2 and
		 * type2 null and empties the field.
		 */
		@Override
		public void setSelectedItem(Object item)
		{
			if(isEditable())
			{
				id2 = ((Code)item).id;
				name2 = type2 = null;
				if(id2 != null && id1 != null && xpath != null && params != null)
				{
					try
					{
						Document doc = params.clientXML.getDocument(Integer.parseInt(id1), false);
						Iterator<Element> it = xpath.selectNodes(doc).iterator();
						while(it.hasNext())
						{
							Element el = it.next();
							if(id2.equals(el.getAttributeValue("id")))
							{
								name2 = el.getAttributeValue("name");
								type2 = el.getAttributeValue("type");
								break;
							}
						}
					}
					catch(Exception e)
					{
						params.showErrorMessage(SubLink.this, e);
					}
				}
				field2.setText(name2);
				changed();
			}
		}
	}
}
