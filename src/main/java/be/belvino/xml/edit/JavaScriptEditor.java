package be.belvino.xml.edit;

import be.belvino.util.swing.syntax.tokenmarker.JavaScriptTokenMarker;
import be.belvino.util.swing.syntax.tokenmarker.TokenMarker;

import java.awt.Window;

/**
 * Edition de documentType Javascript
 */
public class JavaScriptEditor extends AbstractTextEditor
{
    /**
     * Le root element de tous les documents susceptibles d'être ouverts dans ce type d'éditeur
     */
    public static final String ROOT_ELEMENT = "javaScript";

    public JavaScriptEditor(Window parent)
    {
        super(parent);
    }

    /**
     * ROOT_ELEMENT also keys this editor in Editor.predefinedEditors, so changing it changes which
     * document type opens here.
     */
    protected String getRootElement()
    {
        return ROOT_ELEMENT;
    }

    protected TokenMarker getTokenMarker()
    {
        return new JavaScriptTokenMarker();
    }
}
