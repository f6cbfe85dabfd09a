/*
 * Binds an MM media widget to a localized element. Media is an immutable snapshot of the media's
 * idr, idf and link name. These travel as ATOMS-namespace attributes: Media(Element) reads them,
 * Media.save writes or removes them, and getValue/setValue copy them from and to the widget. A
 * value with neither idr nor idf is empty, so saving it removes the locale child.
 */
package be.belvino.modules.editor.config.jdom;

import be.belvino.ui.player.MM;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;

import java.util.Locale;

import org.jdom.Element;

public final class LocalizedMM extends LocalizedElement<LocalizedMM.Media>
{
	private final MM mm;

	public LocalizedMM(MM field, Element element)
	{
		super(field, element, 0);
		this.mm = field;
		load();
	}

	protected final Media load(Element element)
	{
		return new Media(element);
	}

	protected final void save(Locale locale, Element element, Media value)
	{
		if (value == null)
			value = Media.NONE;
		value.save(element);
	}

	@Override
	protected Media getValue()
	{
		return new Media(mm);
	}

	@Override
	protected boolean isEmpty(Media value, boolean loose)
	{
		return (value == null) || (value.idr == null && value.idf == null);
	}

	@Override
	protected void setValue(Media value)
	{
		if (value == null)
			value = Media.NONE;
		mm.set(null, value.idr, value.idf, value.name);
	}

	public static final class Media
	{

		/**
		 * Used in place of null in save and setValue, so all attributes are removed and the widget
		 * fields are cleared.
		 */
		static final Media NONE = new Media(null, null, null);

		public final String idr;
		public final String idf;
		public final String name;

		Media(String id, String idf, String title)
		{
			this.idr = id;
			this.idf = idf;
			// The title is normalized through getStringOrNull, and save removes linkname whenever
			// name is null.
			this.name = StringHelper.getStringOrNull(title);
		}

		Media(Element element)
		{
			String idm = element.getAttributeValue("idr", ATomsNamespaceHelper.NAMESPACE);
			// Falls back to the idm attribute when idr is absent.
			if (idm == null)
				idm = element.getAttributeValue("idm", ATomsNamespaceHelper.NAMESPACE);
			this.idr = idm;
			this.idf = element.getAttributeValue("idf", ATomsNamespaceHelper.NAMESPACE);
			this.name = StringHelper.getStringOrNull(element.getAttributeValue("linkname", ATomsNamespaceHelper.NAMESPACE));
		}

		Media(MM mm)
		{
			this(mm.id, mm.idf, mm.getText());
		}

		public void save(Element element)
		{
			// A non-null id is written under both idm and idr so that readers of either attribute
			// find it. A null id removes both attributes.
			if (idr != null)
			{
				element.setAttribute("idm", idr, ATomsNamespaceHelper.NAMESPACE);
				element.setAttribute("idr", idr, ATomsNamespaceHelper.NAMESPACE);
			}
			else
			{
				element.removeAttribute("idr", ATomsNamespaceHelper.NAMESPACE);
				element.removeAttribute("idm", ATomsNamespaceHelper.NAMESPACE);
			}
			if (idf != null)
				element.setAttribute("idf", idf, ATomsNamespaceHelper.NAMESPACE);
			else
				element.removeAttribute("idf", ATomsNamespaceHelper.NAMESPACE);
			if (name != null)
				element.setAttribute("linkname", name, ATomsNamespaceHelper.NAMESPACE);
			else
				element.removeAttribute("linkname", ATomsNamespaceHelper.NAMESPACE);
		}
	}
}
