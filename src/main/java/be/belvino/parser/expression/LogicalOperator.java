/*
 * Base for boolean-valued binary operators. It fixes the type to Boolean, boxes evaluateToBoolean,
 * and offers compare, which orders two evaluated operands for the comparison subclasses.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

abstract class LogicalOperator extends BinaryOperator {

    LogicalOperator(final Expression e1, final Expression e2) {
        super(e1, e2);
    }

    @Override
    public final Class<?> getType() {
        return Boolean.class;
    }

    /**
     * Two Numbers compare as doubles and two Booleans with false before true. Anything else, or a
     * failed numeric conversion, falls back to string order with null first. For example 2 and 10
     * as numbers give -1, while "2" and "10" as strings give a positive result.
     */
    protected int compare(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        final Object o1 = e1.evaluate(variables);
        final Object o2 = e2.evaluate(variables);

        if (o1 != null && o2 != null) {
            if (o1 instanceof Number && o2 instanceof Number) {
                try {
                    return toDouble(o1).compareTo(toDouble(o2));
                } catch (final Exception e) {
                    // do nothing
                }
            } else if (o1 instanceof Boolean && o2 instanceof Boolean) {
                final boolean b1 = ((Boolean) o1).booleanValue();
                final boolean b2 = ((Boolean) o2).booleanValue();
                return b1 == b2 ? 0 : (b1 ? 1 : -1);
            }
        }

        final String s1 = toString(o1);
        final String s2 = toString(o2);
        if (s1 == null) return s2 == null ? 0 : -1;
        if (s2 == null) return 1;
        return s1.compareTo(s2);
    }

    @Override
    public final Object evaluate(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        return Boolean.valueOf(evaluateToBoolean(variables));
    }

    @Override
    public abstract boolean evaluateToBoolean(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException;

}
