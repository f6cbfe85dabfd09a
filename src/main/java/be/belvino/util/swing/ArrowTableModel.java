/*
 * Gives subclasses an abstract table model that decorates the table's header with a small up or
 * down arrow. The constructor wraps the header's existing default renderer, and every header cell
 * is first drawn by that renderer. The arrow goes only on the view column equal to order, and
 * reverse picks which arrow. Subclasses set order and reverse, and getOrder turns order into a
 * model index.
 */
package be.belvino.util.swing;

import be.belvino.util.ToolkitHelper;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public abstract class ArrowTableModel extends AbstractTableModel
{
  /**
   * Both icons are loaded once for the class and shared by every table.
   */
  private final static ImageIcon ICON_UP = ToolkitHelper.getIcon("images/mini_up.gif");
  private final static ImageIcon ICON_DOWN = ToolkitHelper.getIcon("images/mini_down.gif");

  protected final JTable table;
  /**
   * Holds a view column index, because the renderer compares it with the view column it is
   * painting.
   */
  protected int order;
  protected boolean reverse;
  private boolean hideArrows;

  public ArrowTableModel(final JTable table)
  {
    this.table = table;

    JTableHeader header = table.getTableHeader();
    // The original renderer is captured before it is replaced, so the wrapper can delegate to it.
    final TableCellRenderer renderer = header.getDefaultRenderer();

    header.setDefaultRenderer(new TableCellRenderer()
    {
      public Component getTableCellRendererComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus,
                                                     int row,
                                                     int column)
      {
        // The cast assumes the header's default renderer hands back a JLabel.
        JLabel c = (JLabel)renderer.getTableCellRendererComponent(table,
                                                                  value,
                                                                  isSelected,
                                                                  hasFocus,
                                                                  row,
                                                                  column);

        if (!hideArrows && order == column)
        {
          c.setIcon(reverse ? ICON_DOWN : ICON_UP);
        }
        else
        {
          // The icon is cleared on every other column because the label from the wrapped renderer
          // may be reused across cells.
          c.setIcon(null);
        }

        return c;
      }
    });

    table.setShowGrid(true);
  }

  public JTable getTable()
  {
    return table;
  }

  public void setHideArrows(boolean hideArrows)
  {
    this.hideArrows = hideArrows;
    try
    {
      // Any exception from repainting the header is swallowed, so hiding or showing arrows never
      // fails.
      table.getTableHeader().repaint();
    }
    catch (Exception ignore) {}
  }

  public int getOrder()
  {
    // With no columns there is nothing to convert, so 0 is returned.
    if (table.getColumnCount() == 0)
    {
      return 0;
    }
    return table.convertColumnIndexToModel(order);
  }

  public boolean getReverse()
  {
    return reverse;
  }
}
