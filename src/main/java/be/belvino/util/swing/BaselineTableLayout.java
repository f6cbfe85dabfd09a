/*
 * Lays out a JPanel as a grid with a fixed number of columns. Rows are built through
 * row().add(...), and a cell may span several columns. Each layout call first runs prepare to
 * cache every cell's min, preferred and max sizes and the row-ratio total, then measures the grid
 * with LayoutMinimum or LayoutPreferred. If the preferred size fits, the preferred widths and
 * heights are used; otherwise the minimum ones are. Spare width goes to columns by their ratios
 * and spare height to rows by theirs. Within a row, components that report a baseline are shifted
 * so their baselines line up.
 */
package be.belvino.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.layout.Baseline;

public final class BaselineTableLayout implements LayoutManager
{
  /**
   * Gap in pixels between cells and also along each inner edge of the panel.
   */
  public static final int DEFAULT_SPACE = 2;
  /**
   * Zero size shared by filler components and by invisible components.
   */
  private static final Dimension EMPTY = new Dimension();
  /**
   * A separate String instance, so the identity check in addLayoutComponent passes only for
   * Row.add. Even a caller passing the literal text "constraint" is rejected.
   */
  private final String constraint = new String("constraint");
  private final JPanel panel;
  private final int cols;
  private final int space;
  private final float[] ratios;
  /**
   * Defaults to 0, which is SwingConstants.CENTER, so a column is centred until set otherwise.
   */
  private final int[] aligns;
  private final ArrayList<Row> rows = new ArrayList<Row>();
  /**
   * sumH is the total of the column ratios and is recomputed in setColumnRatio. sumV is the total
   * of the row ratios and is recomputed by prepare.
   */
  private float sumH;
  private float sumV;

  public BaselineTableLayout(final JPanel panel, final int cols, final int space)
  {
    if (space < 0)
    {
      throw new IllegalArgumentException("invalid space " + space);
    }
    if (cols <= 0)
    {
      throw new IllegalArgumentException("invalid column count " + cols);
    }
    this.cols = cols;
    ratios = new float[cols];
    aligns = new int[cols];
    this.space = space;
    this.panel = panel;
    // Takes over the panel: its existing children are removed and this object becomes its layout.
    panel.removeAll();
    panel.setLayout(this);
    panel.revalidate();
  }

  public BaselineTableLayout(final JPanel panel, final int cols)
  {
    this(panel, cols, DEFAULT_SPACE);
  }

  /**
   * Sets up a two-column label and field form. Labels are right-aligned, and the left-aligned
   * second column gets all spare width because it alone has a ratio.
   */
  public BaselineTableLayout(final JPanel panel)
  {
    this(panel, 2);
    setColumnAlign(0, SwingConstants.RIGHT);
    setColumnAlign(1, SwingConstants.LEFT);
    setColumnRatio(1, 1);
  }

  public JPanel getPanel()
  {
    return panel;
  }

  public float getColumnRatio(final int col)
  {
    return ratios[col];
  }

  public void setColumnRatio(final int col, final float ratio)
  {
    if (ratio < 0)
    {
      throw new IllegalArgumentException("invalid column ratio " + ratio);
    }
    ratios[col] = ratio;
    // The total is rebuilt from all columns so the distribution in layoutContainer uses current
    // weights.
    sumH = 0;
    for (int i = 0; i < cols; i++)
    {
      sumH += ratios[i];
    }
    panel.revalidate();
  }

  public int getColumnAlign(final int col)
  {
    return aligns[col];
  }

  public void setColumnAlign(final int col, final int align)
  {
    if (align != SwingConstants.LEFT &&
        align != SwingConstants.CENTER &&
        align != SwingConstants.RIGHT)
    {
      throw new IllegalArgumentException("invalid column align " + align);
    }
    aligns[col] = align;
    panel.revalidate();
  }

  /**
   * Only validates the addition. The component is recorded in a Row by Row.add right after
   * panel.add returns, so this loop catches a component that is already placed in an earlier cell.
   */
  public void addLayoutComponent(final String constraint, final Component component)
  {
    if (constraint != this.constraint)
    {
      throw new IllegalArgumentException("use one of row() method");
    }

    if (!(component instanceof JComponent))
    {
      throw new IllegalArgumentException("layout only accepts JComponents");
    }

    for (Row row : rows)
    {
      for (int col = 0; col < cols; col++)
      {
        if (row.columns[col] != null)
        {
          if (row.columns[col].component == component)
          {
            throw new IllegalArgumentException("component already in layouts");
          }
        }
      }
    }

    panel.revalidate();
  }

