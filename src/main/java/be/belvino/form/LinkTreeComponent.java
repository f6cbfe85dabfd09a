/*
 * Renders a list of links found under the component's XPath, where each row child carries one link
 * element whose idc, atoms_idd and name attributes become an anchor. RowName and LinkName name
 * those nested elements, and HtmlDisplay chooses an ol, a ul or, by default, a table layout. Both
 * verifyDocument and isBlockComponent treat the component as not configured until RowName and
 * LinkName are set, and toStylesheet also needs a Name.
 */
package be.belvino.form;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.jdom.Content;
import org.jdom.Element;

/**
 * A Component is based on the XML description of items in the form.
 */
class LinkTreeComponent extends Component {
    protected final String rowname;
    protected final String linkname;
    protected final String listtype;

    public LinkTreeComponent(RootComponent root, Element element) {
        super(root, element);
        rowname = getProperty("RowName");
        linkname = getProperty("LinkName");
        String str = getProperty("HtmlDisplay");
        // Any other value, including a missing one, falls back to table.
        if ("ol".equals(str) || "ul".equals(str)) {
            listtype = str;
        } else {
            listtype = "table";
        }
    }

    @Override
    protected boolean isBlockComponent() {
        return getElementXPath() != null && rowname != null && linkname != null;
    }

    @Override
    boolean verifyDocument(Element target, Collection<String> errors, Locale locale) {
        // Without row and link names there is nothing to check, so the document passes.
        if (rowname == null || linkname == null) {
            return true;
        }
        Iterator iterator = target.getChildren(rowname).iterator();
        while (iterator.hasNext()) {
            Element row = (Element) iterator.next();
            // Each row must carry an idd attribute in the ATOMS namespace; the first row without
            // one fails the check, and no message is added to errors.
            if (row.getAttribute("idd", ATomsNamespaceHelper.NAMESPACE) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    Collection<? extends Content> toStylesheet(final FormElement.StyleSheet sheet) {
        String elementXPath = getElementXPath();
        if (elementXPath == null || rowname == null || linkname == null) {
            return getErrorMessage("LinkTree must be named");
        } else {
            Element mainelement = new Element(listtype).setAttribute("class", "LinkTree");
            // Iterates every link in every row; Name Links, RowName row and LinkName link give the
            // selection Links/row/link.
            Element linkelement = new Element("for-each", JDomHelper.XSLT_NAMESPACE).setAttribute("select", elementXPath + '/' + rowname + '/' + linkname);
            // The anchor gets type XML, an id of the form idc:atoms_idd, separate idc and idd
            // attributes, and the link's name as its text.
            Element anchor = new Element("a").addContent(
                    new Element("attribute", JDomHelper.XSLT_NAMESPACE).setAttribute("name", "type").setText("XML")).
                    addContent(new Element("attribute", JDomHelper.XSLT_NAMESPACE).setAttribute("name", "id").addContent(
                            new Element("value-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", "@idc")).addContent(":").
                            addContent(new Element("value-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", "@atoms_idd"))).
                    addContent(new Element("attribute", JDomHelper.XSLT_NAMESPACE).setAttribute("name", "idc").addContent(
                            new Element("value-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", "@idc"))).
                    addContent(new Element("attribute", JDomHelper.XSLT_NAMESPACE).setAttribute("name", "idd").addContent(
                            new Element("value-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", "@atoms_idd"))).
                    addContent(new Element("value-of", JDomHelper.XSLT_NAMESPACE).setAttribute("select", "@name"));

            if ("ol".equals(listtype) || "ul".equals(listtype)) {
                linkelement.addContent(new Element("li").addContent(anchor));
            } else if ("table".equals(listtype)) {
                // For tables, the translated TableHead becomes a th inside a header row inserted
                // before the rows.
                Element head = generateTranslatedStyleSheet("TableHead");
                head.setName("th");
                mainelement.addContent(0, new Element("tr").addContent(head));
                linkelement.addContent(new Element("tr").addContent(new Element("td").addContent(anchor)));
            }
            mainelement.addContent(linkelement);
            return Collections.singleton((Content) mainelement);
        }
    }
}
