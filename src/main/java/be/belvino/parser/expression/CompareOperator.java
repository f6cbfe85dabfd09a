/*
 * Shared compiled form of the comparison operators. Both operands become either doubles or strings
 * and are reduced to an int whose sign gives their order. A subclass's conditional jump opcode
 * then turns that sign into 1 or 0 on the stack.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;

abstract class CompareOperator extends LogicalOperator {

    CompareOperator(final Expression e1, final Expression e2) {
        super(e1, e2);
    }

    private static final boolean isNumber(final Class<?> clazz) {
        // Boolean counts as numeric here, so a boolean operand takes the double comparison path.
        return clazz == Double.class || clazz == Boolean.class;
    }

    protected abstract String getPseudoCode() throws Exception;

    @Override
    public final void emitPseudoCode(final Context context) throws Exception {
        context.emit("; " + getOperator());

        if (isNumber(e1.getType()) && isNumber(e2.getType())) {
            e1.emitAsDouble(context);
            e2.emitAsDouble(context);
            // dcmpg leaves -1, 0 or 1, and leaves 1 when either side is NaN.
            context.emit("dcmpg");
        } else {
            e1.emitAsString(context);
            e2.emitAsString(context);

            context.emit("invokestatic be/belvino/util/StringHelper/compare(Ljava/lang/String;Ljava/lang/String;)I");
        }

        final String endLabel = context.createLabel();
        final String retOneLabel = context.createLabel();

        context.emit(getPseudoCode() + " " + retOneLabel);
        context.emit("iconst_0");
        context.emit("goto " + endLabel);
        context.emit(retOneLabel + ":");
        context.emit("iconst_1");
        context.emit(endLabel + ":");
    }

}
