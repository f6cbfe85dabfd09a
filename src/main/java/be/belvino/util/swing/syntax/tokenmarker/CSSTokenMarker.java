/*
 * Splits one line of CSS text into highlight tokens and returns a status byte of bit flags that
 * the next line starts from. The flags record whether the text is inside a comment, an @media
 * header or block, a selector, or a declaration block and its value. markTokensImpl reads the line
 * one character at a time through an Offsetter, which holds the read cursor and the start of the
 * text not yet emitted, and passes each finished token to the marker's addToken. A static keyword
 * table gives HTML tag names, property names and at-rules their own token ids, and getDefaultStyle
 * supplies the style for each id.
 */
package be.belvino.util.swing.syntax.tokenmarker;

import be.belvino.util.swing.syntax.SyntaxStyle;

import java.awt.Color;

import javax.swing.text.Segment;

public class CSSTokenMarker extends TokenMarker {

    private final static byte STATUS_MEDIA = 1;
    private final static byte STATUS_PREMEDIA = 2;
    private final static byte STATUS_SELECTOR = 4;
    /**
     * Set only while a selector is between '[' and ']'.
     */
    private final static byte STATUS_SELECTORB = 8;
    private final static byte STATUS_RULESET = 16;
    private final static byte STATUS_RULEVALUE = 32;
    private final static byte STATUS_COMMENT = 64;

    @Override
    public SyntaxStyle[] getDefaultStyle() {
        // The slots overwritten here use the same indexes as the token ids that markTokensImpl
        // emits, for example 9 for operator characters and 10 for a '}' that closes nothing.
        SyntaxStyle[] s = super.getDefaultStyle();

        s[1] = new SyntaxStyle(new Color(0, 191, 0), true, false);  //comments
        s[2] = new SyntaxStyle(new Color(0, 160, 160), false, true);
        s[3] = new SyntaxStyle(new Color(0, 0, 191), false, false);  //identifiers
        s[4] = new SyntaxStyle(new Color(0, 0, 255), false, false);  //rule values
        s[5] = new SyntaxStyle(new Color(95, 61, 127), false, true); //at-rule arguments
        s[6] = new SyntaxStyle(new Color(0, 160, 160), false, true); //HTML tags
        s[7] = new SyntaxStyle(new Color(160, 127, 0), false, true); //property names
        s[8] = new SyntaxStyle(new Color(160, 127, 160), false, true); //at-rules
        s[9] = new SyntaxStyle(new Color(0, 0, 0), false, true); //operators
        s[10] = new SyntaxStyle(new Color(255, 0, 0), false, true); //unmatched closing braces
        return s;
    }

