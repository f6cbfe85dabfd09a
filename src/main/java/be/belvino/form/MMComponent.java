/*
 * Multimedia reference field rendered as an image or a link to the repository servlet, with the
 * HtmlDisplay property choosing the layout.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;

import java.util.Collection;
import java.util.Locale;

import org.jdom.Element;

class MMComponent extends SimpleComponent {
    private final String htmldisplay;

    MMComponent(RootComponent root, final Element element) {
        super(root, element);
        htmldisplay = getProperty("HtmlDisplay");
    }

    @Override
    protected boolean isBlockComponent() {
        // Only the three layouts that are wrapped in a div count as block components.
        return "imgLeft".equals(htmldisplay) || "imgCenter".equals(htmldisplay) || "imgRight".equals(htmldisplay);
    }

    @Override
    boolean verifyDocument(Element target, Collection<String> errors, Locale locale) {
        return true;
    }

    @Override
    protected Element toStylesheet() {
        // Without a name there is no data path, so an error message is shown instead.
        return new Element("span").setAttribute("style", "color:red").setText("MM component must be named");
    }

    @Override
    protected Element toStylesheet(String path) {
        if (htmldisplay != null) {
            // The braces make these XSLT attribute value templates, so id and name are filled in
            // from the node at path during transformation.
            Element img = new Element("img").
                    setAttribute("type", "MM").
                    setAttribute("id", "{" + path + "/@id}").
                    setAttribute("src", "/servlet/Repository?IDR={" + path + "/@id}").
                    setAttribute("alt", "{" + path + "/@name}");
            if ("imgLeft".equals(htmldisplay) ||
                    "imgCenter".equals(htmldisplay) ||
                    "imgRight".equals(htmldisplay)) {
                return new Element("div").setAttribute("class", htmldisplay).addContent(img);
            } else if ("top".equals(htmldisplay) || "middle".equals(htmldisplay) || "bottom".equals(htmldisplay)) {
                return img.setAttribute("align", htmldisplay);
            } else if ("imgAlignLeft".equals(htmldisplay) || "imgAlignRight".equals(htmldisplay)) {
                return img.setAttribute("class", htmldisplay);
            } else if ("mini".equals(htmldisplay)) {
                // The mini layout asks for a reduced variant with quality 10 through the IDQ
                // parameter and also records that quality on the image.
                int quality = 10;
                return new Element("a").setAttribute("type", "MM").setAttribute("id", "{" + path + "/@id}").addContent(
                        img.setAttribute("src", "/servlet/Repository?IDR={" + path + "/@id}&IDQ=" + quality).setAttribute("quality", String.valueOf(quality))
                );
            }
        }
        // Any other or missing HtmlDisplay falls back to a link showing the item's name.
        return new Element("a").setAttribute("type", "MM").setAttribute("id", "{" + path + "/@id}").
                addContent(new Element("value-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", path + "/@name"));

    }
}
