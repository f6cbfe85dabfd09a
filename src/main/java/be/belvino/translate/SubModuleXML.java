/*
 * Shows the XML documents of one document type as rows of a translation table and edits the
 * selected one in a bottom panel. Rows are streamed from the XML server, and each row carries the
 * fraction translated into the default language and each module locale, taken from nested count
 * elements. The search bar filters rows locally by a completion threshold, or sends a query tree
 * built from category, publication, document type and text to the server. Selecting a row first
 * saves the loaded document through the editor and then loads the new one. Saving recomputes that
 * row's fractions. The editor can be moved into a separate dialog and back.
 */
package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.remote.MethodCall;
import be.belvino.remote.MultipleSendIterator;
import be.belvino.users.RightConstants;
import be.belvino.util.Code;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.IntIterator;
import be.belvino.util.data.MapObjectInt;
import be.belvino.util.data.SetInt;
import be.belvino.util.swing.JIntegerSpinner;
import be.belvino.xml.edit.DialogPickCat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Sub-module for XML documents; the editor kind, the table columns and the server list all depend
 * on the current doctype.
 */
@SuppressWarnings("serial")
class SubModuleXML extends SubModuleDocBase<SubModuleXML.TranslationsModel, SubModuleXML.TranslatedDocument> {
    
    /**
     * Upper completion bound in percent, 0 to 100; 100 means no completion filter in
     * refreshSearch.
     */
    private final JIntegerSpinner completedField;
    /**
     * Null when the server reports no category carrying PUBLICATION meta, or when fetching those
     * values failed; otherwise holds Code items used by the search.
     */
    private final JComboBox publication;
    /**
     * Chosen by refreshEditor from doctype and replaced only when the needed editor kind changes.
     */
    private XMLEditorPanel editor;
    /**
     * Non-null only while the editor is shown in its own dialog; windowClosed resets it to null.
     */
    private JDialog extractedEditor;
    private String doctype;

    /**
     * The completion spinner goes on row 2 of searchContent. The publication combo goes on row 2
     * of searchPanel, only if PUBLICATION categories exist. The editor must exist before reload
     * because the column count depends on its kind.
     */
    SubModuleXML(ModuleTranslator main, String doctype) throws Exception {
        super(main, true, null);
        this.doctype = doctype;
	    
        // Completion filter
	    GridBagConstraints c = new GridBagConstraints
        	(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        		 new Insets(1, 1, 1, 1), 1, 1);
	    searchContent.add(new JLabel(I18n.AToms.tr("Complet au maximum à :")), c);
	    c.gridx++;
	    c.fill = GridBagConstraints.NONE;
	    // Range 0 to 100 with 100 as the start value, so rows are not filtered by completion at
	    // first.
	    searchContent.add(completedField = new JIntegerSpinner(0, 100, 100), c);
	    c.gridx++;
	    c.weightx = 1;
	    searchContent.add(new JLabel("%"), c);
    	SetInt si = params.clientXML.findCategoriesByMeta("PUBLICATION", null);
    	JComboBox pub;
    	if (si.isEmpty()) {
    		publication = null;
    	} else {
        	// One getCategoryMeta call per category, sent together below through multipleSend.
        	List calls = new ArrayList();
        	for (IntIterator it = si.iterator(); it.hasNext();)
        		calls.add(new MethodCall("getCategoryMeta", Integer.valueOf(it.next()), "PUBLICATION"));
        	try {
    			// Three fixed entries come before the fetched values: no filter (null id), "-" and
    			// "*". With two categories the array holds 5 entries.
    			Code[] codes = new Code[calls.size() + 3];
    			codes[0] = new Code(null, "");
    			codes[1] = new Code("-", '<' + I18n.AToms.tr("Non publié") + '>');
    			codes[2] = new Code("*", '<' + I18n.AToms.tr("Publié n'importe où") + '>');
    			int i = 3;
    			MultipleSendIterator it = params.clientXML.multipleSend(calls);
    			try {
    				while (it.hasNext()) {
    					MultipleSendIterator.Result r = it.next();
    					// Results fill the slots after the fixed entries in order; the returned
    					// meta string is used as both id and label.
    					codes[i] = new Code((String) r.getResult(), (String) r.getResult());
    					i++;
    				}
    			} finally {
    				// Closed in finally so the iterator is released even when reading a result
    				// throws.
    				it.close();
    			}
            	c.gridx = 0;
            	c.gridy = 2;
            	c.weightx = 0;
            	searchPanel.add(new JLabel(I18n.AToms.tr("Publié dans :")), c);
            	c.gridx++;
            	c.gridwidth = 3;
            	c.weightx = 1;
            	pub = new JComboBox(codes);
            	searchPanel.add(pub, c);
			} catch (Exception e) {
				// On any failure the combo is not shown and publication stays null, so searches
				// ignore publication.
				e.printStackTrace();
				pub = null;
			}
    		publication = pub;
    	}
    	
    	// Loading the documents list
        refreshEditor();
        translationsModel.reload();
    }

