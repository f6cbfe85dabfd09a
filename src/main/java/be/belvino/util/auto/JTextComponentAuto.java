package be.belvino.util.auto;

import be.belvino.awt.Utils;
import be.belvino.util.data.IntPair;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.text.JTextComponent;

/**
 *  Enable text field auto completion.
 */

public class JTextComponentAuto {

    /**
     * Separator between two parts of the completion.
     */

    private static final String SEPARATOR = "———";

    /**
     * Field that is being completed.
     */

    private final JTextComponent field;

    /**
     * Auto completion helper.
     */

    private final CompletionFilter auto;

    /**
     * Timer to delay retrieval of completion proposals.
     */

    private final Timer timer;

    /**
     * Combo box for completions.
     */

    private final JComboBox combo;

    /**
     * Model of combo box used to show completions.
     */

    private DefaultComboBoxModel model;

    /**
     * Thread used to load the completion proposals.
     */

    private volatile Thread loader;

    /**
     * Combo box changes disabled during load.
     */

    private volatile boolean disabled;

    /**
     * Items are selected in list.
     */

    private volatile boolean moved;

    /**
     * Popup where combo box is shown.
     */

    private final JPopupMenu popup;

    /**
     * Listener attached to the document of the auto completion field.
     */

    private final DocumentListener docListener;

    /**
     * Key listener attached to the auto completion field.
     */

    private final KeyAdapter adapter;

    /**
     * Create auto completion listener helper.
     */

    public JTextComponentAuto( JTextComponent field, CompletionFilter auto ){

        this.field = field;

        // With no filter given, this instance must itself implement CompletionFilter, as a
        // subclass can; otherwise construction fails with NullPointerException.
        if( auto == null )
            if( this instanceof CompletionFilter )
                auto = (CompletionFilter)this;
            else
                throw new NullPointerException();

        this.auto = auto;

        // create combo box list with proposals

        model = new DefaultComboBoxModel();
        combo = new JComboBox( model );

        // The row count is read once here, so later changes in the filter's value have no effect.
        combo.setMaximumRowCount( auto.getVisibleRowCount() );

        // create timer to delay load

        timer = new Timer( auto.getDelay(), new ActionListener(){
            public void actionPerformed( ActionEvent e ){
                doTimer();
            }
        } );

        // One-shot timer: each edit restarts it, so proposals are fetched only after typing pauses
        // for getDelay() milliseconds.
        timer.setRepeats( false );

        // popup menu containing the list

        popup = new BasicComboPopup( combo );
        // The popup never takes focus, so keystrokes keep reaching the field, whose key listener
        // drives the list.
        popup.setFocusable( false );

        // create combo box document listener

        docListener = new DocumentListener(){
            public void changedUpdate( DocumentEvent e ) {
                changed();
            }

            public void insertUpdate( DocumentEvent e ) {
                changed();
            }

            public void removeUpdate( DocumentEvent e ) {
                changed();
            }
        };

        // Attached on a later event-thread pass, so document edits made before that pass do not
        // start completion.
        SwingUtilities.invokeLater( new Runnable(){public void run(){
            JTextComponentAuto.this.field.getDocument().addDocumentListener( docListener );
        }} );

        // create keyboard listener

        adapter = new KeyAdapter(){

            @Override
            public void keyPressed( KeyEvent e ){

                // Keys are handled only while the popup is shown; otherwise the field gets them
                // unchanged.
                if( ! popup.isShowing() )
                    return;

                switch( e.getKeyCode() ){

                    case( KeyEvent.VK_ENTER ):{

                        // In a text area with word completion, Enter on the untouched first
                        // proposal is left to the field, which inserts a newline, instead of
                        // accepting it.
                        if( ! moved && combo.getSelectedIndex() == 0 && JTextComponentAuto.this.field instanceof JTextArea &&
                                JTextComponentAuto.this.auto.getSeparator() != CompletionFilter.Type.NONE )
                            return;

                        Object item = combo.getSelectedItem();

                        // Separator rows are found by identity, since load adds this exact
                        // constant.
                        if( item != null && item != SEPARATOR )
                            setWord( item.toString() );

                        popup.setVisible( false );
                        timer.stop();
                        break;
                    }

                    case( KeyEvent.VK_UP ):{
                        moveSelection( -1 );
                        break;
                    }

                    case( KeyEvent.VK_DOWN ):{
                        moveSelection( 1 );
                        break;
                    }

                    // Other keys are not consumed and still reach the field.
                    default:
                        return;
                }

                // Consumed so the field does not also act on Enter or the arrow keys.
                e.consume();
            }

        };

        field.addKeyListener( adapter );

        // create combo box listener

        combo.addActionListener( new ActionListener(){
            public void actionPerformed( ActionEvent e ){

                // Set while load fills the model and while moveSelection changes the selection, so
                // those changes do not insert a word.
                if( disabled )
                    return;

                Object item = combo.getSelectedItem();

                if( item != null && item != SEPARATOR )
                    setWord( item.toString() );

                popup.setVisible( false );
                timer.stop();
            }
        } );

    }

