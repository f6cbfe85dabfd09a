/*
 * Adds two operand expressions as doubles. Interpreted evaluation goes through evaluateToDouble,
 * while in compiled form the shared arithmetic emitter pushes both operands and this class
 * supplies only the dadd opcode.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

public final class Add extends ArithmeticOperator {

    public Add(final Expression e1, final Expression e2) {
        super(e1, e2);
    }

    @Override
    public final double evaluateToDouble(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        return e1.evaluateToDouble(variables) + e2.evaluateToDouble(variables);
    }

    @Override
    protected final String getOperator() {
        return "+";
    }

    @Override
    protected final void emitOperator(final Context context) throws Exception {
        context.emit("dadd");
    }
}
