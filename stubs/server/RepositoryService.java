/*
 * Part of the server stand-in (see StandInServer): the /servlet/Repository endpoint (media), called
 * by the client's ClientMM. Each public method answers the client method of the same name.
 */
package server;

import be.belvino.util.StringHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.output.XMLOutputter;

public class RepositoryService extends Service {

	/** Without a resource: the server's languages, as langues/langue elements with id and locale. */
	public Document getMetaInfo(String resource, String idLanguage) {
		if (resource != null) {
			throw new UnsupportedOperationException("getMetaInfo of a resource: not implemented by the server stand-in");
		}
		final Element languages = new Element("langues");
		for (Element e : store.list("language")) {
			languages.addContent(new Element("langue").setAttribute("id", e.getAttributeValue("id"))
					.setAttribute("locale", e.getAttributeValue("locale")).setAttribute("name", e.getAttributeValue("name")));
		}
		return new Document(new Element("metainfo").addContent(languages));
	}

	/* Translations tab: media texts and category names */

	/**
	 * The media categories (mmcategory elements, the idt of their name), gzipped: category idc idtName
	 * rightName, with a name child holding a traduction (code, country) per locale.
	 */
	public void listTranslatedCategories(OutputStream out) throws IOException {
		final Element root = new Element("categories");
		for (Iterator<?> i = store.root.getDescendants(new ElementFilter("mmcategory")); i.hasNext();) {
			final Element c = (Element) i.next();
			root.addContent(translations(new Element("category").setAttribute("idc", c.getAttributeValue("id")), "name", "Name", c.getAttributeValue("idt")));
		}
		final GZIPOutputStream gzip = new GZIPOutputStream(out);
		new XMLOutputter().output(new Document(root), gzip);
		gzip.finish();
	}

	/**
	 * The resources with their four texts: ressource idr idc catname and idt/right of Description,
	 * Remarque, Author and Info, with a description child holding its traductions.
	 */
	public void listTranslatedRessources(OutputStream out) throws IOException {
		final Element root = new Element("ressources");
		for (Element r : store.list("resource")) {
			final Element e = new Element("ressource").setAttribute("idr", r.getAttributeValue("id")).setAttribute("idc", r.getAttributeValue("idc", "-1"));
			for (Iterator<?> i = store.root.getDescendants(new ElementFilter("mmcategory")); i.hasNext();) {
				final Element c = (Element) i.next();
				if (c.getAttributeValue("id").equals(r.getAttributeValue("idc"))) {
					final Element name = store.find("text", "id", c.getAttributeValue("idt", ""));
					e.setAttribute("catname", name == null ? "" : TranslateService.translated(name, locale, name.getChildText("t")));
				}
			}
			for (String text : new String[] {"Remarque", "Author", "Info"}) {
				translations(e, null, text, r.getAttributeValue("idt" + text));
			}
			root.addContent(translations(e, "description", "Description", r.getAttributeValue("idtDescription")));
		}
		new XMLOutputter().output(new Document(root), out);
	}

	/** Adds idtX and rightX (a right on MM) for a text, and with a child name, a child holding its traductions. */
	private Element translations(Element e, String child, String name, String idt) {
		e.setAttribute("idt" + name, idt == null ? "-1" : idt).setAttribute("right" + name, String.valueOf(store.right(user, "MM")));
		final Element text = idt == null ? null : store.find("text", "id", idt);
		if (child != null && text != null) {
			final Element translations = new Element(child);
			for (Object o : text.getChildren("t")) {
				final Locale l = StringHelper.parseLocale(((Element) o).getAttributeValue("locale"));
				if (l != null) {
					translations.addContent(new Element("traduction").setAttribute("code", l.getLanguage()).setAttribute("country", l.getCountry()).setText(((Element) o).getText()));
				}
			}
			e.addContent(translations);
		}
		return e;
	}
}
