/*
 * Modal picker that lets the user choose one category from a TreeCategories tree and returns it as
 * an Item of numeric id and text. select finds the nearest frame or dialog of the owner and builds
 * the dialog, which blocks in init until closed, then reads the selected field, which stays null
 * on cancel. The starting category comes from the caller or, when none is given, from the MM.IDC
 * client property, and each confirmed pick is written back there so the next picker opens at the
 * same place. A blacklist of ids can hide categories from the tree.
 */
package be.belvino.repository;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.TableLayout;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.Client;
import be.belvino.util.Item;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DialogPickCat
              extends JDialog
              implements
                    ActionListener,
                    TreeSelectionListener
{
  private Params params;
  
  /**
   * Result read by select after the dialog closes; assigned only by a confirmed OK.
   */
  private Item selected;

  private TreeCategories categories;
  
  protected JPanel panel;
  protected JButton bOk,bCancel;

  private DialogPickCat(Frame parent,Params params,String title,String idc,Set<String> blacklist)
    throws Exception
  {  super(parent,true);
     
     init(parent,params,title,idc,blacklist);
  }
    
  private DialogPickCat(Dialog parent,Params params,String title,String idc,Set<String> blacklist)
    throws Exception
  {  super(parent,true);
     
     init(parent,params,title,idc,blacklist);
  }
  
  private void init(Window owner,Params params,String title,String idc,Set<String> blacklist)
    throws Exception
  {  this.params=params;
     // With no idc supplied, the last confirmed pick stored in the client properties is used; that
     // property may itself be absent.
     if (idc==null) idc=Client.loadProperties().getProperty("MM.IDC");

     getContentPane().setLayout(new BorderLayout());
     if (title!=null)
     {  JLabel label=new JLabel(title);
        getContentPane().add(label,BorderLayout.NORTH);
        label.setFont(AbstractModule.MINI_FONT);
     }
     // Blacklisted ids are filtered out before selection listening starts, and single selection
     // keeps getSelectedCategory unambiguous.
     categories=new TreeCategories(params,idc,false);
     if (blacklist!=null) categories.filter(blacklist);
     categories.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
     categories.getSelectionModel().addTreeSelectionListener(this);
     this.panel=new JPanel(new TableLayout(1));
     getContentPane().add(this.panel,BorderLayout.CENTER);
     
     JComponent c;
     this.panel.add(c=new JScrollPane(categories));
     c.setBorder(new CompoundBorder(new TitledBorder(I18n.AToms.tr("Catégories")),new LineBorder(Color.BLACK)));
     c.setPreferredSize(new Dimension(240,160));
          
     JPanel south;
     getContentPane().add(south=new JPanel(new FlowLayout()),BorderLayout.SOUTH);
     south.add(this.bOk=ToolkitHelper.createButton("OK"));
     south.add(this.bCancel=ToolkitHelper.createButton("CANCEL"));
     this.bOk.addActionListener(this);
     this.bOk.setEnabled(false);
     this.bCancel.addActionListener(this);
     // OK starts enabled only if the tree already has a selection, such as the starting category.
     this.bOk.setEnabled(check());
     
     Utils.pack(this);
     
     // Scrolling is queued with invokeLater because the modal setVisible below blocks; the task
     // runs from the event queue while the dialog is up, after pack has sized the tree.
     final TreePath path=categories.getSelectionPath();
     if (path!=null) SwingUtilities.invokeLater(new Runnable()
                              { public void run()
                                { categories.scrollPathToVisible(path);
                                }
                              });
     
     setVisible(true);
  }
  
  /**
   * OK is allowed only when the tree reports a selected id; valueChanged re-evaluates this after
   * each selection change.
   */
  protected boolean check()
  {  return this.categories.getSelectedID()!=null;
  }
  
  public void actionPerformed(ActionEvent ae)
  {  try
     { Object source=ae.getSource();
       if (source==this.bCancel) this.dispose();
       else if (source==this.bOk && check())
                  { TreeCategories.Category category=this.categories.getSelectedCategory();
                    if (category!=null)
                    { this.selected=new Item(Integer.parseInt(category.idc),category.text);
                      
                      // The choice is saved to the client properties so later pickers opened
                      // without an idc start here.
                      if (category.idc!=null)
                      {  Client.loadProperties()
                                        .setProperty("MM.IDC",category.idc);
                         Client.saveProperties();
                      }
                      this.dispose();
                    }
                  }
     }
     catch (Exception e)
     {  params.showErrorMessage(this,e);
     }
  }  
  
  public void valueChanged(TreeSelectionEvent tse)
  {  this.bOk.setEnabled(check());
  }  
  
  public static Item select(Component owner,Params params,String title,String idc)
    throws Exception
  {  return select(owner,params,title,idc,null);
  }
  
  /**
   * Returns null when the user cancels or closes the window, since selected is assigned only on a
   * confirmed OK.
   */
  public static Item select(Component owner,Params params,
                            String title,String idc,
                            Set<String> blacklist)
    throws Exception
  {  DialogPickCat d;
     Window w=Utils.getFirstFrameOrDialog(owner);
     if (w instanceof Frame) d=new DialogPickCat((Frame)w,params,title,idc,blacklist);
     else if (w instanceof Dialog) d=new DialogPickCat((Dialog)w,params,title,idc,blacklist);
     else throw new IllegalArgumentException("Invalid owner: "+w);
     return d.selected;
  }  
}
