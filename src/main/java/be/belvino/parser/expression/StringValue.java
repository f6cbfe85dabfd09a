/*
 * Holds a constant string literal, possibly null, that evaluates to itself, names no variables and
 * renders back as a single-quoted literal.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;

import java.util.Collection;

/**
 * String expression
 */
public final class StringValue extends Expression {

  /**
   * Shared constant whose value is null; toString prints it as the bare word null rather than as a
   * quoted literal.
   */
  public static final StringValue NULL = new StringValue(null);

  public static final StringValue EMPTY = new StringValue("");

  public final String value;

  public StringValue(final String value) {
    this.value = value;
  }

  public final Class<?> getType() {
    return String.class;
  }

  public <C extends Collection<String>> C listVariables(final C list) {
    return list;
  }

  public final void emitPseudoCode(final Context context) throws Exception {
    emitString(context, value);
  }

  public Object evaluate(final VariableSet variables) {
    return value;
  }

  public String evaluateToString(final VariableSet variables) {
    return value;
  }

  public String toString() {
    if (value==null) {
      return "null";
    }
    int l = value.length();
    StringBuilder sb = new StringBuilder(l+8);
    sb.append('\'');
    // Each character is copied in order, and a quote is written twice, so it's renders as 'it''s'.
    for (int i=0; i<l; i++) {
      char c = value.charAt(i);
      sb.append(c);
      // single quotes are escaped by doubling them
      if (c=='\'') {
        sb.append(c);
      }
    }
    sb.append('\'');
    
    return sb.toString();
  }

}
