/*
 * Parses the editor's XML text into a tree of nodes: a Document, with Elements, Boundaries (tags),
 * Attributes, Text, Entities and Comments below it. Errors are recorded on the nodes, and the tree
 * then answers offset lookups, completion popups and selections. The constructor runs a
 * recursive-descent parse over a CharParser. parseContent sends '<' to parseTag, '&' to
 * parseEntity and anything else to parseText. parseElement pushes each open element on a stack and
 * recurses into parseContent, which returns when parseElementEnd pops that element. Each node is
 * handed its parent when it is built. When a DTD is given, ERROR_DTD checks are added on top of
 * the XML checks.
 */
package be.belvino.util.swing.editor.xml;

import be.belvino.util.swing.editor.CharParser;
import be.belvino.util.swing.editor.HighlightDocument;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.dtd.DTD;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;

import org.jdom.Verifier;

final class Structure {

    /**
     * Optional DTD; when null, every DTD lookup and ERROR_DTD check below is skipped.
     */
    final DTD dtd;

    final HighlightDocument highlight;
    final XmlHighlighter highlighter;

    final Document document;

    /**
     * Error level of the structure, starting at ERROR_NONE; parseElement compares it with
     * ERROR_XML to decide whether the one-root check still runs.
     */
    short error = Content.ERROR_NONE;
    String message = null;

    /**
     * The parser and the element stack exist only while the constructor runs and are set to null
     * afterwards, so the parse methods cannot be called later.
     */
    private CharParser parser;
    private ArrayList stack;
    final Set marked = new HashSet();

    Structure(HighlightDocument highlight, DTD dtd, String in, String encoding) throws IOException {

        this.dtd = dtd;

        this.highlight = highlight;
        this.highlighter = (XmlHighlighter) highlight.highlighter;

        // The document node spans the whole current text length, so findContent can map the final
        // offset to it.
        this.document = new Document(this, highlight.getCurrentLength());

        this.parser = new CharParser(highlight, in, encoding);

        // The nested finally blocks always drop the stack, close the parser and clear the parser
        // reference, even when parsing throws an IOException.
        try {
            try {
                this.stack = new ArrayList(32);
                try {
                    push(document);
                    parseContent();
                    // After the top-level parseContent the stack should hold only the document.
                    // For "<a><b>" both inner parses stop at end of input, but b is never popped,
                    // so pop returns b and b gets "element not closed".
                    final Parent last = pop();
                    if (last == null) {
                        document.setError(Content.ERROR_XML, "invalid structure");
                    } else if (last != document) {
                        last.setError(Content.ERROR_XML, "element not closed");
                    }
                } finally {
                    this.stack = null;
                }
            } finally {
                parser.close();
            }
        } finally {
            this.parser = null;
        }
    }

    /**
     * The document stays at the bottom of the stack, because parseElementEnd returns before
     * popping when the top is the Document.
     */
    private Parent peek() {
        return (Parent) stack.get(stack.size() - 1);
    }

    private void push(Parent p) {
        stack.add(p);
    }

    private Parent pop() {
        return (Parent) stack.remove(stack.size() - 1);
    }

    // STARTING AT <
    private void parseComment(final int start) throws IOException {
        // A malformed opener such as "<!x" keeps its error message, but the body is still scanned
        // up to "-->".
        parser.consume('!');

        String error = "'<!--' expected";
        if (parser.get() == '-') {
            parser.consume();
            if (parser.get() == '-') {
                parser.consume();
                error = null;
            }
        }

        final StringBuilder text = new StringBuilder();
        // i counts how much of "-->" has been matched: 0 none, 1 after '-', 2 after "--", 3 done.
        // Dashes that do not finish the terminator go back into the text, so "a--b-->" yields
        // "a--b" and "--->" yields "-".
        int i = 0;
        while (i != 3) {
            final int c = parser.get();
            if (c == -1) {
                break;
            }
            parser.consume();
            switch (i) {
            case 0:
                if (c == '-') {
                    i = 1;
                } else {
                    text.append((char) c);
                }
                break;
            case 1:
                if (c == '-') {
                    i = 2;
                } else {
                    i = 0;
                    text.append('-').append((char) c);
                }
                break;
            case 2:
                if (c == '>') {
                    i = 3;
                } else if (c == '-') {
                    text.append('-');
                } else {
                    i = 0;
                    text.append('-').append('-').append((char) c);
                }
                break;
            }
        }

        if (error == null && i != 3) {
            error = "unterminated comment";
        }

        final int end = parser.getPosition();
        // A node is created only when characters were consumed, and it is attached to the element
        // currently on top of the stack.
        if (end > start) {
            final Comment comment = new Comment(
                    this,
                    peek(), start, end,
                    text.toString(), error);
        }
    }

