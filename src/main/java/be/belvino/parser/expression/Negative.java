/*
 * Unary minus: the operand is evaluated or emitted as a double and negated, so the type is Double
 * and the interpreted result is boxed. For example, an operand of 2.5 gives -2.5.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

public final class Negative extends UnaryOperator {

    public Negative(final Expression sub) {
        super(sub);
    }

    @Override
    public final Class<?> getType() {
        return Double.class;
    }

    @Override
    public Object evaluate(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        return new Double(evaluateToDouble(variables));
    }

    @Override
    public double evaluateToDouble(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        return -sub.evaluateToDouble(variables);
    }

    @Override
    public final void emitPseudoCode(final Context context) throws Exception {
        sub.emitAsDouble(context);
        // dneg flips the sign of the double on top of the stack, turning 0.0 into -0.0.
        context.emit("dneg");
    }

    @Override
    protected final String getOperator() {
        return "-";
    }

}