    TranslationsModel createTableModel() {
        return new TranslationsModel();
    }
    
    CellRenderer createCellRenderer() {
        return new XMLCellRenderer();
    }

    /**
     * Returns false to veto the row change when the editor refuses to save. If saving throws, the
     * error is shown and the new row is still loaded.
     */
    boolean rowSelected(int row) {
        // First, we try to save current translation
        try {
            if(!editor.saveCurrent(true, false))
                return false;
        } catch (Exception e) {
            params.showErrorMessage(module.main.owner, e);
        }
        editor.loadDocument(row);
        return true;
    }

    boolean close(boolean fromMainFrame) {
    	// The detached dialog is disposed only after the base class has agreed to close.
    	boolean close = super.close(fromMainFrame);
        if (close && extractedEditor != null)
        	extractedEditor.dispose();
        return close;
    }

    boolean save(boolean closing) {
        // Passes fromSwitch true, so a successful save also disables the Save button.
        return editor.saveCurrent(true, closing);
    }

    SearchListener createSearchListener() {
        return new XMLSearchListener();
    }

    /**
     * A negative startCat opens the picker with nothing preselected. Returns null when the picker
     * is cancelled; otherwise returns the picked id with its category name.
     */
    Item selectSearchCategory(int startCat) throws Exception {
        String selected = startCat < 0 ? null : String.valueOf(startCat);
        selected = DialogPickCat.select(module.main.owner, params, null, selected, null);
        if(selected == null)
            return null;
        startCat = Integer.parseInt(selected);
        return new Item(startCat, params.clientXML.getCategoryName(startCat));
    }

    /**
     * Keeps the current doctype and returns false when the loaded document cannot be saved. An
     * unchanged doctype returns true without saving or reloading.
     */
    boolean setDocType(String doctype) throws Exception {
    	if (StringHelper.equals(doctype, this.doctype))
    		return true;
        if (!editor.saveCurrent(true, false))
        	return false;
        this.doctype = doctype;
        refreshEditor();
        translationsModel.reload();
        return true;
    }

    /**
     * "moduleConfig" needs a ModuleEditorPanel and any other doctype, null included, needs a
     * SwingFormEditorPanel. An editor of the right kind is kept, so its loaded document is not
     * dropped.
     */
    private void refreshEditor() throws Exception {
        if ("moduleConfig".equals(doctype)) {
            if (editor instanceof ModuleEditorPanel)
                return;
            editor = new ModuleEditorPanel(this);
        } else {
            if (editor instanceof SwingFormEditorPanel)
                return;
            editor = new SwingFormEditorPanel(this);
        }
        setBottomComponent(editor);
        // The column count depends on the editor kind, so the table must rebuild its columns.
        translationsModel.fireTableStructureChanged();
    }

    /**
     * One table row. Rights are compared with RightConstants.WRITE, and percents follows the
     * percent columns: the default language at index 0 when readDefault, then one slot per locale.
     * A null entry means no count is known.
     */
    static class TranslatedDocument extends TranslatedContent {
        final int right;
        final int idc;
        final int idtName;
        final int rightName;
        final int idtSimpleName;
        final int rightSimpleName;
        final String name;
		final String type;
        final String catname;
        private Date lastModified;
        private final Float[] percents;

