/*
 * Models one XML element in the editor's parsed structure. At construction it records the prefix
 * and name, validates them with JDOM's Verifier, and looks up a matching DTD declaration when the
 * structure has a DTD. Its children sit in the inherited list, where Boundary nodes carry the tag
 * text and its attributes. Errors set on the element are pushed down to those boundaries, and
 * whether the element is closed is judged from the last Boundary. Namespace declarations are
 * stored per element and resolved by walking up through enclosing elements. completion offers a
 * closing tag and DTD-allowed children, and save turns the subtree into a JDOM Element, keeping
 * broken tags as text when fatalSave is set.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.xml.dtd.DTD;
import be.belvino.util.swing.editor.xml.dtd.DTDElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Verifier;

/**
 * Element xml node.
 */

public final class Element extends DocumentOrElement {

    /**
     * Offset where the tag name ends; it is also handed to the superclass constructor next to
     * start.
     */
    final int            nameEnd;
    /**
     * A null prefix means the name is unprefixed.
     */
    final String         prefix, name;
    /**
     * Maps each prefix to its Namespace for xmlns declarations made on this element itself. It is
     * created lazily by addNamespace, so null means nothing is declared here.
     */
    private HashMap      namespaces;
    /**
     * DTD declaration for the prefixed name, fixed at construction; null when the structure has no
     * DTD or the DTD does not declare that name.
     */
    final be.belvino.util.swing.editor.xml.dtd.DTDElement dte;

    /**
     * check runs before any field is set, and its result becomes the node's message: null when the
     * name is valid, otherwise the error text.
     */
    Element( Structure structure, Parent parent, int start, int nameEnd, String prefix, String name ) {
        super( structure, parent, start, nameEnd, check( prefix, name ) );
        this.prefix = prefix;
        this.name = name;
        this.nameEnd = nameEnd;
        
        // The lookup key is the prefixed name, so an element 'x:item' is looked up as 'x:item',
        // not as 'item'.
        if( structure.dtd != null )
            dte = structure.dtd.get( getPrefixedName() );
        else
            dte = null;
    }

    /**
     * Returns false and leaves the children untouched when the superclass refuses the error.
     * Otherwise every Boundary child receives the same code and message.
     */
    public boolean setError( short code, String message ) {
        if( !super.setError( code, message ) )
            return false;
        // propage l'erreur 'unmatched boundary'
        if( list != null ) {
            for( Content cnt : list )
                if( cnt instanceof Boundary )
                    ((Boundary)cnt).setError( code, message );
        }
        return true;
    }

    /**
     * Joins the two parts as 'p:n'. A null prefix yields n alone, and an empty name yields the
     * prefix alone, e.g. ('xsl', '') gives 'xsl'.
     */
    static String toString( String p, String n ) {
        if( p == null )
            return n;
        return ( n.length() == 0 ? p : p + ":" + n );
    }

    public String getPrefixedName() {
        return toString( prefix, name );
    }

    /**
     * return an error message if not valid, null otherwise
     */
    private static String check( String prefix, String name ) {
        // The prefix is verified before the name, so a bad prefix's message wins over a name
        // error.
        if( name == null )
            return "invalid name " + toString( prefix, name );
        if( prefix != null ) {
            String msg = Verifier.checkNamespacePrefix( prefix );
            if( msg != null ) return msg;
        }
        // checkElementName returns null for a legal name, which the constructor treats as no
        // error.
        return Verifier.checkElementName( name );
    }

    /**
     * Accepts a non-empty name with at most one colon that is neither first nor last, and no digit
     * right after that colon. For example 'a:b' passes, while 'a:1b', ':a', 'a:' and 'a:b:c' fail.
     * No other characters are checked.
     */
    static boolean isValidName( String n ) {
        int n_offset = 0;
        int n_len = n.length();

        char c;
        int cc;
        if( n_len == 0 ) // empty string
            return false;

        // cc holds the colon's index and stays -1 until a colon is seen. A colon at index 0 never
        // gets stored, because it returns false first.
        cc = -1;
        for( int i = n_offset, l = n_offset + n_len; i < l; i++ ) {
            c = n.charAt(i);
            if( c == ':' ) {
                // colon can only be set once
                if( cc > 0 || i == 0 || i == l-1 )
                    return false;
                cc = i;
            }
            // no digit right after the colon
            else if( cc > 0 && i == cc+1 && Character.isDigit( c ) )
                return false;
        }
        return true;
    }

    String getType() { return "element"; }

    /**
     * Returns the nearest declaration of the prefix, starting at this element, so an inner xmlns
     * shadows an outer one. The walk stops at the first parent that is not an Element, and null
     * means the prefix is undeclared. save passes "" to look up the default namespace.
     */
    Namespace findNamespace( String prefix ) {
        for( Parent cur=this; cur instanceof Element; cur=cur.parent ) {
            Element e = (Element)cur;
            if( e.namespaces != null ) {
                Namespace nss = (Namespace)e.namespaces.get( prefix );
                if( nss != null )
                    return nss;
            }
        }
        return null;
    }

