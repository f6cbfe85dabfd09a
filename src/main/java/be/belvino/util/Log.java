/*
 * Unwraps exception chains and renders stack traces; log prints only the throwable that getCause
 * reaches, while getString prints the given one.
 */
package be.belvino.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

public final class Log {
	public static Throwable getCause(Throwable x){
		return getCause(x,null);
	}

	/**
	 * At each step, an SQLException is swapped for the last exception in its getNextException
	 * chain. The walk stops at the first throwable assignable to cause, or where getCause is null;
	 * null input returns null.
	 */
	public static Throwable getCause(Throwable x,Class<? extends Throwable> cause){
		while(x!=null){
			if(x instanceof SQLException) x = getFirstSQLException((SQLException)x);
			if(cause!=null && cause.isAssignableFrom(x.getClass())) break;
			Throwable next = x.getCause();
			if(next==null) break;
			x = next;
		}
		return x;
	}

	public static SQLException getFirstSQLException(SQLException x){
		SQLException next = x.getNextException();
		while(next!=null){
			x = next;
			next = x.getNextException();
		}
		return x;
	}

	/**
	 * Log exception on standard error
	 * @param t exception
	 */
	public static void log(Throwable t){
		getCause(t).printStackTrace();
	}

	public static String getString(Throwable t){
		StringWriter sw = new StringWriter(1024);
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
