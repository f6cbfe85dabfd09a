/*
 * Binds a Swing text component to localized string values kept as element text, with alias
 * tracking inherited from LocalizedWithAlias. The component passed to the superclass may be a
 * wrapper such as a scroll pane, so setEnabled also forwards to the text field itself. The static
 * getText looks up a locale's text directly in the element, without using an editor.
 */
package be.belvino.modules.editor.config.jdom;

import be.belvino.util.StringHelper;

import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import org.jdom.Element;
import org.jdom.Namespace;

public abstract class LocalizedTextComponent extends LocalizedWithAlias<String>
{
	private final JTextComponent field;

	public LocalizedTextComponent(JTextComponent field, JComponent panel, Element element, float weight)
	{
		super(panel, element, weight);
		this.field = field;
		load();
	}

	public final JTextComponent getTextField()
	{
		return field;
	}

	@Override
	public final void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		field.setEnabled(enabled);
	}

	@Override
	protected final boolean equals(String o1, String o2)
	{
		return StringHelper.equals(o1, o2);
	}

	protected final String load(Element element)
	{
		return element.getText();
	}

	protected final void save(Locale locale, Element element, String value)
	{
		// The superclass call adds xml:space="preserve" so that leading and trailing whitespace in
		// the text survives.
		super.save(locale, element, value);
		element.setText(value);
	}

	@Override
	protected final String getValue()
	{
		return field.getText();
	}

	@Override
	protected final void setValue(String value)
	{
		field.setText(value);
	}

	@Override
	protected boolean isEmpty(String value, boolean loose)
	{
		return (value == null) || (value.length() == 0);
	}


	public static String getDefaultText(Element e)
	{
		return getText(e, null);
	}

	/**
	 * Returns the first non-empty child whose xml:lang equals lng. Failing that, it returns the
	 * last non-empty child without a lang, and failing that, the element's own text. For example,
	 * with children fr:"Bonjour" and unlabelled "Hello", lng "fr" gives "Bonjour" and lng "nl"
	 * gives "Hello".
	 */
	public static String getText(Element elm, String lng)
	{
		if (elm == null)
			return null;
		String text = null;
        String val;
		List<Element> list = elm.getChildren(elm.getName());
		for (Element e : list)
		{
            val = e.getAttributeValue("lang", Namespace.XML_NAMESPACE);
			String text2 = e.getText();
			if (text2 != null && text2.length() > 0)
			{
				if (StringHelper.equals(val, lng))
					return text2;
				else if (val == null)
					text = text2;
			}
		}
		if (text != null && text.length() > 0)
			return text;
		return elm.getText();
	}

}
