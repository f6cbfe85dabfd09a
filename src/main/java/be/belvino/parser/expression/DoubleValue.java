/*
 * Numeric literal expression holding a boxed double. Integral values from -10 to 10 are served
 * from a fixed cache, so toNumber returns shared instances for them, and compilation uses
 * dedicated opcodes for the cached zero and one.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

import java.util.Collection;

public final class DoubleValue extends Expression {

    public static final DoubleValue N0, N1;

    /**
     * Index i + 10 holds the value i, so NUMBERS[0] is -10 and NUMBERS[20] is 10; N0 and N1 are
     * assigned inside the initializer at indices 10 and 11.
     */
    private static final DoubleValue[] NUMBERS = { //
            new DoubleValue(-10.0d), //
            new DoubleValue(-9.0d), //
            new DoubleValue(-8.0d), //
            new DoubleValue(-7.0d), //
            new DoubleValue(-6.0d), //
            new DoubleValue(-5.0d), //
            new DoubleValue(-4.0d), //
            new DoubleValue(-3.0d), //
            new DoubleValue(-2.0d), //
            new DoubleValue(-1.0d), //
            N0 = new DoubleValue(0.0d), //
            N1 = new DoubleValue(1.0d), //
            new DoubleValue(2.0d), //
            new DoubleValue(3.0d), //
            new DoubleValue(4.0d), //
            new DoubleValue(5.0d), //
            new DoubleValue(6.0d), //
            new DoubleValue(7.0d), //
            new DoubleValue(8.0d), //
            new DoubleValue(9.0d), //
            new DoubleValue(10.0d) //
    };

    public final Double value;

    private DoubleValue(final double value) {
        this.value = new Double(value);
    }

    @Override
    public final Class<?> getType() {
        return Double.class;
    }

    @Override
    public <C extends Collection<String>> C listVariables(final C collection) {
        return collection;
    }

    @Override
    public final void emitPseudoCode(final Context context) throws Exception {
        // Identity checks suffice because instances are only created here or through toNumber,
        // which returns these cached objects for 0.0 and 1.0.
        if (this == N0) context.emit("dconst_0");
        else if (this == N1) context.emit("dconst_1");
        else context.emit("ldc2_w " + value.toString());
    }

    public static DoubleValue toNumber(final double d) {
        // Example: 3.0 truncates to 3, equals d, and returns NUMBERS[13]; 2.5 truncates to 2,
        // differs, and gets a new instance, as do values outside the range and NaN, which fails
        // the range test.
        if (d >= -10 && d <= 10) {
            final int i = (int) d;
            if (i == d) return NUMBERS[i + 10];
        }

        return new DoubleValue(d);
    }

    @Override
    public Object evaluate(final VariableSet variables) {
        return value;
    }

    @Override
    public double evaluateToDouble(final VariableSet variables) {
        return value.doubleValue();
    }

    @Override
    public String evaluateToString(final VariableSet variables) {
        return toString();
    }

    @Override
    public String toString() {
        return toString(value.doubleValue());
    }
}
