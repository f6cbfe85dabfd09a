/*
 * Loads street names for a postal code from a server zip entry named after the code, without
 * truncation.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;

import java.net.URL;

public final class CodePostalRuesModel extends CodePostalModel {
	protected URL getURL(Params params, String cp) throws Exception
	{
		return params.clientXML.getRemoteFile("model/rues.zip/rue_" + cp + ".xml").toURI().toURL();
	}
	
	protected boolean shouldTruncate() {
        return false;
    }
}
