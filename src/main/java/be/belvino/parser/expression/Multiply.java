/*
 * Multiplies the two operands as doubles when interpreted. The compiled form goes through the
 * shared arithmetic emitter, which pushes both operands as doubles before this class's dmul
 * opcode.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

public final class Multiply extends ArithmeticOperator {

    public Multiply(final Expression e1, final Expression e2) {
        super(e1, e2);
    }

    @Override
    public final double evaluateToDouble(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        return e1.evaluateToDouble(variables) * e2.evaluateToDouble(variables);
    }

    @Override
    protected final String getOperator() {
        return "*";
    }

    @Override
    protected final void emitOperator(final Context context) throws Exception {
        context.emit("dmul");
    }
}