        private TranslatedDocument(int id, int right, String name,
				long lastModified, String type, int idc, String catname, int idtName,
                int rightName, int idtSimpleName, int rightSimpleName, Float[] percents) {
            super(id);
            this.right = right;
            this.name = name;
            // The loader passes -1 when the attribute is missing or unparsable; that case gets a
            // null date.
            if (lastModified < 0)
            	this.lastModified = null;
            else
                this.lastModified = new Date(lastModified);
			this.type = type;
			this.idc = idc;
			// A missing category name becomes empty, so the category column reads " (idc)".
			this.catname = catname == null ? "" : catname;
            this.idtName = idtName;
            this.rightName = rightName;
            this.idtSimpleName = idtSimpleName;
            this.rightSimpleName = rightSimpleName;
            this.percents = percents;
        }

        boolean canWrite() {
            return right >= RightConstants.WRITE;
        }

    }

    class TranslationsModel extends SubModuleDocBase<TranslationsModel, TranslatedDocument>.TranslationsDocModel  {
    	
    	/**
    	 * Completion threshold as a fraction from 0 to 1; 1 switches the completion filter off.
    	 */
    	private float maxcompleted = 1.0f;
    	/**
    	 * Index into percents to test, or negative to accept a row when any language is under the
    	 * threshold.
    	 */
    	private int completedlang;

        private TranslationsModel() {
        }

        Loader createLoader() {
            return new DocumentLoader();
        }
        
        boolean isFilteringSub() {
        	// Filtering stays active while maxcompleted is below 1, a full fraction; clearSearchSub
        	// sets it to 1 to switch it off.
        	return maxcompleted < 1f;
        }
        
        /**
         * With threshold 0.5, any language and percents {1.0, 0.4}, the row is kept because 0.4 <=
         * 0.5. An unknown (null) percent always keeps the row while the filter is on.
         */
        boolean shouldIncludeSub(TranslatedDocument doc) {
            if (maxcompleted < 1f) {
            	if (completedlang < 0) {
            		for (int i = doc.percents.length - 1; i >= 0; i--)
                		if (doc.percents[i] == null || doc.percents[i] <= maxcompleted)
                			return true;
            		return false;
            	} else {
            		return doc.percents[completedlang] == null || doc.percents[completedlang] <= maxcompleted;
            	}
            } else
                return true;        	
        }

        /**
         * Returns true only if a completion filter was on and has now been turned off.
         */
        boolean clearSearchSub() {
            if (maxcompleted < 1f) {
            	maxcompleted = 1f;
            	return true;
            } else {
                return false;
            }
        }

		/**
		 * With filter true, a call with an unchanged threshold and language returns without
		 * refiltering. With filter false, filterContent always runs.
		 */
		private void setCompletedSearch(float percents, int completedlang,
				boolean filter) {
			if (filter && maxcompleted == percents && this.completedlang == completedlang)
				return;
			maxcompleted = percents;
			this.completedlang = completedlang;
			filterContent();
		}

		/**
		 * Five fixed columns: category, name, type, id and date. Other editors add one per locale
		 * plus one for the default language when readDefault; three locales with readDefault give
		 * 9.
		 */
		public int getColumnCount() {
        	if (editor instanceof ModuleEditorPanel)
        		return 5;
        	else
        		return 5 + module.locales.length + (module.readDefault ? 1 : 0);
        }

        /**
         * Column 5 is the default language only when readDefault; otherwise it falls through to
         * the first locale. With readDefault, column 6 maps to locales[0].
         */
        public String getColumnName(int column) {
        	switch(column) {
        	case 0:
        		return I18n.AToms.tr("Catégorie");
        	case 1:
        		return I18n.AToms.tr("Nom");
			case 2:
				return I18n.AToms.tr("Type");
        	case 3:
        		return I18n.AToms.tr("Identifiant");
        	case 4:
        		return I18n.AToms.tr("Date");
        	case 5:
                if (module.readDefault)
                    return "(Def)";
        	}
        	return StringHelper.localeToString(module.locales[column - 5 - (module.readDefault ? 1 : 0)]);
        }
        
        /**
         * Every column after the date is Float, so the renderer gets Float values for percent
         * cells.
         */
        public Class getColumnClass(int columnIndex) {
            switch(columnIndex) {
            case 0:
            case 1:
            case 2:
                return String.class;
            case 3:
                return Integer.class;
            case 4:
                return Date.class;
            default:
            	return Float.class;
            }
        }

