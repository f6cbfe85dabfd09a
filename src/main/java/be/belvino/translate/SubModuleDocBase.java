/*
 * Base for document translation sub-modules, adding a search side panel (category, language, text)
 * and a progress bar with a stop button. Filtering starts one SearchLoader thread that transforms
 * a subclass-supplied stream through XSLTHelper into SAX events, turning elements into document
 * ids pushed on a concurrent queue. A SearchAdder thread drains that queue, updates the progress
 * text and hands batches to addFoundDocs, which grows the found set and refilters the table.
 * TranslationsDocModel hides rows absent from that set under a read-write lock, since search
 * threads write it while filtering reads it. The loader field, guarded by the SearchListener
 * monitor, keeps at most one search running.
 */
package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.XSLTHelper;
import be.belvino.util.data.SetInt;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Module de traduction des documents
 */
@SuppressWarnings("serial")
abstract class SubModuleDocBase<TM extends SubModuleDocBase<TM, TC>.TranslationsDocModel, TC extends SubModuleTranslationBase.TranslatedContent>
		extends SubModuleTranslationBase<TM, TC> {
	/**
	 * Modèle des traductions
	 */
	abstract class TranslationsDocModel extends SubModuleTranslationBase<TM, TC>.TranslationTableModel {
		/**
		 * Null means no search filter; an empty set means a search started with nothing found yet,
		 * which hides every row.
		 */
		private SetInt foundids;
		private final ReentrantReadWriteLock lockFound = new ReentrantReadWriteLock();

		@Override
		boolean isFiltering() {
			lockFound.readLock().lock();
			try {
				// Subclasses add their own filters through isFilteringSub and shouldIncludeSub.
				return foundids != null || isFilteringSub();
			} finally {
				lockFound.readLock().unlock();
			}
		}

		boolean isFilteringSub() {
			return false;
		}

		@Override
		boolean shouldInclude(TC t) {
			lockFound.readLock().lock();
			try {
				// During a search, rows not found are rejected before the subclass filter is
				// consulted.
				if (foundids != null && !foundids.contains(t.id))
					return false;
				return shouldIncludeSub(t);
			} finally {
				lockFound.readLock().unlock();
			}
		}

		boolean shouldIncludeSub(TC t) {
			return true;
		}

		/**
		 * Initialise la recherche
		 */
		void emptySearch() {
			lockFound.writeLock().lock();
			try {
				// A fresh set replaces a missing or non-empty one; an already empty set returns
				// without refiltering.
				if (foundids == null || !foundids.isEmpty())
					foundids = new SetInt();
				else
					return;
			} finally {
				lockFound.writeLock().unlock();
			}
			// Refiltering happens after the write lock is released.
			filterContent();
		}

		/**
		 * Nettoyage des recherches
		 */
		final boolean clearSearch(boolean thisThread) {
			lockFound.writeLock().lock();
			try {
				// Because of short-circuit evaluation, clearSearchSub runs only when no found set
				// exists; false means nothing changed and no refilter.
				if (foundids != null || clearSearchSub())
					foundids = null;
				else
					return false;
			} finally {
				lockFound.writeLock().unlock();
			}
			filterContent();
			return true;
		}

		boolean clearSearchSub() {
			return false;
		}

		/**
		 * Ajoute des documents à la recherche
		 */
		void addFoundDocs(List<Integer> ids) {
			boolean change = false;
			lockFound.writeLock().lock();
			try {
				// Creating the set counts as a change, so the table refilters even when the batch
				// adds nothing new.
				if (foundids == null) {
					foundids = new SetInt();
					change = true;
				}
				for (int id : ids)
					change |= foundids.add(id);
			} finally {
				lockFound.writeLock().unlock();
			}
			if (change)
				filterContent();
		}
	}

	final SearchListener searchListener;
	final JPanel searchContent;
	final JPanel searchPanel;
	private final JLabel searchCat;
	private final JComboBox language;
	private final JTextField searchField;
	/**
	 * Category used by the next search; -1 means all categories.
	 */
	private int idcSearch = -1;
	private final JProgressBar progress;
	private final JButton stopReload;

	/**
	 * @param search
	 *            Si vrai propose aussi la langue par défaut dans la recherche
	 * @param translate
	 *            Si non nul, texte affiché à la place de la recherche
	 */
	SubModuleDocBase(ModuleTranslator translator, boolean search, String translate) {
		super(translator);
		// Progress bar in row 2 of the right component takes the spare width; the stop button
		// beside it gets no weight.
		GridBagConstraints gbc = new GridBagConstraints(0, 2, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0);
		JComponent right = getRightComponent();
		progress = new JProgressBar();
		progress.setStringPainted(true);
		progress.setIndeterminate(true);
		right.add(progress, gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		stopReload = new JButton(ToolkitHelper.getIcon("images/delete.gif"));
		stopReload.addActionListener(new StopReloadListener());
		right.add(stopReload, gbc);
		// Hidden until a search runs.
		setProgressVisible(false);
		// Sur le coté
		searchPanel = new JPanel(new GridBagLayout());
		gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 1, 1);
		if (translate == null) {
			// With three locales and the default entry, langs is [any(-1), def(0), loc0(1),
			// loc1(2), loc2(3)]; without it, [any(-1), loc0(0), loc1(1), loc2(2)].
			boolean needInc = search && module.readDefault;
			int inc = needInc ? 2 : 1;
			Lang[] langs = new Lang[module.locales.length + inc];
			langs[0] = new Lang(-1, null, '<'
					+ I18n.AToms.tr("N'importe quelle langue") + '>');
			if (needInc)
				langs[1] = new Lang(0, "", "<def>");
			for (int i = 0; i < module.locales.length; i++) {
				String sLangue = StringHelper.localeToString(module.locales[i]);
				langs[i + inc] = new Lang(i + inc - 1, sLangue, sLangue);
			}
			language = new JComboBox(langs);
			searchPanel.add(new JLabel(I18n.AToms.tr("Catégorie :")), gbc);
			gbc.gridx++;
			gbc.weightx = 1;
			searchCat = new JLabel('<' + I18n.AToms.tr("Toutes les catégories")
					+ '>');
			searchCat.setBorder(BorderFactory.createEtchedBorder());
			searchPanel.add(searchCat, gbc);
			gbc.gridx++;
			gbc.weightx = 0;
			JButton button = new JButton(ToolkitHelper.getIcon("images/link.gif"));
			button.setToolTipText(I18n.AToms.tr("Choisir une catégorie"));
			button.addActionListener(new SelectSearchCategory());
			searchPanel.add(button, gbc);
			gbc.gridx++;
			button = new JButton(ToolkitHelper.getIcon("images/delete_cat.gif"));
			button.setToolTipText(I18n.AToms.tr("Toutes les catégories"));
			button.addActionListener(new RemoveSearchCategory());
			searchPanel.add(button, gbc);
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridwidth = 4;
			searchContent = new JPanel(new GridBagLayout());
			searchContent.setBorder(new TitledBorder(I18n.AToms
					.tr("Contenu")));
			searchPanel.add(searchContent, gbc);
			GridBagConstraints gbcContent = new GridBagConstraints(0, 0, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new Insets(1, 1, 1, 1), 1, 1);
			searchContent.add(new JLabel(I18n.AToms.tr("Langue :")), gbcContent);
			gbcContent.gridx++;
			gbcContent.gridwidth = 2;
			gbcContent.fill = GridBagConstraints.NONE;
			searchContent.add(language, gbcContent);
			gbcContent.gridx = 0;
			gbcContent.gridy++;
			gbcContent.gridwidth = 1;
			gbcContent.fill = GridBagConstraints.BOTH;
			searchContent.add(new JLabel(I18n.AToms.tr("Texte :")), gbcContent);
			gbcContent.gridx++;
			gbcContent.weightx = 1;
			gbcContent.gridwidth = 2;
			searchField = new JTextField();
			searchContent.add(searchField, gbcContent);
			button = new JButton(I18n.AToms.tr("Filtrer"));
			gbc.gridx = 0;
			gbc.gridy += 2;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.CENTER;
			searchPanel.add(button, gbc);
			searchListener = createSearchListener();
			button.addActionListener(searchListener);
			searchField.addActionListener(searchListener);
		} else {
			gbc.gridwidth = 4;
			searchPanel.add(new JLabel(translate), gbc);
			searchCat = null;
			searchContent = null;
			searchListener = null;
			language = null;
			searchField = null;
		}
	}

	@Override
	final JComponent getSearchComponentDocument() {
		return searchPanel;
	}

	@Override
	void setSearchDocument(boolean enable) {
		// Si la recherche est désactivée on retire le filtre
		if (!enable)
			translationsModel.clearSearch(true);
	}

	private void setProgressVisible(boolean visible) {
		// Text is reset so a previous result count does not linger.
		if (visible)
			progress.setString("");
		progress.setVisible(visible);
		stopReload.setVisible(visible);
	}

	/**
	 * Crée le gestionnaire de recherche
	 */
	abstract SearchListener createSearchListener();

	/**
	 * Gestionnaire de recherche
	 */
	abstract class SearchListener implements ActionListener {
		private SearchLoader loader;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Searching only starts when clearSelection reports success.
			if (clearSelection())
				refreshSearch();
		}

		/**
		 * Interrupts the loader and sets its flag; the flag aborts parsing at the next element.
		 */
		private synchronized void stopSearch() {
			if (loader == null)
				return;
			loader.interrupt();
			loader.stop.set(true);
		}

		/**
		 * Lance la recherche si aucune n'est en cours
		 */
		final synchronized void refreshSearch() {
			// A running search makes new requests return without queuing them.
			if (loader != null)
				return;
			String text = StringHelper.getStringTrimOrNull(searchField
					.getText());
			Lang lang = (Lang) language.getSelectedItem();
			// No selected language passes a null code and index -1, the same as the any language
			// entry; a null loader starts nothing.
			loader = refreshSearch(idcSearch, lang == null ? null : lang.code,
					lang == null ? -1 : lang.index, text);
			if (loader != null)
				loader.start();
		}

		/**
		 * @return Le thread de recherche
		 */
		abstract SearchLoader refreshSearch(int idcSearch, String lang,
				int langIndex, String text);

		/**
		 * Thread de recherche
		 */
		abstract class SearchLoader extends Thread implements ContentHandler {
			private final AtomicBoolean stop;
			private final SearchAdder adder;

			SearchLoader() {
				super("Search loader");
				this.stop = new AtomicBoolean();
				this.adder = new SearchAdder();
			}

			@Override
			public final void run() {
				// The empty found set is installed first, so the table shows no rows until results
				// arrive.
				translationsModel.emptySearch();
				setProgressVisible(true);
				try {
					InputStream in = getStream();
					try {
						// The adder starts before the transform so it consumes ids as they are
						// produced.
						adder.start();
						// A stop surfaces as a TransformerException caused by
						// ReloadInterruptedException and is not reported; other errors reach the
						// outer handler.
						XSLTHelper.transform(new StreamSource(in),
								new SAXResult(this));
					} catch (TransformerException ex) {
						// Une recherche interrompue n'est pas une erreur
						if (!(ex.getCause() instanceof ReloadInterruptedException))
							throw ex;
					} finally {
						in.close();
						// Clearing running and notifying wakes the adder without waiting 200 ms;
						// it then drains what is left in the queue.
						adder.running.set(false);
						synchronized (adder) {
							adder.notify();
						}
					}
				} catch (Exception ex) {
					params.showErrorMessage(module.main.owner, ex);
				} finally {
					// Releasing loader under the listener monitor lets the next refreshSearch
					// start a new search.
					setProgressVisible(false);
					synchronized (SearchListener.this) {
						loader = null;
					}
				}
			}

			/**
			 * @return Le flux
			 */
			abstract InputStream getStream() throws Exception;

			@Override
			public void startDocument() throws SAXException {
			}

			@Override
			public void endDocument() throws SAXException {
			}

			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				if (stop != null && stop.get())
					throw new ReloadInterruptedException();
				int id = idFromElement(uri, localName, qName, attributes);
				// Negative ids from idFromElement are skipped.
				if (id > -1 && !adder.queue.offer(id))
					System.err.println("Unable to enqueue search result " + id);
			}

			/**
			 * @return L'identifiant dans l'élément. Si négatif ne l'ajoute pas
			 */
			abstract int idFromElement(String uri, String localName,
					String qName, Attributes attributes);

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
			}

			@Override
			public void startPrefixMapping(String prefix, String uri)
					throws SAXException {
			}

			@Override
			public void endPrefixMapping(String prefix) throws SAXException {
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
			}

			@Override
			public void ignorableWhitespace(char[] ch, int start, int length)
					throws SAXException {
			}

			@Override
			public void skippedEntity(String name) throws SAXException {
			}

			@Override
			public void processingInstruction(String target, String data)
					throws SAXException {
			}

			@Override
			public void setDocumentLocator(Locator locator) {
			}

			private class SearchAdder extends Thread {
				private final Queue<Integer> queue;
				private final AtomicBoolean running = new AtomicBoolean(true);

				private SearchAdder() {
					queue = new ConcurrentLinkedQueue<Integer>();
				}

				public void run() {
					int size = 0;
					// Starting one second in the past means the first batch is flushed once about
					// one second has elapsed (now - last > 2000).
					long last = System.currentTimeMillis() - 1000;
					final String search = I18n.AToms.tr("Recherche") + ' ';
					List<Integer> ids = new ArrayList<Integer>();
					// The loop continues after running turns false until the queue is empty, so no
					// queued id is lost.
					while (running.get() || !queue.isEmpty()) {
						try {
							synchronized (this) {
								wait(200);
							}
						} catch (InterruptedException e) {
							// Interruption ends the loop; ids already collected are still flushed
							// below, but ids left in the queue are not.
							break;
						}
						for (Integer id = queue.poll(); id != null; id = queue
								.poll()) {
							size++;
							ids.add(id);
						}
						// Shows the translated search word followed by the total count found so
						// far.
						progress.setString(search + size);
						// Batches are flushed at most every two seconds, limiting refilters.
						if (!ids.isEmpty()
								&& System.currentTimeMillis() - last > 2000) {
							translationsModel.addFoundDocs(ids);
							ids.clear();
							last = System.currentTimeMillis();
						}
					}
					if (!ids.isEmpty())
						translationsModel.addFoundDocs(ids);
				}
			}
		}
	}

	private class StopReloadListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Stops the running search, if any.
			searchListener.stopSearch();
		}
	}

	/**
	 * @return Une catégorie à sélectionner
	 */
	abstract Item selectSearchCategory(int currentCategory) throws Exception;

	private class SelectSearchCategory implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Item category;
			try {
				// On failure the error is shown and the search category is left unchanged.
				category = selectSearchCategory(idcSearch);
			} catch (Exception ex) {
				params.showErrorMessage(module.main.owner, ex);
				category = null;
			}
			if (category != null) {
				// The choice applies to the next search only.
				idcSearch = category.id;
				searchCat.setText(category.name);
			}
		}
	}

	private class RemoveSearchCategory implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			idcSearch = -1;
			searchCat.setText('<' + I18n.AToms.tr("Toutes les catégories") + '>');
		}
	}

	/**
	 * Combo entry: index -1 with a null code means any language, and "" is the default entry's
	 * code.
	 */
	private static class Lang {
		private final int index;
		private final String code;
		private final String display;

		private Lang(int index, String code, String display) {
			this.index = index;
			this.code = code;
			this.display = display;
		}

		@Override
		public String toString() {
			return display;
		}
	}
}
