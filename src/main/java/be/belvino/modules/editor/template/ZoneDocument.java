/*
 * Page document for a zone, whose id comes from the root element, and whose module items are
 * rebuilt from its div elements on each reload.
 */
package be.belvino.modules.editor.template;

import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.filter.ElementFilter;

final class ZoneDocument extends PageDocument {

	final String id;
	final ArrayList<ModuleItem> items = new ArrayList<ModuleItem>();

	ZoneDocument(int idd, String name, int templateStatus, Document doc, Category category) {
		super(idd, name, templateStatus, category);

		this.id = doc.getRootElement().getAttributeValue("id");
		// A missing id only prints a warning, and construction goes on with a null id.
		if (this.id == null)
			System.err.println("no id for zone " + name + "/" + idd);
		reload(doc);
	}

	void reload(Document doc) {
		// Items refer to divs of this cloned copy, not to the caller's document.
		this.document = ((Document) doc.clone());

		this.items.clear();
		for (Iterator i = document.getDescendants(new ElementFilter("div")); i.hasNext();) {
			org.jdom.Element div = (org.jdom.Element) i.next();

			String divCss = StringHelper.getStringTrimOrNull(div.getAttributeValue("class"));
			String divId = StringHelper.getStringTrimOrNull(div.getAttributeValue("id"));

			// A div whose trimmed class is exactly clear gives an item with no module; any other
			// div needs an id, and its first class token starting with module- is used, so class
			// "box module-news" gives module-news.
			if ("clear".equals(divCss))
				this.items.add(new ModuleItem(this, div, null));
			else if ((divId != null) && (divCss != null)) {
				for (String tok : new Tokenizer(divCss, ' '))
					if (tok.startsWith("module-")) {
						this.items.add(new ModuleItem(this, div, tok));
						break;
					}
			}
		}
	}

	@Override
	public String toString() {
		return this.id + "=" + this.name;
	}

	@Override
	String getTag() {
		return "zone";
	}
}
