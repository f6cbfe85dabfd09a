/*
 * Backs a Swing table that edits, for every locale the translator reports, a display name and a
 * URL name held in two translation texts whose ids the subclass supplies through getTranslated.
 * The constructor runs a TraductionLoader through the client translator to fetch the locales, the
 * read, write and manage rights, and the existing strings. It then snapshots the rows as a hash.
 * Cell edits change only the Row objects. save compares a fresh hash with that snapshot to decide
 * whether to create the translation with setTranslated, push both maps with updateText, or detach
 * the translation when every row is empty.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.remote.RunnableClient;
import be.belvino.translate.ClientTranslator;
import be.belvino.users.RightConstants;
import be.belvino.util.StringHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Modele de donnees pour les tables de gestion des traductions.
 */
abstract class TranslationTableModel
          extends AbstractTableModel {
  protected final Params params;
  protected final int id;
  /**
   * Ids of the two texts: index 0 holds the names, index 1 the URL names; null while no
   * translation exists yet.
   */
  int[] trads;
  /**
   * Indexed like trads and filled by TraductionLoader.runClient; both entries are set true when
   * trads is null.
   */
  private boolean[] read;
  private boolean[] write;
  /**
   * True only if both texts are readable, writable and manageable, or if there is no translation
   * yet.
   */
  private boolean manageBoth;
  private final Row[] rows;
  /**
   * Hash of the rows at the last load or save, 0 when every row is empty; save writes only when
   * the current hash differs.
   */
  private long hashCode;

  TranslationTableModel(Params params, int id)
        throws Exception {
    this.params = params;
    this.id = id;

    trads = getTranslated();

    read = new boolean[2];
    write = new boolean[2];
    // The rows below read loader.locales and loader.map, so the loader must have run by the time
    // multipleSend returns.
    TraductionLoader loader = new TraductionLoader(true);
    params.clientTranslator.multipleSend(loader);

    rows = new Row[loader.locales.length];
    for (int i = 0; i < loader.locales.length; i++) {
      String s = null, s1 = null;
      // map[i] stays null when text i is unreadable or no translation exists, which leaves that
      // field null in the row.
      if (loader.map[0] != null) {
        s = StringHelper.clear32(loader.map[0].get(loader.locales[i]));
      }
      // noms officiels des locales

      if (loader.map[1] != null) {
        s1 = StringHelper.simplify(loader.map[1].get(loader.locales[i]));
      }
      // noms URL correspondants

      rows[i] = new Row(loader.locales[i], s, s1);
    }

    // Taken after the rows are filled, so a table nobody edited compares equal in save and nothing
    // is written.
    hashCode = getHashCode();
  }

  public boolean isSimple() {
    if (trads == null) return true; // pas de traduction

    // A row is simple when both strings are null or its URL name equals simplify of its name; a
    // row with only one of them set, or a hand-edited URL name, makes the table not simple.
    for (int i = 0; i < getRowCount(); i++) {
      Row row = rows[i];
      if (row.name == null) {
        if (row.simple != null) return false;
      } else if (row.simple == null) {
        if (row.name != null) return false;
      } else if (!row.simple.equals(StringHelper.simplify(row.name))) return false;
    }
    return true;
  }

  public boolean canReadAny() {
    return read[0] || read[1];
  }

  public boolean canManageBoth() {
    return manageBoth;
  }

  @Override
  public int getColumnCount() {
    // Example: with only the names readable, read is {true, false} and the table has 2 columns,
    // the second showing names.
    return 1 + (read[0] ? 1 : 0) + (read[1] ? 1 : 0);
  }

  @Override
  public int getRowCount() {
    return rows.length;
  }

  @Override
  public Class<?> getColumnClass(int col) {
    return String.class;
  }

  @Override
  public boolean isCellEditable(int row, int col) {
    // la colonne 1 correspond au nom URL quand le nom n'est pas lisible
    switch (col) {
      case 0:
        return false;
      case 1:
        if (read[0]) return write[0] && !isFromXPath(StringHelper.localeToString(rows[row].locale));
      case 2:
        // Reached by fall-through when names are unreadable; URL names are editable only while
        // isManual holds, and names whose locale isFromXPath reports stay locked.
        if (read[1]) return write[1] && isManual();
    }
    return false;

  }

  public abstract boolean isFromXPath(String loc);

  public abstract boolean isManual();

  @Override
  public String getColumnName(int col) {
    // Same fall-through as isCellEditable: headers follow which texts are readable, and "?" marks
    // a column beyond them.
    switch (col) {
      case 0:
        return I18n.AToms.tr("Langue");
      case 1:
        if (read[0]) return I18n.AToms.tr("Nom");
      case 2:
        if (read[1]) return I18n.AToms.tr("Nom URL");
    }
    return "?";
  }

  // complete les valeurs manquantes avec la valeur par defaut
  void prepare() {
    // Blank or whitespace-only defaults become null, so rows with nothing entered stay empty and
    // still hash to 0.
    String defaultName = StringHelper.clear32(getDefault());
    if (defaultName != null) {
      defaultName = defaultName.trim();
      if (defaultName.length() <= 0) defaultName = null;
    }
    String simple = StringHelper.simplify(defaultName);
    for (int i = 0; i < getRowCount(); i++) {
      Row row = rows[i];
      if (row.name == null) row.name = defaultName;
      if (row.simple == null) row.simple = simple;
    }

    fireTableDataChanged();
  }

  @Override
  public void setValueAt(Object value, int row, int col) {
    Row target = rows[row];
    // Input goes through clear32 and is trimmed; an empty result is treated as null, meaning reset
    // this cell.
    String s = value == null ? null : StringHelper.clear32(value.toString()).trim();

    if (s != null && s.length() <= 0) s = null;

    if (col == 1 && write[0]) {
      // Clearing a name restores the trimmed default and, if URL names are writable, recomputes
      // the URL name from it.
      if (s == null) {
        target.name = StringHelper.clear32(getDefault());
        if (target.name != null) {
          target.name = target.name.trim();
          if (target.name.length() == 0) target.name = null;
        }

        if (write[1]) target.simple = StringHelper.simplify(target.name);
      } else {
        target.name = s;
        // In manual mode the URL name is left as typed; otherwise it follows the new name.
        if (!isManual() && write[1]) target.simple = StringHelper.simplify(s);
      }
    } else if ((col == 1 && !read[0]) || (col == 2 && write[1])) {
      if (s == null) s = target.name;
      target.simple = StringHelper.simplify(s);
    }

    fireTableRowsUpdated(row, row);
  }

  @Override
  public Object getValueAt(int row, int col) {
    Row target = rows[row];
    switch (col) {
      case 0:
        return target.locale.getDisplayName();
      case 1:
        if (read[0]) return target.name;
      case 2:
        if (read[1]) return target.simple;
    }
    return "?";
  }

  private long getHashCode() {
    // retourne 0 ssi les lignes de rows sont vides
    long l = 0;
    boolean b = true;
    for (int i = 0; i < getRowCount(); i++) {
      Row row = rows[i];
      if (row.name != null || row.simple != null) b = false;
      // Multiply-and-add over the rows, so the result depends on every row's values and on their
      // order.
      l = l * 256203161L + rows[i].longHashCode();
    }
    if (b) return 0;
    return l;
  }

  protected abstract boolean setTranslated(boolean b)
        throws Exception;

  protected abstract int[] getTranslated()
        throws Exception;

  // retourne le nom a enregistrer quand il n'y en a pas saisi

  protected abstract String getDefault();

  // retourne true ssi une traduction vient d'etre creee

  boolean save(boolean insave)
        throws Exception {
    // When insave is false the hash is forced to 0, which takes the same path as an all-empty
    // table.
    long l = insave ? getHashCode() : 0;
    if (l == 0) {
      // Example: if the rows are empty now and were empty at load, both hashes are 0 and nothing
      // happens. If they are empty now but were not at load, the snapshot is reset and the
      // translation is detached with setTranslated(false), provided one exists.
      if (hashCode == 0) return false;
      hashCode = l;
      return trads != null && setTranslated(false);
    }

    boolean created = false;
    if (trads == null) {
      // creer une correspondance

      if (setTranslated(true)) created = true;
      // The ids must exist after creation; a null here aborts the save.
      trads = getTranslated();
      if (trads == null) throw new NullPointerException();

      // relit les droits maintenant que trads existe
      params.clientTranslator.multipleSend(new TraductionLoader(false));
    }

    // Both maps hold every row, null values included; each map is sent only for a text the user
    // may write.
    if (l != hashCode) {
      HashMap<Locale, String> map1 = new HashMap<Locale, String>(getRowCount());
      HashMap<Locale, String> map2 = new HashMap<Locale, String>(getRowCount());
      for (int i = 0; i < getRowCount(); i++) {
        Row row = rows[i];
        map1.put(row.locale, row.name);
        map2.put(row.locale, row.simple);
      }
      if (write[0]) params.clientTranslator.updateText(trads[0], map1);
      if (write[1]) params.clientTranslator.updateText(trads[1], map2);

      hashCode = l;
    }
    return created;
  }

  /**
   * Lecture des droits et des traductions.
   * Pour l'enregistreur multiple.
   */
  private class TraductionLoader
        implements RunnableClient {
    Locale[] locales;
    Map<Locale, String>[] map = new Map[2];

    // charger aussi les locales et les traductions

    private final boolean loadMaps;

    TraductionLoader(boolean ldm) {
      loadMaps = ldm;
    }

    @Override
    public void runClient()
          throws Exception {
      // Starts true and is cleared by any text that lacks the read, write or manage right.
      manageBoth = true;

      ClientTranslator clientTranslator = params.clientTranslator;
      if (loadMaps) locales = clientTranslator.getLocales();

      if (trads == null) {
        // No translation yet: everything is allowed so the user can create one.
        read[0] = read[1] = write[0] = write[1] = true;

      } else {
        for (int i = 0; i <= 1; i++) {
          if (clientTranslator.hasRightOnText(trads[i], RightConstants.READ)) {
            read[i] = true;
            if (clientTranslator.hasRightOnText(trads[i], RightConstants.WRITE)) {
              write[i] = true;
              if (!clientTranslator.hasRightOnText(trads[i], RightConstants.MANAGE)) manageBoth = false;
            } else write[i] = manageBoth = false;

            // Strings are loaded only for readable texts, and only on the constructor's run, when
            // loadMaps is true.
            if (loadMaps) map[i] = clientTranslator.getTranslationMapLocaleToString(trads[i]);

          } else read[i] = write[i] = manageBoth = false;
        }
      }
    }
  }

  /**
   * Ligne de la table: locale, nom et nom URL.
   */
  private static final class Row {
    final Locale locale;
    String name, simple;

    Row(Locale locale, String name, String simple) {
      this.locale = locale;
      this.name = name;
      this.simple = simple;
    }

    long longHashCode() {
      // Combines the locale hash with StringHelper.longHashCode of the name and of the URL name,
      // using one multiplier at each step.
      return (locale.hashCode() * 236887691L + StringHelper.longHashCode(name)) * 236887691L + StringHelper.longHashCode(simple);
    }
  }
}
