/*
 * Runs as a background thread that reads an XML stream from getStream, sends it through
 * XSLTHelper.transform, and receives the result as SAX events on itself. The labels subtree is
 * recorded into a JDOM element through a SAXHandler. A list element supplies the modification
 * stamps. Document, shortcut, deleted and category elements become ItemXML objects passed to add.
 * Another thread polls update, which applies the pending labels and stamps, appends buffered items
 * from tmp to a table list, and rethrows any failure stored by run. The flags, tmp and the stored
 * exception are shared between both threads under this object's lock.
 */
package be.belvino.xml.edit.module;

import be.belvino.util.Log;
import be.belvino.util.StringHelper;
import be.belvino.util.XSLTHelper;
import be.belvino.util.data.SetInt;
import be.belvino.util.data.StringPair;
import be.belvino.xml.io.SAXInterruptedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import javax.swing.table.AbstractTableModel;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Element;
import org.jdom.input.SAXHandler;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public abstract class AbstractLoader<I extends AbstractItemXML >extends Thread implements ContentHandler {

	private Throwable exception;
	private SAXHandler labelsHandler;
	private Element labels;
	protected long lastModified, modif;

	private boolean modifReady, labelsReady;
	protected ArrayList<I> tmp = new ArrayList<I>();
	private ArrayList<StringPair> list = new ArrayList<StringPair>();

	public final SetInt categories = new SetInt();

	protected AbstractLoader() {
		super("ViewXML.Loader");
		// Runs one step below normal priority.
		setPriority(NORM_PRIORITY - 1);
	}

	protected boolean shouldStop() {
		// Thread.interrupted tests and clears the interrupt flag of the calling thread, which is
		// not the loader when update is the caller.
		return interrupted();
	}
	
	protected abstract void progress(int size);
	protected abstract boolean add(ItemXML item);
	protected abstract void askForReload();
	protected abstract void setLabels(Element e);
	protected abstract void setLastModified();

	/**
	 * Returns true only while the loader thread is alive and nothing failed, so a caller can keep
	 * polling until it gets false. For example, with 10 rows in all and 5 buffered, rows 10 to 14
	 * are reported inserted and progress gets 15.
	 */
	protected synchronized boolean update(List<I> all, AbstractTableModel cached) throws Throwable {
		int oldSize;
		if (shouldStop())
			return false;
		else if (exception != null) {
			Throwable ex2 = Log.getCause(exception);
			// Cleared before handling so each failure is reported only once.
			exception = null;
			// Failures caused by interruption end the load silently with false.
			if ((ex2 instanceof SAXInterruptedException) || (ex2 instanceof InterruptedException) || (ex2 instanceof ClosedByInterruptException) || (ex2 instanceof InterruptedIOException)) {
			}
			else if (ex2 instanceof ZipException) {
				ex2.printStackTrace();
				// A ZipException is printed and leads to a reload request instead of an error.
				askForReload();
			}
			else
				throw ex2;
			return false;
		}
		else {
			if (modifReady) {
				modifReady = false;
				setLastModified();
			}
			if (labelsReady) {
				labelsReady = false;
				setLabels(labels);
			}
			if (!tmp.isEmpty()) {
				oldSize = all.size();
				all.addAll(tmp);
				int size = all.size();
				progress(size);
				cached.fireTableRowsInserted(oldSize, size - 1);
				// Emptied after copying so the same items are not appended twice.
				tmp.clear();
			}
			return isAlive();
		}
	}

	void saxCheck() throws SAXException {
		// Throwing from inside a handler aborts the running transform; run stores the exception
		// and update swallows it as an interruption.
		if (shouldStop())
			throw new SAXInterruptedException();
	}

	abstract protected InputStream getStream() throws Exception;

	public void run() {
		try {
			InputStream zip = getStream();
			try {
				// This object is the SAX target, so each parsed element reaches the handler
				// methods below.
				XSLTHelper.transform(new StreamSource(zip), new SAXResult(this));
			}
			finally {
				try {
					zip.close();
				}
				catch (IOException ex2) {
				}
			}
		}
		catch (Throwable ex) {
			// Stores any Throwable, including one from getStream, for update to classify on the
			// other thread.
			synchronized (this) { exception = ex; }
		}
	}

	private Element createElement(String name, Attributes attrs) {
		Element e = new Element(name);
		// Copies attributes by local name only; child content is not included.
		for (int i = 0, length = attrs.getLength(); i < length; i++)
			e.setAttribute(attrs.getLocalName(i), attrs.getValue(i));
		return e;
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		saxCheck();
		if (labelsHandler != null) {
			labelsHandler.endElement(namespaceURI, localName, qName);
			// Closing the labels element finishes the recorded document and replaces the
			// placeholder with its root before flagging it ready.
			if (localName.equals("labels")) {
				labelsHandler.endDocument();
				labels = labelsHandler.getDocument().getRootElement();
				labelsHandler = null;
				synchronized (this) {
					labelsReady = true;
				}
			}
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		saxCheck();
		if (labelsHandler != null)
			labelsHandler.characters(ch, start, length);
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		saxCheck();
	}

	public void endDocument() throws SAXException {
		saxCheck();
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		saxCheck();
	}

	public void processingInstruction(String target, String data) throws SAXException {
		saxCheck();
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void skippedEntity(String name) throws SAXException {
		saxCheck();
	}

	public void startDocument() throws SAXException {
		saxCheck();
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		saxCheck();
	}

	public synchronized void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// isInterrupted does not clear the flag, unlike the check in saxCheck that follows.
		if (currentThread().isInterrupted())
			throw new SAXInterruptedException();
		saxCheck();
		if (labelsHandler != null)
			labelsHandler.startElement(namespaceURI, localName, qName, atts);
		// Each list element refreshes both stamps and marks them pending for update.
		if (localName.equals("list")) {
			lastModified = StringHelper.parseLong(atts.getValue("lastModified"), -1);
			modif = StringHelper.parseLong(atts.getValue("modif"), -1);
			modifReady = true;
		}
		else if (localName.equals("labels")) {
			// A second labels element stops the whole load.
			if (labels != null)
				throw new SAXException("labels already defined");
			labelsHandler = new SAXHandler();
			labelsHandler.startDocument();
			labelsHandler.startElement(namespaceURI, localName, qName, atts);
			// Placeholder so items met after labels opens are accepted before it closes;
			// endElement replaces it with the full tree.
			labels = createElement(localName, atts);
		}
		else if (labels != null)
			if (localName.equals("document") || localName.equals("shortcut") || localName.equals("deleted"))
				add(new ItemXML(localName, atts, list));
			else if (localName.equals("category")) {
				ItemXML i = new ItemXML(localName, atts, list);
				// The category id is recorded only when add accepts the item.
				if (add(i))
					categories.add(i.getIDC());
			}
	}

}
