/*
 * A modal dialog that edits a JDOM collection document in place. The root's children are term
 * elements carrying name, type and desc attributes and, optionally, manage and date attributes.
 * The constructor builds the window and then shows it, so it returns only after the dialog is
 * disposed. edit then reads the collection field, which the OK path keeps and the cancel paths set
 * to null. The term list reads the root's child list through CollectionModel. Selecting a term
 * first writes the previous term back through saveTerm, then loads the new one into the editors.
 * Editing is disabled unless writeallowed is true.
 */
package be.belvino.translate;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.xml.text.HtmlEditor;
import be.belvino.xml.text.Toolbar;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;

public class CollectionEditor extends JDialog implements ActionListener, ListSelectionListener
{
	/** Types de contenu d'une entrée. */

	final static String TYPE_TEXT = "string";
	/**
	 * Values of a term's type attribute. Any value other than html is loaded as plain text.
	 */
	final static String TYPE_HTML = "html";

	/** Paramètres de l'app courante. */

	Params params;

	/** Document de la collection. */

	private Document collection;

	/** Entrée courante traitée par l'éditeur. */

	private Element selectedterm;

	/** Liste des entrées. */

	private JList entries;

	/** Modèle de liste. */

	private CollectionModel model;

	/** Bouton ajouter une entrée. */

	private JButton add;

	/** Bouton retirer une entrée. */

	private JButton remove;

	/** Bouton OK. */

	private JButton bok;

	/** Bouton CANCEL ou CLOSE. */

	private JButton bcancel;

	/** Case à cocher 'manage'. */

	private JCheckBox manage;

	/** Case à cocher 'propriétés'. */

	private JCheckBox properties;

	/** Bouton de choix du text-type "texte". */

	private JRadioButton texttype;

	/** Bouton de choix du text-type "html". */

	private JRadioButton htmltype;

	/** Description de l'entrée courante. */

	private JTextArea description;

	/** Contenu de l'entrée courante si en mode non-html. */

	private JTextArea contenttext;

	/** Contenu de l'entrée courante si en mode html. */

    private HtmlEditor contenthtml;

	/** Booléen indiquant si la collection ne peut être lue que ou modifiable. */

	private boolean writeallowed;

	/** Constructeur.
	 * @param parent Dialog parent.
	 * @param title Titre.
	 * @param collection Collection à traiter. */

