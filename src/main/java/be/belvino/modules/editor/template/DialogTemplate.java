/*
 * Builds a dialog that edits the module lists of a template's HTML content and of each zone it
 * uses, one table per document. The constructor creates a ModelTemplate for the template document
 * and a ModelZone for each zone. Each of these fetches its document by idd and records that idd in
 * locked, and the finally block unlocks every recorded idd once setVisible returns or construction
 * fails. Edits change the fetched document, and zone additions and moves also change a clone in
 * the PageDocument. Any edit calls modify, which sets the dialog flag and enables the save button,
 * and saving asks each model to write its document only if it changed.
 */
package be.belvino.modules.editor.template;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.RunnableClient;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.UUID;
import be.belvino.util.data.IntIterator;
import be.belvino.util.data.SetInt;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.xml.ui.player.XmlEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Uses bOk, bCancel and panelMain from SimpleDialog. bOk is relabelled as the save button and
 * stays disabled until a model reports a change, and close decides whether the editor behind the
 * dialog is disposed.
 */
final class DialogTemplate extends SimpleDialog
{
    //--- Non-UI

    /** The parent editor.
     */
    private final TemplateEditor parent;

    /** The model to edit the <code>&lt;content&gt;</code> portion of the template.
     */
    private ModelTemplate model;

    /** The current category idc.
     */
    private int idc;

    /** All models to edit the <code>&lt;zone&gt;</code> portion of the template.
     */
    private ArrayList<ModelZone> zones = new ArrayList<ModelZone>();

    /** The set of idd that have been locked.
     */
    private final SetInt locked = new SetInt();

    //--- UI

    /** The main panel.
     */
    private final JPanel panel;

    /** True when something was modified.
     */
    private boolean modified;

