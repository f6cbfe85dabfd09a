/*
 * Splits an expression string into Tokens, one per call to next, which returns null at end of
 * input. The input is copied to a char array, and a single position index moves through it. get
 * reads the char at that position without advancing, folding any whitespace to a space and
 * returning 0 past the end. next skips spaces, picks a token kind from the first char, and hands
 * literals to nextNumber, nextIdentifier, nextString, nextBracket or nextXPath, each of which
 * advances position past what it reads. Operator and keyword tokens are the shared constants from
 * Token, so callers can compare them with ==.
 */
package be.belvino.parser;

import java.text.ParseException;

/**
 * Generates tokens.
 */
final class Tokenizer {

    private final char[] chars;
    /**
     * Index of the next unread char; next and its helpers only move it forward, though setPosition
     * can set it anywhere.
     */
    private int position;

    Tokenizer(String p_string) {
        this.chars = p_string.toCharArray();
    }

    int getPosition() {
        return this.position;
    }

    void setPosition(int p_position) {
        this.position = p_position;
    }

    /**
     * Letters A to Z, a to z and $ can start an identifier; these are the same chars that next
     * routes to nextIdentifier.
     */
    private boolean isIdentifierStart(char p_char) {
        if (p_char < 'A') {
            return p_char == '$';
        }
        if (p_char <= 'Z') {
            return true;
        }
        if (p_char < 'a') {
            return false;
        }
        if (p_char <= 'z') {
            return true;
        }
        return false;
    }

    /**
     * After the first char, digits, dots and underscores are also allowed, so "Math.max" and
     * "row_2" each form one identifier.
     */
    private boolean isIdentifierNext(char p_char) {
        if (this.isIdentifierStart(p_char)) {
            return true;
        }
        if (p_char == '.') {
            return true;
        }
        if (p_char < '0') {
            return false;
        }
        if (p_char <= '9') {
            return true;
        }
        if (p_char == '_') {
            return true;
        }
        return false;
    }

    /**
     * Peeks without advancing. Returning 0 past the end lets every loop treat 0 as end of input,
     * and folding whitespace lets callers test for a single space char.
     */
    private char get() {
        if (this.position >= this.chars.length) {
            return 0;
        }
        char v_char = this.chars[this.position];
        if (Character.isWhitespace(v_char)) {
            return ' ';
        } else {
            return v_char;
        }
    }

    /**
     * Reads the next token.
     */
    Token next() throws ParseException {

        while (this.get() == ' ') {
            this.position++;
        }

        char v_char = this.get();

        switch (v_char) {

            // End of input; Parser reads null as no more tokens.
            case 0:
                return null;

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return this.nextNumber();

            case '$':
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
            case 'g':
            case 'h':
            case 'i':
            case 'j':
            case 'k':
            case 'l':
            case 'm':
            case 'n':
            case 'o':
            case 'p':
            case 'q':
            case 'r':
            case 's':
            case 't':
            case 'u':
            case 'v':
            case 'w':
            case 'x':
            case 'y':
            case 'z':
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case 'G':
            case 'H':
            case 'I':
            case 'J':
            case 'K':
            case 'L':
            case 'M':
            case 'N':
            case 'O':
            case 'P':
            case 'Q':
            case 'R':
            case 'S':
            case 'T':
            case 'U':
            case 'V':
            case 'W':
            case 'X':
            case 'Y':
            case 'Z':
                return this.nextIdentifier();

            case '-':
                this.position += 1;
                return Token.MINUS;

            case '+':
                this.position += 1;
                return Token.PLUS;

            case '*':
                this.position += 1;
                return Token.MUL;

            case '/':
                this.position += 1;
                return Token.DIV;

            case '%':
                this.position += 1;
                return Token.REM;

            // A single = is accepted as well as ==, and both give EQ.
            case '=':
                this.position += 1;
                if (this.get() == '=') {
                    this.position += 1;
                }
                return Token.EQ;

            case '!':
                this.position += 1;
                if (this.get() == '=') {
                    this.position += 1;
                    return Token.NE;
                }
                return Token.NOT;

            case '>':
                this.position += 1;
                if (this.get() == '=') {
                    this.position += 1;
                    return Token.GE;
                } else {
                    return Token.GT;
                }

            case '<':
                this.position += 1;
                switch (this.get()) {
                    case '=':
                        this.position += 1;
                        return Token.LE;

                    // <> is another spelling of NE.
                    case '>':
                        this.position += 1;
                        return Token.NE;

                    default:
                        return Token.LT;
                }

            case '(':
                this.position += 1;
                return Token.OPEN;

            case ')':
                this.position += 1;
                return Token.CLOSE;

            // A single & is accepted as well as &&, and both give AND.
            case '&':
                this.position += 1;
                if (this.get() == '&') {
                    this.position += 1;
                }
                return Token.AND;

            // | alone is concatenation, while || is or.
            case '|':
                this.position += 1;
                if (this.get() == '|') {
                    this.position += 1;
                    return Token.OR;
                }
                return Token.CONCAT;

            case ',':
                this.position += 1;
                return Token.COMMA;

            case '"':
            case '\'':
                return this.nextString();

            // A bracket must open with [:, otherwise the input is rejected.
            case '[':
                this.position += 1;
                if (this.get() != ':') {
                    throw new ParseException("Illegal character after [ " + (int) this.get() + " : " + this.get(), this.position);
                }
                return this.nextBracket();

            case '{':
                this.position += 1;
                return this.nextXPath();

            default:
                throw new ParseException("Illegal character " + (int) v_char + " : " + v_char, this.position);
        }
    }

