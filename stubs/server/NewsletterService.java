/*
 * Part of the server stand-in (see StandInServer): the /servlet/Newsletter endpoint, called by the
 * client's ClientNEWS. Each public method answers the client method of the same name. The data is
 * the newsletter element of the store: nested subscriber categories, the members (each with the
 * ids of its categories) and the send logs. A plain stand-in sends no mail: what it would send is
 * written to the store's outbox and to the day's send log.
 */
package server;

import be.belvino.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;

public class NewsletterService extends Service {

	/** The subscribers' categories as a tree, each holding its members as member elements. */
	public Document getMembers() {
		final Element root = new Element("members");
		for (Object o : data().getChildren("category")) {
			root.addContent(tree((Element) o));
		}
		return new Document(root);
	}

	/** Saves a member (a negative id: a new one); answers its id. */
	public int setMember(int id, String firstname, String lastname, String email) throws Exception {
		if (email == null || email.indexOf('@') < 0) {
			throw new IllegalArgumentException("setMember: no e-mail address: " + email);
		}
		Element member;
		if (id < 0) {
			id = nextId("member");
			data().addContent(member = new Element("member").setAttribute("id", String.valueOf(id)).setAttribute("created", String.valueOf(System.currentTimeMillis())));
		} else {
			member = member(id);
		}
		member.setAttribute("mail", email).setAttribute("prenom", firstname == null ? "" : firstname).setAttribute("nom", lastname == null ? "" : lastname);
		return id;
	}

	public void deleteMember(int id) throws Exception {
		member(id).detach();
	}

	/** A new category under the one of that name (null: at the top); answers its id. */
	public int addCategory(String parent, String name) throws Exception {
		if (name == null || name.trim().length() == 0 || category(name, false) != null) {
			throw new IllegalArgumentException("addCategory: empty or existing name: " + name);
		}
		final int id = nextId("category");
		(parent == null ? data() : category(parent, true)).addContent(new Element("category").setAttribute("id", String.valueOf(id)).setAttribute("name", name.trim()));
		return id;
	}

	public void editCategory(String oldName, String newName) throws Exception {
		if (newName == null || newName.trim().length() == 0 || category(newName, false) != null) {
			throw new IllegalArgumentException("editCategory: empty or existing name: " + newName);
		}
		category(oldName, true).setAttribute("name", newName.trim());
	}

	/** Deletes a category with its sub-categories; their members leave them. */
	public void deleteCategory(String name) throws Exception {
		final Element category = category(name, true);
		final List<String> ids = new ArrayList<String>();
		ids.add(category.getAttributeValue("id"));
		for (Iterator<?> i = category.getDescendants(new ElementFilter("category")); i.hasNext();) {
			ids.add(((Element) i.next()).getAttributeValue("id"));
		}
		for (Object o : data().getChildren("member")) {
			final List<String> of = categoriesOf((Element) o);
			of.removeAll(ids);
			((Element) o).setAttribute("categories", String.join(" ", of));
		}
		category.detach();
	}

	/** Puts a member in one more category. */
	public void setCategory(int member, String name) throws Exception {
		moveCategory(member, null, name);
	}

	/** Takes a member out of a category (null: none) and into another (null: none). */
	public void moveCategory(int member, String from, String to) throws Exception {
		final Element m = member(member);
		final List<String> of = categoriesOf(m);
		if (from != null) {
			of.remove(category(from, true).getAttributeValue("id"));
		}
		if (to != null && !of.contains(category(to, true).getAttributeValue("id"))) {
			of.add(category(to, true).getAttributeValue("id"));
		}
		m.setAttribute("categories", String.join(" ", of));
	}

	/** Moves a category under the one of that name (null: to the top). */
	public void setParent(int id, String name) throws Exception {
		final Element category = category(String.valueOf(id), true);
		final Element parent = name == null ? data() : category(name, true);
		for (Element e = parent; e != null; e = e.getParentElement()) {
			if (e == category) {
				throw new IllegalArgumentException("setParent: a category cannot go under itself");
			}
		}
		parent.addContent(category.detach());
	}

	/** The names of the send logs, oldest first; the filters the client sends (0: any) are not kept by the logs. */
	public String[] getLogList(int idLog, int idMailing, int idMember, int type, int status, int limit) {
		final List<?> logs = data().getChildren("newslog");
		final String[] names = new String[logs.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((Element) logs.get(i)).getAttributeValue("name");
		}
		return names;
	}

	public long getLastModified(String name) throws Exception {
		return Long.parseLong(log(name).getAttributeValue("modified"));
	}

