/*
 * Modal dialog that lists the form names from params.clientXML and lets the user create, edit,
 * rename, duplicate or delete them. The constructor builds the list and buttons, fills the list
 * through reload and then shows itself, so it blocks until the dialog is disposed. Button clicks
 * go to actionPerformed and double-clicks on the list go to mouseClicked. Both either call
 * clientXML or open an Editor, then reload the list and reselect the affected name. valueChanged
 * enables or disables the per-item buttons as the selection changes.
 */
package be.belvino.xml.edit;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.ui.editor.Editor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog to list, edit, create, rename, duplicate and delete forms.
 */
public final class DialogForms
  extends JDialog
  implements ActionListener, WindowListener, ListSelectionListener, MouseListener
{
  /**
   * Supplies clientXML, which every form operation goes through, and showErrorMessage, which
   * reports their failures.
   */
  private final Params           params;

  private final JList            list;
  private final DefaultListModel model;
  private final JButton          bNew,bEdit,bDup,bRename,bDelete;
  private final JButton          bClose;

  // ********************************************
  // ************* CONSTRUCTORS *****************
  // ********************************************

  public DialogForms( JFrame frm, Params p )
    throws Exception
  {
    super( frm, I18n.AToms.tr("Gestion des formulaires"), true );
    // The close box does nothing by itself; windowClosing catches it and disposes the dialog.
    setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );

    this.params = p;
    getContentPane().setLayout( new BorderLayout());

    this.model = new DefaultListModel();
    this.list = new JList( this.model );
    getContentPane().add( new JScrollPane( this.list ), BorderLayout.CENTER );

    JPanel panel = new JPanel( new FlowLayout());
    getContentPane().add( panel, BorderLayout.SOUTH );

    panel.add( this.bNew = new JButton( "Créer", ToolkitHelper.getIcon("images/new24.gif")));
    panel.add( this.bEdit = new JButton( "Editer", ToolkitHelper.getIcon("images/config.gif")));
    panel.add( this.bRename = new JButton( "Renommer", ToolkitHelper.getIcon("images/config.gif")));
    panel.add( this.bDup = new JButton( "Dupliquer", ToolkitHelper.getIcon("images/copy.gif")));
    panel.add( this.bDelete = new JButton( "Supprimer", ToolkitHelper.getIcon("images/delete.gif")));
    // Delete starts enabled, unlike edit, rename and duplicate. With nothing selected it has no
    // effect, because actionPerformed acts on it only when a name is selected.
    this.bDelete.addActionListener( this );

    panel.add( this.bClose = new JButton( "Fermer", ToolkitHelper.getIcon("images/cancel.gif")));
    this.bNew.addActionListener( this );
    this.bEdit.addActionListener( this );
    // Edit, rename and duplicate stay disabled until valueChanged sees a selection.
    this.bEdit.setEnabled( false );
    this.bRename.addActionListener( this );
    this.bRename.setEnabled( false );
    this.bDup.addActionListener( this );
    this.bDup.setEnabled( false );
    this.bClose.addActionListener( this );

    // Packing runs while the list is still empty, so the size does not depend on how many forms
    // get loaded.
    Utils.pack( this );

    this.list.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    this.list.addListSelectionListener( this );
    this.list.addMouseListener( this );
    addWindowListener( this );
    // The list must be filled before setVisible, because the dialog is modal and setVisible does
    // not return until it is closed.
    reload();
    setVisible( true );
  }

  // ********************************************
  // ****************** CODE ********************
  // ********************************************

  private void reload()
    throws Exception
  {
    // Clearing first means each reload mirrors clientXML exactly, with no duplicated entries.
    this.model.clear();

    // Entries go in as returned; actionPerformed casts the selected value to String, so getForms
    // must yield strings.
    ArrayList tmp = this.params.clientXML.getForms();
    for( int i=0,c=tmp.size() ; i<c ; i++ )
      this.model.addElement( tmp.get( i ));
  }

  public void actionPerformed( ActionEvent evt )
  {
    try {
      Object e = evt.getSource();
      // The selected name, read before any action runs. Each branch replaces it with the name to
      // reselect after reload: the typed name for create, the new name for rename and duplicate.
      String tmp = (String)this.list.getSelectedValue();
      boolean reload = false;

      if( e == this.bClose )
        dispose();
      else if( e == this.bNew ) {
        // créer un nouveau type
        tmp = JOptionPane.showInputDialog( this, I18n.AToms.tr("Nouveau type"), "" );
        // null means the input dialog was cancelled. Any other answer, even an empty string, opens
        // the Editor.
        if( tmp != null ) {
          new Editor( this, this.params, tmp );
          reload = true;
        }
      }
      else if( tmp != null ) {

        // This and every following branch run only with a selected name.
        if( e == this.bEdit ) {
          // editer le type choisi
          new Editor( this, this.params, tmp );
          reload = true;
        }
        else if( e == this.bRename ) {
          // renommer le type choisi
          String n = JOptionPane.showInputDialog( this, I18n.AToms.tr("Nouveau nom"), tmp );
          // Cancelled, empty or unchanged names make no call: renaming "invoice" to "invoice" does
          // nothing and leaves the list as is.
          if( n != null && n.length() > 0 && !tmp.equals( n )) {
            // rename les formulaires
            this.params.clientXML.renameForm( tmp, n );
            // The renamed entry is reselected after reload.
            tmp = n;
            reload = true;
          }
        }
        else if( e == this.bDup ) {
          // dupliquer le type choisi
          String n = JOptionPane.showInputDialog( this, I18n.AToms.tr("Nouveau nom"), I18n.AToms.trc("nom de formulaire","copie_de_{0}", new Object[]{tmp}));
          // Same checks as rename. The proposed default is the translated copie_de_{0} pattern
          // filled with the selected name.
          if( n != null && n.length() > 0 && !tmp.equals( n )) {
            // duplique les formulaires
            this.params.clientXML.copyForm( tmp, n );
            // The new copy, not the original, is selected after reload.
            tmp = n;
            reload = true;
          }
        }
        else if( e == this.bDelete )
          if( JOptionPane.showConfirmDialog( DialogForms.this,
                                             I18n.AToms.tr("Voulez-vous supprime le formulaire {0}?", new Object[] { tmp }),
                                             I18n.AToms.tr("Supprimer"),
                                             JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
          {
            // supprimer le form choisi
            this.params.clientXML.deleteForm( tmp );
            reload = true;
          }
      }

      if( reload ) {
        reload();
        // Reselects the affected name and scrolls it into view. After a delete the name is gone,
        // so the list ends with no selection.
        this.list.setSelectedValue( tmp, true );
      }
    }
    catch( Exception ex ) {
      // Any failure, including from clientXML or the Editor, is reported here and leaves the
      // dialog open.
      this.params.showErrorMessage( DialogForms.this, ex );
    }
  }

  // ********************************************
  // *************** MOUSE LISTENER *************
  // ********************************************

  public void mouseClicked( MouseEvent evt )
  {
    try {
      // Acts only on double-clicks on the list itself, and uses the current selection rather than
      // the clicked point.
      if( evt.getSource() == this.list && evt.getClickCount() == 2 ) {
        // double-clic --> editer le formulaire choisi
        Object tmp = this.list.getSelectedValue();
        if( tmp != null ) {
          new Editor( this, this.params, tmp.toString());
          // The list is reloaded after the Editor call returns, then the edited name is
          // reselected, as the edit button does.
          reload();
          this.list.setSelectedValue( tmp, true );
        }
      }
    }
    catch( Exception ex ) {
      this.params.showErrorMessage( this, ex );
    }
  }

  public void mousePressed(MouseEvent e) {}
  public void mouseReleased(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}

  // ********************************************
  // ************** WINDOW LISTENER *************
  // ********************************************

  public void windowClosing(WindowEvent e) { dispose(); }
  public void windowClosed(WindowEvent e) {}
  public void windowIconified(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowActivated(WindowEvent e) {}
  public void windowDeactivated(WindowEvent e) {}
  public void windowOpened(WindowEvent e) {}

  // ********************************************
  // ************ LIST SELECTION LISTENER *******
  // ********************************************

  public void valueChanged( ListSelectionEvent evt )
  {
    // Events fired while the selection is still changing are skipped, so only the settled
    // selection updates the buttons.
    if( evt.getValueIsAdjusting())
      return;

    // Delete is included here, so after the first selection event it follows the selection like
    // the other item buttons.
    boolean flg = this.list.getSelectedValue() != null;
    this.bEdit.setEnabled( flg );
    this.bDup.setEnabled( flg );
    this.bRename.setEnabled( flg );
    this.bDelete.setEnabled( flg );
  }
}
