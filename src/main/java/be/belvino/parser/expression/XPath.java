/*
 * Wraps an XPath string compiled through the Jaxen JDOM binding and evaluated against the relative
 * element, or else the whole document, of a document-aware variable set. Interpreted evaluation
 * and emitted code both end in the static evaluate method. The emitted code compiles the path once
 * into a field of the generated class during setup and reads that field at each evaluation.
 */
package be.belvino.parser.expression;

import be.belvino.parser.Compiler.Context;
import be.belvino.parser.Expression;
import be.belvino.parser.VariableSet;
import be.belvino.parser.VariableSetWithDocument;
import be.belvino.util.JDomHelper;

import java.text.ParseException;
import java.util.Collection;

import org.jaxen.JaxenException;
import org.jaxen.jdom.JDOMXPath;

/**
 * an xpath expression
 */
public final class XPath extends Expression {

  public final String xpathString;

  public final JDOMXPath xpath;

  public XPath(final String xpath) throws ParseException {
    try {
      this.xpathString = xpath;
      this.xpath = JDomHelper.getXPath(xpath);
    } catch (JaxenException pe) {
      // A Jaxen compile failure becomes a ParseException carrying the path text at offset 0.
      throw new ParseException(xpath, 0);
    }
  }

  public final Class<?> getType() {
    return String.class;
  }

  public <C extends Collection<String>> C listVariables(final C list) {
    return list;
  }

  public Object evaluate(final VariableSet variables) throws NoSuchFieldException {
    return evaluate(variables, xpath);
  }

  public final void emitPseudoCode(final Context context) throws Exception {
    context.emit("; xpath " + xpathString);
    
    // The emitDef lines form setup code that stores the compiled path in a new field; the emit
    // lines then load the variable set from local 1 and that field, and call the static evaluate.
    String name = context.createField("xpath", "Lorg/jaxen/jdom/JDOMXPath;");
    context.emitDef("aload_0");
    // Backslashes and double quotes are backslash-escaped so the path stays one ldc string literal,
    // e.g. a["x"] becomes a[\"x\"].
    context.emitDef("ldc \"" + xpathString.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    context.emitDef("invokestatic be/belvino/util/JDomHelper/getXPath(Ljava/lang/String;)Lorg/jaxen/jdom/JDOMXPath;");
    context.emitDef("putfield " + context.name + "/" + name + " Lorg/jaxen/jdom/JDOMXPath;");
    
    context.emit("aload_1");
    context.emit("aload_0");
    context.emit("getfield " + context.name + "/" + name + " Lorg/jaxen/jdom/JDOMXPath;");
    context.emit("invokestatic be/belvino/parser/expression/XPath/evaluate(Lbe/belvino/parser/VariableSet;Lorg/jaxen/jdom/JDOMXPath;)Ljava/lang/Object;");
  }

  public String toString() {
    return "{" + xpathString + "}";
  }

  public static Object evaluate(VariableSet variables, JDOMXPath xpath) {
    if (variables instanceof VariableSetWithDocument) {
      try {
        Object o = ((VariableSetWithDocument)variables).getRelativeElement();
        // without a relative element, evaluate against the whole document
        if (o==null) {
          o = ((VariableSetWithDocument)variables).getDocument();
        }
        // execute the xpath expression on the object
        return JDomHelper.evaluate(xpath, o);
      } catch (Exception exc) {
        // Failures are returned as text, the path followed by the exception, rather than thrown.
        return xpath + ": " + exc.toString();
      }
    }
    // Variable sets without a document give null.
    return null;
  }

}
