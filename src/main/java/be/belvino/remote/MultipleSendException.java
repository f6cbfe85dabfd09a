/*
 * Unchecked exception thrown by MultipleSendIterator when reading a result fails or the server
 * returns an exception.
 */
package be.belvino.remote;

public class MultipleSendException extends RuntimeException {
	public MultipleSendException(Throwable cause) {
		super(cause);
	}

	public MultipleSendException(String message, Throwable cause) {
		super(message, cause);
	}
}
