package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.remote.RunnableClient;
import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;

class SubModuleMediaKeyword extends SubModuleTranslationBase<SubModuleMediaKeyword.TranslationsModel, SubModuleMediaKeyword.Keyword> {

    private final TranslatedNames panelTranslations;

    private final JButton save;

    /**
     * -1 means no keyword is loaded in the panel. Otherwise it is the id of the keyword being
     * edited.
     */
    private int currentId = -1;

    SubModuleMediaKeyword(ModuleTranslator aModule) {
        super(aModule);
        panelTranslations = new TranslatedNames(module);
        panelTranslations.setVisibleFields(false);
        panelTranslations.gbc.gridwidth = 2;
        panelTranslations.gbc.fill = GridBagConstraints.NONE;
        panelTranslations.gbc.anchor = GridBagConstraints.CENTER;
        this.save = ToolkitHelper.createButton("SAVE");
        this.save.addActionListener(new SaveListener());
        // The button stays disabled until a writable keyword (right >= 2) is selected.
        this.save.setEnabled(false);
        panelTranslations.add(this.save, panelTranslations.gbc);
        setBottomComponent(panelTranslations);
        // Loading is started only after the panel and button exist.
        this.translationsModel.reload();
    }


    /**
     * Create the table model which will contain the keyword translations.
     *
     * @return the created table model
     */
    @Override
    TranslationsModel createTableModel() {
        return new TranslationsModel();
    }


    /**
     * Called when a row is selected or unselected. If something has been modified
     * in the fields and the keyword can be still updated, ask the user a question about the
     * changes to be saved. Returns true if the table change can be done or not.
     *
     * @param row the newly selected row
     * @return true if the keyword can be unselected, false if not
     */
    @Override
    boolean rowSelected(int row) {
        // Saving with a confirm dialog that offers "continue editing". If it fails or the user
        // stays, returning false keeps the previous row selected and the panel untouched.
        if (!this.save(true, false)) return false;
        if (row > -1) {
            Keyword keyword = this.translationsModel.getContent(row);
            if (!this.panelTranslations.loadNames(keyword.id)) return false;
            currentId = keyword.id;
            this.panelTranslations.setEditable(keyword.right >= RightConstants.WRITE);
            this.panelTranslations.setVisibleFields(true);
            this.save.setEnabled(keyword.right >= RightConstants.WRITE);
        } else {
            this.clear();
        }
        return true;
    }

    private void clear() {
        currentId = -1;
        this.panelTranslations.clearNames();
        this.panelTranslations.setVisibleFields(false);
        this.save.setEnabled(false);
    }

