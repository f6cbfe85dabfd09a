/*
 * Stores the per-locale values of one setting as child elements of a JDOM element; each child has
 * the parent's name and an xml:lang attribute. load(Locale) and save(Locale, T) locate the child
 * with find and hand conversion to the subclass's load(Element) and save(Locale, Element, T).
 * get() marks the element as translated, saves, then rebuilds its content as the language children
 * sorted by lang. An element without the translate attribute holds one value in itself, and that
 * value is read only for the default or null locale.
 */
package be.belvino.modules.editor.config.jdom;

import be.belvino.modules.editor.config.LocalizedComponent;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;

public abstract class LocalizedElement<T> extends LocalizedComponent<T>
{
	protected final Element element;

	public LocalizedElement(JComponent field, Element element, float weight)
	{
		super(field, weight);
		this.element = element;
	}

	/**
	 * The translate flag is set before save() so that the element is treated as per-locale from
	 * now on. Afterwards all content is detached, and only children named like the parent are put
	 * back, in lang order. Any other text or element content is dropped.
	 */
	public final Element get()
	{
		element.setAttribute("translate", "true", ATomsNamespaceHelper.NAMESPACE);
		save();
		List<Element> lsts = new ArrayList<Element>();
		List<Content> list = element.getContent();
		while (!list.isEmpty())
		{
			// detach() removes the node from the live content list, so the list shrinks on each
			// pass and the loop ends.
			Content child = list.get(0).detach();
			if (child instanceof Element && ((Element) child).getName().equals(element.getName()))
				lsts.add((Element) child);
		}
		if (!lsts.isEmpty())
		{
			Collections.sort(lsts, LOCALE_COMPARATOR);
			for (Element e : lsts)
				this.element.addContent(e);
		}
		return element;
	}

	protected abstract T load(Element element);

	protected abstract void save(Locale locale, Element element, T value);

	/**
	 * Searches only direct children that share the parent's name and returns the first whose
	 * xml:lang equals the locale's string form, or null when there is none.
	 */
	protected final Element find(Locale locale)
	{
		String lg = (locale == null) ? null : StringHelper.localeToString(locale);
		List<Element> list;
		list = element.getChildren(element.getName());
		for (Element e : list)
		{
			String l = e.getAttributeValue("lang", Namespace.XML_NAMESPACE);
			if (StringHelper.equals(lg, l))
				return e;
		}
		return null;
	}

	@Override
	protected final T load(Locale locale)
	{
		// Untranslated element: the element itself is the single value, so it is visible only
		// under the default locale.
		if (this.element.getAttribute("translate", ATomsNamespaceHelper.NAMESPACE) == null)
		{
			if (locale == null || locale.equals(getDefaultLocale()))
				return load(this.element);
			return null;
		}

		Element element = find(locale);
		if (element != null)
			return load(element);
		return null;
	}

	@Override
	protected final void save(Locale locale, T value)
	{
		Element element = find(locale);
		// An empty value deletes that locale's child rather than writing an empty one.
		if (isEmpty(value, false))
		{
			if (element != null)
				element.detach();
			return;
		}
		if (element == null)
		{
			element = new Element(this.element.getName());
			// A null locale yields a child without xml:lang, which is the unlabelled default
			// entry.
			if (locale != null)
                element.setAttribute("lang", StringHelper.localeToString(locale), Namespace.XML_NAMESPACE);
			this.element.addContent(element);
		}
		save(locale, element, value);
	}

	private static final Comparator<Element> LOCALE_COMPARATOR = new Comparator<Element>()
	{
		public int compare(Element e1, Element e2)
		{
            String l1 = e1.getAttributeValue("lang", Namespace.XML_NAMESPACE);
            String l2 = e2.getAttributeValue("lang", Namespace.XML_NAMESPACE);
            return StringHelper.compare(l1, l2);
		}
	};

}
