/*
 * Binds a Swing text area to AbstractTranslatedComponent, keeping one String per Locale. The
 * overrides let the base class read and write the area's text, give it the empty string as the
 * default value, and lock or unlock the area.
 */
package be.belvino.util.swing.translate;

import java.util.Locale;
import java.util.Map;

import javax.swing.JTextArea;

/**
** Extension of  {@link AbstractTranslatedComponent AbstractTranslatedComponent}
** to translate a text area
**
** @see AbstractTranslatedComponent
**/

public class TranslatedTextArea extends AbstractTranslatedComponent<JTextArea, String>
{
   public TranslatedTextArea(final JTextArea textArea)
   {
      super(textArea);
   }

   public TranslatedTextArea(final JTextArea textArea, final Locale[] locales)
   {
      super(textArea, locales);
   }

   public TranslatedTextArea(final JTextArea textArea, final Map<Locale, String> values, final Map<Locale, ValueStatus> statuses)
   {
      super(textArea, values, statuses);
   }
   public TranslatedTextArea(JTextArea textArea, Map<Locale, String> values)
	 {
	      super(textArea, values);
	 }

	@Override
	protected String getDefaultValue()
	{
		return "";
	}

	@Override
	protected String getCurrentValue()
	{
		// Reads the live text, so whatever the user has typed is what the base class receives.
		return component.getText();
	}

	@Override
	protected void setCurrentValue(String value)
	{
		component.setText(value);
	}



	@Override
	protected void setEditable(boolean editable)
	{
		// Disabling as well as making it read-only greys the area out and stops all user input,
		// not just typing.
		component.setEditable(editable);
		component.setEnabled(editable);
	}
}
