package be.belvino.util.data;

/** hash set for primitive longs */
public final class SetLong {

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
	public SetLong() {
		this(.5f);
	}

	/** threshold must be between 0.35 and 1 */
	public SetLong(final float threshold) {
		if (threshold < .35 || threshold > 1)
			throw new IllegalArgumentException("threshold must be between 0.35 and 1");
		this.threshold = threshold;
		reset();
	}

	/** true if should shrink */
	public void setShrink(final boolean shrink) {
		this.shrink = shrink;
		rehash();
	}

	/** reset set */
	private void reset() {
		size = 0;
		split = 7;
		this.t = threshold * split;
		heads = new Item[split];
	}

	/** rehash set into new hash values, maybe resize table also */
	private void rehash() {
		// Grows to 2*split+1 when size-split > t and shrinks by half when split-size > t. With
		// threshold .5 and split 7, the 11th key grows it to 15.
		final int newSplit;
		if (t < split - size) {
			if (split <= 4 || !shrink) {
				return;
			}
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
				x.next = newHeads[h];
				newHeads[h] = x;
				x = t;
			}
			heads[i] = null;
		}
		split = newSplit;
		heads = newHeads;
		t = threshold * split;
	}

	/** add the given key into the set */
	public void add(final long key) {
		int h = MapObjectInt.index(key, split);
		Item x = heads[h];

		while (x != null) {
			if (x.key == key) {
				return;
			}
			x = x.next;
		}

		// Prepended only after the scan found no equal key; duplicates are ignored silently.
		heads[h] = new Item(key, heads[h]);
		size++;
		rehash();
	}

	/** Removes the specified object from the Hash */
	public boolean remove(final long key) {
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
	public long[] toArray() {
		// Order follows bucket layout, not insertion order.
		final long[] result = new long[size()];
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
	public void addTo(final SetLong to) {
		for (int i = 0; i < split; i++) {
			Item item = heads[i];
			while (item != null) {
				to.add(item.key);
				item = item.next;
			}
		}
	}

	/** @return true if set contains the given key */
	public boolean contains(final long key) {
		Item item = heads[MapObjectInt.index(key, split)];
		while (item != null) {
			if (item.key == key)
				return true;
			item = item.next;
		}
		return false;
	}

	/** remove all elements */
	public void clear() {
		for (int i = 0; i < split; i++)
			heads[i] = null;
		// reset restores 7 slots regardless of the previous size.
		reset();
	}

	/** @return size of the set */
	public int size() {
		return size;
	}

	/** @return true if size == 0 */
	public boolean isEmpty() {
		return size == 0;
	}

	static final class Item {
		Item next;
		long key;

		Item(final long key, final Item next) {
			this.key = key;
			this.next = next;
		}
	}

}