    /**
     * Reads up to a markup delimiter, whitespace or end of input. If the current character is
     * already a delimiter, nothing is consumed and "" is returned.
     */
    private String parseName() throws IOException {
        int c;
        final StringBuilder name = new StringBuilder(16);
        while ((c = parser.get()) != -1) {
            if (c == '=' || c == '\"' || c == '\'' || c == '<' || c == '/'
                    || c == '&' || c == '>' || c == '?' || c == '!' || Character.isWhitespace((char) c)) {
                break;
            }
            parser.consume();
            // With setTagToLowerCase, names are stored in lower case, so tag matching and DTD
            // lookups see lower-case names.
            if (highlighter.setTagToLowerCase) {
                c = Character.toLowerCase(c);
            }
            name.append((char) c);
        }
        return name.toString();
    }

    private void skipSpaces() throws IOException {
        int c;
        while ((c = parser.get()) != -1) {
            if (!Character.isWhitespace((char) c)) {
                break;
            }
            parser.consume();
        }
    }

    /**
     * start is the offset of '<'; the parser stands on '/'.
     */
    private void parseElementEnd(final int start) throws IOException {
        parser.consume('/');
        skipSpaces();

        final Parent parent = peek();
        // A stray close tag at top level marks the document and returns with the stack unchanged,
        // leaving the name and '>' to parseContent as text.
        if (parent instanceof Document) {
            parent.setError(Content.ERROR_XML, "unterminated '</'");
            return;
        }
        final Element e = (Element) parent;

        String name = parseName();
        String prefix = null;
        // The name is split at the first ':' into prefix and local name, the same way parseElement
        // and parseAttribute split theirs.
        int p = name.indexOf(':');
        if (p >= 0) {
            prefix = name.substring(0, p);
            name = name.substring(p + 1);
        }

        skipSpaces();

        String error = null;

        int c = parser.get();
        boolean terminated = (c == '>');
        // A missing '>' is not consumed, so whatever follows is parsed next as content.
        if (!terminated) {
            error = "invalid tag close, expected '>'";
        } else {
            parser.consume();
        }

        boolean match = true;
        final String name2 = Element.toString(prefix, name);
        final String name3 = Element.toString(e.prefix, e.name);
        // A mismatched name still closes the current element. "<a></b>" pops a with match false,
        // and parseElement then reports "element not terminated".
        if (!name2.equals(name3)) {
            match = false;
            if (error == null) {
                error = "open/close tag not matching: " + name2 + " / " + name3;
            }
        }

        parent.end = parser.getPosition();

        final Boundary boundary = new Boundary(
                this,
                e,
                start, parser.getPosition(),
                false, true, match,
                error);

        boundary.terminated = terminated;

        // The element is popped even on a mismatch or a missing '>', so every close tag closes
        // exactly one element.
        pop();

    }

    /**
     * Returns the value with both quotes, e.g. "\"a\"" gives the three characters quote, a, quote.
     * An unquoted value returns an empty builder and consumes nothing. The loop stops at end of
     * input or at any control character, including a newline.
     */
    private StringBuilder parseAttributeValue() throws IOException {
        final StringBuilder value = new StringBuilder(16);
        int c = parser.get();
        if (c == '\'' || c == '"') {
            parser.consume();
            value.append((char) c);
            while ((c = parser.get()) >= 32) {
                value.append((char) c);
                parser.consume();
                if (c == value.charAt(0)) {
                    break;
                }
            }
        }
        return value;
    }

