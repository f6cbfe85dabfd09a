/*
 * Binds a Swing text field to AbstractTranslatedComponent with one String per Locale, in the same
 * way as the text-area variant. The overrides let the base class read and write the field's text,
 * use the empty string as the default, and lock or unlock the field.
 */
package be.belvino.util.swing.translate;

import java.util.Locale;
import java.util.Map;

import javax.swing.JTextField;

public class TranslatedTextField extends AbstractTranslatedComponent<JTextField, String>
{
   public TranslatedTextField(final JTextField textField)
   {
      super(textField);
   }

   public TranslatedTextField(final JTextField textField, final Locale[] locales)
   {
      super(textField, locales);
   }

   public TranslatedTextField(final JTextField textField, final Map<Locale, String> values, final Map<Locale, ValueStatus> statuses)
   {
      super(textField, values, statuses);
   }
   public TranslatedTextField(JTextField textField, Map<Locale, String> values)
   {
        super(textField, values);
   }

	@Override
	protected String getDefaultValue()
	{
		return "";
	}

	@Override
	protected String getCurrentValue()
	{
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
		// Both calls are needed: read-only alone would still look active, while disabled also
		// greys the field out.
		component.setEditable(editable);
		component.setEnabled(editable);
	}
}
