/*
 * Builds a logical or node over two subexpressions, rendered as OR; the emitted pseudo code leaves
 * 1 on the stack when either side is true and 0 otherwise.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

/**
 * logical <code>or</code>
 */
public final class Or extends LogicalOperator {

  public Or(final Expression e1, final Expression e2) {
    super(e1, e2);
  }

  public boolean evaluateToBoolean(VariableSet context) throws NoSuchMethodException, NoSuchFieldException {
    return e1.evaluateToBoolean(context) || e2.evaluateToBoolean(context);
  }

  protected String getOperator() {
    return "OR";
  }
  
  public final void emitPseudoCode(final Context context) throws Exception {
    context.emit("; or");
    String end = context.createLabel();
    String yes = context.createLabel();
    e1.emitAsBoolean(context);
    // A true left side jumps straight to yes, so the right side runs only when the left is false,
    // as with the || in evaluateToBoolean.
    context.emit("ifne " + yes);
    e2.emitAsBoolean(context);
    context.emit("ifne " + yes);
    context.emit("iconst_0");
    context.emit("goto " + end);
    context.emit(yes + ":");
    context.emit("iconst_1");
    context.emit(end + ":");
  }
  
}
