package be.belvino.util.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A vector optimized for ints. Most operations work transparently, but some
 * do differ.
 */
public final class ListInt implements Cloneable, Serializable, CollectionInt {
    /** serialVersionUID */
    private static final long serialVersionUID = -9024450089714652855L;

    /** Minimum capacity. */
    private static final int MIN_CAPACITY = 8;

    /**
     * Initialise a new <code>ListInt</code> structure.
     */
    public ListInt() {
	this(MIN_CAPACITY);
    }

    public ListInt(int initialSize) {
	this.capacity = initialSize;
	this.tab = new int[initialSize];
	this.size = 0;
    }

    /**
     * The array is used directly, not copied, so later changes on either side are shared. Its
     * length becomes both size and capacity.
     */
    public ListInt(int[] array) {
	if(array == null)
	    throw new NullPointerException("null array");
	this.size = this.capacity = array.length;
	this.tab = array;
    }

    /**
     * Ensure the capacity, double if needed.
     * @param capacity
     */
    private void ensureCapacity(int capacity) {
	if(capacity <= this.capacity)
    	    return;

	int newCapacity = this.capacity;
	// Growing by 2n+1 rather than 2n lets a capacity of 0, from an empty array, grow too. Example:
	// 8 becomes 17, then 35.
	while(newCapacity < capacity)
	    newCapacity = 2 * newCapacity + 1; // +1 for size = 1

	final int[] newTab = new int[newCapacity];
	// Copies the whole old capacity, stale slots included; only the first size entries matter.
	System.arraycopy(tab, 0, newTab, 0, this.capacity);

	this.capacity = newCapacity;
	this.tab = newTab;
    }

    /**
     * Adds the specified int to the end of this vector, increasing its size
     * by one.
     * This method works identical to 
     * {@link java.util.Vector#addElement(Object)}.
     * @param value the int to be added.
     */
    public void add(int value) {
	ensureCapacity(size + 1);
	tab[size++] = value;
    }

    @Override
    public boolean addInt(int value) {
	add(value);
	return true;
    }

    /**
     * Inserts the specified object as a component in this vector at the
     * specified index.
     * This method works identical to
     * {@link java.util.Vector#insertElementAt(Object, int)}.
     * @param element the int to be inserted.
     * @param index the index at which the object is inserted.
     */
    public void insertElementAt(int element, int index) throws ArrayIndexOutOfBoundsException {
	if(index < 0 || index > size) {
	    throw new ArrayIndexOutOfBoundsException(index + " not in range 0 to " + size);
        }
	ensureCapacity(size + 1);
	// Shifts the tail right by one to open the slot; inserting at size just appends.
	if(size > index) 
	    System.arraycopy(tab, index, tab, index+1, size-index);
	tab[index] = element;
	size++;
    }

    @Override
    public void clear() {
        // Drops the old array as well, shrinking back to MIN_CAPACITY.
        capacity = MIN_CAPACITY;
        tab = new int[this.capacity];
        size = 0;
    }

    @Override
    public boolean remove(int value) {
	final int index = indexOf(value);
	if(index == -1)
	    return false;

	removeElementAt(index);
	return true;
    }

    /**
     * Removes all elements from this vector that are equal to the specified
     * value.
     * @param obj the value to remove.
     */
    public void removeAll(int obj) {
    	int index = 0;
	// The search resumes at the same index because the removal shifted the next element into it.
	while((index = indexOf(obj, index)) != -1)
	    removeElementAt(index);
    }

    /**
     * Deletes the component at the specified index.
     * This method works identical to
     * {@link java.util.Vector#removeElementAt(int)}.
     * @param index the index of the object to remove.
     * @return the removed value.
     */
    public int removeElementAt(int index) throws ArrayIndexOutOfBoundsException {
	// get checks the index before size is decremented, so an empty list throws here.
	final int removed = get(index);
	if(--size > index)
	    System.arraycopy(tab, index + 1, tab, index, size - index);
	// Every removal may shrink the backing array.
	trim();
	return removed;
    }

