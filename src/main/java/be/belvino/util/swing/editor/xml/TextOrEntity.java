/*
 * Common base for text and entity nodes, giving both a getText accessor.
 */
package be.belvino.util.swing.editor.xml;

abstract class TextOrEntity extends Content {
    
    TextOrEntity(final Structure structure, final Parent parent, final int start, final int end, final String error)
    {
        super(structure, parent, start, end, error);
    }
    
    abstract String getText();
    
}
