/*
 * Read access to named variables and calls to named functions.
 */
package be.belvino.parser;

public interface VariableSet {

    Object get(String p_variable) throws NoSuchFieldException;

    Object function(String p_function, Object[] p_args) throws NoSuchMethodException;
}
