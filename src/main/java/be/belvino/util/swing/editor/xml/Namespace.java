/*
 * Immutable prefix and URI pair for one xmlns declaration, convertible to a JDOM Namespace.
 */
package be.belvino.util.swing.editor.xml;

/**
 * XMLDocument Namespace definition
 */

final class Namespace {

    final String prefix, uri;

    Namespace( String prefix, String uri ) {
        this.prefix = prefix;
        this.uri = uri;
    }

    org.jdom.Namespace save() {
        return org.jdom.Namespace.getNamespace( prefix, uri );
    }
}
