/*
 * Equality comparison, interpreted as true when the shared compare returns zero. It compiles to
 * ifeq, which jumps to the true branch when the compared int is zero.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

public final class EqualsTo extends CompareOperator {

    public EqualsTo(final Expression e1, final Expression e2) {
        super(e1, e2);
    }

    @Override
    public final boolean evaluateToBoolean(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        return compare(variables) == 0;
    }

    @Override
    protected final String getOperator() {
        return "==";
    }

    @Override
    protected final String getPseudoCode() throws Exception {
        return "ifeq";
    }

}
