/*
 * Call of a named function with argument expressions. The arguments are evaluated into an Object
 * array and passed with the name to the VariableSet, whose function method supplies the result,
 * both when interpreted and in the emitted code.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

import java.util.ArrayList;
import java.util.Collection;

public final class Function extends Expression {

    private final String name;
    private final Expression[] args;

    public Function(final String name, final ArrayList<Expression> args) {
        this.name = name;
        // The arguments are copied into an array here, so later changes to the list do not affect
        // this expression.
        this.args = args.toArray(new Expression[args.size()]);
    }

    @Override
    public <C extends Collection<String>> C listVariables(final C collection) {
        // Walks the arguments from last to first, so their names are added in reverse argument
        // order.
        for (int i = args.length - 1; i >= 0; i--) {
            args[i].listVariables(collection);
        }
        return collection;
    }

    @Override
    public final int getStackSize() {
        return 1 + args.length;
    }

    @Override
    public Object evaluate(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
        final Object[] array = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            array[i] = args[i].evaluate(variables);
        }
        return variables.function(name, array);
    }

    @Override
    public final void emitPseudoCode(final Context context) throws Exception {
        context.emit("; function " + name);
        // Local slot 1 must hold the VariableSet that receives the function call.
        context.emit("aload_1");

        emitString(context, name);

        context.emit("bipush " + args.length);
        context.emit("anewarray java/lang/Object");

        for (int i = 0; i < args.length; i++) {
            // Each element store consumes the array reference, so it is duplicated before pushing
            // the index and the boxed argument that aastore takes.
            context.emit("dup");
            context.emit("bipush " + i);

            final Expression arg = args[i];
            arg.emitPseudoCode(context);
            arg.convertToObject(context);
            context.emit("aastore");
        }

        // The trailing 3 counts the receiver and the two arguments.
        context.emit("invokeinterface be/belvino/parser/VariableSet/function(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object; 3");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(args[i].toString());
        }
        sb.append(')');
        return sb.toString();
    }

}