    @Override
    public byte markTokensImpl(byte status, Segment segment, int lineIndex) {
        // A new Offsetter is made for every line, so the keyword memory starts empty on each line
        // and only the status bits survive from the previous line.
        Offsetter offsetter = new Offsetter(segment, status);

        // token type of the text collected so far
        byte id = (offsetter.status & STATUS_COMMENT) != 0 ? (byte) 1 : (byte) 0;
        // Each pass reads one character, but findKeyword can move the cursor past a whole word, so
        // the next pass starts after that word.
        while (offsetter.hasMoreChar()) {
            char ch = offsetter.nextChar();
            if ((offsetter.status & STATUS_COMMENT) != 0) {
                if (ch == '*' && offsetter.peekNextChar() == '/') {
                    offsetter.nextChar();
                    // The token runs from the start of the pending text through the '/', so a
                    // comment that began on an earlier line is coloured from the start of this
                    // line.
                    offsetter.addTokenAfter(id);
                    offsetter.status &= ~STATUS_COMMENT;
                    id = 0;
                }
                continue;
            } else if (ch == '/' && offsetter.peekNextChar() == '*') {
                // Pending text before the '/' is emitted with its current id first, so the comment
                // token starts exactly at the '/'.
                offsetter.addTokenBefore(id);
                offsetter.status |= STATUS_COMMENT;
                id = 1;
                offsetter.nextChar();
                continue;
            }
            //pre-media 
            if ((offsetter.status & STATUS_PREMEDIA) != 0) {
                switch (ch) {
                    case '{':
                        offsetter.addTokenBefore(id);
                        offsetter.addTokenAfter((byte) 9);
                        id = 0;
                        offsetter.status &= ~STATUS_PREMEDIA;
                        offsetter.status |= STATUS_MEDIA;
                        break;
                    default:
                        // The id alternates between 0 and 5: the first identifier character emits
                        // the plain text before it and starts an id-5 run, and the first character
                        // that is not an identifier character ends the run and stays in the plain
                        // text.
                        switch (id) {
                            case 0:
                                if (isIdentifierCharacter(ch)) {
                                    offsetter.addTokenBefore(id);
                                    id = 5;
                                }
                                break;
                            case 5:
                                if (isIdentifierCharacter(ch)) {
                                    break;
                                }
                                offsetter.addTokenBefore(id);
                                id = 0;
                        }
                        break;
                }
                continue;
            }
            //Selector
            if ((offsetter.status & STATUS_SELECTOR) != 0) {
                // Only the word most recently matched by findKeyword is checked, and only if it
                // was found on this line; a tag name leaves this false, so normal selector
                // handling runs.
                if (offsetter.lastKeywordStartsWith('@')) {
                    
                    // The arguments of @page end at its '{', which goes straight into a
                    // declaration block without passing through the media state.
                    if (offsetter.lastKeywordWas("@page")) {
                        switch (ch) {
                            case '{':
                                offsetter.addTokenBefore(id);
                                offsetter.addTokenAfter((byte) 9);
                                id = 0;
                                offsetter.status &= ~STATUS_SELECTOR;
                                offsetter.status |= STATUS_RULESET;
                                break;
                            default:
                                switch (id) {
                                    case 0:
                                        if (isIdentifierCharacter(ch)) {
                                            offsetter.addTokenBefore(id);
                                            id = 5;
                                        }
                                        break;
                                    case 5:
                                        if (isIdentifierCharacter(ch)) {
                                            break;
                                        }
                                        offsetter.addTokenBefore(id);
                                        id = 0;
                                }
                                break;
                        }
                        continue;
                    } 
                    
                                
                    // For other at-rules, such as "@import x;", the arguments end at ';', which
                    // clears only the selector bit, so the status falls back to the media block if
                    // one is open, or to the top level.
                    switch (ch) {
                        case ';':
                            offsetter.addTokenBefore(id);
                            offsetter.addTokenAfter((byte) 9);
                            id = 0;
                            offsetter.status &= ~STATUS_SELECTOR;
                            break;
                        default:
                            switch (id) {
                                case 0:
                                    if (isIdentifierCharacter(ch)) {
                                        offsetter.addTokenBefore(id);
                                        id = 5;
                                    }
                                    break;
                                case 5:
                                    if (isIdentifierCharacter(ch)) {
                                        break;
                                    }
                                    offsetter.addTokenBefore(id);
                                    id = 0;
                            }
                            break;
                    }
                    continue;
                }

                // Each of these characters becomes its own one-character id-9 token, and any
                // identifier run that is open is emitted first.
                switch (ch) {//OPERATORS
                    case '.':
                    case '=':
                    case '~':
                    case '+':
                    case ':':
                    case ',':
                    case '>':
                    case '"':
                    case '|':
                    case '[':
                    case ']':
                    case '#':
                        offsetter.addTokenBefore(id);
                        offsetter.addTokenAfter((byte) 9);
                        id = 0;
                        break;
                    case '{':
                        offsetter.addTokenBefore(id);
                        offsetter.addTokenAfter((byte) 9);
                        id = 0;
                        // The two bits are distinct, so 4 + 8 = 12 clears both, and a '{' always
                        // leaves bracket mode even if ']' is missing.
                        offsetter.status &= ~(STATUS_SELECTOR + STATUS_SELECTORB);
                        offsetter.status |= STATUS_RULESET;
                        break;
                    default:
                        switch (id) {
                            case 0:
                                if (isIdentifierCharacter(ch)) {
                                    // While inside brackets the || stops before findKeyword, so in
                                    // "[title]" the word becomes an id-3 identifier instead of an
                                    // HTML tag. Outside brackets, a successful findKeyword has
                                    // already emitted the word and moved past it, so id stays 0.
                                    if ((offsetter.status & STATUS_SELECTORB) != 0 || !offsetter.findKeyword(id)) {
                                        offsetter.addTokenBefore(id);
                                        id = 3;
                                    } else {
                                        id = 0;
                                    }
                                }
                                break;
                            case 3:
                                // The character that ends the identifier is not part of it and
                                // stays in the pending plain text.
                                if (!isIdentifierCharacter(ch)) {
                                    offsetter.addTokenBefore(id);
                                    id = 0;
                                }
                                break;
                        }
                        break;
                }
                // This runs after the operator switch above, so '[' and ']' still get their id-9
                // token before the bracket bit changes.
                switch (ch) {
                    case '[':
                        offsetter.status |= STATUS_SELECTORB;
                        break;
                    case ']':
                        offsetter.status &= ~STATUS_SELECTORB;
                        break;
                }
                continue;
            }

            //Ruleset
            if ((offsetter.status & STATUS_RULESET) != 0) {
                switch (ch) {
                    case '}':
                        offsetter.addTokenBefore(id);
                        offsetter.addTokenAfter((byte) 9);
                        id = 0;
                        // 16 + 32 = 48 clears both bits, while the media bit is left alone so that
                        // an enclosing @media block takes over again.
                        offsetter.status &= ~(STATUS_RULESET
                                + STATUS_RULEVALUE);
                        break;
                    case ';':
                        offsetter.addTokenBefore(id);
                        offsetter.addTokenAfter((byte) 9);
                        id = 0;
                        offsetter.status &= ~STATUS_RULEVALUE;
                        break;
                    case ':':
                        offsetter.addTokenBefore(id);
                        offsetter.addTokenAfter((byte) 9);
                        id = 0;
                        offsetter.status |= STATUS_RULEVALUE;
                        break;
                    default:
                        // Outside a value, only words found in the keyword table are styled; any
                        // other word stays in id-0 plain text.
                        if ((offsetter.status & STATUS_RULEVALUE) == 0) {
                            if (isIdentifierCharacter(ch)
                                    && offsetter.findKeyword(id)) {
                                id = 0;
                            }
                        } else {
                            // In a value, each run of non-whitespace becomes an id-4 token, so
                            // "1px solid red" gives three value tokens. ';' and '}' are handled
                            // above, so they end the run and get their own operator token.
                            switch (id) {
                                case 0:
                                    if (!Character.isWhitespace(ch)) {
                                        offsetter.addTokenBefore(id);
                                        id = 4;
                                    }
                                    break;
                                case 4:
                                    if (Character.isWhitespace(ch)) {
                                        offsetter.addTokenBefore(id);
                                        id = 0;
                                    }
                                    break;
                            }
                        }
                }
                continue;
            }

            //Media
            if ((offsetter.status & STATUS_MEDIA) != 0) {
                switch (ch) {
                    case '{':
                        offsetter.addTokenBefore(id);
                        offsetter.addTokenAfter((byte) 9);
                        id = 0;
                        // The media bit stays set alongside the ruleset bit, so the '}' that ends
                        // the block returns control here.
                        offsetter.status |= STATUS_RULESET;
                        break;
                    case '}':
                        offsetter.addTokenBefore(id);
                        offsetter.addTokenAfter((byte) 9);
                        id = 0;
                        offsetter.status &= ~STATUS_MEDIA;
                        break;
                    default:
                        if (isIdentifierCharacter(ch)) {
                            // A keyword at the start of a word begins a selector. Any other word
                            // becomes an id-3 identifier, and a '{' then opens its declaration
                            // block directly without the selector state.
                            if (id == 0 && offsetter.findKeyword(id)) {
                                offsetter.status |= STATUS_SELECTOR;
                                id = 0;
                            } else if (id == 0) {
                                offsetter.addTokenBefore(id);
                                id = 3;
                            }
                            break;
                        }
                        // The first character that is not an identifier character ends an id-3 run
                        // and begins new plain text.
                        offsetter.addTokenBefore(id);
                        id = 0;
                }
                continue;
            }

            //Else Identifiers
            switch (ch) {
                // At the top level no block is open, so this '}' gets the id-10 style.
                case '}':
                    offsetter.addTokenBefore(id);
                    offsetter.addTokenAfter((byte) 10);
                    id = 0;
                    offsetter.status &= ~STATUS_MEDIA;
                    break;
                case '{':
                    offsetter.addTokenBefore(id);
                    offsetter.addTokenAfter((byte) 9);
                    id = 0;
                    offsetter.status |= STATUS_RULESET;
                    break;
                default:
                    if (isIdentifierCharacter(ch)) {
                        if (id == 0 && offsetter.findKeyword(id)) {
                            // "@media" moves to the media header. Every other keyword, including
                            // tags, property names and the other at-rules, starts a selector,
                            // where the at-rule branch then handles @import, @charset and @page.
                            if (offsetter.lastKeywordWas("@media")) {
                                offsetter.status |= STATUS_PREMEDIA;
                            } else {
                                offsetter.status |= STATUS_SELECTOR;
                            }
                            id = 0;
                        } else if (id == 0) {
                            offsetter.addTokenBefore(id);
                            id = 3;
                        }
                        break;
                    }
                    offsetter.addTokenBefore(id);
                    id = 0;
            }
        }

        // Whatever is still pending is emitted with the current id, so an open comment is coloured
        // to the end of the line, and the returned status keeps the comment bit for the next line.
        offsetter.addTokenAfter(id);
        return offsetter.status;
    }

