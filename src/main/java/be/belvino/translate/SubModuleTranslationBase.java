/*
 * Shows translated items in a sortable, single-selection table above a bottom panel that can be
 * swapped, with a progress bar and a stop button underneath. A reload runs on a background Loader
 * thread, which empties the model and then calls load. The streamed variant feeds an XSLT
 * transform into its own SAX handler, builds one item per element named transName, and hands each
 * item to a second thread that appends them in batches. The model keeps every item in allContents
 * and the visible ones in contents, guarded by a read-write lock. Table refreshes run on the event
 * dispatch thread and reselect the same item by id, with ignoreRowSelection set so the selection
 * listener ignores those changes.
 */
package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.XSLTHelper;
import be.belvino.util.swing.SortingTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * TM is the concrete table model nested in this class and TC the item type it lists; both are
 * fixed by the subclass through createTableModel.
 */
abstract class SubModuleTranslationBase<TM extends SubModuleTranslationBase<TM, TC>.TranslationTableModel, TC extends SubModuleTranslationBase.TranslatedContent> extends SubModule
{
	/**
	 * contents is either the very same list as allContents, meaning no filter, or a separate
	 * filtered list; that identity test is how the code knows whether a filter list exists, and
	 * every read or write of the lists takes lockContents.
	 */
	abstract class TranslationTableModel extends AbstractTableModel
	{
		private final List<TC> allContents = new ArrayList<TC>();
		private List<TC> contents = allContents;
		private final ReentrantReadWriteLock lockContents = new ReentrantReadWriteLock();

		/**
		 * Runs one reload; stop is the cooperative cancel flag, checked by the streamed loader's
		 * SAX callbacks.
		 */
		abstract class Loader extends Thread
		{
			final AtomicBoolean stop = new AtomicBoolean();

			Loader()
			{
				super("Translations loader");
			}

			@Override
			public final void run()
			{
				// RELOAD stays disabled while this thread runs; the finally block enables it again
				// and clears loader so reload can start a new one.
				module.setEnabled("RELOAD", false);
				setProgressVisible(true);
				try
				{
					// Emptying under the write lock keeps getRowCount and getContent on the event
					// thread from seeing half-cleared lists; resetting contents drops any filtered
					// list.
					lockContents.writeLock().lock();
					try
					{
						allContents.clear();
						contents = allContents;
					}
					finally
					{
						lockContents.writeLock().unlock();
					}
					// Tells the table it is empty without blocking this thread, before load begins
					// adding rows.
					SwingUtilities.invokeLater(new Runnable()
						{

							public void run()
							{
								fireTableDataChanged();
							}
						});
					load();
				}
				catch (final Exception e)
				{
					// Any failure of load is shown to the user, and the finally block still
					// restores the controls.
					params.showErrorMessage(module.main.owner, e);
				}
				finally
				{
					setProgressVisible(false);
					module.setEnabled("RELOAD", true);
					// reload and stopReload hold the same model monitor, so loader is cleared
					// under it to keep their null checks consistent.
					synchronized (TranslationTableModel.this)
					{
						loader = null;
					}
				}
			}

			abstract void load() throws Exception;

		}

		abstract class StreamedLoader extends Loader implements ContentHandler
		{
			/**
			 * Consumer thread: the parser thread offers items to queue, and this thread drains it
			 * and passes them to addContent in batches.
			 */
			private class ContentAdder extends Thread
			{
				private final Queue<TC> queue = new ConcurrentLinkedQueue<TC>();
				private final AtomicBoolean running = new AtomicBoolean(true);

				private ContentAdder()
				{
					super("Translations adder");
				}