        /**
         * Percent columns map onto percents by subtracting the 5 fixed columns, because both use
         * the same default-first layout.
         */
        public synchronized Object getValueAt(int row, int column) {
            TranslatedDocument doc = getContent(row);
            switch(column) {
            case 0:
                return doc.catname + " (" + doc.idc + ')';
            case 1:
                return doc.name;
			case 2:
				return doc.type;
            case 3:
                return doc.id;
            case 4:
                return doc.lastModified;
            }
            return doc.percents == null ? null : doc.percents[column - 5];
        }
        
        int getColumnPreferredWidth(int column) {
        	switch (column) {
        	case 0:
        		return 150;
        	case 1:
        		return 120;
			case 2:
				return 100;
        	case 3:
        		return 50;
        	case 4:
        		return 80;
        	}
        	return 60;
        }

        /**
         * Returns -2 for columns before 4, -1 for column 4 when readDefault, and otherwise the
         * column minus 5 minus the default offset. The renderer checks writeDefault for -1 and
         * writeLocales for 0 and above.
         */
        private int getLocaleIndexForColumn(int column) {
        	if (column < 4)
        		return -2;
            else if (column == 4 && module.readDefault)
                return -1;
        	else
        		return column - 5 - (module.readDefault ? 1 : 0);
        }

		/**
		 * Parses the document list with SAX. Each document element becomes a TranslatedDocument in
		 * current. Its nested completed element holds a total, and each count child holds a
		 * translated count for one xml:lang.
		 */
		private class DocumentLoader extends StreamedLoader {

			/**
			 * Total taken from the current completed element; each count is divided by it.
			 */
			private float currenttotal;
			/**
			 * Fractions keyed by locale for the current completed element, copied into percents
			 * when it ends.
			 */
			private Map<Locale, Float> currentpercents;
			/**
			 * Null for a count without xml:lang, which means the default language.
			 */
			private Locale currentlocale;
			/**
			 * Text buffer for the current count, reset when each count starts.
			 */
			private StringBuilder currenttext;

			DocumentLoader() {
				super("document");
			}

			/**
			 * The buffers are recreated at each load, so nothing carries over from an earlier
			 * load.
			 */
			void load() throws Exception {
				if (isFiltering())
					searchListener.refreshSearch();
				currentpercents = new HashMap<Locale, Float>();
				currenttext = new StringBuilder();
				super.load();
			}

			InputStream getStream() throws Exception {
				return params.clientXML.listTranslatedDocuments(null, doctype);
			}

			/**
			 * Missing attributes give -1 for ids and the date, and 0 for rights. The percents
			 * array has one slot per percent column, all null until counts are read.
			 */
			TranslatedDocument createTranslated(Attributes atts) {
				return new TranslatedDocument(
							StringHelper.parseInt(atts.getValue("idd"), -1),
							StringHelper.parseInt(atts.getValue("right"), 0),
							atts.getValue("name"),
							StringHelper.parseLong(atts.getValue("lastModified"), -1L),
							atts.getValue("type"),
							StringHelper.parseInt(atts.getValue("idc"), -1),
							atts.getValue("catname"),
							StringHelper.parseInt(atts.getValue("idtName"), -1),
			                StringHelper.parseInt(atts.getValue("rightName"), 0),
			                StringHelper.parseInt(atts.getValue("idtSimpleName"), -1),
			                StringHelper.parseInt(atts.getValue("rightSimpleName"), 0),
			                new Float[module.locales.length + (module.readDefault ? 1 : 0)]
			                );
			}

			void startOtherElement(String namespaceURI, String localName,
					String qName, Attributes atts) {
				if ("completed".equals(localName)) {
					if (current != null){
						// An unparsable or missing total becomes 0. A total of 0 or less is
						// logged, and endOtherElement then ignores the counts that follow.
						currenttotal = StringHelper.parseFloat(atts.getValue("total"), 0f);
						if(currenttotal <= 0f) {
							System.err.println("Invalid total count for document " + current.id
									+ " : " + atts.getValue("total"));
						}
						currentpercents.clear();
					}
				} else if ("count".equals(localName) && current != null) {
					currenttext.setLength(0);
					// xml:lang is looked up by the XML namespace URI, not by its prefix.
					String lang = atts.getValue(Namespace.XML_NAMESPACE.getURI(), "lang");
					if (lang == null)
						currentlocale = null;
					else
						currentlocale = StringHelper.parseLocale(lang);
				}
			}