    /**
     * The most recently added entry in the stack 
     * @return the last entry.
     * @throws ArrayIndexOutOfBoundsException
     */
    public int peek() throws ArrayIndexOutOfBoundsException {
	return get(size-1);
    }

    /**
     * Removes and gets the most recently added entry in the stack.
     * @return the removed last entry.
     * @throws ArrayIndexOutOfBoundsException
     */
    public int pop() throws ArrayIndexOutOfBoundsException {
	// On an empty list this asks for index -1, so get throws ArrayIndexOutOfBoundsException.
	return removeElementAt(size-1);
    }

    public void setSize(int newSize) {
	if(newSize < size) {
	    // Negative sizes clamp to 0, and values past the new size stay in the array.
	    size = Math.max(0, newSize);
	    trim();
	} else if(newSize > size) {
	    ensureCapacity(newSize);
	    // Zeros are written explicitly because slots past size can still hold values left from a
	    // shrink.
	    do {
		tab[size++] = 0;
	    } while(size < newSize);
	}
    }

    /**
     * Shrinks the array while it is at least twice the size, never below MIN_CAPACITY. Example:
     * capacity 63 with size 20 halves to 31.
     */
    private void trim() {
	if(capacity <= MIN_CAPACITY)
	    return;

	int newCapacity;
	// Fewer than MIN_CAPACITY elements go straight to the minimum. With size 0 the halving loop
	// below would never end.
	if(size < MIN_CAPACITY) {
	    newCapacity = MIN_CAPACITY;
	} else {
	    newCapacity = capacity;
	    while(newCapacity >= 2 * size)
		newCapacity >>= 1;
	}
	if(newCapacity < MIN_CAPACITY)
	    newCapacity = MIN_CAPACITY;
	if(newCapacity < capacity) {
	    final int[] newTab = new int[newCapacity];
	    if(size > 0)
		System.arraycopy(tab, 0, newTab, 0, size);
	    tab = newTab;
	    capacity = newCapacity;
	}
    }

    /**
     * Tests if the specified int is a component in this vector.
     * This method works identical to
     * {@link java.util.Vector#contains(Object)}.
     * @param elem the object to check.
     * @return <code>true</code> if <code>elem</code> is element of this
     *         vector, <code>false</code> otherwise.
     */
    public boolean contains(int elem) {
	return indexOf(elem) >= 0;
    }

    /**
     * Get a member of the vector, tested for efficency.
     * @param index the index of the item required.
     * @return the item at the given index.
     */
    public int get(int index) throws ArrayIndexOutOfBoundsException {
	if(index < 0 || index >= size)
	    throw new ArrayIndexOutOfBoundsException(index + " not in range 0 to " + (size-1));
	return tab[index];
    }

    /**
     * Returns the first component (the item at index 0) of this vector.
     * This method works identical to
     * {@link java.util.Vector#firstElement()}.
     * @return the first component of this vector.
     */
    public int firstElement() {
	if(size <= 0)
	    throw new NoSuchElementException("empty vector");
	return tab[0];
    }

    /**
     * Returns the last component of the vector.
     * This method works identical to
     * {@link java.util.Vector#lastElement()}.
     * @return  the last component of the vector.
     */
    public int lastElement() {
	if(size <= 0)
	    throw new NoSuchElementException("empty vector");
	return tab[size - 1];
    }

