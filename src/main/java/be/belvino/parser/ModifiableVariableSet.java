/*
 * Adds writing to a VariableSet: set stores a value under a name.
 */
package be.belvino.parser;

public interface ModifiableVariableSet extends VariableSet {

    void set(String name, Object value) throws Exception;

}