			void endOtherElement(String namespaceURI, String localName,
					String qName) {
				// Locales with no count become null in percents. The locale slots come after the
				// default slot when readDefault.
				if ("completed".equals(localName)) {
					if (current != null)
						for (int i = 0; i < module.locales.length; i++)
							current.percents[i + (module.readDefault ? 1 : 0)]
									= currentpercents.get(module.locales[i]);
				} else if ("count".equals(localName) && currenttotal > 0f) {
					// 30 translated out of a total of 120 gives 0.25. A count without lang goes to
					// slot 0 when readDefault; otherwise it is stored under a null key that no
					// locale looks up.
					float percent = StringHelper.parseFloat(currenttext.toString(), 0f) / currenttotal;
					if (currentlocale == null && module.readDefault)
						current.percents[0] = percent;
					else
						currentpercents.put(currentlocale, percent);
				}
			}

			public void characters(char[] ch, int start, int length)
					throws SAXException {
				// Text is buffered only while a document element is being read.
				if (current != null)
					currenttext.append(ch, start, length);
			}

		}

    }

    private class XMLSearchListener extends SearchListener {

        /**
         * percent is the spinner value and belowPercent becomes the language index for the
         * completion filter. An empty search clears filtering. A completion-only search filters
         * locally and sends nothing. Any category, text or publication builds a server query.
         * Returns null when the current selection cannot be cleared.
         */
        SearchLoader refreshSearch(int idc, String locale, int belowPercent, String text) {
            int percent = completedField.getIntegerValue();
            Code code = publication == null ? null : (Code) publication.getSelectedItem();
            String pub = code == null ? null : code.id;
            if(text == null && idc < 0 && percent >= 100 && pub == null) {
                // No search was done previously OR custom search, but this search is empty
                // We clear this search
                translationsModel.clearSearch(true);
                return null;
            } else {
            	if (!clearSelection())
            		return null;
            	if(text == null && idc < 0 && pub == null) {
                    // No Idc and no search
            		boolean standbyOld = translationsModel.clearSearch(false);
                    // then we apply the search filter
            		translationsModel.setCompletedSearch(percent / 100f, belowPercent, !standbyOld);
                    return null;
                } else {
                	// The spinner's whole percent becomes a fraction, for example 80 becomes 0.8.
                	translationsModel.setCompletedSearch(percent / 100f, belowPercent, true);
                	return new XMLSearchLoader(idc, text, locale, pub);
                }
            }
        }
        
		/**
		 * The query tree is built once in the constructor and sent by getStream; matching IDs come
		 * back from idFromElement.
		 */
		private class XMLSearchLoader extends SearchLoader {

			private final Document query;

