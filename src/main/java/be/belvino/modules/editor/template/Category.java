package be.belvino.modules.editor.template;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.jdom.Element;

/**
objet contenant les informations d'une categorie (noeud de l'arbre des templates).
chaque categorie etablit la liste des template qu'elle contient, en reprenant
les pages locales et les pages heritees de ses categories parentes.
*/
final class Category implements javax.swing.tree.TreeNode, Cloneable
	{
	//la categorie parente
		final Category parent;
	//le nom de la categorie
		final String name;
		final int idc;
	//indique que la categorie contient un template concerne (utilise a l'affichage)
		boolean active;
	//----------------------------------------------------------
	//creation initiale
	//----------------------------------------------------------
	final ArrayList<Category> categories=new ArrayList<Category>();
	final ArrayList<Template> templates=new ArrayList<Template>();
	//----------------------------------------------------------
	//creation initiale
	//----------------------------------------------------------
	Category(Category parent,Element e)
		{
		this.parent=parent;
		// A missing or non-numeric id attribute makes parseInt throw.
		idc=Integer.parseInt(e.getAttributeValue("id"));
		name=e.getAttributeValue("name");
		}
	/**
	 * Copies the sub-category tree into new lists, so removing entries from the copy leaves the
	 * source untouched; the Template objects are shared, and the page lists and active flag are
	 * not copied.
	 */
	private Category(Category parent,Category src)
		{
		this.parent=parent;
		idc=src.idc;
		name=src.name;
		//on enumere les enfants puis les template contenu dans cette categorie
		for(Category category:src.categories)
			categories.add(new Category(this,category));
		templates.addAll(src.templates);
		}
	//----------------------------------------------------------
	//outils overrides
	//----------------------------------------------------------
	protected Category clone(){return(new Category(null,this));}
	public String toString(){return(name);}
	//----------------------------------------------------------
	//outils structurels
	//----------------------------------------------------------
	void add(Category src){categories.add(src);}
	//objets documents
	private ArrayList<HtmlDocument> htmls=new ArrayList<HtmlDocument>();
	private ArrayList<ZoneDocument> zones=new ArrayList<ZoneDocument>();
	//ajoute une page a la categorie selon son type
	public void add(PageDocument doc)
		{
		// Any other document type is only logged and dropped.
		if(doc instanceof HtmlDocument)
			htmls.add((HtmlDocument)doc);
		else if(doc instanceof ZoneDocument)
			zones.add((ZoneDocument)doc);
		else System.err.println("invalid document "+doc);
		}
	//----------------------------------------------------------
	//methodes TreeNode (affichage)
	//----------------------------------------------------------
	public javax.swing.tree.TreeNode getChildAt(int index)
		{
		// Children are indexed sub-categories first, then templates: with 2 categories and 3
		// templates, index 3 is templates.get(1). getIndex and children use the same order.
		if(index<categories.size())return(categories.get(index));
		return(templates.get(index-categories.size()));
		}
	public int getChildCount(){return(categories.size()+templates.size());}
	public javax.swing.tree.TreeNode getParent(){return(parent);}
	public int getIndex(javax.swing.tree.TreeNode node)
		{
		// A null node throws instead of returning -1.
		if(node==null)throw(new NullPointerException());
		int index;
		if((index=categories.indexOf(node))>=0)return(index);
		if((index=templates.indexOf(node))>=0)return(index+categories.size());
		return(-1);
		}
	public boolean getAllowsChildren(){return(true);}
	/**
	 * Categories are never leaves, so an empty one still shows as a folder.
	 */
	public boolean isLeaf(){return(false);}
	@SuppressWarnings("unchecked")
	public Enumeration children(){return(new be.belvino.util.data.ChainedIterator(categories.iterator(),templates.iterator()));}
	//----------------------------------------------------------
	//publication des databases
	//----------------------------------------------------------
	//libere les documents temporaires et supprime recursivement
	//les categories enfants devenues vides.
	//retourne false si la categorie n'a plus d'enfants.
	boolean clean()
		{
		// Runs after fill: the page lists are dropped here, so calling fill or add(PageDocument)
		// on this category afterwards would fail on null.
		htmls=null;
		zones=null;
		// Children are cleaned first, so each child compares its templates with the parent's full
		// list before the parent prunes its own; children left empty are removed.
		for(Iterator i=categories.iterator();i.hasNext();)
			if(!((Category)i.next()).clean())i.remove();
		//on retire de cette categorie les templates deja presents
		//dans la categorie parente.
		if(parent!=null&&!templates.isEmpty())
			{
			Iterator i=templates.iterator();while(i.hasNext())
				{
				Template template=(Template)i.next();
				if(parent.templates.contains(template))i.remove();
				}
			}
		// True while any sub-category or template remains; the parent removes this category
		// otherwise.
		return(getChildCount()>0);
		}
	//procede a l'assemblage des templates
	private void add(HtmlDocument html)
		{
		//on cree le template et on ajoute d'entree le template
		Template template=new Template(this,html);
		templates.add(template);
		//une page fait reference a des zones qui peuvent etre dans sa
		//categorie ou dans une categorie parente. la resolution locale
		//a la priorite sur une resolution de niveau superieur.
		for(PageItem item:html.items)
			if(item instanceof ZoneItem)
				{
				ZoneItem zone=(ZoneItem)item;
				String idz=zone.getID();
				if(idz==null)continue;
				//on collecte la zone idoine
				ZoneDocument zoneDocument=null;
				// Walks from this category up to the root; the nearest category holding an
				// acceptable zone wins, and within one category the first acceptable match wins.
				for(Category category=this;category!=null;category=category.parent)
					{
					for(ZoneDocument docZone:category.zones)
						if(idz.equals(docZone.id))
							{
							if(category==this)
								{
								// In its own category a page only uses zones marked local; a
								// non-local zone with the same id is skipped and the search goes
								// on.
								if(!docZone.local)continue; 
								//on a trouve une zone locale c'est la priorite
								zoneDocument=docZone;
								}
							else
								{
								//dans une categorie parente on ne retient que les zones heritees
								if(!docZone.herited)continue;
								zoneDocument=docZone;
								}
							break;
							}
					//on a trouve une zone aucune information superieure ne peut invalider ce choix.
					if(zoneDocument!=null)break;
					//si on n'a pas trouve de zone on remonte d'un cran au niveau surplombant
					}
				// An unresolved zone is only logged; the template stays in the list without it.
				if(zoneDocument!=null)template.zones.add(zoneDocument);
				else System.out.println("zone "+zone.getID()+" not found for template "+html.name+"/"+html.idd);
				}
		}
	//procede a l'assemblage de l'ensemble des template a partir des pages stockees:
	//les pages locales de cette categorie et les pages heritees des categories parentes.
	void fill()
		{
	//on assemble d'abord les categories enfants
		for(Category category:categories)
			category.fill();
	//on cree les template locaux et herites
		for(Category category=this;category!=null;category=category.parent)
			for(HtmlDocument doc:category.htmls)
				if(category==this)
					{
					// Own pages count only if local, ancestors' pages only if herited; templates
					// end up ordered own first, then parent's, then grandparent's.
					if(doc.local)add(doc);
					}
				else if(doc.herited)add(doc);
		}
	}