  public void removeLayoutComponent(final Component component)
  {
    if (component instanceof JComponent)
    {
      for (Row row : rows)
      {
        for (int col = 0; col < cols; col++)
        {
          if (row.columns[col] != null)
          {
            if (row.columns[col].component == component)
            {
              // The cell gets an empty filler instead of being cleared, so the cells after it in
              // the row still lay out. Only the first match is replaced.
              row.columns[col].component = new Box.Filler(EMPTY, EMPTY, EMPTY);
              panel.revalidate();
              return;
            }
          }
        }
      }
    }
  }

  public void layoutContainer(final Container container)
  {
    if (container != panel)
    {
      throw new IllegalStateException("invalid parent");
    }

    if (panel.getComponentCount() <= 0)
    {
      return;
    }

    synchronized (panel.getTreeLock())
    {
      prepare();

      Layout minLayout = new LayoutMinimum();
      Layout prefLayout = new LayoutPreferred();

      Insets insets = panel.getInsets();
      Dimension size = panel.getSize();
      size.width -= insets.left + insets.right;
      size.height -= insets.top + insets.bottom;

      int[] widths;
      // A negative value means even the preferred widths do not fit. Then the minimum widths are
      // used, and if those overflow too, no spare width is shared out.
      int space = size.width - prefLayout.dimension.width;
      if (space >= 0)
      {
        widths = prefLayout.widths;
      }
      else
      {
        widths = minLayout.widths;
        space = size.width - minLayout.dimension.width;
      }
      // Each column gets a share of the space left, weighted by its part of the ratio total left,
      // so rounding leftovers go to the last weighted column. With space 10 and ratios {0,1,1}: 0,
      // then round(10*1/2)=5, then round(5*1/1)=5. The widths array belongs to the freshly built
      // Layout, so adding to it in place is harmless.
      if (space > 0 && sumH > 0)
      {
        float tmpSumH = sumH;
        for (int i = 0; i < cols; i++)
        {
          int ns = Math.round(space * (ratios[i] / tmpSumH));
          widths[i] += ns;
          space -= ns;
          tmpSumH -= ratios[i];
        }
      }

      int[] heights;
      space = size.height - prefLayout.dimension.height;
      if (space >= 0)
      {
        heights = prefLayout.heights;
      }
      else
      {
        heights = minLayout.heights;
        space = size.height - minLayout.dimension.height;
      }
      int rowSz = rows.size();
      // Row heights get spare height the same way, weighted by each row's ratio.
      if (space > 0 && sumV > 0)
      {
        float tmpSumV = sumV;
        for (int i = 0; i < rowSz; i++)
        {
          Row r = rows.get(i);
          int ns = Math.round(space * (r.ratio / tmpSumV));
          heights[i] += ns;
          space -= ns;
          tmpSumV -= r.ratio;
        }
      }

      // per column: row top, row height, component height, baseline
      int[][] lineInfo = new int[cols][4];

      // Rows start below the top inset plus one gap, and each row starts right of the left inset
      // plus one gap.
      int y = insets.top + this.space;
      for (int i = 0; i < rowSz; i++)
      {
        Row r = rows.get(i);
        int x = insets.left + this.space;
        int maxBaseline = 0;
        // j moves forward inside the span loop. The first empty cell ends the row, so anything
        // after it is not positioned.
        for (int j = 0; j < cols; )
        {
          Row.Col c = r.columns[j];
          if (c != null && c.component != null)
          {
            int col = j;
            int cellWidth = 0;
            int y_height = heights[i];
            int h = 0;
            float cols_ratio = 0;
            // A cell's width is the sum of its spanned columns plus the gaps between them.
            // Spanning widths 50 and 30 with space 2 gives 82. cols_ratio tells whether any
            // spanned column stretches.
            for (int k = 0; k < c.span; k++)
            {
              cols_ratio += ratios[j];
              if (k > 0)
              {
                cellWidth += this.space;
              }
              cellWidth += widths[j];
              j++;
            }
            int w = cellWidth;
            if (w > c.max.width)
            {
              w = c.max.width;
            }
            if (c.max.height < heights[i])
            {
              h = c.max.height;
            }
            else
            {
              h = heights[i];
            }

            // When no spanned column has a ratio, the component is held to its preferred width
            // even if other rows made the column wider.
            if (cols_ratio <= 0)
            {
              if (w > c.pref.width)
                w = c.pref.width;
            }
            if (r.ratio <= 0)
            {
              if (h > c.pref.height)
                h = c.pref.height;
            }
            int baseline;
            // The baseline is asked for at the size the component will actually get.
            baseline = Baseline.getBaseline(c.component, w, h);
            if (baseline > maxBaseline)
            {
              maxBaseline = baseline;
            }
            // Indexed by the cell's starting column; the second pass steps by span and reads these
            // same slots.
            lineInfo[col][0] = y;
            lineInfo[col][1] = y_height;
            lineInfo[col][2] = h;
            lineInfo[col][3] = baseline;

            int x1;
            int alignX = c.getAlign();
            switch (alignX)
            {
              case SwingConstants.RIGHT:
                x1 = x + cellWidth - w;
                break;

              case SwingConstants.LEFT:
                x1 = x;
                break;

              default:
                x1 = x + (cellWidth - w) / 2;
                break;
            }

            // Components without a baseline are centred in the row height. The others start at the
            // row top and are moved in the second pass.
            if (baseline <= 0)
            {
              c.component.setBounds(x1, y + (y_height - h) / 2, w, h);
            }
            else
            {
              c.component.setBounds(x1, y, w, h);
            }
            x += cellWidth + this.space;
          }
          else
          {
            break;
          }
        }

        // Each baseline component moves down by the difference from the row's largest baseline,
        // capped at its free room in the row. Example: top 10, row height 30, height 20, baseline
        // 12, max 15 gives y = 10 + min(3, 10) = 13.
        if (maxBaseline > 0)
        {
          for (int j = 0; j < cols; )
          {
            Row.Col c = r.columns[j];
            if (c == null || c.component == null)
            {
              break;
            }
            if (lineInfo[j][3] > 0)
            {
              int yy = lineInfo[j][0] +
                       Math.min(maxBaseline - lineInfo[j][3],
                                lineInfo[j][1] - lineInfo[j][2]);
              c.component.setLocation(c.component.getX(), yy);
            }
            j += c.span;
          }
        }
        // Each row advances y by its height plus one gap.
        y += heights[i] + this.space;
      }
    }
  }

