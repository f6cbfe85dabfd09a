/*
 * Part of the server stand-in (see StandInServer): the /servlet/Repository endpoint (media), called
 * by the client's ClientMM. Each public method answers the client method of the same name.
 */
package server;

import org.jdom.Document;
import org.jdom.Element;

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
}
