/*
 * Loads locality names for a postal code from a server jar entry named after the code, cut at '('.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;

import java.net.URL;

public final class CodePostalLocalitesModelJar extends CodePostalModel {
	protected URL getURL(Params params, String cp) throws Exception
	{
		return params.clientXML.getRemoteFile("model/localites.jar/localite_" + cp + ".xml").toURI().toURL();
	}
	
	protected boolean shouldTruncate() {
        return true;
    }
}
