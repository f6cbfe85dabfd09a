/*
 * Stand-in for the Java Web Start service javax.jnlp.BasicService. Java Web Start is a host
 * program that is not present here; ServiceManager never hands out this service.
 */
package javax.jnlp;

import java.net.URL;

public interface BasicService {

	URL getCodeBase();

	boolean isOffline();

	boolean isWebBrowserSupported();

	boolean showDocument(URL url);
}