    /*
     * Characters that may appear in tag names, property names and at-rules.
     */
    private static boolean isIdentifierCharacter(char c) {
        // '@' counts as an identifier character, so a scan starting at '@' takes in the whole
        // at-rule name, and '-' lets hyphenated property names be read as one word.
        return (c == '-'
                || c == '_'
                || c == '@'
                || Character.isLetterOrDigit(c));
    }

    /**
     * Emitted tokens always run from lastOffset to either current or next, and lastOffset then
     * moves to that end, so consecutive tokens cover the line with no gaps or overlaps.
     */
    private class Offsetter {
        /**
         * Current segment being returned by SyntaxMarker.
         */
        final Segment line;

        /**
         * Characters of the current line.
         */
        final char[] array;
        /**
         * Index just past the last character of the current line.
         */
        final int length;

        /**
         * Start of the characters not yet added as a token.
         */
        int lastOffset;

        /**
         * Index of the character last returned by <code>nextChar</code>.
         */
        int current;

        /**
         * Index of the character that'll be returned in
         * <code>nextChar</code>.
         */
        int next;

        /**
         * Keyword memory.
         */
        int kwStart, kwEnd;

        /**
         * Status bits, carried from line to line.
         */
        byte status;

        Offsetter(Segment line, byte status) {
            this.line = line;
            // current starts one position before the first character, and next starts at the first
            // character, so the first nextChar call returns array[line.offset].
            this.current = (next = line.offset) - 1;
            this.length = line.count + line.offset;
            this.lastOffset = line.offset;
            this.array = line.array;

            this.status = status;
        }

