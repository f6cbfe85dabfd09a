/*
 * Container that renders its html content, optionally scoped to a named data node through a
 * generated template and wrapped in a bordered fieldset.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;

import java.util.Collection;
import java.util.Collections;

import org.jdom.Content;
import org.jdom.Element;

class PanelComponent extends Component {
    private final FormElement html;

    PanelComponent(RootComponent root, final Element element) {
        super(root, element);
        // The html child was added by the Component constructor; without it, the panel renders
        // only an error message.
        html = (FormElement) getChild("html");
    }

    @Override
    protected boolean isBlockComponent() {
        return html != null;
    }

    @Override
    Collection<? extends Content> toStylesheet(final StyleSheet sheet) {
        if (html == null) {
            return getErrorMessage("Missing HTML content in panel");
        }
        Collection<? extends Content> content = html.toStylesheet(sheet);
        String elementXPath = getElementXPath();
        if (elementXPath != null) {
            // A unique mode stops this template from matching in other panels' apply-templates;
            // the sheet returns the mode name that must be applied.
            String mode = "panel-" + sheet.generateUniqueID();
            Element template = new Element("template", JDomHelper.XSLT_NAMESPACE).setAttribute("match", elementXPath).setAttribute("mode", mode);
            template.addContent(content);
            String importedMode = sheet.addTemplate(template, mode);
            content = Collections.singletonList(new Element("apply-templates", JDomHelper.XSLT_NAMESPACE).setAttribute("select", elementXPath).setAttribute("mode", importedMode));
        }
        if (border == null) {
            // no border, no work
            return content;
        }
        // The border type becomes a CSS class, so type etched gives border-etched, and the legend
        // text is a $LANG choice.
        Element element = new Element("fieldset").setAttribute("class", "border-" + border.string);
        Element legend = new Element("legend");
        generateTranslatedStyleSheet(legend, border.object);
        element.addContent(legend);
        element.addContent(content);
        return Collections.singleton(element);
    }
}
