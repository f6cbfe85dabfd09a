/*
 * Shows a tree dialog over the XML module for picking a single document, and remembers the last
 * pick per server host and login so a later call can open at it. select works out the starting
 * category and document from the saved value, the remembered pick or the cid hint. It drops a
 * remembered pick that fails the view or type filter, builds the dialog, then stores and returns
 * the pick as "categoryId:documentId". The constructor turns the hints into a tree path, expands
 * and selects it, and may apply a search context. accept, mayClose and updateSelection use the
 * same type filter to limit what is shown and what may be confirmed.
 */
package be.belvino.xml.edit;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.ModuleDialog;
import be.belvino.remote.Client;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.xml.edit.module.AbstractItemXML;
import be.belvino.xml.edit.module.Category;
import be.belvino.xml.edit.module.ModuleXML;
import be.belvino.xml.edit.module.SearchContext;

import java.awt.Component;
import java.awt.Window;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.tree.TreePath;

/**
 * A handly dialog that allows to browse the XML configuration and select an item. Also creates categories
 * and documents for selection.
 *
 */
public final class DialogPickXML extends ModuleDialog
{
    /**
     * Null until the superclass constructor has returned, which is why updateSelection checks it.
     */
    private final ModuleXML module =  (ModuleXML)selected;
    private Set<String> filter;

    // Cette classe doit être instanciée via les méthodes statiques

