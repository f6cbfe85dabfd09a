/*
 * Represents a run of character data in the parsed tree. It is sticky at both ends, drawn in black
 * by default and saved as a JDOM Text. Completion here offers the parent element's suggestions, an
 * empty comment snippet and the known entities.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.StyleDef;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

final class Text extends TextOrEntity {

    static final Color FOREGROUND = Color.black;
    static final StyleDef STYLE = StyleDef.DEFAULT.setForegound(FOREGROUND);

    final String text;

    Text(final Structure structure, final Parent parent, final int start, final int end, final String text, final String error) {
        super(structure, parent, start, end, error);
        this.text = text;
    }

    @Override
    String getType() {
        return "text";
    }

    @Override
    boolean isEndSticky() {
        return true;
    }

    @Override
    boolean isStartSticky() {
        return true;
    }

    @Override
    StyleDef getDefaultStyle() {
        return STYLE;
    }

    @Override
    List completion(final int start, final int end) {
        ArrayList list = new ArrayList();
        if (parent instanceof Element) {
            final List suggestions = ((Element) parent).completion(start, end);
            if (suggestions != null && !suggestions.isEmpty()) {
                list.addAll(suggestions);
            }
        }
        // Move 5 puts the caret between the two spaces of the inserted comment.
        list.add(new Suggestion("<!--  -->", start, end, 5, Comment.STYLE));
        list.addAll(Entity.completion(structure.dtd, start, end));
        return list;
    }

    @Override
    org.jdom.Content save(final boolean normalize) {
        return new org.jdom.Text(text);
    }

    @Override
    String getText() {
        return text;
    }

}