    /**
     * @return an error message if name conflict, null otherwise
     */
    String addNamespace( String prefix, String uri ) {
        // Only this element's own map is checked, so redeclaring a parent's prefix is allowed.
        // Redeclaring a prefix here with the same URI replaces the entry, while a different URI
        // returns the conflict message and leaves the map unchanged.
        Namespace nss = namespaces == null ? null : (Namespace)namespaces.get( prefix );
        if( nss != null && nss.uri.equals(uri) == false )
            return "namespace conflict xmlns:"+ nss.prefix + "='" + nss.uri + "'";
        nss = new Namespace( prefix, uri );
        if( namespaces == null )
            namespaces = new HashMap();
        namespaces.put( nss.prefix, nss );
        return null;
    }

    /**
     * Returns an error only when the element's own prefix resolves nowhere up the chain. Attribute
     * namespace problems are set as errors on the attribute, or on its name node when present,
     * rather than returned. Within each Boundary the scan stops at the first attribute that
     * reports an error.
     */
    String checkNamespace() {
        if( prefix != null && findNamespace( prefix ) == null )
            return "namespace not found xmlns:" + prefix;
        for( Content cnt : list ) {
            // boundary
            if( cnt instanceof Boundary ) {
                Boundary b = (Boundary)cnt;
                // attributes
                for( Content cnt2 : b.list ) {
                    if( cnt2 instanceof Attribute ) {
                        Attribute attr = (Attribute)cnt2;
                        String err = attr.checkNamespace( this );
                        if( err != null ) {
                            if( attr.name != null ) attr.name.setError( ERROR_XML, err );
                            else                    attr.setError( ERROR_XML, err );
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unclosed elements are end-sticky; no element is ever start-sticky.
     */
    boolean isEndSticky() { return isClosed() == false; }
    boolean isStartSticky() { return false; }

    // check if its boundary has a </this> closing
    boolean isClosed() {
        // Only the last Boundary counts: it must be a closing tag that is also marked as matching.
        Boundary b = (Boundary)findLast( Boundary.class );
        if( b == null ) return false; // pas encore commencé
        return b.close && b.match;
    }

    /**
     * A closing-tag suggestion is offered while the element is open, the range ends after its
     * start, and xstart is at or past the first Boundary. After it comes one suggestion per
     * DTD-declared child element. Content names starting with '#', such as #PCDATA, are skipped,
     * as are names the DTD does not declare.
     */
    List completion( int xstart, int xend ) {

        ArrayList rv = new ArrayList();

        if( !isClosed()
        && xend > start )
        {
                Boundary b = (Boundary)findFirst( Boundary.class );
                if( b != null && xstart >= b.start ) // dans le boundary
                {
                        String pname = getPrefixedName();
                        // The number passed equals the inserted text's length: name length plus
                        // three for '<', '/' and '>'. For 'p' that gives 4, the length of '</p>'.
                        rv.add( new Suggestion( '/'+ pname, "</" + pname + ">", xstart, xend,pname.length() + 3,Boundary.STYLE ) );
                }
        }

        DTD dtd = structure.dtd;
        if(dtd != null)
        {
        	// Looked up afresh from the structure's current DTD rather than read from the dte
        	// field.
        	DTDElement dte = dtd.get( getPrefixedName() );
        	if(dte!=null) {
        		if(dte.allowsChildren()) {
        			String[] childrenNames = dte.contents();
        			String childrenName;
        			for( int i = 0; i<childrenNames.length; i++ ) {
            			childrenName = childrenNames[i];
            			if(!childrenName.startsWith("#")) {
            				DTDElement child = dtd.get( childrenName );
                			if(child!=null) {
                				// The inserted text is the child declaration's create("") output
                				// with surrounding whitespace trimmed.
                				rv.add(new Suggestion(child.name, child.create("").trim(), xstart, xend, Boundary.STYLE));
                			}
            			}
            		}
        		}
        	}
        }
        
        return rv;
    }

    /**
     * Returns child Elements and/or the raw strings of Text children in document order; children
     * of any other type are skipped.
     */
    public List getContent( boolean elems, boolean text ) {
        ArrayList rv = new ArrayList();
        for( Content cnt : list ) {
            if( cnt instanceof Element ) {
                if( elems ) rv.add( cnt );
            }
            else if( cnt instanceof Text ) {
                if( text ) rv.add( ((Text)cnt).text );
            }
        }
        return rv;
    }

    /**
     * Attributes come from the first Boundary; the result is null when the element has no
     * Boundary.
     */
    public Map<String, Attribute> getAttributes() {
        Boundary b = (Boundary)findFirst( Boundary.class );
        return b == null ? null : b.getAttributes();
    }

    /**
     * Resolves the element's namespace, then builds a JDOM Element with its namespace
     * declarations, attributes and recursively saved children. With fatalSave and an XML error, a
     * nameless tag is saved as the text '<'. A tag whose message is "'>' expected" is saved as '<'
     * plus its qualified name, so the broken input is kept as text.
     */
    org.jdom.Content save( boolean fatalSave ) {

            // elemnet à namespace
            Namespace nss = findNamespace( prefix == null ? "" : prefix );
            org.jdom.Namespace jns = null;
            if( nss != null )
                    jns = nss.save();
            // Undeclared or unresolved prefixes leave the element in no namespace.
            if( jns == null )
                    jns = org.jdom.Namespace.NO_NAMESPACE;

            // @{ <
            if( error == ERROR_XML && fatalSave ) {
                    if( name == null || name.length() == 0 )
                            return( new org.jdom.Text( "<" ) );
                    if( message.equals( "'>' expected" ) ) {
                            org.jdom.Element jel = new org.jdom.Element( name, jns );
                            return( new org.jdom.Text( "<" + jel.getQualifiedName() ) );
                    }
            }
            // @}

            // template
            org.jdom.Element jel = new org.jdom.Element( name, jns );

            // jdom namespaces
            if( namespaces != null ) {
                for( Namespace njns : (Collection<Namespace>)namespaces.values() ) {
                    org.jdom.Namespace jns_tmp = njns.save();

                    // on ajoute uniquement les namespaces autres que celui de l'element
                    if( jns_tmp.getPrefix().equals( jns.getPrefix() ) == false
                    ||  jns_tmp.getURI().equals( jns.getURI() ) == false )
                        jel.addNamespaceDeclaration( jns_tmp );
                }
            }

            // fix & < > &#xx;
            Map attrs = getAttributes();
            if( attrs != null ) {
                // Working on a copy lets the loop drop paired attributes without disturbing
                // iteration; lst_size is decremented to match.
                ArrayList lst = new ArrayList( attrs.values() ); // integrity
                int lst_size = lst.size();

                for( int i = 0; i<lst_size; i++ ) {
                    Attribute attr = (Attribute)lst.get( i );

                    org.jdom.Namespace attr_jns = org.jdom.Namespace.NO_NAMESPACE;
                    // Attributes prefixed 'xml' use JDOM's fixed XML namespace. Other prefixes
                    // resolve up the element chain and fall back to no namespace when undeclared.
                    if( attr.name.prefix != null ) {
                        if( attr.name.prefix.equals( "xmlns" ) )
                             continue; // cas spécial stoque en namespace
                        else if( attr.name.prefix.equals( "xml" ) )
                                attr_jns = org.jdom.Namespace.XML_NAMESPACE;
                        else {
                                nss = findNamespace( attr.name.prefix );
                                if( nss != null )
                                        attr_jns = nss.save();
                        }
                    }

                    // fix: pas de valeur on utilise une valeur différente pour chaque attribute null
                    String val = "";
                    // Values pass through the structure's entity conversion before saving.
                    if( attr.value != null ) {
                            val = structure.convertEntities( attr.value.value );
                    }
                    else if( fatalSave ) {
                            // Under fatalSave, valueless attributes are paired. If the next
                            // attribute also has no value, its prefixed name becomes this one's
                            // value and it is removed from both lst and attrs, so a then b save as
                            // a="b". Otherwise an attribute's own name becomes its value. Without
                            // fatalSave the value stays empty.
                            if( i < lst_size-1 ) {
                                    Attribute nxt = (Attribute)lst.get( i+1 );
                                    if( nxt.value == null ) {
                                            val = nxt.name.getPrefixedName();
                                            lst.remove( i+1 );
                                            attrs.remove( val );
                                            --lst_size;
                                    }
                                    else {
                                            val = attr.name.getPrefixedName();
                                    }
                            }
                            else
                                    val = attr.name.getPrefixedName();
                    }
                    // Only the local name is given to JDOM; the prefix travels in attr_jns.
                    org.jdom.Attribute jattr = new org.jdom.Attribute( attr.name.name, val, attr_jns );
                    jel.setAttribute( jattr );
                }
            }

            // jdom content
            List cnts = list;
            // Children whose save returns null are left out; Entity, for example, does so for
            // severe errors without fatalSave.
            for( int i = 0, l = cnts.size(); i < l; i++ ) {
                org.jdom.Content cnt = ((Content)cnts.get( i )).save( fatalSave );
                if( cnt != null )
                    jel.addContent( cnt );
            }

            return jel;
    }
}
