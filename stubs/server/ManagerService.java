/*
 * Part of the server stand-in (see StandInServer): the /servlet/Manager endpoint (users, groups and
 * rights), called by the client's ClientUSER. Each public method answers the client method of the
 * same name.
 */
package server;

import be.belvino.util.StringHelper;

import java.util.List;

import org.jdom.Element;

public class ManagerService extends Service {

	/** The modules that have rights. */
	public String[] getModules() {
		final List<Element> modules = store.list("module");
		final String[] codes = new String[modules.size()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = modules.get(i).getAttributeValue("code");
		}
		return codes;
	}

	/** Sets the caller's password, sent encrypted; an empty one is refused. */
	public void changePasword(String password) {
		password = StringHelper.decrypt(password);
		if (password == null || password.length() == 0) {
			throw new IllegalArgumentException("changePasword: empty password refused");
		}
		user.setAttribute("password", password);
	}
}