  public Dimension minimumLayoutSize(final Container container)
  {
    Insets insets = panel.getInsets();
    synchronized (panel.getTreeLock())
    {
      // prepare must run before a Layout is built, because Layout reads the cached sizes.
      prepare();
      Dimension minDim = new LayoutMinimum().dimension;
      minDim.width += insets.left + insets.right;
      minDim.height += insets.top + insets.bottom;
      return minDim;
    }
  }

  public Dimension preferredLayoutSize(final Container container)
  {
    Insets insets = panel.getInsets();
    synchronized (panel.getTreeLock())
    {
      prepare();
      Dimension prefDim = new LayoutPreferred().dimension;
      prefDim.width += insets.left + insets.right;
      prefDim.height += insets.top + insets.bottom;
      return prefDim;
    }
  }

  public final Row row()
  {
    // A row with ratio 0 never receives spare height.
    return row(0.0f);
  }

  public final Row row(final float ratio)
  {
    Row row = new Row(ratio);
    rows.add(row);
    return row;
  }

  /**
   * Refreshes every cell's cached sizes and sumV. Invisible components are treated as zero size,
   * so they take no room.
   */
  private void prepare()
  {
    sumV = 0;
    for (final Row row : rows)
    {
      sumV += row.ratio;
      for (int i = 0; i < cols; i++)
      {
        Row.Col col = row.columns[i];
        if (col != null)
        {
          if (col.component != null)
          {
            JComponent component = col.component;
            if (component.isVisible())
            {
              col.min = component.getMinimumSize();
              col.pref = component.getPreferredSize();
              col.max = component.getMaximumSize();
            }
            else
            {
              col.min = col.pref = col.max = EMPTY;
            }
          }
          else
          {
            col.min = col.pref = col.max = null;
          }
        }
      }
    }
  }

  /**
   * Cells fill left to right, and col points to the next free column.
   */
  public final class Row
  {
    private final Col[] columns;
    private final float ratio;
    private int col;

    private Row(final float ratio)
    {
      columns = new Col[cols];
      this.ratio = ratio;
    }

    public Row add()
    {
      // Adding with no component takes one empty cell.
      return add(1, null, -1);
    }

