/*
 * Lists the sub-categories and resources of the current category in a sortable table, with a
 * search panel that switches between a simple text search and an advanced filter on media type,
 * formats, languages, qualities and usage. init builds the table, its renderers and every filter
 * control, taking the formats, languages and qualities from the module's XML description. Filter
 * changes go through itemStateChanged, which is guarded by the locked flag and asks for a delayed
 * reload; the timer branch of actionPerformed reloads once modified is set and more than a second
 * old. Model.reload queries the server and then puts the child categories on top as type "F" rows.
 * executeCommand handles the OPEN, DELETE_DOC and NEW_DOC commands, and row selections can be
 * dragged out as a semicolon-separated string.
 */
package be.belvino.repository;

import java.awt.event.ItemListener;

/**
 * Liste des ressources
 * 
 */
final class SubModuleMedia extends ModuleMM.SubModuleMM implements ItemListener {

	/**
	 * Shown in the last column for rows whose field 8 is "1", and only when onlines is true.
	 */
	private final javax.swing.ImageIcon ICON_ONLINE = be.belvino.util.ToolkitHelper.getIcon("images/16x16/connect.png");
	
    /**
     * Icons picked by type in the Code renderer. Field initializers run in declaration order, so
     * ICON_RESSOURCE is already set when ICON_SHORTCUT draws the link icon at its centre.
     */
    private final javax.swing.ImageIcon ICON_RESSOURCE = be.belvino.util.ToolkitHelper.getIcon("images/16x16/pictures.png"),
        ICON_FOLDER = be.belvino.util.ToolkitHelper.getIcon("images/16x16/folder_closed.png"),
        ICON_SHORTCUT = new be.belvino.util.swing.CompositeImageIcon(ICON_RESSOURCE)
            .add(be.belvino.util.swing.CompositeIcon.CENTER, be.belvino.util.ToolkitHelper.getIcon("images/16x16/link.png"));
        
	/**
	 * modelReal holds the raw rows and modelSorted wraps it; every row index used in this class is
	 * a view index and is read through modelSorted.
	 */
	private Model modelReal;
	private be.belvino.util.swing.SortingTableModel modelSorted;
	private javax.swing.JTable table;
	private javax.swing.JScrollPane main;
	/**
	 * bSearch1 sits in the simple text row and bSearch2 at the end of the usage row; bAll and
	 * bNone change only the extension checkboxes that are showing.
	 */
	private javax.swing.JButton bSearch1, bSearch2, bAll, bNone;
	private be.belvino.util.swing.TitledComponentPanel searchPanel;
	private javax.swing.JPanel hiddenPanel;
	private javax.swing.JTextField tfText;
	/**
	 * cbThumbnails is the quality checkbox with id 10. Its state is passed to the edit dialog as
	 * the thumbnail flag.
	 */
	private javax.swing.AbstractButton[] cbLangues, cbQualites;
	private javax.swing.AbstractButton cbThumbnails;
	/**
	 * One toggle per format element. The action command of each is "ext_" plus its media letter,
	 * which ties it to the media radio buttons.
	 */
	private be.belvino.util.swing.ToggleButtonWithIcon[] cbExts;
	private javax.swing.JRadioButton rbSearchSimple, rbSearchAdvanced, rbUsed0, rbUsed1, rbUsedI;
	private java.text.DateFormat format;
	private javax.swing.JPanel pExts;
	/**
	 * onlines adds a seventh column when the tree has an ONLINE alias. locked stops
	 * itemStateChanged from running again while its own setSelected calls fire new item events.
	 */
	private boolean onlines, locked;

	/** Créée le module de gestion des ressources
	 * @param module Module parent
	 */
	SubModuleMedia(final ModuleMM module) {
		super(module, "MM", be.belvino.util.ToolkitHelper.getCompositeIcon("images/32x32/database.png",
			"images/16x16/pictures.png"), "VIEW_MEDIA",
			be.belvino.atoms.I18n.AToms.tr("Ressources"));
	}

	/**
	 * super.init must run first. onlines is set before the Model is built because getColumnCount
	 * and the column widths depend on it.
	 */
	@Override
	protected void init(final java.util.Properties params) {
		super.init(params);
		onlines = module.tree.aliases.containsKey("ONLINE");

		// Date and time format, both in SHORT style and in the application locale, used to render
		// column 5.
		format = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT,
			be.belvino.atoms.I18n.AToms.getLocale());

		// Only Code values, which means column 0, get special ordering: a category sorts before a
		// non-category whatever the names are. For example, category "Zeta" against resource
		// "Alpha" returns -1. Two values of the same kind fall through to the default comparison.
		modelSorted = new be.belvino.util.swing.SortingTableModel(table = new javax.swing.JTable(), modelReal = new Model()) {
			
			@Override
			protected int compare(final Object o1, final Object o2) {
				if (o1 instanceof be.belvino.util.Code && o2 instanceof be.belvino.util.Code) {
					final be.belvino.util.Code i1 = (be.belvino.util.Code) o1, i2 = (be.belvino.util.Code) o2;
					boolean f1 = i1.id.equals("F"), f2 = i2.id.equals("F");
					// The XOR is true only when exactly one of the two values is a category.
					if (f1 ^ f2) {
						return f1 ? -1 : 1;
					}
				}
				return super.compare(o1, o2);
			}
			
		};

