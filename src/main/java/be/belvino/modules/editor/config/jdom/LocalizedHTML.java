/*
 * Edits a localized HTML fragment in an HtmlEditor wrapped in a scroll pane. Values are "html"
 * elements carrying the ATOMS-namespace type attribute. Each locale child holds one cloned value
 * element as its only content. load returns a clone of the first child element, or a clone of
 * EMPTY when there is none.
 */
package be.belvino.modules.editor.config.jdom;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.xml.text.HtmlEditor;

import java.util.List;
import java.util.Locale;

import javax.swing.JScrollPane;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Text;

public final class LocalizedHTML extends LocalizedWithAlias<Element>
{
	/**
	 * Shared template; it is cloned wherever it becomes a value, so editing a value cannot alter
	 * it.
	 */
	private static final Element EMPTY = new Element("html").setAttribute("type", "html", ATomsNamespaceHelper.NAMESPACE);
	private final HtmlEditor html;

	public LocalizedHTML(HtmlEditor field, Element element)
	{
		super(new JScrollPane(field), element, 1);
		this.html = field;
		load();
	}

	@Override
	protected final boolean equals(Element o1, Element o2)
	{
		return JDomHelper.equals(o1, o2, true);
	}

	@SuppressWarnings("unchecked")
	protected Element load(Element element)
	{
		List<Element> list = element.getChildren();
		if (!list.isEmpty())
			return (Element) list.get(0).clone();
		return (Element) EMPTY.clone();
	}

	protected void save(Locale locale, Element element, Element value)
	{
		// Runs first so that xml:space and translate_modified are set before the content is
		// replaced.
		super.save(locale, element, value);

		// The old content is cleared so that the child keeps exactly one html element.
		element.getContent().clear();
		element.addContent((Element) value.clone());
	}

	@Override
	protected Element getValue()
	{
		Element elm = (Element) EMPTY.clone();
		JDomHelper.moveContent(html.save(), elm, true);
		return elm;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean isEmpty(Element value, boolean loose)
	{
		// A value is empty when its element content is only p or br tags with no child elements
		// and no text, and its text nodes are blank. For example <p> </p><br/> is empty, while
		// <p>a</p> is not. Other content kinds are ignored.
		if (value == null)
			return true;
		List<Content> list = value.getContent();
		for (Content c : list)
		{
			if (c instanceof Element)
			{
				Element val = (Element) c;
				if (!(val.getName().equalsIgnoreCase("p") || val.getName().equalsIgnoreCase("br")))
					return false;
				if (!val.getChildren().isEmpty())
					return false;
				if (val.getTextTrim().length() > 0)
					return false;
			}
			else if (c instanceof Text)
			{
				Text text = (Text) c;
				if (text.getTextTrim().length() > 0)
					return false;
			}
		}
		return true;
	}

	@Override
	protected void setValue(Element value)
	{
		if (value == null)
			html.load(EMPTY);
		else
		{
			// A stored value may wrap an html element, and in that case the inner one is loaded.
			if (value.getChild("html") != null)
				html.load(value.getChild("html"));
			else
				html.load(value);
		}
	}

}
