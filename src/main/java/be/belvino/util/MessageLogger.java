/*
 * Receives log messages, with an optional exception in the second form.
 */
package be.belvino.util;

public interface MessageLogger {
	void log(String message);	
	void log(String message,Exception exception);
}
