/*
 * Represents an entity reference in parsed text, keeping its name and a value in which numeric
 * character references are decoded. It supplies entity completions, made of the three built-ins
 * plus any DTD entities, and saves itself as JDOM text whose content depends on its error level.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.StyleDef;
import be.belvino.util.swing.editor.xml.dtd.DTD;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

final class Entity extends TextOrEntity {

    static final Color   FOREGROUND = new Color( 64, 0, 128 );
    /**
     * Bold style shared by entity text and by entity suggestions.
     */
    static final StyleDef STYLE = StyleDef.DEFAULT.setForegound( FOREGROUND ).setBold( true );

    final String name, value;

    Entity( Structure structure, Parent parent, int start, int end, String message, String name, String value ) {
        super( structure, parent, start, end, message );

        this.name = name;
        // Numeric references are decoded here, so value holds the character itself rather than its
        // '&#' form.
        this.value = convertNumeric( value );

        if( message == null && value == null ) {
            message = "undefined entity " + name;
        }
    }

    /**
     * "&#x0029;" => ")"
     */
    static String convertNumeric( String value ) {
        // "&#41;" and "&#x29;" both give ")". Malformed numbers, including an empty "&#;", fall
        // through and return the input unchanged.
        if( value != null && value.startsWith( "&#" ) && value.endsWith( ";" ) ) {
            try {
                    int i = 0;
                    if( Character.toUpperCase( value.charAt( 2 ) ) == 'X' )
                            i = Integer.parseInt( value.substring( 3, value.length()-1 ), 16 );
                    else
                            i = Integer.parseInt( value.substring( 2, value.length()-1 ) );
                    // Character.toChars yields a surrogate pair above 0xFFFF. An out-of-range code
                    // point throws and is caught, so the input is returned unchanged.
                    return new String( Character.toChars( i ) );
            }
            catch( Exception e ) {}
        }
        return value;
    }

    String getType() { return "entity"; }

    /**
     * A name lacking its closing ';', such as '&am', makes the entity end-sticky.
     */
    boolean isEndSticky() { return name.endsWith( ";" ) == false; }
    boolean isStartSticky() { return false; }

    StyleDef getDefaultStyle() { return STYLE; }

    /**
     * The built-ins come first, each with a number equal to its text length: 5, 4 and 4. DTD
     * entity names follow as given.
     */
    static List completion( DTD dtd, int xstart, int xend ) {
        ArrayList  rv = new ArrayList();
        rv.add( new Suggestion( "&amp;", "&amp;", xstart, xend, 5, STYLE ) );
        rv.add( new Suggestion( "&lt;" , "&lt;" , xstart, xend, 4, STYLE ) );
        rv.add( new Suggestion( "&gt;" , "&gt;" , xstart, xend, 4, STYLE ) );
        if( dtd != null ) {
            for( String   ent : dtd.getEntities() )
                rv.add( new Suggestion( ent, xstart, xend, ent.length(), STYLE ) );
        }
        return rv;
    }

    List completion( int xstart, int xend ) {
        // Suggestions cover this entity's own span rather than the range passed in, and a bare "&"
        // string is appended after them.
        List rv = completion( structure.dtd, start, end );
        rv.add( "&" );
        structure.select( start, end ); // se selectionne proprement avant l'affichage
        return rv;
    }

    org.jdom.Content save( boolean fatalSave ) {
        // At ERROR_DTD or below, the decoded value is saved, or the name when undefined. Worse
        // errors keep the raw name only under fatalSave; otherwise null drops it.
        if( error <= ERROR_DTD ) {
            return new org.jdom.Text( value == null ? name : value );
        }
        return fatalSave ? new org.jdom.Text( name ) : null;
    }

    String getText() { return name; }
}
