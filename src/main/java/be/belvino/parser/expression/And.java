/*
 * Logical AND of two boolean operands that short-circuits in both paths: the interpreter uses
 * Java's && and the emitted code skips the second operand once the first is false.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

public final class And extends LogicalOperator {

    public And(final Expression e1, final Expression e2) {
        super(e1, e2);
    }

    @Override
    public final boolean evaluateToBoolean(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        return e1.evaluateToBoolean(variables) && e2.evaluateToBoolean(variables);
    }

    @Override
    protected final String getOperator() {
        return "AND";
    }

    @Override
    public final void emitPseudoCode(final Context context) throws Exception {
        context.emit("; and");
        
        final String ret0 = context.createLabel();
        final String endLabel = context.createLabel();
        
        e1.emitAsBoolean(context);

        // A zero first operand jumps straight to the false result, so code for e2 never runs,
        // matching the && above.
        context.emit("ifeq " + ret0);
    
        e2.emitAsBoolean(context);

        context.emit("ifeq " + ret0);
        // Reached only when both operands were non-zero; the goto skips the false branch so
        // exactly one int is left on the stack.
        context.emit("iconst_1");
        context.emit("goto " + endLabel);
        context.emit(ret0 + ":");
        context.emit("iconst_0");
        context.emit(endLabel + ":");
    }
}