				@Override
				public void run()
				{
					int count = 0;
					// Starting one second in the past makes the first batch due sooner: when
					// started at time t, the first flush happens once more than 2000 ms have
					// passed since t - 1000, so just over one second after start.
					long last = System.currentTimeMillis() - 1000l;
					final String message = I18n.AToms.tr("Chargement") + ' ';
					final List<TC> toAdd = new ArrayList<TC>();
					// Keeps looping after running is cleared until the queue is drained, so items
					// parsed last are not lost.
					while (running.get() || !queue.isEmpty())
					{
						try
						{
							synchronized (this)
							{
								// Sleeps up to 200 ms; load notifies this monitor when parsing
								// ends so the final drain does not wait out the timeout.
								wait(200);
							}
						}
						catch (final InterruptedException e)
						{
							// On interrupt it leaves the loop, but items already moved into toAdd
							// are still added below.
							break;
						}

						TC translated = queue.poll();
						while (translated != null)
						{
							count++;
							toAdd.add(translated);
							translated = queue.poll();
						}
						progress.setString(message + count);
						// Rows reach the table at most once every two seconds, which keeps lock
						// and event-thread traffic low during large loads.
						if (!toAdd.isEmpty() && System.currentTimeMillis() - last > 2000)
						{
							addContent(toAdd);
							toAdd.clear();
							last = System.currentTimeMillis();
						}
					}
					if (!toAdd.isEmpty())
						addContent(toAdd);
				}
			}

			private final String transName;
			/**
			 * Item being built between the start and end of its transName element, or null outside
			 * one.
			 */
			TC current;
			private final ContentAdder adder;

			StreamedLoader(String transName)
			{
				this.transName = transName;
				adder = new ContentAdder();
			}

			@Override
			void load() throws Exception
			{
				// The stream is obtained before the try, so if getStream throws, the adder is
				// never started and there is nothing to close.
				final InputStream stream = getStream();
				try
				{
					adder.start();
					// The transform calls this handler's callbacks synchronously on the loader
					// thread, so it returns only when parsing ends or is aborted.
					XSLTHelper.transform(new StreamSource(stream), new SAXResult(this));
				}
				catch (final TransformerException e)
				{
					// A stop request reaches here as a TransformerException caused by
					// ReloadInterruptedException and is treated as a normal end of the load.
					if (e.getCause() instanceof ReloadInterruptedException)
						return;
					throw e;
				}
				finally
				{
					stream.close();
					// running is cleared before the notify, so the woken adder sees it is done
					// once the queue is empty.
					adder.running.set(false);
					synchronized (adder)
					{
						adder.notify();
					}
					// Waits for the adder to finish, so no row arrives after this load has ended;
					// if this thread is interrupted, the adder is interrupted too so it exits at once.
					while (adder.isAlive())
						try
						{
							adder.join();
						}
						catch (final InterruptedException e)
						{
							adder.interrupt();
						}
				}
			}

			abstract InputStream getStream() throws Exception;

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void startDocument() throws SAXException
			{/* Nothing here */}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void endDocument() throws SAXException
			{/* Nothing here */}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public final void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
			{
				// Checking stop on each element boundary is what aborts a large transform soon
				// after stopReload.
				if (stop.get())
					throw new ReloadInterruptedException();
				// Matching is on localName; elements with that name open a new item and all others
				// go to the subclass hook.
				if (transName.equals(localName))
					current = createTranslated(atts);
				else
				{
					startOtherElement(uri, localName, qName, atts);
				}
			}

			abstract TC createTranslated(Attributes atts);

			abstract void startOtherElement(String uri, String localName, String qName, Attributes atts);

			/**
			 * {@inheritDoc}
			 */
			@Override
			public final void endElement(String uri, String localName, String qName) throws SAXException
			{
				if (stop.get())
					throw new ReloadInterruptedException();
				if (transName.equals(localName))
				{
					// An item is queued only when its element closes; if createTranslated returned
					// null, nothing is queued.
					if (current != null && !adder.queue.offer(current))
						System.err.println("Unable to enqueue translated content " + current.id);
					current = null;
				}
				else
				{
					endOtherElement(uri, localName, qName);
				}
			}

			abstract void endOtherElement(String uri, String localName, String qName);

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void startPrefixMapping(String prefix, String uri) throws SAXException
			{/* Nothing here */}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void endPrefixMapping(String prefix) throws SAXException
			{/* Nothing here */}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
			{/* Nothing here */}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void skippedEntity(String name) throws SAXException
			{/* Nothing here */}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void processingInstruction(String target, String data) throws SAXException
			{/* Nothing here */}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void setDocumentLocator(Locator locator)
			{/* Nothing here */}
		}

