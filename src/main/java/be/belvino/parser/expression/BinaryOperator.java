/*
 * Holds the two operand expressions shared by every binary operator. It derives the variable list,
 * stack size and printed form from both operands plus the subclass's operator symbol.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Expression;

import java.util.Collection;

abstract class BinaryOperator extends Expression {

    protected final Expression e1;
    protected final Expression e2;

    BinaryOperator(final Expression e1, final Expression e2) {
        this.e1 = e1;
        this.e2 = e2;
    }

    protected abstract String getOperator();

    @Override
    public <C extends Collection<String>> C listVariables(final C collection) {
        e1.listVariables(collection);
        e2.listVariables(collection);
        return collection;
    }

    @Override
    public final int getStackSize() {
        // Two slots on top of both operands' sizes; for example two operands reporting 2 each give
        // 6.
        return 2 + e1.getStackSize() + e2.getStackSize();
    }

    @Override
    public final String toString() {
        final String s1 = e1.toString();
        final String op = getOperator();
        final String s2 = e2.toString();
        // Capacity counts the two parentheses and two spaces, so (a + b) needs 3 + 4 = 7 chars.
        return new StringBuilder(s1.length() + op.length() + s2.length() + 4) //
                .append('(') //
                .append(s1) //
                .append(' ') //
                .append(op) //
                .append(' ') //
                .append(s2) //
                .append(')') //
                .toString();
    }
}
