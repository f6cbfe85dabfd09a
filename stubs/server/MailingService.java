/*
 * Part of the server stand-in (see StandInServer): the /servlet/Mailing endpoint, called by the
 * client's ClientMailing proxy, and the mailing's HTML preview (GET /servlet/Mailing/html/<idn>,
 * through an authenticated URL). A mailing is a document of type mailing-newsletter whose subjet
 * and content hold one translation per language (xml:lang); its recipients are documents whose
 * metas give MAILING_EMAIL, MAILING_LANGUAGE, MAILING_FIRST_NAME, MAILING_LAST_NAME,
 * MAILING_INTEREST and user variables MAILING_USERVAR:<name>. A plain stand-in sends no mail: each
 * mail it prepares is rendered for its recipient and written to the store's outbox as sent.
 */
package server;

import be.belvino.mailing.MailingHelper;
import be.belvino.parser.Parser;
import be.belvino.parser.VariableMap;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.StringHelper;

import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;

public class MailingService extends Service {

	private static final Namespace ATOMS = ATomsNamespaceHelper.NAMESPACE;

	/** The document types whose type metas store a document's MAILING_EMAIL. */
	public Set<String> getRecipientTypes() {
		final Set<String> types = new TreeSet<String>();
		for (Element type : store.list("doctype")) {
			final Map<String, String> metas = Store.metas(type);
			if (metas.containsKey("STORE_META_LAST:MAILING_EMAIL") || metas.containsKey("STORE_META_CURRENT:MAILING_EMAIL")) {
				types.add(type.getAttributeValue("tag"));
			}
		}
		return types;
	}

	/** The names of the user variables that documents hold (metas MAILING_USERVAR:name). */
	public Set<String> listUserVariables() {
		final Set<String> names = new TreeSet<String>();
		for (Element d : store.list("document")) {
			for (String meta : Store.metas(d).keySet()) {
				if (meta.startsWith("MAILING_USERVAR:")) {
					names.add(meta.substring(16));
				}
			}
		}
		return names;
	}

	/** The addresses a mailing was prepared for; the stand-in sends what it prepares, so sent or not, the same. */
	public Set<String> listPreparedRecipients(int idMailing, boolean sentOnly) {
		final Set<String> addresses = new HashSet<String>();
		final Element outbox = store.root.getChild("outbox");
		for (Object o : outbox == null ? Arrays.asList() : outbox.getChildren("mail")) {
			final Element mail = (Element) o;
			if ("Mailing".equals(mail.getAttributeValue("service")) && String.valueOf(idMailing).equals(mail.getAttributeValue("id"))) {
				addresses.add(mail.getAttributeValue("to"));
			}
		}
		return addresses;
	}

