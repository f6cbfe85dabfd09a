/*
 * Keeps named variables in a Map and resolves function calls by reflection. get, set and clear
 * work directly on the map. function delegates to defaultFunction, which maps a name to a public
 * static method, caches the lookup, converts the arguments, invokes the method and returns the
 * result as a String. Names without a dot reach this class's static methods that take one
 * Object[], such as max and min, while Math.name reaches java.lang.Math with one double parameter
 * per argument.
 */
package be.belvino.parser;

import be.belvino.util.StringHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of VariableSet backed by a Map.
 */
public class VariableMap implements ModifiableVariableSet {

    /**
     * Resolved methods keyed by full class name and method name, shared by every instance and
     * guarded by synchronizing on this map.
     */
    private static final HashMap<String, Method> methods = new HashMap<>();
    /**
     * The parameter list of one Object[] argument, which is the signature looked up for classes
     * other than Math.
     */
    private static final Class<?>[] TYPE = {(new Object[0]).getClass()};

    private Map<String, Object> map;

    public VariableMap() {
        this(new HashMap<String, Object>());
    }

    public VariableMap(Map<String, ?> p_map) {
        // The given map is used as is, not copied, so set and clear change the caller's map; null
        // starts a fresh HashMap.
        this.map = p_map == null ? new HashMap() : (Map<String, Object>) p_map;
    }

    @Override
    public Object get(String p_name) {
        return this.map.get(p_name);
    }

    @Override
    public void set(String p_name, Object p_value) throws Exception {
        this.map.put(p_name, p_value);
    }

    public void clear(String p_name) throws Exception {
        this.map.remove(p_name);
    }

    public void clear() {
        this.map.clear();
    }

    @Override
    public Object function(String p_name, Object[] p_args) throws NoSuchMethodError {
        return VariableMap.defaultFunction(p_name, p_args);
    }

    /**
     * Returns null when the class or method cannot be found, an argument does not convert, or the
     * call throws or returns null; problems are printed to standard error, not thrown.
     */
    public static Object defaultFunction(String p_name, Object[] p_args) {

        int v_length = p_args == null ? 0 : p_args.length;
        String v_clazz;
        String v_method;
        Method v_callable;

        // Splits at the last dot: "Math.max" gives java.lang.Math and max, "a.b.C.f" gives class
        // a.b.C and f, and a plain "min" gives this class.
        int v_pos = p_name.lastIndexOf('.');
        if (v_pos >= 0) {
            v_clazz = p_name.substring(0, v_pos);
            if (v_clazz.equals("Math")) {
                v_clazz = "java.lang.Math";
            }
            v_method = p_name.substring(v_pos + 1);
        } else {
            v_clazz = "be.belvino.parser.VariableMap";
            v_method = p_name;
        }

        p_name = v_clazz + "." + v_method;

        synchronized (VariableMap.methods) {

            v_callable = VariableMap.methods.get(p_name);

            // unresolved methods are cached as null so the lookup is not repeated
            if (v_callable == null && !VariableMap.methods.containsKey(p_name)) {
                try {
                    // Math methods are looked up with one double parameter per argument, so two
                    // arguments to max find max(double, double).
                    if (v_clazz.equals("java.lang.Math")) {
                        Class[] v_list = new Class[v_length];
                        Arrays.fill(v_list, double.class);
                        v_callable = Math.class.getMethod(v_method, v_list);
                    } else {
                        v_callable = Class.forName(v_clazz).getMethod(v_method, VariableMap.TYPE);
                    }

                } catch (ClassNotFoundException e) {
                    System.err.println("undefined class " + v_clazz);
                } catch (java.lang.NoSuchMethodException e) {
                    System.err.println("undefined method " + p_name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                VariableMap.methods.put(p_name, v_callable);
            }
        }

        if (v_callable == null) {
            return null;
        }


        Object[] v_args;
        if (v_clazz.equals("java.lang.Math")) {
            v_args = new Double[v_length];
            for (int i = 0; i < v_length; i++) {
                try {
                    v_args[i] = Expression.toDouble(p_args[i]);
                } catch (Exception e) {
                    System.err.println("invalid argument " + i + " for method " + p_name + " " + e.toString());
                    return null;
                }
            }
        } else {
            // The whole argument array becomes the single Object[] parameter, hence the extra
            // wrapping for invoke.
            v_args = new Object[]{p_args};
        }

        Object v_result = null;
        try {
            v_result = v_callable.invoke(null, v_args);
        } catch (Exception e) {
            System.err.println("invalid method " + p_name + " " + e.toString());
        }

        if (v_result == null) {
            return null;
        } else {
            // Results come back in their toString form, so Math.max of 2 and 3 yields the string
            // "3.0".
            return v_result.toString();
        }
    }

    public static Object max(Object[] p_args) {
        Object v_result;
        if (p_args == null || p_args.length == 0) {
            return null;
        }
        try {
            // If every entry is null, nothing beats this starting value and -Double.MAX_VALUE is
            // returned.
            double v_result2 = -Double.MAX_VALUE;
            for (int i = 0; i < p_args.length; i++) {
                if (p_args[i] == null) {
                    
                } else {
                    double v_value2 = Expression.toDouble(p_args[i]);
                    if (v_value2 > v_result2) {
                        v_result2 = v_value2;
                    }
                }
            }
            v_result = new Double(v_result2);
        } catch (Exception e) {
            String v_result3 = null;
            for (int i = 0; i < p_args.length; i++) {
                if (p_args[i] == null) {
                    
                } else {
                    String v_value3 = p_args[i].toString();
                    if (StringHelper.compare(v_value3, v_result3) > 0) {
                        v_result3 = v_value3;
                    }
                }
            }
            v_result = v_result3;
        }
        return v_result;
    }

    /**
     * Same as max with the comparisons reversed, starting the numeric pass from Double.MAX_VALUE.
     */
    public static Object min(Object[] p_args) {
        Object v_result;
        if (p_args == null || p_args.length == 0) {
            return null;
        }
        try {
            double v_result2 = Double.MAX_VALUE;
            for (int i = 0; i < p_args.length; i++) {
                if (p_args[i] == null) {
                    
                } else {
                    double v_value2 = Expression.toDouble(p_args[i]);
                    if (v_value2 < v_result2) {
                        v_result2 = v_value2;
                    }
                }
            }
            v_result = new Double(v_result2);
        } catch (Exception e) {
            String v_result3 = null;
            for (int i = 0; i < p_args.length; i++) {
                if (p_args[i] == null) {
                    
                } else {
                    String v_value3 = p_args[i].toString();
                    if (StringHelper.compare(v_value3, v_result3) < 0) {
                        v_result3 = v_value3;
                    }
                }
            }
            v_result = v_result3;
        }
        return v_result;
    }
}