    /**
     * Detach all listeners. No more single auto completion can be performed.
     */

    public void detach(){

        // Listeners are removed before the timer stops, so no later edit can restart it.
        field.removeKeyListener( adapter );
        field.getDocument().removeDocumentListener( docListener );

        timer.stop();
        popup.setVisible( false );

        if( loader != null ){
            loader.interrupt();
            loader = null;
        }

    }

    /**
     * Override this method to react to modifications of the text in the
     * auto completion field.
     * The default method does nothing.
     */

    protected void textHasChanged(){
    }

    /**
     * Replace part of word by full word.
     */

    private void setWord( String item ){

        if( auto.getSeparator() == CompletionFilter.Type.NONE ){
            field.setText( item );
            return;
        }

        IntPair word = getWordLimit();

        // A word shorter than the minimum is left unchanged.
        if( word.v2-word.v1 < auto.getMinChars() )
            return;

        String text = field.getText();
        // Example: text "foo bar" with the caret in "bar" gives limits (4,7); item "baz" yields
        // "foo baz" with the caret at 7.
        String s = text.substring( 0, word.v1 )+item+text.substring( word.v2 );

        field.setText( s );
        field.setCaretPosition( word.v1+item.length() );

    }

    /**
     * Test if character is part of word.
     */

    private boolean isGoodChar( char c ){

        // The separator type decides which characters belong to the word around the caret.
        switch( auto.getSeparator() ){

            case NONE:
                return true;

            case LETTERS_OR_DIGITS:
                return Character.isLetterOrDigit( c );

            case WHITESPACE:
                return ! Character.isWhitespace( c );

            default:
                return false;
        }

    }

    /**
     * Get word or partial word at current position.
     */

    private IntPair getWordLimit(){

        String text = field.getText();
        int pos = field.getCaretPosition();
        int txtLen = text.length();

        int start;

        // Scans left and then right from the caret; the half-open range is empty when the caret
        // sits between separators.
        for( start = pos; start > 0 && isGoodChar( text.charAt( start-1 ) ); start-- );

        int end;

        for( end = pos; end < txtLen && isGoodChar( text.charAt( end ) ); end++ );

        return new IntPair( start, end );

    }

    /**
     * Get the full current word.
     */

    private String getWord(){

        String text = field.getText();

        // With no separator, the whole trimmed text is the word.
        if( auto.getSeparator() == CompletionFilter.Type.NONE )
            return text.trim();

        IntPair word = getWordLimit();

        return text.substring( word.v1, word.v2 );

    }

    /**
     * Move selection up or down.
     *
     * @param      	pos Step to move the selection by.
     */

    private void moveSelection( int pos ){

        // Set even when no move follows, so a later Enter accepts the selection instead of being
        // passed to a text area.
        moved = true;

        int idx = combo.getSelectedIndex(), itemCount = combo.getItemCount();

        // Nothing selected or an empty list: no move.
        if( idx < 0 || itemCount < 1 )
            return;

        // Steps over separator rows; the first and last rows are taken without the separator test.
        for( int i = idx; ; ){

            i += pos;

            if( i <= 0 ){
                idx = 0;
                break;
            }

            if( i >= itemCount-1 ){
                idx = itemCount-1;
                break;
            }

            if( combo.getItemAt( i ) != SEPARATOR ){
                idx = i;
                break;
            }

        }

        if( idx == combo.getSelectedIndex() )
            return;

        // Keeps the combo listener from inserting the word while only the highlight moves.
        disabled = true;

        try{
            combo.setSelectedIndex( idx );
        }finally {
            disabled=false;
        }

    }

    /**
     * Text has been changed.
     */

    private void changed(){
        // Every edit hides stale proposals and restarts the delay.
        popup.setVisible( false );
        timer.restart();

        textHasChanged();
    }

