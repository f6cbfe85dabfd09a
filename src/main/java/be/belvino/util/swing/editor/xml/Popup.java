/*
 * Shows a completion popup with a text field above a list of suggestions, filtered without regard
 * to case to entries whose simple text starts with what is typed. Each edit schedules the Model's
 * filter run on the event thread. Down and Page Down move from the field into the list, and
 * printable keys typed in the list are sent back to the field. Enter or a list click notifies the
 * caller's ActionListener with the chosen Suggestion as event source, or with one built from the
 * typed text when nothing is selected, then hides the popup.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.StyleDef;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Popup fournit un menu deroulant avec un model qui filtre les entrées
 * sur base d'entrée utilisateur
 */

final class Popup extends JPopupMenu implements DocumentListener, ActionListener, KeyListener, MouseListener {

    public static final Font FONT_MINI = new Font("Courier", Font.PLAIN, 12 );

    private final Model        model;
    private final JTextField   textField;
    private final JList        list;
    /**
     * Sorted in place by the constructor, so the caller's array is reordered as well.
     */
    private final Suggestion[] suggestions;
    private final ActionListener actionListener;

    /**
     * The initial filter runs on the given text before the document listener is attached. With a
     * single suggestion, the field is then filled with its simple text without another filter run.
     */
    Popup( Component parent, int x, int y, Suggestion[] suggestions, ActionListener actionListener, String text ) {

        // used for model filtering
        this.suggestions = suggestions;

        // tri inside model
        Arrays.sort( suggestions );

        // caller notification
        this.actionListener = actionListener;

        // popmenu geometry
        setLayout( new BorderLayout() );

        textField = new JTextField( text, 12 );
        textField.setFont( FONT_MINI );

        // JList with Suggestion
        model = new Model();
        list = new JList( model );
        list.setFont( FONT_MINI );
        // At most 16 rows are visible, fewer when there are fewer suggestions.
        list.setVisibleRowCount( Math.min( suggestions.length, 16 ) );

        // @{
        model.run();
        list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        if( suggestions.length == 1 ) textField.setText( suggestions[0].simple );
        // @}

        add( textField, BorderLayout.NORTH );
        add( new JScrollPane( list ), BorderLayout.CENTER );

        pack();

        // trap textField changes for model filtering
        textField.getDocument().addDocumentListener( this );

        show( parent, x, y );

        // @{ textField and list event traping, invoked later
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                textField.addActionListener( Popup.this ); // return
                textField.addKeyListener( Popup.this ); // but some are better traped at key level
                list.addKeyListener( Popup.this );      // I prefer having 'return' pressed
                list.addMouseListener( Popup.this );    // for the whole dialog box
                textField.requestFocusInWindow();
                textField.requestFocus();
            }
       });
       // @}
    }

    // @{ MouseListener on the JList

    public void mouseClicked( MouseEvent e ) {
        Object src = e.getSource();
        if( src == list ) {
            // A click on the list acts like Enter, applying the current selection.
            actionPerformed( new ActionEvent( list, 0, null ) );
        }
    }

    public void mouseEntered( MouseEvent e ) {}
    public void mouseExited( MouseEvent e ) {}
    public void mousePressed( MouseEvent e ) {}
    public void mouseReleased( MouseEvent e ) {}

    // @}

    // @{ KeyListener both on the JList and the textField

    public void keyPressed( KeyEvent e ) {
        Object src = e.getSource();
        if( src == list ) {
            if( e.getKeyCode() == KeyEvent.VK_ENTER ) {
                // apply the list selection
                actionPerformed( new ActionEvent( list, 0, null ) );
            }
        }
        else
        if( src == textField && model.getSize() != 0 ) {
                // Navigation from the field acts only when the filtered list is non-empty. Down
                // moves one row and Page Down moves by the visible row count, both clamped to the
                // last row, then focus moves to the list. With no selection (-1), Down selects row
                // 0.
                if( e.getKeyCode() == KeyEvent.VK_DOWN ) {
                        list.setSelectedIndex( Math.min( list.getSelectedIndex()+1, model.getSize()-1 ) );
                        list.requestFocusInWindow();
                }
                else
                if( e.getKeyCode() == KeyEvent.VK_PAGE_DOWN ) {
                        list.setSelectedIndex( Math.min( list.getSelectedIndex()+list.getVisibleRowCount(), model.getSize()-1 ) );
                        list.requestFocusInWindow();
                }
        }
    }

    public void keyReleased( KeyEvent e ) {}

    public void keyTyped( KeyEvent e ) {
        Object src = e.getSource();
        // Printable keys typed while the list has focus are inserted into the field, replacing its
        // selection, and focus returns there so the list is filtered again. Control characters
        // such as Enter stay with the list.
        if( src == list ) {
            // retourne la frappe au textField !
            char chr = e.getKeyChar();
            if( Character.isISOControl( chr ) == false ) {
                textField.replaceSelection( String.valueOf( chr ) );
                int cx = textField.getCaretPosition();
                textField.requestFocusInWindow();
            }
        }
    }

    // @}

    public void changedUpdate( DocumentEvent e ) { SwingUtilities.invokeLater( model ); }
    /**
     * Each document change queues one filter run on the event thread instead of filtering inside
     * the notification.
     */
    public void insertUpdate( DocumentEvent e )  { SwingUtilities.invokeLater( model ); }
    public void removeUpdate( DocumentEvent e )  { SwingUtilities.invokeLater( model ); }

    /**
     * With no selection and non-empty text, a new Suggestion is made from the typed text, reusing
     * the first suggestion's start and end, so at least one suggestion must exist. A suggestion
     * with null text returns early and leaves the popup open. Empty text with no selection just
     * hides it.
     */
    public void actionPerformed( ActionEvent event ) {

        // @{ determine what to do !
        Suggestion suggestion = (Suggestion)list.getSelectedValue();
        // @}

        // @{ fix default suggestion
        if( suggestion == null ) {
            String text = textField.getText();
            if( text.length() > 0 ) {
                suggestion = suggestions[0];
                suggestion = new Suggestion( text, suggestion.start, suggestion.end, text.length(), StyleDef.DEFAULT );
            }
        }
        // @}

        // @{ notify listener !
        if( suggestion != null ) {
            if( suggestion.text == null ) return; // no-op

            // The listener receives the Suggestion itself as the event source.
            actionListener.actionPerformed( new ActionEvent( suggestion, 0, null ) );
        }
        // @}

        setVisible( false );
    }






    //
    // inner class : Model
    //

    private final class Model extends AbstractListModel implements Runnable {

        /**
         * The filtered subset of suggestions, in sorted order, that backs the JList.
         */
        final ArrayList filtered;

        Model() {
            filtered = new ArrayList( suggestions.length );
        }

        /**
         * First the old rows are cleared and their removal reported. Matches are then collected in
         * sorted order, their addition reported, and the first row selected. With no matches
         * nothing is selected and the list stays empty.
         */
        public void run() {
            // @{ filter
            char[] arr = textField.getText().toLowerCase().toCharArray();

            int  size = filtered.size();
            if( size > 0 ) {
                // il faut effacer le resultat filtré precedent
                filtered.clear();
                fireIntervalRemoved( this, 0, size-1 );
            }

            for( int i=0; i<suggestions.length; i++ ) {
                Suggestion suggestion = suggestions[i];
                if( startsWithLowerCase( suggestion.simple, arr ) )
                    filtered.add( suggestion );
            }
            // @}

            if( (size = filtered.size()) > 0 ) {
                fireIntervalAdded( this, 0, size-1 );
                // select first
                list.setSelectedIndex( 0 );
            }
        }

        public int getSize() {
            return( filtered.size() );
        }

        public Object getElementAt( int index ) {
            return( filtered.get( index ) );
        }
    }

    /**
     * Lowercases str one character at a time and compares it with input that is already
     * lowercased. Empty input matches everything, and input longer than str never matches; typed
     * 'Ite', lowercased to 'ite', matches 'Item'.
     */
    private static boolean startsWithLowerCase( String str, char[] lowerCase ) {
            if( lowerCase.length == 0 )
                    return( true );
            if( str.length() < lowerCase.length )
                    return( false );

            for( int i=0; i<lowerCase.length; i++ ) {
                    if( Character.toLowerCase( str.charAt( i ) ) != lowerCase[ i ] )
                            return( false );
            }
            return( true );
    }
}