			private XMLSearchLoader(int idc, String text, String locale,
					String pub) {
				// "*" matches any PUBLICATION value starting with http. "-" excludes such values
				// inside a booleanQuery. Any other value must match exactly through termQuery.
				Element current = null;
				if(pub != null) {
					if ("*".equals(pub))
						current = new Element("wildcardQuery").setAttribute("name", "PUBLICATION")
								.setAttribute("value", "http*");
					else if ("-".equals(pub)) {
						current = new Element("booleanQuery").addContent(
								new Element("wildcardQuery").setAttribute("name", "PUBLICATION")
								.setAttribute("value", "http*").setAttribute("occurence", "must_not"));
						// A lone negative clause matches nothing, so match all documents first
						if (idc < 0 && doctype == null && text == null)
							current.addContent(new Element("matchAllDocsQuery").setAttribute("occurence", "must"));
					} else
						current = new Element("termQuery").setAttribute("name", "PUBLICATION")
							.setAttribute("value", pub);
				}
				// Each further criterion is joined with must through addQuery.
				if(idc > -1)
					current = addQuery(current, new Element("categoryQuery").setAttribute("id", String.valueOf(idc)));
				if(doctype != null)
					current = addQuery(current, new Element("termQuery").setAttribute("name", "TAG")
							.setAttribute("value", doctype));
				if(text != null) {
					// Text matches if it hits any of the TEXT or NAME fields chosen below, since
					// every clause is should. With locale "fr" the fields are fr_TEXT and fr_NAME.
					Element text2 = new Element("booleanQuery");
					// A null locale searches the default fields when readDefault and the fields of
					// every module locale.
					if(locale == null){
						if(module.readDefault) {
							////// DEFAULT ////////////
							// Text
							text2.addContent(new Element("parsedQuery")
									.setAttribute("name", "TEXT")
									.setAttribute("value", text).setAttribute("occurence", "should"));
							// Name
							text2.addContent(new Element("parsedQuery")
										.setAttribute("name", "NAME")
										.setAttribute("value", text).setAttribute("occurence", "should"));
						}
						for (int i = module.locales.length - 1; i >= 0; i--) {
							String loc = StringHelper.localeToString(module.locales[i]);
							// Text
							text2.addContent(new Element("parsedQuery")
									.setAttribute("name", loc + "_TEXT")
									.setAttribute("value", text).setAttribute("occurence", "should"));
							// Name
							text2.addContent(new Element("parsedQuery")
										.setAttribute("name", loc + "_NAME")
										.setAttribute("value", text).setAttribute("occurence", "should"));
						}
					} else {
						// An empty locale string selects the default fields, which have no prefix.
						if(locale.length() == 0) {
							////// DEFAULT ////////////
							text2.addContent(new Element("parsedQuery")
									.setAttribute("name", "TEXT")
									.setAttribute("value", text).setAttribute("occurence", "should"));
							text2.addContent(new Element("parsedQuery")
										.setAttribute("name", "NAME")
										.setAttribute("value", text).setAttribute("occurence", "should"));
						} else {
							text2.addContent(new Element("parsedQuery")
									.setAttribute("name", locale + "_TEXT")
									.setAttribute("value", text).setAttribute("occurence", "should"));
							text2.addContent(new Element("parsedQuery")
										.setAttribute("name", locale + "_NAME")
										.setAttribute("value", text).setAttribute("occurence", "should"));
						}
					}
					current = addQuery(current, text2);
				}
				// refreshSearch creates this loader only when pub, text or idc >= 0 is set, so
				// current is not null here.
				query = new Document(current);
			}
			
			/**
			 * The first criterion stands alone. On the second, a non-boolean root is marked must
			 * and wrapped in a new booleanQuery. A root that is already a booleanQuery, such as
			 * the "-" publication one, takes the new must clause directly, next to its must_not
			 * clause.
			 */
			private Element addQuery(Element current, Element newQuery) {
				if (current == null)
					return newQuery;
				if (!"booleanQuery".equals(current.getName())) {
					current.setAttribute("occurence", "must");
					current = new Element("booleanQuery").addContent(current);
				}
				newQuery.setAttribute("occurence", "must");
				return current.addContent(newQuery);
			}

			InputStream getStream() throws Exception {
				return params.clientXML.searchDocumentsAsStream(null, query);
			}

			int idFromElement(String namespaceURI, String localName,
					String qName, Attributes atts) {
				// Both document and shortcut results give their ID attribute; any other element
				// gives -1 and is not a match.
				if ("document".equals(localName) || "shortcut".equals(localName))
					return StringHelper.parseInt(atts.getValue("ID"), -1);
				else
					return -1;
			}
			
		}

    }

    private class SaveListener implements ActionListener {

        /**
         * fromSwitch is false, so the Save button stays enabled after an explicit save.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                editor.saveCurrent(false, false);
            } catch (Exception ex) {
                params.showErrorMessage(module.main.owner, ex);
            }
        }

    }
    
    /**
     * Base for the two editors. Save and extract buttons sit at the bottom, and subclasses load
     * and save through the abstract methods. currentIdd holds the loaded document id, or -1 when
     * nothing is loaded.
     */
    abstract class XMLEditorPanel extends JPanel {
    	
        private final JButton save, extract;
        private int currentIdd = -1;

        XMLEditorPanel() throws Exception {
        	super(new BorderLayout());
        	JPanel companion = new JPanel();
        	save = ToolkitHelper.createButton("SAVE");
        	companion.add(save);
        	save.setEnabled(false);
        	save.addActionListener(new SaveListener());
        	extract = new JButton(I18n.AToms.tr("En fenêtre"), ToolkitHelper.getIcon("images/right.gif"));
        	companion.add(extract);
        	extract.addActionListener(new ExtractListener());
        	add(companion, BorderLayout.SOUTH);
        }
        
