/*
 * Part of the server stand-in (see StandInServer): the /servlet/Workflow endpoint, called by the
 * client's ClientWF. Each public method answers the client method of the same name.
 *
 * The store's workflow element holds the graph as the editor saves it, one entry per document in
 * the workflow (its state, the time it got there and its task info) and the task history. Human
 * tasks move a document when the client calls executeTask. Arrows whose class is a computer actor
 * are run here as far as a plain stand-in can: each one due (when <= 0, or its delay in minutes
 * passed) moves the document and is written to the history with what was done; SetVariable sets
 * its variables, SendMail is recorded without being sent, the others only move the document.
 */
package server;

import be.belvino.users.RightConstants;
import be.belvino.workflow.remote.Info;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;

public class WorkflowService extends Service {

	private static final String COMPUTER = "be.belvino.workflow.actor.computer.";
	/** The computer start actors that trigger enters a document by (StartOnCreate and StartOnDelete are for other events). */
	private static final List<String> TRIGGERS = Arrays.asList("Start", "StartOnUpdate", "StartOnCondition", "StartOnEvent");

	/** Takes the editing lock; true if the caller's client holds it now. A lock whose user has no session left is free. */
	public Boolean lockWorkflow() {
		final Element workflow = workflow();
		final String holder = workflow.getAttributeValue("lock");
		if (holder != null && !holder.equals(uid)) {
			for (Store.Session session : store.sessions.values()) {
				if (session.user.getAttributeValue("id").equals(workflow.getAttributeValue("lockUser"))) {
					return Boolean.FALSE;
				}
			}
		}
		workflow.setAttribute("lock", uid).setAttribute("lockUser", user.getAttributeValue("id"));
		return Boolean.TRUE;
	}

	public void unlockWorkflow() {
		if (uid.equals(workflow().getAttributeValue("lock"))) {
			workflow().removeAttribute("lock");
			workflow().removeAttribute("lockUser");
		}
	}

	public Document loadWorkflow() {
		return new Document((Element) graph().clone());
	}

	/** Replaces the graph; only by the holder of the lock. */
	public void saveWorkflow(Document document) {
		if (!uid.equals(workflow().getAttributeValue("lock"))) {
			throw new IllegalStateException("saveWorkflow: the workflow is not locked by this client");
		}
		if (!"graph".equals(document.getRootElement().getName())) {
			throw new IllegalArgumentException("saveWorkflow: the root must be graph, not " + document.getRootElement().getName());
		}
		graph().detach();
		workflow().addContent(0, (Element) document.getRootElement().clone());
	}

	/**
	 * The documents in these states (null: all), after running the computer arrows that are due:
	 * {state, idd, entry time, name, info, the caller's right on the document}.
	 */
	public ArrayList<String[]> getDocuments(String[] states) {
		runDue();
		final List<String> wanted = states == null ? null : Arrays.asList(states);
		final ArrayList<String[]> list = new ArrayList<String[]>();
		for (Element entry : entries()) {
			final String state = entry.getAttributeValue("state");
			if (wanted == null || wanted.contains(state)) {
				final String idd = entry.getAttributeValue("idd");
				final String right = String.valueOf(store.right(user, "XML", store.scopes(store.document(Integer.parseInt(idd)), null)));
				list.add(new String[] {state, idd, entry.getAttributeValue("since"), name(idd), entry.getAttributeValue("info", ""), right});
			}
		}
		return list;
	}

	/**
	 * Moves a document from a state to another along an arrow, or enters it (from null or a start
	 * state) at a state given by id or name; info, when given, replaces its task info. Then runs the
	 * computer arrows that are due.
	 */
	public void executeTask(Integer idd, String from, String to, String info) {
		if (store.document(idd) == null) {
			throw new IllegalArgumentException("executeTask: no document " + idd);
		}
		Element entry = entry(idd);
		final Element target = state(to);
		if (target == null) {
			throw new IllegalArgumentException("executeTask: no state " + to + " in the workflow");
		}
		final Element start = from == null ? null : state(from);
		final Element arrow;
		if (start == null || start.getName().equals("start")) {
			if (entry != null) {
				throw new IllegalStateException("executeTask: document " + idd + " is already in the workflow, in state " + entry.getAttributeValue("state"));
			}
			if (from != null && start == null) {
				throw new IllegalArgumentException("executeTask: no state " + from + " in the workflow");
			}
			arrow = start == null ? null : arrow(from, target.getAttributeValue("id"));
			if (start != null && arrow == null) {
				throw new IllegalArgumentException("executeTask: no arrow from " + from + " to " + to);
			}
			entry = new Element("entry").setAttribute("idd", idd.toString());
			workflow().addContent(entry);
		} else {
			if (entry == null || !from.equals(entry.getAttributeValue("state"))) {
				throw new IllegalStateException("executeTask: document " + idd + " is not in state " + from);
			}
			arrow = arrow(from, target.getAttributeValue("id"));
			if (arrow == null) {
				throw new IllegalArgumentException("executeTask: no arrow from " + from + " to " + to);
			}
		}
		if (arrow != null && !mayRun(arrow)) {
			throw new SecurityException("executeTask: " + user.getAttributeValue("login") + " may not run the task " + arrow.getAttributeValue("name", arrow.getAttributeValue("id")));
		}
		if (info != null) {
			entry.setAttribute("info", info);
		}
		move(entry, arrow, target, user.getAttributeValue("id"), null);
		run(entry);
	}

