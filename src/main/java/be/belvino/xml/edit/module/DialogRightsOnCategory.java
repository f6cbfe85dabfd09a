/*
 * Shows and edits the rights that users and groups hold on the XML category identified by idc.
 * Typing a filter in the name field and pressing Enter, or the search button, makes
 * TableRightModel.reload fetch matching rows from params.clientUSER, cache each row's category
 * name and effective right, and refresh the JTable; nothing is loaded until then. Selecting a row
 * enables edit and delete. Edit or a double-click passes the row array itself to
 * DialogEditRightOnCategory; delete sets the right to 0 on the server before removing the row; add
 * opens DialogAddRightOnCategory for idc.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.users.RightConstants;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.StringTriple;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Acts as its own listener for the buttons, table selection, keys in the name field and mouse
 * clicks on the table, and actionPerformed tells the sources apart by identity.
 */
public class DialogRightsOnCategory extends JDialog implements ActionListener, ListSelectionListener, KeyListener, MouseListener {

    private static final long serialVersionUID = 1L;
    protected JTextField name;
    private final JButton searchButton;
    private final JButton modifyButton;
    private final JButton addButton;
    private final JButton cancelButton;
    private final JButton deleteButton;
    /**
     * No sorter is set on tRights, so a selected view row index is used directly as an index into
     * rightM.data by actionPerformed, mouseClicked and the model itself.
     */
    protected final TableRightModel rightM;
    protected final JTable tRights;
    /**
     * Category id whose rights are listed; it is sent to the server queries and to the add dialog.
     */
    private final int idc;
    private final Params params;

    protected DialogRightsOnCategory( final Frame frame, final Params params, final boolean modal, final int idc ) {

        super( frame, modal );
        this.idc = idc;
        this.params = params;

        // Layout
        this.getContentPane().setLayout( new BorderLayout() );
        // Starts as "*", so a first search without typing passes that text as the filter to
        // getRightsOnXMLCategory.
        this.name = new JTextField( 40 );
        this.name.setText( "*" );
        this.name.addKeyListener( this );
        this.searchButton = new JButton( I18n.AToms.tr( "Chercher" ) );
        this.searchButton.setActionCommand( "search" );
        this.searchButton.addActionListener( this );
        final JPanel panelBtnSearch = new JPanel( new BorderLayout() );
        panelBtnSearch.add( this.name, BorderLayout.CENTER );
        panelBtnSearch.add( this.searchButton, BorderLayout.EAST );
        panelBtnSearch.setBorder( new TitledBorder( I18n.AToms.tr( "Groupe/Utilisateur" ) ) );
        this.getContentPane().add( panelBtnSearch, BorderLayout.NORTH );
        final JPanel panelTable = new JPanel( new BorderLayout() );
        panelTable.setBorder( new TitledBorder( I18n.AToms.tr( "Droits" ) ) );
        this.rightM = new TableRightModel();
        this.tRights = new JTable( this.rightM );
        panelTable.add( new JScrollPane( this.tRights ), BorderLayout.CENTER );
        this.tRights.setRowHeight( 20 );
        this.tRights.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Columns 0 and 2 hold only 16x16 icons, so they are capped at 40 pixels while the text
        // columns get 150.
        this.tRights.getColumnModel().getColumn( 0 ).setMaxWidth( 40 );
        this.tRights.getColumnModel().getColumn( 1 ).setPreferredWidth( 150 );
        this.tRights.getColumnModel().getColumn( 2 ).setMaxWidth( 40 );
        this.tRights.getColumnModel().getColumn( 3 ).setPreferredWidth( 150 );
        this.tRights.getColumnModel().getColumn( 4 ).setPreferredWidth( 150 );
        this.tRights.getSelectionModel().addListSelectionListener( this );
        this.tRights.addMouseListener( this );
        final ButtonGroup group = new ButtonGroup();
        this.addButton = ToolkitHelper.createButton( "NEW" );
        this.addButton.addActionListener( this );
        this.modifyButton = ToolkitHelper.createButton( "EDIT" );
        this.modifyButton.setEnabled( false );
        this.modifyButton.addActionListener( this );
        this.deleteButton = ToolkitHelper.createButton( "DELETE" );
        this.deleteButton.setEnabled( false );
        this.deleteButton.addActionListener( this );
        this.cancelButton = ToolkitHelper.createButton( "CLOSE" );
        this.cancelButton.addActionListener( this );
        final JPanel panelBtn = new JPanel();
        panelBtn.add( this.addButton );
        panelBtn.add( this.modifyButton );
        panelBtn.add( this.deleteButton );
        panelBtn.add( this.cancelButton );
        group.add( this.addButton );
        group.add( this.modifyButton );
        group.add( this.deleteButton );
        group.add( this.cancelButton );
        // If the category name lookup throws, the stack trace is printed and the title ends with a
        // bare " : ".
        String title = " : ";
        try {
            title += params.clientXML.getCategoryName( idc );
        } catch ( final Exception e ) {
            e.printStackTrace();
        }
        this.setTitle( I18n.AToms.tr( "Gérer les droits" ) + title );
        this.getContentPane().add( panelBtn, BorderLayout.SOUTH );
        this.getContentPane().add( panelTable, BorderLayout.CENTER );
        // setVisible comes last so the dialog is built and packed before it appears; when modal is
        // true, the constructor does not return until the dialog is closed.
        Utils.pack( this );
        this.setVisible( true );
    }

