/*
 * Clones an HTML page document and lists its zone and module divs in document order.
 */
package be.belvino.modules.editor.template;

import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;

final class HtmlDocument extends PageDocument
{
    //--- Non-UI

    final ArrayList<PageItem> items = new ArrayList<PageItem>();

    /** Constructor.
     */
    HtmlDocument(int idd, String name, int idm, Document doc, Category category)
    {
        super(idd, name, idm, category);
        // Clone the document.
        this.document = (Document)doc.clone();

        // Search for div blocks.
        for(Iterator<Element> i = document.getDescendants(new ElementFilter("div")); i.hasNext(); ) { Element div = i.next();
            String cl = StringHelper.getStringTrimOrNull(div.getAttributeValue("class"));
            // Only divs with a nonblank id and class count, nested ones included. The first class
            // token that is "zone" or starts with "module-" decides the item, so "block
            // module-news" yields a module item named "news".
            if (StringHelper.getStringTrimOrNull(div.getAttributeValue("id")) == null || cl == null) {
                continue;
            }
            for(String name2 : new Tokenizer(cl, ' ')) {
                if (name2.equals("zone")) {
                    items.add(new ZoneItem(div));
                    break;
                }
                else if (name2.startsWith("module-")) {
                    items.add(new ModuleItem(this, div, name2));
                    break;
                }
            }
        }
    }

    String getTag()
    {
        return "html";
    }
}
