/*
 * Translation sub-module for categories: the table shows each category's local name, identifier
 * and one translated name per module locale, and a bottom panel edits the names of the selected
 * row. Selecting a row first settles unsaved edits of the previous one, then loads names by the
 * row's idtName and allows editing only when rightName reaches WRITE. Saving pushes the edited map
 * to the client translator, runs the saveOther hook, then copies the values back into the row.
 * currentId records which category the panel holds, and save refuses to proceed when it no longer
 * matches the selected row. CatLoader fills each row's translations from streamed XML category
 * elements.
 */
package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Module de traduction des catégories
 */
@SuppressWarnings("serial")
abstract class SubModuleCatBase<TC extends SubModuleCatBase.TranslatedCategory>
		extends
		SubModuleTranslationBase<SubModuleCatBase<TC>.TranslationsCatModel, TC> {
	/**
	 * Contenu de la table
	 */
	abstract class TranslationsCatModel extends SubModuleTranslationBase<SubModuleCatBase<TC>.TranslationsCatModel, TC>.TranslationTableModel {
		@Override
		public int getColumnCount() {
			// Two fixed columns (name, identifier) come first, then one column per entry of
			// module.locales.
			return 2 + module.locales.length;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return I18n.AToms.tr("Catégorie");
			case 1:
				return I18n.AToms.tr("Identifiant");
			default:
				// Column 2 maps to locales[0]; with three locales, columns 2, 3 and 4 map to
				// indexes 0, 1 and 2.
				return StringHelper.localeToString(module.locales[column - 2]);
			}
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Identifiers are declared Integer so the table can handle them as numbers instead of
			// text.
			if (column == 1)
				return Integer.class;
			return String.class;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			TranslatedCategory t = (TranslatedCategory) getContent(rowIndex);
			switch (columnIndex) {
			case 0:
				return t.name;
			case 1:
				return t.id;
			default:
				// translated follows module.locales order, the same offset as the header; an entry
				// is null when the loaded data had no text for that locale.
				return t.translated[columnIndex - 2];
			}
		}

		@Override
		int getColumnPreferredWidth(int column) {
			if (column == 1)
				return 50;
			return 120;
		}

		/**
		 * Chargeur de catégories de traduction
		 */
		abstract class CatLoader extends StreamedLoader {
			/**
			 * currenttranslations holds locale to text for the name element being read,
			 * currentlocale the locale of the open traduction element, and currenttext its
			 * accumulated characters.
			 */
			private Map<Locale, String> currenttranslations;
			private Locale currentlocale;
			private StringBuilder currenttext;

			CatLoader() {
				super("category");
			}

			@Override
			void load() throws Exception {
				// Buffers are created before delegating to the superclass so they exist by the
				// first element callback.
				currenttranslations = new HashMap<Locale, String>();
				currenttext = new StringBuilder();
				super.load();
			}

			@Override
			void startOtherElement(String uri, String localName, String qName,
					Attributes attributes) {
				// Elements are only processed while a category is being built.
				if (current == null)
					return;
				// A new name element starts from an empty map so texts of a previous name cannot
				// leak into it.
				if ("name".equals(localName))
					currenttranslations.clear();
				else if ("traduction".equals(localName)) {
					// The text buffer restarts at each traduction; the locale is built from its
					// code and country attributes.
					currenttext.setLength(0);
					currentlocale = new Locale(attributes.getValue("code"),
							attributes.getValue("country"));
				}
			}

			@Override
			void endOtherElement(String uri, String localName, String qName) {
				if (current == null)
					return;
				// Closing name copies one text per module locale; locales missing from the XML
				// become null and locales not in module.locales are dropped.
				if ("name".equals(localName))
					for (int i = 0; i < module.locales.length; i++) {
						((TranslatedCategory) current).translated[i] = currenttranslations
								.get(module.locales[i]);
					}
				else if ("traduction".equals(localName)) {
					currenttranslations.put(currentlocale,
							currenttext.toString());
				}
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				// Characters outside a traduction are appended too, but the reset at the next
				// traduction discards them.
				if (current != null)
					currenttext.append(ch, start, length);
			}
		}

	}

	/**
	 * Row data: idtName identifies the text loaded and updated through the translator, rightName
	 * is compared with WRITE.
	 */
	static class TranslatedCategory extends TranslatedContent {
		final int idtName;
		final int rightName;
		/**
		 * Nom local
		 */
		final String name;

		/**
		 * Nom traduits
		 */
		final String[] translated;

		TranslatedCategory(int id, String name, int idtName, int rightName,
				String[] translated) {
			super(id);
			this.name = name;
			this.idtName = idtName;
			this.rightName = rightName;
			this.translated = translated;
		}

		@Override
		boolean canWrite() {
			return rightName >= RightConstants.WRITE;
		}
	}

	private final TranslatedNames panelTranslations;
	private final JButton save;
	/**
	 * Negative means the panel holds no category.
	 */
	private int currentId = -1;

	SubModuleCatBase(ModuleTranslator translator) {
		super(translator);
		// Les traductions
		panelTranslations = new TranslatedNames(module);
		// Fields stay hidden until a row is selected.
		panelTranslations.setVisibleFields(false);
		panelTranslations.gbc.gridwidth = 2;
		panelTranslations.gbc.fill = GridBagConstraints.NONE;
		panelTranslations.gbc.anchor = GridBagConstraints.CENTER;
		save = ToolkitHelper.createButton("SAVE");
		save.addActionListener(new SaveListener());
		// Enabled only once a writable row is selected.
		save.setEnabled(false);
		panelTranslations.add(save, panelTranslations.gbc);

		setBottomComponent(panelTranslations);

		translationsModel.reload();
	}

	@Override
	boolean rowSelected(int rowIndex) {
		// Pending edits of the current category are settled first; false (continue editing or
		// failed save) keeps the old selection.
		if (!save(true, false))
			return false;
		if (rowIndex > -1) {
			TranslatedCategory data = (TranslatedCategory) translationsModel
					.getContent(rowIndex);
			if (!panelTranslations.loadNames(data.idtName))
				return false;
			// When the subclass refuses, the panel already holds the new names, so it reloads
			// those of the row still current, or clears when there is none.
			if (!rowSelected((TC) data)) {
				// The panel goes back to the row that stays selected.
				int row = translationsModel.getCurrentRow();
				if (currentId < 0 || row < 0 || !panelTranslations.loadNames(
						((TranslatedCategory) translationsModel.getContent(row)).idtName))
					clear();
				return false;
			}
			currentId = data.id;
			// Editability and the Save button both follow the row's right.
			panelTranslations.setEditable(data.rightName >= RightConstants.WRITE);
			panelTranslations.setVisibleFields(true);
			save.setEnabled(data.rightName >= RightConstants.WRITE);
		} else
			clear();
		return true;
	}

	private void clear() {
		currentId = -1;
		panelTranslations.clearNames();
		panelTranslations.setVisibleFields(false);
		save.setEnabled(false);
	}

	boolean rowSelected(TC data) {
		return true;
	}

	@Override
	boolean save(boolean change) {
		// Always asks the user; change hides the continue editing option.
		return save(true, change);
	}

	/**
	 * @param ask
	 *            Si vrai demandera s'il faut enregistrer si des changements
	 *            sont détectés
	 * @param changeOnly
	 *            Si vrai l'option de continuer l'édition n'est pas proposée
	 * @return Faux si l'édition doit continuer ou si l'enregistrement a échoué
	 */
	private boolean save(boolean ask, boolean changeOnly) {
		if (currentId < 0)
			return true;
		int row = translationsModel.getCurrentRow();
		// Both consistency checks clear the panel before throwing so it is no longer bound to a
		// stale category.
		if (row < 0) {
			int error = currentId;
			clear();
			throw new IllegalStateException(
					"Incoherent state, save is not possible, no current category, but the loaded category was "
							+ error);
		}
		TranslatedCategory data = (TranslatedCategory) translationsModel
				.getContent(row);
		if (data.id != currentId) {
			int error = currentId;
			clear();
			throw new IllegalStateException(
					"Incoherent state, save is not possible, current category is "
							+ data.id + ", but the loaded category was "
							+ error);
		}
		// Read-only categories have nothing to save and never block a selection change.
		if (data.rightName < RightConstants.WRITE)
			return true;
		Map<Locale, String> tr = panelTranslations.save();
		// A null map is taken as no changes to save.
		if (tr == null)
			return true;
		if (ask) {
			String[] options;
			if (changeOnly)
				options = new String[] { I18n.AToms.tr("Enregistrer"),
						I18n.AToms.tr("Abandonner les modifications") };
			else
				options = new String[] { I18n.AToms.tr("Enregistrer"),
						I18n.AToms.tr("Abandonner les modifications"),
						I18n.AToms.tr("Continuer l'édition") };
			int val = JOptionPane
					.showOptionDialog(
							module.main.owner,
							I18n.AToms.tr("La catégorie a été modifiée, souhaitez-vous la sauver ?"),
							I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE, null, options,
							options[0]);
			// Options map to 0 save, 1 discard, 2 continue; discard returns true, continue returns
			// false, and closing the dialog (-1) behaves like discard.
			if (val != 0)
				return val != 2;
		}
		try {
			// The text update runs before saveOther; if either throws, the error is shown and the
			// row keeps its old translations.
			module.params.clientTranslator.updateText(data.idtName, tr);
			saveOther((TC) data, tr);
		} catch (Exception ex) {
			params.showErrorMessage(module.main.owner, ex);
			return false;
		}
		// After success the row's cached translations are replaced from the saved map and the
		// table row refreshed.
		panelTranslations.resetCurrent(tr);
		for (int i = 0; i < module.locales.length; i++)
			data.translated[i] = tr.get(module.locales[i]);
		translationsModel.rowUpdated(row);
		return true;
	}

	/**
	 * Hook for subclasses to persist extra data; an exception aborts the save.
	 */
	void saveOther(TC data, Map<Locale, String> tr) throws Exception {
	}

	private class SaveListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The button saves without asking; its result is ignored.
			save(false, false);
		}

	}
}