    /**
     * Each row is a String[] whose entries are used as: [0] the user or group key sent to
     * getRightOnCategory and setRight, [1] the signed right code as a decimal string, [2] the
     * display name, [3] "U" for a user and anything else for a group, [4] the id of the category
     * the right is defined on. Display columns do not map one-to-one onto these entries.
     */
    final class TableRightModel extends AbstractTableModel implements RightConstants {

        private ArrayList<String[]> data = new ArrayList<String[]>();
        /**
         * Cache from category id (row entry 4) to category name, filled by reload; entries are
         * added but never removed while the dialog lives.
         */
        private HashMap<String, String> catsName = new HashMap<String, String>();
        /**
         * Maps row entry 0 to a suffix such as " (Lire)" that names the effective right; column 1
         * appends it to the name.
         */
        private HashMap<String, String> finalRights = new HashMap<String, String>();
        /**
         * A pending row to select; getValueAt matches it against each row and clears it after the
         * first match.
         */
        private StringTriple value;

        public TableRightModel() {
        }

        /**
         * Selects nothing at once; the match is checked the next time getValueAt renders the rows,
         * so the selection appears only after a repaint or reload.
         */
        public void setValue( final StringTriple value ) {
            this.value = value;
        }

        @Override
        public int getRowCount() {
            return this.data.size();
        }

        @Override
        public String getColumnName( final int columnIndex ) {
            switch ( columnIndex ) {
            case 0:
                return I18n.AToms.tr( "Type" );
            case 1:
                return I18n.AToms.tr( "Nom (Droit effectif)" );
            case 2:
                return I18n.AToms.tr( "Type" );
            case 3:
                return I18n.AToms.tr( "Droits" );
            case 4:
                return I18n.AToms.tr( "Catégorie" );
            default:
                return null;
            }
        }