    /**
     * Called when the keyword translations have to be saved. The user is asked to confirm
     * the saving if something has been modified.
     *
     * @param exitTable indicates if the user can not choose to continue the edition
     * @return true if the keyword is saved or not modified, false if not
     */
    @Override
    boolean save(boolean exitTable) {
        return save(true, exitTable);
    }
    /**
     * The confirm dialog offers Save (0), Discard (1) and, only when exitTable is false, Continue
     * editing (2). Returning false keeps the user on the current keyword.
     */
    private boolean save(boolean confirm, boolean exitTable) {
        //no keyword loaded, nothing to save
        if (this.currentId < 0) return true;
        int row = this.translationsModel.getCurrentRow();
        if (row < 0) {
            int loadedId = this.currentId;
            // Clearing before throwing resets currentId to -1, so the next save or row change
            // returns true instead of failing again on the same mismatch.
            this.clear();
            throw new IllegalStateException(
                "Incoherent state, save is not possible, no current keyword, but the loaded keyword was "
                    + loadedId);
        }
        Keyword keyword = this.translationsModel.getContent(row);
        if (keyword.id != this.currentId) {
            int loadedId = this.currentId;
            this.clear();
            throw new IllegalStateException("Incoherent state, save is not possible, current keyword is "
                + keyword.id + ", but the loaded keyword was " + loadedId);
        }
        // Keywords with right below 2 are read-only, so any edits are ignored and the row change
        // is allowed. This is the same threshold as canWrite.
        if (keyword.right < RightConstants.WRITE) return true;

        //test if the names have been modified, for not to save them if not.
        Map<Locale, String> names = this.panelTranslations.save();
        // Null means nothing was modified since the last load or reset, so there is nothing to
        // send.
        if (names == null) return true;
        if (confirm) {
            String[] options;
            if (exitTable) {
                options = new String[] {
                    I18n.AToms.tr("Enregistrer"),
                    I18n.AToms.tr("Abandonner les modifications")};
            } else {
                options = new String[] {
                    I18n.AToms.tr("Enregistrer"),
                    I18n.AToms.tr("Abandonner les modifications"),
                    I18n.AToms.tr("Continuer l'\u00e9dition")};
            }
            int option = JOptionPane.showOptionDialog(
                this.module.main.owner,
                I18n.AToms.tr("Le mot-cl\u00e9 a \u00e9t\u00e9 modifi\u00e9, souhaitez-vous le sauver ?"),
                I18n.AToms.tr("Sauver"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[0]
            );
            if (option == 0) {
                //dont exit, continue to save
            } else {
                // Discarding returns true and so does closing the dialog (-1), so the edits are
                // dropped. Only "continue editing" (2) returns false.
                return option != 2;
            }
        }
        try {
            this.module.params.clientTranslator.updateText(keyword.id, names);
        } catch (Exception e) {
            this.params.showErrorMessage(this.module.main.owner, e);
            return false;
        }
        //the modifications are saved, we can load them again.
        this.panelTranslations.resetCurrent(names);
        // translated is indexed like module.locales. A locale missing from names is stored as
        // null.
        for (int i = 0; i < this.module.locales.length; i++)
            keyword.translated[i] = names.get(this.module.locales[i]);
        this.translationsModel.rowUpdated(row);
        return true;
    }


    private class SaveListener implements ActionListener {

        /**
         * Save the data in the name panel
         *
         * @param e the event requiring the save of the keyword translations
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Saves without asking. A failure is already reported by the error dialog, so the
            // result is not needed.
            save(false, false);
        }
    }

    class TranslationsModel extends SubModuleTranslationBase<TranslationsModel, Keyword>.TranslationTableModel {
        @Override
        Loader createLoader() {
            return new KeywordLoader();
        }


        /**
         * Returns the number of columns in the model: the identifier
         * and one column per locale.
         *
         * @return the number of columns in the model.
         */
        @Override
        public int getColumnCount() {
            // Column 0 holds the id and column i holds module.locales[i - 1]. For example, 3
            // locales give 4 columns.
            return module.locales.length + 1;
        }


        /**
         * Returns the name to use for column header, according to the column index.
         *
         * @param column the column to get the name for
         * @return the nam to use for column header, according to the column index.
         */
        public String getColumnName(int column) {
            switch (column) {
            case 0 :
                return I18n.AToms.tr("Identifiant");
            default :
                return StringHelper.localeToString(module.locales[column - 1]);
            }
        }


        /**
         * Returns the class type of a column, according to its index.
         *
         * @param column the column index.
         * @return the class of the column
         */
        public Class<?> getColumnClass(int column) {
            switch (column) {
            case 0:
                return Integer.class;
            default:
                return String.class;
            }
        }


        /**
         * This method returns the value to be displayed in a cell: the keyword
         * identifier or its translation for the column locale.
         *
         * @param row    the cell row
         * @param column the cell column
         * @return the value to be displayed at the specified cell.
         */
        public Object getValueAt(int row, int column) {
            Keyword word = getContent(row);
            switch (column) {
            case 0:
                return word.id;
            default:
                return word.translated[column - 1];
            }
        }

        int getColumnPreferredWidth(int column) {
            switch (column) {
                case 0:
                    return 50;
                default:
                    return 120;
            }
        }

        private class KeywordLoader extends Loader implements RunnableClient {
            @Override
            void load() throws Exception {
                params.clientTranslator.multipleSend("reload", this);
            }

            public void runClient() throws Exception {
                Document doc = params.clientTranslator.listTexts("atoms:MM_KEYWORD");
                List<?> originals = doc.getRootElement().getChildren("text");
                List<Keyword> contents = new ArrayList<>();
                Locale loc;
                Map<Locale, String> names = new HashMap<>();
                // Walking the list backwards, so contents holds the keywords in the reverse of
                // document order.
                for (int i = originals.size() - 1; i >= 0; i--) {
                    Element orig = (Element) originals.get(i);
                    // A missing or unparsable id gives -1, and a missing right gives 0, which
                    // makes the keyword read-only.
                    int id = StringHelper.parseInt(orig.getAttributeValue("id"), -1);
                    int right = StringHelper.parseInt(orig.getAttributeValue("right"), 0);
                    // The map is reused for every keyword, so it must be emptied or translations
                    // from the previous keyword would leak in.
                    names.clear();
                    for (Element trad : (List<Element>) orig.getChildren("traduction")) {
                        loc = new Locale(trad.getAttributeValue("code"), trad.getAttributeValue("country"));
                        names.put(loc, trad.getText());
                    }
                    // Only locales listed in module.locales are kept. For a locale that appears
                    // twice, the last traduction wins.
                    String[] names2 = new String[module.locales.length];
                    for (int j = 0; j < module.locales.length; j++) {
                        names2[j] = names.get(module.locales[j]);
                    }
                    contents.add(new Keyword(id, right, names2));
                }
                addContent(contents);
            }
        }
    }

    static class Keyword extends TranslatedContent {
        private final int right;
        private final String[] translated;

        private Keyword(int id, int right, String[] translated) {
            super(id);
            this.right = right;
            this.translated = translated;
        }

        @Override boolean canWrite() {
            return this.right >= RightConstants.WRITE;
        }
    }
}