        boolean hasMoreChar() {
            return (next < length);
        }

        char nextChar() {
            return array[current = next++];
        }

        char peekNextChar() {
            // Returns 0 at the end of the line, so a '/' or '*' that is the last character never
            // pairs with a character on the next line.
            return hasMoreChar() ? array[next] : 0;
        }

        /**
         * Scans the run of identifier characters that starts at the character just read and looks
         * it up as one word. On a match it emits any pending text, then the keyword token, and
         * moves the cursor past the word. For the line "h1 {": 'h' is at 0, the scan stops at 2,
         * and "h1" gives id 6, so one token of length 2 is emitted and lastOffset becomes 2.
         */
        boolean findKeyword(byte id) {
            // Search for a single word String
            int index = current;
            while (index < length) {
                if (isIdentifierCharacter(array[index])) {
                    ++index;
                } else {
                    break;
                }
            }
            // Every caller checks that the current character is an identifier character first, so
            // the run has at least one character.
            if (index > current) {
                byte newId = keywords.lookup(line, current, index - current);
                if (newId != 0) {
                    kwStart = current;
                    kwEnd = index;
                    // Pending text is emitted with the caller's id only when there is some, so no
                    // empty token is added when the keyword starts right after the last token.
                    if (current > lastOffset) {
                        addTokenBefore(id);
                    }
                    id = newId;
                    // current is set to the word's last character and next to the character after
                    // it, so addTokenAfter ends the token right after the word. Assigning the
                    // parameter id changes no caller variable, so each caller resets its own id
                    // afterwards.
                    next = current = index - 1;
                    ++next;
                    addTokenAfter(id);
                    return true;
                }
            }
            return false;
        }