		// Renderers are chosen by column class. ArrayList covers the format and quality icon
		// lists, ImageCanvas covers the preview, Long covers the modification time and Code covers
		// the name.
		table.setDefaultRenderer(java.util.ArrayList.class, new ImageListRenderer());
		table.setDefaultRenderer(be.belvino.util.swing.ImageCanvas.class, new ImageCanvasRenderer());
		table.setDefaultRenderer(Long.class, new javax.swing.table.DefaultTableCellRenderer() {
			@Override
			public java.awt.Component getTableCellRendererComponent(final javax.swing.JTable table, final Object value,
				final boolean isSelected, final boolean hasFocus, final int row, final int column) {
				// Long values are epoch milliseconds turned into a date. Any other value shows as
				// empty text.
				super.getTableCellRendererComponent(
					table,
					value instanceof Long ? format.format(new java.util.Date(((Long) value)
						.longValue())) : "", isSelected, hasFocus, row, column);
				return this;
			}
		});
		table.setDefaultRenderer(be.belvino.util.Code.class, new javax.swing.table.DefaultTableCellRenderer() {
			@Override
			public java.awt.Component getTableCellRendererComponent(final javax.swing.JTable table, final Object value,
				final boolean isSelected, final boolean hasFocus, final int row, final int column) {
				// The renderer component is reused from cell to cell, so the icon is cleared for a
				// null value; otherwise the previous cell's icon would stay.
				if (value == null) {
					super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
					setIcon(null);
					return this;
				}
				final be.belvino.util.Code v = (be.belvino.util.Code) value;
				super.getTableCellRendererComponent(table, v.name, isSelected, hasFocus, row, column);
				if (v.id.equals("R")) { // Ressource
					setIcon(ICON_RESSOURCE);
				}
				else if (v.id.equals("L")) { // Lien
					setIcon(ICON_SHORTCUT);
				}
				else if (v.id.equals("F")) { // Catégorie
					setIcon(ICON_FOLDER);
				}
				else {
					setIcon(null);
				}
				return this;
			}
		});
		// Columns cannot be reordered, so the view order stays the same as the model indices used
		// for the widths below.
		table.getTableHeader().setReorderingAllowed(false);
		// Preferred widths in pixels for the model columns 0 to 5. Column 6 exists only when
		// onlines is true.
		modelSorted.setPreferredColumnWidth(0, 200);
		modelSorted.setPreferredColumnWidth(1, 64);
		modelSorted.setPreferredColumnWidth(2, 50);
		modelSorted.setPreferredColumnWidth(3, 112);
		modelSorted.setPreferredColumnWidth(4, 32);
		modelSorted.setPreferredColumnWidth(5, 96);
		if (onlines) {
			modelSorted.setPreferredColumnWidth(6, 20);
		}
		// A row height of 32 fits the 32x32 preview canvases in column 4.
		table.setRowHeight(32);
		table.setRowMargin(1);
        be.belvino.util.swing.JTableHelper.forceIconRenderer(table).setOpaque(true);

		main = new javax.swing.JScrollPane(table);
		
		//Panel de recherche simple
        final javax.swing.JPanel pSearch = new javax.swing.JPanel(new java.awt.BorderLayout());
    	// bAll and bNone are not placed here. updateExtensions adds them to pExts only when a
    	// single media type is chosen.
    	bAll = new javax.swing.JButton(be.belvino.atoms.I18n.AToms.tr("tous"),
        		be.belvino.util.ToolkitHelper.getIcon("images/16x16/add.png"));
        bNone = new javax.swing.JButton(be.belvino.atoms.I18n.AToms.tr("aucun"),
        		be.belvino.util.ToolkitHelper.getIcon("images/16x16/delete.png"));
        be.belvino.awt.Utils.setFont(bAll, be.belvino.editor.AbstractModule.MICRO_FONT);
        be.belvino.awt.Utils.setFont(bNone, be.belvino.editor.AbstractModule.MICRO_FONT);
        bAll.addActionListener(this);
        bNone.addActionListener(this);

		final javax.swing.JPanel pText = new javax.swing.JPanel(new java.awt.BorderLayout());
		pSearch.add(pText, java.awt.BorderLayout.NORTH);
		pText.add(new javax.swing.JLabel(be.belvino.atoms.I18n.AToms.tr("Texte") + " : "), java.awt.BorderLayout.WEST);
		pText.add(tfText = new javax.swing.JTextField(), java.awt.BorderLayout.CENTER);
		// Text edits are reported to this object as a DocumentListener.
		tfText.getDocument().addDocumentListener(this);
		(bSearch1 = new javax.swing.JButton(be.belvino.atoms.I18n.AToms.tr("Chercher"))).setMargin(new java.awt.Insets(1, 1, 1, 1));
		bSearch1.addActionListener(this);
		pText.add(bSearch1, java.awt.BorderLayout.EAST);
		(bSearch2 = new javax.swing.JButton(be.belvino.atoms.I18n.AToms.tr("Chercher")))
				.setMargin(new java.awt.Insets(1, 1, 1, 1));
		// bSearch2 is added later at the right end of the usage row, inside the advanced panel.
		bSearch2.addActionListener(this);
		
		//	PAnel de recherche avancée
		pSearch.add(hiddenPanel = new javax.swing.JPanel(new java.awt.GridBagLayout()), java.awt.BorderLayout.CENTER);
		// Holds all the advanced filter rows. It stays hidden until rbSearchAdvanced is selected.
		hiddenPanel.setVisible(false);
		final java.awt.Insets in = new java.awt.Insets(0, 0, 0, 0);
		// Labels go in grid column 0, aligned east. Values go in column 1 and take all the extra
		// width (weightx 1, fill BOTH). Both gridy values move down together after each row.
		final java.awt.GridBagConstraints
			contLabel = new java.awt.GridBagConstraints(0, 0, 1, 1, 0, 0, java.awt.GridBagConstraints.EAST,
				java.awt.GridBagConstraints.NONE, in, 0, 0),
			contValue = new java.awt.GridBagConstraints(1, 0, 1, 1, 1, 0, java.awt.GridBagConstraints.NORTH,
				java.awt.GridBagConstraints.BOTH, in, 0, 0);
		// Row counter. After each block both constraints get the next gridy, so the next label and
		// value land on a new grid row.
		int row = 0;
		