    /**
     * Any failure while building is shown through params.showErrorMessage, after which the finally
     * block still runs.
     */
    protected DialogTemplate(TemplateEditor parent, Params params, Template template) {
        super(parent, params, true);
        this.parent = parent;
        panel = new JPanel(new GridBagLayout());

        try {

            bOk.setText(I18n.AToms.tr("Sauver"));
            // Stays disabled until Model.modify runs; the clear-div pass in a Model constructor
            // can enable it before the dialog is even shown.
            bOk.setEnabled(false);
            bCancel.setText(I18n.AToms.tr("Fermer"));
            panelMain.add(new JScrollPane(panel), BorderLayout.CENTER);
            // One constraint object is reused for every panel: column 0, horizontal fill,
            // horizontal weight 1 and no vertical weight. gridy is advanced after each add, so the
            // panels stack in the order they are added.
            final GridBagConstraints gbc =
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,  new Insets(4, 4, 4, 4), 4, 0);

            //--- Content pane >

            // The current category of this template.
            idc = template.category.idc;

            // Create a model for each document to edit, and create a subpanel for each model, add it to the
            // main panel.
            params.clientXML.multipleSend(new RunnableClient() {
                // Builds the template model first, then one ModelZone per template zone. By the
                // end, locked holds the template idd and every zone idd whose model was created.
                public void runClient() throws Exception
                {
                    // Register the document to be edited.
                    model = new ModelTemplate(template.html);

                    // Create a panel for the <content> editor.
                    JPanel p = new JPanel(new BorderLayout());
                    p.setBorder(new TitledBorder(I18n.AToms.tr("Template \"{0}\"", template.html.name)));
                    // The template panel takes row 0, and every zone panel follows below it in
                    // template.zones order.
                    panel.add(p, gbc);
                    gbc.gridy++;

                    // Edit the <content> zone.
                    p.add(new JScrollPane(model.table));
                    // The table was added without a constraint and so takes BorderLayout's center;
                    // the buttons sit south of it.
                    p.add(model.buttons, BorderLayout.SOUTH);

                    // Add all <zone> to edit after the model.
                    for (ZoneDocument doc : template.zones) {

                        // Create a model for the <zone> content.
                        boolean specific = idc == doc.category.idc;
                        // A zone is specific when its own category idc equals the template's;
                        // otherwise it belongs to a parent category and the title says it is
                        // inherited.
                        JPanel p2 = new JPanel(new BorderLayout());
                        p2.setBorder(new TitledBorder(specific
                                                      ? I18n.AToms.tr("Zone \"{0}\" spécifique à cette catégorie", doc.name)
                                                      : I18n.AToms.tr("Zone \"{0}\" héritée d'une catégorie parente", doc.name)));
                        // This local name hides the field model for the rest of the loop body; the
                        // field still holds the ModelTemplate.
                        ModelZone model = new ModelZone(doc, p2);
                        zones.add(model);

                        // Edit the <zone> content.
                        panel.add(p2, gbc);
                        gbc.gridy++;
                        p2.add(new JScrollPane(model.table));
                        // A specific zone can only be deleted and an inherited one can only be
                        // converted, so one of the two extra buttons is hidden. Their actions swap
                        // this visibility later.
                        if (specific) {
                            model.bConvertSpecific.setVisible(false);
                        } else {
                            model.bDeleteSpecific.setVisible(false);
                        }
                        // Both buttons are added after ModelZone's own buttons, so they appear
                        // last in the row.
                        model.buttons.add(model.bConvertSpecific);
                        model.buttons.add(model.bDeleteSpecific);
                        p2.add(model.buttons, BorderLayout.SOUTH);
                    }
                }
            });

            // Ensure that child components don't receive more than needed space if the dialog is enlarged.
            panel.add(Box.createVerticalGlue(), new GridBagConstraints(0, gbc.gridy, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            //--- Final initialization >

            // Use the small font.
            Utils.setFont(this, AbstractModule.MINI_FONT);

            // Add window listeners, show.
            ToolkitHelper.addWindowClosingListener(this, this, 0);
            Utils.pack(this, false, false);
            // The finally block below runs only after this call returns.
            setVisible(true);

        } catch (Exception x) {
            // Shows the failure against the parent editor and abandons construction; the finally
            // block still unlocks the documents of whatever models were created before the
            // failure.
            params.showErrorMessage(parent, x);
            return;
        } finally {
            // Unlock all documents.
            for(IntIterator i = locked.iterator(); i.hasNext(); ) {
                int idd = i.next();
                // A failing unlock is printed and the loop goes on with the next idd.
                try {
                    params.clientXML.unlock(idd);
                } catch (Exception x) {
                    x.printStackTrace(); // Should not happen...
                }
            }
        }
    }

    //--- Overrides SimpleDialog >

    protected String close(boolean OK) throws Exception
    {
        // With OK, save and return "" without disposing the parent editor. A cancelled or closed
        // confirmation also returns "" and keeps both open; every other path disposes the parent.
        if (OK) {
            save();
            return "";
        }
        // Without OK and with no pending change, the method skips the question and disposes the
        // parent.
        if (modified) {
            final int q = JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Sauver les changements ?"));
            switch (q) {
            // YES calls each model's save directly rather than the dialog's save, so bOk is not
            // reset here; each Model.save still skips a document whose own flag is clear.
            case JOptionPane.YES_OPTION:
                // Save the main model and all zones.
                model.save();
                for (ModelZone z : zones) {
                    z.save();
                }
                modified = false;
                parent.dispose();
                return null;
            case JOptionPane.NO_OPTION:
                // Discard the changes; reset any zone marked as created.
                for (ModelZone z : zones) {
                    // Nothing is sent to the server on this path. deleteEmpty clears the created
                    // flag on each changed zone, so Model.save would no longer take the add branch
                    // for it.
                    z.deleteEmpty();
                }
                parent.dispose();
                return null;
            default:
                return "";
            }
        }
        // Not OK and nothing modified: the parent editor is disposed as well.
        parent.dispose();
        return null;
    }

    /**
     * Writes the template model and then each zone in list order, each one skipping itself if
     * unchanged; bOk is disabled even when nothing was pending.
     */
    private void save() throws Exception
    {
        if (modified) {
            model.save();
            for(ModelZone zone : zones) {
                zone.save();
            }
            modified = false;
        }
        bOk.setEnabled(false);
    }

    /**
     * Table model and action handler over one PageDocument's module items. list holds the rows,
     * document is the one fetched by idd that edits change, and the constructor builds table,
     * buttons and the three action buttons. Subclasses fill list after super returns.
     */
    private abstract class Model extends AbstractTableModel implements ActionListener, ListSelectionListener
    {
        /**
         * Items that ModelZone adds hold divs from pd.document; find maps an item to the div with
         * the same id in document.
         */
        protected final ArrayList<ModuleItem> list = new ArrayList<ModuleItem>();
        protected final JTable table;
        protected Document document;
        protected final PageDocument pd;
        /**
         * Per-document flag; save writes this document only when it is set.
         */
        protected boolean modified;
        protected final JPanel buttons;
        /**
         * Impact, replace and configure buttons, enabled only for a selected row whose item has a
         * module name.
         */
        protected JButton bI, bM, bC;

        Model(PageDocument pd) throws Exception
        {
            this.pd = pd;

            // Get the document to edit.
            document = params.clientXML.getDocument(pd.idd, true);

            // For each clear div, if it has no unique ID, set one.
            for(Iterator<Element> i = document.getDescendants(new ElementFilter("div")); i.hasNext(); ) { Element div = i.next();
                // Only divs whose class is exactly "clear" and that lack an id get one, so a class
                // list such as "clear foo" does not match. Setting the id counts as a change, so
                // the document will be saved.
                if ("clear".equals(div.getAttributeValue("class")) && div.getAttributeValue("id") == null) {
                    // The id is an underscore followed by UUID.get() in base 36; for example, a
                    // value of 35 gives "_z".
                    div.setAttribute("id", '_' + Long.toString(UUID.get(), 36));
                    modify();
                }
            }

            // Remember the document so that it gets unlocked when the dialog ends.
            locked.add(pd.idd);

            // Tracking the viewport height and asking for rows × row height lets each table show
            // all its rows inside the outer scroll pane. For example, 5 rows of 16 pixels ask for
            // 80 pixels, and an empty table asks for none.
            table = new JTable(this) {
                public boolean getScrollableTracksViewportHeight()
                {
                    return true;
                }

                public Dimension getPreferredScrollableViewportSize()
                {
                    return new Dimension(super.getPreferredScrollableViewportSize().width, getRowCount() * getRowHeight());
                }
            };

            buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
            bI = new JButton("Impact");
            bI.addActionListener(this);
            buttons.add(bI);
            bM = new JButton("Remplacer");
            bM.addActionListener(this);
            buttons.add(bM);
            bC = new JButton("Configurer");
            bC.addActionListener(this);
            buttons.add(bC);

            // All three start disabled because nothing is selected yet.
            bI.setEnabled(false);
            bC.setEnabled(false);
            bM.setEnabled(false);

            // Single selection, because every action works on table.getSelectedRow().
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.getSelectionModel().addListSelectionListener(this);
            table.getTableHeader().setReorderingAllowed(false);
        }

        /**
         * Scans every descendant div of document and returns the first whose id equals the item's
         * ID. It returns null for a null item, an item without ID, or an ID that is not present.
         */
        protected Element find(ModuleItem mi)
        {
            if (mi == null) {
                return null;
            }

            // Search for a corresponding ID.
            String id = mi.getID();
            if (id != null) {
                for(Iterator<Element> i = document.getRootElement().getDescendants(new ElementFilter("div")); i.hasNext(); ) { Element div = i.next();
                    if (id.equals(div.getAttributeValue("id"))) {
                        return div;
                    }
                }
            }
            return null;
        }

        /**
         * Chooses the server call from the PageDocument flags. Deleted alone removes the document,
         * and created alone adds it under the dialog's current category and stores the new idd.
         * Any other combination, including both flags or neither, updates it in place.
         */
        void save() throws Exception
        {
            if (!modified) {
                return;
            }

            if (pd.deleted && !pd.created) {
                params.clientXML.deleteDocument(pd.idd);
            } else if (pd.created && !pd.deleted) {
                pd.idd = params.clientXML.addDocument(pd.name, document, idc);
                pd.document = document;
                // Clearing created makes a later save update the document instead of adding it
                // again.
                pd.created = false;
            } else {
                params.clientXML.updateDocument(pd.idd, document);
                pd.document = document; // To take into account any line modification
            }
            modified = false;
        }

        //--- Accepts AbstractTableModel >

        public final int getRowCount()
        {
            return list.size();
        }

        public final int getColumnCount()                    { return 3; }
        public final Class<?> getColumnClass(int columnIndex) { return String.class; }

        protected final void modify()
        {
            // Sets both this model's flag and the dialog's, so close will ask before closing and
            // save will write this document.
            modified = DialogTemplate.this.modified = true;
            bOk.setEnabled(true);
        }

        public final String getColumnName(int columnIndex)
        {
            switch(columnIndex) {
            case 0:  return "Type module";
            case 1:  return "ID Module";
            case 2:  return "classes";
            default: return null;
            }
        }

        public final Object getValueAt(int row, int column)
        {
            final ModuleItem mi = list.get(row);
            switch (column) {
            case 0:
                return mi.name;
            case 1:
                // Clear divs show a dash line instead of their generated id.
                return "clear".equals(mi.div.getAttributeValue("class"))
                       ? "----------------" : mi.getID();
            case 2:
                return mi.div.getAttributeValue("class");
            }
            return null;
        }

        //--- Accepts ListSelectionListener >

        protected void valueChanged(int row)
        {
            // Row -1 means no selection; a selected row whose item has a null name also keeps the
            // buttons disabled.
            boolean b = row >= 0;
            if (b && list.get(row).name == null) {
                b = false;
            }
            bI.setEnabled(b);
            bC.setEnabled(b);
            bM.setEnabled(b);
        }

        public final void valueChanged(ListSelectionEvent e)
        {
            // Ignores intermediate events while the selection is still changing and acts once on
            // the final row.
            if (e.getValueIsAdjusting()) {
                return;
            }
            valueChanged(table.getSelectedRow());
        }

        //--- Accepts ActionListener >

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // Every action applies to the selected row; with none selected the click does
                // nothing.
                int row = table.getSelectedRow();
                if (row < 0) {
                    return;
                }
                final ModuleItem mi = list.get(row);

                if (e.getSource() == bI)
                {
                    // Edit the impact.
                    if (mi.name != null) {
                        // DialogImpact receives the item and the parent editor's root; its result
                        // is not used here.
                        DialogImpact di = new DialogImpact(DialogTemplate.this, params, parent.root, mi);
                    }

                }
                else if (e.getSource() == bC)
                {
                    // Edit the configuration.
                    if (mi.name == null) {
                        return;
                    }
                    // Search for an existing configuration.
                    HashMap<String,String> crit = new HashMap<String,String>();
                    crit.put("TAG", "moduleConfig");
                    // The id is "configuration__view" once DialogModule set a view.
                    crit.put("NAME", mi.getID().replaceFirst("(.)__.*", "$1"));
                    crit.put("/moduleConfig/@type", mi.name);
                    // The replaceFirst above keeps everything before the first "__" that follows
                    // at least one character, so an ID "news__list" searches NAME "news". Only the
                    // first child of the reply's content element is opened.
                    List<Element> r = params.clientXML.searchDocuments(-1, crit).getRootElement().getChild("content").getChildren();
                    // Display it, if existing.
                    if (!r.isEmpty()) {
                        int idd = Integer.parseInt(r.get(0).getAttributeValue("ID"));
                        // Opens the found moduleConfig document by its idd in an XmlEditor, with
                        // ModuleEditor named as the editor class.
                        XmlEditor.edit(new String[] { "be.belvino.modules.editor.ModuleEditor" }, DialogTemplate.this, params, "moduleConfig", idd, -1, false, true, false);
                    } else {
                        JOptionPane.showMessageDialog(bC, I18n.AToms.tr("Configuration non trouvée"), I18n.AToms.tr("Configuration"), JOptionPane.ERROR_MESSAGE);
                    }
                } 
                else if (e.getSource() == bM)
		{
                    // Edit the module.
                    if (mi.name != null) {
                        // The edit needs the matching div in document; if none is found,
                        // DialogModule is not opened.
                        Element div = find(mi);
                        if (div != null) {
                            DialogModule dm = new DialogModule(DialogTemplate.this, params, mi);
                            // On a change, the div's id, class and view attributes are replaced by
                            // clones of every attribute of mi.div. Clones are needed because a
                            // JDOM attribute can belong to only one element.
                            if (dm.changed) {
                                div.removeAttribute("id");
                                div.removeAttribute("class");
                                div.removeAttribute("view", ATomsNamespaceHelper.NAMESPACE);
                                for(Attribute a : (List<Attribute>)mi.div.getAttributes()) {
                                    div.setAttribute((Attribute)a.clone());
                                }
                                modify();
                                // Only this row is repainted, since the list itself is unchanged.
                                fireTableRowsUpdated(row, row);
	                    }
                        }
                    }
                }
            }
            catch (Exception x) {
                params.showErrorMessage(DialogTemplate.this, x);
            }
        }
    }

    /**
     * Rows are the ModuleItems found in the HTML document; ZoneItems are left out, so the template
     * table lists only modules.
     */
    private final class ModelTemplate extends Model
    {
        ModelTemplate(HtmlDocument doc) throws Exception
        {
            super(doc);
            for(PageItem i : doc.items) {
                if (i instanceof ModuleItem) {
                    list.add((ModuleItem)i);
                }
            }
        }
    }

    /**
     * Adds zone-level editing: add, delete, reorder and move between zones. It can also turn an
     * inherited zone into one specific to the current category, or delete such a specific zone. p
     * is this model's titled panel, kept to retitle it on those two actions.
     */
    private final class ModelZone extends Model
    {
        /**
         * This bC hides Model's bC. Inside ModelZone it is the move button, while clicks on the
         * inherited configure button still reach Model.actionPerformed through the final else.
         */
        final JButton bU, bD, bA, bX, bC, bConvertSpecific, bDeleteSpecific;
        final JPanel p;

        ModelZone(ZoneDocument doc, JPanel p) throws Exception
        {
            super(doc);
            // doc.items is already typed as ModuleItem, so the instanceof test only skips null
            // entries.
            for(ModuleItem i : doc.items) {
                if (i instanceof ModuleItem) {
                    list.add(i);
                }
            }
            bA = new JButton("Ajouter");
            bA.addActionListener(this);
            buttons.add(bA);
            bX = new JButton("Supprimer");
            bX.addActionListener(this);
            buttons.add(bX);
            bU = new JButton(ToolkitHelper.getIcon("images/up16.gif"));
            bU.addActionListener(this);
            buttons.add(bU);
            bD = new JButton(ToolkitHelper.getIcon("images/down16.gif"));
            bD.addActionListener(this);
            buttons.add(bD);
            bC = new JButton("Déplacer");
            bC.addActionListener(this);
            buttons.add(bC);

            bConvertSpecific = new JButton(I18n.AToms.tr("Redéfinir cette zone pour la catégorie courante uniquement"));
            bConvertSpecific.addActionListener(this);
            bDeleteSpecific = new JButton(I18n.AToms.tr("Supprimer cette zone spécifique à la catégorie courante"));
            bDeleteSpecific.addActionListener(this);

            // Row-dependent buttons start disabled; the two zone buttons stay enabled and are
            // shown or hidden instead.
            bU.setEnabled(false);
            bD.setEnabled(false);
            bX.setEnabled(false);
            bC.setEnabled(false);

            this.p = p;
        }

        //--- Overrides Object >

        public String toString()
        {
            // The move action passes ModelZone instances to showInputDialog, which displays each
            // by this text, so the user picks a zone by name.
            return pd.name;
        }

        //--- Overrides Model >

        protected void valueChanged(int row)
        {
            // Runs Model's rule for impact, replace and configure first, then sets the zone
            // buttons. With 3 rows and row 2 selected, up and delete are on and down is off; move
            // also needs a named item and at least two zones.
            super.valueChanged(row);
            boolean b;

            b = row >= 0;
            bU.setEnabled(row > 0);
            bD.setEnabled(b && row < getRowCount() - 1);
            bX.setEnabled(b);
            bC.setEnabled(b && list.get(row).name != null && zones.size() > 1);
        }

        /** Swaps the module at the given row with the next one.
         */
        private boolean swap(int row)
        {
            // Swaps the item at row with the one at row + 1 in both document and list. It returns
            // false, leaving both unchanged, when either div cannot be found or both items resolve
            // to the same div.
            ModuleItem mi1 = list.get(row);
            ModuleItem mi2 = list.get(row + 1);
            Element div1 = find(mi1);
            Element div2 = find(mi2);
            if (div1 == null || div2 == null) {
                // Prints the items and whichever divs were found to standard output, to show which
                // match failed.
                XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
                System.out.println("mi1=" + outputter.outputString(mi1.div));
                if (div1 != null) {
                    System.out.println("div1=" + outputter.outputString(div1));
                } else {
                    System.out.println("mi2=" + outputter.outputString(mi2.div));
                }
                if (div2 != null) {
                    System.out.println("div2=" + outputter.outputString(div2));
                }
            }
            if (div1 == null || div2 == null || div1 == div2) {
                // Module not found.
                return false;
            }
            // Indices are taken before detaching, and JDOM's getChildren lists are live, so
            // inserting into them changes the parents directly; the divs may have different
            // parents. With one parent [a, d1, b, d2, c], i1 is 1 and i2 is 3. Detaching leaves
            // [a, b, c], adding d2 at 1 gives [a, d2, b, c], and adding d1 at 3 gives [a, d2, b,
            // d1, c].
            List<Element> l1 = div1.getParentElement().getChildren();
            int i1 = l1.indexOf(div1);
            List<Element> l2 = div2.getParentElement().getChildren();
            int i2 = l2.indexOf(div2);
            div1.detach(); div2.detach();
            l1.add(i1, div2); l2.add(i2, div1);

            // Swap in the local collection as well.
            modify();
            // The table rows follow the same swap, and both rows are repainted.
            list.set(row, mi2); list.set(row + 1, mi1);
            fireTableRowsUpdated(row, row + 1);
            return true;
        }

        void save() throws Exception
        {
            if (!modified) {
                return;
            }
            // After the server call, the ZoneDocument is reloaded from the edited document so that
            // its items match what was written.
            super.save();
            ((ZoneDocument)pd).reload(document);
        }

        void deleteEmpty() throws Exception
        {
            if (!modified) {
                return;
            }
            // Called when closing without saving; only zones with a pending change are touched.
            pd.created = false;
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // row is -1 when nothing is selected; each branch checks it where needed.
                int row = table.getSelectedRow();
                Object obj = e.getSource();

                if (obj == bX)
                { // Delete module.

                    if (row >= 0) {
                        final ModuleItem mi = list.get(row);
                        // Removal needs a YES. The div is detached from document only, and the row
                        // is removed only if the div was found.
                        if (JOptionPane.showConfirmDialog(bX, I18n.AToms.tr("Supprimer ce module de la zone ?"), "Module", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                            Element div = find(mi);
                            if (div != null) {
                                div.detach();
                                modify();
                                list.remove(row);
                                fireTableRowsDeleted(row, row);
                                panel.revalidate();
                            }
                        }
                    }

                }
                else if (obj == bA)
                { // Add module.

                    String cl = "module-<module>";
                    // A placeholder is added with class "block module-<module>" and id "<id>". One
                    // copy goes into document and a clone into pd.document, and the new item wraps
                    // the clone, so its name is "<module>" once ModuleItem drops the prefix.
                    Element div = new Element("div").setAttribute("class", "block " +cl).setAttribute("id", "<id>");
                    Element div2 = (Element)div.clone();
                    document.getRootElement().addContent(div);
                    pd.document.getRootElement().addContent(div2);
                    ModuleItem mi = new ModuleItem(pd, div2, cl);
                    // The new row is appended and selected, so the selection listener updates the
                    // buttons before DialogModule opens.
                    row = getRowCount();
                    list.add(mi);
                    fireTableRowsInserted(row, row);
                    table.getSelectionModel().setSelectionInterval(row, row);
                    panel.revalidate();
                    DialogModule dm = new DialogModule(DialogTemplate.this, params, mi);
                    // If the module was defined, the document copy takes all of mi.div's
                    // attributes. If mi.name came back null, both copies become clear divs sharing
                    // a fresh id, so find can still match them. Without a change, both copies and
                    // the row are removed again.
                    if (dm.changed) {
                        // Copy all attributes of the module in the original element as well.
                        div.removeAttribute("view", ATomsNamespaceHelper.NAMESPACE);
                        if (mi.name != null) {
                            // The module has been defined. Set its attributes.
                            div.removeAttribute("id");
                            div.removeAttribute("class");
                            for(Attribute a : (List<Attribute>)mi.div.getAttributes()) {
                                div.setAttribute((Attribute)a.clone());
                            }
                        } else {
                            // Nothing was defined. Set the same clear DIV with the same ID.
                            div2.removeAttribute("view", ATomsNamespaceHelper.NAMESPACE);
                            String id = '_' + Long.toString(UUID.get(), 36);
                            div.setAttribute("id", id);
                            div.setAttribute("class", "clear");
                            div2.setAttribute("id", id);
                            div2.setAttribute("class", "clear");
                        }
                        modify();
                        fireTableRowsUpdated(row, row);
                    } else {
                        div.detach();
                        div2.detach();
                        list.remove(row);
                        fireTableRowsDeleted(row, row);
                        panel.revalidate();
                    }

                }
                else if (obj == bD)
	        { // Down.

                    // Down needs a row below; after a successful swap the selection follows the
                    // module to row + 1.
                    if (row >= 0 && row < getRowCount() - 1) {
                        if (swap(row)) {
                            table.getSelectionModel().setSelectionInterval(row + 1, row + 1);
                        }
                    }
                }
                else if (obj == bU)
	        { // Up.
                    // Up swaps the previous row with this one, so for row 2 swap(1) runs and the
                    // selection moves to row 1.
                    if (row > 0) {
                        if (swap(row - 1)) {
                            table.getSelectionModel().setSelectionInterval(row - 1, row - 1);
                        }
                    }
                }

                // This if opens a new chain, so clicks already handled above also pass through it
                // and end in super.actionPerformed, which matches none of its own buttons for
                // them.
                if (obj == bC)
                { // Move module.

                    if (row >= 0) {
                        final ModuleItem mi = list.get(row);
                        if (mi.name != null) {
                            Element div = find(mi);
                            if (div != null) {
                                // Present a list of zone minus current.
                                ArrayList<ModelZone> list = new ArrayList<ModelZone>(zones);
                                // Only other zones are offered. Using list.get(0) as the default
                                // needs at least one, which the move button's rule of two or more
                                // zones provides. The local list hides the field, hence this.list
                                // below.
                                list.remove(this);
                                ModelZone mz = (ModelZone)JOptionPane.showInputDialog(bX, I18n.AToms.tr("Déplacer vers quelle zone ?"), "Module", JOptionPane.QUESTION_MESSAGE, null, list.toArray(new ModelZone[list.size()]), list.get(0));
                                // mz is null when the user cancels.
                                if (mz != null) {
                                    div.detach();
                                    modify();
                                    this.list.remove(row);
                                    fireTableRowsDeleted(row, row);
                                    // Replace the zone ID in the class by the new zone ID.
                                    String id = mz.document.getRootElement().getAttributeValue("id");
                                    // Every class that DialogModule.zoneToClass maps a zone to is
                                    // stripped from the div's class. Then the class mapped to the
                                    // target zone's root id, if any, is appended, so an unmapped
                                    // target leaves no zone class.
                                    String cl = div.getAttributeValue("class");
                                    for(Map.Entry<String,String> e2 : DialogModule.zoneToClass.entrySet()) {
                                        cl = cl.replace(e2.getValue(), "");
                                    }
                                    if (DialogModule.zoneToClass.containsKey(id)) {
                                        cl = cl.trim() + ' ' + DialogModule.zoneToClass.get(id);
                                    }
                                    div.setAttribute("class", cl);
                                    // Add at the end of the new zone.
                                    mz.document.getRootElement().addContent(div);
                                    // The div goes at the end of the target's document, and a
                                    // clone goes at the end of its PageDocument. The new item is
                                    // named "module-" plus the old name, so it keeps the same
                                    // module name once the prefix is stripped.
                                    Element div2 = (Element)div.clone();
                                    mz.pd.document.getRootElement().addContent(div2);
                                    ModuleItem mi2 = new ModuleItem(mz.pd, div2, "module-" + mi.name);
                                    int rowm = mz.getRowCount();
                                    mz.list.add(mi2);
                                    // The target zone is marked changed and notified of the new
                                    // row, so both zones are written on save.
                                    mz.modify();
                                    mz.fireTableRowsInserted(rowm, rowm);
                                    panel.revalidate();
                                }
                            }
                        }
                    }
                }
                else if (obj == bConvertSpecific)
                { // Convert zone.
                    // With created set, the next save adds this zone as a new document under the
                    // current category instead of updating the inherited one.
                    pd.created = true;
                    bConvertSpecific.setVisible(false);
                    bDeleteSpecific.setVisible(true);
                    p.setBorder(new TitledBorder(I18n.AToms.tr("Zone \"{0}\" spécifique à cette catégorie", pd.name)));
                    modify();
                    p.validate();
                }
                else if (obj == bDeleteSpecific)
                { // Delete zone.
                    // With deleted set and created clear, save deletes the document. The table and
                    // buttons are hidden, but the model keeps its rows.
                    pd.deleted = true;
                    table.setVisible(false);
                    buttons.setVisible(false);
                    p.setBorder(new TitledBorder(I18n.AToms.tr("Zone \"{0}\" spécifique à cette catégorie qui sera supprimée à la sauvegarde", pd.name)));
                    modify();
                    p.validate();
                }
                else
                {
                    // Impact, replace and the inherited configure button are handled by Model.
                    super.actionPerformed(e);
                }
            }
            catch (Exception x) {
                params.showErrorMessage(DialogTemplate.this, x);
            }
        }
    }
}
