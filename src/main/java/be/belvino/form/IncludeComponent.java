/*
 * Embeds another form, named by the Form property, by importing that form's generated stylesheet
 * and calling its root template.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.jdom.Element;

class IncludeComponent extends Component {
    private final String formid;
    private final String rootName;

    IncludeComponent(RootComponent root, final Element element) {
        super(root, element);
        formid = getProperty("Form");
        if (formid == null) {
            rootName = null;
        } else {
            // The template name is derived from the form id, so Form 42 gives include-42, which is
            // used both in the import URL and in call-template.
            rootName = "include-" + formid;
        }
    }

    @Override
    protected boolean isBlockComponent() {
        return formid != null;
    }

    @Override
    boolean verifyDocument(Element target, Collection<String> errors, Locale locale) {
        // Verification always fails, and the reason is added when an error list is given.
        if (errors != null) {
            errors.add("Cannot verify include");
        }
        return false;
    }

    @Override
    Collection<Element> toStylesheet(FormElement.StyleSheet sheet) {
        if (rootName == null) {
            return getErrorMessage("No form to include");
        }
        try {
            // UTF-8 is always supported on the Java platform; if the exception were ever thrown,
            // it would only be printed and no import would be added.
            sheet.addImport("atoms:" + formid + "?swingForm2XSL&rootName=" + URLEncoder.encode(rootName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Collections.singleton(new Element("call-template", JDomHelper.XSLT_NAMESPACE).setAttribute("name", rootName));
    }
}
