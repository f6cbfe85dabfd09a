/*
 * Chains several variable sets. function asks each set in order and falls back to
 * VariableMap.defaultFunction when every one throws NoSuchMethodException. get returns the first
 * non-null value found.
 */
package be.belvino.parser;

public class CombiningVariableSet implements VariableSet {

    private final VariableSet[] vs;

    public CombiningVariableSet(VariableSet a, VariableSet b) {
        this(new VariableSet[] {a, b});
    }

    public CombiningVariableSet(VariableSet[] vs) {
        this.vs = vs;
    }

    @Override
    public Object function(String name, Object[] parameters) throws NoSuchMethodException {
        for(int i = 0; i < vs.length; i++) {
            try {
                return vs[i].function(name, parameters);
            } catch(NoSuchMethodException e) {
                // continue
            }
        }
        return VariableMap.defaultFunction(name, parameters);
    }

    @Override
    public Object get(String name) throws NoSuchFieldException {
        for(int i = 0; i < vs.length; i++) {
            try {
                final Object o = vs[i].get(name);
                // A null value or any exception from a set moves on to the next set; if no set
                // answers, null is returned instead of an exception.
                if(o != null)
                    return o;
            } catch(Exception e) {
                // continue
            }
        }
        return null;
    }

}
