/*
 * Shows a modal dialog with the template tree, reduced to templates that contain a given module. A
 * copy of the category tree is filtered, and categories that directly hold such a template are
 * drawn in red.
 */
package be.belvino.modules.editor.template;

import be.belvino.atoms.Params;
import be.belvino.util.ToolkitHelper;

import java.awt.Color;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.JTree;

final class DialogImpact extends be.belvino.util.swing.SimpleDialog
	{
	DialogImpact(DialogTemplate owner,Params params,Category categorie,ModuleItem module)
		{
		super(owner,params,true);
		//on clone l'objet et on nettoie l'arbre des element ne contenant pas de selection
		categorie=categorie.clone();
		filter(categorie,module);
		JTree tree=new JTree(categorie);
		panelMain.add(new JScrollPane(tree));
		javax.swing.tree.DefaultTreeCellRenderer renderer=new javax.swing.tree.DefaultTreeCellRenderer()
			{
			public java.awt.Component getTreeCellRendererComponent(JTree tree,Object node,boolean sel,boolean expanded,boolean leaf,int row,boolean hasFocus)
				{
				super.getTreeCellRendererComponent(tree,node,sel,expanded,leaf,row,hasFocus);
				// The leaf test is reliable here because Category.isLeaf always returns false.
				if(!leaf&&(node instanceof Category)&&((Category)node).active)
					{
					setForeground(Color.red);
					}
				return(this);
				}
			};
		renderer.setLeafIcon(ToolkitHelper.getIcon("images/text.gif"));
		renderer.setClosedIcon(ToolkitHelper.getIcon("images/folder_closed.gif"));
		renderer.setOpenIcon(ToolkitHelper.getIcon("images/folder_opened.gif"));
		tree.setCellRenderer(renderer);		
		be.belvino.awt.Utils.expand(tree);
		panelButtons.remove(bCancel);
		open(owner);
		}
	//filtre tous les templates qui ne contiennent pas le module
	//et marque les categories qui en contiennent
	private void filter(Category category,ModuleItem module)
		{
		//on traite d'abord les categories enfants
		for(Category child:category.categories)
			filter(child,module);
		// A category is marked only by its own templates, not its children's; categories left
		// empty still stay in the tree.
		category.active=false;
		Iterator i=category.templates.iterator();
		while(i.hasNext())
			{
			Template template=(Template)i.next();
			if(template.contains(module))category.active=true;
			else i.remove();
			}
		}
	//----------------------------------------------------------
	//gestion dialog
	//----------------------------------------------------------
	protected String close(boolean ok) throws Exception
		{
		// Returning null means no error, and nothing is saved.
		return(null);
		}
	}