	public Boolean isInWorkflow(Integer idd) {
		return Boolean.valueOf(entry(idd) != null);
	}

	/**
	 * After a change to a document: one in the workflow goes on with the computer arrows that are
	 * due; one not in it enters by the first computer start arrow, highest priority first, whose
	 * categories (none: any) hold one of the document's.
	 */
	public void trigger(Integer idd) {
		final Element document = store.document(idd);
		if (document == null) {
			throw new IllegalArgumentException("trigger: no document " + idd);
		}
		Element entry = entry(idd);
		if (entry == null) {
			final Set<String> categories = new HashSet<String>();
			for (Integer idc : store.categoriesOf(document)) {
				categories.add(idc.toString());
			}
			for (Element arrow : arrows(null)) {
				final String actor = arrow.getAttributeValue("class", "");
				final Element start = state(arrow.getAttributeValue("start"));
				if (start == null || !start.getName().equals("start") || !actor.startsWith(COMPUTER) || !TRIGGERS.contains(actor.substring(COMPUTER.length()))) {
					continue;
				}
				final Set<String> allowed = new HashSet<String>();
				for (Element category : children(arrow.getChild("config"), "category")) {
					allowed.add(category.getAttributeValue("id"));
				}
				if (allowed.isEmpty() || allowed.removeAll(categories)) {
					entry = new Element("entry").setAttribute("idd", idd.toString());
					workflow().addContent(entry);
					move(entry, arrow, state(arrow.getAttributeValue("end")), "", "entered on trigger");
					break;
				}
			}
		}
		if (entry != null) {
			run(entry);
		}
	}

	// ----------------------------------------------------------------------------------------

	/** The workflow element of the store, made if the data has none. */
	private Element workflow() {
		Element workflow = store.root.getChild("workflow");
		if (workflow == null) {
			store.root.addContent(workflow = new Element("workflow"));
		}
		return workflow;
	}

	private Element graph() {
		Element graph = workflow().getChild("graph");
		if (graph == null) {
			workflow().addContent(0, graph = new Element("graph").addContent(new Element("section").setAttribute("rows", "1").setAttribute("cols", "1")));
		}
		return graph;
	}

	@SuppressWarnings("unchecked")
	private List<Element> entries() {
		return new ArrayList<Element>(workflow().getChildren("entry"));
	}

	private Element entry(Integer idd) {
		for (Element entry : entries()) {
			if (idd.toString().equals(entry.getAttributeValue("idd"))) {
				return entry;
			}
		}
		return null;
	}

	/** The state, start, end or synchro with this id, else the state with this name, or null. */
	private Element state(String id) {
		Element named = null;
		for (Iterator<?> i = graph().getDescendants(new ElementFilter()); i.hasNext();) {
			final Element e = (Element) i.next();
			if (!e.getName().equals("section") && !e.getName().equals("arrow") && !e.getName().equals("loader")) {
				if (id.equals(e.getAttributeValue("id"))) {
					return e;
				}
				if (named == null && e.getName().equals("state") && id.equals(e.getAttributeValue("name"))) {
					named = e;
				}
			}
		}
		return named;
	}

	/** The arrows leaving this state (null: all), highest priority first. */
	private List<Element> arrows(String from) {
		final List<Element> list = new ArrayList<Element>();
		for (Element arrow : children(graph(), "arrow")) {
			if (from == null || from.equals(arrow.getAttributeValue("start"))) {
				list.add(arrow);
			}
		}
		list.sort((a, b) -> Integer.parseInt(b.getAttributeValue("priority", "0")) - Integer.parseInt(a.getAttributeValue("priority", "0")));
		return list;
	}

