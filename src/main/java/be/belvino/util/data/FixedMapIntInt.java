/*
 * Maps int keys to int values in two parallel arrays of fixed length, keeping keys ascending in
 * the first size slots so each lookup is a binary search. put shifts later entries right to open a
 * slot, and both remove methods shift them left to close it. Capacity never grows; a new key on a
 * full map throws.
 */
package be.belvino.util.data;

final class FixedMapIntInt {
    FixedMapIntInt(int max) {
	this.max = max;
	this.keys = new int[max];
	this.values = new int[max];
    }

    int size() {
	return size;
    }

    int getMax() {
	return max;
    }

    void clear() {
	// Only the count resets; old entries stay in the arrays beyond size and are never read.
	size = 0;
    }

    boolean isFull() {
	return size >= max;
    }

    /**
     * Searches the inclusive index range; when absent returns -(insertion point + 1), so for keys
     * 3,7,9 and key 8 it ends at index 2 and returns -3.
     */
    private int binarySearch(int key, int fromIndex, int toIndex) {
	while(fromIndex <= toIndex) {
	    final int midIndex = (fromIndex + toIndex) >> 1;
	    final int midValue = keys[midIndex];

	    if(midValue < key)
		fromIndex = midIndex + 1;
	    else if(midValue > key)
		toIndex = midIndex - 1;
	    else
		return midIndex;
	}
	return -(fromIndex + 1);
    }

    int get(int key, int defaultValue) {
	if(size  != 0) {
	    int index = binarySearch(key, 0, size - 1);
	    if(index >= 0)
		return values[index];
	}
	return defaultValue;
    }

    boolean remove(int key) {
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

    int remove(int key, int defaultValue) {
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

    void put(int key, int value) {
	// With size 0 the range 0..-1 is empty, so the search returns -1 and the key goes to index 0.
	final int index = binarySearch(key, 0, size - 1);
	if(index >= 0) {
	    values[index] = value;
	} else {
	    if(isFull())
		throw new IndexOutOfBoundsException("FixedMap is full");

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

    final int keys[];
    final int values[];
    private final int max;
    private int size;
}
