/*
 * Loads locality names for a postal code from a class path resource, cutting each at its first
 * '('.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;

import java.net.URL;

public final class CodePostalLocalitesModelLocal extends CodePostalModel {
	protected URL getURL(Params params, String cp) throws Exception
	{
		return getClass().getClassLoader().getResource("models/localites/localite_" + cp + ".xml");
	}
	
	protected boolean shouldTruncate() {
        return true;
    }
}