    private void parseAttribute(final Boundary boundary) throws IOException {

        final int start = parser.getPosition();

        // The attribute starts empty at the current offset; its end is set once name and value are
        // parsed.
        final Attribute attribute = new Attribute(this, boundary, start, start, null);

        String name = parseName();
        String prefix = null;
        int p = name.indexOf(':');
        if (p >= 0) {
            prefix = name.substring(0, p);
            name = name.substring(p + 1);
        }

        final AttributeName attributeName = new AttributeName(this, attribute, start, parser.getPosition(), prefix, name);

        // An empty name means the parser stands on a delimiter that parseElement's loop does not
        // handle, such as '"' or '='. Consuming one character guarantees progress, so that loop
        // cannot spin forever on input like <a "x">.
        if (name.length() == 0) {
            parser.consume();
        }

        skipSpaces();

        if (parser.get() != '=') {

            attribute.setError(Content.ERROR_XML, "'=' expected");

        } else {

            parser.consume();
            skipSpaces();

            final int valueStart = parser.getPosition();

            final StringBuilder value = parseAttributeValue();
            // A length under 2 covers both a missing quote and a lone quote at end of input.
            if (value.length() < 2) {
                attribute.setError(Content.ERROR_XML, "invalid attribute value");
            } else {
                final AttributeValue attributeValue = new AttributeValue(this, attributeName,
                        valueStart, parser.getPosition(),
                        convertEntities(value.toString()));
            }
        }

        attribute.end = parser.getPosition();

        // XML SPACE
        if ("xml".equals(attribute.name.prefix)) {
            if (attribute.name.name.equals("space")) {
                if (attribute.value == null
                        || (!attribute.value.value.equals("preserve")
                                && !attribute.value.value.equals("default"))) {
                    attribute.name.setError(Content.ERROR_XML, "xml:space must be 'preserve' or 'default'");
                }
            }
            return;
        } //SETTING ATTRIBUTE DTA
        else if (dtd != null) {
            final Element element = (Element) attribute.getParent(Element.class);
            // With no DTD definition for the element, its attributes are not checked; the element
            // itself is flagged later in parseElement.
            if (element.dte != null) {
                String _attributeName = attribute.name.getPrefixedName();
                attribute.dta = element.dte.attribute(_attributeName);
                if (attribute.dta != null) {
                    if (attribute.value != null) {
                        // When the DTD lists enumerated choices, the value must equal one of them
                        // exactly.
                        String[] choices = attribute.dta.choices();
                        if (choices != null) {
                            boolean error = true;
                            for (int i = 0; i < choices.length; i++) {
                                if (choices[i].equals(attribute.value.value)) {
                                    error = false;
                                    break;
                                }
                            }
                            if (error) {
                                attribute.value.setError(Content.ERROR_DTD, "content undefined in DTD " + attribute.name.getPrefixedName());
                            }
                        }
                        if (attribute.dta.isToken && attribute.value.value.length() == 0) {
                            attribute.value.setError(Content.ERROR_DTD, "attribute must be NMTOKEN in DTD");
                        }
                    }
                } else {
                    attribute.name.setError(Content.ERROR_DTD, "attribute undefined in DTD");
                }
            }
        }

        return;
    }

