package be.belvino.util.data;

import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * Hash set for primitive ints.
 * 
 */
public final class SetInt implements Serializable, CollectionInt {

    private static final long serialVersionUID = -6276417497976086037L;

    private final float threshold;

    /** next trigger value */
    private float t;

    /** actual split value (hash will range from 0 to split) */
    private int split;

    private int size;
    private Item[] heads;

    /** true if should shrink */
    private boolean shrink = true;

    /** default threshold is .5 */
    public SetInt() {
        this(0.5f);
    }

    /** threshold must be between 0.35 and 1 */
    public SetInt(final float threshold) {
        if (threshold < 0.35 || threshold > 1)
            throw new IllegalArgumentException("threshold must be between 0.35 and 1");
        this.threshold = threshold;
        reset();
    }

    /** true if should shrink */
    public void setShrink(final boolean shrink) {
        this.shrink = shrink;
        // Rehash runs at once, so turning shrink on can shrink a sparse table right away.
        rehash();
    }

    private void reset() {
        size = 0;
        split = 7;
        // E.g. threshold .5 gives t = 3.5 for the initial 7 slots.
        this.t = threshold * split;
        heads = new Item[split];
    }

    /**
     * @return the elements separated by commas, e.g. 0,1,4
     */
    @Override
	public String toString() {
        final StringBuffer b = new StringBuffer();
        for (final IntIterator it = iterator(); it.hasNext();) {
            if (b.length() != 0)
                b.append(',');
            b.append(it.next());
        }
        return b.toString();
    }

    /**
     * Grows or shrinks the table only when the load leaves the band set by t. With threshold .5
     * and split 7, t is 3.5: size 11 gives 11-7=4 > 3.5, so split becomes 15. Size 3 gives 7-3=4 >
     * 3.5, so split becomes 3.
     */
    private void rehash() {
        final int newSplit;
        if (t < split - size) {
            // A table of 4 slots or fewer never shrinks, and nothing shrinks while shrink is
            // false.
            if (split <= 4 || !shrink)
                return;
            // Halving an odd split keeps it small but positive, e.g. 15 -> 7 -> 3.
            newSplit = split >>> 1;
        } else if (size - split > t) {
            // will increase by at least a factor 2
            newSplit = (split << 1) + 1;
        } else {
            return;
        }
        final Item[] newHeads = new Item[newSplit];
        for (int i = 0; i < split; i++) {
            Item x = heads[i];
            while (x != null) {
                // This local t shadows the field t and only holds the next node.
                final Item t = x.next;
                final int h = MapObjectInt.index(x.key, newSplit);
                // Existing nodes are relinked, not copied, so chain order may reverse.
                x.next = newHeads[h];
                newHeads[h] = x;
                x = t;
            }
            heads[i] = null;
        }
        split = newSplit;
        heads = newHeads;
        // The trigger must follow the new split, or the next check uses the old band.
        t = threshold * split;
    }

    /**
     * @return true if the key has been added
     */
	public boolean add(final int key) {
        int h = MapObjectInt.index(key, split);
        Item x = heads[h];
        while (x != null) {
            if (x.key == key)
                return false;
            x = x.next;
        }
        // New key goes at the chain head only after the scan found no duplicate.
        heads[h] = new Item(key, heads[h]);
        // Size is updated before rehash so the check sees the new count.
        size++;
        rehash();
        return true;
    }

    /** same as add */
    @Override
	public boolean addInt(final int val) {
        return add(val);
    }

    /** Removes the specified object from the Hash */
    @Override
	public boolean remove(final int key) {
        int h = MapObjectInt.index(key, split);
        Item x = heads[h];
        if (x == null)
            return false;
        // The head node has no predecessor and is unlinked through heads instead.
        if (x.key == key) {
            heads[h] = x.next;
            size--;
            rehash();
            return true;
        }
        Item y;
        // x trails y so y can be unlinked by pointing x past it.
        while ((y = x.next) != null) {
            if (y.key == key) {
                x.next = y.next;
                size--;
                rehash();
                return true;
            }
            x = y;
        }
        return false;
    }

    /** @return an array containing all of the elements in this collection */
    @Override
	public int[] toArray() {
        // Order follows bucket layout, not insertion order.
        final int[] result = new int[size()];
        int i = 0;
        for (int j = 0; j < split; j++) {
            Item item = heads[j];
            while (item != null) {
                result[i++] = item.key;
                item = item.next;
            }
        }
        return result;
    }

    /** put all elements to a set */
    public void addTo(final SetInt to) {
        for (int i = 0; i < split; i++) {
            Item item = heads[i];
            while (item != null) {
                to.add(item.key);
                item = item.next;
            }
        }
    }

    /** @return true if set contains the given key */
    public boolean contains(final int key) {
        Item item = heads[MapObjectInt.index(key, split)];
        while (item != null) {
            if (item.key == key)
                return true;
            item = item.next;
        }
        return false;
    }

    /** remove all mappings */
    @Override
	public void clear() {
        // reset allocates a fresh 7-slot array and does not rehash, so no shrink happens here.
        for (int i = 0; i < split; i++)
            heads[i] = null;
        reset();
    }

    /** @return size of the set */
    @Override
	public int size() {
        return size;
    }

    /** @return true if size == 0 */
    @Override
	public boolean isEmpty() {
        return size == 0;
    }

    /** @return an iterator over the elements */
    @Override
	public IntIterator iterator() {
        return new IntIterator();
    }

    public final class IntIterator implements be.belvino.util.data.IntIterator {

        /** index to the next slot */
        private int index = -1;

        /** next item */
        private Item item;

        /**
         * index starts at -1 so the pre-increment visits slot 0 first; empty slots are skipped.
         */
        private IntIterator() {
            while (item == null && ++index < split)
                item = heads[index];
        }

        /** @see Iterator#hasNext */
        @Override
		public boolean hasNext() {
            return item != null;
        }

        /** @see Iterator.next */
        @Override
		public int next() {
            if (!hasNext())
                throw new NoSuchElementException();
            final int key = item.key;
            item = item.next;
            // Moves to the next non-empty slot; a null item at the end makes hasNext false.
            while (item == null && ++index < split)
                item = heads[index];
            return key;
        }
    }

    static final class Item implements Serializable {
        int key;
        Item next;

        Item(final int key, final Item next) {
            this.key = key;
            this.next = next;
        }
    }

    /**
     * @param it
     *            the values to add
     * @return true if something has been added
     */
    @Override
	public boolean addAll(final int[] it) {
        // An empty array adds nothing and returns false.
        if (it.length == 0)
            return false;
        boolean changed = false;
        for (int i = 0; i < it.length; i++) {
            // |= does not short-circuit, so every element is still added after the first success.
            changed |= add(it[i]);
        }
        return changed;
    }

    /**
     * @param list
     *            the values to add, may be null
     * @return this set
     */
    public SetInt addAll(final ListInt list) {
        // A null list counts as empty.
        if (list != null)
            for (int i = 0, size = list.size(); i < size; i++)
                add(list.get(i));
        return this;
    }

    /**
     * @param c
     *            the values to add
     * @return true if something has been added
     */
    @Override
	public boolean addAll(final CollectionInt c) {
        // An empty collection returns false without creating an iterator.
        if (c.isEmpty())
            return false;
        final be.belvino.util.data.IntIterator it = c.iterator();
        boolean changed = false;
        while (it.hasNext()) {
            changed |= add(it.next());
        }
        return changed;
    }

}
