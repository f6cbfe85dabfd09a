/*
 * Edits a localized XML fragment as text in a highlighting pane. A value is either a parsed
 * Element or a raw Text when the typed text is not accepted as XML. getValue takes the
 * XmlHighlighter's parsed document and checks its root name against the "editor-type" client
 * property. save stores an element as a clone, or stores text with valid="false". load reverses
 * this by returning the first child element or else the element's text.
 */
package be.belvino.modules.editor.config.jdom;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.swing.editor.HighlightTextPane;
import be.belvino.util.swing.editor.xml.XmlHighlighter;

import java.util.List;
import java.util.Locale;

import javax.swing.JScrollPane;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;

public final class LocalizedXML extends LocalizedWithAlias<Content>
{
	private final HighlightTextPane field;
	private final XmlHighlighter xml;

	public LocalizedXML(HighlightTextPane field, Element element)
	{
		super(new JScrollPane(field), element, 1);
		this.field = field;
		this.xml = (XmlHighlighter) field.getCustomHighlighter();
		load();
	}

	@Override
	protected final boolean equals(Content o1, Content o2)
	{
		return JDomHelper.equals(o1, o2, true);
	}

	@SuppressWarnings("unchecked")
	protected Content load(Element element)
	{
		List<Element> list = element.getChildren();
		if (!list.isEmpty())
			return (Element) list.get(0).clone();
		return new Text(element.getText());
	}

	protected void save(Locale locale, Element element, Content value)
	{
		super.save(locale, element, value);

		element.getContent().clear();

		// valid is removed first so that only text values end up carrying valid="false".
		element.removeAttribute("valid", ATomsNamespaceHelper.NAMESPACE);
		if (value instanceof Element)
			element.addContent((Element) value.clone());
		else if (value instanceof Text)
		{
			element.setAttribute("valid", "false", ATomsNamespaceHelper.NAMESPACE);
			element.addContent(((Text) value).getText());
		}
	}

	@Override
	protected Content getValue()
	{
		String txt = field.getText();
		// Blank text skips parsing and is returned as a plain Text.
		if (txt.trim().length() > 0)
		{
			try
			{
                Document doc = this.xml.getDocument();
                String type = (String) field.getClientProperty("editor-type");
				// An "xsl" type requires a stylesheet root and an "html" type requires a div root,
				// while any other type accepts any root. A mismatched root or any exception falls
				// through to Text. For example, type "html" with root <p> yields raw Text.
				if ("xsl".equals(type))
				{
					if (doc.getRootElement().getName().equals("stylesheet"))
						return doc.getRootElement().detach();
				}
				else if ("html".equals(type))
				{
					if (doc.getRootElement().getName().equals("div"))
						return doc.getRootElement().detach();
				}
				else
				{
					return doc.getRootElement().detach();
				}
			}
			catch (Exception e)
			{
			}
		}
		return new Text(txt);
	}

	@Override
	protected boolean isEmpty(Content value, boolean loose)
	{
		if (value instanceof Element)
			return false;
		else if (value instanceof Text)
		{
			// In loose mode any Text counts as empty; otherwise only blank text does. Null and any
			// other content are empty.
			if (loose)
				return true;
			return ((Text) value).getTextTrim().length() == 0;
		}
		return true;
	}

	@Override
	protected void setValue(Content value)
	{
		if (value instanceof Element)
		{
			try
			{
				// The editor receives a clone so that its document shares no nodes with the stored
				// value.
				this.xml.setDocument(new Document((Element) ((Element) value).clone()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (value instanceof Text)
			field.setText(((Text) value).getText());
		else
			field.setText("");
	}

}
