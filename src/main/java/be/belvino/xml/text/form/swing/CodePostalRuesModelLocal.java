/*
 * Loads street names for a postal code from a class path resource named after the code,
 * untruncated.
 */
package be.belvino.xml.text.form.swing;

import be.belvino.atoms.Params;

import java.net.URL;

public final class CodePostalRuesModelLocal extends CodePostalModel {
	protected URL getURL(Params params, String cp) throws Exception
	{
		return getClass().getClassLoader().getResource("models/rues/rue_" + cp + ".xml");
	}
	
	protected boolean shouldTruncate() {
        return false;
    }
}
