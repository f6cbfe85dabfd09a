/*
 * Lays out the three-tab dialog used by StartOnEvent's edit: a document type list, an event type
 * list built from EventType.values(), and a category list with add and remove buttons plus a
 * sub-category checkbox. StartOnEvent fills the lists and installs the category model; this class
 * only creates and arranges the components. A single shared listener rewrites each tab title with
 * a live count and marks an empty required tab with an icon. close records whether the user
 * confirmed and, on confirmation, returns a message when no document type or no event type is
 * selected.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.I18n;
import be.belvino.awt.Utils;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.swing.SimpleDialog;
import be.belvino.workflow.actor.EventType;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class StartOnEventInterface extends SimpleDialog {

  /**
   * Tab positions are fixed by the order they are added: 0 document types, 1 event types, 2
   * categories; Change addresses the titles by these positions.
   */
  final JTabbedPane mainTab;

  final JList tags;
  final JList eventTypes;
  final JList categories;
  final JButton delCat;
  final JButton addCat;
  final JCheckBox subCategories;

  /**
   * Set by close and read by isOK; it stays false until close runs.
   */
  private boolean ok;

  StartOnEventInterface(Dialog owner) {
    super(owner, null, true);

    setPreferredSize(new Dimension(500,500));
    setTitle(I18n.AToms.tr("Entrée lors d'un événement sur une fiche"));
    final GridBagLayout layout0 = new GridBagLayout();
    panelMain.setLayout(layout0);

    mainTab = new JTabbedPane(JTabbedPane.TOP);
    panelMain.add(mainTab,
      new GridBagConstraints(0, 0, 1, 1, 1, 1,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 4, 0), 0, 0));

    // type

    JPanel panel = new JPanel();
    // Every title starts with a count of zero, which Change replaces as soon as the selection in
    // that tab changes.
    mainTab.addTab(I18n.AToms.trn("{0} type de document", "{0} types de document", 0L, 0),
      null, panel, null);
    panel.setLayout(new GridBagLayout());
    
    tags = new JList();
    // One listener serves all three lists and tells them apart by event source.
    final Change change = new Change();
    tags.addListSelectionListener(change);
    panel.add(new JScrollPane(tags),
      new GridBagConstraints(0, 0, 1, 1, 1, 1,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    // events
    
    panel = new JPanel();
    mainTab.addTab(I18n.AToms.trn("{0} type d''événement", "{0} types d''événement", 0L, 0),
      null, panel, null);
    panel.setLayout(new GridBagLayout());
    
    // Entries appear in ordinal order, which lets StartOnEvent convert between list positions and
    // EventType.values().
    eventTypes = new JList(EventType.values());
    eventTypes.addListSelectionListener(change);
    panel.add(new JScrollPane(eventTypes),
      new GridBagConstraints(0, 0, 1, 1, 1, 1,
        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    // cats
    
    panel = new JPanel();
    mainTab.addTab(I18n.AToms.trn("{0} catégorie", "{0} catégories", 0L, 0),
      null, panel, null);
    panel.setLayout(new GridBagLayout());
    
    panel.add(new JLabel(I18n.AToms.tr("Laissez la liste vide pour ignorer les catégories")),
      new GridBagConstraints(0, 0, 2, 1, 0, 0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 4, 0), 0, 0));

    // The model for this list is set later by StartOnEvent's category model, not here.
    categories = new JList();
    categories.addListSelectionListener(change);
    panel.add(new JScrollPane(categories),
      new GridBagConstraints(0, 1, 1, 2, 1, 1,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 4, 4), 0, 0));
    
    addCat = new JButton(ToolkitHelper.getIcon("images/new_cat.gif"));
    addCat.setToolTipText(I18n.AToms.tr("Ajouter une catégorie"));
    panel.add(addCat,
      new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(0, 0, 4, 4), 0, 0));
    
    delCat = new JButton(ToolkitHelper.getIcon("images/delete_cat.gif"));
    delCat.setToolTipText(I18n.AToms.tr("Retirer la catégorie sélectionnée"));
    panel.add(delCat,
      new GridBagConstraints(1, 2, 1, 1, 0, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(0, 0, 4, 4), 0, 0));
    
    subCategories = new JCheckBox(I18n.AToms.tr("Inclure les sous-catégories"));
    panel.add(subCategories,
      new GridBagConstraints(0, 3, 2, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 4), 0, 0));
    
    Utils.pack(this);
  }



  @Override
  protected String close(boolean ok) throws Exception {
    this.ok = ok;
    if(ok) { // verifie!
      // getSelectedIndex returns -1 when nothing is selected, which triggers the message for that
      // list.
      if(tags.getSelectedIndex() < 0) {
        return I18n.AToms.tr("Vous devez sélectionner au moins un type de document.");
      } else if(eventTypes.getSelectedIndex() < 0) {
        return I18n.AToms.tr("Vous devez sélectionner au moins un type d'événement.");
      }
    }
    return null;
  }



  boolean isOK() {
    return ok;
  }



  /**
   * Keeps the tab titles in step with the lists: selected counts for the first two tabs and the
   * number of entries for the categories tab.
   */
  private class Change implements ListSelectionListener {

    public void valueChanged(ListSelectionEvent lse) {
      if(lse.getSource() == tags) {
        final int count = tags.getSelectedIndices().length;
        mainTab.setTitleAt(0,
          I18n.AToms.trn("{0} type de document", "{0} types de document", count, count));
        // An empty selection gets the warning icon because close refuses confirmation without at
        // least one entry here.
        if(count == 0) {
          mainTab.setIconAt(0, ToolkitHelper.getIcon("images/bug.gif"));
        } else {
          mainTab.setIconAt(0, null);
        }
      } else if(lse.getSource() == eventTypes) {
        final int count = eventTypes.getSelectedIndices().length;
        mainTab.setTitleAt(1,
          I18n.AToms.trn("{0} type d''événement", "{0} types d''événement", count, count));
        if(count == 0) {
          mainTab.setIconAt(1, ToolkitHelper.getIcon("images/bug.gif"));
        } else {
          mainTab.setIconAt(1, null);
        }
      } else if(lse.getSource() == categories) {
        // The category count is the model size, not the selection, since the list holds the
        // configured categories; selection events are only the signal to recount.
        final int count = categories.getModel().getSize();
        mainTab.setTitleAt(2,
          I18n.AToms.trn("{0} catégorie", "{0} catégories", count, count));
      }
    }
  }

}
