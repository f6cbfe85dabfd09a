/*
 * Runs a modal designer dialog for a form template whose items sit on a grid. The constructor
 * builds two popup menus, one for configuring an item and one listing the types to add. It then
 * loads the template when the server lists the form, takes a snapshot of it and shows the dialog,
 * which blocks until the dialog is disposed. Right clicks go to showMenu or showAddMenu, which
 * record the target item or zone and grid cell. actionPerformed and itemStateChanged then apply
 * the chosen entry and call changed to lay the form out again. close compares the snapshot with
 * the current template and asks whether to save.
 */
package be.belvino.xml.ui.editor;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.JDomHelper;
import be.belvino.util.ToolkitHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JPanel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Designer of a v1 form: the template /template/&lt;type&gt;.xml that the v1 player shows. Items are
 * added with a right click on a free place, moved and resized with the mouse, and configured with
 * a right click on them. The template is saved with updateTemplate. The dialog is modal: the
 * constructor returns once it is closed.
 */
public final class Editor extends JDialog implements ActionListener, ItemListener {
    /**
     * Package-visible so that zones can pass it to the html items they create.
     */
    final Params params;
    private final String type;
    /**
     * Starts as the type name and is replaced by the tag attribute of a loaded template;
     * template() writes it back.
     */
    private String tag;

    /**
     * The top-level zone shows 8 free grid cells beyond its items for placing new ones.
     */
    private final Zone root;
    /**
     * The result of root.save() after loading and after each successful save. close compares it
     * with the current result to find unsaved changes.
     */
    private Element saved;

    // item menu, enabled by each item's prepareMenu
    private final JPopupMenu menu = new JPopupMenu();
    /**
     * Package-visible so that Item.actionPerformed can tell which entry was chosen by comparing
     * the event source with them.
     */
    final JMenuItem mText, mTag, mLength, mMask, mMin, mMax, mValue;
    final JCheckBoxMenuItem mcbObligatoire;
    final JRadioButtonMenuItem mrbAlignL, mrbAlignC, mrbAlignR;
    private final JMenuItem mDelete;

    // menu of a free place
    private final JPopupMenu addMenu = new JPopupMenu();
    /**
     * Each pair holds the type that Zone.create accepts, used as the action command, and the label
     * to translate for the add menu.
     */
    private static final String[][] TYPES = { { "string", "Texte" }, { "plain", "Texte long" }, { "html", "Texte mis en forme" },
            { "label", "Libellé" }, { "integer", "Entier" }, { "float", "Nombre décimal" }, { "time", "Date et heure" },
            { "radio", "Bouton radio" }, { "select", "Liste de choix" }, { "mm", "Média" }, { "url", "URL" }, { "link", "Lien" },
            { "mail", "Adresse e-mail" }, { "group", "Groupe" }, { "optional", "Zone optionnelle" }, { "fiches", "Fiches multiples" } };

    /**
     * The item whose menu was shown last; it stays set after the menu closes and receives later
     * item-menu actions.
     */
    private Item current;
    private Zone currentZone;
    /**
     * Grid cell, not pixels, where the next added item is placed.
     */
    private int addX, addY;
    /** Set while an item sets up the menu, so its own changes are not taken as the user's. */
    private boolean preparing;

    private final JButton bSave, bClose;

    public Editor(JDialog owner, Params params, String type) throws Exception {
        super(owner, I18n.AToms.tr("Formulaire") + " : " + type, true);
        this.params = params;
        this.type = type;
        this.tag = type;

        mText = item(I18n.AToms.tr("Texte..."));
        mTag = item(I18n.AToms.tr("Balise..."));
        mLength = item(I18n.AToms.tr("Longueur..."));
        mMask = item(I18n.AToms.tr("Masque..."));
        mMin = item(I18n.AToms.tr("Minimum..."));
        mMax = item(I18n.AToms.tr("Maximum..."));
        mValue = item(I18n.AToms.tr("Valeur..."));
        // The check and radio entries report through itemStateChanged rather than actionPerformed.
        menu.add(mcbObligatoire = new JCheckBoxMenuItem(I18n.AToms.tr("Obligatoire")));
        mcbObligatoire.addItemListener(this);
        menu.addSeparator();
        ButtonGroup bg = new ButtonGroup();
        menu.add(mrbAlignL = new JRadioButtonMenuItem(I18n.AToms.tr("Aligné à gauche")));
        menu.add(mrbAlignC = new JRadioButtonMenuItem(I18n.AToms.tr("Centré")));
        menu.add(mrbAlignR = new JRadioButtonMenuItem(I18n.AToms.tr("Aligné à droite")));
        // The button group keeps exactly one alignment selected; selecting one fires DESELECTED on
        // the previous one.
        for (JRadioButtonMenuItem rb : new JRadioButtonMenuItem[] { mrbAlignL, mrbAlignC, mrbAlignR }) {
            bg.add(rb);
            rb.addItemListener(this);
        }
        menu.addSeparator();
        mDelete = item(I18n.AToms.tr("Supprimer"));

        for (String[] t : TYPES) {
            JMenuItem mi = new JMenuItem(I18n.AToms.tr(t[1]));
            mi.setActionCommand(t[0]);
            mi.addActionListener(this);
            addMenu.add(mi);
        }

        root = new Zone(this, 8);
        // A form that the server lists must load; any other name starts a new, empty template.
        if (params.clientXML.getForms().contains(type)) {
            // A failure to fetch or parse the file propagates out of the constructor, so no dialog
            // is shown.
            Element e = new SAXBuilder().build(params.getRemoteFile("/template/" + type + ".xml")).getRootElement();
            root.load(e);
            if (e.getAttributeValue("tag") != null)
                tag = e.getAttributeValue("tag");
        }
        // The snapshot is taken after loading, so closing an untouched form asks nothing.
        saved = root.save();

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JLabel(I18n.AToms.tr("Clic droit pour ajouter ou configurer un champ.")), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(root), BorderLayout.CENTER);
        JPanel south = new JPanel(new FlowLayout());
        south.add(bSave = ToolkitHelper.createButton("SAVE"));
        bSave.addActionListener(this);
        south.add(bClose = ToolkitHelper.createButton("CLOSE"));
        bClose.addActionListener(this);
        getContentPane().add(south, BorderLayout.SOUTH);

