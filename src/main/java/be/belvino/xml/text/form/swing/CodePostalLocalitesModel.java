/*
 * Loads locality names for a postal code from a server zip entry named after the code, cut at '('.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;

import java.net.URL;

public final class CodePostalLocalitesModel extends CodePostalModel {
	protected URL getURL(Params params, String cp) throws Exception
	{
		return params.clientXML.getRemoteFile("model/localites.zip/localite_" + cp + ".xml").toURI().toURL();
	}
	
	protected boolean shouldTruncate() {
        return true;
    }
}