	/** A send log as a file of lines (see data.xml). */
	public File getFile(String name) throws Exception {
		final StringBuilder text = new StringBuilder();
		for (String line : log(name).getText().split("\n")) {
			if (line.trim().length() > 0) {
				text.append(line.trim()).append('\n');
			}
		}
		final File file = File.createTempFile("newslog", ".log");
		file.deleteOnExit();
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Sends a newsletter (mail idn, from, subject, to/abonne id mail prenom nom, html) to its
	 * recipients: each one with an address gets its mail in the outbox and a SEND line in the day's
	 * log, and is answered by a prepared element; one without, an ERROR line.
	 */
	public void sendNewsletter(OutputStream out, Document newsletter) throws Exception {
		final Element mail = newsletter.getRootElement();
		final String idn = mail.getAttributeValue("idn");
		final long sent = System.currentTimeMillis();
		final StringBuilder answer = new StringBuilder("<sent>");
		for (Object o : mail.getChild("to").getChildren("abonne")) {
			final Element to = (Element) o;
			final String address = to.getAttributeValue("mail", "");
			if (address.indexOf('@') < 0) {
				append(System.currentTimeMillis() + ";ERROR;NEWS;" + idn + ";no e-mail address for " + to.getAttributeValue("id"));
				continue;
			}
			outbox(store, "Newsletter", idn, mail.getChildText("from"), address, mail.getChildText("subject"), mail.getChild("html"));
			append(System.currentTimeMillis() + ";SEND;NEWS;" + idn + ";" + address + ";" + sent);
			answer.append("<prepared idd=\"").append(StringHelper.parseInt(to.getAttributeValue("id"), 0)).append("\"/>");
		}
		out.write(answer.append("</sent>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** GET html/<idn> or html?IDN=<idn>: the message of a newsletter document as an HTML page. */
	@Override
	protected void plain(HttpExchange exchange) throws IOException {
		final String idn = (exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery()).replaceFirst("^.*/html(/|\\?IDN=)(\\d+).*$", "$2");
		final Element html = new Element("html");
		synchronized (store) {
			final Element d = store.document(StringHelper.parseInt(idn, -1));
			final Element message = d == null ? null : store.content(d, -1).getChild("message");
			if (message == null) {
				StandInServer.text(exchange, 404, "no newsletter: " + exchange.getRequestURI());
				return;
			}
			html.setContent(((Element) message.clone()).removeContent());
		}
		final byte[] bytes = new XMLOutputter().outputString(html).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** Records a mail that the server would send: an outbox element of the store. */
	static void outbox(Store store, String service, String id, String from, String to, String subject, Element... body) {
		Element outbox = store.root.getChild("outbox");
		if (outbox == null) {
			store.root.addContent(outbox = new Element("outbox"));
		}
		final Element mail = new Element("mail").setAttribute("service", service).setAttribute("id", id).setAttribute("from", from == null ? "" : from.trim())
				.setAttribute("to", to).setAttribute("subject", subject == null ? "" : subject.trim()).setAttribute("time", String.valueOf(System.currentTimeMillis()));
		for (Element e : body) {
			if (e != null) {
				mail.addContent((Element) e.clone());
			}
		}
		outbox.addContent(mail);
	}

	/** Appends a line to the day's send log. */
	private void append(String line) {
		final String name = "news-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
		Element log = null;
		for (Object o : data().getChildren("newslog")) {
			if (name.equals(((Element) o).getAttributeValue("name"))) {
				log = (Element) o;
			}
		}
		if (log == null) {
			data().addContent(log = new Element("newslog").setAttribute("name", name));
		}
		log.addContent(line + "\n").setAttribute("modified", String.valueOf(System.currentTimeMillis()));
	}

	private Element data() {
		Element data = store.root.getChild("newsletter");
		if (data == null) {
			store.root.addContent(data = new Element("newsletter"));
		}
		return data;
	}

	private Element tree(Element category) {
		final Element e = new Element("category").setAttribute("id", category.getAttributeValue("id")).setAttribute("name", category.getAttributeValue("name"));
		for (Object o : category.getChildren("category")) {
			e.addContent(tree((Element) o));
		}
		for (Object o : data().getChildren("member")) {
			final Element m = (Element) o;
			if (categoriesOf(m).contains(category.getAttributeValue("id"))) {
				final Element member = new Element("member");
				for (String a : new String[] {"id", "mail", "prenom", "nom", "created"}) {
					member.setAttribute(a, m.getAttributeValue(a, ""));
				}
				e.addContent(member);
			}
		}
		return e;
	}

	private static List<String> categoriesOf(Element member) {
		final List<String> list = new ArrayList<String>();
		for (String s : member.getAttributeValue("categories", "").split(" ")) {
			if (s.length() > 0) {
				list.add(s);
			}
		}
		return list;
	}

	private Element member(int id) throws Exception {
		for (Object o : data().getChildren("member")) {
			if (String.valueOf(id).equals(((Element) o).getAttributeValue("id"))) {
				return (Element) o;
			}
		}
		throw new IllegalArgumentException("no newsletter member " + id);
	}

	/** A category by its name, or by its id written as text. */
	private Element category(String name, boolean needed) {
		for (Iterator<?> i = data().getDescendants(new ElementFilter("category")); i.hasNext();) {
			final Element e = (Element) i.next();
			if (name.trim().equals(e.getAttributeValue("name")) || name.equals(e.getAttributeValue("id"))) {
				return e;
			}
		}
		if (needed) {
			throw new IllegalArgumentException("no newsletter category " + name);
		}
		return null;
	}

	private int nextId(String name) {
		int max = 0;
		for (Iterator<?> i = data().getDescendants(new ElementFilter(name)); i.hasNext();) {
			max = Math.max(max, StringHelper.parseInt(((Element) i.next()).getAttributeValue("id"), 0));
		}
		return max + 1;
	}

	private Element log(String name) throws Exception {
		for (Object o : data().getChildren("newslog")) {
			if (((Element) o).getAttributeValue("name").equals(name)) {
				return (Element) o;
			}
		}
		throw new IllegalArgumentException("no newsletter log " + name);
	}
}
