/*
 * A VariableSet base whose function calls all fail with a NoSuchMethodException naming the
 * function.
 */
package be.belvino.parser;

public abstract class NoFunctionVariableSet implements VariableSet {

    @Override
    public final Object function(String name, Object[] parameters) throws NoSuchMethodException {
        throw new NoSuchMethodException(name);
    }

}
