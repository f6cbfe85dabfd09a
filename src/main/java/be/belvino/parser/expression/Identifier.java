/*
 * Variable reference by name. It reports its name as the one variable it uses and reads the value
 * from the VariableSet when interpreted. The compiled code makes the same get call on the
 * VariableSet in local slot 1.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

import java.util.Collection;

public final class Identifier extends Expression {

    public final String name;

    public Identifier(final String name) {
        this.name = name;
    }

    @Override
    public <C extends Collection<String>> C listVariables(final C collection) {
        collection.add(name);
        return collection;
    }

    @Override
    public final Object evaluate(final VariableSet variables) throws NoSuchFieldException {
        return variables.get(name);
    }

    @Override
    public final void emitPseudoCode(final Context context) throws Exception {
        context.emit("; identifier " + name);
        context.emit("aload_1");

        emitString(context, name);

        // The count 2 covers the receiver and the name argument.
        context.emit("invokeinterface be/belvino/parser/VariableSet/get(Ljava/lang/String;)Ljava/lang/Object; 2");
    }

    @Override
    public String toString() {
        return name;
    }

}