    public Row add(final JComponent component)
    {
      return add(1, component, -1);
    }

    public Row add(final int span, final JComponent component)
    {
      return add(span, component, -1);
    }

    public Row add(final JComponent component, final int align)
    {
      return add(1, component, align);
    }

    /**
     * An align of -1 means the column's default alignment. A null component is replaced by a
     * zero-size filler so the cell still holds a place.
     */
    public Row add(final int span, final JComponent component, final int align)
    {
      if (col + span > cols)
      {
        throw new IllegalArgumentException("column out of bounds " + col + "+" + span + ">" + cols);
      }
      if (align != SwingConstants.LEFT &&
          align != SwingConstants.CENTER &&
          align != SwingConstants.RIGHT &&
          align != -1)
      {
        throw new IllegalArgumentException("invalid column align " + align);
      }

      JComponent newComponent;
      if (component != null)
      {
        newComponent = component;
      }
      else
      {
        newComponent = new Box.Filler(EMPTY, EMPTY, EMPTY);
      }
      // Passing the private constraint instance is what lets addLayoutComponent accept the call.
      panel.add(newComponent, constraint);
      columns[col] = new Col(col, newComponent, span, align);
      col += span;
      return this;
    }

    private final class Col
    {
      private final int col;
      private JComponent component;
      private final int span;
      private final int align;
      private Dimension min;
      private Dimension pref;
      private Dimension max;

      private Col(final int col,
                  final JComponent component,
                  final int span,
                  final int align)
      {
        this.col = col;
        this.component = component;
        this.span = span;
        this.align = align;
      }

      /**
       * Uses the cell's own alignment when one was given, otherwise the alignment of its starting
       * column.
       */
      int getAlign()
      {
        if (align != -1)
        {
          return align;
        }
        else
        {
          return aligns[col];
        }
      }
    }
  }

  /**
   * Measures column widths and row heights in its constructor from the per-cell size the subclass
   * picks, scanning rows in order. When a cell is wider than its spanned columns so far, the
   * shortfall goes to those columns by ratio. With no ratio it is split evenly: a shortfall of 10
   * over span 3 gives 3, 3, 4.
   */
  private abstract class Layout
  {
    private final int[] widths;
    private final int[] heights;
    final Dimension dimension;

    Layout()
    {
      widths = new int[cols];
      heights = new int[rows.size()];
      dimension = new Dimension();

      for (int i = 0; i < heights.length; i++)
      {
        int maxh = 0;
        Row r = rows.get(i);
        for (int j = 0; j < cols; )
        {
          Row.Col c = r.columns[j];
          if (c == null || c.component == null)
          {
            break;
          }
          Dimension dim = getDimension(c);
          int w = 0;
          float tmpSumH = 0;
          for (int k = j; k < j + c.span; k++)
          {
            w += widths[k];
            tmpSumH += ratios[k];
          }
          int space = dim.width - w;
          if (space > 0)
          {
            if (tmpSumH > 0)
            {
              for (int k = j; k < j + c.span; k++)
              {
                int ns = Math.round(space * (ratios[k] / tmpSumH));
                widths[k] += ns;
                space -= ns;
                tmpSumH -= ratios[k];
              }
            }
            else
            {
              for (int k = 0; k < c.span; k++)
              {
                int n = space / (c.span - k);
                widths[j + k] += n;
                space -= n;
              }
            }
          }
          if (dim.height > maxh)
          {
            maxh = dim.height;
          }
          j += c.span;
        }
        heights[i] = maxh;
        dimension.height += maxh;
      }
      for (int i = 0; i < cols; i++)
      {
        dimension.width += widths[i];
      }
      // This space is the layout's gap field, since the loop's local of that name is out of scope
      // here. There are cols+1 gaps across and rows+1 gaps down, counting both edges.
      dimension.width += (cols + 1) * space;
      dimension.height += (heights.length + 1) * space;
    }

    abstract Dimension getDimension(final Row.Col column);
  }

  /**
   * Measures cells by their cached minimum sizes.
   */
  private final class LayoutMinimum extends Layout
  {
    private LayoutMinimum()
    {
    }

    Dimension getDimension(Row.Col column)
    {
      return column.min;
    }
  }

  /**
   * Measures cells by their cached preferred sizes.
   */
  private final class LayoutPreferred extends Layout
  {
    private LayoutPreferred()
    {
    }

    Dimension getDimension(Row.Col column)
    {
      return column.pref;
    }
  }
}
