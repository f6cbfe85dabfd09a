/*
 * Checks the expression parser in three ways. Generated code for "x + y > 2" must define each
 * abstract method of Expression and load the variable names as constants. A LIKE pattern can come
 * from a variable. invoke must reach size on an object whose class isn't public.
 */
package be.belvino.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

public class ParserTest {

    @Test
    public void compiledClassDefinesEveryAbstractMethodOfExpression() throws Exception {
        // the Jasmin source that Compiler.compile hands to the assembler
        Expression e = Parser.parse("x + y > 2");
        // The Context constructor isn't accessible, so it is reached by reflection; it takes a
        // class name and the variables that listVariables collects, x and y here.
        Constructor<Compiler.Context> c = Compiler.Context.class.getDeclaredConstructor(String.class, Collection.class);
        c.setAccessible(true);
        Compiler.Context ctx = c.newInstance("E", e.listVariables(new ArrayList<String>()));
        e.emitPseudoCode(ctx);
        // The generated assembler text is decoded with the same Compiler.ENCODING it was written
        // in.
        String source = new String(ctx.getBytes(), Compiler.ENCODING);
        // getDeclaredMethods covers only methods declared in Expression itself; each abstract one
        // must appear as a public method in the source.
        for (Method m : Expression.class.getDeclaredMethods())
            if (Modifier.isAbstract(m.getModifiers()))
                assertTrue(m.getName(), source.contains(".method public " + m.getName() + "("));
        assertTrue(source, source.contains("ldc \"x\"") && source.contains("ldc \"y\""));
    }

    @Test
    public void likeMatchesPatternFromVariable() throws Exception {
        VariableMap variables = new VariableMap();
        variables.set("x", "abc");
        variables.set("p", "a.c");
        // The '.' in "a.c" has to match the 'b' of "abc", so the pattern read from p is not
        // compared literally.
        assertTrue(Parser.parse("x LIKE p").evaluateToBoolean(variables));
    }

    @Test
    public void invokeFindsInterfaceMethodOfNonPublicClass() throws Exception {
        // get answers every name with the same list, so l resolves to it. The list
        // Collections.unmodifiableList returns is of a non-public class, which is what makes
        // invoke find size through the List interface.
        FunctionsVariableSet variables = new FunctionsVariableSet() {
            @Override
            public Object get(String name) {
                return Collections.unmodifiableList(Arrays.asList("a", "b"));
            }
        };
        // assertEquals compares objects here, so evaluate must return the Integer 2, not a Long or
        // Double.
        assertEquals(2, Parser.parse("invoke(l, 'size')").evaluate(variables));
    }
}
