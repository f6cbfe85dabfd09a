/*
 * Per-locale status and display text, read by the group's tooltips and popup labels.
 */
package be.belvino.util.swing.translate;

import java.util.Locale;

public interface TranslatedComponent extends LocaleChangeListener
{
	public ValueStatus getValueStatus(Locale locale);
	public String getDisplayValue(Locale locale);
}
