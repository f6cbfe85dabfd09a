/*
 * A Swing tree node for one category in a hierarchy. Its children come from two lists:
 * subcategories, and "folders" (documents or shortcuts) that load lazily. The tree reads children
 * through a cached array, sorted by name or position depending on state flags inherited from the
 * nearest ancestor. Nodes are built from JDOM elements. expand fetches a listing through the
 * client and merges it into the folders, while update parses a fresh element into a temporary tree
 * and merges it into the live nodes by id, reporting those whose fingerprint changed. Tags, metas,
 * allow flags and sort order are looked up by walking the parent chain.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.remote.StateConstants;
import be.belvino.util.Filter;
import be.belvino.util.Helper;
import be.belvino.util.Item;
import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.data.ArrayEnumeration;
import be.belvino.util.data.SetInt;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class Category extends DefaultMutableTreeNode {
    /**
     * The element constructor adds this to a shortcut's NUM to form its position, so under
     * position sorting shortcuts follow entries whose pos is lower than this value.
     */
    static final int POSITION_OVER = 1073741823;
    /**
     * Node identity: equals and hashCode use only this. The public constructor gives any value <=0
     * an empty folder list, -1 counts as locked, and update uses -2 for the trash node.
     */
    private final int idc;
    /**
     * Kept here instead of in the superclass; getParent and all recursive lookups walk this field.
     */
    private Category parent;
    /**
     * The ID attribute of a document or shortcut element, and 0 for categories; getInfos shows it
     * only when positive.
     */
    private int folder;
    /**
     * Bit flags tested against StateConstants: lock, sort mode, allow bits with DEFINE_ALLOW, and
     * LINK for shortcuts.
     */
    private int state;
    /**
     * Read from the trad and trad-simple attributes; getTrad returns them only when both are
     * positive.
     */
    private int idt,idts;
    private String name;
    private String tags;
    private String alias;
    private Color color;
    private Map<String,String> metas;
    private int position;
    /**
     * Modification stamp from the element; update and loadContent compare it to skip or replace
     * nodes.
     */
    private long modif;
    
    private final ArrayList<Category> categories;
    /**
     * Null means the listing has not been loaded, and expand loads it only then; an empty list
     * means there is nothing to load.
     */
    private ArrayList<Category> folders;
    /**
     * Sorted cache of categories plus folders, rebuilt by getContent whenever it is set back to
     * null after the children or state change.
     */
    private Category[] content;

    

    /**
     * With idc <=0 the folder list starts empty, so expand returns false without contacting the
     * client.
     */
    public Category(int idc, String name) {
        this.idc = idc;
        this.name = name;
        folder = 0;
        state = 10;
        alias = null;
        tags = null;
        color = null;
        metas = null;
        categories = new ArrayList<Category>();
        if(idc<=0) folders = new ArrayList<Category>(0);
        modif = 0;
    }

    /**
     * A null map and an empty map count as equal; other cases go to Helper.equals.
     */
    boolean compareMetas(Map<String,String> nmetas){
        boolean ne = (metas==null)||metas.isEmpty(),mdne = (nmetas==null)||nmetas.isEmpty();
        if ( ne && mdne) return true;
        return Helper.equals(nmetas, metas);
    }

    /**
     * Equality by idc alone lets the HashSet and indexOf calls in update match a freshly parsed
     * node to the live node with the same id.
     */
    @Override
    public boolean equals(Object o){
        if(o==this) return true;
        if(! (o instanceof Category)) return false;
        return ((Category) o).idc==idc;
    }

    @Override
    public int hashCode(){
        return idc;
    }

    @Override
    public String toString(){
        return name;
    }

    /**
     * Example: alias "x", idc 12, folder 5 gives "x (12:5) " followed by the formatted modif date.
     */
    public String getInfos(){
        StringBuffer ret = new StringBuffer();
        if(alias!=null)ret.append(alias).append(' ');
        ret.append('(').append(idc);
        if(folder>0) ret.append(':').append(folder);
        ret.append(") ").append(Structure.format_datetime.format(new Date(modif)));
        return ret.toString();
    }

    public int getID() {
        return idc;
    }

    public int getFolder() {
        return folder;
    }

    public int getPosition() {
        return position;
    }

    public Color getColor() {
        return color;
    }

    public String getAlias() {
        return alias;
    }

    long getModif() {
        return modif;
    }

    public TreeNode getParent() {
        return parent;
    }

    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * Always false, so the tree shows an expand handle even before the folders are loaded.
     */
    public boolean isLeaf() {
        return false;
    }

    public Enumeration<TreeNode> children() {
        return new ArrayEnumeration<TreeNode>( getContent());
    }

    public TreeNode getChildAt(int childIndex) {
        return getContent()[childIndex];
    }

    public int getChildCount() {
        return getContent().length;
    }

    /**
     * getContent() in the loop start fills the cache before content[i] is read.
     */
    public int getIndex(TreeNode node) {
        for(int i = getContent().length-1;i>=0;--i ){
            if(content[i].equals(node)) return i;
        }
        return -1;
    }

    

    /**
     * In recursive mode the first node, itself included, whose map holds the key ends the search,
     * even if the value is empty. An empty value is returned as null, so an empty entry masks an
     * ancestor's value.
     */
    public String getMeta(String m, boolean recursive){
        String ret = null;
        if(recursive){
            for (Category c = this; c != null; c = c.parent){
                if(c.metas!=null && c.metas.containsKey(m)){
                    ret = c.metas.get(m);
                    break;
                }
            }
        } else if(metas!=null) ret = metas.get(m);
        if(ret!=null && ret.length()==0) return null;
        return ret;
    }

    public String getMetas(){
        return StringHelper.encodeToString(metas);
    }

    

    /**
     * Recursive mode returns the nearest non-null tags, starting at this node.
     */
    public String getTags(boolean recursive){
        if(!recursive) return tags;
        for (Category c = this; c != null; c = c.parent)
            if(c.tags!=null) return c.tags;
        return null;
    }

    /**
     * Also true if any node in the loaded content, searched recursively, is locked.
     */
    public boolean isLocked() {
        if(idc==-1) return true;
        if((state&StateConstants.LOCKED)!=0) return true;
        for(int i = getContent().length-1;i>=0;--i ) if(content[i].isLocked()) return true;
        return false;
    }

    /**
     * The nearest node with either flag decides; if one node has both, SORT_BY_NAME wins because
     * it is tested first.
     */
    public boolean isSortedByName(){
        for (Category c = this; c != null; c = c.parent){
            if((c.state&StateConstants.SORT_BY_NAME)!=0) return true;
            if((c.state&StateConstants.SORT_BY_POS)!=0) return false;
        }
        return false;
    }

    /**
     * Only the four allow codes can return true. A parentless root with idc <=0 allows only
     * categories. Otherwise the nearest node with DEFINE_ALLOW decides from its own bit, and with
     * no such node everything is allowed.
     */
    public boolean allows(int c) {
        if(c==StateConstants.ALLOW_DOC || c==StateConstants.ALLOW_LINK || c==StateConstants.ALLOW_CAT || c==StateConstants.ALLOW_FOLDER){
            if(parent==null && idc<=0) return c==StateConstants.ALLOW_CAT;
            for (Category a = this; a != null; a = a.parent)
                if((a.state&StateConstants.DEFINE_ALLOW)!=0) return (a.state&c)!=0;
            return true;
        }
        return false;
    }

    /**
     * Type 'D' needs document rights and 'S' needs link rights; other types skip that check. With
     * inherited tags, null accepts any form and "." rejects all; otherwise form must be one of the
     * ';'-separated tokens.
     */
    public boolean acceptDrop(String form,char type) throws Exception{
        switch(type){
            case 'D':if(!allows(StateConstants.ALLOW_DOC)) return false;break;
            case 'S':if(!allows(StateConstants.ALLOW_LINK)) return false;break;
        }

        String tgs = getTags( true);
        if(tgs==null) return true;
        if(tgs.equals(".")) return false;
        return Tokenizer.contains(tgs, form,';');
    }

    /**
     * The FORMS meta, inherited, names aliases that map to document ids. A null filter means no
     * restriction: no forms, with both documents and folders allowed.
     */
    public Filter<Item> getFilter(final ModuleXML module) throws Exception{
        final SetInt set = new SetInt();
        String tmp = getMeta( "FORMS", true);
        if(tmp!=null){
            Tokenizer st = new Tokenizer(tmp,';');
            while(st.hasMoreTokens()){
                set.add( module.params.clientXML.getDocumentForAlias(st.nextToken().trim()));
            }
        }
        final boolean allowDoc = allows( StateConstants.ALLOW_DOC), allowFolder = allows( StateConstants.ALLOW_FOLDER);
        if( set.isEmpty()&& allowDoc && allowFolder) return null;
        return new Filter<Item>(){
            public boolean accept(Item item) {
                // When only one of documents or folders is allowed, the cached document decides:
                // it counts as a folder if its root has isCategory="true" or its tag's type has
                // IS_FOLDER "true". Any exception rejects the item.
                if(!set.isEmpty() && !set.contains(item.id)) return false;
                if(allowDoc && allowFolder) return true;
                try{
                    Document doc = module.params.clientXML.getCachedDocument(item.id);
                    String tgs = doc.getRootElement().getAttributeValue("tag");
                    if ("true".equals(doc.getRootElement().getAttributeValue( "isCategory"))
                        || "true".equals(module.params.clientXML.getDocumentTypeMeta(tgs,"IS_FOLDER")))
                        return allowFolder;
                    return allowDoc;
                }catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

        };
    }

    

    /**
     * Runs at most once per node, because folders becomes non-null before loading and loadContent
     * needs that list. The stream is closed even if parsing fails, and the cache is dropped only
     * when loadContent reports a change.
     */
    boolean expand(Params pa)throws Exception{
        if(folders!=null) return false;
        boolean ret = false;
        folders = new ArrayList<Category>();
        InputStream in = pa.clientXML.listDocumentsAsStream( null, idc,true);
        try {
            if(loadContent( new SAXBuilder().build(in))) ret = true;
        }finally{
            in.close();
        }
        if(ret) content = null;
        return ret;
    }
    private Category find(Collection<Category> list,int id){
        if(list==null) return null;
        for (Category c : list) {
            if(c.getID()==id) return c;
        }
        return null;
    }
    
    /**
     * A "category" element gets its name from the name attribute. With hasFolder="0" it gets an
     * empty folder list; otherwise folders stays null and can be expanded later. Any other element
     * is a document or shortcut named by NAME and must carry a numeric ID. Nested "category"
     * children are parsed recursively and each needs an id, else Integer.parseInt throws.
     */
    private Category(Category parent,int id, Element node){
        this.parent = parent;
        idc = id;
        tags = node.getAttributeValue( "tags");
        alias = node.getAttributeValue( "alias");
        color = decodeColor( node.getAttributeValue( "color"));
        metas = StringHelper.decodeToMap( node.getAttributeValue( "meta"),null);
        position = StringHelper.parseInt( node.getAttributeValue( "pos"), 0);
        modif = StringHelper.parseLong( node.getAttributeValue( "modif"), 0);
        state = StringHelper.parseInt( node.getAttributeValue( "state"), 0);
        idt = StringHelper.parseInt( node.getAttributeValue( "trad"),0);
        idts = StringHelper.parseInt( node.getAttributeValue( "trad-simple"),0);
        if (node.getName().equals("category")) {
            name = node.getAttributeValue("name");
            folder = 0;
            if("0".equals( node.getAttributeValue( "hasFolder"))) folders = new ArrayList<Category>(0);
        } else {
            name = node.getAttributeValue( "NAME");
            folder = Integer.parseInt( node.getAttributeValue( "ID"));
            if(node.getName().equals("shortcut")){
                state|=StateConstants.LINK;
                position = POSITION_OVER+StringHelper.parseInt( node.getAttributeValue( "NUM"),0);
            }

        }
        categories = new ArrayList<Category>();
        for(Element e:(List<Element>)node.getChildren( "category")){
            categories.add( new Category( this, Integer.parseInt(e.getAttributeValue("id")), e));
        }
    }

    /**
     * Blank or missing text gives null; text that Color.decode cannot parse throws
     * NumberFormatException.
     */
    static Color decodeColor(String tmp) {
        if(tmp==null) return null;
        tmp = tmp.trim();
        if(tmp.length()==0) return null;
        return Color.decode( tmp);
    }

    /**
     * Mixing step for the fingerprint; long overflow just wraps.
     */
    private static long append(long h1, long h2){
        return (h1^h2)*256203161 + 3203431780337l;
    }

    /**
     * Fingerprint over id, folder, state, name, tags, alias, color, metas and the sorted order of
     * child ids. getContent() must run first so content is not null.
     */
    private long getCode(){
        long h = append(append(idc,folder),state);
        if(name!=null) h=append(h, StringHelper.longHashCode(name));
        if(tags!=null) h=append(h, StringHelper.longHashCode(tags));
        if(alias!=null) h=append(h, StringHelper.longHashCode(alias));
        if(color!=null) h=append(h, color.hashCode());
        if(metas!=null) h=append(h, StringHelper.longHashCode(StringHelper.encodeToString(metas)));
        getContent();
        for(int i=0;i<content.length;++i) h=append(h, content[i].idc);
        return h;
    }

    void update(Params pa,SetInt ids,Element node,List<Category> list,boolean trash) throws Exception{
        // If the attribute is absent the default -1 is compared, so the merge goes ahead unless
        // modif is itself -1.
        if(modif==StringHelper.parseLong( node.getAttributeValue( "modif"), -1)) return;
        
        // The temporary root takes the fixed id -1, a translated name and state 10. The optional
        // trash node gets id -2, the largest position so it sorts last by position, and an empty
        // folder list so it is never expanded.
        Category ti = new Category( null, -1, node);
        ti.name = "<"+I18n.AToms.tr( "racine")+">";
        ti.state = 10;
        if(trash){
            ti.categories.add( new Category( -2,I18n.AToms.tr( "Poubelle")));
            Category trach = ti.categories.get(ti.categories.size()-1);
            trach.parent = ti;
            trach.position = Integer.MAX_VALUE;
            trach.folders = new ArrayList<Category>(0);
        }
        update(pa,ids, list, ti);
    }

    /**
     * Merges a freshly parsed node into this live one, reusing existing child instances by id,
     * creating missing ones and dropping vanished ones, then recursing into each pair. ids lists
     * nodes whose listing must be fetched into the temporary node first.
     */
    private void update(Params pa,SetInt ids,List<Category> changed,Category tmp) throws Exception {
        if(modif==tmp.modif) return;
        if (ids.contains(idc)) tmp.expand(pa);
        // The fingerprint is taken before any field is overwritten, so the final comparison sees
        // old against new.
        long code = getCode();
        content=null;
        folder = tmp.folder;
        state = tmp.state;
        name = tmp.name;
        tags = tmp.tags;
        alias = tmp.alias;
        color = tmp.color;
        metas = tmp.metas;
        position = tmp.position;
        modif = tmp.modif;
        idt = tmp.idt;
        idts = tmp.idts;
        Category ti;
        HashSet<Category> prev = new HashSet<Category>(categories);
        for (Category e : tmp.categories) {
            if(prev.remove( e)) ti = categories.get( categories.indexOf( e));
            else{
                // A new child starts with modif 0, so its recursive update goes ahead unless the
                // parsed node also has modif 0.
                ti = new Category( e.idc,e.name);
                ti.position = e.position;
                ti.state = e.state;
                ti.parent = this;
                categories.add( ti);
            }
            ti.update(pa,ids, changed, e);
        }
        categories.removeAll( prev);
        prev.clear();
        
        // A parsed node with no folder list puts this node back into the unloaded state.
        if(tmp.folders==null) folders=null;
        else{
            if(folders==null){
                folders = new ArrayList<Category>( tmp.folders.size());
            }else prev.addAll( folders);
            for (Category e : tmp.folders) {
                if(prev.remove( e)) ti = folders.get( folders.indexOf( e));
                else{
                    ti = new Category( e.idc,e.name);
                    ti.parent = this;
                    ti.state = e.state;
                    folders.add( ti);
                }
                ti.update(pa,ids, changed, e);
            }
            folders.removeAll( prev);
            prev.clear();
        }

        // Only nodes whose fingerprint changed are reported, not those whose stamp merely moved.
        if(getCode()!=code) changed.add(this);

    }

    /**
     * Merges a listing into the folders and categories. Shortcut and document entries with a
     * folder attribute are matched to previous folders by id, and category entries to existing
     * categories. A match whose modif differs is replaced by a node parsed from the entry. Returns
     * true if any node was created or a previous folder was not matched.
     */
    private boolean loadContent(Document doc){
        boolean ret = false;
        ArrayList<Category> list = folders;
        HashSet<Category> prev = new HashSet<Category>(list);
        list.clear();
        Category tmp;
        for(Element el:(List<Element>)doc.getRootElement().getChild("content").getChildren()){
            String folder = el.getAttributeValue("folder");
            if (folder!=null && (el.getName().equals("shortcut")
                    || el.getName().equals("document"))) {
                tmp = find(prev, Integer.parseInt(folder));
                if(tmp!=null){
                    prev.remove(tmp);
                    if(tmp.modif!=StringHelper.parseLong( el.getAttributeValue( "modif"), 0)){
                        list.remove(tmp);
                        tmp = null;
                    }
                }if(tmp==null){
                    list.add(new Category(this,Integer.parseInt(folder), el));
                    if(!ret)ret = true;
                }

            }else if (el.getName().equals("category")){
                int i = Integer.parseInt(el.getAttributeValue("id"));
                tmp = find(categories, i);
                if(tmp!=null && tmp.modif!=StringHelper.parseLong( el.getAttributeValue( "modif"), 0)){
                    categories.remove(tmp);
                    tmp = null;
                }if(tmp==null){
                    categories.add(new Category(this,i, el));
                    if(!ret)ret = true;
                }
            }
        }
        if(!ret && !prev.isEmpty()) ret = true;
        return ret;
    }

    /**
     * Categories are copied first, then folders. Arrays.sort on objects is stable, so ties keep
     * that order; for example, positions 3, 1, 3 sort to 1, 3, 3 with the two 3s unchanged in
     * order.
     */
    private Category[] getContent(){
        if(content==null){
            int l = categories.size(),m = folders==null?0:folders.size();
            content = new Category[l+m];
            for(int i=0;i<l;i++) content[i] = categories.get(i);
            for(int i=0;i<m;i++) content[i+l] = folders.get(i);

            Arrays.sort(content, isSortedByName()?Helper.APLHABETICAL_OR_NUMERIC_WORD_COMPARATOR:COMPARATOR_BY_POS);
        }
        return content;
    }

    /**
     * Depth-first search where tp is the path to this node. A direct child is checked before its
     * subtree, and null means the id was not found.
     */
    TreePath findPathTo(int i,TreePath tp){
        if(idc==i) return tp;
        for(int j = 0,n=getChildCount();j<n;++j){
            Category e = (Category) getChildAt(j);
            if(e.getID()==i) return tp.pathByAddingChild( e);
            TreePath found = e.findPathTo(i, tp.pathByAddingChild( e));
            if(found!=null) return found;
        }
        return null;
    }
    /**
     * Compares instead of subtracting, so position values up to POSITION_OVER plus a NUM cannot
     * overflow the result.
     */
    private final static Comparator<Object> COMPARATOR_BY_POS = new java.util.Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            int p1 = ((Category)o1).position,p2 = ((Category)o2).position;
            if(p1<p2) return -1;
            else if(p1>p2) return 1;
            else return 0;
        }
    };

    public int getState() {
        return state;
    }

    public int[] getTrad(){
        if(!isTranslated())return null;
        return new int[]{idt,idts};
    }

    public boolean isTranslated(){
        return idt>0 && idts>0;
    }
    boolean addFolder( AbstractItemXML xml){
        // A folder whose id is already listed is not added twice, and nothing is added while the
        // list is not loaded yet.
        if(!xml.isFolder()) return false;
        if(folders!=null) for (Category c : folders) {
            if(c.getID() == xml.getIDC()) return false;//code id
        }else return false;
        // Built as a listing-style "document" element so the element constructor parses it like
        // entries from expand. ID becomes the folder value, while the code id is passed as idc.
        Element e = new Element( "document").setAttribute("NAME", xml.toString()).setAttribute("ID", String.valueOf(xml.getIDD())).
                setAttribute("folder", String.valueOf( xml.getIDC()));
        JDomHelper.setAttribute( e, "color", xml.getValue("color"));
        JDomHelper.setAttribute( e, "state", xml.getValue( "state"));
        JDomHelper.setAttribute( e, "tags", xml.getValue("tags"));
        JDomHelper.setAttribute( e, "modif", xml.getValue("modif"));
        
        folders.add( new Category( this ,xml.getIDC(), e));
        // The cache is cleared so the new folder shows up in the sorted children.
        content = null;
        return true;
    }

}