        @Override
        public Class<?> getColumnClass( final int columnIndex ) {
            switch ( columnIndex ) {
            case 0:
                return ImageIcon.class;
            case 2:
                return ImageIcon.class;
            default:
                return String.class;
            }
        }

        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public Object getValueAt( final int rowIndex, final int columnIndex ) {
            final String[] obj = this.data.get( rowIndex );
            // A row matches when s1 equals entry 0, s2 without its first character equals the
            // category id, and s3 equals the right code; e.g. s2 "C12" matches entry 4 "12", the
            // same "C" prefix actionPerformed adds when deleting. Clearing value stops later rows
            // from being selected too.
            if ( this.value != null && this.value.s1.equals( obj[0] ) && this.value.s2.substring( 1 ).equals( obj[4] ) && this.value.s3.equals( obj[1] ) ) {
                DialogRightsOnCategory.this.tRights.getSelectionModel().setSelectionInterval( rowIndex, rowIndex );
                this.value = null;
            }

            // Parsed for every column, so entry 1 must be an integer string or rendering any cell
            // of the row throws NumberFormatException.
            final int right = Integer.parseInt( obj[1] );
            switch ( columnIndex ) {
            case 0:
                if ( "U".equals( obj[3] ) ) {
                    return ToolkitHelper.getIcon( "images/16x16/user.png" );
                } else {
                    return ToolkitHelper.getIcon( "images/16x16/group.png" );
                }
            case 1:
                // The effective-right suffix is the one reload or changeData last stored for this
                // row's key.
                return obj[2] + this.finalRights.get( obj[0] );
            case 2:
                // beyond +/-256 the right is not inherited
                if ( right > 256 ) {
                    return ToolkitHelper.getCompositeIcon( "images/16x16/add.png", "images/mini/lock.png" );
                }
                if ( right < -256 ) {
                    return ToolkitHelper.getCompositeIcon( "images/16x16/delete.png", "images/mini/lock.png" );
                }
                // Between -256 and 256 only the sign matters: a positive code shows the grant
                // icon, and zero or a negative code shows the deny icon.
                if ( right > 0 ) {
                    return ToolkitHelper.getIcon( "images/16x16/add.png" );
                }
                return ToolkitHelper.getIcon( "images/16x16/delete.png" );
            case 3:
                // Magnitude 1, 2 or 3 selects read, write or manage, the sign selects grant or
                // deny, and adding 256 marks the right as not inherited; e.g. -258 is -(256 + 2),
                // a non-inherited write denial. Any other code, including 0, leaves the cell
                // empty.
                switch ( right ) {
                case 2:
                    return "+" + I18n.AToms.tr( "ECRIRE" );
                case 1:
                    return "+" + I18n.AToms.tr( "LIRE" );
                case 3:
                    return "+" + I18n.AToms.tr( "GERER" );
                case -2:
                    return "-" + I18n.AToms.tr( "ECRIRE" );
                case -1:
                    return "-" + I18n.AToms.tr( "LIRE" );
                case -3:
                    return "-" + I18n.AToms.tr( "GERER" );
                case 258:
                    return "+" + I18n.AToms.tr( "ECRIRE" ) + " (" + I18n.AToms.tr( "Non hérité" ) + ")";
                case -258:
                    return "-" + I18n.AToms.tr( "ECRIRE" ) + " (" + I18n.AToms.tr( "Non hérité" ) + ")";
                case 257:
                    return "+" + I18n.AToms.tr( "LIRE" ) + " (" + I18n.AToms.tr( "Non hérité" ) + ")";
                case -257:
                    return "-" + I18n.AToms.tr( "LIRE" ) + " (" + I18n.AToms.tr( "Non hérité" ) + ")";
                case 259:
                    return "+" + I18n.AToms.tr( "GERER" ) + " (" + I18n.AToms.tr( "Non hérité" ) + ")";
                case -259:
                    return "-" + I18n.AToms.tr( "GERER" ) + " (" + I18n.AToms.tr( "Non hérité" ) + ")";
                default:
                    return null;
                }
            case 4:
                return this.catsName.get( obj[4] );
            default:
                return null;
            }
        }