		/**
		 * Non-null exactly while a reload thread is active; read and written under the model's
		 * monitor.
		 */
		Loader loader;

		abstract Loader createLoader();

		/**
		 * Does nothing if a load is running, or if save(false) returns false; the selection is
		 * cleared first so the listener records no current item before the rows vanish.
		 */
		final synchronized void reload()
		{
			if (loader != null)
				// Already running
				return;

			if (!save(false))
				return; // User has canceled the reload

			tableTranslations.getSelectionModel().clearSelection();
			loader = createLoader();
			loader.start();
		}

		/**
		 * The flag makes the SAX callbacks throw on their next element, and the interrupt wakes
		 * the loader if it is waiting on join.
		 */
		synchronized void stopReload()
		{
			if (loader == null)
				return;

			loader.interrupt();
			loader.stop.set(true);
		}

		/**
		 * Default is no filter; subclasses that filter override this together with shouldInclude.
		 */
		boolean isFiltering()
		{
			return false;
		}

		boolean shouldInclude(TC content)
		{
			return true;
		}

		/**
		 * Rebuilds contents from allContents after the filter changes, keeping the selected item's
		 * id so RefreshTable can reselect it; with filtering off and no filtered list there is
		 * nothing to rebuild and no refresh.
		 */
		void filterContent()
		{
			int id = -1;
			lockContents.writeLock().lock();
			try
			{
				if (!isFiltering() && contents == allContents)
					return;
				final int row = tableTranslations.getSelectedRow();
				if (row > -1)
				{
					final int index = sortingModel.convert(row);
					id = contents.get(index).id;
				}
				if (isFiltering())
				{
					// An existing filtered list is refilled rather than replaced.
					if (contents == allContents)
						// Create new filtered list
						contents = new ArrayList<TC>();
					else
						contents.clear();
					for (final TC content : allContents)
						if (shouldInclude(content))
							contents.add(content);
				}
				else
					contents = allContents;

			}
			finally
			{
				lockContents.writeLock().unlock();
			}
			// Called after the write lock is released: RefreshTable takes the read lock on the
			// event thread, and invokeAndWait while still holding the write lock would block both
			// threads for good.
			runInEventDispatchThread(new RefreshTable(id));
		}

		TC getContent(int index)
		{
			lockContents.readLock().lock();
			try
			{
				return contents.get(index);
			}
			finally
			{
				lockContents.readLock().unlock();
			}
		}

		/**
		 * Called from the adder thread with a batch; the view is refreshed only if the visible
		 * list grew, e.g. with 10 visible rows, a batch of 5 of which 2 pass the filter gives
		 * count 2, while 0 matches skips the refresh.
		 */
		void addContent(List<TC> toAdd)
		{
			int id = -1;
			int count;
			lockContents.writeLock().lock();
			try
			{
				final int row = tableTranslations.getSelectedRow();
				if (row > -1)
				{
					final int index = sortingModel.convert(row);
					id = contents.get(index).id;
				}

				final int size = contents.size();
				allContents.addAll(toAdd);
				if (isFiltering())
				{
					// Filtering is on but no filtered list exists yet, so all items, old and new,
					// are scanned once.
					if (contents == allContents)
					{
						// Create filtered content
						contents = new ArrayList<TC>();
						for (final TC content : allContents)
							if (shouldInclude(content))
								contents.add(content);
					}
					else
						for (final TC content : toAdd)
							if (shouldInclude(content))
								contents.add(content);
				}
				else
					contents = allContents;

				// Without a filter contents is allContents, so count equals the batch size.
				count = contents.size() - size;
			}
			finally
			{
				lockContents.writeLock().unlock();
			}
			if (count == 0)
				// Nothing to add after filtering
				return;
			runInEventDispatchThread(new RefreshTable(id));
		}