        boolean lastKeywordStartsWith(char ch) {
            // kwStart and kwEnd both start at 0, so this returns false until findKeyword has
            // matched a word on this line.
            if (kwEnd <= kwStart) {
                return false;
            }
            return array[kwStart] == ch;
        }

        boolean lastKeywordWas(String keyword) {
            if (kwEnd <= kwStart) {
                return false;
            }
            // Compares the length first and then each character exactly, so case matters even if
            // the keyword table matches words without regard to case.
            if (keyword.length() != kwEnd - kwStart) {
                return false;
            }
            for (int i = kwStart; i < kwEnd; ++i) {
                if (array[i] != keyword.charAt(i - kwStart)) {
                    return false;
                }
            }
            return true;
        }

        void addTokenBefore(byte id) {
            // Emits the pending text up to, but not including, the character just read, and leaves
            // that character to start the next token.
            addToken(current - lastOffset, id);
            lastOffset = current;
        }

        void addTokenAfter(byte id) {
            // Emits the pending text including the character just read, so the next token starts
            // after it.
            addToken(next - lastOffset, id);
            lastOffset = next;
        }
    }

    /**
     * Maps each word to a token id: 6 for HTML tags, 7 for property names and 8 for at-rules.
     */
    private static final KeywordMap keywords;