        /**
         * Replaces data with the server's answer for idc and the current name filter, then for
         * each row caches its category name and asks for that key's computed right on idc to build
         * the suffix. If the fetch throws, data stays the list just cleared, so the table shows no
         * rows. A failed right lookup stores an empty suffix, and results outside 0 to 3 leave any
         * earlier suffix in place.
         */
        public void reload() {
            this.data.clear();
            try {
                this.data = DialogRightsOnCategory.this.params.clientUSER.getRightsOnXMLCategory( DialogRightsOnCategory.this.idc, DialogRightsOnCategory.this.name.getText() );
            } catch ( final Exception e ) {
                e.printStackTrace();
            }
            String[] obj = null;

            for ( int i = 0; i < this.data.size(); i++ ) {
                obj = this.data.get( i );
                try {
                    this.catsName.put( obj[4], DialogRightsOnCategory.this.params.clientXML.getCategoryName( Integer.parseInt( obj[4] ) ) );
                } catch ( final Exception e ) {
                    e.printStackTrace();
                }
                int r = 0;
                try {
                    r = DialogRightsOnCategory.this.params.clientUSER.getRightOnCategory( obj[0], "XML", String.valueOf( DialogRightsOnCategory.this.idc ), false );
                } catch ( final Exception e ) {
                    e.printStackTrace();
                    r = -1;
                    this.finalRights.put( obj[0], "" );
                }
                switch ( r ) {
                case 0:
                    this.finalRights.put( obj[0], " (" + I18n.AToms.tr( "Aucun" ) + ")" );
                    break;
                case 1:
                    this.finalRights.put( obj[0], " (" + I18n.AToms.tr( "Lire" ) + ")" );
                    break;
                case 2:
                    this.finalRights.put( obj[0], " (" + I18n.AToms.tr( "Ecrire" ) + ")" );
                    break;
                case 3:
                    this.finalRights.put( obj[0], " (" + I18n.AToms.tr( "Gérer" ) + ")" );
                    break;
                }
            }
            // A single data-changed event redraws every row, which also gives a pending value from
            // setValue its chance to be matched.
            this.fireTableDataChanged();
        }

        /**
         * Writes the new right code into the selected row's array in place, recomputes that key's
         * effective right on idc the same way reload does, and redraws only that row; returns at
         * once when no row is selected.
         */
        public void changeData( final String value ) {
            if ( DialogRightsOnCategory.this.tRights.getSelectedRow() == -1 ) {
                return;
            }
            String[] obj = null;
            obj = this.data.get( DialogRightsOnCategory.this.tRights.getSelectedRow() );
            obj[1] = value;
            int r = 0;
            try {
                r = DialogRightsOnCategory.this.params.clientUSER.getRightOnCategory( this.data.get( DialogRightsOnCategory.this.tRights.getSelectedRow() )[0], "XML", String.valueOf( DialogRightsOnCategory.this.idc ), false );
            } catch ( final Exception e ) {
                e.printStackTrace();
                r = -1;
                this.finalRights.put( obj[0], "" );
            }
            switch ( r ) {
            case 0:
                this.finalRights.put( this.data.get( DialogRightsOnCategory.this.tRights.getSelectedRow() )[0], " (" + I18n.AToms.tr( "Aucun" ) + ")" );
                break;
            case 1:
                this.finalRights.put( this.data.get( DialogRightsOnCategory.this.tRights.getSelectedRow() )[0], " (" + I18n.AToms.tr( "Lire" ) + ")" );
                break;
            case 2:
                this.finalRights.put( this.data.get( DialogRightsOnCategory.this.tRights.getSelectedRow() )[0], " (" + I18n.AToms.tr( "Ecrire" ) + ")" );
                break;
            case 3:
                this.finalRights.put( this.data.get( DialogRightsOnCategory.this.tRights.getSelectedRow() )[0], " (" + I18n.AToms.tr( "Gérer" ) + ")" );
                break;
            }
            this.fireTableRowsUpdated( DialogRightsOnCategory.this.tRights.getSelectedRow(), DialogRightsOnCategory.this.tRights.getSelectedRow() );
        }

