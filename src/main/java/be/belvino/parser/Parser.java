/*
 * Turns an expression string into a tree of Expression nodes by recursive descent and caches each
 * tree by its source text. A private instance wraps a Tokenizer and keeps one token of lookahead
 * in current. Each level reads current, calls consume to advance, and calls the next tighter level
 * for its operands, from parseLogical down through parseCompare, parseExpression and parseTerm to
 * parseFactor. The static parse methods are the only entry points: they check the cache, parse
 * when needed, optionally pass the tree to Compiler.compile, and store it under one lock on
 * EXPRESSIONS.
 */
package be.belvino.parser;

import be.belvino.parser.expression.Add;
import be.belvino.parser.expression.And;
import be.belvino.parser.expression.BooleanValue;
import be.belvino.parser.expression.Concat;
import be.belvino.parser.expression.Divide;
import be.belvino.parser.expression.DoubleValue;
import be.belvino.parser.expression.EqualsTo;
import be.belvino.parser.expression.Function;
import be.belvino.parser.expression.GreaterThan;
import be.belvino.parser.expression.GreaterThanOrEqualsTo;
import be.belvino.parser.expression.Identifier;
import be.belvino.parser.expression.Like;
import be.belvino.parser.expression.LowerThan;
import be.belvino.parser.expression.LowerThanOrEqualsTo;
import be.belvino.parser.expression.Multiply;
import be.belvino.parser.expression.Negative;
import be.belvino.parser.expression.Not;
import be.belvino.parser.expression.NotEqualsTo;
import be.belvino.parser.expression.Or;
import be.belvino.parser.expression.Remainder;
import be.belvino.parser.expression.StringValue;
import be.belvino.parser.expression.Substract;
import be.belvino.parser.expression.XPath;
import be.belvino.util.data.Memory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;

public final class Parser {

    /**
     * Uncompiled trees keyed by exact source text; this map is also the lock for all three static
     * collections.
     */
    private static final Memory<String, Expression> EXPRESSIONS = new Memory<>();
    private static final Memory<String, Expression> COMPILED_EXPRESSIONS = new Memory<>();
    /**
     * The most recently stored trees, newest first, capped at 64 entries.
     */
    private static final LinkedList<Expression> LAST_EXPRESSIONS = new LinkedList<>();
    private final Tokenizer tokenizer;
    /**
     * The token not yet consumed, or null once the input is used up.
     */
    private Token current;

    /**
     * Reads the first token at once so every level can start from current; input that is empty or
     * only whitespace is rejected.
     */
    private Parser(String p_input) throws ParseException {
        this.tokenizer = new Tokenizer(p_input);
        if (this.consume() == null) {
            throw new ParseException("empty", 0);
        }
    }

    private Token consume() throws ParseException {
        return this.current = this.tokenizer.next();
    }

    /**
     * Lowest level: and and or share one precedence and associate left, so "a or b and c" builds
     * And(Or(a, b), c).
     */
    private Expression parseLogical() throws ParseException {
        Expression v_result = this.parseCompare();

        while (true) {
            if (this.current == Token.AND) {
                this.consume();
                v_result = new And(v_result, this.parseCompare());
            } else if (this.current == Token.OR) {
                this.consume();
                v_result = new Or(v_result, this.parseCompare());
            } else {
                return v_result;
            }
        }
    }

    /**
     * == and != may chain, so "a == b == c" gives EqualsTo(EqualsTo(a, b), c). A relational or
     * like operator ends the loop after one use, so in "a < b < c" the second < is left in current
     * for the caller to reject.
     */
    private Expression parseCompare() throws ParseException {
        Expression v_result = this.parseExpression();

        while (this.current != null && this.current.type == Token.TYPE_OPERATOR) {
            if (this.current == Token.EQ) {
                this.consume();
                v_result = new EqualsTo(v_result, this.parseExpression());
            } else if (this.current == Token.NE) {
                this.consume();
                v_result = new NotEqualsTo(v_result, this.parseExpression());
            } else if (this.current == Token.GT) {
                this.consume();
                v_result = new GreaterThan(v_result, this.parseExpression());
                break;
            } else if (this.current == Token.GE) {
                this.consume();
                v_result = new GreaterThanOrEqualsTo(v_result, this.parseExpression());
                break;
            } else if (this.current == Token.LT) {
                this.consume();
                v_result = new LowerThan(v_result, this.parseExpression());
                break;
            } else if (this.current == Token.LE) {
                this.consume();
                v_result = new LowerThanOrEqualsTo(v_result, this.parseExpression());
                break;
            } else if (this.current == Token.LIKE) {
                this.consume();
                v_result = new Like(v_result, this.parseExpression());
                break;
            } else {
                break;
            }
        }

        return v_result;
    }

    /**
     * Additive level, left associative: "a - b + c" builds Add(Substract(a, b), c).
     */
    private Expression parseExpression() throws ParseException {
        Expression v_result = this.parseTerm();

        while (true) {
            if (this.current == Token.PLUS) {
                this.consume();
                v_result = new Add(v_result, this.parseTerm());
            } else if (this.current == Token.MINUS) {
                this.consume();
                v_result = new Substract(v_result, this.parseTerm());
            } else {
                return v_result;
            }
        }
    }

