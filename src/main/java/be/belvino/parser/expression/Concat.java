/*
 * String concatenation of two operands. Evaluation converts both to strings and joins them through
 * the static concat, which the compiled code also calls, so both paths share its null rules.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

public final class Concat extends BinaryOperator {

    public Concat(final Expression e1, final Expression e2) {
        super(e1, e2);
    }

    @Override
    public final Class<?> getType() {
        return String.class;
    }

    @Override
    public Object evaluate(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        return evaluateToString(variables);
    }

    @Override
    public String evaluateToString(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        return concat(e1.evaluateToString(variables), e2.evaluateToString(variables));
    }

    @Override
    protected final String getOperator() {
        return "CONCAT";
    }

    public static String concat(final String s1, final String s2) {
        // A null side is treated as absent: concat(null, "x") gives "x", and both null gives null.
        if (s1 == null) return s2;
        if (s2 == null) return s1;
        // Capacity equals the exact result length, so the builder never grows.
        return new StringBuilder(s1.length() + s2.length()) //
                .append(s1) //
                .append(s2) //
                .toString();
    }

    @Override
    public final void emitPseudoCode(final Context context) throws Exception {
        context.emit("; concat");
        e1.emitAsString(context);
        e2.emitAsString(context);

        // Both strings were pushed in order above, matching the two String parameters of concat.
        context.emit("invokestatic be/belvino/parser/expression/Concat/concat(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    }

}
