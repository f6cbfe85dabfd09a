/*
 * Base for report modules: it reads a report's settings from a cloned XML element, posts them as a
 * form to the server's Reporting servlet, and feeds the reply through an XSLT transform into a SAX
 * handler on a background Loader thread. The caller calls start() and then polls update(), for
 * example through executeAndWait(), until update() returns false. The handler's finished document
 * is applied during the poll that sees it done, on the polling thread, not on the loader. stop()
 * and clear() cancel the load in flight, and clear() also makes the subclass drop its data through
 * forget().
 */
package be.belvino.stats.module;

import be.belvino.atoms.I18n;
import be.belvino.util.Log;
import be.belvino.util.XSLTHelper;
import be.belvino.util.net.URLHelper;
import be.belvino.xml.edit.module.AbstractItemXML;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public abstract class AbstractReporting {
	/**
	 * Constructor signature each concrete Reporting class must declare, because getReporting()
	 * looks it up reflectively with exactly these types.
	 */
	private static final Class<?>[] ARGS = { ReportingParams.class, Integer.TYPE,
			Element.class };

	public final ReportingParams rparams;
	final Element element;
	public final int idd;
	public final String id;
	final boolean hidden;
	final boolean autoreload;
	protected String name;
	private Loader loader;
	String status;
	protected final HashMap<String, String> defParams;

	protected AbstractReporting(ReportingParams params, int idd, Element element)
			throws Exception {
		this.rparams = params;
		this.idd = idd;
		// Cloned so later changes to the caller's tree do not reach this report.
		this.element = (Element) element.clone();
		this.id = element.getAttributeValue("id");
		if (id == null)
			throw new NullPointerException("no id");
		this.name = element.getAttributeValue("name");
		if (name == null)
			name = id;
		hidden = "true".equalsIgnoreCase(element.getAttributeValue("hidden"));
		// Unlike hidden, autoreload defaults to true and is turned off only by an explicit
		// "false".
		autoreload = !"false".equalsIgnoreCase(element.getAttributeValue("autoreload"));
		defParams = new HashMap<String, String>();
		// Default request fields that identify the report, the user, the credentials and the
		// language; the Loader adds them after the subclass's own fields.
		this.addDefParam("ATOMS-R", id);
		this.addDefParam("ATOMS-D", String.valueOf(idd));
		this.addDefParam("ATOMS-L", params.getParams().clientXML.login);
		this.addDefParam("ATOMS-P", params.getParams().clientXML.getEncryptedPassword());
		this.addDefParam("ATOMS-USER", params.getParams().clientXML.id_user);
		this.addDefParam("ATOMS-LANG", params.getParams().id_langue);
		this.addDefParam("ATOMS-CURRENT", "-1");
	}

	public boolean getAllowCreate() {
		return false;
	}

	public final void addDefParam(String key, String value) {
		defParams.put(key, value);
	}

	/**
	 * 
	 * @return The title.
	 */
	public String toString() {
		return name;
	}

	public JTable getTable() {
		return null;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// factory
	// ///////////////////////////////////////////////////////////////////////////

	static AbstractReporting getReporting(ReportingParams params, int idd,
			Element element) throws Exception {
		// The element name picks the package, e.g. an element named "foo" loads
		// be.belvino.stats.module.foo.Reporting, which must have a public constructor matching
		// ARGS.
		final Class<?> clazz = Class.forName("be.belvino.stats.module."
				+ element.getName() + ".Reporting");
		// The int goes through as an Integer and reflection unboxes it to match Integer.TYPE.
		return clazz.asSubclass(AbstractReporting.class).getConstructor(ARGS)
				.newInstance(params, new Integer(idd), element);
	}

	protected JComponent getSearchComponent() {
		return null;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// subclass
	// ///////////////////////////////////////////////////////////////////////////

	protected abstract JComponent getComponent();

	protected abstract Icon getIcon();

	protected abstract Handler getHandler();

	protected abstract void forget();

	protected abstract String getStatus();

	protected abstract String getRequestParams(Map<String, String> params);

	// ///////////////////////////////////////////////////////////////////////////
	// handler
	// ///////////////////////////////////////////////////////////////////////////

	public interface Handler {
		public ContentHandler getContentHandler();

		public boolean update();

		public void stop(Exception e);
	}

	/**
	 * Builds a JDOM document from SAX events; done and error are read and written only through
	 * stop() and update().
	 */
	public abstract class AbstractHandler extends SAXHandler implements Handler {

		private boolean done;
		private boolean error;

		public ContentHandler getContentHandler() {
			return this;
		}

		/**
		 * Only the first call counts, so a later error cannot mark an already finished parse as
		 * failed.
		 */
		public void stop(Exception e) {
			if (done)
				return;
			if (e != null)
				error = true;
			done = true;
		}

		public void endDocument() throws SAXException {
			super.endDocument();
			stop(null);
		}

		/**
		 * Returns true while parsing continues; once done, it applies the document only if no
		 * error was recorded, then returns false.
		 */
		public boolean update() {
			if (!done)
				return true;
			if (!error)
				update(getDocument());
			return false;
		}

		protected abstract void update(Document arg);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// loader
	// ///////////////////////////////////////////////////////////////////////////

	final void stop() {
		// Marks the handler done before interrupting, so a late update() on it does not apply a
		// half-built document.
		if (loader != null) {
			loader.handler.stop(null);
			if (loader.isAlive())
				loader.interrupt();
			loader = null;
		}
	}

	public final void executeAndWait() throws InterruptedException {
		start();
		// Polls every 500 ms on the calling thread, which blocks until the load ends.
		while (update()) {
			Thread.sleep(500);
		}
	}

	final void start() {
		stop();
		try {
			loader = new Loader();
		} catch (Exception e) {
			// A failed request leaves loader null, so the next update() returns false at once; the
			// error dialog is shown on the Swing event thread.
			e.printStackTrace();
			final String message = Log.getCause(e).getMessage();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(rparams.getWindow(), message,
							I18n.AToms.tr("Erreur"), JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}

	final void clear() {
		stop();
		forget();
	}

	final boolean update() {
		if (loader == null)
			return false;
		// alive is read before the handler is asked: if the thread ends in between, this poll
		// still returns true and the next one applies the finished document.
		final boolean alive = loader.isAlive();
		if (loader.handler.update() && alive && !loader.isInterrupted())
			return true;
		stop();
		return false;
	}

	private final class Loader extends Thread {
		final Handler handler;
		InputStream stream;

		Loader() throws IOException {
			// Runs stop() and forget() before a new request, so old results are gone even if the
			// request fails.
			AbstractReporting.this.clear();
			final Map<String, String> params = new LinkedHashMap<String, String>(8);
			final String message = AbstractReporting.this.getRequestParams(params);
			// Added last, so a default field overrides any field of the same key set by the
			// subclass.
			params.putAll(defParams);
			handler = AbstractReporting.this.getHandler();
			// On an invalid argument the thread is never started; the next update() finds it not
			// alive and ends the load.
			if (message != null) {
				AbstractReporting.this.status = I18n.AToms.tr("Argument non valide :")
						+ ' ' + message;
				return;
			}
			AbstractReporting.this.status = null;
			// Opens the connection in the constructor, on the caller's thread, with a 60000 ms
			// timeout; only the reading is left to run().
			stream = URLHelper.postFormToURL(
					rparams.getParams().clientXML.getURL("/servlet/Reporting"), params,
					60000);
			// A daemon thread does not keep the JVM alive, and the lower priority keeps parsing
			// behind the UI.
			this.setDaemon(true);
			this.setPriority(NORM_PRIORITY - 1);
			this.start();
		}

		public void run() {
			try {
				try {
					XSLTHelper.transform(new StreamSource(stream), new SAXResult(handler
							.getContentHandler()));
				} finally {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure marks the handler as errored, so update() ends without applying a
				// partial document.
				handler.stop(e);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// select
	// ///////////////////////////////////////////////////////////////////////////

	public int getCreateCategory() {
		return -1;
	}

	public AbstractItemXML[] getSelectedItems() {
		return null;
	}

	protected boolean executeCommand(String command) throws Exception {
		return false;
	}

	public AbstractItemXML select(int item) {
		return null;
	}
}