    // STARTING AT NAME
    private void parseElement(final int start) throws IOException {

        String name = parseName();
        String prefix = null;
        int p = name.indexOf(':');
        if (p >= 0) {
            prefix = name.substring(0, p);
            name = name.substring(p + 1);
        }

        final Parent parent = peek();
        // The element node covers '<' plus the name; its end is extended after the content is
        // parsed.
        final Element element = new Element(this, parent, start, parser.getPosition(), prefix, name);

        // The scan runs only while the structure's error level is below ERROR_XML, so it stops once a
        // blocking error exists. The new element is already in the document's list, so it is
        // skipped.
        if (error < Content.ERROR_XML && parent == document && !document.list.isEmpty()) {
            final Iterator i = document.list.iterator();
            while (error < Content.ERROR_XML && i.hasNext()) {
                Content next = (Content) i.next();
                if (next != element && next instanceof Element) {
                    element.setError(Content.ERROR_XML, "only one root element is allowed");
                }
            }
        }

        // The start-tag boundary begins open and not closed; the loop below fixes its end and sets
        // close for "/>" or an early '<'.
        final Boundary boundary = new Boundary(this, element, start, start, true, false, true, null);

        while (true) {
            skipSpaces();
            int c = parser.get();
            if (c == -1) {
                boundary.setError(Content.ERROR_XML, "unexpected end of document");
                break;
            } else if (c == '/') {
                parser.consume();
                skipSpaces();
                if (parser.get() == '>') {
                    boundary.terminated = true;
                    parser.consume();
                } else {
                    boundary.setError(Content.ERROR_XML, "'>' expected");
                }
                boundary.end = parser.getPosition();
                boundary.close = true;
                break;

            } else if (c == '>') {

                boundary.terminated = true;
                parser.consume();

                boundary.end = parser.getPosition();
                boundary.close = false;
                break;

            } else if (c == '<') {

                boundary.setError(Content.ERROR_XML, "'>' expected");

                boundary.end = parser.getPosition();
                boundary.close = true;
                break;
            } else {
                // Any other character starts an attribute; parseAttribute always consumes at least
                // one character here, which keeps this loop moving.
                parseAttribute(boundary);
            }

        }

        // Only an open start tag recurses. Afterwards the last Boundary must be a matching close
        // tag, so "<a>x</b>" and "<a>x" at end of input both give "element not terminated".
        if (!boundary.close) {
            push(element);
            parseContent();
            final Boundary b = (Boundary) element.findLast(Boundary.class);
            if (b == null || !b.close || !b.match) {
                element.setError(Content.ERROR_XML, "element not terminated");
            }
        }

        element.end = parser.getPosition();

        // WARNING IF ROOT ELEMENT DOESN'T CORRESPOND TO THE DTD
        if (parent == document && dtd != null) {
            if (!dtd.getRoot().equals(element.getPrefixedName())) {
                element.setError(Content.ERROR_DTD, "DTD root must be <" + dtd.getRoot() + ">");
            }
        }

        element.setError(Content.ERROR_XML, element.checkNamespace());

        // VERIFYING ELEMENT USING DTD
        if (dtd != null) {
            if (element.dte != null) {
                element.dte.verify(element);
            } else {
                element.setError(Content.ERROR_DTD, "element undefined in DTD");
            }
        }

    }

    /**
     * Returns true only for a close tag that closes an open element; parseContent uses it to hand
     * control back to the enclosing parseElement.
     */
    private boolean parseTag() throws IOException {

        // Returns true only for a close tag that pops an element, which makes the enclosing
        // parseContent return to its parseElement.
        final int start = parser.getPosition();
        parser.consume('<');
        final int c = parser.get();
        if (c == '!') {
            parseComment(start);
        } else if (c == '/') {
            // Read before parseElementEnd runs: at top level nothing is popped, and the document's
            // parseContent must keep going.
            final boolean topLevel = peek() instanceof Document;
            parseElementEnd(start);
            return !topLevel;
        } else {
            parseElement(start);
        }

        return false;
    }

    // STARTING AT &
    private void parseEntity() throws IOException {

        final int start = parser.getPosition();
        parser.consume('&');

        // Collects from '&' up to and including ';'. It stops early at a delimiter, whitespace,
        // end of input or 64 characters, so "&amp x" yields "&amp" and gets the missing ';' error.
        final StringBuilder entity = new StringBuilder(4);
        entity.append('&');
        for (;;) {
            final int c = parser.get();
            if (c == '&' || c == '>' || c == '<'
                    || c == '\'' || c == '"'
                    || Character.isWhitespace((char) c)
                    || entity.length() >= 64 || c == -1) {
                break;
            }
            entity.append((char) c);
            parser.consume();
            if (c == ';') {
                break;
            }
        }

        final int end = parser.getPosition();
        if (end > start) {
            final String ent = entity.toString();

            String error = null;
            final Parent parent = peek();
            if (!ent.endsWith(";")) {
                error = "entity should be terminated by ';'";
            } else if (parent == document) {
                error = "entity outside root element";
            }
            String value = null;
            // The five predefined entities and numeric references are resolved first; only other
            // names go to the DTD.
            if (ent.equals("&amp;")) {
                value = "&";
            } else if (ent.equals("&gt;")) {
                value = ">";
            } else if (ent.equals("&lt;")) {
                value = "<";
            } else if (ent.equals("&quot;")) {
                value = "\"";
            } else if (ent.equals("&apos;")) {
                value = "'";
            } else if (ent.startsWith("&#") && ent.endsWith(";")) {
                value = Entity.convertNumeric(ent);
            }

            if (dtd != null && value == null) {
                value = dtd.getEntityValue(ent);
            }

            final Entity en = new Entity(this, parent, start, end, error, ent, value);
            // An unresolved entity gets an ERROR_DTD error only when a DTD is present; without one
            // it keeps a null value and no DTD error.
            if (value == null && dtd != null) {
                en.setError(Content.ERROR_DTD, "not defined in DTD " + ent);
            }
        }
    }

