/*
 * Boolean literal expression backed by two shared instances. The private constructor means true
 * and false are only B1 and B0, obtained through toBool. Each instance evaluates to its boxed
 * value and compiles to a single int constant.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

import java.util.Collection;

public final class BooleanValue extends Expression {

    public static final BooleanValue B0 = new BooleanValue(false), B1 = new BooleanValue(true);

    private Boolean value;

    private BooleanValue(final boolean value) {
        this.value = Boolean.valueOf(value);
    }

    @Override
    public final Class<?> getType() {
        return Boolean.class;
    }

    @Override
    public <C extends Collection<String>> C listVariables(final C collection) {
        // A literal refers to no variables, so the collection comes back unchanged.
        return collection;
    }

    public static BooleanValue toBool(final boolean b) {
        return b ? B1 : B0;
    }

    @Override
    public final void emitPseudoCode(final Context context) throws Exception {
        // Booleans are compiled as ints, 1 for true and 0 for false.
        context.emit(value.booleanValue() ? "iconst_1" : "iconst_0");
    }

    @Override
    public Object evaluate(final VariableSet variables) {
        return value;
    }

    @Override
    public boolean evaluateToBoolean(final VariableSet variables) {
        return value.booleanValue();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
