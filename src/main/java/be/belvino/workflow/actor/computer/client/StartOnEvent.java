/*
 * Edits the settings of a start step that fires on document events: document types (tags), event
 * types, categories stored as aliases, and a sub-category flag. edit fills the dialog's lists from
 * the current settings and shows the dialog. Only when the user confirms does it clear the four
 * settings and refill them from the dialog state. The inner list model holds a working copy of the
 * categories sorted by id. Its add and remove buttons edit that copy, and edit turns it back into
 * aliases after confirmation.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.util.Item;
import be.belvino.util.data.SetInt;
import be.belvino.workflow.actor.EventType;
import be.belvino.workflow.editor.WorkflowGraph;
import be.belvino.xml.edit.DialogPickCat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;

public class StartOnEvent extends be.belvino.workflow.actor.computer.StartOnEvent {

  public void edit(Object frame, Object graph) throws Exception {
    final WorkflowGraph g = (WorkflowGraph)graph;

    final StartOnEventInterface dialog = new StartOnEventInterface((JDialog)frame);
    final DefaultListModel dlmTags = new DefaultListModel();
    // selTags collects the model positions of types already in tags; with types [A, B, C] and tags
    // {C}, position 2 is preselected.
    final List<String> types = g.editor.params.clientXML.getAllDocumentTypes();    
    int i = 0;
    final SetInt selTags = new SetInt();
    for(String type : types) {
      dlmTags.addElement(type);
      if(tags.contains(type))
        selTags.add(i);
      i++;
    }
    dialog.tags.setModel(dlmTags);
    dialog.tags.setSelectedIndices(selTags.toArray());
    
    // The set is reused for event types; their list is built from EventType.values(), so an
    // ordinal equals the list position.
    selTags.clear();
    for(EventType type : eventTypes) {
      selTags.add(type.ordinal());
    }
    dialog.eventTypes.setSelectedIndices(selTags.toArray());
    
    // The model installs itself on the category list and hooks both buttons, so it must exist
    // before the dialog is shown.
    final CategoriesModel dlmCats = new CategoriesModel(g.editor.params,
      dialog.categories, dialog.addCat, dialog.delCat);
    dialog.subCategories.setSelected(subCategories);
    dialog.setVisible(true);
    if(dialog.isOK()) {
      // Settings are cleared only on confirmation, so a cancel leaves every setting as it was.
      tags.clear();
      eventTypes.clear();
      categories.clear();
      final int[] tagSel0 = dialog.tags.getSelectedIndices();
      for(int i0 = 0; i0 < tagSel0.length; i0++)
        tags.add(types.get(tagSel0[i0]));
      final int[] eventSel0 = dialog.eventTypes.getSelectedIndices();
      for(int i0 = 0; i0 < eventSel0.length; i0++)
        eventTypes.add(EventType.values()[eventSel0[i0]]);
      for(Item cat : dlmCats.cats) {
        // Each category is saved as its alias when one exists, otherwise as its id as text; for
        // example, id 42 with no alias is saved as "42".
        String alias = g.editor.params.clientXML.getAliasForCategory(cat.id);
        if(alias == null) alias = String.valueOf(cat.id);
        categories.add(alias);
      }
      subCategories = dialog.subCategories.isSelected();
    }
  }



  /**
   * Orders items by ascending id; both the initial sort and binarySearch use it, which keeps cats
   * sorted.
   */
  private static final Comparator<Item> ITEMS_COMPARATOR = new Comparator<Item>() {
    public int compare(Item i1, Item i2) {
      return i1.id - i2.id;
    }};

  /**
   * Backs the category list with a working copy of the categories; the outer settings change only
   * when edit copies this list back.
   */
  private class CategoriesModel extends AbstractListModel implements ActionListener {

    private final Params params;

    private final List<Item> cats;

    private final JList catsList;
    private final JButton addCat;
    private final JButton delCat;

    CategoriesModel(
      Params params,
      JList catsList,
      JButton addCat,
      JButton delCat
    ) throws Exception {
      this.params = params;
      this.cats = new ArrayList<Item>();
      if(!categories.isEmpty()) {
        for(String alias : categories) {
          final int catid = params.clientXML.getCategoryForAlias(alias);
          // An alias with no matching category is skipped and reported, so a confirmed edit drops
          // it from the saved categories.
          if(catid < 0) {
            System.err.println("Category not found for alias " + alias);
            continue;
          }
          final String name = params.clientXML.getCategoryName(catid);
          cats.add(new Item(catid, "(" + catid + ") " + name));
        }
      }
      // The sort is required because actionPerformed inserts with binarySearch, which needs an
      // ordered list.
      Collections.sort(cats, ITEMS_COMPARATOR);

      this.catsList = catsList;
      catsList.setModel(this);
      // Selecting and then clearing fires selection events, which make the dialog's listener show
      // the category count in the tab title.
      if(!cats.isEmpty()) {
        catsList.setSelectedIndex(0);
        catsList.clearSelection();
      }

      this.addCat   = addCat;
      this.delCat   = delCat;

      addCat.addActionListener(this);
      delCat.addActionListener(this);
    }

    public int getSize() {
      return cats.size();
    }

    public Object getElementAt(int idx) {
      return cats.get(idx);
    }

    public void actionPerformed(ActionEvent ae) {
      if(ae.getSource() == addCat) {
        final Item[] newcats;
        try {
          final ArrayList<String> catlist = new ArrayList<String>();
          final boolean ok = DialogPickCat.selectMulti(Utils.getFirstFrameOrDialog(catsList),
            params, null, catlist, null);
          if(!ok) return;
          newcats = new Item[catlist.size()];
          for(int i = 0; i < newcats.length; i++) {
            // Picked ids arrive as strings; a parse or lookup failure lands in the catch, which
            // shows the error and leaves cats unchanged.
            final int id = Integer.parseInt(catlist.get(i));
            final String name = params.clientXML.getCategoryName(id);
            newcats[i] = new Item(id, "(" + id + ") " + name);
          }
        } catch (Exception e) {
          params.showErrorMessage(catsList, e);
          return;
        }
        // New items are sorted ascending, so each insertion lands above the earlier ones and their
        // stored indices stay valid; for example, cats [5, 9] plus [3, 7] gives [3, 5, 7, 9] with
        // indices [0, 2], and an id already present keeps its found index.
        Arrays.sort(newcats, ITEMS_COMPARATOR);

        boolean changed = false;
        final int[] indices = new int[newcats.length];
        for(int i = 0; i < newcats.length; i++) {
          indices[i] = Collections.binarySearch(cats, newcats[i], ITEMS_COMPARATOR);
          if(indices[i] < 0) {
            changed = true;
            indices[i] = -indices[i]-1;
            cats.add(indices[i], newcats[i]);
          }
        }

        if(changed) {
          fireContentsChanged(this, 0, cats.size());
        }
        // Clearing and reselecting highlights both added and already-present items and fires the
        // selection events that refresh the tab count.
        catsList.clearSelection();
        catsList.setSelectedIndices(indices);
      } else if(ae.getSource() == delCat) {
        final int[] indices = catsList.getSelectedIndices();
        if(indices.length > 0) {
          final int oldsize = cats.size();
          Arrays.sort(indices);
          // Removal runs from the highest index down, so each removal leaves the indices still
          // pending untouched; for example, a selection [1, 3] removes 3 first, then 1.
          for(int i = indices.length-1; i >= 0; i--) cats.remove(indices[i]);
          fireContentsChanged(this, 0, oldsize-1);
          catsList.clearSelection();
        }
      }
    }
  }

}
