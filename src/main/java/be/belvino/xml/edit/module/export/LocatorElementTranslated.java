package be.belvino.xml.edit.module.export;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Element locator used to get translated elements. Creates them automatically and records
 * a tag.
 */
final class LocatorElementTranslated extends LocatorElement
{
	/**
	 * Language this locator is supposed to get.
	 */
	private final String lang;

	/**
	 * Flag indicating the element should be created when missing (the value is not empty).
	 */
	private final boolean shouldCreate;

	/**
	 * Indicates this element was created and should be inserted in the tag list.
	 */
	private boolean wasCreated;

	LocatorElementTranslated(Element parent, String tag, String lang, boolean shouldCreate)
	{
		super(parent, tag);
		// 'def' means the default language, which is written without xml:lang.
		this.lang = lang.equals("def") ? null : lang;
		this.shouldCreate = shouldCreate;
	}

	@Override
	Element get()
	{
		// The container is created and marked translate=true even when no translation ends up
		// being created.
		Element pelt = super.get();
		if (parent == null) return null;
		// Add translate=true to parent element
		pelt.setAttribute("translate", "true", ATomsNamespaceHelper.NAMESPACE);
		// Look for language
		Element e = null;
		for (Iterator<?> i = pelt.getChildren(tag).iterator(); i.hasNext();)
		{
			Element s = (Element) i.next();
			if (StringHelper.equals(lang, s.getAttributeValue("lang", Namespace.XML_NAMESPACE)))
			{
				e = s;
				break;
			}
		}
		// Add it if needed.
		if (e == null && shouldCreate)
		{
			// Only a non-empty value creates a missing translation; otherwise get returns null.
			e = new Element(tag);

			if (lang != null) e.setAttribute("lang", lang, Namespace.XML_NAMESPACE);
			pelt.addContent(e);
			// Tells the caller this translation is new and its container needs re-sorting.
			wasCreated = true;
		}
		return e;
	}

	/**
	 * Indicates the element row was created. It was not empty and needs to be inserted
	 * in the translation list.
	 * @return
	 */
	boolean wasCreated()
	{
		return wasCreated;
	}

}
