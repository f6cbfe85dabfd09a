package be.belvino.parser;

/**
 * A Token is used to tag input. The type defines the type of token we are
 * dealing with. In the case of a literal the value contains the sequence of
 * character that belongs to this Token.
 */
final class Token {

    static final int TYPE_NUMBER = 1;
    static final int TYPE_STRING = 2;
    static final int TYPE_BRACKET = 3;
    static final int TYPE_OPERATOR = 4;
    static final int TYPE_IDENTIFIER = 5;
    static final int TYPE_XPATH = 6;
    static final Token NOT = new Token(Token.TYPE_OPERATOR, "!");
    static final Token AND = new Token(Token.TYPE_OPERATOR, "&&");
    static final Token OR = new Token(Token.TYPE_OPERATOR, "||");
    static final Token EQ = new Token(Token.TYPE_OPERATOR, "==");
    static final Token NE = new Token(Token.TYPE_OPERATOR, "!=");
    static final Token GT = new Token(Token.TYPE_OPERATOR, ">");
    static final Token GE = new Token(Token.TYPE_OPERATOR, ">=");
    static final Token LT = new Token(Token.TYPE_OPERATOR, "<");
    static final Token LE = new Token(Token.TYPE_OPERATOR, "<=");
    static final Token OPEN = new Token(Token.TYPE_OPERATOR, "(");
    static final Token CLOSE = new Token(Token.TYPE_OPERATOR, ")");
    static final Token PLUS = new Token(Token.TYPE_OPERATOR, "+");
    static final Token MINUS = new Token(Token.TYPE_OPERATOR, "-");
    static final Token MUL = new Token(Token.TYPE_OPERATOR, "*");
    static final Token DIV = new Token(Token.TYPE_OPERATOR, "/");
    static final Token REM = new Token(Token.TYPE_OPERATOR, "%");
    static final Token LIKE = new Token(Token.TYPE_OPERATOR, "like");
    static final Token COMMA = new Token(Token.TYPE_OPERATOR, ",");
    static final Token CONCAT = new Token(Token.TYPE_OPERATOR, "|");
    static final Token N_0 = new Token(Token.TYPE_NUMBER, "0");
    static final Token N_1 = new Token(Token.TYPE_NUMBER, "1");
    static final Token N_2 = new Token(Token.TYPE_NUMBER, "2");
    static final Token N_3 = new Token(Token.TYPE_NUMBER, "3");
    static final Token N_4 = new Token(Token.TYPE_NUMBER, "4");
    static final Token N_5 = new Token(Token.TYPE_NUMBER, "5");
    static final Token N_6 = new Token(Token.TYPE_NUMBER, "6");
    static final Token N_7 = new Token(Token.TYPE_NUMBER, "7");
    static final Token N_8 = new Token(Token.TYPE_NUMBER, "8");
    static final Token N_9 = new Token(Token.TYPE_NUMBER, "9");
    static final Token NULL = new Token(Token.TYPE_STRING, null);
    static final Token EMPTY = new Token(Token.TYPE_STRING, "");

    /**
     * Type of Token.
     */
    final int type;

    /**
     * Value of Token. Depending on the type, the value can be the exact
     * representation as found on the input String. In the case of TYPE_STRING
     * for example the lexical representation is enclosed by "' while the value
     * is just the inner value.
     */
    final String value;

    Token(int p_type, String p_value) {
        this.type = p_type;
        this.value = p_value;
    }

    public String toString() {
        return "Token " + this.type + ":" + this.value;
    }

    public int hashCode() {
        return (this.type << 16) ^ (this.value == null ? -1 : this.value.hashCode());
    }

    public boolean equals(Object p_object) {

        if (this == p_object) {
            return true;
        }
        if (!(p_object instanceof Token)) {
            return false;
        }

        Token v_object = (Token) p_object;
        return this.type == v_object.type && Token.equals(this.value, v_object.value);
    }

    static boolean equals(String p_a, String p_b) {
        if (p_a == p_b) {
            return true;
        } else if (p_a != null && p_b != null) {
            return p_a.equals(p_b);
        } else {
            return false;
        }
    }
}
