/*
 * Stand-in for javax.jnlp.ServiceManager. Outside Java Web Start no JNLP service is available, so
 * lookup always throws; its callers then fall back to their other ways.
 */
package javax.jnlp;

public final class ServiceManager {

	private ServiceManager() {
	}

	public static Object lookup(String name) throws UnavailableServiceException {
		throw new UnavailableServiceException(name + ": not running under Java Web Start");
	}
}
