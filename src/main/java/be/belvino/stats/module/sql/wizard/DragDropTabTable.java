/*
 * Base for wizard tables whose rows mirror the data list. moveRow reorders that list and then
 * refreshes the whole panel and all its tabs.
 */
package be.belvino.stats.module.sql.wizard;

import java.util.ArrayList;

/**
 * Drag and drop table.
 */
@SuppressWarnings("serial")
abstract class DragDropTabTable<S> extends DragDropTable
{
    
    protected final DatabasePanel panel;
    protected final ArrayList<S> data;

    DragDropTabTable(DatabasePanel panel) {
        this.panel = panel;
        this.data = new ArrayList<S>();
    }

    /**
     * dest is a gap index from 0 to size, meaning the gap before row dest. Moving down shifts
     * later items left by one, hence dest-1. For example, src 1 and dest 4 insert at index 3, just
     * before the old row 4. A dest equal to src or src+1 leaves the order unchanged and returns
     * false.
     */
    protected boolean moveRow(int src, int dest) {
        if (src>=this.data.size() || dest>this.data.size()) {
            return false;
        } else if (dest<src) {
            this.data.add(dest,this.data.remove(src));
            panel.update(true);
            return true;
        } else if (dest>(src+1)) {
            this.data.add(dest-1,this.data.remove(src));
            panel.update(true);
            return true;
        } else {
            // no move
            return false;
        }
    }
    
}