		//Type
		java.util.ArrayList<javax.swing.JToggleButton> tabs = new java.util.ArrayList<javax.swing.JToggleButton>();
		javax.swing.ButtonGroup group; javax.swing.JToggleButton radio;javax.swing.JToggleButton button;
		hiddenPanel.add(new javax.swing.JLabel(be.belvino.atoms.I18n.AToms.tr("Type") + " : "), contLabel);
		javax.swing.Box b2;hiddenPanel.add(b2=javax.swing.Box.createHorizontalBox(), contValue);
		// Several format elements can share one media letter. The set makes each distinct letter
		// get only one radio button.
		java.util.HashSet<String> medias=new java.util.HashSet<String>();
		// The initially selected "tous" radio has the name ".", which updateExtensions treats as
		// "all media".
		group = new javax.swing.ButtonGroup();button = new javax.swing.JRadioButton("", true);
		button.setActionCommand("format");
		button.setName(".");
		b2.add(new be.belvino.util.swing.ToggleButtonWithIcon(be.belvino.atoms.I18n.AToms.tr("tous"),be.belvino.util.ToolkitHelper.getIcon("images/16x16/page_paintbrush.png"), button, be.belvino.editor.AbstractModule.MICRO_FONT));group.add(button);button.addItemListener(this);
		for (final org.jdom.Element el3 : (java.util.List<org.jdom.Element>)module.infos.getRootElement().getChild("formats").getChildren("format")) {
			String media = el3.getAttributeValue("media");
			// Set.add returns false for a letter already seen, so duplicates are skipped.
			if (!medias.add(media)) {continue;}
			String imgname = "";
			// The known letters A, D, I, V and X get a translated label. Any other letter falls
			// back to "FORMAT_" plus the letter.
			if ("A".equals(media)) {imgname = be.belvino.atoms.I18n.AToms.trc("type de média", "Audios");
			} else if ("D".equals(media)) {imgname = be.belvino.atoms.I18n.AToms.trc("type de média", "Documents");
			} else if ("I".equals(media)) {imgname = be.belvino.atoms.I18n.AToms.trc("type de média", "Images");
			} else if ("V".equals(media)) {imgname = be.belvino.atoms.I18n.AToms.trc("type de média", "Vidéos");
			} else if ("X".equals(media)) {imgname = be.belvino.atoms.I18n.AToms.trc("type de média", "Binaires");
			} else {imgname = "FORMAT_" + media;
			}
			
			// Every media radio has the action command "format" and the media letter as its name;
			// itemStateChanged passes that name to updateExtensions.
			radio = new javax.swing.JRadioButton("");
			radio.setActionCommand("format"); 
			radio.setName(media);
			b2.add(new be.belvino.util.swing.ToggleButtonWithIcon(
					imgname,
					be.belvino.util.ToolkitHelper.getIcon("images/mini_"+media+".gif"),
					radio,
					be.belvino.editor.AbstractModule.MICRO_FONT));group.add(radio);button = radio;button.addItemListener(this);						
		}
		b2.add(javax.swing.Box.createHorizontalGlue());
		row++;
		contValue.gridy=row; 
		contLabel.gridy=row;
		
		//Extensions
		pExts = new javax.swing.JPanel(new java.awt.GridLayout(0, 8));
		hiddenPanel.add(new javax.swing.JLabel(be.belvino.atoms.I18n.AToms.tr("Formats") + " : "), contLabel);
		hiddenPanel.add(pExts, contValue);
		tabs.clear();
		final java.util.ArrayList<be.belvino.util.swing.ToggleButtonWithIcon> exts = new java.util.ArrayList<be.belvino.util.swing.ToggleButtonWithIcon>();
		// One checkbox per format element, selected at start. Its name is the format id and its
		// action command links it to its media letter.
		for (final org.jdom.Element el2 : (java.util.List<org.jdom.Element>)module.infos.getRootElement().getChild("formats").getChildren("format")) {			
			String media = el2.getAttributeValue("media");
			// The extension is lowercased before it is used as the label and for the icon lookup.
			String ext = el2.getAttributeValue("ext").toLowerCase();			
			button = new javax.swing.JCheckBox("", true);				
			button.setActionCommand("ext_"+media);
			button.setName(el2.getAttributeValue("id"));
			exts.add( new be.belvino.util.swing.ToggleButtonWithIcon(
					ext, 
					getIconForExtension(ext), 
					button, 
					be.belvino.editor.AbstractModule.MICRO_FONT)); 
			button.addItemListener(this);
		}
		// The list has already been filled, so toArray returns an array holding every extension
		// toggle.
		cbExts = exts.toArray(new be.belvino.util.swing.ToggleButtonWithIcon[tabs.size()]);
		row++;
		contValue.gridy=row; 
		contLabel.gridy=row;
		// Must run after cbExts is filled. With "." it selects every extension and shows only the
		// "tous" label.
		updateExtensions(".");		
		
		//Langues
		hiddenPanel.add(new javax.swing.JLabel(be.belvino.atoms.I18n.AToms.tr("Langues") + " : "), contLabel);
		javax.swing.Box b;hiddenPanel.add(b=javax.swing.Box.createHorizontalBox(), contValue);		
		// Language names are shown in the application's own locale.
		final java.util.Locale locale0 = be.belvino.atoms.I18n.AToms.getLocale();
		tabs.clear();
		for (final org.jdom.Element el4 : (java.util.List<org.jdom.Element>)module.infos.getRootElement().getChild("langues").getChildren("langue")) {			
			// The language entry whose code is "." is skipped.
			if (".".equals(el4.getAttributeValue("code"))) {continue;}
			// The label comes from the locale's display name and the icon from its language code.
			java.util.Locale loc = be.belvino.util.StringHelper.parseLocale(el4.getAttributeValue("locale"));
			
			button = new javax.swing.JCheckBox("", true);
			button.setActionCommand("lang");
			button.setName(el4.getAttributeValue("id"));
			
			b.add(new be.belvino.util.swing.ToggleButtonWithIcon(
					loc.getDisplayName(locale0),
					be.belvino.util.ToolkitHelper.getIcon("images/locales/" + loc.getLanguage() + ".png"),
					button,
					be.belvino.editor.AbstractModule.MICRO_FONT));
			tabs.add(button); button.addItemListener(this);
		}
		b.add(javax.swing.Box.createHorizontalGlue());
		cbLangues = tabs.toArray(new javax.swing.AbstractButton[tabs.size()]);
		tabs.clear();
		row++;
		contValue.gridy=row; 
		contLabel.gridy=row;
		
