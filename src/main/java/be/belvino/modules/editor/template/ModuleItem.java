/*
 * Wraps a page div together with the module name taken from its class token.
 */
package be.belvino.modules.editor.template;

import org.jdom.Element;

final class ModuleItem extends PageItem
{
    final PageDocument page;
    String name;

    ModuleItem(PageDocument page, Element div, String name)
    {
        super(div);
        this.page = page;
        if (name == null) {
            this.name = null;
        } else {
            // "module-news" gives "news"; a null name stays null.
            this.name = name.substring(7); // Skip "module-".
        }
    }
}
