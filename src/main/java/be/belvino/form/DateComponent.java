/*
 * Date field that formats millisecond timestamps with a SimpleDateFormat mask, either once while
 * the stylesheet is built or at transform time.
 */
package be.belvino.form;

import be.belvino.util.JDomHelper;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * A Component is based on the XML description of items in the form.
 */
class DateComponent extends TextComponent {
    DateComponent(RootComponent root, final Element element) {
        super(root, element);
    }

    @Override
    boolean verifyDocument(Element target, Collection<String> errors, Locale locale) {
        return super.verifyDocument(target, errors, locale);
    }

    @Override
    protected Element toStylesheet() {
        // A fixed Date property is formatted once here, using Mask or else dd/MM/yyyy; the value
        // must parse as a long count of milliseconds, or Long.parseLong throws
        // NumberFormatException.
        String date = getProperty("Date");
        if (date != null) {
            String mask = getProperty("Mask");
            if (mask == null) {
                mask = "dd/MM/yyyy";
            }
            SimpleDateFormat format = new SimpleDateFormat(mask);
            return new Element("span").setText(format.format(new Date(Long.parseLong(date))));
        }
        return super.toStylesheet();
    }

    @Override
    protected Element toStylesheet(String path) {
        String mask = getProperty("Mask");
        if (mask == null) {
            return new Element("value-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", path);
        } else {
            // With a mask, formatting happens at transform time through Xalan Java extension
            // namespaces, reading the ms attribute of the node at path.
            Element element = new Element("value-of", JDomHelper.XSLT_NAMESPACE);
            element.addNamespaceDeclaration(Namespace.getNamespace("fmt", "xalan://java.text.SimpleDateFormat"));
            element.addNamespaceDeclaration(Namespace.getNamespace("dat", "xalan://java.util.Date"));
            element.setAttribute("select", "fmt:format(fmt:new(" + xpathLiteral(mask) + "),dat:new(number(" + path + "/@ms)))");
            return element;
        }
    }

    /**
     * Quotes s as an XPath string literal: single quotes when s has no apostrophe, double quotes
     * when it has no double quote, and otherwise concat; a'b"c becomes concat('a', "'", 'b"c').
     */
    private static String xpathLiteral(String s) {
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }
        return "concat('" + s.replace("'", "', \"'\", '") + "')";
    }
}