		/**
		 * Reselecting the loaded document only updates the Save button. If the subclass refuses
		 * the load, currentIdd and the button keep their old state.
		 */
		void loadDocument(int row) {
			if (row < 0) {
				clear();
				return;
			}
			TranslatedDocument doc = translationsModel.getContent(row);
			if (currentIdd == doc.id) {
				save.setEnabled(doc.right >= RightConstants.WRITE);
				return;
			}
			if (loadDocument(doc)) {
				currentIdd = doc.id;
				save.setEnabled(doc.right >= RightConstants.WRITE);
			}
		}

		/**
		 * Subclasses must accept a null document, which empties them.
		 */
		private void clear() {
			loadDocument(null);
			currentIdd = -1;
		}

		abstract boolean loadDocument(TranslatedDocument doc);

        /**
         * Returns true when nothing is loaded or the row is read-only. When the selected row does
         * not match the loaded document, the editor is emptied and the call throws, so nothing is
         * written to the wrong document.
         */
        private boolean saveCurrent(boolean fromSwitch, boolean fromClosing) {
            if (currentIdd < 0)
                return true;
            int row = translationsModel.getCurrentRow();
            if (row < 0) {
            	int id = currentIdd;
                clear();
                throw new IllegalStateException
                		("Incoherent state, save is not possible, no current translated document " +
                				", but the loaded document was " + id);
            } else {
                TranslatedDocument doc = translationsModel.getContent(row);
                boolean saved = true;
                if(doc != null && doc.right >= RightConstants.WRITE){
                    if (doc.id != currentIdd) {
                    	int id = currentIdd;
                        clear();
                        throw new IllegalStateException
                        		("Incoherent state, save is not possible, current translated document is " +
                        				doc.id + ", but the loaded document was " + id);
                    } else {
                        saved = saveCurrent(doc, fromSwitch, fromClosing);
                    }
                }
                // Only a save caused by a row or type switch disables Save; the new document's
                // rights enable it again.
                if (saved && fromSwitch)
                	save.setEnabled(false);
                return saved;
            }
        }

		abstract boolean saveCurrent(TranslatedDocument doc, boolean fromSwitch, boolean fromClosing);

		/**
		 * Recomputes the fractions from the saved tree: "*" is the total, "" is the default
		 * language, and locale strings are the rest. Total 40 with 10 for a locale gives 0.25. A
		 * zero total clears all entries. Then the current row is marked modified now and redrawn.
		 */
		final void documentSaved(TranslatedDocument doc, Document saved) {
			MapObjectInt translatedCount =
				TranslateHelper.getTranslatedCount(saved.getRootElement());
			float total = translatedCount.get("*", 0);
			if (total <= 0f) {
				Arrays.fill(doc.percents, null);
			} else {
				if (module.readDefault)
					doc.percents[0] = translatedCount.get("", 0) / total;
				for (int i = module.locales.length - 1; i >= 0; i--)
					doc.percents[i + (module.readDefault ? 1: 0)]
					             = translatedCount.get(StringHelper.localeToString(module.locales[i]), 0) / total;
			}
			doc.lastModified = new Date();
			translationsModel.rowUpdated(translationsModel.getCurrentRow());
		}

    }
    
    private class ExtractListener implements ActionListener, WindowListener{

        /**
         * The first click moves the editor into a new dialog owned by the main window. A second
         * click disposes the dialog, and windowClosed puts the editor back.
         */
        public synchronized void actionPerformed(ActionEvent e) {
            if(extractedEditor == null){
                if (module.main.owner instanceof Frame){
                    extractedEditor = new JDialog((Frame) module.main.owner, I18n.AToms.tr("Editer"));
                } else if (module.main.owner instanceof Dialog){
                    extractedEditor = new JDialog((Dialog) module.main.owner, I18n.AToms.tr("Editer"));
                } else
                    throw new IllegalStateException(
                        "Owner window is neither a Frame, not a Dialog, extraction impossible");
                // An empty panel fills the bottom slot while the editor is shown in the dialog.
                setBottomComponent(new JPanel());
                extractedEditor.getContentPane().setLayout(new BorderLayout());
                extractedEditor.getContentPane().add(editor);
        	    extractedEditor.addWindowListener(this);
        	    // With DISPOSE_ON_CLOSE, closing the dialog by its frame also reaches
        	    // windowClosed, which puts the editor back.
        	    extractedEditor.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        	    editor.extract.setText("Réintégrer");
        	    editor.extract.setIcon(ToolkitHelper.getIcon("images/left.gif"));
        	    Utils.pack(extractedEditor);
        	    extractedEditor.setVisible(true);
            } else {
                extractedEditor.dispose();
            }
        }
        
