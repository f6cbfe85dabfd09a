/*
 * Adds alias tracking to localized elements. When the element has an ATOMS translate_alias
 * attribute, load() snapshots the per-locale values, and later saves flag with translate_modified
 * any locale whose value differs from that snapshot. Display names gain " (*)" for flagged or
 * changed locales. Without an alias the snapshot is null, and save removes any old flag.
 */
package be.belvino.modules.editor.config.jdom;

import be.belvino.util.ATomsNamespaceHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;

import org.jdom.Element;
import org.jdom.Namespace;

public abstract class LocalizedWithAlias<T> extends LocalizedElement<T>
{
	private final String alias;
	private Map<Locale, T> original;

	public LocalizedWithAlias(JComponent field, Element element, float weight)
	{
		super(field, element, weight);
		alias = element.getAttributeValue("translate_alias", ATomsNamespaceHelper.NAMESPACE);
		if (alias != null)
			lState.setText("@");
	}

	@Override
	public final void load()
	{
		super.load();
		if (alias != null)
			original = new HashMap<Locale, T>(getMap());
		else
			original = null;
	}

    /**
     * Defines value equality for change detection against the snapshot.
     */
    protected abstract boolean equals(T o1, T o2);

	@Override
	protected final String getDisplayName(Locale locale)
	{
		String str = super.getDisplayName(locale);
		if (alias != null)
		{
			Element e = find(locale);
			// A locale is marked when its stored child is already flagged or its current value
			// differs from the snapshot.
			if (e != null && ("true".equals(e.getAttributeValue("translate_modified", ATomsNamespaceHelper.NAMESPACE)) || 
							 !equals(get(locale), original.get(locale))))
				return str + " (*)";
		}
		return str;
	}

	@Override
	protected final String getInfo()
	{
		return (alias == null) ? null : ("@: " + alias);
	}

	@Override
	protected void save(Locale locale, Element element, T value)
	{
        // Applied to every saved child so that whitespace in the value is kept.
        element.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
		String mod = element.getAttributeValue("translate_modified", ATomsNamespaceHelper.NAMESPACE);
		if (original == null)
		{
			if (mod != null)
				element.removeAttribute("translate_modified", ATomsNamespaceHelper.NAMESPACE);
		}
		else if (!"true".equals(mod) && !equals(value, original.get(locale)))
			element.setAttribute("translate_modified", "true", ATomsNamespaceHelper.NAMESPACE);
	}
	
}