        /**
         * Removes the row only locally; actionPerformed has already set the right to 0 on the
         * server. Reading the selected index again after the removal still gives the removed row,
         * because the table learns of the deletion only from the fire call that follows.
         */
        public void deleteRow() {
            if ( DialogRightsOnCategory.this.tRights.getSelectedRow() == -1 ) {
                return;
            }
            this.data.remove( DialogRightsOnCategory.this.tRights.getSelectedRow() );
            this.fireTableRowsDeleted( DialogRightsOnCategory.this.tRights.getSelectedRow(), DialogRightsOnCategory.this.tRights.getSelectedRow() );
        }
    }

    @Override
    public void actionPerformed( final ActionEvent e ) {

        if ( e.getSource() == this.searchButton ) {
            this.rightM.reload();
        } else if ( e.getSource() == this.cancelButton ) {
            this.dispose();
        } else if ( e.getSource() == this.modifyButton ) {
            if ( this.tRights.getSelectedRow() == -1 ) {
                return;
            }
            // The edit dialog gets the row array itself, not a copy of its values.
            new DialogEditRightOnCategory( this, this.rightM.data.get( this.tRights.getSelectedRow() ), this.params );
        } else if ( e.getSource() == this.deleteButton ) {
            if ( JOptionPane.showConfirmDialog( this, I18n.AToms.tr( "Souhaitez-vous supprimer ce droit ?" ), "Suppression d'un droit", JOptionPane.OK_CANCEL_OPTION ) == JOptionPane.OK_OPTION ) {
                if ( this.tRights.getSelectedRow() == -1 ) {
                    return;
                }
                try {
                    // The right is set to 0 on entry 4's category, which may differ from idc,
                    // rather than on idc. deleteRow runs only if setRight does not throw, so a
                    // server failure leaves the row shown.
                    DialogRightsOnCategory.this.params.clientUSER.setRight( this.rightM.data.get( this.tRights.getSelectedRow() )[0], "XML", "C" + this.rightM.data.get( this.tRights.getSelectedRow() )[4], 0 );
                    this.rightM.deleteRow();
                } catch ( final Exception e1 ) {
                    e1.printStackTrace();
                }
            }
        } else if ( e.getSource() == this.addButton ) {
            // The add dialog receives idc, whereas edit and delete act on the row's own category
            // id.
            new DialogAddRightOnCategory( this, this.idc, DialogRightsOnCategory.this.params );
        }
    }

    @Override
    public void valueChanged( final ListSelectionEvent e ) {
        // Edit and delete are usable only while a row is selected; the constructor starts them
        // disabled because the table starts empty.
        this.modifyButton.setEnabled( this.tRights.getSelectedRow() >= 0 );
        this.deleteButton.setEnabled( this.tRights.getSelectedRow() >= 0 );
    }

    @Override
    public void keyTyped( final KeyEvent e ) {
    }

    @Override
    public void keyPressed( final KeyEvent e ) {
        // The listener is attached only to the name field, so Enter there reruns the search.
        if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
            this.rightM.reload();
        }
    }

    @Override
    public void keyReleased( final KeyEvent e ) {
    }

    @Override
    public void mouseClicked( final MouseEvent e ) {
        // A double-click opens the same edit dialog as the edit button, for the row that is
        // selected at that moment.
        if ( e.getClickCount() == 2 ) {
            if ( this.tRights.getSelectedRow() == -1 ) {
                return;
            }
            new DialogEditRightOnCategory( this, this.rightM.data.get( this.tRights.getSelectedRow() ), this.params );
        }
    }

    @Override
    public void mousePressed( final MouseEvent e ) {
    }

    @Override
    public void mouseReleased( final MouseEvent e ) {
    }

    @Override
    public void mouseEntered( final MouseEvent e ) {
    }

    @Override
    public void mouseExited( final MouseEvent e ) {
    }

}