    private void parseText() throws IOException {

        String error = null;
        final int start = parser.getPosition();
        final StringBuilder text = new StringBuilder();
        // Text runs to the next '&', '<' or end of input. A '>' is kept in the text, ends it and
        // sets an error.
        while (true) {
            final int c = parser.get();
            if (c == '&' || c == '<') {
                break;
            }
            if (c == -1) {
                break;
            }
            text.append((char) c);
            parser.consume();
            if (c == '>') {
                error = "unexpected '>'";
                break;
            }
        }

        final int end = parser.getPosition();
        if (end > start) {
            final String content = text.toString();

            if (error == null) {
                // JDOM's Verifier returns null for valid character data and an error message
                // otherwise.
                error = Verifier.checkCharacterData(content);
            }

            final Parent parent = peek();
            final Text t = new Text(this, parent, start, end, content, error);

            // Whitespace is allowed between top-level nodes; any other text there marks the
            // document.
            if (parent == document && content.trim().length() > 0) {
                parent.setError(Content.ERROR_XML, "text outside root element");
            }
        }
    }

    // RETURNS WHEN THE END OF INPUT OR THE CLOSING TAG FOR THE CURRENT ELEMENT IS REACHED
    private void parseContent() throws IOException {
        while (true) {
            final int c = parser.get();
            if (c == -1) {
                break;
            }
            if (c == '<') {
                final boolean goBack = parseTag();
                if (goBack) {
                    break;
                }
            } else if (c == '&') {
                parseEntity();
            } else {
                parseText();
            }
        }
    }

    /**
     * Offsets 0 and document.end always map to the document, and so does any offset with no node
     * found.
     */
    Content findContent(final int start) {
        if (start == 0 || start == document.end) {
            return document;
        }

        final Content content = document.findContent(start);
        if (content == null) {
            return document;
        } else {
            return content;
        }

    }

    /**
     * When the caret lies outside the node found at start, the search climbs from that node to the
     * nearest ancestor that contains the caret's node. A start in one child and a caret in a
     * sibling therefore resolve to their common parent.
     */
    Content findContent(final int start, final int caret) {
        Content content = findContent(start);
        if (caret == start) {
            return content;
        }
        if (content == null) {
            return null;
        }
        if (caret < content.start || caret > content.end) {
            final Content caretContent = findContent(caret);
            if (caretContent != null) {
                while (content != null) {
                    if (caretContent.isDescendantOf(content)) {
                        break;
                    }
                    content = content.parent;
                }
            }
        }
        return content;
    }

