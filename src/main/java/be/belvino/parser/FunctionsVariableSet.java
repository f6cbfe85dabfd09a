/*
 * Resolves function calls for expressions. The names int, long, char, short, byte, float, double
 * and boolean convert their first argument, and if picks between two values. invoke, new and
 * dotted names such as java.lang.Math.abs call into Java through reflection. For reflective calls
 * each argument is mapped to a parameter type by getTypeForObject, and findMatchingMethod or
 * findMatchingConstructor then picks the most specific public overload, testing each parameter
 * with accepts. Any other name goes to VariableMap.defaultFunction, while variable lookup through
 * get is left to subclasses and resolves the receiver of a dotted call.
 */
package be.belvino.parser;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FunctionsVariableSet implements VariableSet {

    @Override
    public Object function(String name, Object[] params) throws NoSuchMethodException {
        if("int".equals(name)) {
            // Each conversion returns null for a missing or null first argument and returns an
            // argument already of the target type unchanged.
            if(params == null || params.length == 0 || params[0] == null)
                return null;
            if(params[0] instanceof Integer)
                return params[0];
            // Other numbers are truncated, e.g. 3.9 gives 3; anything else is parsed from its
            // text, so "3.5" throws NumberFormatException.
            if(params[0] instanceof Number)
                return new Integer(((Number)params[0]).intValue());
            return Integer.valueOf(params[0].toString());
        }
        if("long".equals(name)) {
            if(params == null || params.length == 0 || params[0] == null)
                return null;
            if(params[0] instanceof Long)
                return params[0];
            if(params[0] instanceof Number)
                return new Long(((Number)params[0]).longValue());
            return Long.valueOf(params[0].toString());
        }
        if("char".equals(name)) {
            if(params == null || params.length == 0 || params[0] == null)
                return null;
            if(params[0] instanceof Character)
                return params[0];
            // A number becomes the char with that code and text is parsed as an integer code, so
            // both 65 and "65" give 'A', not the first character.
            if(params[0] instanceof Number)
                return new Character((char)((Number)params[0]).intValue());
            return new Character((char)Integer.parseInt(params[0].toString()));
        }
        if("short".equals(name)) {
            if(params == null || params.length == 0 || params[0] == null)
                return null;
            if(params[0] instanceof Short)
                return params[0];
            // Narrowing wraps around, e.g. 40000 becomes -25536.
            if(params[0] instanceof Number)
                return new Short(((Number)params[0]).shortValue());
            return Short.valueOf(params[0].toString());
        }
        if("byte".equals(name)) {
            if(params == null || params.length == 0 || params[0] == null)
                return null;
            if(params[0] instanceof Byte)
                return params[0];
            // Narrowing wraps around, e.g. 200 becomes -56.
            if(params[0] instanceof Number)
                return new Byte(((Number)params[0]).byteValue());
            return Byte.valueOf(params[0].toString());
        }
        if("float".equals(name)) {
            if(params == null || params.length == 0 || params[0] == null)
                return null;
            if(params[0] instanceof Float)
                return params[0];
            if(params[0] instanceof Number)
                return new Float(((Number)params[0]).floatValue());
            return Float.valueOf(params[0].toString());
        }
        if("double".equals(name)) {
            if(params == null || params.length == 0 || params[0] == null)
                return null;
            if(params[0] instanceof Double)
                return params[0];
            if(params[0] instanceof Number)
                return new Double(((Number)params[0]).doubleValue());
            return Double.valueOf(params[0].toString());
        }
        if("boolean".equals(name)) {
            if(params == null || params.length == 0 || params[0] == null)
                return null;
            // Uses the expression truth rules: a number is true when its magnitude exceeds
            // 0.000001, and the strings "", "0", "0.0" and "false" in any case are false.
            return Expression.toBoolean(params[0]);
        }
        if("if".equals(name)) {
            // Exactly three arguments are required; both branch values arrive already evaluated
            // and one of them is returned, while any other count gives null.
            if(params != null && params.length == 3) {
                if(Expression.toBoolean(params[0]))
                    return params[1];
                return params[2];
            }
            return null;
        }
        // The branches below fill these in; a non-null typeAtPunchHole at the end selects a
        // reflective call of methodName on instance, which stays null for a static call, with
        // actualParams as arguments.
        String methodName = null;
        Class<?> typeAtPunchHole = null;
        Object instance = null;
        Object[] actualParams = params;
        if("invoke".equals(name)) {
            // signature : invoke(instance, methodName, [ param[0..n] ])
            if(params.length < 2)
                throw new IllegalArgumentException("invoke must have at least 2 arguments (the object and the name of the method to invoke, other parameters are parameters of the method)");
            // invoke(obj, "name", args...) calls a method found on the runtime class of obj; the
            // first two arguments are stripped from those passed on.
            instance = params[0];
            if(instance == null)
                throw new NullPointerException("first argument of invoke may not be null");
            if(params[1] instanceof String)
                methodName = (String)params[1];
            else
                throw new IllegalArgumentException("");
            typeAtPunchHole = instance.getClass();
            actualParams = new Object[params.length - 2];
            if(actualParams.length > 0)
                System.arraycopy(params, 2, actualParams, 0, actualParams.length);
        } else {
            if("new".equals(name)) {
                // signature : new(Class|String, [ param[0..n] ])
                if(params.length < 1)
                    throw new IllegalArgumentException("new must have at least 1 argument (either a Class isntance or the class name)");
                Class<?> type;
                // new accepts either a Class or a class name; an unknown name is reported as
                // NoSuchMethodException.
                if(params[0] instanceof Class<?>) {
                    type = (Class<?>)params[0];
                } else {
                    try {
                        type = Class.forName(String.valueOf(params[0]));
                    } catch (ClassNotFoundException e) {
                        throw new NoSuchMethodException("Not a valid class name: "+params[0]);
                    }
                }
                Object[] actualArgs = new Object[params.length - 1];
                System.arraycopy(params, 1, actualArgs, 0, actualArgs.length);
                Class<?>[] paramTypes = new Class[actualArgs.length];
                for(int i = actualArgs.length - 1; i >= 0; i--) {
                    paramTypes[i] = getTypeForObject(actualArgs[i]);
                }
                // The constructor is chosen from the argument types, so a null argument only
                // matches a parameter declared Object.
                Constructor<?> ctor = findMatchingConstructor(type, paramTypes);
                try {
                    return ctor.newInstance(actualArgs);
                } catch (Exception e) {
                    // Any failure inside the constructor or of the reflective call itself is
                    // wrapped in a RuntimeException; the method call below is handled the same
                    // way.
                    throw new RuntimeException("Error instanciating a new instance of "+type, e);
                }
            } else {
                // A dotted name is split at its last dot: "java.lang.Math.max" calls static max on
                // java.lang.Math. A prefix that is not a loadable class is looked up as a variable
                // instead, and the method is called on its value, e.g. "s.length" with s bound to
                // a String. Class.forName needs the fully qualified class name.
                int p = name.lastIndexOf('.');
                if(p > -1) {
                    methodName = name.substring(p+1);
                    String typeName = name.substring(0, p);
                    typeAtPunchHole = null;
                    try {
                        typeAtPunchHole = Class.forName(typeName);
                    } catch (ClassNotFoundException e) {
                        // not a class name, try a variable
                    }
                    if(typeAtPunchHole == null) {
                        try {
                            instance = get(typeName);
                        } catch (NoSuchFieldException e1) {
                            // instance is not defined
                        }
                        // An unknown or null variable leaves typeAtPunchHole null, so the call
                        // falls through to defaultFunction.
                        if(instance != null)
                            typeAtPunchHole = instance.getClass();
                    }
                }
            }
        }

        if(typeAtPunchHole != null) {
            Method method = null;
            Class<?>[] paramTypes;
            if(actualParams == null) {
                // params can be null here only on the dotted-name path, where it counts as a call
                // with no arguments.
                paramTypes = new Class[0];
            } else {
                paramTypes = new Class[actualParams.length];
                for(int i = actualParams.length - 1; i >= 0; i--) {
                    paramTypes[i] = getTypeForObject(actualParams[i]);
                }
            }
            method = findMatchingMethod(typeAtPunchHole, methodName, paramTypes);
            Object o = null;
            try {
                o = method.invoke(instance, actualParams);
            } catch (Exception e) {
                throw new RuntimeException("invalid method "+name, e);
            }
            return o;
        }

        // Reached for names no branch handled, including dotted names whose prefix resolves to
        // nothing.
        return VariableMap.defaultFunction(name, params);
    }

    /**
     * Wrapper objects map to their primitive types so that a method declared with int matches an
     * Integer argument, and accepts extends the match to the wrapper types; null maps to Object,
     * which only an Object parameter accepts.
     */
    private static Class<?> getTypeForObject(Object o) {
        if(o == null)
            return Object.class;
        if(o instanceof Integer)
            return Integer.TYPE;
        if(o instanceof Long)
            return Long.TYPE;
        if(o instanceof Character)
            return Character.TYPE;
        if(o instanceof Short)
            return Short.TYPE;
        if(o instanceof Byte)
            return Byte.TYPE;
        if(o instanceof Float)
            return Float.TYPE;
        if(o instanceof Double)
            return Double.TYPE;
        if(o instanceof Boolean)
            return Boolean.TYPE;
        return o.getClass();
    }

    /**
     * Plain assignability is tried first and there is no primitive widening, so an int argument
     * never fits a long parameter. The fallback boxes through a one-element array of the primitive
     * type, whose element's class is the wrapper: int yields Integer, so an int argument also fits
     * Integer, Number or Object parameters.
     */
    private static boolean accepts(Class<?> target, Class<?> source) {
        if (target.isAssignableFrom(source))
            return true;
        // a primitive argument type also fits its wrapper class and the wrapper's supertypes
        return source.isPrimitive() && target.isAssignableFrom(Array.get(Array.newInstance(source, 1), 0).getClass());
    }

    /**
     * Find a suitable public method for signature <tt>name(paramTypes...)</tt> in the first public
     * class of the superclass <tt>extends</tt> chain of <tt>type</tt>, or in a public interface of
     * the non-public classes before it.
     *
     */
    private static Method findMatchingMethod(Class<?> type, String name, Class<?>[] paramTypes) throws NoSuchMethodException {
        // Candidates are scanned from last to first, and one whose every parameter accepts its
        // argument replaces the best so far unless one of its parameters is wider than the best's.
        // With an int argument, f(int) beats f(Object) in either order, because Object accepts int
        // while int does not accept Object. Among candidates with equal parameter types the lowest
        // index wins, so interface methods gathered first beat the public class's own.
        Method[] allMethods;
        Method m = null;
        List<Method> candidates = new ArrayList<Method>();
        while(true) {
            // Methods of a non-public class are gathered only through its public interfaces; the
            // climb stops at the first public class, whose getMethods supply the rest.
            if(Modifier.isPublic(type.getModifiers())) {
                // class in the chain is public, thus should respond to getMethods()
                break;
            }
            // the public interfaces of a non-public class still respond to getMethods()
            for(Class<?> i : type.getInterfaces()) {
                if(Modifier.isPublic(i.getModifiers()))
                    candidates.addAll(Arrays.asList(i.getMethods()));
            }
            // go up the chain
            type = type.getSuperclass();
        }

        {
            // select the public method overload closest to our signature
            candidates.addAll(Arrays.asList(type.getMethods()));
            allMethods = candidates.toArray(new Method[candidates.size()]);
            Class<?>[] types = null;
            for(int i = allMethods.length - 1; i >= 0; i--) {
                if(name.equals(allMethods[i].getName())) {
                    Class<?>[] moreConcreteTypes = allMethods[i].getParameterTypes();
                    // Only overloads with the same number of parameters are considered, so a
                    // varargs method is matched only when its array is passed as one argument.
                    if(moreConcreteTypes.length != paramTypes.length)
                        continue;
                    int j;
                    for(j = moreConcreteTypes.length - 1; j >= 0; j--) {
                        if (!accepts(moreConcreteTypes[j], paramTypes[j]))
                            break; // fails !!
                        // types holds the parameter types of the best match so far; an equal type
                        // passes both tests and keeps the loop going.
                        if (types == null || !accepts(moreConcreteTypes[j], types[j]))
                            continue; // more concrete than previous
                        else if (moreConcreteTypes[j] != types[j]) break; // previous is more concrete, keep it
                    }
                    // j stays at or above zero only when some parameter broke the loop.
                    if(j >= 0)
                        continue;
                    // all parameters match, select this one
                    m = allMethods[i];
                    types = moreConcreteTypes;
                }
            }
        }

        // The message lists the argument types, e.g. Method foo(int,java.lang.String) not found in
        // class class a.B, naming the public class the climb reached.
        if(m == null) {
            // we didn't find any match
            StringBuilder sb = new StringBuilder();
            sb.append("Method ");
            sb.append(name);
            sb.append('(');
            for(int i = 0; i < paramTypes.length; i++) {
                if (i > 0)
                    sb.append(',');
                sb.append(paramTypes[i].getName());
            }
            sb.append(") not found in class ");
            sb.append(type);
            throw new NoSuchMethodException(sb.toString());
        }

        return m;
    }

    /**
     * Find a suitable public constructor for signature <tt>class(paramTypes...)</tt> in the first public
     * class of the superclass <tt>extends</tt> chain of <tt>type</tt>.
     *
     */
    private static Constructor<?> findMatchingConstructor(Class<?> type, Class<?>[] paramTypes) throws NoSuchMethodException {
        // Selects the same way as findMatchingMethod, but over the public constructors of the
        // first public class in the superclass chain; no interfaces are consulted.
        Constructor<?>[] allConstructors;
        Constructor<?> m = null;
        while(true) {
            if(Modifier.isPublic(type.getModifiers())) {
                // class in the chain is public, thus should respond to getConstructors()
                break;
            }
            // go up the chain
            type = type.getSuperclass();
        }

        {
            // select the public constructor overload closest to our signature
            allConstructors = type.getConstructors();
            Class<?>[] types = null;
            for(int i = allConstructors.length - 1; i >= 0; i--) {
                Class<?>[] moreConcreteTypes = allConstructors[i].getParameterTypes();
                if(moreConcreteTypes.length != paramTypes.length)
                    continue;
                int j;
                for(j = moreConcreteTypes.length - 1; j >= 0; j--) {
                    if (!accepts(moreConcreteTypes[j], paramTypes[j]))
                        break; // fails !!
                    if (types == null || !accepts(moreConcreteTypes[j], types[j]))
                        continue; // more concrete than previous
                    else if (moreConcreteTypes[j] != types[j]) break; // previous is more concrete, keep it
                }
                if(j >= 0)
                    continue;
                // all parameters match, select this one
                m = allConstructors[i];
                types = moreConcreteTypes;
            }
        }

        // Produces a message such as Constructor (int) not found in class class a.B.
        if(m == null) {
            // we didn't find any match
            StringBuilder sb = new StringBuilder();
            sb.append("Constructor ");
            sb.append('(');
            for(int i = 0; i < paramTypes.length; i++) {
                if (i > 0)
                    sb.append(',');
                sb.append(paramTypes[i].getName());
            }
            sb.append(") not found in class ");
            sb.append(type);
            throw new NoSuchMethodException(sb.toString());
        }

        return m;
    }

}
