package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

/**
 * A parse tree node representing binary subtraction: both sides are evaluated
 * as doubles and the right side is subtracted from the left.
 */
public final class Substract extends ArithmeticOperator {

  public Substract(final Expression e1, final Expression e2) {
    super(e1, e2);
  }

  /**
   * Order matters: e1 minus e2. dsub likewise subtracts the top stack value from the one beneath
   * it, so the left operand is the one pushed first.
   */
  public double evaluateToDouble(final VariableSet context) throws NoSuchMethodException, NoSuchFieldException {
    return e1.evaluateToDouble(context) - e2.evaluateToDouble(context);
  }

  protected String getOperator() {
    return "-";
  }

  protected void emitOperator(final Context context) throws Exception {
    context.emit("dsub");
  }

}
