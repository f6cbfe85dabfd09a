/*
 * Describes, from one XML definition element, the columns and search fields of a document list,
 * and drives both the result table and the search panel from that description. The constructor
 * parses the "label" and "search" children, then restores each column's saved order, width and
 * sort from the client properties; save() writes those three settings back. The table model calls
 * the per-column accessors, getValue() and compare() with model column indexes. fill() builds one
 * Swing component per search field, and getMap() later reads those same components back into a
 * criteria map. getInputStream() then requests either a plain folder listing or a criteria search,
 * and unwraps a gzip response when streaming is enabled.
 */
package be.belvino.xml.edit.module;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.editor.AbstractModule;
import be.belvino.remote.AbstractRequest;
import be.belvino.remote.Client;
import be.belvino.util.Helper;
import be.belvino.util.JDomHelper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.CacheObjectObjectTime;
import be.belvino.util.data.StringPair;
import be.belvino.util.io.ByteArrayStream;
import be.belvino.util.swing.CompositeIcon;
import be.belvino.util.swing.JDateRange;
import be.belvino.util.swing.SimpleSortingTableModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * <P>Représente la structure des données à afficher dans un modèle ou à partir de celles-ci</P>
 * <LI>Données contextuelles</LI>
 * <LI>Champs de recherches</LI>
 * <LI>Colonnes</LI>
 */
public final class Structure
{
    // ------------------
    // Icônes associées

    private static final String PROTOTYPE = "long texte mais pas trop...";
    /**
     * Synthetic tags for the two admin-only fields. getMap() never sends them under these names:
     * it combines the chosen tag and the typed value into a single criterion.
     */
    private static final String ADVANCED_TAG = "ADVANCED_TAG";
    private static final String ADVANCED_VALUE = "ADVANCED_VALUE";

    /**
     * Package-visible base icons for the TYPE column, loaded once per class. Column.getValue()
     * picks one of them and may overlay the mini icons below.
     */
    static final ImageIcon ICON_CATEGORY = ToolkitHelper.getIcon("images/16x16/folder.png");
    static final ImageIcon ICON_FOLDER = ToolkitHelper.getIcon("images/16x16/book.png");
    static final ImageIcon ICON_DELETED = ToolkitHelper.getIcon("images/16x16/page_delete.png");
    static final ImageIcon ICON_DOCUMENT = ToolkitHelper.getIcon("images/16x16/page.png");
    static final ImageIcon ICON_INDEXING = ToolkitHelper.getIcon("images/16x16/hourglass.png");

    /**
     * Small overlay icons that Column.getValue() places on a document's base icon in a
     * CompositeIcon, each at its own position.
     */
    private static final ImageIcon ICON_MINI_MAPPING = ToolkitHelper.getIcon("images/mini_plug.gif");
    private static final ImageIcon ICON_MINI_LOCK = ToolkitHelper.getIcon("images/mini/lock.png");
    private static final ImageIcon ICON_MINI_BROKEN = ToolkitHelper.getIcon("images/mini_broken.gif");
    private static final ImageIcon ICON_MINI_FREEZE = ToolkitHelper.getIcon("images/mini_freeze.gif");
    private static final ImageIcon ICON_MINI_SHORTCUT = ToolkitHelper.getIcon("images/mini/shortcut.png");

    /**
     * Static formatters shared by every instance. Date columns use format_time for today's values
     * and format_date for other days, and Time columns use format_datetime.
     */
    static final DateFormat format_date = DateFormat.getDateInstance(DateFormat.SHORT);
    static final DateFormat format_datetime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    static final DateFormat format_time = new SimpleDateFormat("HH:mm");
    /**
     * Reused by Column.getValue() to split a timestamp into day, month and year, so every call
     * overwrites its time.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * "Today" is captured when this Structure is built, not at each render. A list kept open past
     * midnight still compares dates against the construction day.
     */
    private final int todayY = calendar.get(Calendar.YEAR);
    private final int todayM = calendar.get(Calendar.MONTH);
    private final int todayD = calendar.get(Calendar.DAY_OF_MONTH);
    /**
     * Values of Column.multi, which say how a space-separated multi-value cell is reduced to one
     * string in Column.getValue(String). An unknown or missing "multi" attribute maps to
     * MULTI_ALL.
     */
    private static final int MULTI_ALL = 0;
    private static final int MULTI_FIRST = 1;
    private static final int MULTI_LAST = 2;
    private static final int MULTI_MIN = 3;
    private static final int MULTI_MAX = 4;
    private static final int MULTI_SUM = 5;

    /**
     * The definition element's "id" attribute. It is the suffix of every property key that save()
     * and load() use, so two structures with the same id share saved layouts.
     */
    private final String idc;
    private final Params params;
    /**
     * Taken into account by equals(). It is true when a search context is given or the element has
     * search="always".
     */
    private final boolean searchOnly;
    /**
     * Set by load() to the model index of the column named by the saved sort. It stays 0 and false
     * when no complete sort setting is stored.
     */
    int initialOrder;
    boolean initialReverse;
    /**
     * Search fields in definition order. For administrators the two synthetic advanced fields are
     * appended last, which is also their row order in the advanced panel.
     */
    private final Field fields[];
    /**
     * Both fields are non-null only for administrators. fill() of another Structure reads them
     * from its "model" argument, so they must be checked for null first.
     */
    private final Field advanced_tag, advanced_value;
    private final Column[] columns;
    /**
     * A single map reused by every getMap() call: it is cleared and refilled each time, and the
     * same instance is returned.
     */
    private final Map<String, Object> map = new HashMap<String, Object>();
    private final SearchContext searchContext;
    /**
     * A single static checkbox shared by every Structure. fill() sets it from the saved
     * SUB_CATEGORIES filter, and getMap() reads it to add SUB_CATEGORIES=false when unchecked.
     */
    static final JCheckBox cbSub = new JCheckBox(I18n.AToms.tr("Chercher aussi dans les sous-catégories"), true);

