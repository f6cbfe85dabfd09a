/*
 * BlockInfo describes a selection between two spans under a common ancestor block. It records that
 * ancestor and the range son1 to son2 of its children that hold the spans' paragraphs, and
 * Block.paintBorder reads these fields to highlight the selection. The copy constructor moves the
 * description one level up the tree. Equality compares the spans and the ancestor by identity,
 * together with the changed flag.
 */
package be.belvino.xml.text;

final class BlockInfo {
    final Span span1, span2;
    final Para para1, para2;
    final int son1, son2;
    final Block ancestor;
    private boolean changed = false;

    BlockInfo(Span span1, Span span2, Block ancestor) {
        this.span1 = span1;
        this.span2 = span2;
        this.para1 = span1.para;
        this.para2 = span2.para;
        int childs = ancestor.blocks.size();
        // Defaults to all children, which is also what a Para ancestor keeps.
        int son1 = 0, son2 = childs - 1;
        if (!(ancestor instanceof Para)) {
            for (int i = 0; i < childs; i++) {
                Block son = ancestor.blocks.get(i);
                // Records the index of the child that holds each paragraph.
                if (son.isParentOf(para1)) son1 = i;
                if (son.isParentOf(para2)) son2 = i;
            }
        }
        this.ancestor = ancestor;
        // Orders the two indexes, so if the paragraphs sit in children 3 and 1, son1 is 1 and son2
        // is 3.
        this.son1 = Math.min(son1, son2);
        this.son2 = Math.max(son1, son2);
    }

    // resolve the parent BlockInfo (ascend the tree once for the resolved BlockInfo)
    BlockInfo(BlockInfo info) {
        span1 = info.span1;
        span2 = info.span2;
        para1 = info.para1;
        para2 = info.para2;
        ancestor = info.ancestor.parent;
        // When the old ancestor was the root, ancestor becomes null and both indexes are 0.
        if (ancestor != null) {
            // The range shrinks to the single child that was the previous ancestor.
            son1 = son2 = ancestor.blocks.indexOf(info.ancestor);
        } else {
            son1 = son2 = 0;
        }
    }

    public String toString() {
        return ancestor.editor.getFullName(ancestor.tag);
    }

    void change() {
        // The changed flag takes part in equals and hashCode, so a changed info no longer equals
        // an otherwise identical unchanged one.
        changed = true;
    }

    boolean isChanged() {
        return changed;
    }

    public int hashCode() {
        return span1.hashCode() ^ span2.hashCode() ^ ancestor.hashCode() ^ (changed ? 0x7FFFFFFF : 0);
    }

    public boolean equals(Object other) {
        if (!(other instanceof BlockInfo)) return false;
        BlockInfo blockInfo = (BlockInfo) other;
        return blockInfo.span1 == span1 && blockInfo.span2 == span2
                && blockInfo.ancestor == ancestor && blockInfo.changed == changed;
    }
}
