/*
 * Stand-in for javax.jnlp.UnavailableServiceException: what ServiceManager.lookup throws when the
 * program does not run under Java Web Start.
 */
package javax.jnlp;

public class UnavailableServiceException extends Exception {

	public UnavailableServiceException(String message) {
		super(message);
	}
}
