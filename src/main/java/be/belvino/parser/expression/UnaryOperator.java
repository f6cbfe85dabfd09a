/*
 * Base for operators with one operand: variable listing and stack depth delegate to the operand,
 * and text rendering writes the subclass's operator followed by the operand in parentheses.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Expression;

import java.util.Collection;

abstract class UnaryOperator extends Expression {

  protected final Expression sub;

  UnaryOperator(final Expression sub) {
    this.sub = sub;
  }

  public <C extends Collection<String>> C listVariables(final C list) {
    sub.listVariables(list);
    return list;
  }

  protected abstract String getOperator();

  public final int getStackSize() {
    // Adds one slot to whatever the operand needs.
    return 1 + sub.getStackSize();
  }

  public final String toString() {
    String o = getOperator();
    String s = sub.toString();
    StringBuilder sb = new StringBuilder(o.length() + s.length() + 2);
    sb.append(o).append('(').append(s).append(')');
    return sb.toString();
  }

}