    private DialogPickXML(Window owner, Params params, String filter, String title, String cid, AbstractItemXML fid, SearchContext search)
        throws Exception
    {
        super(params, owner, "XML", title, false, fid);

        // Filtre optionnel
        if(filter != null)
        {
            // The filter has the form "views;types": here only the types after the first ';' limit
            // documents, while select uses the view part.
            int i = filter.indexOf(';');
            // Ignore la partie précédant le ';', si présente
            if(i >= 0)
            {
                filter = filter.substring(i + 1);
            }
            this.filter = new HashSet<String>();
            Tokenizer.addToCollection(filter, ',', this.filter);
            // An empty type list means no restriction rather than rejecting every document.
            if(this.filter.isEmpty())
            {
                this.filter = null;
            }
        }

        // Sélection de la catégorie et puis document initial si nécessaire
        int[] path = null;
        int top = 0;
        if(module.tops != null)
        {
            top = module.tops.iterator().next();
        }
        // A non-numeric or missing cid gives -1, meaning no category hint.
        int cat = StringHelper.parseInt(cid, -1);
        // Default: use given hint
        if(fid != null)
        {
            try
            {
                // The hint category is used only if the document is filed in it, found by looking
                // for an Item with that id among the document's categories. A lookup failure is
                // printed and leaves path null, so the fallbacks below still run.
                if(cat > 0 && params.clientXML.getCategoryNames(fid.getIDD()).contains(new Item(cat, "")))
                {
                    path = findPathForCategory(params, top, cat);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            // Hint not usable, look up the document's path
            if(path == null)
            {
                // Without a usable hint, the server locates the document below the top category.
                path = params.clientXML.findPathForDocument(String.valueOf(top), fid.getIDD());
            }
        }
        // If not found, fall back to the hint category, or else to configured top category
        if(path == null)
        {
            // Also reached when there is no document hint, or when the server found no path for
            // the document.
            if(cat > 0)
            {
                path = findPathForCategory(params, top, cat);
            }
            else if(top > 0)
            {
                path = new int[] {top};
            }
        }
        if(path != null)
        {
            // Construit le path
            TreePath treePath = new TreePath(module.tree.getModel().getRoot());
            // A leading 0 stands for the root already present, so {0, 4, 7} and {4, 7} both expand
            // as root/4/7.
            for(int i = path[0] == 0 ? 1 : 0; i < path.length; i++)
            {
                treePath = treePath.pathByAddingChild(new Category(path[i], String.valueOf(path[i])));
            }
            // Déploie le chemin et le sélectionne
            treePath = module.tree.expandFullPath(treePath);
            if(treePath != null)
            {
                module.tree.setSelectionPath(treePath);
            }
        }

        if(search != null)
        {
            // The search context is applied after the initial selection has been made.
            module.setSearchContext(search);
        }

        // Force une mise à jour manuelle du tree pour faire apparaître les nouveaux nodes (bof...)
        module.tree.nodeStructureChanged();

        dialog.setVisible(true);
    }

    /**
     * The server's path stops above cat, so cat is appended: for example {0, 4} for cat 7 becomes
     * {0, 4, 7}. When the category is not found under top, null is passed through.
     */
    static int[] findPathForCategory(Params params, int top, int cat) throws Exception
    {
        int[] path = params.clientXML.findPathForCategory(String.valueOf(top), cat);
        if(path == null)
            return null;
        int[] ret = new int[path.length + 1];
        System.arraycopy(path, 0, ret, 0, path.length);
        ret[path.length] = cat;
        return ret;
    }

    @Override
    protected void updateSelection(Object[] selection)
    {
        super.updateSelection(selection);
        if(module != null)
        {
			// Whether the module allows view creation in the selected category decides whether the
			// new-document action is enabled.
			if(module.isViewCreationAllowed(module.getSelectedCategory()))
			{
				module.setEnabled("NEW_DOC", true);
			}
			else
			{
				module.setEnabled("NEW_DOC", false);
			}
        }
    }

    @Override
    protected boolean mayClose(Object[] selection, boolean ok)
    {
        if(!super.mayClose(selection, ok))
            return false;
        // Only the first selected entry is checked; select discards any result that doesn't hold
        // exactly one entry.
        if(!(selection[0] instanceof AbstractItemXML))
            return false;
        AbstractItemXML item = (AbstractItemXML)selection[0];
        if(!item.isDocument())
            return false;
        if(filter != null && !filter.contains(item.getType()))
            return false;
        return true;
    }

    /**
     * Sélection comparable à DialogPickItems
     */
    public static String select(Component parent, Params params, String filter, String title, String cid, String saved)
    {
        return select(parent, params, filter, title, cid, saved, null);
    }

    /**
     * saved is either "docId" or "catId:docId"; when present it wins over the remembered pick and
     * is not checked against the filter.
     */
    public static String select(Component parent, Params params, String filter, String title, String cid, String saved, SearchContext search)
    {
        try
        {
            int idd = 0;
            Properties props = Client.loadProperties();
            // The remembered pick is kept per server host and login, so different accounts don't
            // share it.
            String lastPickedDocXML = props.getProperty("xml.edit.dialogPickXML.lastPickedDocXML." + params.clientXML.host.getHost() + "." + params.clientXML.login);
            // 2 parameters cid, fid
            if(saved != null)
            {
                // "12:345" gives cid "12" and document 345; "345" gives document 345 and keeps the
                // cid argument.
                int p = saved.indexOf(':');
                if(p < 0)
                {
                    idd = StringHelper.parseInt(saved, 0);
                }
                else
                {
                    cid = saved.substring(0, p);
                    idd = StringHelper.parseInt(saved.substring(p + 1), 0);
                }
            }
            else if(lastPickedDocXML != null)
            {
                // The remembered value is written below as "catId:docId", so a ':' is expected
                // here.
                int i = lastPickedDocXML.indexOf(':');
                cid = lastPickedDocXML.substring(0, i);
                idd = StringHelper.parseInt(lastPickedDocXML.substring(i + 1), 0);
                if(filter != null)
                {
                    // <viewids>;<docids>
                    i = filter.indexOf(';');
                    // The view part must be non-empty; a non-numeric view such as "inv" in
                    // "inv;invoice" is resolved as a category alias.
                    if(i > 0)
                    {
                        int viewid = StringHelper.parseInt(filter.substring(0, i), -1);

                        if(viewid == -1)
                        {
                            viewid = params.clientXML.getCategoryForAlias(filter.substring(0, i));
                        }
                        else
                        {
                            viewid = StringHelper.parseInt(filter.substring(0, i), -1);
                        }

                        // Use previous selection, only if matches view filter
                        if(viewid != -1 && !String.valueOf(viewid).equals(cid))
                        {
                            cid = null;
                            idd = 0;
                        }
                    }

                    // Use previous selection, only if matches filter
                    if(idd != 0)
                    {
                        // When the filter has no ';', i is -1, so the whole filter is read as the
                        // type list.
                        Tokenizer t = new Tokenizer(filter.substring(i + 1), ',');
                        // An empty type list keeps the remembered pick.
                        if(t.hasNext())
                        {
                            boolean ok = false;
                            // The remembered document's current type is fetched from the server
                            // and compared with each listed type.
                            String valciv = params.clientXML.getDocumentType(idd);
                            while(t.hasNext() && !ok)
                            {
                                if(t.next().equals(valciv)) { ok = true; }
                            }
                            // Oups, valeur déjà sélectionnée ne satisfait pas le filtre...
                            if(!ok)
                            {
                                cid = null;
                                idd = 0;
                            }
                        }
                    }
                }
            }
            // A placeholder item that carries only the document id, with equality by that id, so
            // it can match the real tree entry of the same document. An id of 0 or less gives no
            // document hint.
            AbstractItemXML fid = idd <= 0 ? null : new AbstractItemXML(-1, idd, "", "", false, false)
            {
                public String getValue(String key) { return null; }
                public boolean equals(Object o)
                {
                    if(o == this) return true;
                    if(!(o instanceof AbstractItemXML)) return false;
                    return ((AbstractItemXML)o).getIDD() == getIDD();
                }
            };
            DialogPickXML dpd = new DialogPickXML(Utils.getFirstFrameOrDialog(parent), params, filter, title, cid, fid, search);
            // Cancel, or any result other than exactly one entry, returns null, not saved.
            if(dpd.result == null || dpd.result.length != 1)
            {
                return null;
            }
            int doc_id = ((AbstractItemXML)dpd.result[0]).getIDD();
            Category selectedCategory = dpd.module.getSelectedCategory();
            // Lets' save the hint
            props.setProperty("xml.edit.dialogPickXML.lastPickedDocXML." + params.clientXML.host.getHost() + "." + params.clientXML.login, selectedCategory.getID()+ ":" + doc_id);
            Client.saveProperties();

            // Return the selection
            return selectedCategory.getID() + ":" + doc_id;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // On any failure the caller gets its saved value back unchanged.
        return saved;
    }

    @Override
    public boolean accept(Object o)
    {
        // Categories are always listed for navigation; documents whose type is outside a non-null
        // filter are hidden.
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
