/*
 * Binds an AbstractLink player widget to a localized JDOM element and converts between the widget
 * and Link values by passing them through a temporary "link" element. load() runs only after both
 * fields are assigned, because getValue and setValue read the link field. A null value is stored
 * and shown as Link.NONE.
 */
package be.belvino.modules.editor.config.jdom;

import be.belvino.atoms.Params;
import be.belvino.modules.Link;
import be.belvino.ui.player.AbstractLink;

import java.util.Locale;

import org.jdom.Element;

public final class LocalizedAbstractLink extends LocalizedElement<Link>
{
    private final Params params;
    private final AbstractLink link;

	public LocalizedAbstractLink(Params params, AbstractLink field, Element element)
	{
		super(field, element, 0);
        this.params = params;
        this.link = field;
		load();
	}

    protected final Link load(Element element)
    {
        return new Link(element);
    }

    protected final void save(Locale locale, Element element, Link value)
    {
        if (value == null)
            value = Link.NONE;
        value.save(element);
    }

    @Override
    protected Link getValue()
    {
        // Builds a fresh Link from the widget's serialized state, so the returned value does not
        // track later edits in the widget.
        return new Link(link.saveATomsNamespace(new Element("link")));
    }

    @Override
    protected boolean isEmpty(Link value, boolean loose)
    {
        return (value == null) || (!value.isFilled());
    }

    @Override
    protected void setValue(Link value)
    {
        // Null is replaced by Link.NONE so the widget is cleared rather than left with the
        // previous locale's link.
        if (value == null)
            value = Link.NONE;
        link.loadATomsNamespace(this.params, value.save(new Element("link")));
    }

}
