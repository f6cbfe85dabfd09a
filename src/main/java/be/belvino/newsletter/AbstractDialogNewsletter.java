/*
 * Dialog for picking newsletter recipients from a document tree, choosing the newsletter through a
 * Link component, previewing it and sending it. The constructor lifts the inherited split pane out
 * of the content pane. It re-lays the pane above an add/remove button row and a recipients table
 * whose model a subclass supplies through createModel(). The model keeps rows, ids and e-mails in
 * step, and accept() and updateSelection() use its ids to hide or disable documents already added.
 * Sending runs through an XmlLoader on its own thread: each 'prepared' element removes that
 * recipient on the event thread while a modal ProgressWindow counts them.
 */
package be.belvino.newsletter;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.ModuleDialog;
import be.belvino.ui.player.Link;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.XSLTHelper;
import be.belvino.util.data.MapIntObject;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.CompositeImageIcon;
import be.belvino.util.swing.SimpleSortingTableModel;
import be.belvino.xml.edit.module.AbstractItemXML;
import be.belvino.xml.edit.module.ModuleXML;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

@SuppressWarnings("serial")
public abstract class AbstractDialogNewsletter extends ModuleDialog implements ListSelectionListener, ChangeListener {
	private static final Dimension LIST_SIZE = new Dimension(240, 200);

	protected static final String COMMAND_ADD = "ADD";
	protected static final String COMMAND_DEL = "DEL";
	protected static final String COMMAND_DEL_ALL = "DEL_ALL";
	protected static final String COMMAND_PREVIEW = "PREVIEW";

	private final Set<String> filter;
	private final ModuleXML module;

	private final JButton bAdd;
	private final JMenuItem bDelOne;
	private final JMenuItem bDelAll;
	private final JLabel recipientsCount;

	protected final JPopupMenu removeMenu;
	protected final JButton bPreview;
	protected final Link link;
	protected final JTable table;
	private final AbstractModel<? extends AbstractItem> model;

	public AbstractDialogNewsletter(Params params, Window parent, Set<String> filter, Collection<String> filters) throws Exception {
		// The filter types reach ModuleDialog as one comma-joined string; the selected module must
		// be a ModuleXML for the cast below to succeed.
		super(params, parent, "XML", Tokenizer.toString(filters, ','), false, null);
		this.filter = filter;
		module = (ModuleXML) selected;

		link = new Link();
		link.setMask("newsletter");
		buttonPannel.add(link);
		// Choosing or clearing a newsletter in the link fires stateChanged(), which refreshes the
		// OK and preview buttons.
		link.addChangeListener(this);

		buttonPannel.add(bPreview = new JButton(I18n.AToms.tr("Prévisualisation")));
		bPreview.addActionListener(this);
		bPreview.setActionCommand(COMMAND_PREVIEW);

		JSplitPane splitPane = null;
		// The inherited content pane must contain a JSplitPane; if several are present the last
		// one found is used, and with none the constructor throws.
		Component[] components = dialog.getContentPane().getComponents();
		for (int i = 0; i < components.length; i++)
			if (components[i] instanceof JSplitPane)
				splitPane = (JSplitPane) components[i];
		if (splitPane == null)
			throw new IllegalStateException("splitpane not found");
		dialog.getContentPane().remove(splitPane);

		JPanel mainPanel = new JPanel(new GridBagLayout());
		dialog.getContentPane().add(mainPanel, BorderLayout.CENTER);
		{
			JPanel listPanel = new JPanel(new BorderLayout());
			// Rows 0 and 2 take all the extra vertical space (weighty 1); the button row 1 keeps
			// its preferred size.
			mainPanel.add(listPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			listPanel.add(new JLabel(I18n.AToms.tr("Abonnés à la newsletter"), SwingConstants.CENTER), BorderLayout.NORTH);
			listPanel.add(splitPane, BorderLayout.CENTER);
		}

		{
			JPanel buttonsPanel = new JPanel(new GridLayout(1, 0));
			mainPanel.add(buttonsPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			ImageIcon userIcon16 = ToolkitHelper.getIcon("images/user.gif");
			ImageIcon addIcon16 = ToolkitHelper.getIcon("images/mini_plus.gif");

			buttonsPanel.add(bAdd = new JButton("\u2193 " + I18n.AToms.tr("Ajouter") + " \u2193", new CompositeImageIcon(userIcon16).add(CompositeIcon.BOTTOM_RIGHT, addIcon16)));
			bAdd.addActionListener(this);
			bAdd.setActionCommand(COMMAND_ADD);

			this.removeMenu = new JPopupMenu();

			ImageIcon delIcon16 = ToolkitHelper.getIcon("images/mini_minus.gif");
			this.removeMenu.add(bDelOne = new JMenuItem("\u2191 " + I18n.AToms.tr("La sélection") + " \u2191", new CompositeImageIcon(userIcon16).add(CompositeIcon.BOTTOM_RIGHT, delIcon16)));
			bDelOne.addActionListener(this);
			bDelOne.setActionCommand(COMMAND_DEL);

			ImageIcon usersIcon24 = ToolkitHelper.getIcon("images/users.gif");
			ImageIcon delIcon = ToolkitHelper.getIcon("images/mini_del.gif");

			this.removeMenu.add(bDelAll = new JMenuItem("\u21C8 " + I18n.AToms.tr("Tous") + " \u21C8", new CompositeImageIcon(usersIcon24).add(CompositeIcon.BOTTOM_RIGHT, delIcon)));
			bDelAll.addActionListener(this);
			bDelAll.setActionCommand(COMMAND_DEL_ALL);

			// Remove opens a popup at the button's top-left corner, offering to remove the
			// selected rows or every row.
			JButton bRemove = new JButton(I18n.AToms.tr("Retirer") + " \u25BC", ToolkitHelper.getIcon("images/32x32/delete.png"));
			bRemove.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AbstractDialogNewsletter.this.removeMenu.show((JButton) e.getSource(), 0, 0);
				}
			});
			buttonsPanel.add(bRemove);
		}

