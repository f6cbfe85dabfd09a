/*
 * Part of the server stand-in (see StandInServer): base of its endpoints. A subclass serves one
 * servlet path; its public methods are the remote methods, chosen by name and by the classes of the
 * arguments that the client sends, a boxed argument matching a primitive parameter. A method whose
 * first parameter is an OutputStream is a streaming call: the client sends null in its place and
 * reads what the method writes. One instance serves one call, made by the user whose login and
 * password came with it. A method that no subclass has answers an error that names it.
 */
package server;

import be.belvino.remote.MethodCall;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;

import com.sun.net.httpserver.HttpExchange;

public class Service {

	/** The store shared by all endpoints. Calls run while holding its lock. */
	protected Store store;
	/** The calling user, a user element of the store; null for plain requests. */
	protected Element user;
	/** The uid of the calling client ("c") and its UI locale ("l", may be null). */
	protected String uid;
	protected Locale locale;

	/** The public method of this endpoint with this name that takes these argument classes (null: a null argument). */
	final Method find(String name, Class<?>[] types) throws NoSuchMethodException {
		for (Method m : getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != types.length || !Service.class.isAssignableFrom(m.getDeclaringClass())) {
				continue;
			}
			final Class<?>[] p = m.getParameterTypes();
			int i = 0;
			while (i < p.length && (types[i] == null ? !p[i].isPrimitive() : MethodType.methodType(p[i]).wrap().returnType().isAssignableFrom(types[i]))) {
				i++;
			}
			if (i == p.length) {
				return m;
			}
		}
		throw new NoSuchMethodException("method not implemented by the server stand-in: " + getClass().getSimpleName() + "." + name);
	}

	/** Calls the method; the exception of the method itself comes out unwrapped. */
	final Object call(Method method, Object[] args, boolean lock) throws Exception {
		try {
			if (!lock) {
				return method.invoke(this, args);
			}
			synchronized (store) {
				return method.invoke(this, args);
			}
		} catch (InvocationTargetException e) {
			final Throwable t = e.getCause();
			throw t instanceof Exception ? (Exception) t : new Exception(t.toString(), t);
		}
	}

	/**
	 * Several calls in one request: one object per call in an object stream, its result or its
	 * exception; a document or a file is announced by the client's StreamingSpecial and follows
	 * gzipped. After an exception, the calls stop unless the call asked to continue.
	 */
	public void multipleSend(OutputStream out, MethodCall<?>[] calls) throws Exception {
		final ObjectOutputStream stream = new ObjectOutputStream(out);
		for (MethodCall<?> call : calls) {
			final Object[] args = call.parameters == null ? new Object[0] : call.parameters;
			final Class<?>[] types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) {
				types[i] = args[i] == null ? null : args[i].getClass();
			}
			Object result;
			try {
				result = call(find(call.methodName, types), args, true);
			} catch (Exception e) {
				result = new Exception(StandInServer.message(e));
			}
			if (result instanceof Document || result instanceof File) {
				stream.writeObject(special(result instanceof File ? "FILE" : "XML"));
				if (result instanceof File) {
					stream.writeInt((int) ((File) result).length());
				}
				StandInServer.gzip(stream, result);
			} else {
				stream.writeObject(result);
			}
			if (result instanceof Exception && !call.continueOnError) {
				break;
			}
		}
		stream.flush();
	}

	/** The client's marker (a class of its remote package) for a document or a file that follows. */
	private static Object special(String type) throws Exception {
		final Class<?> c = Class.forName("be.belvino.remote.StreamingSpecial");
		final Class<?> t = Class.forName("be.belvino.remote.StreamingSpecial$Type");
		final Constructor<?> constructor = c.getDeclaredConstructor(t);
		constructor.setAccessible(true);
		for (Object o : t.getEnumConstants()) {
			if (((Enum<?>) o).name().equals(type)) {
				return constructor.newInstance(o);
			}
		}
		throw new IllegalArgumentException(type);
	}

	/** Answers a request to this path that is not a remote call (a plain GET or form POST). None by default. */
	protected void plain(HttpExchange exchange) throws IOException {
		StandInServer.text(exchange, 404, "not served by the server stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
	}
}
