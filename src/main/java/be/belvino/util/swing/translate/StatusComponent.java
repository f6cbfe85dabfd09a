/*
 * A translated component whose per-locale status the popup and clicks can change.
 */
package be.belvino.util.swing.translate;

import java.util.Locale;

public interface StatusComponent extends TranslatedComponent
{
	public void setValueStatus(Locale locale, ValueStatus valueStatus);
}