	private CollectionEditor(JDialog parent, String title, Params params, Document collection, boolean writeallowed) throws Exception
	{
		// The dialog is modal, so the setVisible(true) at the end blocks until the dialog is
		// disposed.
		super(parent, title, true);
		this.params = params;
		this.collection = collection;
		this.writeallowed = writeallowed;

		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		Toolbar toolbar = new Toolbar(params);
		c.add(toolbar, BorderLayout.NORTH);

		JSplitPane splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		JPanel leftpanel = new JPanel(new BorderLayout());
		leftpanel.add(new JScrollPane(entries = new JList()), BorderLayout.CENTER);
		// The model reads the root's child list, so insertions and removals in the document show
		// in the list once the model fires its events.
		entries.setModel(model = new CollectionModel(collection));
		entries.setCellRenderer(model.getCellRenderer());
		entries.addListSelectionListener(this);
		JToolBar tb = new JToolBar();
		add = new JButton(I18n.AToms.tr("Ajouter"));
		add.addActionListener(this);
		add.setEnabled(this.writeallowed);
		tb.add(add);
		remove = new JButton(I18n.AToms.tr("Supprimer"));
		remove.addActionListener(this);
		remove.setEnabled(this.writeallowed);
		tb.add(remove);
		properties = new JCheckBox(I18n.AToms.tr("properties"));
		properties.setToolTipText(I18n.AToms.tr("enregistrer également les traductions dans un fichier properties"));
		// The box is ticked only when the root's properties attribute is exactly "true".
		properties.setSelected("true".equals(collection.getRootElement().getAttributeValue("properties")));
		properties.setEnabled(this.writeallowed);
		tb.add(properties);
		leftpanel.add(tb, BorderLayout.SOUTH);
		splitpane.setLeftComponent(leftpanel);

		JPanel rightpanel = new JPanel(new GridBagLayout());
		// One constraints object is reused for every row. Only gridy and weighty change, so the
		// description and the two content editors share the extra height.
		GridBagConstraints gbc = new GridBagConstraints(
			1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0);
		rightpanel.add(manage = new JCheckBox(I18n.AToms.tr("Gestion uniquement")), gbc);
		// Editors start disabled; valueChanged enables them once a term is selected and writing is
		// allowed.
		manage.setEnabled(false);
		gbc.gridy = 2;
		gbc.weighty = 1.0;
		JScrollPane descpane;
		rightpanel.add(descpane = new JScrollPane(description = new JTextArea()), gbc);
		descpane.setBorder(new TitledBorder(new BevelBorder(BevelBorder.RAISED), I18n.AToms.tr("Description")));
		description.setEnabled(false);
		description.setRows(3);

		gbc.gridy = 3;
		gbc.weighty = 0.0;
		rightpanel.add(texttype = new JRadioButton(I18n.AToms.tr("Contenu textuel")), gbc);
		texttype.addActionListener(this);
		texttype.setEnabled(false);
		gbc.gridy = 4;
		gbc.weighty = 1.0;
		rightpanel.add(new JScrollPane(contenttext = new JTextArea()), gbc);
		contenttext.setEnabled(false);
		contenttext.setRows(3);

		gbc.gridy = 5;
		gbc.weighty = 0.0;
		rightpanel.add(htmltype = new JRadioButton(I18n.AToms.tr("Contenu HTML")), gbc);
		htmltype.addActionListener(this);
		htmltype.setEnabled(false);
		gbc.gridy = 6;
		gbc.weighty = 1.0;
		contenthtml = new HtmlEditor();
		contenthtml.setToolbar(toolbar);
		rightpanel.add(new JScrollPane(contenthtml), gbc);
		contenthtml.setEnabled(false);

		ButtonGroup group = new ButtonGroup();
		group.add(texttype);
		group.add(htmltype);

		splitpane.setRightComponent(rightpanel);
		splitpane.setDividerLocation(0.3);
		c.add(splitpane, BorderLayout.CENTER);

		JPanel buttonspanel = new JPanel();

		// In read-only mode bok stays null, so the OK branch in actionPerformed can never match.
		if (this.writeallowed) {
			buttonspanel.add(bok = ToolkitHelper.createButton("OK"));
			bok.addActionListener(this);
			buttonspanel.add(bcancel = ToolkitHelper.createButton("CANCEL"));
			bcancel.addActionListener(this);
		} else {
			buttonspanel.add(bcancel = ToolkitHelper.createButton("CLOSE"));
			bcancel.addActionListener(this);
		}

		getContentPane().add(buttonspanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Closing from the title bar cancels, as CANCEL or CLOSE does: edit() returns null.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				CollectionEditor.this.collection = null;
			}
		});

		Utils.pack(this);

		// This must stay the last step: setVisible blocks here, and everything after it would run
		// only after the dialog closes.
		setVisible(true);
	}

	/** Edite le Document dans une fenêtre avec éditeur.
	 * @param parent Dialog parent.
	 * @param title Titre de la fenêtre.
	 * @param doc Document à traiter.
	 * @param writeallowed droit d'écriture ou non.
	 * @return Le document modifié. */

	public static Document edit(JDialog parent, String title, Params params, Document doc, boolean writeallowed) throws Exception
	{
		// Returns the document edited in place, or null after CANCEL, CLOSE or the window's close.
		// Add and remove change doc directly, even when null is returned.
		return new CollectionEditor(parent, title, params, doc, writeallowed).collection;
	}

	/**
	 * Inserts a new text term in name order, assuming the children are already sorted. It returns
	 * the index where the name is or was inserted. For example, with names a, c and e, inserting d
	 * finds c < d < e, so d goes at index 2. Inserting c returns 1 and adds nothing. A name
	 * greater than all goes at the end. Every child needs a name attribute, or compareTo receives
	 * null.
	 */
	static int insertNewTerm(Document doc, String name)
	{
		Element term = new Element("term");
		term.setAttribute("name", name);
		term.setAttribute("type", TYPE_TEXT);
		term.setAttribute("desc", "");
		// JDOM's getChildren is a live list, so adding to it changes the document.
		List l = doc.getRootElement().getChildren();
		int l1 = l.size();
		int index = l1;
		for(int i=0 ; i<l1 ; i++) {
			int c = name.compareTo(((Element)l.get(i)).getAttributeValue("name"));
			if(c == 0)
				return i;
			// Only the first greater name is kept as the insertion point. The loop continues so a
			// duplicate later in the list is still found.
			if(c < 0 && index == l1)
				index = i;
		}
		l.add(index, term);
		return index;
	}

	/** Enregistre l'entrée courante en tenant compte des modifications apportées. */

	private void saveTerm()
	{
		// Nothing to save before the first selection.
		if(selectedterm == null)
			return;
		boolean meta = false;
		// Boolean.valueOf maps a missing manage attribute to false, so an unticked box on such a
		// term counts as unchanged.
		meta |= (Boolean.valueOf(selectedterm.getAttributeValue("manage")).booleanValue() != manage.isSelected());
		meta |= !description.getText().equals(selectedterm.getAttributeValue("desc"));
		boolean classchanged = false;
		if(TYPE_HTML.equals(selectedterm.getAttributeValue("type")))
			classchanged |= (meta || texttype.isSelected());
		else
			classchanged |= (meta || htmltype.isSelected());
		// The date is dropped only when manage, the description or the content type changed. A
		// content-only edit keeps it. For example, a text term whose text alone was edited gets
		// meta false, so its date stays.
		if(classchanged)
			selectedterm.removeAttribute("date");

        Element content = null;
		if(htmltype.isSelected()) {
            content = contenthtml.save();
            // The comparison is skipped once a change has already been found.
            classchanged |= (!classchanged && !TranslateHelper.contentEquals(selectedterm, content));
        } else
			classchanged |= (!classchanged && !contenttext.getText().equals(selectedterm.getText()));

		if(classchanged) {
			selectedterm.setAttribute("manage", String.valueOf(manage.isSelected()));
			selectedterm.setAttribute("desc", description.getText());

            // content is non-null only in HTML mode.
            if(content != null) {
                selectedterm.setAttribute("type", TYPE_HTML);
                List l = selectedterm.getContent();
                l.clear();
	        for (Iterator i = content.getContent().iterator(); i.hasNext(); ) {
		    Content obj = (Content) i.next();
                    // Each node is detached from the editor's element before being added to the
                    // term, because a JDOM node can have only one parent.
                    i.remove();
                    l.add(obj);
                }
            } else {
                selectedterm.setAttribute("type", TYPE_TEXT);
			    // setText replaces all of the term's content, including HTML children left from an
			    // earlier HTML type, with one text node.
			    selectedterm.setText(contenttext.getText());
            }
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
                if (event.getSource() == this.add) {
                    String name = JOptionPane.showInputDialog(this, I18n.AToms.tr("Nom du nouvel élément"));
                    // A null name means the input dialog was cancelled. Setting the selection then
                    // triggers valueChanged, which saves the previous term and loads the new one.
                    if(name != null) {
                        int index = insertNewTerm(this.collection, name);
                        this.model.fireIntervalAdded(index, index);
                        this.entries.setSelectedIndex(index);
                    }

		} else if(event.getSource() == remove) {

                    int index = this.entries.getSelectedIndex();
                    if(index > -1) {
                        // Removes the child at the list's index directly from the document; this
                        // holds because the model shows those same children in the same order.
                        this.collection.getRootElement().getChildren().remove(index);
                        this.model.fireIntervalRemoved(index, index);
                    }

		} else if(event.getSource() == texttype || event.getSource() == htmltype) {

			// Switching type only enables the matching editor; content is not converted between
			// them.
			contenttext.setEnabled(texttype.isSelected());
			contenthtml.setEnabled(htmltype.isSelected());

		} else if(event.getSource() == bok) {

			// The open term is saved first, so its pending edits are kept in the returned
			// document.
			saveTerm();
			collection.getRootElement().setAttribute("properties", String.valueOf(properties.isSelected()));
			dispose();

		} else if(event.getSource() == bcancel) {
			// null tells edit that the dialog was cancelled.
			collection = null;
			dispose();
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent event)
	{
		// Intermediate events during a selection drag are ignored.
		if(!event.getValueIsAdjusting()) {
			// The previous term is saved before selectedterm is replaced, or its edits would be
			// lost.
			saveTerm();
			selectedterm = (Element)entries.getSelectedValue();
			if(selectedterm != null) {
				manage.setSelected(Boolean.valueOf(selectedterm.getAttributeValue("manage")).booleanValue());
				description.setText(selectedterm.getAttributeValue("desc"));
				if(TYPE_HTML.equals(selectedterm.getAttributeValue("type"))) {
					htmltype.setSelected(true);
					contenttext.setText("");
		            // The editor gets a clone, so the term changes only when saveTerm copies
		            // content back.
		            contenthtml.load((Element)selectedterm.clone());
				} else {
					texttype.setSelected(true);
					contenttext.setText(selectedterm.getText());
		            contenthtml.load(new Element("html"));
				}
			} else
				selectedterm = null;
			// Each control is enabled only when writing is allowed and a term is selected. The two
			// content editors also require their type to be chosen.
			texttype.setEnabled(writeallowed && selectedterm != null);
			htmltype.setEnabled(writeallowed && selectedterm != null);
			manage.setEnabled(writeallowed && selectedterm != null);
			description.setEnabled(writeallowed && selectedterm != null);
			contenttext.setEnabled(writeallowed && selectedterm != null && texttype.isSelected());
			contenthtml.setEnabled(writeallowed && selectedterm != null && htmltype.isSelected());

		}
	}

}