    /**
     * Called with the replace range; findContent gets end as the position and start as the caret.
     * The list may mix Suggestions with Strings.
     */
    void completion(final int start, final int end) throws BadLocationException {
        if (document == null) // NOT READY
        {
            return;
        }

        final Content content = findContent(end, start);
        if (content == null) {
            return;
        }

        final List list = content.completion(start, end);
        if (list == null || list.isEmpty()) {
            return;
        }

        final HighlightTextPane editor = highlighter.getHighlightTextPane();

        // The popup is placed at the magic caret position, moved down by the font ascent. Without
        // a magic position no popup is shown.
        final Point magic = editor.getCaret().getMagicCaretPosition();
        if (magic == null) {
            return;
        }
        final Point p = new Point(magic);
        p.y += editor.getFontMetrics(editor.getFont()).getAscent();

        final ActionListener action = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                try {
                    final Suggestion s = (Suggestion) e.getSource();
                    // A reparse replaces the highlighter's structure, so a stale popup's choice is
                    // dropped.
                    if (highlighter.structure != Structure.this) {
                        return;
                    }

                    final Caret caret = highlighter.getHighlightTextPane().getCaret();
                    if (caret == null) {
                        return;
                    }

                    // The edits are grouped between startCompound and endCompound, and endCompound
                    // runs in a finally block.
                    highlighter.getHighlightTextPane().startCompound();
                    try {
                        if (s.content instanceof Element) {
                            final Element element = (Element) s.content;
                            // For an element suggestion both tag names are replaced. Walking
                            // backwards edits the later close tag first, so the open tag's offsets
                            // are still valid. In "</ab>" at offset 10, the replaced range starts
                            // at 12 and has length 5 - 3 = 2, the name "ab".
                            for (int i = element.list.size() - 1; i >= 0; i--) {
                                final Content next = element.list.get(i);
                                if (next instanceof Boundary) {
                                    final Boundary boundary = (Boundary) next;
                                    if (boundary.open) {
                                        highlight.replace(element.start + 1, element.nameEnd - element.start - 1,
                                                s.text, highlight.getStyle(s.style));
                                    } else if (boundary.close) {
                                        highlight.replace(boundary.start + 2, boundary.end - boundary.start - 3,
                                                s.text, highlight.getStyle(s.style));
                                    }
                                }
                            }
                        } else {
                            highlight.replace(s.start, s.end - s.start, s.text, highlight.getStyle(s.style));
                            // If the caret sits right after the inserted text, this puts it s.move
                            // characters into it. "<!--  -->" with move 5 lands between the two
                            // spaces.
                            caret.setDot(caret.getDot() + s.move -s.text.length());
                        }
                        highlighter.waitForClean();
                    } finally {
                        highlighter.getHighlightTextPane().endCompound();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        // FIRST STRING ENTRY IS KEPT AS HELP TEXT, STRINGS ARE REMOVED FROM THE SUGGESTIONS
        String help = null;

        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (next instanceof String) {
                if (help == null) {
                    help = (String) next;
                }
                it.remove();
            }
        }

        if (!list.isEmpty()) {
            new Popup(editor, p.x, p.y,
                    (Suggestion[]) list.toArray(new Suggestion[list.size()]),
                    action, help);
        }
    }

    /**
     * Runs later on the event thread, and only if this structure is still current and the
     * highlight document is clean.
     */
    void select(final int start, final int end) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (highlighter.structure != Structure.this) {
                    return;
                }
                if (!highlight.isClean()) {
                    return;
                }
                highlighter.getHighlightTextPane().select(start, end);
            }
        });
    }

    /**
     * Decodes the predefined, numeric and, with a DTD, DTD-defined entities in a string. Unknown
     * entities are left as written, e.g. "&lt;b" becomes "<b" and "&x;" stays "&x;" without a DTD.
     */
    String convertEntities(final String in) {
        final StringBuilder builder = new StringBuilder(in);
        for (int p = 0;;) {

            p = builder.indexOf("&", p);
            if (p < 0) {
                break;
            }
            int e = builder.indexOf(";", p + 1);
            if (e < 0) {
                break;
            }

            // When other '&'s come before the ';', the scan restarts from the last of them. In "a
            // & b &lt;" it picks "&lt;".
            int p2 = builder.lastIndexOf("&", e);
            if (p2 > p && p2 < e) {
                p = p2;
            }

            String entity = builder.substring(p, e + 1);
            String value = entity;

            if (value.startsWith("&#")
                    && value.endsWith(";")) {
                value = Entity.convertNumeric(value);
            } else if (value.equals("&amp;")) {
                value = "&";
            } else if (value.equals("&gt;")) {
                value = ">";
            } else if (value.equals("&lt;")) {
                value = "<";
            } else if (value.equals("&quot;")) {
                value = "\"";
            } else if (value.equals("&apos;")) {
                value = "'";
            } else if (dtd != null) {
                // A DTD value is passed through convertNumeric; a null result keeps the entity
                // text.
                value = Entity.convertNumeric(dtd.getEntityValue(entity));
                if (value == null) {
                    value = entity;
                }
            }

            // The identity check skips the replace when no conversion took place.
            if (value != entity) {
                builder.replace(p, e + 1, value);
            }
            // The scan moves past the replacement, so the result is not decoded again; "&amp;lt;"
            // becomes "&lt;", not "<".
            p += value.length();
        }

        return builder.toString();
    }

}