    static {
        keywords = new KeywordMap(false);
        //HTML tags
        keywords.add("a", (byte) 6);
        keywords.add("abbr", (byte) 6);
        keywords.add("acronym", (byte) 6);
        keywords.add("address", (byte) 6);
        keywords.add("applet", (byte) 6);
        keywords.add("area", (byte) 6);
        keywords.add("b", (byte) 6);
        keywords.add("base", (byte) 6);
        keywords.add("basefont", (byte) 6);
        keywords.add("bdo", (byte) 6);
        keywords.add("big", (byte) 6);
        keywords.add("blockquote", (byte) 6);
        keywords.add("body", (byte) 6);
        keywords.add("br", (byte) 6);
        keywords.add("button", (byte) 6);
        keywords.add("caption", (byte) 6);
        keywords.add("center", (byte) 6);
        keywords.add("cite", (byte) 6);
        keywords.add("code", (byte) 6);
        keywords.add("col", (byte) 6);
        keywords.add("colgroup", (byte) 6);
        keywords.add("dd", (byte) 6);
        keywords.add("del", (byte) 6);
        keywords.add("dfn", (byte) 6);
        keywords.add("dir", (byte) 6);
        keywords.add("div", (byte) 6);
        keywords.add("dl", (byte) 6);
        keywords.add("dt", (byte) 6);
        keywords.add("em", (byte) 6);
        keywords.add("fieldset", (byte) 6);
        keywords.add("font", (byte) 6);
        keywords.add("form", (byte) 6);
        keywords.add("frame", (byte) 6);
        keywords.add("frameset", (byte) 6);
        keywords.add("h1", (byte) 6);
        keywords.add("h2", (byte) 6);
        keywords.add("h3", (byte) 6);
        keywords.add("h4", (byte) 6);
        keywords.add("h5", (byte) 6);
        keywords.add("h6", (byte) 6);
        keywords.add("head", (byte) 6);
        keywords.add("hr", (byte) 6);
        keywords.add("html", (byte) 6);
        keywords.add("i", (byte) 6);
        keywords.add("iframe", (byte) 6);
        keywords.add("img", (byte) 6);
        keywords.add("input", (byte) 6);
        keywords.add("ins", (byte) 6);
        keywords.add("isindex", (byte) 6);
        keywords.add("kbd", (byte) 6);
        keywords.add("label", (byte) 6);
        keywords.add("legend", (byte) 6);
        keywords.add("li", (byte) 6);
        keywords.add("link", (byte) 6);
        keywords.add("map", (byte) 6);
        keywords.add("menu", (byte) 6);
        keywords.add("meta", (byte) 6);
        keywords.add("noframes", (byte) 6);
        keywords.add("noscript", (byte) 6);
        keywords.add("object", (byte) 6);
        keywords.add("ol", (byte) 6);
        keywords.add("optgroup", (byte) 6);
        keywords.add("option", (byte) 6);
        keywords.add("p", (byte) 6);
        keywords.add("param", (byte) 6);
        keywords.add("pre", (byte) 6);
        keywords.add("q", (byte) 6);
        keywords.add("s", (byte) 6);
        keywords.add("samp", (byte) 6);
        keywords.add("script", (byte) 6);
        keywords.add("select", (byte) 6);
        keywords.add("small", (byte) 6);
        keywords.add("span", (byte) 6);
        keywords.add("strike", (byte) 6);
        keywords.add("strong", (byte) 6);
        keywords.add("style", (byte) 6);
        keywords.add("sub", (byte) 6);
        keywords.add("sup", (byte) 6);
        keywords.add("table", (byte) 6);
        keywords.add("tbody", (byte) 6);
        keywords.add("td", (byte) 6);
        keywords.add("textarea", (byte) 6);
        keywords.add("tfoot", (byte) 6);
        keywords.add("th", (byte) 6);
        keywords.add("thead", (byte) 6);
        keywords.add("title", (byte) 6);
        keywords.add("tr", (byte) 6);
        keywords.add("tt", (byte) 6);
        keywords.add("u", (byte) 6);
        keywords.add("ul", (byte) 6);
        keywords.add("var", (byte) 6);

        //Property names
        keywords.add("azimuth", (byte) 7);
        // findKeyword looks up the whole hyphenated run, so "background-color" matches its own
        // entry and not the shorter "background".
        keywords.add("background-attachment", (byte) 7);
        keywords.add("background-color", (byte) 7);
        keywords.add("background-image", (byte) 7);
        keywords.add("background-position", (byte) 7);
        keywords.add("background-repeat", (byte) 7);
        keywords.add("background", (byte) 7);
        keywords.add("border-collapse", (byte) 7);
        keywords.add("border-color", (byte) 7);
        keywords.add("border-spacing", (byte) 7);
        keywords.add("border-style", (byte) 7);
        keywords.add("border-top", (byte) 7);
        keywords.add("border-right", (byte) 7);
        keywords.add("border-bottom", (byte) 7);
        keywords.add("border-left", (byte) 7);
        keywords.add("border-top-color", (byte) 7);
        keywords.add("border-right-color", (byte) 7);
        keywords.add("border-bottom-color", (byte) 7);
        keywords.add("border-left-color", (byte) 7);
        keywords.add("border-top-style", (byte) 7);
        keywords.add("border-right-style", (byte) 7);
        keywords.add("border-bottom-style", (byte) 7);
        keywords.add("border-left-style", (byte) 7);
        keywords.add("border-top-width", (byte) 7);
        keywords.add("border-right-width", (byte) 7);
        keywords.add("border-bottom-width", (byte) 7);
        keywords.add("border-left-width", (byte) 7);
        keywords.add("border-width", (byte) 7);
        keywords.add("border", (byte) 7);
        keywords.add("bottom", (byte) 7);
        keywords.add("caption-side", (byte) 7);
        keywords.add("clear", (byte) 7);
        keywords.add("clip", (byte) 7);
        keywords.add("color", (byte) 7);
        keywords.add("content", (byte) 7);
        keywords.add("counter-increment", (byte) 7);
        keywords.add("counter-reset", (byte) 7);
        keywords.add("cue-after", (byte) 7);
        keywords.add("cue-before", (byte) 7);
        keywords.add("cue", (byte) 7);
        keywords.add("cursor", (byte) 7);
        keywords.add("direction", (byte) 7);
        keywords.add("display", (byte) 7);
        keywords.add("elevation", (byte) 7);
        keywords.add("empty-cells", (byte) 7);
        keywords.add("float", (byte) 7);
        keywords.add("font-family", (byte) 7);
        keywords.add("font-size", (byte) 7);
        keywords.add("font-style", (byte) 7);
        keywords.add("font-variant", (byte) 7);
        keywords.add("font-weight", (byte) 7);
        keywords.add("font", (byte) 7);
        keywords.add("height", (byte) 7);
        keywords.add("left", (byte) 7);
        keywords.add("letter-spacing", (byte) 7);
        keywords.add("line-height", (byte) 7);
        keywords.add("list-style-image", (byte) 7);
        keywords.add("list-style-position", (byte) 7);
        keywords.add("list-style-type", (byte) 7);
        keywords.add("list-style", (byte) 7);
        keywords.add("margin-right", (byte) 7);
        keywords.add("margin-left", (byte) 7);
        keywords.add("margin-top", (byte) 7);
        keywords.add("margin-bottom", (byte) 7);
        keywords.add("margin", (byte) 7);
        keywords.add("max-height", (byte) 7);
        keywords.add("max-width", (byte) 7);
        keywords.add("min-height", (byte) 7);
        keywords.add("min-width", (byte) 7);
        keywords.add("orphans", (byte) 7);
        keywords.add("outline-color", (byte) 7);
        keywords.add("outline-style", (byte) 7);
        keywords.add("outline-width", (byte) 7);
        keywords.add("outline", (byte) 7);
        keywords.add("overflow", (byte) 7);
        keywords.add("padding-top", (byte) 7);
        keywords.add("padding-right", (byte) 7);
        keywords.add("padding-bottom", (byte) 7);
        keywords.add("padding-left", (byte) 7);
        keywords.add("padding", (byte) 7);
        keywords.add("page-break-after", (byte) 7);
        keywords.add("page-break-before", (byte) 7);
        keywords.add("page-break-inside", (byte) 7);
        keywords.add("pause-after", (byte) 7);
        keywords.add("pause-before", (byte) 7);
        keywords.add("pause", (byte) 7);
        keywords.add("pitch-range", (byte) 7);
        keywords.add("pitch", (byte) 7);
        keywords.add("play-during", (byte) 7);
        keywords.add("position", (byte) 7);
        keywords.add("quotes", (byte) 7);
        keywords.add("richness", (byte) 7);
        keywords.add("right", (byte) 7);
        keywords.add("speak-header", (byte) 7);
        keywords.add("speak-numeral", (byte) 7);
        keywords.add("speak-punctuation", (byte) 7);
        keywords.add("speak", (byte) 7);
        keywords.add("speech-rate", (byte) 7);
        keywords.add("stress", (byte) 7);
        keywords.add("table-layout", (byte) 7);
        keywords.add("text-align", (byte) 7);
        keywords.add("text-decoration", (byte) 7);
        keywords.add("text-indent", (byte) 7);
        keywords.add("text-transform", (byte) 7);
        keywords.add("top", (byte) 7);
        keywords.add("unicode-bidi", (byte) 7);
        keywords.add("vertical-align", (byte) 7);
        keywords.add("visibility", (byte) 7);
        keywords.add("voice-family", (byte) 7);
        keywords.add("volume", (byte) 7);
        keywords.add("white-space", (byte) 7);
        keywords.add("widows", (byte) 7);
        keywords.add("width", (byte) 7);
        keywords.add("word-spacing", (byte) 7);
        keywords.add("z-index", (byte) 7);

        // These entries include the '@' because the findKeyword scan keeps it as part of the word.
        keywords.add("@charset", (byte) 8);
        keywords.add("@import", (byte) 8);
        keywords.add("@media", (byte) 8);
        keywords.add("@page", (byte) 8);
    }
}
