package be.belvino.util.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A vector optimized for longs. Most operations work transparently, but some
 * do differ.
 */
public final class ListLong implements Cloneable, Serializable {
    /** serialVersionUID */
    private static final long serialVersionUID = 4385371003959699952L;

    /** Minimum capacity. */
    private static final int MIN_CAPACITY = 4;

    /**
     * Initialise a new <code>ListLong</code> structure.
     */
    public ListLong() {
	this(MIN_CAPACITY);
    }

    /**
     * Private, so every list starts at MIN_CAPACITY or at a copied capacity. Capacity never drops
     * below MIN_CAPACITY, so the doubling in ensureCapacity never starts from 0.
     */
    private ListLong(int initialSize) {
	this.capacity = initialSize;
	this.tab = new long[initialSize];
	this.size = 0;
    }

    /**
     * Ensure the capacity, double if needed.
     * @param capacity
     */
    private void ensureCapacity(int capacity) {
	if(capacity <= this.capacity)
    	    return;

	int newCapacity = this.capacity;
	// Doubles until large enough. Example: capacity 4 with a need of 9 gives 16.
	while(newCapacity < capacity)
	    newCapacity <<= 1;

	final long[] newTab = new long[newCapacity];
	// Copies the full old capacity; only the first size entries matter.
	System.arraycopy(tab, 0, newTab, 0, this.capacity);

	this.capacity = newCapacity;
	this.tab = newTab;
    }

    /**
     * Adds the specified long to the end of this vector, increasing its size
     * by one.
     * This method works identical to 
     * {@link java.util.Vector#addElement(Object)}.
     * @param value the long to be added.
     */
    public void add(long value) {
	// Grows before the write so tab[size] is always in range.
	ensureCapacity(size + 1);
	tab[size++] = value;
    }

    /**
     * Inserts the specified object as a component in this vector at the
     * specified index.
     * This method works identical to
     * {@link java.util.Vector#insertElementAt(Object, int)}.
     * @param element the long to be inserted.
     * @param index the index at which the object is inserted.
     */
    public void insertElementAt(long element, int index) throws ArrayIndexOutOfBoundsException {
	if(index < 0 || index > size) {
	    throw new ArrayIndexOutOfBoundsException(index + " not in range 0 to " + size);
        }
	ensureCapacity(size + 1);
	// Opens a slot by shifting the tail right; an index equal to size appends.
	if(size > index) 
	    System.arraycopy(tab, index, tab, index+1, size-index);
	tab[index] = element;
	size++;
    }

    /**
     * Removes all of the elements from this vector.  The vector will
     * be empty after this call returns (unless it throws an exception).
     * This method works identical to
     * {@link java.util.Vector#removeAllElements()}.
     */
    public void removeAllElements() {
        // Replaces the array, returning capacity to MIN_CAPACITY.
        capacity = MIN_CAPACITY;
        tab = new long[this.capacity];
        size = 0;
    }

    /**
     * Removes the first occurrence of the specified value in this vector.
     * The value and subsequent values are shifted to the left.
     * This method works identical to
     * {@link java.util.Vector#remove(Object)}.
     * @param value the long to be removed.
     */
    public boolean remove(long value) {
	// Removes only the first match.
	final int index = indexOf(value);
	if(index == -1)
	    return false;

	removeElementAt(index);
	trim();
	return true;
    }

    /**
     * Deletes the component at the specified index.
     * This method works identical to
     * {@link java.util.Vector#removeElementAt(int)}.
     * @param index the index of the object to remove.
     */
    public void removeElementAt(int index) throws ArrayIndexOutOfBoundsException {
	if(index < 0 || index >= size) {
	    throw new ArrayIndexOutOfBoundsException(index + " not in range 0 to " + (size-1));
        }
	// The index is checked before size drops, so an empty list always throws.
	if(--size > index) 
	    System.arraycopy(tab, index + 1, tab, index, size - index);
	trim();
    }

    public void setSize(int newSize) {
	if(newSize < size) {
	    // Negative sizes clamp to 0, and old values beyond the new size stay in the array.
	    size = Math.max(0, newSize);
	    trim();
	} else if(newSize > size) {
	    ensureCapacity(newSize);
	    // Zeros are written because slots past size may hold values from before a shrink.
	    do {
		tab[size++] = 0;
	    } while(size < newSize);
	}
    }

    /**
     * Halves capacity while it is above MIN_CAPACITY and at least twice the size. Example:
     * capacity 16 with size 3 becomes 4.
     */
    private void trim() {
	if(this.capacity <= MIN_CAPACITY)
	   return;

        int newCapacity = this.capacity;
        // The MIN_CAPACITY bound also ends the loop when size is 0.
        while(newCapacity > MIN_CAPACITY && newCapacity >= 2*size)
    	    newCapacity >>= 1;
        // Reallocates only when the capacity actually shrinks.
        if(newCapacity < this.capacity) {
            final long[] newTab = new long[newCapacity];
            if(size > 0) 
		System.arraycopy(tab, 0, newTab, 0, size);
            tab = newTab;
    	    this.capacity = newCapacity;
        }
    }

    /**
     * Tests if the specified long is a component in this vector.
     * This method works identical to
     * {@link java.util.Vector#contains(Object)}.
     * @param elem the object to check.
     * @return <code>true</code> if <code>elem</code> is element of this
     *         vector, <code>false</code> otherwise.
     */
    public boolean contains(long elem) {
	return indexOf(elem) >= 0;
    }

    /**
     * Get a member of the vector, tested for efficency.
     * @param index the index of the item required.
     * @return the item at the given index.
     */
    public long get(int index) throws ArrayIndexOutOfBoundsException {
	if(index < 0 || index >= size) {
	    throw new ArrayIndexOutOfBoundsException(index + " not in range 0 to " + (size-1));
	}
	return tab[index];
    }