    /**
     * Multiplicative level, which also holds concatenation, so "a | b * c" builds
     * Multiply(Concat(a, b), c).
     */
    private Expression parseTerm() throws ParseException {
        Expression v_result = this.parseFactor();

        while (true) {
            if (this.current == Token.MUL) {
                this.consume();
                v_result = new Multiply(v_result, this.parseFactor());
            } else if (this.current == Token.DIV) {
                this.consume();
                v_result = new Divide(v_result, this.parseFactor());
            } else if (this.current == Token.REM) {
                this.consume();
                v_result = new Remainder(v_result, this.parseFactor());
            } else if (this.current == Token.CONCAT) {
                this.consume();
                v_result = new Concat(v_result, this.parseFactor());
            } else {
                return v_result;
            }
        }
    }

    private Expression parseFactor() throws ParseException {

        // Input that ends where an operand is needed, such as "a +", arrives here with current
        // null.
        if (this.current == null) {
            throw new ParseException("empty factor", 0);
        }

        Token v_token = this.current;


        // Consumed before the switch, so current already holds the following token; the identifier
        // case uses it to spot a (.
        this.consume();

        switch (v_token.type) {

            case Token.TYPE_NUMBER: {
                // Number tokens contain only digits and at most one dot, so "2." is read as 2.0.
                return DoubleValue.toNumber(Double.parseDouble(v_token.value));
            }

            case Token.TYPE_STRING: {
                // The null keyword arrives as a string token with a null value.
                if (v_token.value == null) {
                    return StringValue.NULL;
                } else if (v_token.value.length() == 0) {
                    return StringValue.EMPTY;
                } else {
                    return new StringValue(new String(v_token.value));
                }
            }

            case Token.TYPE_BRACKET: {
                // The value is the bracket's whole source text, including the leading [: and the
                // closing ].
                return new Identifier(new String(v_token.value));
            }

            case Token.TYPE_IDENTIFIER: {
                // A following ( makes this a function call; only otherwise are true and false, in
                // any case, read as boolean constants.
                if (this.current == Token.OPEN) {
                    return this.parseFunction(new String(v_token.value));
                } else if (v_token.value.equalsIgnoreCase("false")) {
                    return BooleanValue.B0;
                } else if (v_token.value.equalsIgnoreCase("true")) {
                    return BooleanValue.B1;
                } else {
                    return new Identifier(new String(v_token.value));
                }
            }

            case Token.TYPE_XPATH: {
                return new XPath(v_token.value);
            }

            case Token.TYPE_OPERATOR: {
                if (v_token == Token.OPEN) {
                    Expression v_result = this.parseLogical();
                    if (this.current != Token.CLOSE) {
                        throw new ParseException("')' expected", 0);
                    }
                    this.consume();
                    return v_result;
                } else if (v_token == Token.MINUS) {
                    // Unary minus takes just the next factor, so "-a * b" builds
                    // Multiply(Negative(a), b). When that factor is a DoubleValue, it is folded
                    // into DoubleValue.toNumber of the negated value.
                    Expression v_result = this.parseFactor();
                    if (v_result instanceof DoubleValue) {
                        return DoubleValue.toNumber(-((DoubleValue) v_result).value);
                    } else {
                        return new Negative(v_result);
                    }
                } else if (v_token == Token.NOT) {
                    // not takes a whole comparison: "not a == b" builds Not(EqualsTo(a, b)), while
                    // "not a and b" builds And(Not(a), b).
                    return new Not(this.parseCompare());
                }
            }
        }

        // Reached by any other operator or keyword where an operand is due, such as ), a comma or
        // and.
        throw new ParseException("unexpected token " + v_token, 0);
    }

    /**
     * Entered with current on the (. Each argument is a full logical expression; "f()" yields an
     * empty list, while "f(a,)" fails in parseFactor on the ).
     */
    private Expression parseFunction(String p_function) throws ParseException {
        this.consume();
        ArrayList v_args = new ArrayList(4);
        if (this.current == Token.CLOSE) {
            this.consume();
            return new Function(p_function, v_args);
        }
        v_args.add(this.parseLogical());
        while (true) {
            if (this.current == Token.CLOSE) {
                this.consume();
                return new Function(p_function, v_args);
            } else if (this.current == Token.COMMA) {
                this.consume();
                v_args.add(this.parseLogical());
            } else {
                throw new ParseException("',' expected in function args " + this.current, 0);
            }
        }
    }

    public static Expression parse(String p_expression) throws ParseException {
        return Parser.parse(p_expression, false);
    }

    /**
     * On a cache miss it parses, rejects leftover tokens, optionally compiles, then stores the
     * result; a failed parse throws and stores nothing.
     */
    public static Expression parse(String p_expression, boolean p_compile) throws ParseException {
        Expression v_result;
        synchronized (Parser.EXPRESSIONS) {
            v_result = (p_compile ? Parser.COMPILED_EXPRESSIONS : Parser.EXPRESSIONS).get(p_expression);
        }

        // Parsing runs outside the lock, so two threads may parse the same text at once, with the
        // later put replacing the earlier entry.
        if (v_result == null) {
            Parser v_parser = new Parser(p_expression);
            v_result = v_parser.parseLogical();
            // All input must be used: in "a b" parsing stops after a, leaving b in current.
            if (v_parser.current != null) {
                throw new ParseException("garbage data on input " + v_parser.current, 0);
            }

            if (p_compile){
              v_result = Compiler.compile(v_result);
            }

            synchronized (Parser.EXPRESSIONS) {
                (p_compile ? Parser.COMPILED_EXPRESSIONS : Parser.EXPRESSIONS).put(p_expression, v_result);
                Parser.LAST_EXPRESSIONS.addFirst(v_result);
                if (Parser.LAST_EXPRESSIONS.size() > 64) {
                    Parser.LAST_EXPRESSIONS.removeLast();
                }
            }
        }

        return v_result;
    }
}