		//qualités
		hiddenPanel.add(new javax.swing.JLabel(be.belvino.atoms.I18n.AToms.tr("Qualités") + " : "), contLabel);
		javax.swing.Box b3;hiddenPanel.add(b3 = javax.swing.Box.createHorizontalBox(), contValue);		
		// Panel with three columns for preset qualities, meaning ids of 1000 or more.
		javax.swing.JPanel pp=new javax.swing.JPanel(new java.awt.GridLayout(0,3));
		for (final org.jdom.Element el4 : (java.util.List<org.jdom.Element>)module.infos.getRootElement().getChild("qualites").getChildren("qualite")) {						
			String id = el4.getAttributeValue("id");
			// A non-numeric quality id throws NumberFormatException and stops init.
			int idi = Integer.parseInt(id);
			// Starts selected unless the id is 10 or 1000 or more: id 10 gives false, id 3 gives
			// true, id 1000 gives false.
			button = new javax.swing.JCheckBox("",(idi!=10&&(idi<1000)));
			if (id.equals("10")) {cbThumbnails = button;}
			button.setActionCommand("quality");
			button.setName(id);
			// Presets are plain checkboxes with text inside the disclosure panel. The other
			// qualities get icon toggles.
			if (idi>=1000) {
				button.setText(el4.getTextTrim());
				button.setFont(be.belvino.editor.AbstractModule.MICRO_FONT);
				pp.add(button);
			} else {
				b3.add(new be.belvino.util.swing.ToggleButtonWithIcon(el4.getTextTrim(),be.belvino.util.ToolkitHelper.getIcon("images/q" + id + ".gif"),button,be.belvino.editor.AbstractModule.MICRO_FONT));
			}
			// Presets are also included in cbQualites.
			tabs.add(button); button.addItemListener(this);
		}
		// The disclosure panel is added only when at least one preset exists.
		if (pp.getComponentCount()>0) {
			final be.belvino.util.swing.DisclosurePanel nb = new be.belvino.util.swing.DisclosurePanel(be.belvino.atoms.I18n.AToms.tr("Presets"),false,pp,new javax.swing.JLabel(be.belvino.atoms.I18n.AToms.tr("Aucun")));
			b3.add(nb);
			nb.addItemListener(this);
		}
		b3.add(javax.swing.Box.createHorizontalGlue());
		cbQualites = tabs.toArray(new javax.swing.AbstractButton[tabs.size()]);
		tabs.clear();		
		row++;
		contValue.gridy=row; 
		contLabel.gridy=row;		
		//Utilisation
		hiddenPanel.add(new javax.swing.JLabel(be.belvino.atoms.I18n.AToms.tr("Utilisation") + " : "), contLabel);
		// b2 is reused as the box for the usage row.
		hiddenPanel.add(b2=javax.swing.Box.createHorizontalBox(), contValue);
		group = new javax.swing.ButtonGroup();
		// Three radios in one group with Indéterminée as the default. Model.reload maps Non
		// utilisé to -1, Utilisé to 1 and anything else to 0.
		rbUsedI = (javax.swing.JRadioButton) (button=new javax.swing.JRadioButton(be.belvino.atoms.I18n.AToms.trc("utilisation", "Indéterminée"), true));
		rbUsedI.setToolTipText(be.belvino.atoms.I18n.AToms.tr("Toutes les ressources"));b2.add(new be.belvino.util.swing.ToggleButtonWithIcon(null,null,button,be.belvino.editor.AbstractModule.MICRO_FONT));button.addItemListener(this);group.add(button);
		rbUsed1 = (javax.swing.JRadioButton) (button=new javax.swing.JRadioButton(be.belvino.atoms.I18n.AToms.trc("utilisation", "Utilisé"), false));
		rbUsed1.setToolTipText(be.belvino.atoms.I18n.AToms.tr("Les ressources utilisées dans les documents"));b2.add(new be.belvino.util.swing.ToggleButtonWithIcon(null,null,button,be.belvino.editor.AbstractModule.MICRO_FONT));button.addItemListener(this);group.add(button);
		rbUsed0 = (javax.swing.JRadioButton) (button=new javax.swing.JRadioButton(be.belvino.atoms.I18n.AToms.trc("utilisation", "Non utilisé"), false));
		rbUsed0.setToolTipText(be.belvino.atoms.I18n.AToms.tr("Les ressources utilisées dans aucun document"));b2.add(new be.belvino.util.swing.ToggleButtonWithIcon(null,null,button,be.belvino.editor.AbstractModule.MICRO_FONT));button.addItemListener(this);group.add(button);	
		b2.add(javax.swing.Box.createHorizontalGlue());
		b2.add(bSearch2);
		row++;
		contValue.gridy=row; 
		contLabel.gridy=row;

		// The Simple and Avancée radios sit in the panel's title and switch the visibility of
		// hiddenPanel.
		searchPanel = new be.belvino.util.swing.TitledComponentPanel(pSearch);
		searchPanel.addTitle(" " + be.belvino.atoms.I18n.AToms.tr("Recherche") + " ");
		final javax.swing.ButtonGroup bg = new javax.swing.ButtonGroup();
		bg.add(rbSearchSimple = new javax.swing.JRadioButton(be.belvino.atoms.I18n.AToms.trc("Recherche",
			"Simple"), true));
		searchPanel.addTitle(rbSearchSimple);
		bg.add(rbSearchAdvanced = new javax.swing.JRadioButton(be.belvino.atoms.I18n.AToms.trc("Recherche",
			"Avancée"), false));
		searchPanel.addTitle(rbSearchAdvanced);
		rbSearchSimple.addItemListener(this);
		rbSearchAdvanced.addItemListener(this);

		table.addMouseListener(this);
		table.getSelectionModel().addListSelectionListener(this);

