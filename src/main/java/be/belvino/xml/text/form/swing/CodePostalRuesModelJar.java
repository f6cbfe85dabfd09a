/*
 * Loads street names for a postal code from a server jar entry named after the code, without
 * truncation.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;

import java.net.URL;

public final class CodePostalRuesModelJar extends CodePostalModel {
	protected URL getURL(Params params, String cp) throws Exception
	{
		return params.clientXML.getRemoteFile("model/rues.jar/rue_" + cp + ".xml").toURI().toURL();
	}
	
	protected boolean shouldTruncate() {
        return false;
    }
}