		{
			JPanel tablePanel = new JPanel(new BorderLayout());
			mainPanel.add(tablePanel, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			this.table = new JTable();
			this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			// createModel() runs while this constructor is still executing, so an override must
			// not rely on subclass fields, which are not yet initialised. The model installs
			// itself on the table.
			this.model = createModel(this.table);
			tablePanel.add(this.recipientsCount = new JLabel(I18n.AToms.trn("{0} destinataire", "{0} destinataires", 0L, 0), SwingConstants.CENTER), BorderLayout.NORTH);
			// The count label follows every model event, including the insert, delete and
			// data-changed events fired by executeCommand() and the model.
			this.model.addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent e) {
					int recipientsCount = AbstractDialogNewsletter.this.table.getRowCount();
					AbstractDialogNewsletter.this.recipientsCount.setText(I18n.AToms.trn("{0} destinataire", "{0} destinataires", recipientsCount, recipientsCount));
				}
			});
			JScrollPane jScrollPane1 = new JScrollPane(this.table);
			tablePanel.add(jScrollPane1, BorderLayout.CENTER);
			jScrollPane1.setPreferredSize(LIST_SIZE);
		}

		// Replaces the multiple-interval mode set above, so only one contiguous block of rows can
		// be selected; COMMAND_DEL still walks that whole block.
		this.table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		this.table.getSelectionModel().addListSelectionListener(this);

		Utils.pack(this.dialog, false, false);
	}

	/**
	 * Tree filter: categories always pass so the tree stays navigable. Documents pass only when
	 * their type is in the filter and their idd is not yet a recipient. Other AbstractItemXML
	 * kinds pass unchanged.
	 */
	public boolean accept(Object obj) {
		if (!(obj instanceof AbstractItemXML))
			return false;
		AbstractItemXML item = (AbstractItemXML) obj;
		if (item.isCategory())
			return true;
		if (item.isDocument()) {
			if (!this.filter.contains(item.getType()))
				return false;
			if (this.model.idds.containsKey(item.getIDD()))
				return false;
		}
		return true;
	}

	protected void updateSelection(Object[] selection) {
		// Add is enabled as soon as one selected item is a document that is not yet a recipient; a
		// null or empty selection disables it.
		boolean enabled = false;
		if (selection != null)
			for (int i = 0; i < selection.length; ++i) {
				AbstractItemXML item = (AbstractItemXML) selection[i];
				if (item.isDocument() && !this.model.idds.containsKey(item.getIDD())) {
					enabled = true;
					break;
				}
			}
		if (this.bAdd != null)
			this.bAdd.setEnabled(enabled);
		valueChanged(null);
	}

	public void valueChanged(ListSelectionEvent e) {
		// The null checks let this refresh run while fields are still unassigned. OK needs at
		// least one recipient and a chosen newsletter; preview needs only the newsletter.
		if (this.bDelOne != null)
			this.bDelOne.setEnabled(this.table.getSelectedRowCount() > 0);
		if (this.bDelAll != null)
			this.bDelAll.setEnabled(this.table.getRowCount() > 0);
		if ((this.module != null) && (this.model != null))
			this.module.setEnabled("OK", (this.model.getRowCount() > 0) && (this.link.id != null));
		if (this.bPreview != null)
			this.bPreview.setEnabled(this.link.id != null);
	}

	public void stateChanged(ChangeEvent e) {
		valueChanged(null);
	}

	/**
	 * A double-click adds the selection as recipients; returning false keeps the dialog open in
	 * every case.
	 */
	protected boolean mayClose(Object[] selection, boolean doubleClick) {
		if (doubleClick)
			try {
				executeCommand(null, COMMAND_ADD);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return false;
	}

	public void executeCommand(JComponent source, String command) throws Exception {
		// Commands are compared by reference, so callers must pass these constants or the same
		// literal, not an equal string built at run time.
		if (command == COMMAND_ADD) {
			AbstractItemXML[] items = this.module.getSelectedItems(false, true, true, true, false);
			if (items == null)
				return;
			// Rows appended by the subclass are announced as one insert range. For example, with 3
			// rows before and 2 added, rows 3 to 4 are fired; if nothing new was added, no event
			// fires.
			int oldRowCount = this.model.data.size();
			this.model.add(items);
			if (oldRowCount < this.model.data.size())
				this.model.fireTableRowsInserted(oldRowCount, this.model.data.size() - 1);
			updateSelection(items);
		} else if (command == COMMAND_DEL) {
			int[] selection = this.table.getSelectedRows();
			if (selection == null)
				return;
			// Removing from the highest index down keeps the lower selected indices valid; with
			// rows 1 and 2 selected, row 2 goes first, then row 1.
			for (int i = selection.length - 1; i >= 0; --i)
				this.model.remove(selection[i]);
		} else if (command == COMMAND_DEL_ALL) {
			this.model.clear();
		} else if (command == "OK") {
			if (this.link.id != null) {
				int nbDest = this.model.getRowCount();
				// No or closing the dialog aborts.
				if (JOptionPane.showConfirmDialog(this.dialog, I18n.AToms.trn("Voulez-vous envoyer la newsletter à {0} destinataire", "Voulez-vous envoyer la newsletter à {0} destinataires", nbDest, nbDest),
						I18n.AToms.tr("Confirmation"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
					return;
				// The argument is the chosen newsletter id; a null loader from the subclass aborts
				// without sending.
				XmlLoader loader = doSend(this.link.id);
				if (loader == null)
					return;
				// max must be set before doStart() so the progress window shows the right total on
				// its first update.
				loader.progressWindow.max = nbDest;
				try {
					// doStart() shows the modal progress window and returns only once run() has
					// queued its dispose, so counter and exception no longer change when read
					// here.
					loader.doStart();
					if (loader.exception != null)
						this.params.showErrorMessage(this.table, loader.exception);
					else
						JOptionPane.showMessageDialog(this.dialog, I18n.AToms.trn("{0} mail envoyé", "{0} mails envoyés", loader.counter, loader.counter));
				} finally {
					// removeId() fires no event, so the table is refreshed here whether the send
					// succeeded, failed or was cancelled.
					this.model.fireTableDataChanged();
				}
			}
		} else if (command == COMMAND_PREVIEW) {
			if (this.link.id != null) {
				String url = getPreviewURL();
				// The preview template holds the placeholder [:IDN], replaced here by the
				// newsletter id.
				url = url.replace("[:IDN]", this.link.id);
				if (isPreviewAuthenticate())
					url = this.params.clientXML.getAuthenticatedURL(url);
				ToolkitHelper.showDocument(this.params.clientXML.getURL(url));
			}
			return;
		} else {
			super.executeCommand(source, command);
			return;
		}
		// After add, remove, clear or send, the add button is re-evaluated against the current
		// tree selection. The module is asked to reload so accept() filters by the new recipients.
		updateSelection(this.module.getSelectedItems(false, true, true, true, false));
		this.module.askForReload(0);
	}

	/**
	 * Template address for the preview, with [:IDN] where the newsletter id goes.
	 */
	protected abstract String getPreviewURL();

	protected abstract boolean isPreviewAuthenticate();

	/**
	 * Starts sending the given newsletter id and returns the loader that reads the server's
	 * report, or null to abort.
	 */
	protected abstract XmlLoader doSend(String url) throws Exception;

	/**
	 * Must return a model built on the given table; the AbstractModel constructor installs it as
	 * the table's model.
	 */
	protected abstract AbstractModel<? extends AbstractItem> createModel(JTable table);

	/**
	 * Recipient row: a document id paired with an e-mail address.
	 */
	protected static class AbstractItem {
		private final Integer idd;
		private final String email;

		protected AbstractItem(Integer idd, String email) {
			this.idd = idd;
			this.email = email;
		}

		public Integer getIdd() {
			return this.idd;
		}

		public String getEmail() {
			return this.email;
		}

	}

	/**
	 * The row list, idd map and e-mail set are kept in step so that no two rows share an idd or an
	 * e-mail. Mutators synchronize on the model; the removals made during a send arrive on the
	 * event thread.
	 */
	protected abstract class AbstractModel<I extends AbstractItem> extends SimpleSortingTableModel {
		private final List<I> data = new ArrayList<I>();
		private final MapIntObject<I> idds = new MapIntObject<I>();
		private final HashSet<String> emails = new HashSet<String>();

		public AbstractModel(JTable table) {
			super(table);
			table.setModel(this);
		}

		protected synchronized void clear() {
			this.data.clear();
			this.idds.clear();
			this.emails.clear();
			fireTableDataChanged();
		}

		/**
		 * Returns false and changes nothing for a duplicate idd or e-mail. It fires no event, so
		 * callers announce inserted rows themselves, as COMMAND_ADD does.
		 */
		protected synchronized boolean add(I item) {
			int idd = item.getIdd().intValue();
			if (this.idds.containsKey(idd))
				return false;
			String email = item.getEmail();
			if (this.emails.contains(email))
				return false;
			this.data.add(item);
			this.idds.put(idd, item);
			this.emails.add(email);
			return true;
		}

		protected boolean containsIdd(int idd) {
			return this.idds.containsKey(idd);
		}

		protected boolean containsEmail(String email) {
			return this.emails.contains(email);
		}

		public I getItem(int index) {
			return this.data.get(index);
		}

		public I getItemByIdd(int idd) {
			return this.idds.get(idd);
		}

		/**
		 * Returns the live list, not a copy; changing it bypasses the idd and e-mail indexes.
		 */
		public List<I> getItems() {
			return this.data;
		}

		public int[] getIdds() {
			return this.idds.getKeys();
		}

		/**
		 * Subclass hook used by COMMAND_ADD to turn the selected tree items into rows.
		 */
		protected abstract void add(AbstractItemXML[] items);

		private synchronized void remove(int index) {
			I item = this.data.remove(index);
			this.idds.remove(item.getIdd().intValue());
			this.emails.remove(item.getEmail());
			fireTableRowsDeleted(index, index);
		}

		public int getRowCount() {
			return this.data.size();
		}

		/**
		 * Only row order changes, so the idd and e-mail indexes need no update; no event is fired.
		 */
		protected void swap(int i, int j) {
			I item1 = this.data.get(i);
			I item2 = this.data.get(j);
			this.data.set(i, item2);
			this.data.set(j, item1);
		}

		/**
		 * Removes the first row with this idd, which by the invariant is the only one, without
		 * firing an event.
		 */
		synchronized void removeId(int idd) {
			for (Iterator<I> iterator = this.data.iterator(); iterator.hasNext();) {
				I item = iterator.next();
				if (item.getIdd().intValue() == idd) {
					iterator.remove();
					this.idds.remove(idd);
					this.emails.remove(item.getEmail());
					break;
				}
			}
		}

		/**
		 * Removes every row whose e-mail is in the set. Only if something was removed does it drop
		 * the whole set from the e-mail index, then refresh the table and module once.
		 */
		public synchronized void removeEmails(Set<String> emails) {
			boolean hasRemoved = false;
			for (Iterator<I> iterator = this.data.iterator(); iterator.hasNext();) {
				I item = iterator.next();
				if (emails.contains(item.getEmail())) {
					iterator.remove();
					this.idds.remove(item.getIdd());
					hasRemoved = true;
				}
			}
			if (hasRemoved) {
				this.emails.removeAll(emails);
				fireTableDataChanged();
				AbstractDialogNewsletter.this.module.askForReload(0);
			}
		}

		boolean isEmpty() {
			return this.data.isEmpty();
		}

	}

	/**
	 * Reads the server's send report on its own thread. run() transforms each stream from
	 * getNextStream() with XSLTHelper into this handler, so the report arrives as SAX events; only
	 * startElement acts on them.
	 */
	protected abstract class XmlLoader implements Runnable, ContentHandler {
		private final ProgressWindow progressWindow;
		private final Thread thread;
		/**
		 * Written on the loader thread and read on the event thread, hence volatile.
		 */
		private volatile int counter;
		/**
		 * In run() the first caught failure wins, but an 'exception' element in the report always
		 * overwrites this field.
		 */
		private Exception exception;

		protected XmlLoader() {
			this.progressWindow = new ProgressWindow(this);
			this.thread = new Thread(this);
		}

		private void doStart() {
			this.thread.start();
			this.progressWindow.setVisible(true);
		}

		public final void run() {
			try {
				InputStream is;
				// Streams are processed until getNextStream() returns null, and each is closed
				// even when its transform fails. run() does not test the thread's interrupt flag
				// itself.
				while ((is = getNextStream()) != null)
					try {
						XSLTHelper.transform(new StreamSource(is), new SAXResult(this));
					} finally {
						is.close();
					}
			} catch (Exception e) {
				// The first failure is kept for the caller; later ones are only printed.
				if (this.exception == null)
					this.exception = e;
				else
					e.printStackTrace();
			} finally {
				// Disposing in finally ends the modal wait in doStart() on every path. It is queued on
				// the event thread so it runs after the modal window has been shown.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						XmlLoader.this.progressWindow.dispose();
					}
				});
			}
		}

		protected abstract InputStream getNextStream() throws Exception;

		public void setDocumentLocator(Locator locator) {
		}

		public void startDocument() throws SAXException {
		}

		public void endDocument() throws SAXException {
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			if ("prepared".equals(localName)) {
				// A missing or non-numeric idd parses to -1 and is ignored. For each valid one the
				// counter rises on the loader thread, while the row removal and progress update
				// are queued for the event thread.
				int idd = StringHelper.parseInt(atts.getValue("idd"), -1);
				if (idd > -1) {
					this.counter += 1;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							AbstractDialogNewsletter.this.model.removeId(idd);
							XmlLoader.this.progressWindow.setCount(XmlLoader.this.counter);
						}
					});
				}
			} else if ("exception".equals(localName)) {
				// Rebuilds the reported exception by class name through its String constructor. An
				// unknown class, or one without that constructor, falls back to a plain Exception
				// carrying the message. A later exception element replaces an earlier one.
				String exceptionClass = atts.getValue("class");
				String message = atts.getValue("message");
				if (exceptionClass != null) {
					try {
						Class<? extends Exception> clazz = Class.forName(exceptionClass).asSubclass(Exception.class);
						Constructor<? extends Exception> constructor = clazz.getConstructor(new Class[] { String.class });
						if (message == null)
							this.exception = ((Exception) constructor.newInstance(new Object[] { null }));
						else
							this.exception = ((Exception) constructor.newInstance(new Object[] { message }));
					} catch (Exception ex) {
						if (message == null)
							this.exception = new Exception();
						else
							this.exception = new Exception(message);

					}
				} else if (message == null)
					this.exception = new Exception();
				else
					this.exception = new Exception(message);
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		}

		public void startPrefixMapping(String prefix, String uri) throws SAXException {
		}

		public void endPrefixMapping(String prefix) throws SAXException {
		}

		public void processingInstruction(String target, String data) throws SAXException {
		}

		public void skippedEntity(String name) throws SAXException {
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}

	}

	/**
	 * Modal progress window owned by the dialog; its Cancel button interrupts the loader thread.
	 */
	private final class ProgressWindow extends JDialog implements ActionListener {
		private int max;
		private final XmlLoader loader;
		private final JProgressBar progress;
		private final JButton button;

		ProgressWindow(XmlLoader loader) {
			super(AbstractDialogNewsletter.this.dialog, true);
			this.loader = loader;
			getContentPane().setLayout(new BorderLayout());
			// max is still 0 here because the loader is built before executeCommand() assigns it;
			// setCount() corrects the maximum.
			this.progress = new JProgressBar(0, this.max);
			this.progress.setStringPainted(true);
			this.progress.setString(I18n.AToms.tr("Envoi de newsletter"));
			getContentPane().add(this.progress, BorderLayout.CENTER);
			this.button = ToolkitHelper.createButton("CANCEL");
			getContentPane().add(this.button, BorderLayout.SOUTH);
			this.button.addActionListener(this);
			setResizable(false);
			Utils.pack(this);
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == this.button)
				this.loader.thread.interrupt();
		}

		private void setCount(int value) {
			// For example, this shows "3 / 40" after three prepared recipients out of forty.
			setTitle(value + " / " + this.max);
			this.progress.setString(value + " / " + this.max);
			// max is only known after the bar was created
			this.progress.setMaximum(this.max);
			this.progress.setValue(value);
		}
	}
}
