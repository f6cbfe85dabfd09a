/*
 * Wraps another TableModel and shows its rows in sorted order without moving them. indexes maps
 * each view row to a model row, and qsort reorders that map through compare on the sort column.
 * The constructor listens to the wrapped model and to the table header, then installs itself as
 * the table's model. Changes in the wrapped model rebuild or re-sort the map and are fired again.
 * An optional leading count column shows 1-based positions and shifts every data column by one.
 * Header clicks go through setOrder, which can keep selected model rows selected and then
 * reapplies the preferred widths stored in widths.
 */
package be.belvino.util.swing;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SortingTableModel extends ArrowTableModel implements TableModelListener, MouseListener
{
    private final TableModel model;
    /**
     * indexes[viewRow] is the model row shown there. Its length is the view's row count.
     */
    private int[] indexes = new int[0];
    /**
     * Preferred widths by view column, including the count column when it is shown. An entry of 0
     * leaves that column alone, and null means no widths are set.
     */
    private int[] widths;
    private boolean sorting = true;
    private boolean countColumn = false;
    private boolean preserveSelection = false;

    /**
     * Returns the wrapper, which the constructor has already installed as the table's model.
     */
    public static SortingTableModel setSortable(JTable table)
    {
        return new SortingTableModel(table);
    }

    public SortingTableModel(JTable table)
    {
        this(table, table.getModel());
    }

    public SortingTableModel(JTable table, TableModel model)
    {
        super(table);
        this.model = model;
        model.addTableModelListener(this);
        table.getTableHeader().addMouseListener(this);
        // Starts from the identity map, sorts it by the inherited initial order, and only then
        // hands this model to the table, so the first rows the table sees are already sorted.
        indexes = new int[model.getRowCount()];
        for (int i = 0; i < indexes.length; i++)
        {
            indexes[i] = i;
        }
        qsort(0, getRowCount() - 1);
        table.setModel(this);
    }

    public int convert(int row)
    {
        // Turns a view row into a model row. A row outside the map throws
        // ArrayIndexOutOfBoundsException.
        return indexes[row];
    }

    public int[] convert(int[] rows)
    {
        // Overwrites the given array in place and returns that same array.
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = convert(rows[i]);
        }
        return rows;
    }

    /**
     * Linear search from a model row back to its view row. It returns -1 when no view row shows
     * that model row.
     */
    public int findRowForIndex(int index)
    {
        if (index < 0)
        {
            throw new IndexOutOfBoundsException("index must be >=0");
        }
        if (index >= indexes.length)
        {
            return -1;
        }
        for (int i = 0; i < indexes.length; i++)
        {
            if (indexes[i] == index)
            {
                return i;
            }
        }
        return -1;
    }

    public int getColumnCount()
    {
        return model.getColumnCount() + (countColumn ? 1 : 0);
    }

    public int getRowCount()
    {
        return indexes.length;
    }

    public Class<?> getColumnClass(int column)
    {
        return countColumn ? (column == 0 ? Integer.class : model.getColumnClass(column - 1)) : model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column)
    {
        // The count column is never editable. Other columns are shifted back by one to reach the
        // model.
        return countColumn ? (column == 0 ? false : model.isCellEditable(indexes[row], column - 1)) : model.isCellEditable(indexes[row], column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        model.setValueAt(value, indexes[row], column - (countColumn ? 1 : 0));
    }

    public Object getValueAt(int row, int column)
    {
        // Rows outside the map, and map entries that point past the wrapped model's current row
        // count, give null instead of throwing. The count column shows the view position plus one,
        // so the numbers run 1..n in display order.
        return row >= 0 && row < indexes.length && indexes[row] < model.getRowCount()
                ? countColumn ? (column == 0 ? Integer.valueOf(row + 1) : model.getValueAt(indexes[row], column - 1)) : model.getValueAt(indexes[row], column)
                : null;
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public TableModel getModel()
    {
        return model;
    }

    public String getColumnName(int column)
    {
        return countColumn ? (column == 0 ? "#" : model.getColumnName(column - 1)) : model.getColumnName(column);
    }

    public boolean getSorting()
    {
        return sorting;
    }

    public void setSorting(boolean sorting)
    {
        // Turning sorting on always re-sorts and fires, even if it was already on. Turning it off
        // keeps the current map.
        this.sorting = sorting;
        if (this.sorting == true)
        {
            qsort(0, getRowCount() - 1);
            fireTableDataChanged();
        }
        super.setHideArrows(!this.sorting);
    }
    public boolean getPreserveSelection()
    {
        return preserveSelection;
    }

    public void setPreserveSelection(boolean preserve)
     {
         this.preserveSelection = preserve;
     }


    public boolean getCountColumn()
    {
        return countColumn;
    }

    /**
     * Nothing happens when the value does not change. Otherwise order moves by one, so the same
     * data column stays sorted.
     */
    public void setCountColumn(boolean countColumn)
    {
        if (countColumn == this.countColumn)
        {
            return;
        }
        this.countColumn = countColumn;
        if (this.countColumn)
        {
            order += 1;
            if (widths == null)
            {
                widths = new int[]{20};
            } else
            {
                int[] _widths = widths;
                widths = new int[_widths.length + 1];
                System.arraycopy(_widths, 0, widths, 1, _widths.length);
                // The count column's width comes from the digit count of the row count. For
                // example, 150 rows gives ceil(log10 150) = 3, so the width is 30.
                widths[0] = (int) Math.ceil(Math.log10(model.getRowCount())) * 10;
            } // end if width != null
        } else
        {
            order -= 1;
            if (widths != null)
            {
                // Removing the count column drops the first width. A one-entry array holds only
                // that width, so it becomes null.
                if (widths.length < 2)
                {
                    widths = null;
                } else
                {
                    int[] _widths = widths;
                    widths = new int[_widths.length - 1];
                    System.arraycopy(_widths, 1, widths, 0, widths.length);
                } // end else
            } // end if widths != null
        } // end if
        // After the structure event the table may rebuild its columns, so the renderer and widths
        // are set afterwards.
        fireTableStructureChanged();
        if (this.countColumn)
        {
            // The header renderer makes the count column look like row headers.
            table.getColumnModel().getColumn(0).setCellRenderer(table.getTableHeader().getDefaultRenderer());
        }
        resetWidths();
    }

    /**
     * Only events from the wrapped model are handled. Events from any other source are passed on
     * unchanged.
     */
    public void tableChanged(TableModelEvent e)
    {
        if (e == null)
        {
            return;
        } // end if
        if (e.getSource() == model)
        {
            // If columns were removed and order now falls past the end, sorting falls back to the
            // first data column.
            if (order >= getColumnCount())
            {
                order = countColumn ? 1 : 0;
            }
            int rowCount = model.getRowCount();
            // The map goes back to the identity only when the row count changes. With the same
            // count, the existing order is kept and just re-sorted.
            if (indexes.length != rowCount)
            {
                indexes = new int[rowCount];
                for (int i = 0; i < rowCount; i++)
                {
                    indexes[i] = i;
                }
            } // end if indexes != rowCount
            if (sorting)
            {
                qsort(0, rowCount - 1);
            }
            // A first row of -1 (TableModelEvent.HEADER_ROW) marks a structure change, so a
            // structure event is fired. Anything else becomes a full data change, because sorting
            // may have moved every row.
            if (e.getFirstRow() == -1)
            {
                fireTableStructureChanged();
            } else
            {
                fireTableDataChanged();
            }
            if (countColumn)
            {
                if (e.getFirstRow() == -1)
                {
                    table.getColumnModel().getColumn(0).setCellRenderer(table.getTableHeader().getDefaultRenderer());
                }
                // widths is non-null here, because setCountColumn(true) always fills it. The
                // digit-based width is recomputed for the new row count.
                widths[0] = (int) Math.ceil(Math.log10(model.getRowCount())) * 10;
                table.getColumnModel().getColumn(0).setPreferredWidth(widths[0]);
            } // end if countColumn
        } else
        {
            super.fireTableChanged(e);
        }
    }

    /**
     * Nulls sort first. Values of different classes are ordered by class name, so Integer 3 comes
     * before Long 3. Float and Double compare as double, Long as long, and any other Number by
     * intValue. Dates use compareTo, false comes before true, and everything else compares by
     * toString ignoring case. Subclasses may override this ordering.
     */
    protected int compare(Object value1, Object value2)
    {
        if (value1 == null || value2 == null || value1.getClass() != value2.getClass())
        {
            if (value1 == null && value2 == null)
            {
                return 0;
            }
            if (value1 == null)
            {
                return -1;
            }
            if (value2 == null)
            {
                return 1;
            } // end if value2 == null
            return value1.getClass().getName().compareTo(value2.getClass().getName());
        } // end if
        if (value1 instanceof Number)
        {
            if (((value1 instanceof Float) || (value1 instanceof Double)))
            {
                double float1 = ((Number) value1).doubleValue();
                double float2 = ((Number) value2).doubleValue();
                return float1 > float2 ? 1 : float1 < float2 ? -1 : 0;
            }
            if (value1 instanceof Long)
            {
                long long1 = ((Long) value1).longValue();
                long long2 = ((Long) value2).longValue();
                return long1 > long2 ? 1 : long1 < long2 ? -1 : 0;
            } // end if Long
            int int1 = ((Number) value1).intValue();
            int int2 = ((Number) value2).intValue();
            return int1 > int2 ? 1 : int1 < int2 ? -1 : 0;
        } else if (value1 instanceof Date)
        {
            Date date1 = (Date) value1;
            Date date2 = (Date) value2;
            return date1.compareTo(date2);
        } else if (value1 instanceof Boolean)
        {
            boolean boolean1 = ((Boolean) value1).booleanValue();
            boolean boolean2 = ((Boolean) value2).booleanValue();
            return boolean1 == boolean2 ? 0 : boolean1 ? 1 : -1;
        }
        return value1.toString().compareToIgnoreCase(value2.toString());
    }

    /**
     * Takes model rows, not view rows. order, a view column, is turned into a model column by
     * getOrder and by removing the count column.
     */
    private int compare(int row1, int row2)
    {
        // Flipping the sign for reverse lets qsort always sort ascending in this ordering.
        int result = compare(model.getValueAt(row1, getOrder() - (countColumn ? 1 : 0)), model.getValueAt(row2, getOrder() - (countColumn ? 1 : 0)));
        if (reverse)
        {
            result = -result;
        }
        return result;
    }

    /**
     * In-place quicksort of indexes[lo0..hi0], both ends inclusive. Ranges of two or three entries
     * are ordered directly, and larger ranges are partitioned around a pivot. Equal rows may
     * change their relative order.
     */
    private void qsort(int lo0, int hi0)
    {
        if (hi0 <= lo0)
        {
            return;
        }
        if (hi0 - lo0 <= 2)
        {
            if (hi0 == lo0 + 1)
            {
                if (compare(indexes[lo0], indexes[hi0]) > 0)
                {
                    int tmp = indexes[lo0];
                    indexes[lo0] = indexes[hi0];
                    indexes[hi0] = tmp;
                }
            } else if (hi0 == lo0 + 2)
            {
                // The first two compare-and-swaps leave the smallest of the three at lo0. The
                // third puts the other two in order.
                if (compare(indexes[lo0], indexes[lo0 + 1]) > 0)
                {
                    int tmp = indexes[lo0];
                    indexes[lo0] = indexes[lo0 + 1];
                    indexes[lo0 + 1] = tmp;
                }
                if (compare(indexes[lo0], indexes[lo0 + 2]) > 0)
                {
                    int tmp = indexes[lo0];
                    indexes[lo0] = indexes[lo0 + 2];
                    indexes[lo0 + 2] = tmp;
                }
                if (compare(indexes[lo0 + 1], indexes[lo0 + 2]) > 0)
                {
                    int tmp = indexes[lo0 + 1];
                    indexes[lo0 + 1] = indexes[lo0 + 2];
                    indexes[lo0 + 2] = tmp;
                }
            }
            return;
        }
        int lo = lo0;
        int hi = hi0;
        // mid holds the pivot's model row rather than its position, so the pivot stays the same
        // while swaps move entries around.
        int mid = indexes[(lo0 + hi0) >>> 1];
        while (lo <= hi)
        {
            // The lo < hi0 and hi > lo0 bounds keep both scans inside the range even if the
            // comparison is inconsistent.
            while (lo < hi0 && compare(indexes[lo], mid) < 0)
            {
                ++lo;
            }
            while (hi > lo0 && compare(indexes[hi], mid) > 0)
            {
                --hi;
            }
            // After a swap both pointers step past the pair, so the loop ends with hi < lo, and
            // each side is then sorted on its own.
            if (lo <= hi)
            {
                int tmp = indexes[lo];
                indexes[lo++] = indexes[hi];
                indexes[hi--] = tmp;
            }
        }
        if (lo0 < hi)
        {
            qsort(lo0, hi);
        }
        if (lo < hi0)
        {
            qsort(lo, hi0);
        }
    }

    public void setOrder(int newOrder, boolean newReverse)
    {
        // Clamps the sort column into the data columns, skipping the count column when shown.
        int firstDataColumn = countColumn ? 1 : 0;
        // For example, with a count column and four columns in all, 0 becomes 1 and 7 becomes 3.
        if (newOrder <= firstDataColumn)
        {
            order = firstDataColumn;
        } else if (newOrder >= getColumnCount() - 1)
        {
            order = getColumnCount() - 1;
        } else
        {
            order = newOrder;
        } // end if
        reverse = newReverse;
        if (sorting == true)
        {
            int index = -1;
            int[] indexes2 = null;
            // One selected row is remembered as its model row, and several rows as a list of model
            // rows. When every row is selected nothing is stored, and the selection stays because
            // every row is still selected afterwards.
            if (preserveSelection)
            {
                int[] rows = table.getSelectedRows();
                if (rows.length == 1)
                {
                    index = indexes[rows[0]];
                } else if (rows.length > 1 && rows.length < indexes.length)
                {
                    indexes2=new int[rows.length];
                    for(int i=rows.length-1;i>=0;i--)
                    {
                        indexes2[i]=indexes[rows[i]];
                    }
                } // end if                
            } else
            {
                table.getSelectionModel().clearSelection();
            }
            qsort(0, getRowCount() - 1);
            // A rows-updated event repaints every row without making the table rebuild or reset
            // its selection.
            fireTableRowsUpdated(0, getRowCount() - 1);
            if (index > -1)
            {
                // The remembered model row is found at its new view position and selected on its
                // own.
                for (int r = 0; r < indexes.length; ++r)
                {
                    if (indexes[r] == index)
                    {
                        table.setRowSelectionInterval(r, r);
                    }
                }
            } else if(indexes2!=null)
            {
                table.getSelectionModel().clearSelection();
                int i2Length=indexes2.length;
                int found=0;
                // Each view row is checked against the remembered model rows. A match is added to
                // the selection and written over by shifting the later entries left. The scan
                // stops once as many rows are selected as were remembered.
                for (int r = 0; r < indexes.length; ++r)
                {
                   for(int i2=0;i2<i2Length;i2++)
                   {
                       if(indexes[r]==indexes2[i2])
                       {
                           table.addRowSelectionInterval(r,r);
                           found++;
                           if(found>=i2Length) break;
                           for(int i=i2;i<i2Length-1;i++)
                           {
                              indexes2[i]=indexes2[i+1];
                           }
                           break;
                       }
                   }
                   if(found>=i2Length) break;
                }
            }
            
            int r = table.getSelectedRow();
            if (r > -1)
            {
                if (table.getParent() instanceof JViewport)
                {
                    JViewport viewport = (JViewport) table.getParent();
                    // The selected cell's rectangle is moved into viewport coordinates by
                    // subtracting the view position. It is widened by one row above and one below
                    // so the row scrolls into view with a neighbour on each side.
                    Rectangle rect = table.getCellRect(r, table.getSelectedColumn(), true);
                    Point pt = viewport.getViewPosition();
                    rect.x -= pt.x;
                    rect.y -= pt.y + table.getRowHeight();
                    rect.height += table.getRowHeight() * 2;
                    viewport.scrollRectToVisible(rect);
                } // end if
            } // end if
        } // end if
        // Stored widths are applied again after every order change.
        resetWidths();
    } // end setOrder()

    private void resetWidths()
    {
        // Only positive entries are applied. Entries past the current column count are ignored.
        if (widths == null)
        {
            return;
        }
        TableColumnModel colModel = table.getColumnModel();
        for (int i = 0; i < widths.length; i++)
        {
            if (i >= getColumnCount())
            {
                break;
            }
            if (widths[i] > 0)
            {
                colModel.getColumn(i).setPreferredWidth(widths[i]);
            }
        } // end for each column width
    } // end resetWidths

    public void mouseClicked(MouseEvent e)
    {
        int index = table.getColumnModel().getColumnIndexAtX(e.getX());
        // Clicks on the count column are ignored. Off every column, getColumnIndexAtX gives -1;
        // with a count column that click is also ignored, and without one setOrder clamps it to
        // column 0.
        if (countColumn && table.convertColumnIndexToModel(index) < 1)
        {
            return;
        }
        if (index != order)
        {
            setOrder(index, reverse);
        } else
        {
            setOrder(order, !reverse);
        } // end if
    } // end mouseClicked ()


    /**
     * column is a data-column index and is shifted by one when the count column is shown. The
     * widths array grows as needed, and a column outside the current range is not stored.
     */
    public void setPreferredColumnWidth(int column, int width)
    {        
        int _columnCount=getColumnCount();
        if (countColumn) column++;
        if (widths == null)
        {
            widths = new int[_columnCount];
        }
        if (column >= 0 && column < _columnCount)
        {
            if (column >= widths.length)
            {
                int[] _widths = widths;
                widths = new int[column + 1];
                System.arraycopy(_widths, 0, widths, 0, _widths.length);
            }
            widths[column] = width;
            table.getColumnModel().getColumn(column).setPreferredWidth(widths[column]);
        }
    }
} // end class