	/**
	 * Prepares the mailing for these recipient documents: a prepared element for each mail put in
	 * the outbox, an ignored element (no email, duplicated email, interests) for the others.
	 */
	public void sendMailing(OutputStream out, int idMailing, int[] ids) throws Exception {
		final Element mailing = content(document(idMailing));
		final Set<String> done = listPreparedRecipients(idMailing, false);
		final Set<String> interests = split(Store.metas(document(idMailing)).get("MAILING_INTEREST"));
		final StringBuilder answer = new StringBuilder("<sent>");
		for (int idd : ids) {
			final Map<String, String> metas = Store.metas(document(idd));
			final String email = StringHelper.getStringTrimOrNull(metas.get("MAILING_EMAIL"));
			final Set<String> common = split(metas.get("MAILING_INTEREST"));
			common.retainAll(interests);
			final String reason = email == null ? "no email" : !done.add(email) ? "duplicated email" : !interests.isEmpty() && common.isEmpty() ? "interests" : null;
			if (reason != null) {
				answer.append("<ignored idd=\"").append(idd).append("\" reason=\"").append(reason).append("\"/>");
				continue;
			}
			final Map<String, Object> variables = variables(metas);
			final String lang = (String) variables.get("language");
			final Element html = new Element("html");
			render(translation(mailing, "content", lang), html, variables, idMailing);
			final Element text = new Element("text").setText(MailingHelper.htmlToText(html));
			final Element subject = translation(mailing, "subjet", lang);
			NewsletterService.outbox(store, "Mailing", String.valueOf(idMailing), mailing.getChildTextTrim("from") == null ? user.getAttributeValue("mail") : mailing.getChildTextTrim("from"),
					email, subject == null ? "" : subject.getTextTrim(), html, text);
			answer.append("<prepared idd=\"").append(idd).append("\"/>");
		}
		out.write(answer.append("</sent>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** GET html/<idn>?session=…: the mailing as HTML in the default language, for the user of an authenticated URL. */
	@Override
	protected void plain(HttpExchange exchange) throws java.io.IOException {
		final URI uri = exchange.getRequestURI();
		final String query = uri.getQuery() == null ? "" : uri.getQuery();
		final String path = uri.getPath().replaceFirst(".*/servlet/Mailing/?", "");
		final Element html = new Element("html");
		synchronized (store) {
			final String session = query.replaceFirst("^(.*&)?session=([^&]*).*$", "$2");
			if (!query.matches("(.*&)?session=.*") || !store.cookies.containsKey(session)) {
				StandInServer.text(exchange, 403, "not authenticated");
				return;
			}
			try {
				final int idn = Integer.parseInt(path.replaceFirst("^html/", ""));
				final Map<String, Object> variables = variables(new HashMap<String, String>());
				render(translation(content(document(idn)), "content", (String) variables.get("language")), html, variables, idn);
			} catch (Exception e) {
				StandInServer.text(exchange, 404, "no mailing: " + path + " (" + StandInServer.message(e) + ")");
				return;
			}
		}
		final byte[] bytes = new XMLOutputter().outputString(html).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** A recipient's variables: email, firstname, lastname, language and its user variables. */
	private Map<String, Object> variables(Map<String, String> metas) {
		final Map<String, Object> variables = new HashMap<String, Object>();
		for (Map.Entry<String, String> e : metas.entrySet()) {
			if (e.getKey().startsWith("MAILING_USERVAR:")) {
				variables.put(e.getKey().substring(16), e.getValue());
			}
		}
		variables.put("email", metas.get("MAILING_EMAIL"));
		variables.put("firstname", metas.get("MAILING_FIRST_NAME"));
		variables.put("lastname", metas.get("MAILING_LAST_NAME"));
		final String lang = metas.get("MAILING_LANGUAGE");
		final String def = store.metas().get("DEF_LANGUAGE");
		variables.put("language", lang != null ? lang : def != null ? def : "fr");
		return variables;
	}

	/**
	 * Copies a translation's content for a recipient: user and system variables become their
	 * values, variable links their URLs, and conditional content stays only when its condition
	 * holds for the recipient.
	 */
	@SuppressWarnings("unchecked")
	private void render(Element from, Element to, Map<String, Object> variables, int idn) throws Exception {
		if (from == null) {
			return;
		}
		for (Content c : (List<Content>) from.getContent()) {
			if (!(c instanceof Element)) {
				to.addContent((Content) c.clone());
				continue;
			}
			final Element e = (Element) c;
			if (ATOMS.equals(e.getNamespace()) && e.getName().equals("mailingUserVariable")) {
				final Object value = variables.get(e.getAttributeValue("name"));
				to.addContent(value == null ? "" : value.toString());
			} else if (ATOMS.equals(e.getNamespace()) && e.getName().equals("mailingSystemVariable")) {
				to.addContent(system(e.getAttributeValue("name"), idn));
			} else if (ATOMS.equals(e.getNamespace()) && e.getName().equals("mailingConditionnalContent")) {
				if (holds(e.getAttributeValue("condition"), variables)) {
					render(e, to, variables, idn);
				}
			} else {
				final Element copy = new Element(e.getName(), e.getNamespace());
				for (Attribute a : (List<Attribute>) e.getAttributes()) {
					if (ATOMS.equals(a.getNamespace()) && a.getName().equals("mailingSystemVariable")) {
						copy.setAttribute(a.getValue().replaceFirst(".*;", ""), system(a.getValue().replaceFirst(";.*", ""), idn));
					} else if (ATOMS.equals(a.getNamespace()) && a.getName().equals("mailingUserVariableSubstitution")) {
						final String url = a.getValue().replaceFirst(";[^;]*$", "").replace("\\;", ";").replace("\\\\", "\\");
						copy.setAttribute(a.getValue().replaceFirst(".*;", ""), StringHelper.replace(url, new VariableMap(variables)));
					} else if (!ATOMS.equals(a.getNamespace())) {
						copy.setAttribute((Attribute) a.clone());
					}
				}
				render(e, copy, variables, idn);
				to.addContent(copy);
			}
		}
	}

	/** True when a condition holds for these variables; one that cannot be worked out (a variable missing) does not. */
	private static boolean holds(String condition, Map<String, Object> variables) {
		try {
			return Parser.parse(condition).evaluateToBoolean(new VariableMap(variables));
		} catch (Exception e) {
			return false;
		}
	}

	/** The value of a system variable: a date or a time, or the URL of the mailing's page of that name. */
	private static String system(String name, int idn) {
		final Date now = new Date();
		switch (name) {
		case "date": return DateFormat.getDateInstance(DateFormat.LONG).format(now);
		case "time": return DateFormat.getTimeInstance(DateFormat.SHORT).format(now);
		case "datetime": return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(now);
		case "documents": case "translator": return "";
		default: return "/servlet/Mailing/" + name + "/" + idn;
		}
	}

	/** The child of this name in this language, else the first one. */
	private static Element translation(Element mailing, String name, String lang) {
		final Element e = mailing.getChild(name);
		Element found = null;
		for (Object o : e == null ? Arrays.asList() : e.getChildren(name)) {
			final Element t = (Element) o;
			if (found == null || lang.equals(t.getAttributeValue("lang", Namespace.XML_NAMESPACE))) {
				found = t;
			}
		}
		return found;
	}

	private static Set<String> split(String list) {
		final Set<String> set = new HashSet<String>();
		for (String s : (list == null ? "" : list).split("[,;]")) {
			if (s.trim().length() > 0) {
				set.add(s.trim());
			}
		}
		return set;
	}

	private Element document(int id) {
		final Element d = store.document(id);
		if (d == null) {
			throw new IllegalArgumentException("no document " + id);
		}
		return d;
	}

	/** The content of the last version of a document. */
	private Element content(Element document) {
		return store.content(document, -1);
	}
}
