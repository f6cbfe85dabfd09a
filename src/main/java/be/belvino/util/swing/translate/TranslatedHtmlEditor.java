/*
 * Adapts an HtmlEditor to AbstractTranslatedComponent, with a JDOM Element as the value for each
 * locale. The constructors only forward their arguments. The overrides read the editor's content
 * with save(), write it with load(), and make display text with JDomHelper.getAllTexts.
 * setEditable is passed straight to the editor.
 */
package be.belvino.util.swing.translate;

import be.belvino.util.JDomHelper;
import be.belvino.xml.text.HtmlEditor;

import java.util.Locale;
import java.util.Map;

import org.jdom.Element;

public class TranslatedHtmlEditor extends AbstractTranslatedComponent<HtmlEditor, Element>
{
    public TranslatedHtmlEditor(HtmlEditor component)
    {
        super(component);
    }

    public TranslatedHtmlEditor(HtmlEditor component, Locale[] locales)
    {
        super(component, locales);
    }

    public TranslatedHtmlEditor(HtmlEditor component, Map<Locale, Element> localisedValues, Map<Locale, ValueStatus> localisedStatuses)
    {
        super(component, localisedValues, localisedStatuses);
    }

    public TranslatedHtmlEditor(HtmlEditor component, Map<Locale, Element> localisedValues)
    {
        super(component, localisedValues);
    }

    @Override
    protected Element getDefaultValue()
    {
        // A new element is made on every call, so locales never share one default instance.
        return new Element("html");
    }

    @Override
    protected Element getCurrentValue()
    {
        return component.save();
    }

    @Override
    protected void setCurrentValue(Element localisedValue)
    {
        component.load(localisedValue);
    }

    @Override
    protected String getDisplayValue(Element localisedValue)
    {
        return JDomHelper.getAllTexts(localisedValue);
    }

    @Override
    protected void setEditable(boolean editable)
    {
        component.setEditable(editable);
    }
}