    /**
     * Parses the definition element. An exception while building one column or field is printed
     * and only that entry is dropped. The remaining entries keep their order, and load() runs last
     * because it reorders the finished columns array.
     */
    Structure(Params params, Element child, SearchContext context)
    {
        super();

        this.params = params;
        this.searchContext = context;
        this.idc = child.getAttributeValue("id");
        // A non-null context also forces searchOnly, so a contextual structure never compares
        // equal to a plain one with the same columns.
        this.searchOnly = (context != null) || "always".equals(child.getAttributeValue("search"));
        ArrayList<Object> all = new ArrayList<Object>(16);

        // Les colonnes
        for (Object o : child.getChildren("label"))
        {
            try
            {
                all.add(new Column((Element) o));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The same list is cleared and reused for the fields, so columns and fields never mix.
        this.columns = all.toArray(new Column[all.size()]);
        all.clear();

        // Les champs de recherche
        for (Object o : child.getChildren("search"))
        {
            try
            {
                all.add(new Field((Element) o));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Tag et valeur avancés si c'est un administrateur
        if (params.isAdmin())
        {
            // Both synthetic fields are created with advanced=true, so they only appear in the
            // advanced panel.
            all.add(this.advanced_tag = new Field(ADVANCED_TAG));
            all.add(this.advanced_value = new Field(ADVANCED_VALUE));
        }
        else this.advanced_value = this.advanced_tag = null;

        this.fields = all.toArray(new Field[all.size()]);

        try
        {
            // A failure while restoring saved settings is printed and ignored, leaving columns in
            // definition order with their XML widths.
            load();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Persists the table's current layout under three keys suffixed with idc. The properties are
     * written back only if at least one value differs from what is stored. Nothing is written when
     * there are no columns.
     */
    void save(JTable table) throws Exception
    {
        int size = this.getColumnCount();
        if (size == 0) return;
        Properties props = Client.loadProperties();
        boolean changed = false;

        String old, value, key;
        StringBuffer sb;

        // L'ordre des colonnes
        key = "editor.xml.cols.order." + idc;
        sb = new StringBuffer(128);
        // Stores titles in view order: for each view position, the model index picks the title.
        // For example, dragging "Date" before "Nom" stores "Date;Nom". load() later sorts columns
        // by this list, so model order follows the last view order.
        for (int c = 0; c < size; c++)
        {
            if (c > 0) sb.append(';');
            sb.append(columns[table.convertColumnIndexToModel(c)].title);
        }
        value = sb.toString();
        if (!value.equals(props.getProperty(key)))
        {
            props.setProperty(key, value);
            changed = true;
        }

        // Le dimensions
        key = "editor.xml.cols.width." + idc;
        sb = new StringBuffer(128);
        // Widths are read from the column model by view position, which matches the view-order
        // title list above. load() pairs them by position.
        for (int c = 0; c < size; c++)
        {
            if (c > 0) sb.append(';');
            sb.append(table.getColumnModel().getColumn(c).getWidth());
        }
        value = sb.toString();
        if (!value.equals(props.getProperty(key)))
        {
            props.setProperty(key, value);
            changed = true;
        }

        // le tri courant
        key = "editor.xml.cols.sort." + idc;
        SimpleSortingTableModel ssttm = (SimpleSortingTableModel) table.getModel();
        // Stored as "order;reverse", for example "1;true". load() uses the first number as an
        // index into the saved title list.
        value = ssttm.getOrder() + ";" + ssttm.getReverse();
        if (!value.equals(props.getProperty(key)))
        {
            props.setProperty(key, value);
            changed = true;
        }

        if (changed) Client.saveProperties();
    }

    /**
     * Restores the saved layout. Widths are applied first, matched by title. Columns are reordered
     * only when a sort entry with both tokens is also stored. Any missing key ends the restore
     * early, leaving the rest at its defaults.
     */
    private void load() throws Exception
    {
        if (this.getColumnCount() == 0) return;
        Properties props = Client.loadProperties();

        // Titres
        String lp = "editor.xml.cols.order." + idc;
        String order = props.getProperty(lp);
        // Without a saved title order nothing else is restored, because widths and sort are
        // matched through those titles.
        if (order == null) return;
        final String[] names = Tokenizer.toArray(order, ';');
        if (lp.length() == 0) return;

        // Charge les largeurs
        lp = "editor.xml.cols.width." + idc;
        order = props.getProperty(lp);
        if (order != null)
        {
            Tokenizer tokenizer = new Tokenizer(order, ';');
            for (int pos = 0; tokenizer.hasNext() && pos < names.length; pos++)
            {
                // Each width is clamped to the range 1 to 512: a saved 700 becomes 512 and a saved
                // 0 becomes 1.
                int width = Math.max(1, tokenizer.nextInt());
                width = Math.min(512, width);
                // A saved title that no longer exists (for example after the element changed or
                // the locale translated it differently) has its width skipped.
                Column column = find(names[pos]);
                if (column != null) column.width = width;
            }
        }

        // Charge le tri
        lp = "editor.xml.cols.sort." + idc;
        order = props.getProperty(lp);
        if (order == null) return;

        // Tri
        Tokenizer tokenizer = new Tokenizer(order, ';');
        if (!tokenizer.hasMoreTokens()) return;
        // The sort index refers to the saved title list, not to the current columns array. The
        // title is turned back into an index after sorting.
        String title = names[tokenizer.nextInt()];

        // Ordre
        if (!tokenizer.hasMoreTokens()) return;
        this.initialReverse = "true".equalsIgnoreCase(tokenizer.nextToken());

        // Classe les colonnes
        Arrays.sort(columns, new Comparator<Column>()
        {
            public int compare(Column c1, Column c2)
            {
                // Orders columns by their position in the saved title list. Columns not in the
                // list get 32767 and go last. Arrays.sort on objects is stable, so new columns
                // keep their definition order among themselves.
                int n1 = Helper.indexOf(names, c1.title);
                if (n1 < 0) n1 = 32767;
                int n2 = Helper.indexOf(names, c2.title);
                if (n2 < 0) n2 = 32767;
                return (n1 - n2);
            }
        });

        // Initial index
        for (int n = getColumnCount() - 1; n >= 0; n--)
        {
            // Searches the reordered array, so initialOrder is the restored model index of the
            // sorted column. If the title is absent, initialOrder keeps its previous value.
            if (!columns[n].title.equals(title)) continue;
            initialOrder = n;
            break;
        }
    }

    /**
     * Linear search by translated title from the end, so if two columns share a title the later
     * one wins.
     */
    private Column find(String title)
    {
        for (int n = getColumnCount() - 1; n >= 0; n--)
        {
            if (columns[n].title.equals(title))
            {
                return columns[n];
            }
        }
        return null;
    }

    int getColumnCount()
    {
        return columns.length;
    }

    boolean check(int col)
    {
        // Guards every per-column accessor below. Out-of-range indexes get neutral defaults (32
        // for width, Object.class, "?", null or false) instead of an exception.
        return (col >= 0) && (col < columns.length);
    }

    int getColumnWidth(int col)
    {
        if (!check(col)) return 32;
        return columns[col].width;
    }

    String getColumnType(int col)
    {
        if (!check(col)) return null;
        return columns[col].type;
    }

    boolean isDocumentCategory(int col)
    {
        if (!check(col)) return false;
        return columns[col].isDocumentCategory();
    }

    boolean isTemplate(int col)
    {
        if (!check(col)) return false;
        return columns[col].isTemplate();
    }

    boolean isNumColumn(int col)
    {
        if (!check(col)) return false;
        return columns[col].isNum();
    }

    Class<?> getColumnClass(int col)
    {
        if (!check(col)) return Object.class;
        return columns[col].cl;
    }

    String getColumnName(int col)
    {
        if (!check(col)) return "?";
        return columns[col].title;
    }

    boolean isEditable(int col)
    {
        if (!check(col)) return false;
        return columns[col].editable;
    }

    String getColumnTag(int col)
    {
        if (!check(col)) return null;
        return columns[col].tag;
    }

    /**
     * Delegates to the column, which also sets the renderer's alignment and icon as a side effect,
     * so the renderer must belong to the cell being painted.
     */
    Object getValue(AbstractItemXML xml, int col, JLabel renderer, boolean showIndexing)
    {
        if (!check(col)) return null;
        return columns[col].getValue(xml, renderer, showIndexing);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o)
    {
        // Compares context, searchOnly and the element-wise fields and columns. idc and params are
        // not compared, so two definitions with identical content but different ids are equal.
        if (o == this) return true;
        if (!(o instanceof Structure)) return false;
        Structure model = (Structure) o;
        if (!Helper.equals(model.searchContext, searchContext)) return false;
        if (model.searchOnly != searchOnly) return false;
        if (!Helper.equals(model.fields, fields)) return false;
        if (!Helper.equals(model.columns, columns)) return false;
        return true;
    }

    /**
     * Delegates to Column.compare(). An invalid column leaves items unordered by returning 0.
     */
    int compare(AbstractItemXML o1, AbstractItemXML o2, int col)
    {
        if (!check(col)) return 0;
        return columns[col].compare(o1, o2);
    }

    /**
     * Rebuilds both panels from scratch: each field becomes a label in column 0 and a component in
     * column 1. The previous criteria come from model.getMap(true), which reads model's own
     * components before this method replaces them, so the old values survive when rebuilding.
     */
    void fill(SearchPanel search, Structure model)
    {
        search.simple.removeAll();
        search.advanced.removeAll();
        search.simple.setLayout(new GridBagLayout());
        search.advanced.setLayout(new GridBagLayout());

        // gridy RELATIVE with a fixed gridx puts each label and component one row under the
        // previous one in its column, so each pair forms a new row.
        GridBagConstraints c1 = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        GridBagConstraints c2 = new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        // Données du filtre de recherche
        Map<String, Object> filters = (model == null) ? null : model.getMap(true);
        // Loaded once for the whole loop. It supplies the history lists that loadValues() puts
        // into the free-text combos.
        Properties props = Client.loadProperties();
        for (int n = 0; n < fields.length; n++)
        {
            final Field field = fields[n];
            // La valeur enregistrée
            Object savedValue = (filters == null) ? null : filters.get(field.tag);
            // Les valeurs proposées
            String[] values = field.values;
            boolean editable = false;
            if (values == null)
            {
                try
                {
                    // For TAG and AUTHOR without an XML value list, choices come from the server.
                    // If the request fails, values stays null and the field falls through to the
                    // plain history combo.
                    if ("TAG".equals(field.tag))
                    {
                        SAXBuilder sb = new SAXBuilder();
                        // Pas d'entités externes dans la réponse du serveur
                        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        // Asks the XDB servlet for the list of document types and keeps each
                        // item's "code" attribute.
                        Element rac = sb.build(
                                params.clientXML.getRemoteFile(
                                        "/servlet/XDB?T=LIST&CLASS=be.belvino.xml.db.list.DocTypes")).getRootElement();
                        ArrayList<String> v = new ArrayList<String>(rac.getChildren().size() + 1);
                        // "*" heads the list as the "all types" choice. getMap() drops it for TAG,
                        // so choosing it adds no type filter.
                        v.add("*");
                        for (Object o : rac.getChildren("item"))
                        {
                            v.add(((Element) o).getAttributeValue("code"));
                        }
                        values = v.toArray(new String[v.size()]);
                        editable = true;
                    }
                    else if ("AUTHOR".equals(field.tag))
                    {
                        List vv = params.clientXML.getAllAuthors();
                        int size = vv.size();
                        values = new String[size + 1];
                        // An empty first entry lets the author filter be cleared. Both
                        // server-filled lists stay editable so a value not in the list can still
                        // be typed.
                        values[0] = "";
                        for (int i = 0; i < size; i++) values[i + 1] = (String) vv.get(i);
                        editable = true;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (values != null)
            {
                // Combos built from the XML "values" list are not editable, so only the listed
                // values can be chosen.
                JComboBox jcb = new JComboBox(values);
                if (editable) jcb.setEditable(true);
                field.component = jcb;
                // setSelectedItem on a non-editable combo ignores a value absent from the list, so
                // a stale saved value leaves the first entry selected.
                if (savedValue != null) jcb.setSelectedItem(savedValue);
                // The prototype string fixes the preferred width, so long server lists do not
                // widen the panel.
                jcb.setPrototypeDisplayValue(PROTOTYPE);
            }
            else if (field.tag.equals("DATE") || field.tag.equals("CREATED") || field.tag.endsWith("@ms"))
            {
                // Date-like tags, including any tag ending in "@ms", get a range picker. getMap()
                // sends its value as a StringPair of two bounds.
                JDateRange range = new JDateRange(params);
                field.component = range;
                // Ajoute la valeur si c'est la bonne instance
                if (savedValue instanceof StringPair) range.set((StringPair) savedValue);
            }
            else if (field.tag.equals(ADVANCED_TAG))
            {
                JComboBox jcb;
                // Uses the cached server search-field list when it is available, otherwise an
                // empty editable combo so a tag can still be typed.
                Object[] fields2 = getSearchFields(params);
                if (fields2 == null || fields2.length == 0)
                {
                    jcb = new JComboBox();
                    jcb.setEditable(true);
                }
                else jcb = new JComboBox(fields2);
                field.component = jcb;
                jcb.setPrototypeDisplayValue(PROTOTYPE);
                // Préfère la valeur de l'objet dans ce cas
                if (model != null && model.advanced_tag != null)
                {
                    // The selection is copied from the other model's combo, because getMap() never
                    // stores the advanced tag under its own name.
                    jcb.setSelectedItem(((JComboBox) model.advanced_tag.component).getSelectedItem());
                }
            }
            else if (field.tag.equals("SUB_CATEGORIES"))
            {
                // SUB_CATEGORIES only drives the shared cbSub; no row or component is added,
                // because the loop skips to the next field. Any value other than the string
                // "false" checks the box.
                cbSub.setSelected(!"false".equals(savedValue));
                continue;
            }
            else
            {
                // Default: an editable combo seeded with this tag's search history. "" is selected
                // first so that, with no saved value, the field starts empty instead of showing
                // the latest history entry.
                JComboBox jcb = new JComboBox();
                field.component = jcb;
                jcb.setEditable(true);
                loadValues(props, jcb, field.tag);
                jcb.setSelectedItem("");
                if (savedValue != null) jcb.setSelectedItem(savedValue.toString());
                else if (field.tag.equals(ADVANCED_VALUE) &&
                        model != null &&
                        model.advanced_value != null &&
                        model.advanced_value.component instanceof JComboBox)
                {
                    Object o = ((JComboBox) model.advanced_value.component).getSelectedItem();
                    if (o != null) jcb.setSelectedItem(o);
                }
            }
            // Le label
            JPanel panel = field.advanced ? search.advanced : search.simple;
            // The "advanced" flag decides the panel: fields without it appear in the simple panel,
            // the others in the advanced one.
            JLabel label = new JLabel(field.name + " : ");
            Utils.setFont(label, AbstractModule.MICRO_FONT);
            panel.add(label, c1);
            // Le component
            Utils.setFont(field.component, AbstractModule.MICRO_FONT);
            panel.add(field.component, c2);
            // The component name is set to the tag because getMap() reads the tag back through
            // getName().
            field.component.setName(field.tag);
        }
        // Utilise la petite fonte
        Utils.setFont(search, AbstractModule.MICRO_FONT);
        // Cache les boutons simple / avancé
        if (search.advanced.getComponentCount() == 0)
        {
            // With no advanced field the simple/advanced switch is hidden, since the advanced
            // panel would be empty.
            search.rbSimple.setVisible(false);
            search.rbAdvanced.setVisible(false);
        }
        else
        {
            search.rbSimple.setVisible(true);
            search.rbAdvanced.setVisible(true);
        }
        // Réactualise
        search.simple.revalidate();
        search.advanced.revalidate();
    }

    // Cache avec les serveurs en mémoire
    private static final CacheObjectObjectTime<URL, Object[]> fieldsCache = new CacheObjectObjectTime<URL, Object[]>(
            4, 60 * 1000L);

    /**
     * Returns the server's sorted list of searchable tags plus an empty choice, cached per host
     * URL. It returns null on failure, and fill() then falls back to an editable empty combo. The
     * cached array is shared by every caller.
     */
    private static Object[] getSearchFields(Params params)
    {
        Object[] rep;
        synchronized (fieldsCache)
        {
            // Only cache access is synchronized. Two threads missing at once may both query the
            // server, and the later put wins.
            rep = fieldsCache.get(params.host);
        }
        if (rep != null) return rep;
        try
        {
            Collection v = params.clientXML.getSearchFields(false);
            // The empty entry lets the advanced tag be left blank, which makes getMap() skip the
            // advanced criterion.
            v.add(""); //$NON-NLS-1$
            rep = v.toArray();
            // Sorts by natural order, so every element returned by the server must be mutually
            // comparable, such as all Strings.
            Arrays.sort(rep);
            synchronized (fieldsCache)
            {
                fieldsCache.put(params.host, rep);
            }
            return rep;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * <P>Retourne les réglages courants pour la recherche.<BR>
     * Est aussi stockée dans {@link Structure#map}.</P>
     * @param advanced            Recherche avancée
     * @return les critères de recherche
     */
    private Map<String, Object> getMap(boolean advanced)
    {
        // Efface la map courante
        map.clear();

        // Ajoute toutes les données de l'environnement
        if (searchContext != null)
        {
            // Context criteria come first: each XPath is evaluated against the context document
            // and stored under its key. Field values added later with the same key overwrite them.
            // A failing evaluation stops the remaining context entries but not the field loop.
            try
            {
                // Raw map access is used because the criteria map's types are not declared here.
                for (Object o : searchContext.criteres.entrySet())
                {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                    ((Map) map).put(e.getKey(), JDomHelper.evaluate((JDOMXPath) e.getValue(), searchContext.document));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Recherche dans les sous catégories ?
        if (!cbSub.isSelected()) map.put("SUB_CATEGORIES", "false");

        // Enregistre éventuellement certaines valeurs
        Properties props = null;

        // The advanced tag and value are collected separately and only combined after the loop.
        String advancedTag = null;
        String advancedValue = null;
        for (int n = 0; n < fields.length; n++)
        {
            Field field = fields[n];
            // For a simple search (advanced=false), fields from the advanced panel are ignored
            // even if they hold values.
            if (!advanced && field.advanced) continue;

            JComponent component = field.component;
            // SUB_CATEGORIES has no component of its own; it is read from cbSub above.
            if (component == null) continue;
            // The tag is read back from the component name set in fill(), so a component not built
            // by fill() would give a null tag.
            String tag = component.getName();

            // Requête sur un besoin particulier
            Object value = null;

            if (component instanceof JTextField)
            {
                String str = ((JTextField) component).getText().trim();
                if (str.length() > 0)
                {
                    if (ADVANCED_VALUE.equals(tag)) advancedValue = str;
                    else value = str;
                }
            }
            else if (component instanceof JComboBox)
            {
                // Every combo value is pushed to the search history before filtering. saveValue()
                // ignores non-Strings and blank values, so "*" and other kept Strings are
                // recorded.
                value = ((JComboBox) component).getSelectedItem();

                // Enregistre éventuellement les valeurs
                if (props == null) props = Client.loadProperties();
                saveValue(props, tag, value);

                // Les valeurs toutes possibles pour le tag doivent être enlevées
                if ("*".equals(value) && "TAG".equals(tag))
                {
                    // "*" for TAG means all types, so no TAG criterion is sent.
                    value = null;
                }
                else if (value != null && (!value.equals("*") || !tag.equals("TAG")))
                {
                    // Because the "*"/TAG case was handled just above, this branch runs for any
                    // other non-null value.
                    if (ADVANCED_TAG.equals(tag))
                    {
                        // The advanced tag and value become null when blank. A blank value clears
                        // the advanced criterion even though the field is an editable combo.
                        advancedTag = StringHelper.getStringOrNull(value.toString());
                        value = null;
                    }
                    else if (ADVANCED_VALUE.equals(tag))
                    {
                        advancedValue = StringHelper.getStringOrNull(value.toString());
                        value = null;
                    }
                    else
                    {
                        // Ordinary combo values are trimmed, and a blank becomes null, so an empty
                        // field adds no criterion.
                        value = StringHelper.getStringTrimOrNull(value.toString());
                    }
                }
            }
            else if (component instanceof JDateRange)
            {
                StringPair pair = ((JDateRange) component).get();
                // A date range counts only if at least one bound is set. An open range such as
                // (start, null) is still sent.
                if ((pair != null) && ((pair.s1 != null) || (pair.s2 != null))) value = pair;
            }
            else if (component instanceof JCheckBox)
            {
                if (!((JCheckBox) component).isSelected())
                {
                    value = "false";
                }
            }

            // Only non-null values become criteria, so cleared fields never send empty strings.
            if (value != null)
            {
                map.put(tag, value);
            }
        }

        // Ajoute si nécessaire le tag et la valeur avancée
        if ((advancedTag != null) && (advancedValue != null))
        {
            // Becomes a single criterion keyed by the chosen tag. For example, tag "X" with value
            // "42" adds X=42, replacing any earlier entry under "X".
            map.put(advancedTag, advancedValue);
        }

        // Sauvegarde si nécessaire           
        if (props != null) Client.saveProperties();

        System.out.println("recherche " + map); //$NON-NLS-1$
        return map;
    }

    /**
     * <p>Retourne un élément xml de recherche dans ce contexte de {@link Structure}.</p>
     * @param searchID
     * @param type 0 = browse, 1 = simple, 2 = advanced
     * @return InputStream
     * @throws Exception
     */
    InputStream getInputStream(int searchID, int type) throws Exception
    {
        // Type 0 (browse) without a search context lists the folder given by searchID. A browse
        // inside a context, and all other types, run a criteria search, and only type 2 includes
        // the advanced fields.
        if ((type == 0) && (searchContext == null))
        {
            // Par défaut, utilise la liste d'un répertoire
            return getListInputStream(params, searchID);
        }
        // sinon fait une recherche par critères
        Map map = getMap(type == 2);
        // getMap() also saves the search history as a side effect, so every search request updates
        // the stored properties.
        return getSearchInputStream(params, searchID, map);
    }

    /**
     * <p>Stream de la liste</p>
     * @param params       Les paramètres
     * @param searchID     Le searchID
     * @throws Exception
     */
    public static InputStream getListInputStream(Params params, int searchID) throws Exception
    {
        // In streaming mode the server response is returned as a stream that must begin with a
        // gzip header. Otherwise the whole document is fetched, written out as XML bytes and
        // returned as an in-memory stream.
        if (AbstractRequest.USE_STREAMING)
        {
            InputStream is = params.clientXML.listDocumentsAsStream(null, searchID, false);
            return getGZIPInputStream(is);
        }
        // The non-streaming path returns uncompressed XML, so callers must not expect gzip in that
        // case.
        Document document = params.clientXML.listDocuments(searchID);
        ByteArrayStream bas = new ByteArrayStream();
        (new XMLOutputter()).output(document, bas);

        return bas.getInputStream();
    }

    /**
     * <p>Stream de la recherche</p>
     * @param params
     * @param searchID
     * @param map
     * @throws Exception
     */
    public static InputStream getSearchInputStream(Params params, int searchID, Map<String, Object> map)
            throws Exception
    {
        if (AbstractRequest.USE_STREAMING)
        {
            InputStream is = params.clientXML.searchDocumentsAsStream(null, searchID, map);
            return getGZIPInputStream(is);
        }
        Document document = params.clientXML.searchDocuments(searchID, map);
        ByteArrayStream bas = new ByteArrayStream();
        (new XMLOutputter()).output(document, bas);

        return bas.getInputStream();
    }

    /**
     * @param is     InputStream
     * @return       GZIPInputStream
     */
    public static GZIPInputStream getGZIPInputStream(InputStream is) throws IOException
    {
        // Peeks at the first bytes without consuming them: mark(8), a read of up to 8 bytes, then
        // reset(), so the GZIPInputStream below sees the header again.
        BufferedInputStream bis = new BufferedInputStream(is, 64);
        bis.mark(8);
        byte[] b = new byte[8];
        bis.read(b);
        bis.reset();

        // 0x1f 0x8b is the gzip magic number and 0x08 the deflate method byte. Any other start is
        // treated as an error frame or invalid data.
        if ((b[0] != 0x1f) || (b[1] != (byte) 0x8b) || (b[2] != (byte) 0x08))
        {
            // A DataOutput UTF string starts with a two-byte length. Length 7 followed by '<'
            // matches the 7-character string "<error>", the marker of a server error frame.
            if ((b[0] == 0) && (b[1] == 7) && ((b[2] & 0xFF) == '<'))
            {
                DataInputStream dis = new DataInputStream(bis);
                // The marker is consumed, then a second UTF string carries the error text, which
                // becomes the IOException message. The stream is closed in finally whether or not
                // that read succeeds.
                String message = dis.readUTF();
                if (message.equals("<error>")) //$NON-NLS-1$
                {
                    String error;
                    try
                    {
                        error = dis.readUTF();
                    }
                    finally
                    {
                        bis.close();
                    }
                    throw new IOException(error);
                }
                // Sinon affiche seulement le message
                System.err.println("Unrecognized string from stream: " + message); //$NON-NLS-1$
            }
            // Other data is reported by listing the peeked bytes as unsigned decimals separated by
            // commas, and the stream is closed before throwing.
            StringBuffer sb = new StringBuffer(64);
            sb.append("Invalid data received "); //$NON-NLS-1$
            for (int i = 0; i < b.length; i++)
            {
                if (i > 0) sb.append(',');
                sb.append(b[i] & 0xFF);
            }
            bis.close();
            throw new IOException(sb.toString());
        }

        // Wraps the buffered stream, which was reset to its start, so decompression begins at the
        // gzip header.
        return new GZIPInputStream(bis);
    }

    /**
     * One table column parsed from a "label" element. It decides the cell class, alignment, icon
     * and displayed value, and compares two items on this column for sorting.
     */
    private final class Column
    {
        final String type; // Le type tel que défini dans l'application
        final String name;
        final String baseName;
        final String title; // Le titre traduit
        final String tag;
        /**
         * One of the MULTI_* constants, applied by getValue(String) before display and comparison.
         */
        final int multi;
        /**
         * The class reported to the table: ImageIcon for Icon and Online* types, Boolean for
         * DocumentCategory and Boolean, Integer for Template, String for all others.
         */
        final Class<?> cl;

        final boolean editable;
        /**
         * The only mutable attribute: load() replaces it with the saved width, and save() reads
         * widths from the table instead.
         */
        int width;

        /**
         * A missing "type" throws, and the Structure constructor then drops this column.
         */
        private Column(Element element)
        {
            super();

            this.type = element.getAttributeValue("type");
            if (this.type == null) throw new NullPointerException("type");
            this.name = element.getAttributeValue("name");
            String base = element.getAttributeValue("baseName");
            // baseName defaults to name and is the prefix of server icon paths for Icon and Online
            // columns.
            if (base == null) base = this.name;
            this.baseName = base;

            // A localized displayName child wins. Otherwise a known column code is translated by
            // columnTitle(), and any other name is shown as is.
            String sTitle = displayName(element, I18n.AToms.getLocale());
            if (sTitle == null) sTitle = columnTitle(this.name);
            this.title = sTitle;
            // editable
            editable = "true".equals(element.getAttributeValue("editable"));

            // MULTI
            final String sMulti = element.getAttributeValue("multi");
            // The "multi" value is matched without regard to case, so "first" and "FIRST" both
            // select MULTI_FIRST.
            if (sMulti == null)
            {
                this.multi = MULTI_ALL;
            }
            else if (sMulti.equalsIgnoreCase("FIRST"))
            {
                this.multi = MULTI_FIRST;
            }
            else if (sMulti.equalsIgnoreCase("LAST"))
            {
                this.multi = MULTI_LAST;
            }
            else if (sMulti.equalsIgnoreCase("MIN"))
            {
                this.multi = MULTI_MIN;
            }
            else if (sMulti.equalsIgnoreCase("MAX"))
            {
                this.multi = MULTI_MAX;
            }
            else if (sMulti.equalsIgnoreCase("SUM"))
            {
                this.multi = MULTI_SUM;
            }
            else this.multi = MULTI_ALL;

            // Width
            this.width = StringHelper.parseInt(element.getAttributeValue("width"), 48);

            // Type contextuel
            if (type.equals("Icon") || type.startsWith("Online")) cl = ImageIcon.class;
            else if (type.equals("DocumentCategory")) cl = Boolean.class;
            else if (type.equals("Template")) cl = Integer.class;
            else if (type.equals("Boolean")) cl = Boolean.class;
            else cl = String.class;

            // Tag
            if ((cl == String.class || cl == Boolean.class) && "true".equals(element.getAttributeValue("special")))
            {
                // A tag is kept only for String or Boolean columns marked special="true". Every
                // other column has a null tag.
                this.tag = element.getAttributeValue("tag");
            }
            else this.tag = null;
        }

        /**
         * NUM columns are right-aligned. The check uses the raw name, not the type.
         */
        boolean isNum()
        {
            return name.equals("NUM");
        }

        boolean isDocumentCategory()
        {
            return "DocumentCategory".equals(type);
        }

        boolean isTemplate()
        {
            return "Template".equals(type);
        }

        /**
         * Returns the cell value and configures the shared renderer at the same time. Documents
         * may get an icon, a formatted date or a parsed value. Categories only fill the TYPE, NAME
         * and ID columns, and every other case returns null.
         */
        Object getValue(AbstractItemXML item, JLabel renderer, boolean reallyIndexing)
        {
            if ("Boolean".equals(type)) renderer.setHorizontalAlignment(SwingConstants.CENTER);
            else
            {
                if (this.isNum()) renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                else renderer.setHorizontalAlignment(SwingConstants.LEFT);
            }

            // Alignment is set before any early return, so the renderer is aligned even when the
            // value is null.
            if (item.isDocument())
            {
                // An item whose "indexed" value is "false" is still being indexed. The client
                // property is set in that case whether or not reallyIndexing is true, and only the
                // hourglass icon depends on it.
                boolean indexing = "false".equals(item.getValue("indexed"));
                // The property is set but never cleared here, so renderer code that reuses the
                // label must reset "indexing" itself.
                if (indexing) renderer.putClientProperty("indexing", Boolean.TRUE);
                // Les icones
                if (this.name.equals("TYPE"))
                {
                    Icon aIcon = null;
                    if (item.isDeleted())
                    {
                        aIcon = Structure.ICON_DELETED;
                    }
                    else if (reallyIndexing && indexing)
                    {
                        aIcon = Structure.ICON_INDEXING;
                    }
                    else
                    {
                        if (item.isFolder())
                        {
                            aIcon = Structure.ICON_FOLDER;
                        }
                        else
                        {
                            aIcon = Structure.ICON_DOCUMENT;
                        }

                        // S'il y a quelque chose d'autre
                        CompositeIcon aCIcon = new CompositeIcon(aIcon);
                        // The mapping overlay appears when any bit above the low 24 bits of the
                        // document id is set.
                        if ((item.getIDD() & ~0xffffff) != 0)
                        {
                            aCIcon.add(CompositeIcon.CENTER, Structure.ICON_MINI_MAPPING);
                        }
                        if (item.getValue("alias") != null)
                        {
                            aCIcon.add(0, 8, Structure.ICON_MINI_LOCK);
                        }
                        if ("1".equals(item.getValue("dead")))
                        {
                            aCIcon.add(CompositeIcon.BOTTOM_RIGHT, Structure.ICON_MINI_BROKEN);
                        }
                        if (item.isLink()) aCIcon.add(CompositeIcon.TOP_LEFT, Structure.ICON_MINI_SHORTCUT);
                        if ("1".equals(item.getValue("selected")))
                        {
                            aCIcon.add(CompositeIcon.TOP_RIGHT, Structure.ICON_MINI_FREEZE);
                        }

                        // The composite is used only if at least one overlay was added; otherwise
                        // the plain base icon is shown.
                        if (aCIcon.getComponentCount() > 1) aIcon = aCIcon;
                    }

                    renderer.setIcon(aIcon);

                    // The icon carries the visual, and the returned type string is the cell text.
                    return item.getType();
                }
                else if (this.name.equals("NAME"))
                {
                    return item.toString();
                }
                else if (type.equals("Template"))
                {
                    // Template cells show the referenced id as an Integer, matching the Integer
                    // class reported for this column.
                    String refID = item.getValue("TEMPLATE");
                    if (refID == null) return null;
                    // This parse is outside the try below, so a non-numeric TEMPLATE value
                    // propagates to the caller.
                    return Integer.valueOf(refID);
                }

                // The raw value is first reduced by the multi rule. For example, "3 7 1" with
                // FIRST yields "3", and with SUM on an int column yields "11".
                String obj = getValue(item.getValue(name));
                // Gestion des valeurs nulles
                if (obj == null || obj.length() == 0) return null;

                try
                {

                    // colonne de date
                    if (type.equals("Date"))
                    {
                        renderer.setHorizontalAlignment(SwingConstants.CENTER);
                        // Date values are epoch milliseconds. A timestamp from the construction
                        // day is shown as HH:mm, any other day as a short date.
                        Date d = new Date(Long.parseLong(obj));
                        calendar.setTime(d);
                        // All three parts are compared because the day of the month alone repeats
                        // each month.
                        if (calendar.get(Calendar.DAY_OF_MONTH) == todayD &&
                                calendar.get(Calendar.MONTH) == todayM &&
                                calendar.get(Calendar.YEAR) == todayY)
                        {
                            obj = format_time.format(d);
                        }
                        else
                        {
                            obj = format_date.format(d);
                        }
                    }
                    // colonne de mise à jour ou Création
                    else if (type.equals("Time"))
                    {
                        Date d = new Date(Long.parseLong(obj));
                        obj = format_datetime.format(d);
                        renderer.setHorizontalAlignment(SwingConstants.CENTER);
                    }
                    // L'icône des catégories en ligne
                    else if (type.equals("Icon"))
                    {
                        // The icon file name is baseName followed by the cell value and ".gif",
                        // loaded from the server's /icons/ path.
                        ImageIcon aIcon = ToolkitHelper.getIcon(params.host, "/icons/" + baseName + obj + ".gif");
                        return aIcon;
                    }
                    else if (type.startsWith("Online"))
                    {
                        ImageIcon aIcon = ToolkitHelper.getIcon(params.host, "/icons/" + baseName + obj + ".gif");
                        // If the server icon cannot be loaded, a bundled local image named after
                        // the value is tried instead.
                        if (aIcon == ToolkitHelper.ERROR)
                        {
                            aIcon = ToolkitHelper.getIcon("images/Online" + obj + ".gif");
                        }
                        return aIcon;
                    }
                    // L'indicateur de TAG documentCategory
                    else if (this.isDocumentCategory())
                    {
                        return Boolean.valueOf(obj);
                    }
                    // Les valeurs boolean
                    else if (type.equals("Boolean"))
                    {
                        return Boolean.valueOf(obj);
                    }
                    // Les entiers sont alignés à droite
                    else if (type.equals("int") || name.equals("ID"))
                    {
                        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                    }
                }
                catch (Exception e)
                {
                    // A parse failure is logged and the raw reduced string is returned, so a bad
                    // Date or Time value shows as its digits.
                    e.printStackTrace();
                    System.out.println("colonne: " + type + ":" + obj);
                }
                // Types without special handling, such as int, return the reduced string
                // unchanged. Only their alignment differs.
                return obj;
            }
            else if (item.isCategory())
            {
                // A category fills only the TYPE, NAME and ID columns. Every other column returns
                // null for it.
                if (this.name.equals("TYPE"))
                {
                    renderer.setIcon(Structure.ICON_CATEGORY);
                    return I18n.AToms.tr("Catégorie");
                }
                else if (this.name.equals("NAME")) return item.toString();
                else if (this.name.equals("ID"))
                {
                    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
                    return String.valueOf(item.getIDC());
                }
            }
            // Items that are neither documents nor categories get an empty cell.
            return null;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object o)
        {
            // Equality uses type, translated title and multi only. Width, editability and tag do
            // not affect Structure.equals().
            if (o == this) return true;
            if (!(o instanceof Column)) return false;
            Column c = (Column) o;
            if (!type.equals(c.type)) return false;
            if (!title.equals(c.title)) return false;
            if (multi != c.multi) return false;
            return true;
        }

        /**
         * The helper used by getValue(String) while scanning tokens: true means obj2 replaces obj1
         * as the kept token. A null obj2 is never taken, and a null obj1 always takes obj2. After
         * that, the result depends only on comp's sign and multi.
         */
        private boolean compare(String obj1, String obj2)
        {
            if (obj2 == null) return false;
            if (obj1 == null) return true;
            long comp;
            // Date, Time and int tokens are compared as longs, so a non-numeric token throws
            // NumberFormatException to the caller. Other types compare without regard to case.
            if (type.equals("Date") || type.equals("Time") || type.equals("int"))
            {
                comp = Long.parseLong(obj1) - Long.parseLong(obj2);
            }
            else comp = obj1.compareToIgnoreCase(obj2);
            if (multi == MULTI_MIN) return comp < 0;
            if (multi == MULTI_MAX) return comp > 0;
            return false;
        }


        /**
         * TYPE and NAME compare the item strings, and ID compares document ids for documents and
         * category ids otherwise. Any other column compares two documents by their reduced value,
         * and returns 0 when either item is not a document.
         */
        private int compare(AbstractItemXML o1, AbstractItemXML o2)
        {
            String obj1, obj2;
            if (this.name.equals("TYPE"))
            {
                obj1 = o1.getType();
                obj2 = o2.getType();
            }
            else if (this.name.equals("NAME"))
            {
                obj1 = o1.toString();
                obj2 = o2.toString();
            }
            else if (this.name.equals("ID"))
            {
                // For example, a document with id 12 against a category with id 5 gives 7, so ids
                // are compared across item kinds.
                int id1 = o1.isDocument() ? o1.getIDD() : o1.getIDC();
                int id2 = o2.isDocument() ? o2.getIDD() : o2.getIDC();
                return (id1 - id2);
            }
            else if (!o1.isDocument() || !o2.isDocument()) return 0;
            else
            {
                // Both values go through the multi reduction first, so sorting matches what is
                // displayed.
                obj1 = getValue(o1.getValue(this.name));
                obj2 = getValue(o2.getValue(this.name));
                if (type.equals("Date") || type.equals("Time") || type.equals("int"))
                {
                    // Numeric types sort as longs, with a missing or unparsable value counted as 0
                    // through the helper's default. This avoids string order such as "10" before
                    // "9".
                    long l1 = StringHelper.parseLong(obj1, 0);
                    long l2 = StringHelper.parseLong(obj2, 0);
                    if (l1 > l2) return 1;
                    else if (l1 < l2) return -1;
                    else return 0;
                }
            }
            // Also used for TYPE and NAME. Null handling is left to the helper.
            return StringHelper.compareIgnoreAll(obj1, obj2);
        }

        /**
         * Reduces a space-separated multi-value string according to multi. Null or empty input
         * always gives null, so the cell shows as empty.
         */
        private String getValue(String obj)
        {
            if (obj == null || obj.length() == 0) return null;
            if (multi == MULTI_ALL) return obj;
            // Première valeur
            if (multi == MULTI_FIRST)
            {
                // FIRST returns the first space-separated token, for example "a" from "a b c".
                Tokenizer tokenizer = new Tokenizer(obj, ' ');
                if (!tokenizer.hasMoreTokens()) return null;
                return tokenizer.nextToken();
            }
            // Dernière valeur
            if (multi == MULTI_LAST)
            {
                // LAST keeps overwriting obj, so "a b c" gives "c". A string with no tokens gives
                // null.
                Tokenizer tokenizer = new Tokenizer(obj, ' ');
                obj = null;
                while (tokenizer.hasMoreTokens())
                {
                    obj = tokenizer.nextToken();
                }
                return obj;
            }
            // Plus petite ou plus grande valeur
            if ((multi == MULTI_MIN) || (multi == MULTI_MAX))
            {
                // Scans every token and keeps the one compare() picks. The kept value starts as
                // null, so the first token is always taken.
                String lower = null;
                Tokenizer tokenizer = new Tokenizer(obj, ' ');
                while (tokenizer.hasMoreTokens())
                {
                    obj = tokenizer.nextToken();
                    if (compare(lower, obj)) lower = obj;
                }
                return lower;
            }
            else if (multi == MULTI_SUM)
            {
                // SUM only applies to int columns. Other types give null and an empty cell.
                if (!type.equals("int")) return null;
                // Uniquement pour les entiers
                long sum = 0;
                // Tokens are summed as longs, with an unparsable token counted as 0 through the
                // helper's default. For example, "2 x 5" gives "7".
                Tokenizer tokenizer = new Tokenizer(obj, ' ');
                while (tokenizer.hasMoreTokens())
                {
                    sum += StringHelper.parseLong(tokenizer.nextToken(), 0);
                }
                return String.valueOf(sum);
            }
            return obj;
        }
    }

    /**
     * <p>Mémorise la valeur saisie en tête de l'historique du champ</p>
     * @param props
     * @param key
     * @param value
     */
    private void saveValue(Properties props, String key, Object value)
    {
        // uniquement pour des valeurs string
        if (key == null || !(value instanceof String)) return;
        // Supprime les espaces
        value = StringHelper.getStringTrimOrNull(value.toString());
        // Blank input is not recorded, so the history never holds empty entries.
        if (value == null) return;
        // Préfixe
        key = "searchField." + key;
        // Tableau
        ArrayList<Object> table = new ArrayList<Object>();
        // Charge à partir des préférences
        String loaded = props.getProperty(key, null);
        // The history is a most-recent-first list under "searchField.<tag>". For example, [b, a]
        // plus a becomes [a, b], and a ninth distinct value pushes out the oldest one.
        if (loaded != null) StringHelper.decodeToCollection(loaded, table);
        // Enlève la valeur si elle existe
        table.remove(value);
        // Met la valeur en première position
        table.add(0, value);
        // Maximum 8
        while (table.size() > 8) table.remove(table.size() - 1);
        // Encode vers des préférences
        props.setProperty(key, StringHelper.encodeToString(table));
    }

    /**
     * <p>Charge les valeurs</p>
     * @param props
     * @param jcb
     * @param tag
     */
    private void loadValues(Properties props, JComboBox jcb, String tag)
    {
        // Reads the same "searchField.<tag>" history that saveValue() writes, so the combo lists
        // recent values in most-recent-first order.
        Vector<Object> vv = new Vector<Object>();
        String lp = "searchField." + tag;
        String loaded = props.getProperty(lp, null);
        if (loaded != null)
        {
            vv.addAll(StringHelper.decodeToCollection(loaded, new ArrayList<Object>()));
        }
        // Replacing the model discards any previous items. fill() then selects "" so no history
        // entry is preselected.
        DefaultComboBoxModel dcbm = new DefaultComboBoxModel(vv);
        jcb.setModel(dcbm);
    }

    /**
     * <P>Un champ de recherche.</P>
     */
    final class Field
    {
        /**
         * name is the label shown in the panel, tag is the criterion key, and values is the fixed
         * choice list (null means it comes from the server or the history).
         */
        final String name;
        final String tag;
        final String[] values;
        final boolean advanced;
        /**
         * Created in fill() and read in getMap(). It stays null for SUB_CATEGORIES, and also until
         * fill() has run.
         */
        JComponent component;

        /**
         * Builds a field from a "search" element. A "values" attribute such as "a|b|c" becomes a
         * fixed list, and an empty attribute means none.
         */
        private Field(Element element)
        {
            super();

            String t = displayName(element, I18n.AToms.getLocale());
            if (t == null) t = Structure.this.fieldName(element.getAttributeValue("name"));
            this.name = t;
            this.tag = element.getAttributeValue("tag");
            this.advanced = "true".equalsIgnoreCase(element.getAttributeValue("advanced"));

            String value = element.getAttributeValue("values");
            // Treating an empty attribute as null makes fill() fetch server values or use the
            // history, instead of showing an empty fixed combo.
            if (value == null || value.length() == 0) values = null;
            else values = Tokenizer.toArray(value, '|');
        }

        /**
         * Synthetic field for the admin advanced tag or value. Its label comes from fieldName(),
         * and it has no fixed values.
         */
        private Field(String s)
        {
            super();
            tag = s;
            name = Structure.this.fieldName(s);
            values = null;
            advanced = true; // Toujours
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object o)
        {
            // Equality covers name, tag and the fixed values. The component and the advanced flag
            // are ignored.
            if (o == this) return true;
            if (!(o instanceof Field)) return false;
            Field f = (Field) o;
            if (!name.equals(f.name)) return false;
            if (!tag.equals(f.tag)) return false;
            if (!Helper.equals(values, f.values)) return false;
            return true;
        }
    }

    /**
     * Translated labels for known search tags. Unknown tags are shown as given, and null gives an
     * empty label.
     */
    private String fieldName(String s)
    {
        if (s == null) return "";
        if ("CONTENT".equals(s)) return I18n.AToms.tr("Contenu");
        if ("TYPE".equals(s)) return I18n.AToms.tr("Type");
        if ("AUTHOR".equals(s)) return I18n.AToms.tr("Modifié par");
        if ("ID".equals(s)) return I18n.AToms.tr("Identifiant");
        if ("ADVANCED_TAG".equals(s)) return I18n.AToms.tr("Tag avancé");
        if ("ADVANCED_VALUE".equals(s)) return I18n.AToms.tr("Valeur du tag");
        return s;
    }

    /**
     * The same kind of mapping for column names. It is static because Column titles do not depend
     * on the instance.
     */
    static String columnTitle(String s)
    {
        if (s == null) return "";
        if ("TYPE".equals(s)) return I18n.AToms.tr("Type");
        if ("NUM".equals(s)) return I18n.AToms.tr("Position");
        if ("SCORE".equals(s)) return I18n.AToms.tr("Score");
        if ("NAME".equals(s)) return I18n.AToms.tr("Nom");
        if ("TAG".equals(s)) return I18n.AToms.tr("Tag");
        if ("AUTHOR".equals(s)) return I18n.AToms.tr("Modifié par");
        if ("DATE".equals(s)) return I18n.AToms.tr("Date");
        if ("ID".equals(s)) return I18n.AToms.tr("Identifiant");
        if ("PATH".equals(s)) return I18n.AToms.tr("Chemin");
        return s;
    }

    /**
     * @return Map
     */
    Map<String, String> getTitleToColumn()
    {
        // Maps each translated title back to its column name. If two columns share a title, the
        // later column's name is kept.
        Map<String, String> map = new HashMap<String, String>();
        for (int n = 0; n < columns.length; n++)
        {
            map.put(columns[n].title, columns[n].name);
        }
        return map;
    }

    /**
     * <p>Le nom longue version</p>
     * @param element
     * @param locale
     * @return a java.lang.String value
     */
    private static String displayName(Element element, Locale locale)
    {
        // <displayName xml:lang="fr">Date de création</displayName>
        List<?> elements = element.getChildren("displayName");
        Element elem;
        // With no displayName child the caller falls back to its own translated default.
        if (elements.isEmpty()) return null;
        // A single displayName is used whatever its xml:lang, so the locale only matters when
        // there are several.
        if (elements.size() == 1) return ((Element) elements.get(0)).getText();

        // Sinon selon la locale   
        LocaleMap<String> localeMap = new LocaleMap<String>();
        String value;
        for (Object el : elements)
        {
            elem = (Element) el;
            // xml:lang lives in the XML namespace, so it is read with Namespace.XML_NAMESPACE. An
            // entry without it is stored under a null key as the default.
            value = elem.getAttributeValue("lang", Namespace.XML_NAMESPACE);
            if (value == null) // Valeur par défaut
            {
                localeMap.put(null, elem.getText());
            }
            else
            {
                localeMap.put(StringHelper.parseLocale(value), elem.getText());
            }
        }
        // The final choice for the given locale is left to LocaleMap.get().
        return localeMap.get(locale);
    }
}
