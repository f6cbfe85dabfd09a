/*
 * Represents the % operator on doubles: the interpreter uses Java's floating remainder, which
 * keeps the sign of the left operand (for example -7 % 3 gives -1.0), and the emitted drem opcode
 * follows the same rule.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

/**
 * remainder binary expression (<code>%</code>)
 */
public final class Remainder extends ArithmeticOperator {

  public Remainder(final Expression e1, final Expression e2) {
    super(e1, e2);
  }

  public double evaluateToDouble(final VariableSet variables) throws NoSuchMethodException, NoSuchFieldException {
    return e1.evaluateToDouble(variables) % e2.evaluateToDouble(variables);
  }

  protected String getOperator() {
    return "%";
  }

  protected void emitOperator(final Context context) throws Exception {
    context.emit("drem");
  }

}
