/*
 * Logical negation of a boolean operand. It inverts evaluateToBoolean when interpreted and
 * subtracts the operand's 0 or 1 from 1 in the compiled code.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

public final class Not extends UnaryOperator {

    public Not(final Expression sub) {
        super(sub);
    }

    @Override
    public final Class<?> getType() {
        return Boolean.class;
    }

    @Override
    public Object evaluate(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        return Boolean.valueOf(evaluateToBoolean(variables));
    }

    @Override
    public boolean evaluateToBoolean(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        return !sub.evaluateToBoolean(variables);
    }

    @Override
    protected final String getOperator() {
        return "NOT";
    }

    @Override
    public final void emitPseudoCode(final Context context) throws Exception {
        sub.emitAsBoolean(context);
        
        // With the operand b below, pushing 1 and swapping leaves 1 then b, so isub computes 1 -
        // b: 1 becomes 0 and 0 becomes 1.
        context.emit("iconst_1");
        context.emit("swap");
        context.emit("isub");
    }

}