        // The window's close box goes through close() and its save prompt instead of disposing
        // directly.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        Utils.pack(this);
        // The dialog is modal, so this call returns only after dispose.
        setVisible(true);
    }

    /**
     * Entries appear in the item menu in the order of these calls.
     */
    private JMenuItem item(String label) {
        JMenuItem mi = new JMenuItem(label);
        mi.addActionListener(this);
        menu.add(mi);
        return mi;
    }

    /**
     * Shows the menu of an item, with only the entries that apply to it enabled.
     */
    void showMenu(Item item, MouseEvent e) {
        current = item;
        // setSelected below fires itemStateChanged. The flag keeps that from being applied to the
        // item as a user change, and finally clears it even if prepareMenu throws.
        preparing = true;
        try {
            // Every entry is disabled first; delete is then re-enabled and prepareMenu enables the
            // entries that apply to the item.
            for (int i = 0; i < menu.getComponentCount(); i++)
                menu.getComponent(i).setEnabled(false);
            mDelete.setEnabled(true);
            mcbObligatoire.setSelected(item.required);
            item.prepareMenu(this);
        } finally {
            preparing = false;
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Shows the list of item types to add at a grid place of a zone.
     */
    void showAddMenu(Zone zone, int x, int y, MouseEvent e) {
        currentZone = zone;
        addX = x;
        addY = y;
        addMenu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * An item of zone moved, changed size or content.
     */
    void changed(Zone zone) {
        // The zone that changed is laid out, then root as well, so a change inside a nested zone
        // also resizes the whole form. When the zone is root, it is built twice.
        zone.build();
        root.build();
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        try {
            if (source == bSave) {
                save();
            } else if (source == bClose) {
                close();
            } else if (source == mDelete) {
                current.zone.remove(current);
                changed(current.zone);
            } else if (source instanceof JMenuItem && ((JMenuItem) source).getParent() == addMenu) {
                Item item = currentZone.create(e.getActionCommand(), addX, addY);
                currentZone.add(item);
                changed(currentZone);
            } else if (source instanceof JMenuItem && current != null) {
                current.actionPerformed((JMenuItem) source);
                changed(current.zone);
            }
        } catch (Exception ex) {
            // Errors such as IOException from Zone.create for an unknown type are shown to the
            // user, and the dialog stays open.
            params.showErrorMessage(this, ex);
        }
    }

    public void itemStateChanged(ItemEvent e) {
        // current is null until an item menu has been shown.
        if (preparing || current == null)
            return;
        // Of the alignment buttons, only the one that gets selected counts.
        if (e.getSource() == mcbObligatoire || e.getStateChange() == ItemEvent.SELECTED) {
            current.itemStateChanged(e.getSource());
            changed(current.zone);
        }
    }

    /**
     * The tag attribute is added here only, so the snapshot in saved never holds it.
     */
    private Element template() {
        Element e = root.save();
        e.setAttribute("tag", tag);
        return e;
    }

    /**
     * Fields without a tag keep no value in the documents: the user is asked before saving them.
     */
    private boolean save() throws Exception {
        ArrayList fields = new ArrayList();
        // Collects items with order >= 0, nested zones included, in reading order.
        root.fill(fields);
        int untagged = 0;
        for (int i = 0; i < fields.size(); i++)
            if (((Item) fields.get(i)).tag == null)
                untagged++;
        // With 2 untagged fields, the question names 2. Answering No or closing the question
        // returns false and saves nothing.
        if (untagged > 0 && JOptionPane.showConfirmDialog(this, I18n.AToms.tr("{0} champ(s) sans balise ne seront pas enregistrés dans les documents. Sauver quand même ?",
                untagged), I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return false;
        params.clientXML.updateTemplate(type, new Document(template()));
        // The snapshot is refreshed after uploading, so a later close finds no changes.
        saved = root.save();
        return true;
    }

    private void close() {
        try {
            if (!JDomHelper.equals(saved, root.save())) {
                int answer = JOptionPane.showConfirmDialog(this, I18n.AToms.tr("Le formulaire a été modifié, souhaitez-vous le sauver ?"),
                        I18n.AToms.tr("Sauver"), JOptionPane.YES_NO_CANCEL_OPTION);
                // Cancel or closing the question keeps the editor open.
                if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
                    return;
                // If the user declines to save untagged fields, the editor stays open; answering
                // No discards the changes and disposes.
                if (answer == JOptionPane.YES_OPTION && !save())
                    return;
            }
        } catch (Exception ex) {
            params.showErrorMessage(this, ex);
            return;
        }
        dispose();
    }
}
