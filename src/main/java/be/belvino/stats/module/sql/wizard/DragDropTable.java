/*
 * JTable whose single selected row can be dragged to a new position within the same table. A drag
 * gesture selects the row under the pointer and starts a move. While dragging, drop holds the gap
 * under the pointer, and the renderer draws a line on the rows on either side of that gap. On
 * drop, the selected row and the gap go to the subclass's moveRow, and a true result makes the
 * model fire a data change; drop then goes back to -1.
 */
package be.belvino.stats.module.sql.wizard;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table whose rows can be reordered by drag and drop.
 */
@SuppressWarnings("serial")
public abstract class DragDropTable extends JTable implements DragGestureListener, DropTargetListener
{
    
    /**
     * Gap index from 0 to the row count while dragging, or -1 otherwise; gap N lies between rows
     * N-1 and N.
     */
    private int drop;
    
    public DragDropTable() {
        super();
        this.drop = -1;
        // prepare drop support
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
            this,DnDConstants.ACTION_MOVE,
            this
        );
        // The table acts as both gesture source and drop target, and registers itself as the
        // listener for both.
        new DropTarget(this,DnDConstants.ACTION_MOVE,this);
        // display data
        final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable t, Object o, boolean is, boolean hs, final int r, int c) {
                // The super call sets a fresh border on every call, so the compound border below
                // is not stacked up across cells.
                super.getTableCellRendererComponent(t,o,is,hs,r,c);
                if (drop>=0) {
                    // d1 marks the gap above this row and d2 the gap below it. For example, drop=3
                    // draws a 1-pixel line at the bottom of row 2 and at the top of row 3.
                    final boolean d1 = (r==drop);
                    final boolean d2 = ((r+1)==drop);
                    if (d1 || d2) {
                        setBorder(new CompoundBorder(
                            new Border() {
                                public Insets getBorderInsets(Component cmp) {
                                    // The one-pixel inset is reserved only on the marked side.
                                    return new Insets((d1?1:0),0,(d2?1:0),0);
                                } 
                                public boolean isBorderOpaque() {
                                    return false;
                                }
                                public void paintBorder(Component cmp, Graphics g, int x, int y, int width, int height) {
                                    if (d1) {
                                        g.drawLine(x,y,x+width,y);
                                    }
                                    if (d2) {
                                        g.drawLine(x,y+height-1,x+width,y+height-1);
                                    }
                                }
                            },
                            getBorder()
                        ));
                    }
                }
                return this;
            }
        };
        // Registered for both String and Object so that columns of either class use the drop
        // marker.
        setDefaultRenderer(String.class,renderer);
        setDefaultRenderer(Object.class,renderer);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    ////////////////////////////////////////////////////////////////////////////
    // DragGestureListener Implementation
    ////////////////////////////////////////////////////////////////////////////
    
    public void dragGestureRecognized(DragGestureEvent e) {
        if (getRowCount()==0) {
            return;
        }
        // Clamps the start row into range when the pointer is outside all rows.
        int start = rowAtPoint(e.getDragOrigin());
        if (start<0) {
            start = 0;
        } else if (start>=getRowCount()) {
            start = getRowCount()-1;
        }
        if (start!=getSelectedRow()) {
            setRowSelectionInterval(start,start);
        }
        drop = start;
        // The transferable carries the start row as text, but drop reads the source row from the
        // selection.
        e.startDrag(DragSource.DefaultMoveDrop,new StringSelection(String.valueOf(start)));
        // Any cell edit in progress is ended once the drag starts.
        if (getCellEditor()!=null) {
            getCellEditor().stopCellEditing();
        }
    }
    
    private int getDropRow(Point loc) {
        int rh = getRowHeight();
        // Shifting by half a row height picks the nearest gap: the upper half of row 2 gives gap 2
        // and the lower half gives gap 3. Inside the table but below the last row, rowAtPoint
        // gives -1, which drop rejects.
        Point test = new Point(loc.x,loc.y+(rh/2));
        if (test.y<=0) {
            return 0;
        } else if (test.y>=getHeight()) {
            return getRowCount();
        } else {
            return rowAtPoint(test);
        }
    }
    
    private void showDrop(DropTargetDragEvent e) {
        int d = getDropRow(e.getLocation());
        // Repaints only when the gap changes, within 100 ms.
        if (d!=drop) {
            drop = d;
            repaint(100);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // DropTargetListener Implementation
    ////////////////////////////////////////////////////////////////////////////
    
    public void dragEnter(DropTargetDragEvent e) {
        showDrop(e);
    }
    public void dragOver(DropTargetDragEvent e) {
        showDrop(e);
    }
    public void dragExit(DropTargetEvent e) {
        // Leaving the table removes the marker.
        drop = -1;
        repaint(100);
    }
    public void dropActionChanged(DropTargetDragEvent e) {
        showDrop(e);
    }
    protected abstract boolean moveRow(int src, int dst);
    public void  drop(DropTargetDropEvent e) {
        drop = getDropRow(e.getLocation());
        try {
            int src = getSelectedRow();
            // Rejects the drop unless both the gap and the selected row are valid.
            if (drop<0 || drop>getRowCount() || src<0 || src>=getRowCount()) {
                e.rejectDrop();
                e.dropComplete(false);
                return;
            }
            System.out.println("drop :"+src+"/"+drop);
            e.acceptDrop(DnDConstants.ACTION_MOVE);
            // Only a real move refreshes the model; a no-op such as dropping a row onto its own
            // gap does not.
            if (this.moveRow(src,drop)) {
                ((AbstractTableModel)getModel()).fireTableDataChanged();
            }
            e.dropComplete(true);
        } finally {
            // Runs in finally so the marker is cleared even if moveRow throws.
            drop = -1;
            repaint(100);
        }
    }
    
}
