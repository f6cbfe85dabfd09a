/*
 * Modal dialog that shows a CategoryTree and lets the user pick one or several categories, usually
 * reached through the static select and selectMulti methods. init builds the tree, limited to top
 * categories resolved from aliases when any are given. It then preselects and expands the
 * categories in the caller's list or, when that list is empty, the last picked category stored in
 * the client properties. On OK, check validates the picks against an optional document-type
 * filter. If they pass, the last pick is saved and the caller's list is replaced with the chosen
 * category IDs as strings. The static helpers block on setVisible, then read that list and isOk.
 */
package be.belvino.xml.edit;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.Client;
import be.belvino.remote.RunnableClient;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.SetInt;
import be.belvino.xml.edit.module.Category;
import be.belvino.xml.edit.module.CategoryTree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class allows to show the tree of categories and select one of them.
 *
 */

public class DialogPickCat
 extends JDialog
 implements ActionListener
{
  protected Params               params;
  /**
   * The caller's own list, not a copy. Its entries seed the preselection, and OK overwrites them
   * with the chosen IDs, which is how results reach the caller.
   */
  protected ArrayList<String>    list;
 
  private CategoryTree           tree;
  /**
   * null means every document type is accepted.
   */
  private Set<String>            filter; // liste des types autorisés
  /**
   * Category IDs resolved from the tops aliases; null means the whole tree. findPath uses it to
   * decide where a tree path starts.
   */
  private SetInt                 tops;
  protected JPanel               panel;
  protected JPanel               buttons;
  protected JButton              bOk,bCancel;
  /**
   * Becomes true only when OK passes check, so Cancel or closing the window leaves it false.
   */
  protected boolean              isOk;

  // ********************************************
  // *************** CONSTRUCTORS ***************
  // ********************************************

  protected DialogPickCat( Frame owner, Params p,
                           String info, boolean multiple, ArrayList<String> selection,
                           ArrayList<String> tops, String selectType )
    throws Exception
  { super( owner, true );
    // All construction work is in init, shared by every constructor.
    init( owner,p, info, multiple, selection, tops, selectType );
  }
  
  protected DialogPickCat( Dialog owner,String title, Params p,
                           String info,boolean multiple, ArrayList<String> selection,
                           ArrayList<String> tops, String selectType )
    throws Exception
  { super( owner, title, true );
    init( owner,p, info, multiple, selection, tops, selectType );
  }
  
  protected DialogPickCat( Dialog owner, String title,
                           String info, Params p, String selection, String selectType )
    throws Exception
  { super( owner, title, true );
    // A null selection becomes an empty list, which makes init restore the last picked category
    // instead.
    ArrayList             sel = new ArrayList(1);
    if( selection!=null ) sel.add( selection );
    init( owner,p, info, false, sel, null, selectType );
  }

  private void init( Window parent, Params p, String info, boolean multiple,
                     ArrayList<String> selection, ArrayList<String> tops, String selType )
    throws Exception
  {
    this.list = selection;
    this.params = p;    
    // creating front end
    getContentPane().setLayout(  new BorderLayout());

    // adding information text
    if( info!=null && info.length()>0 )
    {
      // The info text sits above the tree in a read-only, word-wrapped area four rows high.
      JScrollPane         scroll
      		  = new JScrollPane(( JComponent )null );
      JTextArea		  text 
      		  = new JTextArea( info,4,0 );
      scroll.getViewport().setView( text );    
      
      // setup look and feel
      text.setFont( AbstractModule.MINI_FONT);
      text.setLineWrap( true );
      text.setWrapStyleWord( true );
      text.setEditable( false );
      getContentPane().add( scroll,BorderLayout.NORTH );
    }
    
    // parsing typelist
    if( selType!=null )
    {
      // Only the part after the first ';' is the comma-separated type list. For example
      // "doc;invoice,order" gives the filter {invoice, order}; without a ';' the whole string is
      // split.
      int     	    i 
      	      	      = selType.indexOf( ';' );
      if( i>=0 )  selType = selType.substring( i+1 );
    
      // adding type list
      this.filter = new HashSet<String>();
      Tokenizer.addToCollection( selType, ',', this.filter );
      // An empty type list turns filtering off rather than rejecting every category.
      if( this.filter.isEmpty())
        this.filter = null;
    }
    
    // parsing topcategories
    if( tops!=null )
    {
      this.tops = new SetInt();
      for( Iterator<String> i = tops.iterator(); i.hasNext(); )
      {
        // Aliases that resolve to 0 or a negative value are skipped.
        int   x = params.clientXML.getCategoryForAlias( i.next());
        if( x>0 ) this.tops.add( x );
      }
      // If no alias resolves, the tree is shown unrestricted.
      if( this.tops.isEmpty())
      this.tops = null;
    }

    // creation de l'arbre des categories
    this.tree = new CategoryTree(params ,this.tops, false );
    // The root is hidden and its children get handles, so the tree looks like several top-level
    // categories.
    this.tree.setRootVisible( false );
    this.tree.setShowsRootHandles( true );
    // Multiple mode allows disjoint selection, matching the CTRL hint label added below.
    if( multiple )
      this.tree.getSelectionModel().setSelectionMode( TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
    else
      this.tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );

    // expansion du node
    this.tree.expandPath(new TreePath( this.tree.getModel().getRoot()));
    
    // core panel
    this.panel = new JPanel( new TableLayout(1));
    
    getContentPane().add( this.panel,BorderLayout.CENTER);
    // adding category tree in a scrollpane    
    JScrollPane     scroll
      	      = new JScrollPane( this.tree );
    this.panel.add( scroll );
    scroll.setBorder(  new CompoundBorder(
                           new TitledBorder( I18n.AToms.tr("Catégories")),
                           new LineBorder( Color.BLACK )));
    
    // adding ok & cancel buttons
    getContentPane().add( this.buttons = new JPanel( new FlowLayout()),BorderLayout.SOUTH );
    
    // adding hint text for multiple
    if( multiple )
    {
      JLabel    hint = new JLabel(I18n.AToms.tr("Utilisez CTRL pour sélectionner plusieurs"));
      this.buttons.add( hint );
      hint.setFont( AbstractModule.MINI_FONT );
    }      
    
    // adding ok and cancel
    this.buttons.add( this.bOk     = ToolkitHelper.createButton("OK"));
    this.bOk.addActionListener( this );
    this.buttons.add( this.bCancel = ToolkitHelper.createButton("CANCEL"));
    this.bCancel.addActionListener( this );

    // expanding selected categories
    if( !selection.isEmpty())
    {
      // Preselection: each alias in the list is resolved to a category ID, its ID path is fetched,
      // turned into a tree path and expanded. Aliases that fail any step are skipped.
      final ArrayList<TreePath>  lp
      		  = new ArrayList<TreePath>();
      // The lookups run inside one multipleSend call; lp is read right after it returns to set the
      // selection.
      p.clientXML.multipleSend( new RunnableClient()
      {
        public void runClient()
         throws Exception
        {
          for( Iterator i = DialogPickCat.this.list.iterator(); i.hasNext(); )
          {
            int   c = params.clientXML.getCategoryForAlias(( String )i.next());
            if( c>0 )
            {
             int[]        path = DialogPickCat.this.params.clientXML.findPathForCategory( null, c );
             TreePath     tp = findPath( path, c );
             if( tp!=null )
             {
              TreePath   ctp = DialogPickCat.this.tree.expandFullPath( tp );           
              // Only paths that expandFullPath returns as non-null are selected.
              if( ctp!=null ) lp.add( ctp );
             }
            }
          }
        }
      });
      // handle selection     
      TreePath[]    paths = lp.toArray( new TreePath[lp.size()] );
      this.tree.setSelectionPaths( paths );
      // The view scrolls to the first selected path only; an empty lp leaves nothing selected.
      if( paths.length>0 )
        this.tree.scrollPathToVisible( paths[0] );
    }
    else
    { // expansion de la derniere categorie
      // Errors while restoring the last pick are swallowed, so a missing property or failed lookup
      // just opens the tree without a selection.
      try
      {
        Properties      prop = Client.loadProperties();
        // The key joins host and login, so each server and user pair keeps its own last pick; -1
        // marks that nothing is stored.
        int             i = StringHelper.parseInt( prop.getProperty( "xml.edit.dialogPickCat.lastPickedCat." + params.clientXML.host.getHost()+"."+params.clientXML.login ), -1 );
        if( i!=-1 )
        {
          int[]     ids = this.params.clientXML.findPathForCategory( null, i );            
          TreePath  node= null;
          // With a usable ID path the tree path is built directly; otherwise the tree is asked to
          // find the node itself.
          if( ids!=null && ids.length>0 )
            node = findPath( ids, i );
          else
            node = this.tree.findPathTo( i );
          if( node!=null ) 
          {
            node = this.tree.expandFullPath( node );            
            this.tree.setSelectionPath( node );
            this.tree.scrollPathToVisible( node );
          }
        }
      } catch( Exception ex ) {}
    }
    Utils.pack( this , false, true );
  }

  /**
   * Builds a TreePath from the root through the IDs in ids followed by i. It starts at the first
   * of them, after the root, that the tree shows: any one when tops is null, otherwise the first
   * one in tops. Example: ids {0,5,9}, i 12 and tops {9} give root, 9, 12. With tops null the same
   * input gives root, 5, 9, 12.
   */
  private TreePath findPath( int[] ids, int i )
  {
    if( ids==null || ids.length<1 || ids[0]!=0 ) return null;  // the path must start at the root
    // nids is ids with i appended; index 0 holds the root and the loop skips it.
    int[]   nids = new int[ids.length+1];
    System.arraycopy( ids, 0, nids, 0, ids.length );
    nids[ids.length] = i;
    for( int x=1; x<nids.length; x++ )
    {
      if( this.tops==null || this.tops.contains( nids[x]))
      {
        TreePath  ctree = new TreePath( this.tree.getModel().getRoot());
        while( x<nids.length )
          ctree = ctree.pathByAddingChild( new Category( nids[x++], String.valueOf( nids[x-1])));
        return ctree;
      }
    }
    // Reached when no ID from index 1 on is in tops.
    return null;
  }

  /**
   * Returns a message for the user, or null when the selection may be accepted. Without a filter
   * any non-empty selection passes. With one, each category needs a positive folder whose document
   * type is in the filter. Lookup exceptions become the returned message.
   */
  protected String check()
  { Category[]    items = this.tree.getSelectedCategories();
    if( items==null || items.length==0 )
      return I18n.AToms.tr("Choisissez une catégorie");
    else
    { // vérifie que les elements sont autorisés ?
      if( this.filter!=null )
        try
        { // look if selected category are associated with available doctype
          for( int x=0; x<items.length; x++ )
          { int   d = items[x].getFolder();
            // A folder of 0 or less means no document is attached to the category.
            if( d<=0 )
              return I18n.AToms.tr("La catégorie [:IDC] n'est pas associée à un document").replace("[:IDC]",items[x].toString());
            String  s = params.clientXML.getDocumentType( d );
            if( !this.filter.contains( s ))
              return I18n.AToms.tr("La catégorie [:IDC] n'est pas associée à un document du type [:TYPE]").replace( "[:IDC]",items[x].toString()).replace("[:TYPE]",this.filter.toString());       
          }
          return null;
        }
        catch( Exception ex ) { return ex.toString(); }
    }
    return null;
  }
  
  // ********************************************
  // ****************** LISTENERS ***************
  // ********************************************
  public void actionPerformed(ActionEvent evt)
  {
    try
    {
      Object     source = evt.getSource();
      
      if( source==this.bCancel )    // bouton cancel
        dispose();
      else if( source==this.bOk )   // bouton OK clicke
      {
        String        error = check();
        if( error==null )
        {
          final Category[]    items = this.tree.getSelectedCategories();        
          Properties      properties = Client.loadProperties();
          // Every selected ID is written to the same key, so with several picks the last one in
          // the array is the one restored next time.
          for( int x=0; x<items.length; x++ )
          {
            properties.setProperty( "xml.edit.dialogPickCat.lastPickedCat." + params.clientXML.host.getHost()+"."+params.clientXML.login, String.valueOf( items[x].getID()));
          }
          Client.saveProperties();
          // The list is cleared only after check passes and the properties are saved, so Cancel
          // leaves the caller's list untouched.
          this.list.clear();
          // The list now holds the numeric category IDs as strings, whatever form its seed entries
          // had.
          for( int x=0; x<items.length; x++ )
            this.list.add( String.valueOf( items[x].getID()));
          this.isOk = true;
          dispose();
        }
        else
          JOptionPane.showMessageDialog( this,error,I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE );   
      }
    }
    catch( Exception ex ) { ex.printStackTrace(); }
  }

  public boolean isOk()
  { return this.isOk;  }

  // ********************************************
  // ****************** CODE ********************
  // ********************************************
    public static String select( Object owner, Params p, String info, String selection, ArrayList<String> tops )
    throws Exception
  { return select( owner, p, info, selection, tops, null ); }

  /**
   * Single-selection entry point. It shows the dialog modally and returns the chosen category ID,
   * or null when the dialog is cancelled or closed. owner must be a Frame or Dialog, and toshow is
   * the type filter string parsed by init.
   */
  public static String select( Object owner, Params p, String info, String selection, ArrayList<String> tops, String toshow )
    throws Exception
  {
    DialogPickCat       par;
    ArrayList             sel = new ArrayList(1);
    if( selection!=null ) sel.add( selection );
           
    if( owner instanceof Frame )
      par = new DialogPickCat(( Frame )owner,p,info, false, sel, tops, toshow );
    else if( owner instanceof Dialog )
      par = new DialogPickCat(( Dialog )owner, null, p, info,false , sel, tops, toshow );
    else
      throw new IllegalArgumentException( "Invalid owner: " + owner );
    par.setVisible( true );
    
    // sel is the list the dialog overwrote on OK, so its first entry is the picked ID. The isOk
    // check keeps a cancelled dialog from returning the preselected alias.
    if( !sel.isEmpty() && par.isOk() )
      return ( String )sel.get(0);
    else
      return null;
  }
 
    /**
     * Multi-selection without a document-type filter.
     */
    public static boolean selectMulti( Object owner, Params p, String info, ArrayList<String> selection, ArrayList<String> tops )
    throws Exception
  { return selectMulti( owner, p, info,selection, tops, null );
  }

  /**
   * Multi-selection entry point. The caller's selection list is both input and output and changes
   * only when true is returned. owner must be a Frame or Dialog, and toshow is the type filter
   * string parsed by init.
   */
  public static boolean selectMulti( Object owner, Params p, String info, ArrayList<String> selection, ArrayList<String> tops, String toshow )
    throws Exception
  {
    DialogPickCat       par;
           
    if( owner instanceof Frame )
      par = new DialogPickCat(( Frame )owner,p,info, true, selection, tops, toshow );
    else if( owner instanceof Dialog )
      par = new DialogPickCat(( Dialog )owner, null,p, info,true , selection, tops, toshow );
    else
      throw new IllegalArgumentException( "Invalid owner: " + owner );
    // Blocks until the modal dialog is disposed by OK or Cancel.
    par.setVisible( true );
     
    return par.isOk();
  }
}
