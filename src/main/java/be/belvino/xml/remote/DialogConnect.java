/*
 * Connects through the Dialog base: the static connect builds a dialog for the user and returns
 * its client, which the overridden factory creates as ClientXML from the URL string.
 */
package be.belvino.xml.remote;

import be.belvino.remote.Client;
import be.belvino.remote.Dialog;

import java.net.URL;

public class DialogConnect extends Dialog {

	private DialogConnect(String user) throws Exception {
		super(user);
	}

	public static ClientXML connect(String user) throws Exception {
		return (ClientXML)new DialogConnect(user).client;
	}

	protected Client connect(String url, String user, String password) throws Exception {
		return new ClientXML(new URL(url), user, password);
	}
}
