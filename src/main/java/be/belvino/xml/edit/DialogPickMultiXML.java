/*
 * Shows a tree dialog over the XML module in which the user picks one or more documents,
 * optionally limited to a set of document types, and returns them as items. The constructor parses
 * the type filter, expands and selects a starting category, then shows the dialog. The static
 * select methods read the dialog's result as soon as the constructor returns. accept decides which
 * tree entries are listed, updateSelection toggles the new-document action, and mayClose keeps the
 * dialog open unless every selected entry is a document whose type passes the filter. accept and
 * mayClose share the filter set, which stays null when no types are given.
 */
package be.belvino.xml.edit;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.ModuleDialog;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.xml.edit.module.AbstractItemXML;
import be.belvino.xml.edit.module.Category;
import be.belvino.xml.edit.module.ModuleXML;

import java.awt.Component;
import java.awt.Window;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.tree.TreePath;

/**
 * A handly dialog that allows to select one or more documents (like a DialogPickItems)
 */
public final class DialogPickMultiXML extends ModuleDialog
{
    /**
     * Field initializers run only after the superclass constructor has returned, so an override
     * called before then sees module as null.
     */
    private final ModuleXML module = (ModuleXML)selected;
    /**
     * Accepted document types; null means documents of any type are allowed.
     */
    private Set<String> filter;

    // Cette classe doit être instanciée via les méthodes statiques

    private DialogPickMultiXML(Window owner, Params params, String filter, String title, String cid)
        throws Exception
    {
        super(params, owner, "XML", title, true, null);

        // Filtre optionnel
        if(filter != null)
        {
            // Only the part after the first ';' lists types, so "12;invoice,order" keeps
            // "invoice,order", which is then split on ',' into {"invoice", "order"}.
            int i = filter.indexOf(';');
            // Ignore la partie précédant le ';', si présente
            if(i >= 0)
            {
                filter = filter.substring(i + 1);
            }
            this.filter = new HashSet<String>();
            Tokenizer.addToCollection(filter, ',', this.filter);
            // An empty type list such as "12;" becomes null, so it lifts the restriction instead
            // of rejecting every document.
            if(this.filter.isEmpty())
            {
                this.filter = null;
            }
        }

        // Sélection de la catégorie initiale
        int top = 0;
        if(module.tops != null)
        {
            // Only the first configured top category is used; 0 stands for none.
            top = module.tops.iterator().next();
        }

        // A cid that doesn't parse gives -1, so only a positive id triggers the category lookup.
        int cat = StringHelper.parseInt(cid, -1);
        int[] path = null;
        // Use given hint
        if(cat > 0)
        {
            // The path runs from the top category down to cat itself.
            path = DialogPickXML.findPathForCategory(params, top, cat);
        }
        // Without hint, fall back to configured top category
        else if(top > 0)
        {
            path = new int[] {top};
        }
        if(path != null)
        {
            // Construit le path
            TreePath treePath = new TreePath(module.tree.getModel().getRoot());
            // A leading 0 is skipped because the tree root is already the first element. Both {0,
            // 5, 9} and {5, 9} give root/5/9, built from placeholder categories that carry only
            // their id.
            for(int i = path[0] == 0 ? 1 : 0; i < path.length; i++)
            {
                treePath = treePath.pathByAddingChild(new Category(path[i], String.valueOf(path[i])));
            }
            // Déploie le chemin et le sélectionne
            treePath = module.tree.expandFullPath(treePath);
            if(treePath != null)
            {
                // A null result from expandFullPath means the path could not be resolved, and then
                // the selection is left as it is.
                module.tree.setSelectionPath(treePath);
            }
        }

        // Force une mise à jour manuelle du tree pour faire apparaître les nouveaux nodes (bof...)
        module.tree.nodeStructureChanged();

        dialog.setVisible(true);
    }

    @Override
    protected void updateSelection(Object[] selection)
    {
        super.updateSelection(selection);
        if(module != null)
        {
            // The new-document action needs a real category with an id above 0; any other
            // selection, or none, disables it.
            Category cat = module.getSelectedCategory();
            // NEW_DOC is enabled only for a real category (id > 0) and disabled for any other
            // selection.
            module.setEnabled("NEW_DOC", cat != null && cat.getID() > 0);
        }
    }

    @Override
    protected boolean mayClose(Object[] selection, boolean ok)
    {
        if(!super.mayClose(selection, ok))
            return false;
        // Every selected entry must be a document item whose type passes the filter, and a single
        // failure keeps the dialog open.
        for(int i = 0; i < selection.length; i++)
        {
            if(!(selection[i] instanceof AbstractItemXML))
                return false;
            AbstractItemXML item = (AbstractItemXML)selection[i];
            if(!item.isDocument())
                return false;
            if(filter != null && !filter.contains(item.getType()))
                return false;
        }
        return true;
    }

    /**
     * Sélection comparable à DialogPickItems
     */
    public static Item[] select(Component parent, Params params, String filter, String title, String cid)
    {
        return select(parent, params, filter, title, cid, null);
    }

    public static Item[] select(Component parent, Params params, String filter, String title, String cid, AtomicInteger outCid)
    {
        try
        {
            DialogPickMultiXML dpd = new DialogPickMultiXML(Utils.getFirstFrameOrDialog(parent), params, filter, title, cid);
            // A null or empty result, as after a cancel, ends in the null return below.
            if(dpd.result != null && dpd.result.length > 0)
            {
                int len = dpd.result.length;
                Item[] ret = new Item[len];
                for(int i = 0; i < len; i++)
                {
                    AbstractItemXML item = (AbstractItemXML)dpd.result[i];
                    ret[i] = new Item(item.getIDD(), item.toString());
                }
                if(outCid != null)
                {
                    // Reports the category selected in the tree when the dialog closed, not the
                    // cid hint passed in.
                    outCid.set(dpd.module.getSelectedCategory().getID());
                }
                return ret;
            }
        }
        catch(Exception ex)
        {
            // Any failure while building the dialog or converting its result is printed, and the
            // caller gets null.
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean accept(Object o)
    {
        // Categories are always listed so the user can navigate. Documents are hidden only when a
        // filter exists and their type is not in it. Other item kinds pass.
        if(!(o instanceof AbstractItemXML))
            return false;
        AbstractItemXML item = (AbstractItemXML)o;
        if(item.isCategory())
            return true;
        if(item.isDocument() && filter != null && !filter.contains(item.getType()))
            return false;
        return true;
    }
}
