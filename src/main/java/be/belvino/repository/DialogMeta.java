/*
 * Modal editor for one category node of the category tree. edit shows it over the nearest frame or
 * dialog of the given component and, once the user closes it, reports whether anything was
 * written. Building the dialog checks rights first, loads the localized name, and fills the alias,
 * lock, keyword and color controls from the node. On OK, actionPerformed sends each differing
 * value to params.clientMM or the translation store and mirrors it into the node; Delete streams a
 * destroy request through a progress task and detaches the node. The node is updated in place, and
 * the changed flag set along the way is what edit returns.
 */
package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.modules.editor.config.LocalizedComponent;
import be.belvino.modules.editor.config.jdom.LocalizedTextField;
import be.belvino.remote.StateConstants;
import be.belvino.translate.InterfaceTranslator;
import be.belvino.users.RightConstants;
import be.belvino.util.Helper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.color.HtmlColorChooser;
import be.belvino.util.swing.task.ProgressDialog;
import be.belvino.util.swing.task.Task;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdom.Element;

final class DialogMeta
                extends JDialog implements ActionListener {
  
  private Params params;
  
  private TreeCategories.Category node;
  /**
   * Category id copied from the node and passed unchanged to every clientMM call; idt is the
   * node's text id parsed to an int, used for the name translation and the text write right.
   */
  private String idc;
  private int idt;
  
  private JTextField tfAlias;
  private LocalizedTextField tfName;
  private JButton     bOk,
                      bCancel,
                      bColor,
                      bDestroy;
  private JCheckBox   cbKeywords,
                      cbLock;
  
  /**
   * changed is set by any successful write or deletion and returned by edit; admin unlocks alias
   * and lock editing and adds Delete; writetext decides whether the name is editable and saved.
   */
  private boolean changed, admin, writetext;
  
  
  /**
   * Blocks until the dialog is closed, because the JDialog is modal and init calls
   * setVisible(true) inside the constructor; only then is changed read. An owner with no enclosing
   * Frame or Dialog raises IllegalArgumentException, and rights or parsing failures in init
   * propagate as the thrown Exception.
   */
  public static boolean edit(final Component owner,
                             final Params params,
                             final TreeCategories.Category node)
    throws Exception
  {
        Window w=Utils.getFirstFrameOrDialog(owner);
        
        if (w instanceof Frame)
                return (new DialogMeta((Frame)w,params,node)).changed;
        else if (w instanceof Dialog)
                return (new DialogMeta((Dialog)w,params,node)).changed;
        else throw new IllegalArgumentException("invalid owner "+owner);
  }
  
  /**
   * Two constructors are needed only because JDialog takes either a Frame or a Dialog owner; all
   * setup is in init.
   */
  private DialogMeta(final Frame owner,
                     final Params params,
                     final TreeCategories.Category node)
    throws Exception
  {  super(owner,true);
     
     init(params,node);
  }
  
  private DialogMeta(final Dialog owner,
                     final Params params,
                     final TreeCategories.Category node)
    throws Exception
  {  super(owner,true);
     
     init(params,node);
  }
  
  private void init(
        final Params params,
        final TreeCategories.Category node)
    throws Exception
  {  this.params=params;
     this.node=node;
     this.idc=node.idc;
     // A non-numeric idt throws NumberFormatException here, before any component is built, so edit
     // fails without showing anything.
     this.idt=Integer.parseInt(node.idt);
     
     setTitle(I18n.AToms.tr("Editer une catégorie"));
     
     // Admins skip the per-category check; other users need MANAGE on this category or the dialog
     // aborts with an IOException carrying the key "#RIGHT".
     if (this.params.isAdmin())this.admin=true;
     else
     {  if (!this.params.clientMM.hasRightOnCategory(this.idc,RightConstants.MANAGE))
        throw new IOException("#RIGHT");
        this.admin=false;
     }
     // The text write right is checked for admins too, so even an admin may get a read-only name
     // field.
     this.writetext=this.params.clientTranslator.hasRightOnText(this.idt,RightConstants.WRITE);
     
     setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
     getContentPane().setLayout(new BorderLayout());
     
     // Labels go in the west column and editors in the center column, one per row, so each label
     // must be added in the same order as its editor to stay aligned.
     JPanel pWest=new JPanel(new GridLayout(0,1));
     JPanel pCenter=new JPanel(new GridLayout(0,1));
     getContentPane().add(pWest,BorderLayout.WEST);
     getContentPane().add(pCenter,BorderLayout.CENTER);
     
     pWest.add(new JLabel(" "+I18n.AToms.tr("Nom de la catégorie")+" : ",SwingConstants.RIGHT));
     
     JTextField txtName=new JTextField(32);
     LocalizedComponent.init(this.params);
     // Loads the stored translations of the "name" text for this idt as an element that the
     // localized field edits and later hands back to saveTranslation.
     Element et=LocalizedComponent.loadTranslation(this.params,Integer.parseInt(node.idt),"name");
     pCenter.add(this.tfName=new LocalizedTextField(txtName,et));
     this.tfName.putClientProperty("nodef",Boolean.TRUE);
     // Picks the shared locale from the user's language: id_langue is one-based, so "1" selects
     // STATIC_LANGUAGES[0], and the locale is used only if it is among params.getLocales(). Any
     // failure here is printed and ignored so the dialog still opens.
     try
     {  LocaleMap<Locale> lm=new LocaleMap<Locale>();
        Iterator<Locale> ilocale=java.util.Arrays.asList(params.getLocales()).iterator();
        while (ilocale.hasNext())
        {  Locale locale=ilocale.next();
           lm.put(locale,locale);
        }
        Locale shared=lm.get(new Locale(InterfaceTranslator.STATIC_LANGUAGES[Integer.parseInt(params.id_langue)-1]));
        if (shared!=null) LocalizedComponent.setSharedLocale(shared);
     }
     catch (Exception e)
     {  e.printStackTrace();
     }
     this.tfName.getTextField().setEditable(this.writetext);
     
     pWest.add(new JLabel(I18n.AToms.tr("Alias")+" : ",ToolkitHelper.getIcon("images/mini/alias.png"),SwingConstants.RIGHT));
     pCenter.add(this.tfAlias=new JTextField(node.alias,32));
     
     pWest.add(new JLabel(I18n.AToms.tr("Verrouiller")+" : ",ToolkitHelper.getIcon("images/16x16/lock.png"),SwingConstants.RIGHT));
     pCenter.add(this.cbLock=new JCheckBox(I18n.AToms.tr("Interdire la suppression")));
     // A category that already has an alias is shown as locked even if its LOCKED bit is clear,
     // matching the rule enforced on OK.
     this.cbLock.setSelected((node.alias!=null) || (node.state&StateConstants.LOCKED)!=0);
     this.cbLock.setToolTipText(I18n.AToms.tr("Empêcher le déplacement/la suppression de cette catégorie"));
     
     
     pWest.add(new JLabel(I18n.AToms.tr("Thésaurus")+" : ",ToolkitHelper.getIcon("images/16x16/box_closed.png"),SwingConstants.RIGHT));
     pCenter.add(this.cbKeywords=new JCheckBox(I18n.AToms.tr("Cette catégorie permet le classement rapide")));
     this.cbKeywords.setSelected((node.state&StateConstants.KEYWORDS)!=0);
     
     
     // Alias and lock can only be changed by admins; keywords and color stay editable for category
     // managers.
     if (!this.admin)
     { this.tfAlias.setEnabled(false);
       this.cbLock.setEnabled(false);
     }
     
     
     pWest.add(new JLabel(" "+I18n.AToms.tr("Couleur")+" : ",SwingConstants.RIGHT));
     
     // A null color is shown as white; the OK handler maps white back to null, so choosing white
     // clears the color.
     Color c=node.color;
     if (c==null) c=Color.white;
     pCenter.add(this.bColor=new JButton(StringHelper.forColor(c),
                 ToolkitHelper.getIcon("images/16x16/color_wheel.png")));
     this.bColor.setBackground(c);
     this.bColor.addActionListener(this);
     
     JPanel south=new JPanel(new FlowLayout());
     getContentPane().add(south,BorderLayout.SOUTH);
     south.add(this.bOk=ToolkitHelper.createButton("OK"));
     this.bOk.addActionListener(this);
     south.add(this.bCancel=ToolkitHelper.createButton("CANCEL"));
     this.bCancel.addActionListener(this);
     // Delete is offered to admins only; otherwise bDestroy stays null and never matches an event
     // source.
     if (this.admin)
     { south.add(this.bDestroy=ToolkitHelper.createButton("DELETE"));
       this.bDestroy.addActionListener(this);
     }

     setResizable(false);

     // OK is the default button, so Enter submits; setVisible(true) after packing blocks here
     // until dispose.
     getRootPane().setDefaultButton(bOk);
     Utils.pack(this);
     setVisible(true);
  }
  
  /**
   * Dispatches on the event source. Any exception is shown with params.showErrorMessage and leaves
   * the dialog open, so values written before the failure stay written and changed may already be
   * true.
   */
  public void actionPerformed(ActionEvent ae)
  {
     try
     {  Object source=ae.getSource();
        if (source==this.bCancel)
        {  this.dispose();
           return;
        }
        if (source==this.bColor)
        {
           // A null result from the chooser means it was cancelled, leaving the button as it was.
           Color c=(new HtmlColorChooser(this,I18n.AToms.tr("Couleur"),this.bColor.getBackground())).getColor();
           if (c!=null)
           { this.bColor.setBackground(c);
             this.bColor.setText(StringHelper.forColor(c));
           }
           return;
        }
        if (source==this.bOk)
        {  String alias=StringHelper.getStringTrimOrNull(StringHelper.clear32(this.tfAlias.getText()));
           // An admin setting an alias with Lock unchecked must confirm; Cancel aborts the whole
           // save with nothing written, OK ticks Lock so the state built below includes LOCKED.
           if (alias!=null && this.admin && !this.cbLock.isSelected())
           {   if (JOptionPane.showConfirmDialog(this,"Une catégorie avec alias est toujours verrouillée.","Alias",
                            JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.OK_OPTION) return;
               this.cbLock.setSelected(true);
           }
           
           if (this.writetext)
           {
              // Saved only with write right; a null map from saveTranslation leaves the node text
              // and changed untouched, otherwise the node takes the text for the current interface
              // locale.
              Element e=this.tfName.get();
              Map map=LocalizedComponent.saveTranslation(this.params,Integer.parseInt(this.node.idt),e);

              if (map!=null)
              { this.node.text=(String)map.get(I18n.AToms.getLocale());
                this.changed=true;
              }
           }
           
           // Colors are compared after white is mapped to null, so a color left at white sends
           // nothing; forColor receives null when the color is cleared.
           Color color=this.bColor.getBackground();
           if (color.equals(Color.WHITE)) color=null;
           if (!Helper.equals(color,this.node.color))
           { this.params.clientMM.setColor(this.idc,StringHelper.forColor(color));
             this.node.color=color;
             this.changed=true;
           }
           
           if (this.admin && !Helper.equals(alias,this.node.alias))
           { this.params.clientMM.setAliasForCategory(this.idc,alias);
             this.node.alias=alias;
             this.changed=true;
           }
           
           // The new state holds only the LOCKED and KEYWORDS bits taken from the checkboxes; for
           // example both boxes ticked gives LOCKED|KEYWORDS, and a node already holding exactly
           // that value sends nothing.
           int state=0;
           if (this.cbLock.isSelected())
           { state|=StateConstants.LOCKED;
           }
           if (this.cbKeywords.isSelected())
           { state|=StateConstants.KEYWORDS;
           }

           if (this.node.state!=state)
           {  state=this.params.clientMM.setState(this.idc,state);
              if (this.node.state!=state)
              {  this.node.state=state;
                 this.changed=true;
              }
           }
           
           // Closing releases the blocked edit call, which then returns changed.
           this.dispose();
           return;
        }
        if (source==this.bDestroy && this.admin)
        {  int check;
           // isLocked selects the warning-styled confirmation; an unlocked node gets the plain
           // question.
           if (this.node.isLocked())
                check=JOptionPane.showConfirmDialog(this,
                                I18n.AToms.tr("Cette catégorie ou un de ses descendant est verrouillée.\nSupprimer quand même ?"),
                                I18n.AToms.tr("Confirmation"),
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE);
           else check=JOptionPane.showConfirmDialog(this,
                                I18n.AToms.tr("Souhaitez-vous vraiment supprimer la categorie ?"),
                                I18n.AToms.tr("Confirmation"),JOptionPane.OK_CANCEL_OPTION);
           if (check==JOptionPane.OK_OPTION)
           {  ProgressDialog.execute(this,new Task<Void>()
                                          { private volatile int cC,cL,cR;
                                            public String getTitle()
                                            { return I18n.AToms.tr("Supprimer une catégorie");
                                            }
                                          
                                            public String getStatus()
                                            { return cC+" catégorie(s), "+cR+" ressource(s), "+cL+" lien(s)";
                                            }
                                          
                                            // Returns a negative value rather than a fraction,
                                            // since the number of items to delete is not known in
                                            // advance.
                                            public float getProgress()
                                            { return -1.0F;
                                            }
                                          
                                            public Void execute()
                                              throws Exception
                                            {  InputStream in=DialogMeta.this.params.clientMM.destroyCategory(null,idc);
                                               try
                                               {  for (int c; (c=in.read())!=-1;)
                                                    switch (c)
                                                    {  case 1: ++cC; break;
                                                       case 2: ++cL; break;
                                                       case 3: ++cR; break;
                                                       default: throw new IllegalArgumentException("invalid value "+c);
                                                    }
                                                   
                                               } finally { in.close(); }
                                               
                                               return null;
                                            }
                                          });
              // After execute returns, the tree change is flagged, the node is detached from its
              // parent locally, and the dialog closes.
              this.changed=true;
              this.node.removeFromParent();
              this.dispose();
           }
           
       
           return;
        }
     }
     catch (Exception e)
     {  params.showErrorMessage(this,e);
     }
  }
}