    /**
     * Popup after time as expired.
     */

    private void doTimer(){

        // Interrupting and clearing the old loader makes its check() calls fail, so it stops
        // updating the popup.
        if( loader != null ){
            loader.interrupt();
            loader = null;
        }

        // A hidden or read-only field gets no proposals, and the timer stops.
        if( field.isShowing() && field.isEditable() ){

            if( getWord().length() < auto.getMinChars() )
                return;

            // The filter runs off the event thread, so a slow filter does not block typing.
            loader = new Thread( new Runnable(){

                public void run(){
                    load();
                }

            } );

            loader.start();

        }else
            timer.stop();

    }

    /**
     * Check if thread is still allowed to update popup.
     */

    private boolean check( Thread thread, String word ){
        // A loader may update only while it is the current, uninterrupted loader and the word is
        // still the one it started with.
        return ! thread.isInterrupted() && thread == loader && word.equals( getWord() );
    }

    /**
     * Load data and show.
     */

    @SuppressWarnings("unchecked")
    private void load(){

        moved = false;

        final Thread thread = Thread.currentThread();

        try{

            final String[] words = new String[1];

            // The field and the model are used on the display thread only.
            SwingUtilities.invokeAndWait( new Runnable(){

                public void run(){

                    words[0] = getWord();

                    disabled = true;

                    try{
                        // Cleared before the length test so old proposals never stay behind.
                        model.removeAllElements();
                    }finally{
                        disabled=false;
                    }

                }

            } );

            final String word = words[0];

            if( word.length() < auto.getMinChars() )
                return;

            // search for text

            Iterator<String> it = auto.filter( word );
            final List<String> values = new ArrayList<String>();

            while( it.hasNext() ){

                String value=it.next();

                // test if we can continue

                if( thread.isInterrupted() || thread != loader )
                    return;

                values.add( value );

            }

            // fill and show on display thread

            SwingUtilities.invokeAndWait( new Runnable(){

                public void run(){

                    // if we cannot continue don't show popup

                    if( ! check( thread, word ) )
                        return;

                    int valueCount = 0;

                    disabled = true;

                    try{

                        for( String value : values ){

                            // An empty string from the filter ends the full proposals; it is shown as a
                            // separator row and not counted.
                            if( value.length() == 0 )
                                model.addElement( SEPARATOR );
                            else{
                                model.addElement( value );
                                valueCount++;
                            }

                        }

                    }finally{

                        disabled=false;

                    }

                    // do not report if already in list

                    if( valueCount > 0 && ( valueCount > 1 || ! model.getElementAt( 0 ).equals( word ) ) ){

                        // get caret location

                        Point p = field.getCaret().getMagicCaretPosition();

                        // With no magic caret position there is nowhere to place the popup, so none is
                        // shown.
                        if( p != null ){

                            Utils.setFont( popup, field.getFont() );

                            // Placed one line below the caret point so the popup does not cover
                            // the typed text.
                            popup.show( field, p.x, p.y+field.getFontMetrics( field.getFont() ).getHeight() );

                        }

                    }

                }

            } );

        }catch( Exception err ){

            // Errors from an interrupted or replaced loader are expected and not printed.
            if( ! thread.isInterrupted() && thread == loader ){
                err.printStackTrace();
            }

        }

    }

    /**
     *  Interface used by auto completion drivers.
     */

    public static interface CompletionFilter{

        /**
         * NONE makes the whole text one word, replaced entirely on completion.
         */
        static public enum Type{NONE,LETTERS_OR_DIGITS,WHITESPACE}

        /**
         * @return Delay between key stroke and request in milliseconds.
         */

        public int getDelay();

        /**
         * Return the minimum number of character to start suggesting proposals.
         */

        public int getMinChars();

        /**
         * Retrieve a set of possible completions for auto completion dialog.
         * A blank string is added to indicate the end of a full auto
         * completion (the auto completion dialog will use a line to distinct
         * it from partial completion).
         *
         * @param  text of field.
         * @return The list of full proposals and partial proposals
         * starting with the full proposals. Never null.
         */

        public Iterator<String> filter( String text );

        /**
         * @return Number of rows shown in auto completion dialog.
         */

        public int getVisibleRowCount();

        /**
         * Return the type of completion used (which characters belong to
         * the completed word).
         */

        public Type getSeparator();

    }

}
