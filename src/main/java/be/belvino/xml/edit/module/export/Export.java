/*
 * Exports documents to CSV, one file per document type, either from a user selection or by walking
 * a category tree from a starting category. The constructor asks which mode to use. Then, on the
 * Swing event thread, it opens the client dialog and hands this object to the client's
 * multipleSend. runClient starts process at the root and closes every Type writer afterwards.
 * process asks once per new type and once per subcategory, keeping the answers in rejected,
 * allTypes, allCats and noCats, and uses doneD and doneC so each document and category is handled
 * once. Each Type asks for its target file and writes a header of column paths, then one line per
 * document built by walking its XML.
 */
package be.belvino.xml.edit.module.export;

import be.belvino.atoms.I18n;
import be.belvino.editor.AbstractWindow;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.data.SetInt;
import be.belvino.util.io.CSVWriter;
import be.belvino.util.swing.CSVParametersDialog;
import be.belvino.xml.edit.module.AbstractItemXML;
import be.belvino.xml.edit.module.ItemXML;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public final class Export
          extends Shared {
  /**
   * Category id where the walk starts; its name begins every path shown to the user.
   */
  private final int root;
  /**
   * Selected documents, or null to export by category.
   */
  private AbstractItemXML[] items;
  private final HashSet<String> rejected = new HashSet<String>();
  // types dont l'export a ete refuse par l'utilisateur ou ignore

  private final SetInt doneD = new SetInt();
  // IDD de fiches traitees

  private final SetInt doneC = new SetInt();
  // categories traitees

  private boolean allTypes;
  private boolean allCats;
  private boolean noCats;

  /**
   * Set by the "Always replace" answer so later existing files are overwritten without asking.
   */
  private boolean replaceAll;

  /**
   * select = categorie de depart.
   */
  public Export(final AbstractWindow w, int select, AbstractItemXML[] items)
        throws Exception {
    super(w);

    root = select;

    // No selection: the category tree is exported without asking.
    if (items == null || items.length == 0) {
      // export de categorie

      this.items = null;
    } else {
      // export de selection

      switch (JOptionPane.showConfirmDialog(w.owner, I18n.AToms.tr("Exporter les fiches sélectionnées ?"), I18n.AToms.tr("Export"), JOptionPane.YES_NO_CANCEL_OPTION)) {
        case JOptionPane.YES_OPTION:
          this.items = items;
          break;
        case JOptionPane.NO_OPTION:
          this.items = null;
          break;
        // Cancel, or closing the question, returns before anything is scheduled, so no export
        // runs.
        default:
          return;
      }
    }

    // Documents of type swingForm are always skipped.
    rejected.add("swingForm");

    // Deferred to the event thread; an error here is shown in a message, not thrown to the caller.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        try {
          client.getDialog();
          client.multipleSend(Export.this);
        } catch (Exception e) {
          params.showErrorMessage(w.owner, e);
        }
      }
    });

  }

  @Override
  protected DecimalFormat getDecimalFormat() {
    return getDecimalFormat(I18n.AToms.tr("Comment souhaitez-vous exporter les nombres décimaux ?"));
  }

  @Override
  public void runClient()
        throws Exception {
    // The root is marked done first so a subcategory listing that repeats it is not walked again.
    doneC.add(root);
    try {
      process(root, client.getCategoryName(root));
    } finally { // fermer les writers

      // Every writer gets a close attempt; only the first failure is kept, and it is rethrown
      // after all have been tried.
      Exception e = null;
      Iterator iter = types.values().iterator();
      while (iter.hasNext()) {
        try {
          ((AbstractType) iter.next()).close();
        } catch (Exception ex) {
          if (e == null) e = ex;
        }
      }

      if (e != null) throw e;
    }
  }

  boolean process(int catId, String catPath)
        throws Exception {
    client.setDialogTitle(I18n.AToms.tr("Catégorie") + ' ' + catPath);

    ArrayList<AbstractItemXML> al;
    if (items == null) {
      // selon categorie

      al = new ArrayList<AbstractItemXML>();
      // Columns 0, 1 and 5 of each listing row feed ItemXML, column 0 being parsed as the IDD.
      for (String[] xx : client.getDocuments(null, catId, false)) {
        al.add(new ItemXML(Integer.parseInt(xx[0]), xx[1], xx[5], null));
      }
    } else {
      // selon liste de fiches

      allTypes = noCats = true;

      // With a selection, allTypes and noCats are set just above, so no type prompt appears and no
      // subcategory is walked; only these documents are exported.
      al = new ArrayList<AbstractItemXML>(Arrays.asList(items));
    }

    for (AbstractItemXML xml : al) { // par fiche

      String type = xml.getType();
      if (rejected.contains(type)) continue;

      int idd = xml.getIDD();
      // Each IDD is written once, even if it appears in several categories: doneD.add returning
      // false skips it.
      if (!doneD.add(idd)) continue;

      // A missing entry means this type has not been answered yet in this run.
      Type t = (Type) types.get(type);
      if (t == null) {
        // nouveau type

        if (!allTypes) {
          // pas d'option "tous les types"

          JOptionPane w1 = new JOptionPane(I18n.AToms.tr("Voulez-vous exporter les fiches de type ''{0}'' ?", new Object[]{type}), JOptionPane.QUESTION_MESSAGE);
          w1.setOptions(new String[]{I18n.AToms.tr("Oui"), I18n.AToms.tr("Non"), I18n.AToms.tr("Tous les types"), I18n.AToms.tr("Annuler")});
          w1.createDialog(client.getDialog(), "Export").setVisible(true);
          String x = (String) w1.getValue();
          // fermeture de la dialogue traitee comme "annuler"

          if (x == null || x.equals(I18n.AToms.tr("Annuler"))) return false;
          // "No" puts the type in rejected so its later documents are skipped silently; Cancel
          // above returns false, which unwinds every recursive process call and ends the export.
          if (x.equals(I18n.AToms.tr("Non"))) {
            rejected.add(type);
            continue;
          }
          if (x.equals(I18n.AToms.tr("Tous les types"))) allTypes = true;
        }

        // Constructing a Type shows the file chooser; if the user backs out, the constructor adds
        // the type to rejected, which the next check catches.
        t = new Type(type);
        // la dialogue d'export de ce type vient d'etre annulee

        if (rejected.contains(type)) continue;

        types.put(type, t);
      }

      // xml.toString() supplies the title written in the second column.
      t.export(idd, xml.toString());
    }

    // A selection export, or an earlier "No category" answer, stops the walk at this level.
    if (noCats) return true;

    // Each category child gives an id and a name; doneC keeps a category from being visited twice.
    for (Element elt : (List<Element>) client.getCategories(catId).getRootElement().getChildren("category")) {
      int id = Integer.parseInt(elt.getAttributeValue("id"));
      if (!doneC.add(id)) continue;

      // Example: catPath "Root" and child name "Red" give "Root/Red", which is shown in the prompt
      // and in the dialog title.
      String path = catPath + '/' + elt.getAttributeValue("name");

      if (!allCats) {
        JOptionPane w1 = new JOptionPane(I18n.AToms.tr("Voulez-vous exporter les fiches de la catégorie\n''{0}'' ?", new Object[]{path}), JOptionPane.QUESTION_MESSAGE);
        w1.setOptions(new String[]{I18n.AToms.tr("Oui"), I18n.AToms.tr("Non"), I18n.AToms.tr("Toutes les catégories"), I18n.AToms.tr("Aucune catégorie"), I18n.AToms.tr("Annuler")});
        w1.createDialog(client.getDialog(), "Export").setVisible(true);
        String x = (String) w1.getValue();
        // fermeture de la dialogue traitee comme "annuler"

        if (x == null || x.equals(I18n.AToms.tr("Annuler"))) return false;
        if (x.equals(I18n.AToms.tr("Non"))) continue;
        // "No category" sets noCats, so every later process call skips its subcategories, and
        // leaves this loop.
        if (x.equals(I18n.AToms.tr("Aucune catégorie"))) {
          noCats = true;
          return true;
        }
        if (x.equals(I18n.AToms.tr("Toutes les catégories"))) allCats = true;
      }

      // Recursion depth follows the category tree; false from any level is passed straight up.
      if (!process(id, path)) return false;
    }
    return true;
  }

  private final class Type
            extends AbstractType {
    /**
     * Fichier CSV de ce type, null si le type est rejete.
     */
    private CSVWriter csv;

    /**
     * One cell per column, reused for every line of this type; its length is fixed by columns when
     * the Type is built.
     */
    private final String[] export = new String[columns.size()];

    Type(String x)
          throws Exception {
      super(x);

      // Process checks rejected before building a Type, so a match here means the superclass
      // constructor added this type; then no file is opened and csv stays null.
      if (rejected.contains(x)) return;

      File csvdir = AbstractWindow.getCurrentDir("export-csv");
      File csvfile = new File(csvdir, x + ".csv");

      // Repeats until a file is accepted or the chooser is dismissed; answering No to replacement,
      // or closing that prompt, shows the chooser again.
      for (; ; ) {
        JFileChooser csvchooser = new JFileChooser(csvdir);
        csvchooser.setDialogTitle(I18n.AToms.tr("Exporter"));
        csvchooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        csvchooser.setSelectedFile(csvfile);

        if (csvchooser.showSaveDialog(client.getDialog()) != JFileChooser.APPROVE_OPTION || csvchooser.getSelectedFile() == null) break;

        csvfile = csvchooser.getSelectedFile();

        if (csvfile.exists() && !replaceAll) {
          JOptionPane w = new JOptionPane(I18n.AToms.tr("Remplacer le fichier déjà existant ?"), JOptionPane.QUESTION_MESSAGE);
          w.setOptions(new String[]{I18n.AToms.tr("Oui"), I18n.AToms.tr("Non"), I18n.AToms.tr("Toujours remplacer")});
          w.createDialog(client.getDialog(), I18n.AToms.tr("Confirmation")).setVisible(true);
          String y = (String) w.getValue();
          if (y == null || y.equals(I18n.AToms.tr("Non"))) continue;

          if (y.equals(I18n.AToms.tr("Toujours remplacer"))) replaceAll = true;
        }

        // The CSV settings are asked for once and shared by later types; a null answer shows the
        // chooser again.
        if (csvparams == null) { // 1ere fois
          csvparams = CSVParametersDialog.getCSVParametersWithCharset(client.getDialog());
        }

        if (csvparams != null) {
          AbstractWindow.setCurrentDir("export-csv", csvfile.getParentFile());
          // The writer uses the charset in csvparams.o1 and passes the two entries of csvparams.o2
          // to CSVWriter.
          csv = new CSVWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvfile), csvparams.o1)), csvparams.o2[0], csvparams.o2[1]);

          // Header row: each column's path at its index.
          for (Column c : columns.values()) {
            export[c.index] = c.path;
          }
          csv.putLine(export);
          return;
        }
      }

      // export annule
      rejected.add(x);
    }

    @Override
    protected void reject() {
      // Marks the type as rejected so process skips its documents, then warns the user.
      rejected.add(tag);
      JOptionPane.showMessageDialog(client.getDialog(),
            I18n.AToms.tr("Le type ''{0}'' ne peut être exporté, pas de formulaire trouvé.", new Object[]{tag}),
            I18n.AToms.tr("Exporter"), JOptionPane.WARNING_MESSAGE);

    }

    @Override
    protected void close()
          throws IOException {
      if (csv != null) csv.close(true);
      // non cree si rejete
    }

    void export(int idd, String title)
          throws Exception {
      client.setDialogTitle("Fiche " + idd + ": " + title);

      Document xml = client.getDocument(idd);

      // Cells are cleared so values from the previous document do not carry into this line.
      for (int i = 0; i < export.length; i++) {
        export[i] = null;
      }

      exportElement(idd, xml.getRootElement(), null, false);

      // Columns 0 and 1 are overwritten with the IDD and the title after the walk, whatever the
      // walk put there.
      export[0] = String.valueOf(idd);
      export[1] = String.valueOf(title);

      csv.putLine(export);
    }

    private void exportElement(int id, Element elt, String parent, boolean told)
          throws Exception {
      // parent is the path key built from the root down; the root's own name starts it, and its
      // translate attribute is not checked.
      if (parent == null) {
        // depart

        parent = elt.getName();

      } else if ("true".equals(elt.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
        // les enfants portent les traductions

        told = true;

      } else {
        // An ordinary element appends its name, and if its parent had translate="true" it also
        // appends its xml:lang value or "def". Example: root wine, a translate element under it,
        // and that element's child text with xml:lang fr give the key wine/text@fr, since the
        // translate element adds no segment. told is cleared so only that one level gets the
        // suffix.
        parent += '/' + elt.getName();

        if (told) { // ajout de la locale de tag
          String s = elt.getAttributeValue("lang", Namespace.XML_NAMESPACE);
          parent += '@' + (s == null ? "def" : s);
          told = false;
        }
      }

      Column c = columns.get(parent);

      // c.export receives the cell's current value and its result replaces it, so an element
      // repeated at the same path goes through the same cell.
      if (c != null) { // depose sa valeur

        export[c.index] = c.export(id, elt, export[c.index]);

      } else {
        // essai d'obtenir deux coordonnees

        String s = specials.get(parent);

        // A path marked Geo in specials fills two columns, keyed by the path plus @latitude and
        // @longitude, from the same element.
        if (s != null && s.equals("Geo")) {
          c = columns.get(parent + "@latitude");
          if (c != null) export[c.index] = c.export(id, elt, export[c.index]);

          c = columns.get(parent + "@longitude");
          if (c != null) export[c.index] = c.export(id, elt, export[c.index]);

        }
      }

      // Children inherit the path and the told flag; recursion depth follows the depth of the XML.
      for (Element elt2 : (List<Element>) elt.getChildren()) {
        exportElement(id, elt2, parent, told);
      }
    }

  }
}
