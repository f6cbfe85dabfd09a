package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.repository.DialogPickCat;
import be.belvino.users.RightConstants;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.jdom.Document;
import org.jdom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class SubModuleMedia extends SubModuleDocBase<SubModuleMedia.TranslationsModel, SubModuleMedia.TranslatedRessource>{
    /**
     * The three arrays run in parallel, and index i also selects the matching entries of idts,
     * rights, fields, fieldsPanels and currentTranslations; index 3 (informations) is the only
     * text edited in multi-line areas.
     */
    private static final String[] LABELNAMES = { "DESCRIPTION", "ALT", "COPYRIGHT", "INFORMATIONS" },
    LABELDISPLAYS = { I18n.AToms.tr("Description"), I18n.AToms.tr("Texte alternatif"), I18n.AToms.tr("Copyright"), I18n.AToms.tr("Informations") },
    SEARCHFIELDS = { "TEXT", "ALT", "AUTEUR", "INFOS" };

    /**
     * fields[i][j] edits text i (LABELNAMES order) in module.locales[j]; fieldsPanels[i] holds the
     * locale rows of text i and is hidden when the selected resource has no such text.
     */
    private final JTextComponent[][] fields;
    private final JButton save;
    private final JPanel[] fieldsPanels;
    /**
     * Id of the loaded resource, or -1 when none; currentTranslations keeps its maps as last
     * loaded or saved and is the baseline that save uses to detect edits.
     */
    private int currentId = -1;
    private Map<Locale, String>[] currentTranslations;


    SubModuleMedia(ModuleTranslator main) throws Exception {
        // The third argument is null when the media search index runs; otherwise it is a message
        // telling the user that media search is off.
        super(main, false, main.params.clientMM.isIndexStarted()?null:
            I18n.AToms.tr("La recherche sur les médias n'est pas activée, contactez éventuellement votre administrateur"));
        //bottom panel construction
        final JPanel bottomPanel = new JPanel(new GridBagLayout()),//general
        fieldsPanel = new JPanel(new GridBagLayout());
        // gridBagConstraints1 lays out the outer panel (label in column 0, text panel in column 1,
        // one row per text); gridBagConstraints2 lays out the locale rows inside each text panel
        // and has its row reset for each text.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints(0, 0, 1, 1, 0, 0, 
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0),//left label
            gridBagConstraints2 = new GridBagConstraints(0, 0, 1, 1, 0, 0, //general inner
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        // Labels get thin insets and text panels get 4 pixels above and below; the loop switches
        // between the two after each text.
        Insets insetOriginalLabel = new Insets(1, 1, 1, 1), insetOriginalArea = new Insets(4, 1, 4, 1);
        fields = new JTextComponent[LABELNAMES.length][];
        fieldsPanels = new JPanel[LABELNAMES.length];
        for (int i = 0; i < fields.length; i++) {
            //label of the field
            fieldsPanel.add(new JLabel(LABELDISPLAYS[i]), gridBagConstraints1);
            //creation and add labels to the inner panel
            fields[i] = (i==3?new JTextArea[module.locales.length]:new JTextField[module.locales.length]);
            fieldsPanels[i] = new JPanel(new GridBagLayout());
            gridBagConstraints2.gridy = 0;
            // Each locale adds one row: its name in column 0 with no weight, then the editor in
            // column 1 taking all extra width.
            for (int j = 0; j < module.locales.length; j++) {
                gridBagConstraints2.gridx = 0;
                gridBagConstraints2.weightx = 0;
                fieldsPanels[i].add(new JLabel(StringHelper.localeToString(module.locales[j])), gridBagConstraints2);
                gridBagConstraints2.gridx++;
                gridBagConstraints2.weightx = 1;
                fields[i][j] = (i==3?new JTextArea():new JTextField());
                // Editability follows only whether the locale may be written at all; enabling is
                // decided per resource and per right in rowSelected, so every field starts
                // disabled.
                fields[i][j].setEditable(module.writeLocales[j]);
                fields[i][j].setEnabled(false);
                // Informations gets a four-row text area inside a scroll pane; the other three
                // texts get single-line fields.
                if(i == 3){
                    ((JTextArea)fields[i][j]).setRows(4);
                    fieldsPanels[i].add(new JScrollPane( fields[i][j]), gridBagConstraints2);
                }else
                    fieldsPanels[i].add(fields[i][j], gridBagConstraints2);
                gridBagConstraints2.gridy++;
            }
            // The panel stays hidden until a selected resource provides this text.
            fieldsPanels[i].setVisible(false);
            //add to essential panel
            gridBagConstraints1.gridx = 1;
            gridBagConstraints1.weightx = 1;
            gridBagConstraints1.insets = insetOriginalArea;
            fieldsPanel.add(fieldsPanels[i], gridBagConstraints1);
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy++;
            gridBagConstraints1.weightx = 0;
            gridBagConstraints1.insets = insetOriginalLabel;
        }
        //save button
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.weightx = 1;
        gridBagConstraints1.fill = GridBagConstraints.NONE;
        gridBagConstraints1.anchor = GridBagConstraints.CENTER;
        save = ToolkitHelper.createButton("SAVE");
        save.addActionListener(new SaveListener());
        // Stays disabled until rowSelected loads a resource with at least one writable text.
        save.setEnabled(false);
        //complete bottom panel
        bottomPanel.add(new JScrollPane(fieldsPanel), new GridBagConstraints(0, 0, 1, 1,
            1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        bottomPanel.add(save, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        //finish the panel setup
        setBottomComponent(bottomPanel);
        //load translations
        translationsModel.reload();
    }


    @Override TranslationsModel createTableModel(){
        return new TranslationsModel();
    }
    @Override CellRenderer createCellRenderer(){
        return new MediaCellRenderer();
    }

    private class MMSearchListener extends SearchListener{
        @Override SearchLoader refreshSearch(int categoryId, String localeStr, int selectedLocaleIndex, String text){
            // Without text and without category nothing is filtered: the model's search is cleared
            // and null is returned, so no loader runs; any other combination gets a loader with
            // its own query.
            if(text==null && categoryId<0){//no filtering at all
                translationsModel.clearSearch(true);
            }else{
                return new MMSearchLoader(categoryId, localeStr, text);
            }
            return null;
        }
        private class MMSearchLoader extends SearchLoader{
            private final Document query;
            /**
             * Text becomes a booleanQuery of "should" parsedQuery clauses, one per search field
             * and locale, each named as the locale string, '_' and the field; with two locales and
             * no chosen locale that gives 4 x 2 = 8 clauses, from the last locale to the first. A
             * category alone is the root; with text too, both become "must" clauses of a new
             * booleanQuery, so a hit needs the category and at least one text match.
             */
            private MMSearchLoader(int categoryId, String localeStr, String text){
                Element temp=null;
                if(text != null){
                    temp = new Element("booleanQuery");
                    for(int f=0;f<SEARCHFIELDS.length;f++){
                        if(localeStr == null){
                            for(int l=module.locales.length-1;l>=0;l--){//all locales, in reverse order
                                temp.addContent(new Element("parsedQuery").setAttribute("occurence", "should").setAttribute("name",
                                    StringHelper.localeToString(module.locales[l])+'_'+SEARCHFIELDS[f]).setAttribute("value", text));
                            }
                        }else
                            temp.addContent(new Element("parsedQuery").setAttribute("occurence", "should").setAttribute("name",
                                localeStr+'_'+SEARCHFIELDS[f]).setAttribute("value", text));
                    }
                }
                if(categoryId>=0){
                    Element temp2 = new Element("categoryQuery").setAttribute("id", String.valueOf(categoryId));
                    if(temp == null)
                        temp = temp2;
                    else{
                        Element temp3 = new Element("booleanQuery");
                        temp2.setAttribute("occurence", "must");
                        temp3.addContent(temp2);
                        temp.setAttribute("occurence", "must");
                        temp3.addContent(temp);
                        temp = temp3;
                    }
                }
                // refreshSearch never builds this loader with neither text nor category, so temp
                // is set by this point.
                query = new Document(temp);
            }
            @Override InputStream getStream() throws Exception{
                return params.clientMM.searchRessourceAsStream(null, query);
            }

            @Override int idFromElement(String namespaceURI, String localName, String qualifiedName, Attributes atts){
                // Only ressource elements yield an id, read from idr; other elements and an
                // unparsable idr give -1.
                if("ressource".equals(localName))
                    return StringHelper.parseInt(atts.getValue("idr"), -1);
                else
                    return -1;
            }
        }
    }

    @Override SearchListener createSearchListener(){
        return new MMSearchListener();
    }

    @Override Item selectSearchCategory(int categoryId) throws Exception{
        // A current category is passed as a string so the dialog can preselect it; a negative id
        // passes null.
        return DialogPickCat.select(module.main.owner, params, null, categoryId<0?null:String.valueOf(categoryId));
    }

    @Override boolean rowSelected(int selectedRow){
        // Pending edits are handled first with the three-choice question; when the user keeps
        // editing or the update fails, false is returned before anything is loaded, so the current
        // resource and its fields stay as they were.
        if(!save(true,false))
            return false;
        else if (selectedRow > -1){
            final TranslatedRessource content = translationsModel.getContent(selectedRow);
            @SuppressWarnings("unchecked")
            final Map<Locale, String>[] translations = new Map[LABELNAMES.length];
            try{
                for(int i=0;i<fields.length;i++){
                    // Texts with id -1 are not fetched and their map stays null, which hides their
                    // panel below.
                    if(content.idts[i]>-1)
					translations[i] = params.clientTranslator.getTranslationMapLocaleToString(content.idts[i]);
                }
            }catch(Exception ie){
                // If any fetch fails the error is shown and nothing is applied, so the previously
                // loaded resource stays current.
                params.showErrorMessage(module.main.owner, ie);
                return false;
            }
            //all translations are loaded, fill the fields
            for(int i=0;i<fields.length;i++){
                if(translations[i]==null)
                    fieldsPanels[i].setVisible(false);
                else{
                    fieldsPanels[i].setVisible(true);
                    for(int j=0;j<fields[i].length;j++){
                        String s = translations[i].get(module.locales[j]);
                        // A locale missing from the map is stored as an empty string, so save,
                        // which compares whole maps, does not count an untouched empty field as an
                        // edit.
                        if(s == null){
                            s = "";
                            translations[i].put(module.locales[j], "");
                        }
                        fields[i][j].setText(s);
                        // A field is enabled only when its locale is writable and the user holds
                        // WRITE on that text.
                        fields[i][j].setEnabled(module.writeLocales[j]&&content.rights[i]>=RightConstants.WRITE);
                    }
                }
            }
            // currentId and currentTranslations are set only after every field is filled; save
            // checks that they still match the model's current row.
            this.currentId = content.id;
            this.currentTranslations = translations;
            save.setEnabled(content.canWrite);
            return true;
        }else{
            // No row selected (-1): the loaded resource is dropped and the editors hidden.
            clear();
            return true;
        }
    }

    /**
     * Forgets the loaded resource and hides the editors without emptying their text; rowSelected
     * refills the fields before showing them again.
     */
    private void clear(){
        this.currentId = -1;
        this.currentTranslations = null;
        for(int i=0;i<fields.length;i++)
            fieldsPanels[i].setVisible(false);
        save.setEnabled(false);
    }

    @Override boolean save(boolean displayQuestion){
        // Always asks before saving; displayQuestion picks the two-choice question instead of the
        // three-choice one.
        return save(true, displayQuestion);
    }

    /**
     * Returns true when the caller may move on (nothing loaded, nothing changed, read-only, edits
     * discarded or saved) and false when the user chose to keep editing or the update failed;
     * askBeforeDoubloon turns the question on and simpleAsk limits it to save or discard.
     */
    private boolean save(boolean askBeforeDoubloon, boolean simpleAsk){
        //First, do we have to save ?
        if(this.currentId<0)
            return true;
        //Are we in a coherent state ?
        int modelRowId = translationsModel.getCurrentRow();
        // The model has no current row although a resource is loaded, so the state is dropped and
        // an IllegalStateException thrown rather than saving into an unknown row.
        if(modelRowId<0){
            final int resId = currentId;//copy before clear() resets it
            clear();
            throw new IllegalStateException("Incoherent state, save is not possible, no current resource, but the loaded resource was "+resId);
        }else if(currentTranslations != null){
            final TranslatedRessource res = translationsModel.getContent(modelRowId);
            // The model's current row must still be the loaded resource; otherwise the state is
            // dropped and the mismatch reported.
            if(res.id != currentId){
                final int oldid = currentId;
                clear();
                throw new IllegalStateException("Incoherent state, save is not possible, current resource is "
                    +res.id+", but the loaded resource was "+oldid);
            }else if(!res.canWrite)//read-only resource, nothing to save
                return true;
            else{
                //OK, let's do the job
                @SuppressWarnings("unchecked")
                Map<Locale, String>[] savemap = new Map[LABELNAMES.length];
                //We base this on the previous one so we let the other untouched...
                boolean same = true;
                // Only texts with WRITE right are considered; savemap starts as a copy of the
                // loaded map so locales the user may not write keep their values, and writable
                // locales take the field text. Example: loaded {fr="Rose", nl="Roos"} with only fr
                // writable and field fr "Rose rouge" gives {fr="Rose rouge", nl="Roos"}, which
                // differs, so same becomes false.
                for(int i=0;i<fields.length;i++){
                    if(res.rights[i]>=RightConstants.WRITE){
                        savemap[i] = new HashMap<Locale, String>(currentTranslations[i]);
                        for(int j=0;j<fields[i].length;j++)
                            if(module.writeLocales[j])
                                savemap[i].put(module.locales[j], fields[i][j].getText());
                        if(!currentTranslations[i].equals(savemap[i]))
                            same = false;
                    }
                }
                // Texts without WRITE right stay null in savemap and are skipped by the update and
                // refresh below.
                if(same){
                    //no change, nothing to perform
                    return true;
                }else{
                    //possible problem, prepare an question, if necessary
                    if(askBeforeDoubloon){
                        int answer;
                        // Two buttons: any answer but 0, including closing the dialog (-1),
                        // discards the edits and lets the caller move on.
                        if(simpleAsk){
                            String[] cusBT = new String[]{ I18n.AToms.tr("Enregistrer"), I18n.AToms.tr("Abandonner les modifications") };
                            answer = JOptionPane.showOptionDialog(module.main.owner, I18n.AToms.tr("La ressource a été modifiée, souhaitez-vous la sauver ?"),
                                    I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, cusBT, cusBT[0]);
                            if(answer != 0)
                                return true;
                        }else{
                            // Three buttons: 1 or closing the dialog (-1) discards and returns
                            // true; 2 returns false so the caller stays on this resource.
                            String[] cusBT = new String[]{ I18n.AToms.tr("Enregistrer"), I18n.AToms.tr("Abandonner les modifications"),
                                I18n.AToms.tr("Continuer l'édition") };
                            //0 for save, 1 for exit, 2 to stay
                            answer = JOptionPane.showOptionDialog(module.main.owner, I18n.AToms.tr("La ressource a été modifiée, souhaitez-vous la sauver ?"),
                                    I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, cusBT, cusBT[0]);
                            if(answer != 0)
                                return answer != 2;//back to the editor on 2
                        }

                    }
                    // Every writable text is sent by its text id, changed or not; if one update
                    // throws, the error is shown, false returned and currentTranslations keep the
                    // old values, so the edits still count as pending.
                    try{
                        for(int i=0;i<savemap.length;i++)
                            if(savemap[i] != null)
                                params.clientTranslator.updateText(res.idts[i], savemap[i]);
                    }catch(Exception ie){
                        params.showErrorMessage(module.main.owner, ie);
                        return false;
                    }
                    // The baseline maps are updated in place so a following save finds no
                    // difference; then the table's description cells are refreshed from
                    // savemap[0], the DESCRIPTION text, and the row is redrawn.
                    for(int i=0;i<savemap.length;i++)
                        if(savemap[i] != null){//we do not forget this!
                            currentTranslations[i].clear();
                            currentTranslations[i].putAll(savemap[i]);
                        }
                    //update the descriptions shown in the table
                    if(savemap[0] != null)
                        for(int j=0;j<module.locales.length;j++)
                            res.description[j] = savemap[0].get(module.locales[j]);
                    //GUI update
                    translationsModel.rowUpdated(modelRowId);
                }
            }
        }
        // Also reached when currentTranslations is null: with no loaded maps to compare there is
        // nothing to save.
        return true;
    }

    private class SaveListener implements ActionListener{
        @Override public void actionPerformed(ActionEvent ae){
            // The button saves directly, without any question.
            save(false,false);
        }
    }

    private class MediaCellRenderer extends CellRenderer{
        @Override void displayCell(JTable table, Object value, boolean isSelected, boolean hasFocus, TranslatedRessource content, int
                row){
            // Only the resource id column holds Integer values (see getColumnClass); an id of 42
            // is shown as (42).
            if(value instanceof Integer)
                setText('('+value.toString()+')');//add parentheses around idr
        }
    }

    /**
     * One table row: the resource id, its category, the text ids and rights of its four texts, and
     * its description per locale as shown in the table.
     */
    static class TranslatedRessource extends TranslatedContent{
        /*Ids and rights of the four translated texts, in the LABELNAMES order.*/
        private final int idc;
        private final String catname;
        private final int[] idts;
        private final int[] rights;
        private final boolean canWrite;
        /*Description per locale, shown in the table.*/
        private final String[] description;

        private TranslatedRessource(int id, int idc, String catname, int idDescription, int rightdescription, String[] description,
            int idAlt, int rightAlt, int idAuthor, int rightAuthor, int idInfo, int rightInfo){
            super(id);
            this.idc = idc;
            // A missing category name becomes empty so the category column never shows null.
            this.catname = (catname == null?"":catname);
            this.idts = new int[]{ idDescription, idAlt, idAuthor, idInfo };
            this.rights = new int[]{ rightdescription, rightAlt, rightAuthor, rightInfo };
            // The resource counts as writable, and the save button is enabled, when at least one
            // of the four rights reaches WRITE.
            this.canWrite = rightdescription>=RightConstants.WRITE||rightAlt>=RightConstants.WRITE||rightAuthor>=RightConstants.WRITE||rightInfo>=RightConstants.WRITE;
            // The array is stored as given; the loader fills it after construction and save
            // overwrites its entries.
            this.description = description;
        }
        @Override boolean canWrite(){
            return canWrite;
        }
    }

    class TranslationsModel extends SubModuleDocBase<TranslationsModel, TranslatedRessource>.TranslationsDocModel{
        private TranslationsModel(){
            //done in superclass
        }
        @Override TranslationTableModel.Loader createLoader(){
            return new RessourceLoader();
        }

        @Override public int getColumnCount(){
            // Two fixed columns (category, resource id) come before one description column per
            // locale; with three locales there are five columns and column 4 shows
            // module.locales[2].
            return module.locales.length+2;
        }
        @Override public String getColumnName(int column){
            switch(column){
                    case 0:return I18n.AToms.tr("Catégorie");
                    case 1:return I18n.AToms.tr("Ressource");
                    default:return StringHelper.localeToString(module.locales[column-2]);
            }
        }
        @Override public Class<?> getColumnClass(int columnIndex){
            // Column 1 holds the Integer id, which MediaCellRenderer wraps in parentheses; all
            // other columns are strings.
            return (columnIndex==1?Integer.class:String.class);
        }
        @Override public Object getValueAt(int rowIndex, int columnIndex){
            final TranslatedRessource content = getContent(rowIndex);
            switch(columnIndex){
                    // Category name followed by its id: name "Fleurs" with idc 12 shows "Fleurs
                    // (12)"; an empty name shows " (12)".
                    case 0:return content.catname+" ("+content.idc+')';
                    case 1:return content.id;
                    default:return content.description[columnIndex-2];
            }
        }
        @Override int getColumnPreferredWidth(int column){
            switch(column){
                    case 0:return 150;
                    case 1:return 60;
                    default:return 120;
            }
        }

        /**Reads the xml stream of the resources and fills in their descriptions for each locale.
         */
        private class RessourceLoader extends StreamedLoader{
            /**
             * Parser state shared by the callbacks: the translations of the description being
             * read, the locale of the open traduction element and its collected characters.
             */
            private Map<Locale, String> currenttranslations;
            private Locale currentlocale;
            private StringBuilder currenttext;
            private RessourceLoader(){
                super("ressource");
            }

            @Override void load() throws Exception{
                // When a filter is active the search is run again before the full list is read.
                if(isFiltering())
                    searchListener.refreshSearch();
                // Buffers are recreated on each load, before the parser starts calling back.
                currenttranslations = new HashMap<Locale, String>();
                currenttext = new StringBuilder();
                super.load();
            }
            @Override InputStream getStream() throws Exception{
                return params.clientMM.listTranslatedRessources(null);
            }
            @Override TranslatedRessource createTranslated(Attributes atts){
                // Missing or unparsable ids default to -1 and rights to 0; the alternative text
                // comes from the idtRemarque and rightRemarque attributes, and the description
                // array starts empty, one slot per locale, to be filled by endOtherElement.
                return new TranslatedRessource(StringHelper.parseInt(atts.getValue("idr"), -1),
                        StringHelper.parseInt(atts.getValue("idc"), -1),
                        atts.getValue("catname"),
                        StringHelper.parseInt(atts.getValue("idtDescription"), -1),
                        StringHelper.parseInt(atts.getValue("rightDescription"), 0),
                        new String[module.locales.length],
                        StringHelper.parseInt(atts.getValue("idtRemarque"), -1),
                        StringHelper.parseInt(atts.getValue("rightRemarque"), 0),
                        StringHelper.parseInt(atts.getValue("idtAuthor"), -1),
                        StringHelper.parseInt(atts.getValue("rightAuthor"), 0),
                        StringHelper.parseInt(atts.getValue("idtInfo"), -1),
                        StringHelper.parseInt(atts.getValue("rightInfo"), 0));
            }

            @Override void startOtherElement(String uri, String localname, String qname, Attributes atts){
                // A description element starts a fresh per-locale map; a traduction element resets
                // the text buffer and takes its locale from the code and country attributes.
                if("description".equals(localname)){
                    if(current != null)//only if we want to retrieve infos
                        currenttranslations.clear();
                }else if("traduction".equals(localname)){
                    if(current != null){//only if we want to retrieve infos
                        currenttext.setLength(0);
                        currentlocale = new Locale(atts.getValue("code"), atts.getValue("country"));
                    }
                }
            }
            @Override void endOtherElement(String uri, String localname, String qname){
                // When a traduction ends its text is stored under its locale; when the description
                // ends the map is copied in module.locales order, so a locale with no traduction
                // leaves null in its column and locales outside module.locales are ignored.
                if("description".equals(localname)){
                    if(current != null){//only if we want to retrieve infos
                        //store the description per locale
                        for(int i=0;i<module.locales.length;i++)
                            current.description[i] = currenttranslations.get(module.locales[i]);
                    }
                }else if("traduction".equals(localname)){
                    if(current != null){//only if we want to retrieve infos
                        currenttranslations.put(currentlocale, currenttext.toString());
                    }
                }
            }
            /**
             * Characters are collected while a resource is retained, but the buffer is reset at
             * each traduction start, so a stored text holds what came between that start and its
             * end.
             */
            @Override public void characters(char[] ch, int start, int length) throws SAXException{
                if(current != null)//only if we wants infos
                    currenttext.append(ch, start, length);
            }
        }//end class RessourceLoader
    }
}