    /**
     * Searches for the first occurence of the given argument,
     * beginning the search at index 0.
     * This method works identical to
     * {@link java.util.Vector#indexOf(Object)}.
     * @param value an int.
     * @return the index of the first occurrence of the argument in this vector;
     *         returns <code>-1</code> if the object is not found.
     */
    public int indexOf(int value) {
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
    public int indexOf(int value, int fromIndex) {
	// A fromIndex at or past size returns -1 at once.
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
    public int lastIndexOf(int value, int index) {
	// An index past the end starts at the last element; a negative one finds nothing.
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
    public int lastIndexOf(int value) {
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
    public void setElementAt(int element, int index) {
        if(index < 0 || index >= size)
            throw new ArrayIndexOutOfBoundsException(index + " not in range 0 to " + (size-1));
	tab[index] = element;
    }

    @Override
    public Object clone() {
        // The clone gets its own array of equal capacity, so its changes do not reach this list.
        final ListInt clone = new ListInt(this.capacity);
	if(size > 0)
	    System.arraycopy(tab, 0, clone.tab, 0, size);
	clone.size = size;
	return clone;
    }

    @Override
    public int size() {
	return size;
    }

    @Override
    public boolean isEmpty() {
	return size == 0;
    }

    /**
     * Copies the components of this vector into the specified array.
     * This method works identical to
     * {@link java.util.Vector#copyInto(Object[])}.
     * @param  anArray the array into which the components get copied.
     * @return int[]
     */
    public int[] copyInto(int[] anArray) {
	// anArray must hold at least size ints.
	if(size > 0)
	    System.arraycopy(tab, 0, anArray, 0, size);
	return anArray;
    }

    /**
     * Returns the actual array which might be bigger than the actual
     * size.
     * @return the array used to store the items.
     */
    public int[] getArray() {
	// Slots past size are leftovers, and writes here change this list directly.
	return tab;
    }

    /**
     * Returns a full array of the ints in the vector.
     * This method works identical to
     * {@link java.util.Vector#toArray()}.
     * @return int[]
     */
    @Override
    public int[] toArray() {
	final int[] array = new int[size];
	System.arraycopy(tab, 0, array, 0, size);
	return array;
    }

    /**
     * Returns a string representation of this vector, containing each int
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
     * Sorts only the first size elements. This is needed before indexOfSorted or containsSorted.
     */
    public void sort() {
	Arrays.sort(tab, 0, size);
    }

    /**
     * Binary search over a sorted list, with high exclusive. Once low and middle meet, a mismatch
     * there means absent. Example: [1,3,5] and 4 checks 3 and 5, then returns -1. On an unsorted
     * list the result has no meaning.
     */
    public int indexOfSorted(int value) {
        int low=0;
        int high=(size);
        while(low < high) {
            int middle = (low + high) >> 1;
            if(value == tab[middle])
        	return middle;
            else if(middle == low)
        	return -1;
            else if(value < tab[middle])
        	high = middle;
            else
        	low = middle;
        }
        return -1;
    }

    public boolean containsSorted(int value) {
	return indexOfSorted(value) >= 0;
    }

    public void add(int[] array) {
	// A null or empty array adds nothing.
	if(array != null) {
	    int n = array.length;
	    if(n > 0) {
		ensureCapacity(size() + n);
		System.arraycopy(array, 0, tab, size, n);
		size += n;
	    }
	}
    }

    @Override
    public boolean addAll(int[] array) {
	// Returns false for an empty array without changing the list.
	if(array.length == 0)
	    return false;
	add(array);
	return true;
    }

    @Override
    public boolean addAll(CollectionInt collection) {
	if(collection.isEmpty())
	    return false;
	// Capacity is reserved up front, so both copy paths write tab directly.
	ensureCapacity(size() + collection.size());
	if(collection instanceof ListInt) {
	    final ListInt list = (ListInt)collection;
	    System.arraycopy(list.tab, 0, tab, size, list.size);
	    size += list.size;
	} else {
	    final be.belvino.util.data.IntIterator it = collection.iterator();
	    while(it.hasNext()) {
		// Relies on the iterator yielding exactly collection.size() values.
		tab[size++] = it.next();
	    }
	}
	return true;
    }

    @Override
    public be.belvino.util.data.IntIterator iterator() {
	return new IntIterator();
    }

    /** The count of ints stored in the vector. */
    private int size;
    /** The array used to store the ints. */
    private int[] tab;
    /** The allocated capacity. */
    private int capacity;

    /**
     * Reads through get, so it sees later changes to the list and stops at the current size.
     */
    private final class IntIterator implements be.belvino.util.data.IntIterator {
	@Override
	public boolean hasNext() {
	    return index < size();
	}
	@Override
	public int next() {
	    if(!hasNext())
		throw new NoSuchElementException();
	    return get(index++);
	}
	private int index = 0;
    }
}
