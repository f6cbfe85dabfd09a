/*
 * Maps long keys to int values in two parallel fixed-length arrays, keys kept ascending in the
 * first size slots so get, put and remove find them by binary search. Insertion shifts the tail
 * right and removal shifts it left, keeping both arrays aligned. The limit passed to the
 * constructor never changes; putting an absent key into a full map throws.
 */
package be.belvino.util.data;

final class FixedMapLongInt {
    FixedMapLongInt(int max) {
	this.max = max;
	this.keys = new long[max];
	this.values = new int[max];
    }

    int size() {
	return size;
    }

    int getMax() {
	return max;
    }

    /**
     * Leaves the arrays untouched; entries past size are ignored.
     */
    void clear() {
	size = 0;
    }

    boolean isFull() {
	return size >= max;
    }

    /**
     * Returns the index of the key, or -(insertion point + 1): for keys 2,5 and key 1 the range
     * shrinks to 0..-1 and it returns -1.
     */
    private int binarySearch(long key, int fromIndex, int toIndex) {
	while(fromIndex <= toIndex) {
	    final int midIndex = (fromIndex + toIndex) >> 1;
	    final long midValue = keys[midIndex];

	    if(midValue < key)
		fromIndex = midIndex + 1;
	    else if(midValue > key)
		toIndex = midIndex - 1;
	    else
		return midIndex;
	}
	return -(fromIndex + 1);
    }

    int get(long key, int defaultValue) {
	if(size  != 0) {
	    int index = binarySearch(key, 0, size - 1);
	    if(index >= 0)
		return values[index];
	}
	return defaultValue;
    }

    boolean remove(long key) {
	if(size  != 0) {
	    int index = binarySearch(key, 0, size - 1);
	    if(index >= 0) {
		size--;
		if(size > index) {
		    System.arraycopy(keys, index + 1, keys, index, size - index);
		    System.arraycopy(values, index + 1, values, index, size - index);
		}
		return true;
	    }
	}
	return false;
    }

    int remove(long key, int defaultValue) {
	if(size  != 0) {
	    int index = binarySearch(key, 0, size - 1);
	    if(index >= 0) {
		final int oldValue = values[index];
		size--;
		if(size > index) {
		    System.arraycopy(keys, index + 1, keys, index, size - index);
		    System.arraycopy(values, index + 1, values, index, size - index);
		}
		return oldValue;
	    }
	}
	return defaultValue;
    }

    void put(long key, int value) {
	final int index = binarySearch(key, 0, size - 1);
	if(index >= 0) {
	    values[index] = value;
	} else {
	    if(isFull())
		throw new IndexOutOfBoundsException("FixedMap is full");

	    // Turns the negative search result back into the slot that keeps keys sorted, e.g. -3
	    // becomes 2.
	    final int newIndex = -(index + 1);
	    if(size > newIndex) {
		System.arraycopy(keys, newIndex, keys, newIndex + 1, size - newIndex);
		System.arraycopy(values, newIndex, values, newIndex + 1, size - newIndex);
	    }
	    keys[newIndex] = key;
	    values[newIndex] = value;

	    size++;
	}
    }

    final long keys[];
    final int values[];
    private final int max;
    private int size;
}
