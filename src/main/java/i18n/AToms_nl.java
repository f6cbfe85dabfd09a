/*
 * Dutch bundle serving ATomsBase_nl translations, with the i18n.AToms bundle for the English
 * locale as parent.
 */
package i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public class AToms_nl extends ATomsBase_nl {
	public AToms_nl() {
		ResourceBundle bundle =
			ResourceBundle.getBundle(
				"i18n.AToms",
				new Locale("en", ""));
		setParent(bundle);
	}
}
