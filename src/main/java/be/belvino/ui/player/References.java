/*
 * Lists the documents linked to one document id in a Swing table and shows the name column as
 * clickable links that open an editor. The inner Model keeps one row per link, holding its id,
 * document type and display path. It fills those rows in runClient, which the remote client runs
 * when the table first gets an ancestor and again after an edit that returns true. Callers should
 * call set before the table is added to a window, because the first load only starts when params
 * is already present. The column count and the link column both depend on whether exactly one
 * document type is configured.
 */
package be.belvino.ui.player;

import be.belvino.atoms.I18n;
import be.belvino.atoms.Params;
import be.belvino.awt.Utils;
import be.belvino.remote.RunnableClient;
import be.belvino.util.Item;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;
import be.belvino.util.data.StringTriple;
import be.belvino.util.swing.SimpleSortingTableModel;
import be.belvino.xml.edit.Editor;
import be.belvino.xml.text.form.swing.SwingItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableCellRenderer;

public final
class References
  extends JTable
  implements SwingItem.LargeText
{
  /**
   * One renderer instance serves as the link column's cell renderer and as the table's mouse
   * listener; it is installed again each time the structure changes.
   */
  private final LinkRenderer renderer;
  private final Model        model;
  /**
   * Number of rows added on top of the base preferred height.
   */
  private int                visibleRowCount = 8;   // NOSONAR
  /**
   * Count of leading path parts dropped from each displayed path; 0 keeps them all.
   */
  private int                cutpath         = 0;
  /**
   * Maximum length of each path part; 0 disables truncation.
   */
  private int                partmaxlength   = 0;

  private Params             params;
  /**
   * Id whose links are listed; runClient loads nothing when it is 0 or negative.
   */
  private int                idd;
  /**
   * Allowed document types in insertion order; null means no filtering, so every linked type is
   * listed.
   */
  private Set<String>        documenttype    = null;

  /* -------------------------------------------------------------------------------------------------------- */

  public
  References()
  {
    this.model = new Model(this);
    this.renderer = new LinkRenderer();
    // Adding the table to a visible hierarchy triggers the first remote load through
    // Model.ancestorAdded.
    this.addAncestorListener(this.model);
  }

  /* -------------------------------------------------------------------------------------------------------- */

  public int getVisibleRowCount()
  {
    return this.visibleRowCount;
  }

  public void setVisibleRowCount(final int visibleRowCount)
  {
    this.visibleRowCount = visibleRowCount;
  }

  public int getCutPath()
  {
    return this.cutpath;
  }

  public void setCutPath(final int cutpath)
  {
    this.cutpath = cutpath;
  }

  public int getPartMaxLength()
  {
    return this.partmaxlength;
  }

  public void setPartMaxLength(final int partmaxlength)
  {
    this.partmaxlength = partmaxlength;
  }

  /**
   * Joins the types back with ';' in their original order, so "A;B" is returned as "A;B"; returns
   * "" when no filter is set.
   */
  public String getDocumentType()
  {
    if (this.documenttype == null)
      return "";
    final StringBuffer buffer = new StringBuffer();
    for (final Iterator i = this.documenttype.iterator(); i.hasNext();) {
      buffer.append((String) i.next());
      if (i.hasNext())
        buffer.append(';');
    }
    return buffer.toString();
  }

  public boolean isSingleType()
  {
    return (this.documenttype != null) && (this.documenttype.size() == 1);
  }

  public void setDocumentType(final String v)
  {
    // A null or empty value clears the filter. The structure is refired because the column count
    // changes with isSingleType.
    if ((v != null) && (v.length() > 0)) {
      this.documenttype = new LinkedHashSet<String>();
      Tokenizer.addToCollection(v, ';', this.documenttype);
    }
    else
      this.documenttype = null;
    this.model.fireTableStructureChanged();
  }

  /* -------------------------------------------------------------------------------------------------------- */

  @Override
  public Dimension getPreferredSize()
  {
    final Dimension ps = super.getPreferredSize();
    // Reserves room for visibleRowCount rows plus margins and the header. For example, with row
    // height 16, margin 1, header 20 and 8 rows, the height grows by 128 + 3 + 20 = 151.
    if ((ps != null) && (ps.height > 0))
      ps.height += (this.visibleRowCount * this.getRowHeight()) + (3 * this.getRowMargin())
                   + this.getTableHeader().getHeight();
    return ps;
  }

  /* -------------------------------------------------------------------------------------------------------- */

  public void set(final Params params,
                  final int idd)
  {
    // Columns are rebuilt only when a different Params object arrives. A new idd is stored without
    // reloading.
    if (this.params != params) {
      this.params = params;
      this.model.fireTableStructureChanged();
    }
    this.idd = idd;
  }

  /* -------------------------------------------------------------------------------------------------------- */

  private final
  class LinkRenderer
    extends DefaultTableCellRenderer
    implements MouseListener,
    MouseMotionListener
  {
    LinkRenderer()
    {
      super();
      this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      References.this.addMouseListener(this);
      References.this.addMouseMotionListener(this);
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table,
                                                   final Object obj,
                                                   final boolean selected,
                                                   final boolean focused,
                                                   final int row,
                                                   final int column)
    {
      super.getTableCellRendererComponent(table, obj, selected, focused, row, column);
      this.setForeground(Color.BLUE);
      // Wraps the escaped text in an HTML anchor so it looks like a link; null cells render as
      // empty.
      this.setValue(obj == null ? "" : "<html><a href=\"\">" + StringHelper.noSpecial(obj.toString()) + "</a></html>");
      return this;
    }

    private int getLinkColumn()
    {
      // The "Nom" column is index 1 in the two-column layout and index 2 in the three-column
      // layout.
      return (isSingleType() ? 1 : 2);
    }

    public void
          mouseClicked(final MouseEvent ev)
    {
      try {
        final Point p = ev.getPoint();
        final int row = rowAtPoint(p);
        // Sorting reorders v itself through swap, so the view row is used directly as an index
        // into v.
        if ((row >= 0) && (params != null) && (columnAtPoint(p) == getLinkColumn())) {
          StringTriple si = model.getValueAt(row);
          // Opens the editor on the row's document type and numeric id. When the editor returns
          // true, the list is reloaded through the client.
          if (Editor.edit(Utils.getFirstFrameOrDialog(References.this),
                          params,
                          si.s2,
                          Integer.parseInt(si.s1),
                          -1))
            params.clientXML.multipleSend(model);
        }
      }
      catch (final Exception ex) {
        params.showErrorMessage(this, ex);
      }
    }

    @Override
    public void mousePressed(final MouseEvent ev)
    {
    }

    @Override
    public void mouseReleased(final MouseEvent ev)
    {
    }

    @Override
    public void mouseEntered(final MouseEvent ev)
    {
    }

    @Override
    public void mouseExited(final MouseEvent ev)
    {
    }

    @Override
    public void mouseDragged(final MouseEvent ev)
    {
    }

    @Override
    public void
          mouseMoved(final MouseEvent ev)
    {
      Point p = ev.getPoint();
      int row = rowAtPoint(p);
      // The cursor becomes a hand only over an existing row of the link column; everywhere else it
      // is a text cursor.
      int c = Cursor.TEXT_CURSOR;
      if ((row >= 0) && (columnAtPoint(p) == getLinkColumn()) && (row < model.getRowCount()))
        c = Cursor.HAND_CURSOR;
      References.this.setCursor(Cursor.getPredefinedCursor(c));
    }
  }

  /* -------------------------------------------------------------------------------------------------------- */

  private final
  class Model
    extends SimpleSortingTableModel
    implements RunnableClient,
    AncestorListener
  {
    private final ArrayList<StringTriple> v = new ArrayList<StringTriple>();

    public
    Model(final JTable table)
    {
      super(table);
      table.setModel(this);
    }

    @Override
    public int getRowCount()
    {
      return this.v.size();
    }

    @Override
    public int getColumnCount()
    {
      // With a single configured type the Type column is dropped, because every row would show the
      // same value.
      return References.this.isSingleType() ? 2 : 3;
    }

    @Override
    public Class getColumnClass(final int c)
    {
      return String.class;
    }

    @Override
    public String getColumnName(final int c)
    {
      String r;
      if (References.this.isSingleType())
        switch (c) {
        case 0:
          r = I18n.AToms.tr("Catégorie");
          break;
        case 1:
          r = I18n.AToms.tr("Nom");
          break;
        default:
          r = null;
          break;
      }
      else
        switch (c) {
        case 0:
          r = I18n.AToms.tr("Type");
          break;
        case 1:
          r = I18n.AToms.tr("Catégorie");
          break;
        case 2:
          r = I18n.AToms.tr("Nom");
          break;
        default:
          r = null;
          break;
      }
      return r;
    }

    private StringTriple getValueAt(final int rowIndex)
    {
      return this.v.get(rowIndex);
    }

    @Override
    public Object getValueAt(final int rowIndex,
                             final int columnIndex)
    {
      final StringTriple si = getValueAt(rowIndex);
      if (isSingleType())
        switch (columnIndex) {
        case 0:
          // The category is everything before the last backslash, and the name is everything after
          // it. For "A \ B \ C" that gives "A \ B" and "C". When there is no backslash, the
          // category is "" and the name is the whole path.
          return si.s3.substring(0, Math.max(0, si.s3.lastIndexOf('\\'))).trim();
        case 1:
          return si.s3.substring(si.s3.lastIndexOf('\\') + 1).trim();
        default:
          break;
      }
      else
        switch (columnIndex) {
        case 0:
          return si.s2;
        case 1:
          return si.s3.substring(0, Math.max(0, si.s3.lastIndexOf('\\'))).trim();
        case 2:
          return si.s3.substring(si.s3.lastIndexOf('\\') + 1).trim();
        default:
          break;
      }
      return null;
    }

    @Override
    protected void swap(int aIndex,
                        int bIndex)
    {
      // Called by the sorting base class to reorder the backing list in place.
      StringTriple a = this.v.get(aIndex);
      StringTriple b = this.v.get(bIndex);
      this.v.set(aIndex, b);
      this.v.set(bIndex, a);
    }

    public void runClient() throws Exception {
      try {
        // The list is cleared first so it ends up empty even on the early return. The finally
        // block refreshes the table on success, early return or exception.
        this.v.clear();
        if ((params == null) || (idd <= 0))
          return;
        // Ids are collected so all document types come back in one call; names[i] belongs to the
        // i-th link.
        List _links = params.clientXML.getLinksToWithName(idd);
        if (_links != null) {
          StringBuffer sb = new StringBuffer();
          int length = _links.size();
          int[] links = new int[length];
          for (int i = 0; i < length; i++)
            links[i] = ((be.belvino.util.Item) (_links.get(i))).id;
          String[] names = params.clientXML.getDocumentTypes(links);
          for (int i = 0; i < length; i++) {
            be.belvino.util.Item l = (be.belvino.util.Item) _links.get(i);
            String name = names[i];
            // Links whose type is not in the filter are skipped.
            if ((documenttype == null) || (documenttype.contains(name))) {
              String s = l.name;
              if ((cutpath > 0) || (partmaxlength > 0)) {
                // path parts are separated by a backslash, optionally surrounded by whitespace
                String[] p = s.split("\\s*\\\\\\s*");
                sb.setLength(0);
                // Parts before cutpath are dropped and the rest are rejoined with " \ ".
                for (int j = cutpath; j < p.length; j++) {
                  if (j > cutpath)
                    sb.append(" \\ ");
                  // Limits above 6 keep limit-3 characters plus "...", so with 8, "Documents"
                  // becomes "Docum...". Limits of 5 or 6 keep limit-3 characters plus "..", so
                  // with 5, "Archive" becomes "Ar..". Smaller limits just cut the part, with no
                  // dots.
                  if ((partmaxlength > 0) && (partmaxlength < p[j].length())) {
                    if (partmaxlength > 6)
                      sb.append(p[j].substring(0, partmaxlength - 3)).append("...");
                    else if (partmaxlength > 4)
                      sb.append(p[j].substring(0, partmaxlength - 3)).append("..");
                    else
                      sb.append(p[j].substring(0, partmaxlength));
                  }
                  else
                    sb.append(p[j]);
                }
                s = sb.toString();
              }
              // Stores the id as text, the document type and the shortened path, in that order.
              this.v.add(new StringTriple(String.valueOf(l.id),
                                          name,
                                          s));
            }
          }
        }
      }
      finally {
        this.fireTableDataChanged();
      }
    }

    @Override
    public
    void ancestorAdded(final AncestorEvent ev)
    {
      // Loads once, the first time the table gets an ancestor while params is set. The listener is
      // then removed even if the send failed. If params is null at that point, the listener stays
      // and the load is tried on the next add.
      if (params != null) {
        try {
          params.clientXML.multipleSend(I18n.AToms.tr("Chargement des références"),
                                        model);
        }
        catch (final Exception ex) {
          params.showErrorMessage(References.this, ex);
        }
        References.this.removeAncestorListener(this);
      }
    }

    @Override
    public
    void ancestorMoved(final AncestorEvent ev)
    {
    }

    @Override
    public
    void ancestorRemoved(final AncestorEvent ev)
    {
    }

    @Override
    public
    void fireTableStructureChanged()
    {
      // The base call lets the table rebuild its columns, so the link renderer must be reinstalled
      // on the current link column.
      super.fireTableStructureChanged();
      if (isSingleType())
        References.this.getColumnModel().getColumn(1).setCellRenderer(renderer);
      else
        References.this.getColumnModel().getColumn(2).setCellRenderer(renderer);
    }
  }
}