		/**
		 * row is a model row; after firing the update, which may re-sort, the previously selected
		 * model index is found again and reselected with the listener muted, then scrolled into
		 * view.
		 */
		void rowUpdated(final int row)
		{
			runInEventDispatchThread(new Runnable()
				{
					public void run()
					{
						final int currentRow = tableTranslations.getSelectedRow();
						if (currentRow < 0)
							fireTableRowsUpdated(row, row);
						else
						{
							final int index = sortingModel.convert(currentRow);
							ignoreRowSelection.set(true);
							final int toSelect;
							try
							{
								fireTableRowsUpdated(row, row);
								toSelect = sortingModel.findRowForIndex(index);
								tableTranslations.getSelectionModel().setSelectionInterval(toSelect, toSelect);
							}
							finally
							{
								ignoreRowSelection.set(false);
							}
							final Rectangle toShow = tableTranslations.getCellRect(toSelect, -1, false);
							tableScroll.getViewport().scrollRectToVisible(toShow);
						}
					}
				});
		}

		/**
		 * Run in event dispatch thread.
		 *
		 * @param r
		 *            the runnable to execute
		 */
		private void runInEventDispatchThread(Runnable r)
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				r.run();
			}
			else
			{
				try
				{
					SwingUtilities.invokeAndWait(r);
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * selected holds an item id on entry, then its model index, then its view row.
		 */
		private class RefreshTable implements Runnable
		{

			private int selected;

			/**
			 * Constructeur pour la classe RefreshTable.
			 *
			 * @param id
			 *            the id of the content to keep selected, or -1
			 */
			private RefreshTable(int id)
			{
				selected = id;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void run()
			{
				try
				{
					// Becomes -1 if the item is no longer in contents, for example after it was
					// filtered out.
					if (selected > -1)
						selected = findIndexForId(selected);
					if (selected > -1)
					{
						ignoreRowSelection.set(true);
						try
						{
							fireTableDataChanged();
							// currentContent keeps the model index, which the selection listener
							// compares against, while the table is given the view row.
							currentContent = selected;
							selected = sortingModel.findRowForIndex(selected);
							tableTranslations.getSelectionModel().setSelectionInterval(selected, selected);
						}
						finally
						{
							ignoreRowSelection.set(false);
						}
						scrollToSelection();
					}
					else
					{
						// The selected item is gone, so no current item remains.
						fireTableDataChanged();
						currentContent = -1;
					}
				}
				catch (RuntimeException re)
				{
					System.err.println("Unable to refresh table");
					re.printStackTrace();
				}
			}

			private int findIndexForId(int id)
			{
				lockContents.readLock().lock();
				try
				{
					// Linear search from the end, so with duplicate ids the last match wins.
					for (int i = contents.size() - 1; i >= 0; i--)
						if (contents.get(i).id == id)
							return i;
					return -1;
				}
				finally
				{
					lockContents.readLock().unlock();
				}
			}

		}

		/**
		 * Returns a model index, not a view row, or -1 when nothing is selected.
		 */
		int getCurrentRow()
		{
			return currentContent;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getRowCount()
		{
			lockContents.readLock().lock();
			try
			{
				return contents.size();
			}
			finally
			{
				lockContents.readLock().unlock();
			}
		}

		/**
		 * Gets the columnPreferredWidth.
		 *
		 * @param columnIndex
		 *            the columnIndex
		 * @return the columnPreferredWidth
		 */
		abstract int getColumnPreferredWidth(int columnIndex);
	}

	/**
	 * Marker thrown from the SAX callbacks when a load is stopped; load recognizes it as the
	 * transform's cause.
	 */
	static class ReloadInterruptedException extends SAXException
	{}

	/**
	 * id lets a selection survive refreshes and re-sorting; canWrite decides whether the renderer
	 * shows the row in italics.
	 */
	abstract static class TranslatedContent
	{
		final int id;

		TranslatedContent(int id)
		{
			this.id = id;
		}

		abstract boolean canWrite();

	}

	private class DocumentSelectionListener implements ListSelectionListener
	{

		/**
		 * Constructeur pour la classe DocumentSelectionListener.
		 */
		DocumentSelectionListener()
		{
			super();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			if (ignoreRowSelection.get())
				// We are sorting, thus selecting. Row model integer is not change.
				return;
			// Only the final event of a drag or multi-step change is handled.
			if (e.getValueIsAdjusting())
				return;

			final int row = tableTranslations.getSelectedRow();
			if (row < 0 && currentContent < 0)
				// No row selected while there was no selection before
				return;

			// The view row is converted to a model index; the same index as currentContent means
			// only the sort order changed, not the selected item.
			int index;
			if (row > -1)
			{
				index = sortingModel.convert(row);
				if (index == currentContent)
					// Sort
					return;
			}
			else
				index = -1;
			// The subclass can refuse the change, for example to keep unsaved edits, in which case
			// the previous selection is restored with the listener muted.
			if (rowSelected(index))
				// Row can be selected
				currentContent = index;
			else
			{
				// Restore selection
				ignoreRowSelection.set(true);
				try
				{
					if (currentContent < 0)
						tableTranslations.getSelectionModel().clearSelection();
					else
					{
						final int oldRow = sortingModel.findRowForIndex(currentContent);
						tableTranslations.getSelectionModel().setSelectionInterval(oldRow, oldRow);
					}
				}
				finally
				{
					ignoreRowSelection.set(false);
				}
			}

			scrollToSelection();
		}
	}

	/**
	 * Shared by all column types: converts the view row to a model row, blanks rows beyond the
	 * current count, shows non-writable items in italics, and passes the view column minus one to
	 * displayCell.
	 */
	class CellRenderer extends DefaultTableCellRenderer
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			row = sortingModel.convert(row);
			// During a reload the table can ask for rows that have already been cleared, so those
			// render empty.
			if (row >= translationsModel.getRowCount())
			{
				setText("");
				setBackground(Color.WHITE);
				return this;
			}
			final Font f = getFont();
			final TranslatedContent translated = translationsModel.getContent(row);
			if (translated.canWrite())
			{
				if (f.isItalic())
					setFont(f.deriveFont(Font.PLAIN));
			}
			else if (!f.isItalic())
				setFont(f.deriveFont(Font.ITALIC));
			displayCell(table, value, isSelected, hasFocus, (TC) translated, column - 1);
			return this;
		}

		void displayCell(JTable table, Object value, boolean isSelected, boolean hasFocus, TC translated, int modelColumn)
		{/* Nothing here */}
	}

	private final JPanel rightComponent;
	private final JSplitPane mainSplit;
	private final JProgressBar progress;
	private final JButton stopReload;
	private final JScrollPane tableScroll;
	private final JTable tableTranslations;
	final TM translationsModel;
	private final SortingTableModel sortingModel;
	/**
	 * Model index of the accepted selection, or -1; the listener compares against it to tell real
	 * changes from re-sorts.
	 */
	private int currentContent;
	/**
	 * Set while the code changes the selection itself, so DocumentSelectionListener skips those
	 * events.
	 */
	private final AtomicBoolean ignoreRowSelection = new AtomicBoolean();

	/**
	 * Constructeur pour la classe SubModuleTranslationBase.
	 *
	 * @param parent
	 *            the translator module owning this sub module
	 */
	SubModuleTranslationBase(ModuleTranslator parent)
	{
		super(parent);

		// createTableModel is called from this constructor, so it runs before any field
		// initializers or constructor body of the subclass.
		translationsModel = createTableModel();
		tableTranslations = new JTable(translationsModel);
		sortingModel = new SortingTableModel(tableTranslations);
		sortingModel.setCountColumn(true);
		sortingModel.setPreserveSelection(true);
		tableTranslations.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		final CellRenderer renderer = createCellRenderer();
		tableTranslations.setDefaultRenderer(Float.class, renderer);
		tableTranslations.setDefaultRenderer(Integer.class, renderer);
		tableTranslations.setDefaultRenderer(String.class, renderer);
		tableTranslations.setDefaultRenderer(Date.class, renderer);
		for (int i = translationsModel.getColumnCount() - 1; i >= 0; --i)
			sortingModel.setPreferredColumnWidth(i, translationsModel.getColumnPreferredWidth(i));

		tableTranslations.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableTranslations.getSelectionModel().addListSelectionListener(new DocumentSelectionListener());

		tableScroll = new JScrollPane(tableTranslations, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScroll, new JPanel());
		mainSplit.setResizeWeight(0.0d);
		// A stored divider location greater than 0 is reused; otherwise the table gets a third of
		// the owner's height, e.g. 300 px for a 900 px window.
		final Integer dividerLocation = getParameter("dividerLocation", Integer.valueOf(0));
		if (dividerLocation.intValue() > 0)
			mainSplit.setDividerLocation(dividerLocation.intValue());
		else
			mainSplit.setDividerLocation(module.main.owner.getHeight() / 3);

		rightComponent = new JPanel(new GridBagLayout());
		// The split pane fills row 0 across two columns; row 1 holds the progress bar, which
		// stretches, and the stop button, which keeps its size.
		GridBagConstraints constraints = new GridBagConstraints(0, 0, 2, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		rightComponent.add(mainSplit, constraints);
		constraints.gridy++;
		constraints.gridwidth = 1;
		constraints.weighty = 0.0d;
		progress = new JProgressBar();
		progress.setStringPainted(true);
		progress.setIndeterminate(true);
		rightComponent.add(progress, constraints);
		constraints.gridx++;
		constraints.weightx = 0.0d;
		stopReload = new JButton(ToolkitHelper.getIcon("images/delete.gif"));
		stopReload.addActionListener(new StopReloadListener());
		rightComponent.add(stopReload, constraints);
		// Both controls stay hidden until a reload shows them.
		setProgressVisible(false);

		currentContent = -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	final JComponent getRightComponent()
	{
		return rightComponent;
	}

	abstract TM createTableModel();

	CellRenderer createCellRenderer()
	{
		return new CellRenderer();
	}

	void setBottomComponent(JComponent component)
	{
		mainSplit.setRightComponent(component);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean executeCommand(String commandId) throws Exception
	{
		if ("RELOAD".equals(commandId))
		{
			translationsModel.reload();
			return true;
		}
		return super.executeCommand(commandId);
	}

	abstract boolean rowSelected(int index);

	/**
	 * Returns true only if the listener accepted the empty selection, since rowSelected(-1) may
	 * refuse it and restore the old row.
	 */
	final boolean clearSelection()
	{
		tableTranslations.getSelectionModel().clearSelection();
		return currentContent < 0;
	}

	/**
	 * The divider position is stored even when the close is cancelled; a running reload is stopped
	 * only after save succeeds.
	 */
	boolean close(boolean force)
	{
		setParameter("dividerLocation", mainSplit.getDividerLocation());
		if (save(force))
		{

			translationsModel.stopReload();
			return true;
		}
		else
			return false;
	}

	abstract boolean save(boolean force);

	private class StopReloadListener implements ActionListener
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			translationsModel.stopReload();
		}
	}

	/**
	 * Text is reset on show so a previous load's count is not displayed.
	 */
	private void setProgressVisible(boolean visible)
	{
		if (visible)
			progress.setString("");
		progress.setVisible(visible);
		stopReload.setVisible(visible);
	}

	/**
	 * Converts the cell rectangle to viewport coordinates and widens it by one row above and
	 * below; with row height 16, cell y 320 and view y 100, it becomes y 204 and height 48.
	 */
	private void scrollToSelection()
	{
		final int selectedRow = tableTranslations.getSelectedRow();
		if (selectedRow < 0)
			return;
		final JViewport viewport = tableScroll.getViewport();
		final Rectangle rect = tableTranslations.getCellRect(selectedRow, tableTranslations.getSelectedColumn(), true);
		final Point p = viewport.getViewPosition();
		rect.x -= p.x;
		rect.y -= p.y + tableTranslations.getRowHeight();
		rect.height += 2 * tableTranslations.getRowHeight();
		viewport.scrollRectToVisible(rect);
	}

}
