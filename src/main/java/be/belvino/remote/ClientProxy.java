/*
 * Builds a dynamic proxy that turns calls on a service interface into named requests through the
 * inherited Client.send overloads. getSpecializedClient makes one ClientProxy bound to a servlet,
 * records the interface's streaming methods and returns the proxy typed as InterfaceClient. invoke
 * then runs InterfaceClient methods on this object and sends every other call to the server by
 * name with its arguments.
 */
package be.belvino.remote;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;

public class ClientProxy extends Client implements InvocationHandler {

    public ClientProxy(URL codeBase, String servlet, String user, String password) throws MalformedURLException {
        super(codeBase, servlet, user, password);
    }

    public ClientProxy(Client cln, String servlet) throws MalformedURLException {
        super(cln, servlet);
    }

    public static InterfaceClient getSpecializedClient(Client cln, Class<?> inter) throws MalformedURLException, NoSuchFieldException, IllegalAccessException {
        // The interface must declare a public static String field SERVLET; get(null) reads it
        // without an instance, and a missing field raises NoSuchFieldException.
        String servlet = ((String) inter.getField("SERVLET").get(null));
        return getSpecializedClient(cln, servlet, inter);
    }

    @SuppressWarnings("unchecked")
    public static InterfaceClient getSpecializedClient(Client cln, String servlet, Class<?> inter) throws MalformedURLException {
        Class<?>[] proxyInterfaces;
        // InterfaceClient is added only when inter does not already extend it, so the returned
        // proxy can be cast to InterfaceClient in both cases.
        if (InterfaceClient.class.isAssignableFrom(inter))
            proxyInterfaces = new Class[]{inter};
        else
            proxyInterfaces = new Class[]{InterfaceClient.class, inter};
        ClientProxy proxy = new ClientProxy(cln, servlet);
        Method[] methods = inter.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class<?>[] params = methods[i].getParameterTypes();
            // A method counts as streaming when its first parameter is an OutputStream and it
            // returns an InputStream, e.g. InputStream fetch(OutputStream out, String id); these
            // go into the inherited streamingMethods collection.
            if (params.length > 0 && params[0] == OutputStream.class && methods[i].getReturnType() == InputStream.class)
                proxy.streamingMethods.add(methods[i]);
        }
        return (InterfaceClient) Proxy.newProxyInstance(ClientProxy.class.getClassLoader(), proxyInterfaces, proxy);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (InterfaceClient.class.equals(method.getDeclaringClass())) {
            // InterfaceClient calls are matched by name and parameter types against this object's
            // own public methods and run locally instead of going to the server.
            Method m = getClass().getMethod(method.getName(), method.getParameterTypes());
            try {
                return m.invoke(this, args);
            } catch (InvocationTargetException ite) {
                // Unwraps the reflection wrapper so the caller sees the exception the target
                // method threw; the wrapper is rethrown only when it has no cause.
                if (ite.getCause() != null)
                    throw ite.getCause();
                else
                    throw ite;
            }
        }
        // A proxy passes null rather than an empty array for a method without parameters, so this
        // is the no-argument case.
        if (args == null)
            return send(method.getName());
        // Each arity has its own send overload taking the method name and the arguments in
        // declared order, e.g. getPrice("A1", 3) becomes send("getPrice", "A1", 3).
        switch (args.length) {
            case 1:
                return send(method.getName(), args[0]);
            case 2:
                return send(method.getName(), args[0], args[1]);
            case 3:
                return send(method.getName(), args[0], args[1], args[2]);
            case 4:
                return send(method.getName(), args[0], args[1], args[2], args[3]);
            case 5:
                return send(method.getName(), args[0], args[1], args[2], args[3], args[4]);
            case 6:
                return send(method.getName(), args[0], args[1], args[2], args[3], args[4], args[5]);
            case 7:
                return send(method.getName(), args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
            case 8:
                return send(method.getName(), args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
            case 9:
                return send(method.getName(), args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8]);
            case 10:
                return send(method.getName(), args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9]);
            case 11:
                return send(method.getName(), args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9], args[10]);
            case 12:
                return send(method.getName(), args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9], args[10], args[11]);
            // Calls with more than twelve arguments are not sent; they return null.
            default:
                return null;
        }
    }
}
