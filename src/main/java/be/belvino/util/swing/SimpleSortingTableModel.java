/*
 * Keeps the rows of a subclass's own data sorted in place by one column, moving them only through
 * the subclass's swap. A header click picks the sort column or flips the direction, and every
 * change fired through fireTableChanged re-sorts the rows. The constructor uses reflection to see
 * whether a subclass overrides compare(int,int), and sort uses that to decide whether it may cache
 * cell values. The locked flag keeps the event that follows a sort from starting another sort.
 */
package be.belvino.util.swing;

import be.belvino.util.Helper;
import be.belvino.util.StringHelper;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

public abstract class SimpleSortingTableModel extends ArrowTableModel
{
    private boolean sorting = true;
    /**
     * True when the runtime class overrides the public compare(int,int); large sorts then compare
     * row by row instead of by cached cell values.
     */
    private final boolean isCompareToRedefined;

    public SimpleSortingTableModel(final JTable table)
    {
        super(table);
        boolean isCompareToRedefined = false;
        try
        {
            // getMethod finds the public compare(int,int) seen from the runtime class. A declaring
            // class other than this one means a subclass overrides it. Any reflection error leaves
            // the flag false.
            if (getClass().getMethod("compare", new Class[]{Integer.TYPE, Integer.TYPE}).getDeclaringClass() != SimpleSortingTableModel.class)
            {
                isCompareToRedefined = true;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        this.isCompareToRedefined = isCompareToRedefined;
        table.getTableHeader().addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (!sorting)
                {
                    return;
                }
                // A click on a new column keeps the current direction, and a second click on the
                // sorted column flips it. A click outside every column gives -1, which setOrder
                // ignores.
                int index = getTable().getColumnModel().getColumnIndexAtX(e.getX());
                if (index != order)
                {
                    setOrder(index, reverse);
                } else
                {
                    setOrder(order, !reverse);
                }
            }
        });
    }

    public void setOrder(int order, boolean reverse)
    {
        // Indexes outside the columns are ignored, so order, reverse and the arrows stay as they
        // were.
        if (order < 0 || order >= getColumnCount())
        {
            return;
        }
        this.order = order;
        this.reverse = reverse;
        // column is updated after order, so compare(int,int) reads the new sort column during the
        // sort that follows.
        column = getOrder();
        sort();
        // The header is repainted so that its arrow shows the new column and direction.
        table.getTableHeader().repaint();
    }

    public boolean getSorting()
    {
        return sorting;
    }

    public void setSorting(boolean sorting)
    {
        boolean oldSorting = this.sorting;
        this.sorting = sorting;
        super.setHideArrows(!this.sorting);
        // Only a switch from off to on re-sorts. Switching off leaves the rows where they are and
        // hides the arrows.
        if (this.sorting && !oldSorting)
        {
            sort();
        }
    }

    /**
     * Compares two cells. When both are String or null, StringHelper.compareIgnoreAll is used;
     * when both are Comparable or null, Helper.compare is used; otherwise the hash codes are
     * subtracted. The sign is flipped when reverse is set.
     */
    private int compare(Object o1, Object o2)
    {
        int result = 0;
        if ((o1 == null || o1 instanceof String) && (o2 == null || o2 instanceof String))
        {
            result = StringHelper.compareIgnoreAll((String) o1, (String) o2);
        } else
        {
            if ((o1 == null || o1 instanceof Comparable) && (o2 == null || o2 instanceof Comparable))
            {
                result = Helper.compare((Comparable) o1, (Comparable) o2);
            } else
            {
                result = (o1 == null ? 0 : o1.hashCode()) - (o2 == null ? 0 : o2.hashCode());
            }
        }
        return (reverse ? -1 : 1) * result;
    }

    /**
     * The data column compared by compare(int,int). Only setOrder changes it, and it starts at 0.
     */
    private int column;

    /**
     * Subclasses may override this. When they do, the large-table sort calls it for every
     * comparison instead of caching cell values.
     */
    public int compare(int row1, int row2)
    {
        return compare(getValueAt(row1, column), getValueAt(row2, column));
    }

    /**
     * Set while this model is sorting from fireTableChanged or firing its own data-changed event,
     * so neither path starts the other again.
     */
    private volatile boolean locked;

    public void fireTableChanged(final TableModelEvent e)
    {
        // Listeners get the event first, and the rows are re-sorted afterwards. While the lock is
        // held, sort does not fire a second event and this method does not recurse.
        super.fireTableChanged(e);
        if (!sorting)
        {
            return;
        }

        if (!locked)
        {
            locked = true;
            try
            {
                sort();
            } finally
            {
                locked = false;
            }
        }
    }

    protected void sort()
    {
        if (!sorting)
        {
            return;
        }
        boolean dataChanged = false;

        // small tables: selection sort
        int last = getRowCount() - 1;
        // A table of up to 256 rows uses selection sort, which moves each position into place with
        // at most one swap. For example, with rows B, A, C the pass for r = 0 finds A at row 1 and
        // calls swap(0, 1). An empty table gives last = -1, so no loop runs.
        if(last < 256)
        {
            for (int r = 0; r < last; r++)
            {
                int minRow = r;
                for (int r2 = r + 1; r2 <= last; r2++)
                {
                    if (compare(minRow, r2) > 0)
                    {
                        minRow = r2;
                    }
                }
                if (r != minRow)
                {
                    swap(r, minRow);
                    dataChanged = true;
                }
            }
        }
        else
        {   // large tables: Arrays.sort, then apply the resulting order with swaps
            // if compare(int,int) is not redefined, the cell values are cached
            // to reduce comparing calls
            Item[] items = new Item[last + 1];
            for (int r = 0; r <= last; r++)
            {
                items[r] = new Item(r);
            }
            // No row moves during Arrays.sort, so Item instances that compare by row index still
            // read the original rows.
            Arrays.sort(items);
            for (int r = 0; r <= last; r++)
            {
                // items[r].index is the original row that belongs at position r. After swap(r,
                // different), the row that started at r sits at different, so the later item that
                // points to r is redirected there. For example, with sorted indexes [2, 0, 1] and
                // rows A, B, C: r=0 redirects items[1] to 2 and swaps, giving C, B, A; r=1
                // redirects items[2] to 2 and swaps, giving C, A, B.
                int different = items[r].index;
                if (r != different)
                {
                    for (int k = r + 1; k <= last; k++)
                    {
                        if (items[k].index == r)
                        {
                            items[k].index = different;
                            break;
                        }
                    }
                    swap(r, different);
                    dataChanged = true;
                }
            }
        }

        // One data-changed event is fired only when a swap happened and no outer call holds the
        // lock.
        if (dataChanged && !locked)
        {
            locked = true;
            try
            {
                fireTableDataChanged();
            } finally
            {
                locked = false;
            }
        }
    }

    public abstract Class getColumnClass(int column);

    public abstract String getColumnName(int column);

    /**
     * Must exchange all data of the two rows. sort moves rows only through this method.
     */
    protected abstract void swap(int row1, int row2);

    /**
     * Sort key for one original row. It holds the cached cell value of column, or null when
     * compare(int,int) is overridden.
     */
    private final class Item implements Comparable<Item>
    {
        final Object object;
        int index;

        Item(int row)
        {
            this.index = row;
            if (!isCompareToRedefined)
            {
                this.object = getValueAt(row, column);
            } else
            {
                object = null;
            }
        }

        /**
         * Cached values are compared with compare(Object,Object), which already applies reverse.
         * Otherwise the comparison goes through the possibly overridden compare on the original
         * row indexes.
         */
        public int compareTo(Item item)
        {
            if (!isCompareToRedefined)
            {
                return compare(object, item.object);
            }
            return compare(index, item.index);
        }
    } // end private class Item implements Comparable
}