	private Element arrow(String from, String to) {
		for (Element arrow : arrows(from)) {
			if (to.equals(arrow.getAttributeValue("end"))) {
				return arrow;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element parent, String name) {
		return parent == null ? new ArrayList<Element>() : parent.getChildren(name);
	}

	/**
	 * Whether the caller may run a human arrow: a workflow admin always; else a user or group of
	 * its users element, or any user when that element sets an author rule (checked by the client).
	 */
	private boolean mayRun(Element arrow) {
		final Element users = arrow.getChild("users");
		if (store.right(user, "WORKFLOW") >= RightConstants.MANAGE || users != null && users.getAttribute("author") != null) {
			return true;
		}
		final Set<String> ids = new HashSet<String>();
		for (List<Element> level : store.holders(user)) {
			for (Element holder : level) {
				ids.add(holder.getAttributeValue("id"));
			}
		}
		for (Element e : children(users, "user")) {
			if (ids.contains(e.getAttributeValue("id"))) {
				return true;
			}
		}
		for (Element e : children(users, "group")) {
			if (ids.contains(e.getAttributeValue("id"))) {
				return true;
			}
		}
		return false;
	}

	/** Puts the document in the target state, or out of the workflow at an end, and writes the history. */
	private void move(Element entry, Element arrow, Element target, String by, String done) {
		final String now = String.valueOf(System.currentTimeMillis());
		final Element task = new Element("task").setAttribute("idd", entry.getAttributeValue("idd"))
				.setAttribute("from", entry.getAttributeValue("state", "")).setAttribute("to", target.getAttributeValue("id"))
				.setAttribute("user", by).setAttribute("time", now).setAttribute("info", entry.getAttributeValue("info", ""));
		if (arrow != null) {
			task.setAttribute("arrow", arrow.getAttributeValue("id")).setAttribute("class", arrow.getAttributeValue("class", ""));
		}
		if (done != null) {
			task.setText(done);
			System.out.println("workflow: document " + entry.getAttributeValue("idd") + " " + task.getAttributeValue("from") + " -> " + task.getAttributeValue("to") + ": " + done);
		}
		workflow().addContent(task);
		if (target.getName().equals("end")) {
			entry.detach();
		} else {
			entry.setAttribute("state", target.getAttributeValue("id")).setAttribute("since", now);
		}
	}

	/** Runs the due computer arrows of every document in the workflow. */
	private void runDue() {
		for (Element entry : entries()) {
			run(entry);
		}
	}

	/** Moves the document along the due computer arrows of its state, one after the other (at most 100 steps). */
	private void run(Element entry) {
		for (int step = 0; step < 100 && entry.getParent() != null; step++) {
			Element due = null;
			final long since = Long.parseLong(entry.getAttributeValue("since", "0"));
			for (Element arrow : arrows(entry.getAttributeValue("state"))) {
				final int when = Integer.parseInt(arrow.getAttributeValue("when", "0"));
				if (arrow.getAttributeValue("class", "").startsWith(COMPUTER) && (when <= 0 || since + when * 60000L <= System.currentTimeMillis())) {
					due = arrow;
					break;
				}
			}
			final Element target = due == null ? null : state(due.getAttributeValue("end"));
			if (target == null) {
				return;
			}
			move(entry, due, target, "", runComputer(entry, due));
		}
	}

	/** Does what a computer arrow's config asks, as far as the stand-in can; answers what was done. */
	private String runComputer(Element entry, Element arrow) {
		final String actor = arrow.getAttributeValue("class").substring(COMPUTER.length());
		final Element config = arrow.getChild("config");
		if (actor.equals("SetVariable")) {
			final Info info = new Info(entry.getAttributeValue("info"));
			for (Element variable : children(config, "variable")) {
				info.set(variable.getAttributeValue("id"), variable.getTextTrim());
			}
			entry.setAttribute("info", info.toString());
			return "variables set: " + info;
		}
		if (actor.equals("SendMail")) {
			final Element mail = config == null ? null : config.getChild("mail");
			return mail == null ? "no mail configured" : "mail to " + mail.getAttributeValue("recipient") + ", subject " + mail.getAttributeValue("subject")
					+ ", not sent: the stand-in has no mail server\n" + mail.getTextTrim().replace("\\n", "\n");
		}
		if (actor.equals("Null")) {
			return "done";
		}
		return actor + " not run by the stand-in; the document only moved";
	}

	/** A document's name, #idd if it is gone. */
	private String name(String idd) {
		final Element document = store.document(Integer.parseInt(idd));
		return document == null ? "#" + idd : document.getAttributeValue("name");
	}
}