		// Rows can start a drag with move, copy or link actions, and this object builds the
		// payload.
		java.awt.dnd.DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
			table,
			java.awt.dnd.DnDConstants.ACTION_MOVE | java.awt.dnd.DnDConstants.ACTION_COPY
					| java.awt.dnd.DnDConstants.ACTION_LINK, this);
		new java.awt.dnd.DropTarget(table, java.awt.dnd.DnDConstants.ACTION_MOVE
				| java.awt.dnd.DnDConstants.ACTION_COPY | java.awt.dnd.DnDConstants.ACTION_LINK, this);
		// After the JScrollPane is created, the table's parent is the viewport, so drops on the
		// empty area below the rows are also received.
		new java.awt.dnd.DropTarget(table.getParent(), java.awt.dnd.DnDConstants.ACTION_MOVE
				| java.awt.dnd.DnDConstants.ACTION_COPY | java.awt.dnd.DnDConstants.ACTION_LINK, this);
		
	}

	/**
	 * Makes bSearch1 the default button, so pressing Enter runs the simple search.
	 */
	@Override
	protected void select() {
		super.select();
		((javax.swing.RootPaneContainer) module.main.owner).getRootPane().setDefaultButton(bSearch1);
	}

	@Override
	protected void setSearchDocument(final boolean requestFocus) {
		if (requestFocus) {
			tfText.requestFocus();
		}
	}

	@Override
	protected javax.swing.JComponent getMainComponent() {
		return main;
	}

	@Override
	protected javax.swing.JComponent getSearchComponent() {
		return searchPanel;
	}
	
	/**
	 * When no resource id is given, it falls back to the selected row, then to the module's
	 * selection if that is an MM. Resetting modified stops the timer from reloading again.
	 */
	@Override
	protected void reload(final String idcToUse, final String idrToUse) {
		String idr = idrToUse;
		if (idr == null) {
			MM mm = getSelectedMM();
			if (mm == null && module.selection instanceof MM) {
				mm = (MM) module.selection;
			}
			if (mm != null) {
				idr = mm.idr;
			}
		}
		modified = 0L;
		modelReal.reload(idr);
		module.updateSelection();
	}

	/**
	 * No selection gives -1, and category rows give null. Negative columns are pseudo-columns of
	 * Model.getValueAt: -1 is the id, -2 the type and -3 the field passed as the last MM argument.
	 */
	private MM getMM(final int i) {
		if (i < 0 || "F".equals(modelSorted.getValueAt(i, -2))) {
			return null;
		}
		final be.belvino.util.Code note = (be.belvino.util.Code) modelSorted.getValueAt(i, 0);
		return new MM(idc, (String) modelSorted.getValueAt(i, -1), null, note == null ? null : note.name,
			(String) modelSorted.getValueAt(i, -3));
	}

	@Override
	protected MM getSelectedMM() {
		return getMM(table.getSelectedRow());
	}

	/**
	 * Never returns null. Category rows are skipped, so the array can be shorter than the
	 * selection.
	 */
	@Override
	protected MM[] getSelectedMMs() {
		final int[] rows = table.getSelectedRows();
		if (rows == null || rows.length == 0) {
			return new MM[0];
		}
		final java.util.ArrayList<MM> mms = new java.util.ArrayList<MM>(rows.length);
		for (int i = 0; i < rows.length; i++) {
			final MM mm = getMM(rows[i]);
			if (mm != null) {
				mms.add(mm);
			}
		}
		return mms.toArray(new MM[mms.size()]);
	}

	/**
	 * Both search buttons share this listener, and each reloads only when one of them is showing.
	 */
	@Override
	public void actionPerformed(final java.awt.event.ActionEvent evt) {
		if (evt.getSource() == bSearch1 || evt.getSource() == bSearch2) {
			if (bSearch1.isShowing() || bSearch2.isShowing()) {
				reload();
			}
		} else if (evt.getSource() == timer) {
			if (!table.isShowing()) {
				return;
			}
			// Reloads only when a change is pending and more than a second has passed. For
			// example, with modified = 10000 and the clock at 11001, it reloads.
			if (modified != 0L && System.currentTimeMillis() > modified + 1000L) {
				reload();
			}
		} else if (evt.getSource() == bAll) {
			// Only the checkboxes currently placed in pExts are showing, so only the current media
			// type's extensions are affected.
			for (be.belvino.util.swing.ToggleButtonWithIcon c: cbExts) {
				if (c.isShowing()) {c.setSelected(true);}
			}
		} else if (evt.getSource() == bNone) {
			for (be.belvino.util.swing.ToggleButtonWithIcon c: cbExts) {
				if (c.isShowing()) {c.setSelected(false);}
			}
		}
	}

	/**
	 * With "." every extension is selected and the panel shows just "tous". With a letter such as
	 * "I", only the toggles whose command is "ext_I" are selected and shown, next to bNone and
	 * bAll; toggles of other media keep their state but leave the panel.
	 */
	private void updateExtensions(final String mediaFilter) {
		final String mediaFilterX = "ext_"+mediaFilter;
		final boolean all = mediaFilter.equals(".");
		final java.util.ArrayList<be.belvino.util.swing.ToggleButtonWithIcon> extsC = new java.util.ArrayList<be.belvino.util.swing.ToggleButtonWithIcon>(cbExts.length);
		for (be.belvino.util.swing.ToggleButtonWithIcon c: cbExts) {
			boolean b = all || c.getActionCommand().equals(mediaFilterX);
			if (b) {
				c.setSelected(true);
				if (!all) {
					extsC.add(c);
				}
				
			}
		}
		// The panel is rebuilt from scratch, and revalidate and repaint are needed for the new
		// layout to show.
		pExts.removeAll();
		if (all) {
			pExts.add(new javax.swing.JLabel(be.belvino.atoms.I18n.AToms.tr("tous")));
		} else {
			pExts.add(bNone);
			pExts.add(bAll);
			for (be.belvino.util.swing.ToggleButtonWithIcon c: extsC) {
				pExts.add(c);
			}
		}
		pExts.revalidate();
		pExts.repaint();
	}
	
	/**
	 * The finally block clears locked on every return path. The check order matters: the search
	 * and usage radios are toggle buttons too, so they must be caught before the generic toggle
	 * branch.
	 */
	@Override
	public void itemStateChanged(final java.awt.event.ItemEvent evt) {
		if (locked) {
			return;
		}
		locked = true;
		try {
			Object src = evt.getSource();
			if (src == rbSearchSimple) {
				// Deselection events are ignored, so switching radios asks for only one reload.
				if (evt.getStateChange() != java.awt.event.ItemEvent.SELECTED) {
					return;
				}
				hiddenPanel.setVisible(false);
				bSearch1.setVisible(true);
				searchPanel.revalidate();
				askForReloadDelayed();
				return;
			} else
			if (src == rbSearchAdvanced) {
				if (evt.getStateChange() != java.awt.event.ItemEvent.SELECTED) {
					return;
				}
				hiddenPanel.setVisible(true);
				bSearch1.setVisible(false);
				searchPanel.revalidate();
				askForReloadDelayed();
				return;
			} else
			if (src ==rbUsed0 || src == rbUsed1  || src == rbUsedI) {
				if (evt.getStateChange() != java.awt.event.ItemEvent.SELECTED) {
					return;
				}
				askForReloadDelayed();
				return;				
			} else
			if (src instanceof javax.swing.JToggleButton) {
				javax.swing.JToggleButton cb = (javax.swing.JToggleButton)evt.getSource();
				// Picking a media radio narrows the extension panel and then calls checkButtons
				// with set true.
				if (cb.getActionCommand().equals("format")) {
					if (evt.getStateChange() != java.awt.event.ItemEvent.SELECTED) {
						return;
					}
					updateExtensions(cb.getName());
					checkButtons(true);
				} else if (!checkButtons(false)) {
					java.awt.Toolkit.getDefaultToolkit().beep();
					cb.setSelected(true);
					return;
				}
				askForReloadDelayed();
				return;
			}  else
			if (src instanceof javax.swing.JCheckBox) {
			if (checkButtons(false)) {				
				askForReloadDelayed();
			} else {
				java.awt.Toolkit.getDefaultToolkit().beep();
				((javax.swing.JToggleButton) evt.getSource()).setSelected(true);
			}				
			return;
			} else {
				return;
			}
		} finally {
			locked = false;
		}
	}

	/**
	 * Checks extensions, then qualities, then languages. With set false it stops at the first
	 * group that fails. With set true it visits all three groups and returns false if any of them
	 * failed.
	 */
	private boolean checkButtons(final boolean set) {
		boolean ok = true;
		if (!checkButtons(cbExts, set)) {
			ok = false;
		}
		if (!ok && !set) {
			return false;
		}
		if (!checkButtons(cbQualites, set)) {
			ok = false;
		}
		if (!ok && !set) {
			return false;
		}
		if (!checkButtons(cbLangues, set)) {
			ok = false;
		}
		if (!ok && !set) {
			return false;
		}
		return ok;
	}

	/**
	 * Only double clicks on a row act. A category row opens that category; for these rows the id
	 * field holds the category id.
	 */
	@Override
	public void mouseClicked(final java.awt.event.MouseEvent evt) {
		if (evt.getSource() == table) {
			if (evt.getClickCount() < 2) {
				return;
			}
			final int index = table.rowAtPoint(evt.getPoint());
			if (index < 0) {
				return;
			}
			final String idr = (String) modelSorted.getValueAt(index, -1);
			if ("F".equals(modelSorted.getValueAt(index, -2))) {
				module.openCategory(idr);
			} else {
				// The row is selected before editing. When the dialog reports a change, the list
				// reloads and selects the same resource again.
				table.getSelectionModel().setSelectionInterval(index, index);
				if (edit(idr, false)) {
					reload(idc, idr);
				}
			}
		}
	}

	/**
	 * createMedia passes "" instead of null. The thumbnail flag is false when there is no quality
	 * with id 10.
	 */
	private boolean edit(final String idr, final boolean createMedia) {
		return DialogFichier.edit(module.main.owner, params, idr, createMedia ? "" : null, cbThumbnails != null
				&& cbThumbnails.isSelected(), module.hires);
	}

	/**
	 * Returns true when the command is handled. Unknown commands are printed to stderr and return
	 * false.
	 */
	@Override
	protected boolean executeCommand(final String command) throws Exception {
		if (command.equals("RELOAD")) {
			reload();
			return true;
		} else
		if (command.equals("OPEN")) {
			// Acts only when exactly one row is selected.
			final int[] rows = table.getSelectedRows();
			if (rows.length == 1) {
				final String idr = (String) modelSorted.getValueAt(rows[0], -1);
				if (!"F".equals((String) modelSorted.getValueAt(rows[0], -2))) {
					if (edit(idr, false)) {
						reload(idc, idr);
					}
				} else {
					module.openCategory(idr);
				}
			}
			return true;
		}
		else if (command.equals("DELETE_DOC")) {
			final int[] rows = table.getSelectedRows();
			if (rows.length < 1) {
				return true;
			}
			final DeleteMedia delete = new DeleteMedia(rows);
			try {
				params.clientMM.multipleSend(be.belvino.atoms.I18n.AToms.tr("Suppression {0}/{1}", 0, rows.length),
					delete);
				final int size = delete.toDelete.size();
				if (size > 0) {
					final StringBuffer b = new StringBuffer(be.belvino.atoms.I18n.AToms.trn(
						"Voulez-vous supprimer définitivement la ressource suivante ?",
						"Voulez-vous supprimer définitivement les {0} ressources suivantes ?", size, size));
					b.append("\r\n");
					for (be.belvino.util.Code c: delete.toDelete) {
						b.append(c.name).append("\r\n");
					}
					if (javax.swing.JOptionPane.showConfirmDialog(table,
						new javax.swing.JScrollPane(new javax.swing.JTextArea(b.toString(), 8, 48)),
						be.belvino.atoms.I18n.AToms.tr("Confirmation"), javax.swing.JOptionPane.OK_CANCEL_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE) == javax.swing.JOptionPane.OK_OPTION) {
						// The second pass deletes each collected resource by its numeric id. A
						// shared AtomicReference is passed only when there is more than one
						// resource.
						params.clientMM.multipleSend(new be.belvino.remote.RunnableClient() {

							@Override
							public void runClient() throws Exception {
								int j = 0;
								java.util.concurrent.atomic.AtomicReference ref = null;
								if (size > 1) {
									ref = new java.util.concurrent.atomic.AtomicReference();
								}
								for (be.belvino.util.Code c: delete.toDelete) {
									// Progress title counts from 1, for example "delete 2/5".
									params.clientMM.setDialogTitle("delete " + (++j) + "/" + size);
									if (ModuleMM.deleteResource(table, params, Integer.parseInt(c.id), ref)) {
										delete.changed = true;
									}
									// An interrupt stops the loop between two deletions and leaves
									// the rest untouched.
									if (Thread.interrupted()) {
										return;
									}
								}
							}
						});
					}
				}
			} finally {
				// Runs in finally, so the list reloads after any change even if a later step
				// threw.
				if (delete.changed) {
					reload();
				}
			}
			return true;
		}
		else if (command.equals("NEW_DOC")) {
			if (idc != null) {
				final String idr = params.clientMM.createRessource(idc, params.id_langue, be.belvino.atoms.I18n.AToms
					.tr("Nouveau document"));
				edit(idr, true);
				reload(idc, idr);
			}
			return true;
		} else if (ModuleMM.useLinks() && (command.equals("LINK") || command.equals("MOVE"))) {
			return true;
		}
		System.err.println("command " + command);
		return false;
	}

	/**
	 * Payload "MM;idc;false;L|M" followed by type and id for each selected row. For example, with
	 * idc 12, resource 5 and category 7 selected and move mode, the payload is
	 * "MM;12;false;M;R5;F7".
	 */
	@Override
	public void dragGestureRecognized(final java.awt.dnd.DragGestureEvent evt) {
		final int[] rows = table.getSelectedRows();
		final int size = rows.length;
		if (size <= 0) {
			return;
		}
		// MM;idc;false;L|M puis ;type+idr pour chaque ligne sélectionnée
		final StringBuffer b = new StringBuffer(64).append("MM").append(';').append(idc).append(';').append(false);
		final boolean link = ModuleMM.useLinks() && module.isSelected("LINK");
		b.append(';').append(link ? 'L' : 'M');
		for (int i = 0; i < size; i++) {
			b.append(';').append(modelSorted.getValueAt(rows[i], -2)).append(modelSorted.getValueAt(rows[i], -1));
		}
		evt.startDrag(link ? java.awt.dnd.DragSource.DefaultLinkDrop : java.awt.dnd.DragSource.DefaultMoveDrop,
			new java.awt.datatransfer.StringSelection(b.toString()));
	}

	/**
	 * Runs through clientMM.multipleSend. rows are view indices resolved through modelSorted while
	 * it runs. changed records that something was removed, and toDelete collects resources that
	 * still need confirmation.
	 */
	private final class DeleteMedia implements be.belvino.remote.RunnableClient {

		final int[] rows;
		boolean changed = false;
		private java.util.ArrayList<be.belvino.util.Code> toDelete = new java.util.ArrayList<be.belvino.util.Code>();
		
		DeleteMedia(final int[] r) {
			rows = r;
		}

		@Override
		public void runClient() throws Exception {
			for (int i = 0; i < rows.length; i++) {
				// The counter is zero-based, so the first step shows 0 of n.
				params.clientMM.setDialogTitle(be.belvino.atoms.I18n.AToms.tr("Suppression {0}/{1}", i, rows.length));
				final String idr = (String) modelSorted.getValueAt(rows[i], -1);
				final String type = (String) modelSorted.getValueAt(rows[i], -2);
				if ("F".equals(type)) {
					if (params.clientMM.deleteCategory(idr)) {
						changed = true;
					}
				} else {
					if (type.equals("L")) { // lien
						params.clientMM.removeLink(idc, idr, false);
						changed = true;
					} else {
						toDelete.add(new be.belvino.util.Code(idr, ((be.belvino.util.Code) modelSorted.getValueAt(rows[i], 0)).name));
					}
				}
			}
		}

	}

	/**
	 * Draws one label per icon in a list. removeAll is needed because the same panel renders every
	 * cell. Unselected cells are transparent so the table background shows through.
	 */
	private final class ImageListRenderer extends javax.swing.JPanel implements javax.swing.table.TableCellRenderer {

		ImageListRenderer() {
			super(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final javax.swing.JTable table, final Object value,
			final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			removeAll();
			if (value != null) {
				final java.util.ArrayList images = (java.util.ArrayList) value;
				final int size = images.size();
				for (int i = 0; i < size; i++) {
					add(new javax.swing.JLabel((javax.swing.Icon) images.get(i)));
				}
			}
			if (isSelected) {
				setOpaque(true);
				setBackground(table.getSelectionBackground());
			} else {
				setOpaque(false);
			}
			if (hasFocus) {
				setBorder(javax.swing.border.LineBorder.createGrayLineBorder());
			} else {
				setBorder(null);
			}
			return this;
		}

	}

	/**
	 * Returns the cached canvas itself as the cell component. A null value gives a blank default
	 * cell.
	 */
	private final class ImageCanvasRenderer extends javax.swing.table.DefaultTableCellRenderer {

		@Override
		public java.awt.Component getTableCellRendererComponent(final javax.swing.JTable table, final Object value,
			final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			final be.belvino.util.swing.ImageCanvas canvas = (be.belvino.util.swing.ImageCanvas) value;
			if (canvas == null) {
				return super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
			}
			return canvas;
		}

	}

	/**
	 * Each row is a String array. Field 0 is the id, 1 the name, 4 the languages, 5 the formats, 6
	 * the qualities, 7 the type letter, 8 the online flag and 11 the modification time. Category
	 * rows have only 9 fields, of which 0, 1 and 7 are set.
	 */
	private final class Model extends javax.swing.table.AbstractTableModel {

		private java.util.ArrayList<String[]> data = new java.util.ArrayList<String[]>();
		/**
		 * One list is shared by every call: columns 1 and 3 clear and refill it and return that
		 * same object.
		 */
		private java.util.ArrayList<javax.swing.Icon> images = new java.util.ArrayList<javax.swing.Icon>();
		/**
		 * Preview cache indexed by model row. It is reallocated with the data on every reload.
		 */
		private be.belvino.util.swing.ImageCanvas[] canvas;

		Model() {
			// nothing to do
		}

		@Override
		public int getColumnCount() {
			return onlines ? 7 : 6;
		}

		@Override
		public int getRowCount() {
			return data.size();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
				case 0: return be.belvino.util.Code.class;
				case 2: return String.class;
				case 4: return be.belvino.util.swing.ImageCanvas.class;
				case 5: return Long.class;
				case 6: return javax.swing.ImageIcon.class;
				default:
					return java.util.ArrayList.class;
			}
			
		}

		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
				case 0: return be.belvino.atoms.I18n.AToms.tr("Nom");
				case 1: return be.belvino.atoms.I18n.AToms.tr("Formats");
				case 2: return be.belvino.atoms.I18n.AToms.tr("Langues");
				case 3: return be.belvino.atoms.I18n.AToms.tr("Qualités");
				case 4: return be.belvino.atoms.I18n.AToms.tr("Prévisualisation");
				case 5: return be.belvino.atoms.I18n.AToms.tr("Modifié");
				case 6: return be.belvino.atoms.I18n.AToms.tr("En ligne");
				default: return null;
			}
		}

		/**
		 * Negative columns are pseudo-columns read by this class and never displayed. Column 0
		 * gives a Code only for a single-letter type. A category row returns null for every other
		 * column, so its short array is never read past field 8.
		 */
		@Override
		public Object getValueAt(final int row, final int col) {
			final String[] tab = data.get(row);
			switch (col) {
				case -1:
					return tab[0]; // idr
				case -2:
					return tab[7]; // type
				case -3:
					return tab[2];
				case 0:
					if (tab[7] == null || tab[7].length() != 1) { // type
						return null;
					}
					return new be.belvino.util.Code(tab[7], tab[1]);
			}
			if ("F".equals(tab[7])) {
				return null;
			}
			switch (col) {
				case 5:
					// A missing or "0" time gives a blank cell. Any other value is parsed as epoch
					// milliseconds.
					if (tab.length < 12 || tab[11].equals("0")) {
						return null;
					}
					return Long.valueOf(tab[11]);
				case 6:
					if (onlines && "1".equals(tab[8])) {
						return ICON_ONLINE;
					}
					break;
			}
			
			images.clear();
			switch (col) {
				case 1: {
					// The first token is a count, followed by that many extensions. For example,
					// "2,jpg,png" gives two icons.
					final be.belvino.util.Tokenizer n = new be.belvino.util.Tokenizer(tab[5], ',');
					final int size = Integer.parseInt(n.nextToken());
					for (int i = 0; i < size; i++) {
						images.add(getIconForExtension(n.nextToken()));
					}
					return images;
				}
				case 2:
					// Drops everything up to the first comma, then turns "._." and then "." into
					// "*". For example, "2,fr._.en" becomes "fr*en". The order matters, because
					// replacing "." first would give "fr*_*en".
					return tab[4].substring(tab[4].indexOf(',')+1).replace("._.", "*").replace(".", "*");
				case 3: {
					final be.belvino.util.Tokenizer n = new be.belvino.util.Tokenizer(tab[6], ',');
					final int size = Integer.parseInt(n.nextToken());
					for (int i = 0; i < size; i++) {
						images.add(be.belvino.util.ToolkitHelper.getIcon("images/q" + n.nextToken() + ".gif"));
					}
					return images;
				}
				// The thumbnail is fetched once per row and cached. A failure leaves an empty
				// 32x32 canvas. prepareImage uses the table as observer, so the table repaints as
				// the image loads.
				case 4: {
					be.belvino.util.swing.ImageCanvas c = canvas[row];
					if (c == null) {
						java.awt.Image tn = null;
						try {
							tn = java.awt.Toolkit.getDefaultToolkit().createImage(
								SubModuleMedia.this.params.getThumbnailForIDR(tab[0])); // idr
						} catch (Exception e) {
							// nothing to do
						}
						canvas[row] = c = new be.belvino.util.swing.ImageCanvas(32, 32, tn);
						if (tn != null) {
							java.awt.Toolkit.getDefaultToolkit().prepareImage(tn, 32, 32, table);
						}
					}
					return c;
				}
			}
			return null;
		}

		/**
		 * The usage filter counts only when the advanced row is showing. A search runs only with a
		 * current category or with the "not used" filter (-1); otherwise the list stays empty.
		 */
		void reload(final String idrToSelect) {
			int nbCat = 0;
			int nbRes = 0;
			try {
				data.clear();
				int used = 0;
				if (rbUsed0.isShowing()) {
					if (rbUsed0.isSelected()) {
						used = -1;
					} else if (rbUsed1.isSelected()) {
						used = 1;
					}
				}
				if (idc != null || used == -1) {
					String keywords = null;
					if (tfText.isShowing()) {
						// Punctuation is replaced by spaces. A blank result becomes null, which
						// means no keyword filter.
						keywords = tfText.getText().replace('?', ' ').replace('%', ' ').replace('!', ' ').replace(
							'\'', ' ').replace('"', ' ').replace(',', ' ').replace(';', ' ').replace('.', ' ')
							.replace(':', ' ').trim();
						if (keywords.length() == 0) {
							keywords = null;
						}
					}
					String extsFilter  = getValue(cbExts);     // formats
					String langsFilter = getValue(cbLangues);  // langues
					String qualsFilter = getValue(cbQualites); // qualites
					// An empty extension filter skips the server call and gives an empty result.
					if ("".equals(extsFilter)) {
						data = new java.util.ArrayList<String[]>();
					} else {		
						data = params.clientMM.search(params.id_langue, idc, extsFilter, langsFilter, qualsFilter, keywords, used);
					}
					// nbRes is taken before the category rows are added, so it counts resources
					// only.
					nbRes = data.size();
					
					// The children of the selected tree category, or of the root, are each
					// inserted at index 0, which puts them above the resources in reverse child
					// order before sorting.
					javax.swing.tree.DefaultMutableTreeNode fp = module.tree.getSelectedCategory();
					if (fp == null) {fp = module.tree.root;}
					nbCat = fp.getChildCount();
					for (int kk = 0; kk< nbCat; kk++) {
						final TreeCategories.Category cc = (TreeCategories.Category) fp.getChildAt(kk);
						String[] tab = new String[9];
						tab[0] = cc.idc; tab[1] = cc.toString(); tab[7]="F";
						data.add(0, tab);
					}
				}
			} catch (Exception e) {
				// The finally block still runs after an error, so the status text, cache and table
				// reflect whatever data is left.
				params.showErrorMessage(table, e);
			} finally {
				lStatus.setText(" " + be.belvino.atoms.I18n.AToms.trn("{0} catégorie", "{0} catégories", nbCat, nbCat)
						+ ", " + be.belvino.atoms.I18n.AToms.trn("{0} ressource", "{0} ressources", nbRes, nbRes) + " - "
						+ be.belvino.atoms.I18n.AToms.tr("Chaque ressource regroupe un ou plusieurs fichiers", nbCat, nbRes));

				// The cache must match the new row count before listeners are told, since preview
				// rendering indexes canvas by row.
				canvas = new be.belvino.util.swing.ImageCanvas[data.size()];
				fireTableDataChanged();
				if (idrToSelect != null) {
					final int rowCount = modelSorted.getRowCount();
					for (int i = 0; i < rowCount; i++) {
						// Category rows are skipped, so a category id equal to the wanted resource
						// id is never selected. The search runs over view rows, after sorting.
						if (!"F".equals((String)modelSorted.getValueAt(i, -2)) && idrToSelect.equals((String) modelSorted.getValueAt(i, -1))) {
							table.getSelectionModel().setSelectionInterval(i, i);
							table.scrollRectToVisible(table.getCellRect(i, 0, true));
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Label for each command this view names. Any other command gives null.
	 */
	@Override
	protected String getCommandName(final String command) {
		if ("NEW_DOC".equals(command)) {
			return be.belvino.atoms.I18n.AToms.tr("Nouvelle ressource");
		}
		if ("DELETE_DOC".equals(command)) {
			return be.belvino.atoms.I18n.AToms.tr("Supprimer la ressource");
		}
		if ("OPEN".equals(command)) {
			return be.belvino.atoms.I18n.AToms.tr("Éditer la ressource");
		}
		if ("FIND_DOC".equals(command)) {
			return be.belvino.atoms.I18n.AToms.tr("Rechercher des ressources");
		}
		if ("RELOAD".equals(command)) {
			return be.belvino.atoms.I18n.AToms.tr("Recharger les ressources");
		} else {
			return null;
		}

	}

}
