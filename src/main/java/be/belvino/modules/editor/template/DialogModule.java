package be.belvino.modules.editor.template;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.remote.RunnableClient;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.swing.BaselineTableLayout;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;

final class DialogModule extends be.belvino.util.swing.SimpleDialog
	{
	//----------------------------------------------------------
	//variables (zones)
	//----------------------------------------------------------
	private final ModuleItem mi;
	//----------------------------------------------------------
	//variables (editeur)
	//----------------------------------------------------------
	private final JComboBox cbT,cbC,cbV,cbS;
	private final DefaultComboBoxModel mC;
	private final DefaultComboBoxModel mV;
	private final DefaultComboBoxModel mS;
	private final JTextField tfClasses;
	//----------------------------------------------------------
	//variable (initialisation)
	//----------------------------------------------------------
	private final String type0,id0,view0,size0,classes0;
	//fait la correspondance entre l'id de la page
	//et la classe a attacher au div module lors du reglage du type, configuration, vue, taille
	static final HashMap<String,String> zoneToClass=new HashMap<String,String>();
	/**
	 * Maps a page id to the layout class its modules carry; these values are stripped when reading
	 * classes and added back from the page's zone on save.
	 */
	static
		{
		zoneToClass.put("sidebarLeft","sideboxLeft");
		zoneToClass.put("sidebarRight","sideboxRight");
		}
	//----------------------------------------------------------
	//resultats
	//----------------------------------------------------------
	boolean changed;
	//document de configuration du type selectionne
	private Document config;
	private JButton bDiv;
	//----------------------------------------------------------
	//chargement
	//----------------------------------------------------------
	DialogModule(java.awt.Dialog parent,Params params,ModuleItem mi) throws Exception
		{
		super(parent,params,true);
		this.mi=mi;
		//on charge les reglages d'origine
		type0=mi.name;
		{
		String id=mi.getID();
		// The id holds configuration__view: "news__list" gives id0 "news" and view0 "list". With
		// no separator, or one at index 0, the whole id is the configuration and the view comes
		// from the namespaced view attribute.
		int sep=id.indexOf("__");
		if(sep>0)
			{
			id0=StringHelper.getStringTrimOrNull(id.substring(0,sep));
			view0=StringHelper.getStringTrimOrNull(id.substring(sep+2));
			}
		else
			{
			id0=StringHelper.getStringTrimOrNull(id);
			view0=StringHelper.getStringTrimOrNull(mi.div.getAttributeValue("view",ATomsNamespaceHelper.NAMESPACE));
			}
		}
		//bouton permettant de transformer le module en separateur
		if(type0.equals("<module>"))
			{
			bDiv=new JButton("Séparateur");
			panelButtons.add(bDiv);
			// Clears only the type and closes without going through close(), so the div's class
			// and id are left as they are.
			bDiv.addActionListener(new java.awt.event.ActionListener()
				{
				public void actionPerformed(java.awt.event.ActionEvent e)
					{
					DialogModule.this.mi.name=null;
					changed=true;
					dispose();
					}
				});
			}
		//collecte la taille et les classes customs
		//les classes de layout propres a la zone sont ignorees.
		{
		LinkedHashSet<String> set=new LinkedHashSet<String>();
		Tokenizer.addToCollection(mi.div.getAttributeValue("class"),' ',set);
		set.remove("block");
		set.remove("module-"+type0);
		// Only the first of small, medium, large found is taken as the size; any other size word
		// stays among the custom classes.
		if(set.remove("small"))size0="small";
		else if(set.remove("medium"))size0="medium";
		else if(set.remove("large"))size0="large";
		else size0=null;
		// classes0 starts with the size: class "block module-news large sideboxLeft foo" for type
		// news gives size0 "large" and classes0 "large foo".
		StringBuilder sb=new StringBuilder(128);
		if(size0!=null)sb.append(size0);
		//classes propre au module
		for(String chunk:set)
			{
			//on ne collecte pas les classes de layout semi automatiques
			if(zoneToClass.containsValue(chunk))continue;
			if(sb.length()>0)sb.append(' ');
			sb.append(chunk);
			}
		classes0=sb.toString();
		}
		//on compose les champs en reprenant les valeurs d'origine
		BaselineTableLayout tlb=new BaselineTableLayout(panelMain,2);
		tlb.setColumnAlign(0,4);
		tlb.setColumnAlign(1,2);
		tlb.setColumnRatio(1,1);
		mC=new DefaultComboBoxModel();
		mV=new DefaultComboBoxModel();
		mS=new DefaultComboBoxModel();
		tlb.row().add(new JLabel(I18n.AToms.tr("Type :"))).add(cbT=new JComboBox(Tokenizer.toArray(params.clientXML.getATomsMeta("MODULES"),';')));
		tlb.row().add(new JLabel(I18n.AToms.tr("Configuration :"))).add(cbC=new JComboBox(mC));
		tlb.row().add(new JLabel(I18n.AToms.tr("Vue :"))).add(cbV=new JComboBox(mV));
		tlb.row().add(new JLabel(I18n.AToms.tr("Largeur :"))).add(cbS=new JComboBox(mS));
		tlb.row().add(new JLabel(I18n.AToms.tr("Classes :"))).add(tfClasses=new JTextField(classes0));
		//on pre selectionne le type
		cbT.setSelectedItem(mi.name);
		//on charge les listes associees
		selectedType();
		// selectedView reads the config loaded by selectedType, so it runs second; both are called
		// directly because the listeners are attached only afterwards.
		selectedView();
		//on ajoute les listener
		cbT.addActionListener(this);
		cbV.addActionListener(this);
		//on definit les polices
		be.belvino.awt.Utils.setFont(this,be.belvino.editor.AbstractModule.MINI_FONT);
		//on charge la page
		open(parent);
		}
	public void actionPerformed(java.awt.event.ActionEvent e)
		{
		if(e.getSource()==cbT)selectedType();
		else if(e.getSource()==cbV)selectedView();
		else super.actionPerformed(e);
		}
	//procede a la collecte des vues disponibles pour se type de module
	//a cette occasion on collecte aussi les configurations.
	private void selectedType()
		{
		final String type=(String)cbT.getSelectedItem();
		//on supprime les configurations et les vues
		mC.removeAllElements();
		mV.removeAllElements();
		mS.removeAllElements();
		//on desactive les listes en attendant le chargement
		cbV.setEnabled(false);
		cbV.setEditable(false);
		cbS.setEnabled(false);
		//on efface pour l'instant l'objet de configuration
		config=null;
		try
			{
			// A null type leaves all three lists empty and disabled.
			if(type==null)return;
			params.clientXML.multipleSend(new RunnableClient()
				{
				public void runClient() throws Exception
					{
					//on collecte les configuration du module selectionne
					HashMap<String,String> where=new HashMap<String,String>(2);
					where.put("TAG","moduleConfig");
					where.put("/moduleConfig/@type",type);
					Document docListConfig=params.clientXML.searchDocuments(-1,where);
					for(Element e:(List<Element>)docListConfig.getRootElement().getChild("content").getChildren())
						{
						Item item=new Item(Integer.parseInt(e.getAttributeValue("ID")),e.getAttributeValue("NAME"));
						mC.addElement(item);
						// Preselects the configuration whose name equals the stored one.
						if(StringHelper.equals(id0,item.name))cbC.setSelectedIndex(mC.getSize()-1);
						}
					//on collecte le document de configuration du module
					int idload=params.clientXML.getDocumentForAlias("module-"+type);
					// Without the module alias no config is loaded; config stays null, so no sizes
					// are offered.
					if(idload<=0)throw(new IllegalStateException("config not found for module "+type));
					config=params.clientXML.getDocument(idload);
					//on collecte les vues du module si il y en a
					Element views=config.getRootElement().getChild("views");
					if(views==null)return;
					boolean hasViews=false,hasAny=false;
					for(Element view:(List<Element>)views.getChildren("view"))
						{
						String name=StringHelper.getStringTrimOrEmpty(view.getAttributeValue("name"));
						// A view named "*" is a wildcard: it is not listed but makes the view list
						// editable for free text.
						if(name.equals("*"))
							{
							hasAny=true;
							continue;
							}
						mV.addElement(name);
						if(StringHelper.equals(StringHelper.getStringTrimOrEmpty(view0),name))
							{
							cbV.setSelectedIndex(mV.getSize()-1);
							hasViews=true;
							}
						}
					//on interdit, installe ou on active la liste
					//si on a enregistre une vue d'origine mais
					//que cette vue n'etait pas precedemment dans
					//la liste, on l'ajoute (sera retournee a
					//l'enregistrement)
					if(hasAny)
						{
						cbV.setEditable(true);
						// A stored view missing from the list is added back so that saving keeps
						// it.
						if(!hasViews&&view0!=null)
							{
							mV.addElement(view0);
							cbV.setSelectedIndex(mV.getSize()-1);
							}
						}
					// Disabled when there is nothing to choose: no wildcard and at most one view.
					cbV.setEnabled(hasAny||mV.getSize()>1);
					}
				});
			}
		catch(Exception e)
			{
			//on affiche l'exception directement
			params.showErrorMessage(this,e);
			}
		}
	//la vue configure la taille du module
	private void selectedView()
		{
		mS.removeAllElements();
		cbS.setEnabled(false);
		if(config==null)return;
		Element views=config.getRootElement().getChild("views");
		if(views==null)return;
		String sizes=null;
		//recherche la vue selectionnee
		String view=StringHelper.getStringTrimOrNull((String)cbV.getSelectedItem());
		for(Element child:(List<Element>)views.getChildren("view"))
			{
			String name=StringHelper.getStringTrimOrNull(child.getAttributeValue("name"));
			if(StringHelper.equals(view,name))
				{
				// A matching view without a size attribute yields an empty string, not null, so
				// the wildcard view below is not consulted.
				sizes=StringHelper.getStringTrimOrEmpty(child.getAttributeValue("size"));
				break;
				}
			}
		//si on n'a pas trouve de vue correspondante on utilise la vue par defaut
		//si celle ci existe bien entendu.
		if(sizes==null&&cbV.isEditable())
			{
			// The wildcard sizes apply only when the list is editable, which selectedType sets
			// only when a "*" view exists.
			Element defaut=JDomHelper.getChildWithAttribute(views,"view","name","*");
			if(defaut!=null)sizes=StringHelper.getStringTrimOrNull(defaut.getAttributeValue("size"));
			}
		if(sizes!=null&&sizes.length()>0)
			{
			for(char c:sizes.toCharArray())
				{
				// Each letter adds one size: "SML" gives small, medium, large; other letters and
				// repeats are ignored.
				String name;switch(c)
					{
					case 'S':name="small";break;
					case 'M':name="medium";break;
					case 'L':name="large";break;
					default:name=null;
					}
				if(name!=null&&mS.getIndexOf(name)<0)
					{
					mS.addElement(name);
					if(name.equals(size0))cbS.setSelectedIndex(mS.getSize()-1);
					}
				}
			// The first element added to an empty DefaultComboBoxModel becomes selected, so a
			// single size is kept even though the list is disabled.
			cbS.setEnabled(mS.getSize()>1);
			}
		}
	//retourne un message d'erreur ou null si ok
	protected String close(boolean ok) throws Exception
		{
		// Cancel returns before any check; type and configuration are required, while view and
		// size may be null.
		if(!ok)return(null);
		//controle la type
		String type=StringHelper.getStringTrimOrNull((String)cbT.getSelectedItem());
		if(type==null)return(I18n.AToms.tr("Vous devez sélectionner un type"));
		//controle la configuration
		String configuration=null;{
			Item item=(Item)cbC.getSelectedItem();
			if(item!=null)configuration=StringHelper.getStringTrimOrNull(item.name);
			}
		if(configuration==null)return(I18n.AToms.tr("Vous devez sélectionner une configuration"));
		//collecte la vue et la taille quelles soient nules ou non
		String view=StringHelper.getStringTrimOrNull((String)cbV.getSelectedItem());
		String size=StringHelper.getStringTrimOrNull((String)cbS.getSelectedItem());
		//classes
		String classes=tfClasses.getText().trim();
		//s'il n'y a pas eu de changement on sort immediatement
		if(type.equals(type0)&&
			configuration.equals(id0)&&
			StringHelper.equals(view,view0)&&
			StringHelper.equals(size,size0)&&
			classes.equals(classes0))return(null);
		//reconstruit la liste des classes perreins
		LinkedHashSet<String> set=new LinkedHashSet<String>();
		Tokenizer.addToCollection(mi.div.getAttributeValue("class"),' ',set);
		set.clear();
		// Size words, block, any module-* class and layout classes typed in the field are dropped;
		// they are regenerated below, and the size comes only from cbS.
		for(String chunk:new Tokenizer(classes,' '))
			if(
				!chunk.equals("block")&&
				!chunk.equals("small")&&
				!chunk.equals("medium")&&
				!chunk.equals("large")&&
				!chunk.startsWith("module-")&&
				!zoneToClass.containsValue(chunk))
					{
				set.add(chunk);
				}		
		//reconstitue la structure du block module
		StringBuilder sb=new StringBuilder(128);
		// Rebuilt as block, module-type, size, custom classes, then the layout class: type news,
		// size large, custom foo on page sidebarLeft give "block module-news large foo
		// sideboxLeft".
		sb.append("block ").append("module-").append(type);
		if(size!=null)sb.append(' ').append(size);
		for(String chunk:set)
			sb.append(' ').append(chunk);
		//enregistre
		mi.name=type;
		//on collecte la zone, si elle correspond a une zone layoutable on injecte la classe layout.
		String zone=mi.page.document.getRootElement().getAttributeValue("id");
		if(zoneToClass.containsKey(zone))
			{
			sb.append(' '+zoneToClass.get(zone));
			}
		mi.div.setAttribute("class",sb.toString());
		//sans vue l'id ne contient que la configuration
		if(view==null)mi.div.setAttribute("id",configuration);
		else mi.div.setAttribute("id",configuration+"__"+view);
		//on supprime l'attribut personnalise
		mi.div.removeAttribute("view",ATomsNamespaceHelper.NAMESPACE);
		// The view now lives in the id, in the configuration__view form the constructor parses, so
		// the namespaced attribute was removed; changed is set only when something differed.
		changed=true;
		return(null);
		}
	}