    private Token nextBracket() throws ParseException {

        // Position sits on the :, so pre-incrementing steps past it and subtracting 2 points back
        // at the [. For "[:x]" start is 0 and the token text is the whole "[:x]".
        int v_start = ++this.position - 2;
        int v_brackets = 0;

        while (true) {
            char v_char = this.get();

            switch (v_char) {

                case 0:
                    throw new ParseException("unterminated bracket", v_start);

                case ']':
                    this.position += 1;

                    // Inner [ and ] pairs are counted, so in "[:a[b]]" the first ] closes the
                    // inner pair and only the second ends the token.
                    if (v_brackets-- == 0) {
                        return new Token(Token.TYPE_BRACKET, new String(this.chars, v_start, this.position - v_start));
                    }
                    break;

                case '[':
                    this.position += 1;
                    v_brackets++;
                    break;

                default:
                    this.position += 1;
            }
        }
    }

    private Token nextIdentifier() {

        // The first char was already checked by next, so it is taken without testing.
        int v_start = this.position++;

        while (this.isIdentifierNext(this.get())) {
            this.position += 1;
        }

        String v_string = new String(this.chars, v_start, this.position - v_start);

        if (v_string.length() == 0) {
            return Token.EMPTY;
        } else if (v_string.equalsIgnoreCase("NOT")) {
            return Token.NOT;
        } else if (v_string.equalsIgnoreCase("AND")) {
            return Token.AND;
        } else if (v_string.equalsIgnoreCase("OR")) {
            return Token.OR;
        } else if (v_string.equalsIgnoreCase("LIKE")) {
            return Token.LIKE;
        } else if (v_string.equalsIgnoreCase("CONCAT")) {
            return Token.CONCAT;
        } else if (v_string.equalsIgnoreCase("null")) {
            return Token.NULL;
        } else {
            return new Token(Token.TYPE_IDENTIFIER, v_string);
        }
    }

    /**
     * Starts just after the opening {. Nested braces are counted like brackets, and the token
     * keeps only the inner text: "{a{b}c}" gives "a{b}c".
     */
    private Token nextXPath() throws ParseException {

        int v_start = this.position;
        int v_brackets = 0;
        char v_char;

        while (true) {
            v_char = this.get();

            switch (v_char) {

                case 0:
                    throw new ParseException("unterminated bracket", v_start);

                case '{':
                    this.position += 1;
                    v_brackets += 1;
                    break;

                case '}':
                    this.position += 1;
                    if (v_brackets-- == 0) {
                        // position - 1 leaves out the closing }.
                        return new Token(Token.TYPE_XPATH, new String(this.chars, v_start, this.position - 1 - v_start));
                    }
                    break;

                default:
                    this.position += 1;
            }
        }
    }

    /**
     * Reads a string quoted with ' or ", where the quote char doubled stands for one quote; the
     * other quote char needs no escape.
     */
    private Token nextString() throws ParseException {

        char v_quote = this.get();

        // v_start is the opening quote, which the increment steps over.
        int v_start = this.position++;
        StringBuilder v_buffer = new StringBuilder();
        boolean v_quote_seen = false;

        while (true) {
            char v_char = this.get();
            if (v_char == 0) {
                throw new ParseException("Unterminated String", this.position);
            }
            this.position += 1;
            if (v_char == v_quote) {
                // A quote followed by the same quote is a literal quote: both are consumed and the
                // second is appended below, so 'it''s' gives it's.
                if (this.get() != v_quote) {
                    break;
                }
                v_quote_seen = true;
                this.position += 1;
            }
            // Copies the raw char rather than get's folded form, so a tab inside quotes is kept.
            v_buffer.append(this.chars[this.position - 1]);
        }

        if (v_quote_seen) {
            return new Token(Token.TYPE_STRING, v_buffer.toString());
        } else {
            // With no doubled quote the text is cut straight from the input: for 'ab' start is 0,
            // position ends at 4, and the length 4 - 0 - 2 is 2.
            return new Token(Token.TYPE_STRING, new String(this.chars, v_start + 1, this.position - v_start - 2));
        }
    }

    /**
     * Reads digits with at most one dot; there is no sign or exponent, since a leading - is a
     * separate MINUS token.
     */
    private Token nextNumber() throws ParseException {

        int v_start = this.position;
        boolean v_seen = false;

        LOOP:
        while (true) {

            switch (this.get()) {
                case '.':
                    // A second dot, as in 1.2.3, is rejected.
                    if (v_seen) {
                        throw new ParseException("Invalid double", v_start);
                    } else {
                        v_seen = true;
                    }
                    this.position += 1;
                    break;

                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    this.position += 1;
                    break;

                default:
                    break LOOP;
            }
        }

        if (this.position == v_start + 1) {
            switch (this.chars[v_start]) {
                case 0:
                    return Token.N_0;

                case 1:
                    return Token.N_1;

                case 2:
                    return Token.N_2;

                case 3:
                    return Token.N_3;

                case 4:
                    return Token.N_4;

                case 5:
                    return Token.N_5;

                case 6:
                    return Token.N_6;

                case 7:
                    return Token.N_7;

                case 8:
                    return Token.N_8;

                case 9:
                    return Token.N_9;
            }
        }

        return new Token(Token.TYPE_NUMBER, new String(this.chars, v_start, this.position - v_start));
    }
}
