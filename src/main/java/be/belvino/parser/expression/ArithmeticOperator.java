/*
 * Base for double-valued binary operators. Subclasses give the interpreted result through
 * evaluateToDouble and a single opcode through emitOperator. This class fixes the type to Double,
 * boxes the interpreted result, and emits both operands as doubles before that opcode.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

abstract class ArithmeticOperator extends BinaryOperator {

    public ArithmeticOperator(final Expression e1, final Expression e2) {
        super(e1, e2);
    }

    @Override
    public final Class<?> getType() {
        return Double.class;
    }

    @Override
    public final Object evaluate(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        return new Double(evaluateToDouble(variables));
    }

    @Override
    public abstract double evaluateToDouble(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException;

    protected abstract void emitOperator(final Context context) throws Exception;

    @Override
    public final void emitPseudoCode(final Context context) throws Exception {
        e2.emitAsDouble(context);
        e1.emitAsDouble(context);

        emitOperator(context);
    }

}
