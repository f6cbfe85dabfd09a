package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.StyleDef;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.swing.text.Style;

/**
 * Parent is a Content that can have lists of SubNode Content
 */

abstract class Parent extends Content {

    /**
     * Children are expected in position order without overlap. Gap styling and the binary search
     * in findContent depend on this.
     */
    protected final ArrayList<Content> list;

    Parent( Structure structure, Parent parent, int start, int end, String message ) {
        super( structure, parent, start, end, message );
        list = new ArrayList<Content>(4);
    }

    /**
     * Appends only, so callers must add children in position order.
     */
    void add( Content cnt ) {
        list.add( cnt );
    }

    StyleDef getDefaultStyle() { return StyleDef.DEFAULT; }

    // default Parent rendering
    final void setHighlight( boolean highlighted ) {
            // Gaps not covered by a child get this node's style. Children are highlighted when
            // this node is, or when its error exceeds ERROR_DTD.
            int cx = start;

            Style style = null;
            boolean cx_highlighted = highlighted || error > ERROR_DTD;

            // list array sub content style
            for( Content cnt : list ) {
                // style entre parent et le premier child
                if( cnt.start > cx ) {
                    if( style == null ) style = getStyle( highlighted );
                    structure.highlight.setStyle( cx, cnt.start-cx, style );
                }

                cnt.setHighlight( cx_highlighted );

                // style entre fils
                cx = cnt.end;
            }

            // style entre last child et end parent
            if( end > cx ) {
                if( style == null ) style = getStyle( highlighted );
                structure.highlight.setStyle( cx, end-cx, style );
            }
    }

    //
    // finders
    //

    // utilisé pour trouver les boundary
    final Content findFirst( Class type ) {
        if( list == null ) {
                return null;
        }
        for( Content cnt : list ) {
                // isAssignableFrom also matches subclasses of type, and null entries are skipped.
                if( cnt != null && type.isAssignableFrom( cnt.getClass() ) ) {
                    return( cnt );
                }
        }
        return null;
    }

    // pour trouver les boundary
    final Content findLast( Class type ) {
        int i = list.size() - 1;
        for( ; i >= 0; --i ) {
            Content cnt = list.get( i );
            if( cnt != null && type.isAssignableFrom( cnt.getClass() ) ) {
                return cnt;
            }
        }
        return null;
    }

    // retourne le leaf node contenu dans ce parent
    final Content findContent( int pos ) {
        // Null when pos is outside this node, and this node itself when it has no children.
        if( super.findContent( pos ) == null ) {
            return null;
        }

        int size = list.size();
        if( size == 0 ) {
            // empty node
            return this;
        }

        // binary search child sous this
        int lo = 0, hi = list.size(), mid;
        while( true ) {
            mid = (lo + hi) / 2;
            if( lo >= hi ) {
                break;
            }
            Content cnt = list.get( mid );

            if( cnt.end < pos ) { // aller plus loin dans les fils
                lo = mid + 1;
            }
            else if( cnt.start > pos )// aller plus loin dans les fils
            {
                hi = mid - 1;
            }
            else {
                // Stepping back one lets the scan below also try the previous child, which can end
                // exactly at pos.
                --mid; // indulgence
                break; // on y est !
            }
        }

        // recherche détaillée dans les fils
        int i = Math.max(0, mid);
        // Returns the first leaf whose range holds pos, scanning until a child starts after pos.
        // Failing that, this node is the answer.
        for( ; i < size; ++i ) {
            Content cnt = list.get( i );

            if( cnt.start > pos ) {
                break;
            }

            cnt = cnt.findContent( pos );
            if( cnt != null ) {
                return( cnt );
            }
        }

        // on se retourne !
        return( this );
    }

    // return contents that contains specified pos
    // directly recursive
    final Content findContent( int spos, int epos ) {
        // Returns the first, deepest child that holds the whole range, or this node.
        if( super.findContent( spos, epos ) != this ) {
            return( null );
        }

        for( Content cnt : list ) {
            cnt = cnt.findContent( spos, epos );
            if( cnt != null ) {
                return( cnt );
            }
        }
        return( this );
    }

    /**
     * The node's own errors come first, then its children depth-first. The set drops repeated
     * messages and keeps first-seen order.
     */
    void getErrors( LinkedHashSet<String> map ) {
        super.getErrors( map );
        for( Content cnt : list )
            cnt.getErrors( map );
    }
}