        public synchronized void windowClosed(WindowEvent e) {
            // The editor is detached from the dialog before it is put back in the bottom slot.
            extractedEditor.getContentPane().removeAll();
            extractedEditor = null;
            setBottomComponent(editor);
    	    editor.extract.setText(I18n.AToms.tr("En fenêtre"));
    	    editor.extract.setIcon(ToolkitHelper.getIcon("images/right.gif"));
        }
        
        /**
         * Only windowClosed is needed; the other window events are ignored.
         */
        public void windowActivated(WindowEvent e) {}
        public void windowClosing(WindowEvent e) {}
        public void windowDeactivated(WindowEvent e) {}
        public void windowDeiconified(WindowEvent e) {}
        public void windowIconified(WindowEvent e) {}
        public void windowOpened(WindowEvent e) {}
    }
    
    private class XMLCellRenderer extends CellRenderer {
        
        /**
         * The percent sign in the pattern multiplies by 100, so 0.255 shows as 25.5 %.
         */
        private final DecimalFormat percentFormat = new DecimalFormat("##0.## %");
        private final DateFormat dateFormat =
        	DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, I18n.AToms.getLocale());
        private final DateFormat timeFormat =
        	DateFormat.getTimeInstance(DateFormat.SHORT, I18n.AToms.getLocale());
        /**
         * Start of the day on which the renderer was created; it is computed once and never
         * updated.
         */
        private final Date midnight;
        
        private XMLCellRenderer() {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            midnight = c.getTime();
        }

        void displayCell(JTable table, Object value,
                boolean isSelected, boolean hasFocus,
                TranslatedDocument doc, int column) {
            Font f = getFont();
            // The name is bold only when the document is writable and idtName is 0 or more; any
            // other cell is reset to plain.
            if (column == 1 && doc.right >= RightConstants.WRITE && doc.idtName > -1) {
                if(!f.isBold()){
                    setFont(f.deriveFont(Font.BOLD));
                }
            } else if(f.isBold()) {
                setFont(f.deriveFont(Font.PLAIN));
            }
            if(value instanceof Float) {
            	float percent = ((Float) value).floatValue();
            	int index = translationsModel.getLocaleIndexForColumn(column);
            	// Colours are shown only for languages the module may write. At 0 or less the cell
            	// is red, below 0.5 orange, below 1 yellow, and otherwise green; 0.75 shows
            	// yellow. Selected cells use the darker shade.
            	if ((index == -1 && module.writeDefault) || (index >= 0 && module.writeLocales[index])) {
            		Color c;
            		if(percent <= 0f)
            			c = Color.RED;
            		else if (percent < 0.5f)
            			c = Color.ORANGE;
            		else if (percent < 1f)
            			c = Color.YELLOW;
            		else
            			c = Color.GREEN;
            		if (isSelected)
            			c = c.darker();
            		setBackground(c);
            		setForeground(isSelected ? Color.WHITE : table.getForeground());
            	} else {
                    if(isSelected){
                        setBackground(table.getSelectionBackground());
                        setForeground(table.getSelectionForeground());
                    } else {
                        setBackground(table.getBackground());
                        setForeground(table.getForeground());
                    }
            	}
                setText(percentFormat.format(percent));
            } else if(value instanceof Date) {
                // Dates before that midnight show date and time; later ones show only the time.
                if(midnight.after((Date) value))
                    setText(dateFormat.format((Date) value));
                else
                    setText(timeFormat.format((Date) value));
            } else {
                if(isSelected){
                    setBackground(table.getSelectionBackground());
                    setForeground(table.getSelectionForeground());
                } else {
                    setBackground(table.getBackground());
                    setForeground(table.getForeground());
                }
            } 
        }
    }

}
