/*
 * Combines the mailing and client interfaces and holds the mailing servlet path.
 */
package be.belvino.mailing;

import be.belvino.remote.InterfaceClient;

public interface ClientMailing extends InterfaceMailing, InterfaceClient {

    public static final String SERVLET = "/servlet/Mailing";
    
}
