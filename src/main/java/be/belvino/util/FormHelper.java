/*
 * Holds form-name checks and locale filtering for JDOM form trees. isPortlet decides whether a
 * form name belongs to a portlet list. filterLocale walks an element tree down to each "component"
 * element, where it swaps translated children into the elements they name.
 */
package be.belvino.util;

import be.belvino.portlet.locale.LocalizedXML;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;

public final class FormHelper
{
	private FormHelper() {}
	
	private static final HashSet<String> OLD_PORTLETS = new HashSet<String>(Arrays.asList(new String[]{
		"pageConfig"
		, "pageDescription"
		, "pageFragment"
		, "pageFragments"
		, "portletConfig"
	}));
	
	public static boolean isOldPortlet(String formName)
	{
		return (formName != null)? OLD_PORTLETS.contains(formName):false;
	}
	
	public static boolean isPortlet(String formName)
	{
		return isPortlet(formName, null);
	}
	
	/**
	 * A null list uses the default names "zone" and "html", and an empty list accepts only a null
	 * form name. Any other list is split on semicolons, and a null form name is then always
	 * accepted, e.g. "zone;menu" accepts "menu" but not "html".
	 */
	public static boolean isPortlet(String formName, String portlets)
	{
		HashSet<String> hs = new HashSet<String>(Arrays.asList(new String[]{
			"zone"
			, "html"
		}));
		
		if (portlets == null)
		{
			return (formName != null)? hs.contains(formName):false;
		}
		
		if (portlets.equals(""))
		{
			return (formName == null);
		}
		
		hs.clear();
		for (final StringTokenizer st=new StringTokenizer(portlets, ";"); st.hasMoreTokens();)
			hs.add(st.nextToken());
		
		return (formName == null)? true:hs.contains(formName);
	}
	
	public final static org.jdom.filter.Filter TRANSLATED_ELEMENTS = new org.jdom.filter.Filter()
	{
		@Override
		public boolean matches(Object obj)
		{
			if (obj instanceof Element)
			{
				final Element elem = (Element)obj;
				return "true".equals(elem.getAttributeValue(ATomsNamespaceHelper.ATTRIBUTE_TRANSLATE, ATomsNamespaceHelper.NAMESPACE));
			}
			return false;
		}
	};
	
	public static void filterLocale(final Element component, final Locale locale)
	{
		if ("component".equals(component.getName()))
		{
			final Iterator it = component.getContent(TRANSLATED_ELEMENTS).iterator();
			if (it.hasNext())
			{
				final Map<String, Element> translatedtMap = new HashMap<String, Element>();
				while (it.hasNext())
				{
					final Element content = (Element)it.next();
					final String property = content.getAttributeValue("property");
					// Only elements whose property starts with "@translate:" are removed from the
					// component. For each one, the localized version for the locale is kept under
					// the property minus that prefix, and a missing translation just drops the
					// element.
					if (property != null && property.startsWith("@translate:"))
					{
						it.remove();
						content.detach();
						Element translated = new LocalizedXML(content, content.getName()).get(locale);
						if (translated != null)
						{
							translated.detach();
							translatedtMap.put(property.substring("@translate:".length()), translated);
						}
					}
				}
				// Each remaining child whose property equals a key gets its whole content
				// replaced, e.g. "@translate:title" fills the child with property="title".
				if (!translatedtMap.isEmpty())
				{
					for (Iterator it2 = component.getChildren().iterator(); it2.hasNext();)
					{
						Element element = (Element)it2.next();
						Element translated = translatedtMap.get(element.getAttributeValue("property"));
						if (translated != null)
						{
							element.getContent().clear();
							JDomHelper.moveContent(translated, element);
						}
					}
				}
			}
		}
		else
		{
			// Any other element is left unchanged itself, and the search continues in each of its
			// children.
			for (Iterator it2 = component.getChildren().iterator(); it2.hasNext();)
			{
				Element child = (Element)it2.next();
				filterLocale(child, locale);
			}
		}
		
	}
}