    /**
     * Returns the first component (the item at index <code>0</code>) of this vector.
     * This method works identical to
     * {@link java.util.Vector#firstElement()}.
     * @return the first component of this vector.
     */
    public long firstElement() {
	if(size <= 0) {
	    throw new NoSuchElementException("empty vector");
        }
	return tab[0];
    }

    /**
     * Returns the last component of the vector.
     * This method works identical to
     * {@link java.util.Vector#lastElement()}.
     * @return  the last component of the vector.
     */
    public long lastElement() {
	if(size <= 0) {
	    throw new NoSuchElementException("empty vector");
        }
	return tab[size - 1];
    }

    /**
     * Searches for the first occurence of the given argument,
     * beginning the search at index <code>0</code>.
     * This method works identical to
     * {@link java.util.Vector#indexOf(Object)}.
     * @param value a long.
     * @return the index of the first occurrence of the argument in this vector;
     *         returns <code>-1</code> if the object is not found.
     */
    public int indexOf(long value) {
	return indexOf(value, 0);
    }

    /**
     * Searches for the first occurence of the given argument,
     * beginning the search at fromIndex.
     * This method works identical to
     * {@link java.util.Vector#indexOf(Object, int)}.
     * @param value the value to look for.
     * @param fromIndex the index to start searching from.
     * @return the index of the first occurrence of the given argument after
     *         <code>fromIndex</code> in this vector; 
     *         returns <code>-1</code> if the object is not found.
     */
    public int indexOf(long value, int fromIndex) {
	// A fromIndex at or past size returns -1 straight away.
	if(fromIndex < size) {
	    for(int idx = fromIndex; idx < size; idx++) {
		if(value == tab[idx])
		    return idx;
    	    }
        }
	return -1;
    }

    /**
     * Searches backwards for the last occurence of the given argument,
     * beginning the search at index.
     * This method works identical to
     * {@link java.util.Vector#lastIndexOf(Object, int)}.
     * @param value the value to look for.
     * @param index the index to start searching backwards from.
     * @return the index of the last occurrence of the given argument at or
     *         before <code>index</code> in this vector; 
     *         returns <code>-1</code> if the object is not found.
     */
    public int lastIndexOf(long value, int index) {
	// An index past the end starts from the last element; with an empty list the loop does not
	// run.
	if(index >= size)
	    index = size - 1;
        for(int idx = index; idx >= 0; idx--) {
            if(value == tab[idx])
        	return idx;
        }
	return -1;
    }

    /**
     * Returns the index of the last occurrence of the specified object in
     * this vector.
     * This method works identical to
     * {@link java.util.Vector#lastIndexOf(Object)}.
     * @param value the desired component.
     * @return  the index of the last occurrence of the specified object in
     *          this vector; returns <code>-1</code> if the object is not found.
     */
    public int lastIndexOf(long value) {
	// With an empty list this passes -1 and returns -1.
	return lastIndexOf(value, size - 1);
    }

    /**
     * Sets the component at the specified index of this vector to be the
     * specified object.
     * This method works identical to
     * {@link java.util.Vector#setElementAt(Object, int)}.
     * @param element the value to set.
     * @param index the index to set it.
     */
    public void setElementAt(long element, int index) {
        if(index < 0 || index >= size)
            throw new ArrayIndexOutOfBoundsException(index + " not in range 0 to " + (size-1));
	tab[index] = element;
    }

    /**
     * Creates a clone of this vector.
     * This method works identical to
     * {@link java.util.Vector#clone()}.
     * @return the vector copy.
     */
    public Object clone() {
        // A new array with the same capacity, so the copy shares no storage with this list.
        final ListLong clone = new ListLong(this.capacity);
	if(size > 0)
	    System.arraycopy(tab, 0, clone.tab, 0, size);
	// Entries past size in the clone stay zero.
	clone.size = size;
	return clone;
    }

    /**
     * Returns the number of components in this vector.
     * This method works identical to
     * {@link java.util.Vector#size()}.
     * @return  the number of components in this vector.
     */
    public int size() {
	return size;
    }

    /**
     * Tests whether this vector contains no components.
     * This method works identical to
     * {@link java.util.Vector#isEmpty()}.
     * @return <code>true</code> if this vector contains no components;
     *         <code>false</code> otherwise.
     */
    public boolean isEmpty() {
	return size == 0;
    }

    /**
     * Copies the components of this vector into the specified array.
     * This method works identical to
     * {@link java.util.Vector#copyInto(Object[])}.
     * @param  anArray the array into which the components get copied.
     */
    public void copyInto(long[] anArray) {
	// anArray must have room for size longs.
	if(size > 0)
	    System.arraycopy(tab, 0, anArray, 0, size);
    }

    /**
     * Returns the actual array which might be bigger than the actual
     * size.
     * @return the array used to store the items.
     */
    public long[] getArray() {
	// Entries beyond size are leftovers, and writing here changes the list.
	return tab;
    }

    /**
     * Returns a string representation of this vector, containing each long
     * seperated by <code>,' '</code>.
     * @return a string representation of this vector.
     */
    public String toString() {
	final StringBuffer txt = new StringBuffer();
	txt.append('[');
	for(int i = 0; i < size; i++) {
	    if(i > 0)
		txt.append(", ");
	    txt.append(tab[i]);
	}
	txt.append(']');
	return new String(txt);
    }

    /**
     * Sorts only the first size entries, leaving stale slots alone.
     */
    public void sort() {
	Arrays.sort(tab, 0, size);
    }

    /** The count of longs stored in the vector. */
    private int size;
    /** The array used to store the longs. */
    private long[] tab;
    /** The allocated capacity. */
    private int capacity;
}
