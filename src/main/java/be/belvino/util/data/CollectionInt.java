package be.belvino.util.data;

/**
 * Collection for ordered collection of int.
 */

public interface CollectionInt{

    /**
     * Appends the specified element to the end of this list.
     *
     * @param  		num element to be appended to this list.
     * @return  		<tt>true</tt> if actually added to list.
     */

    boolean addInt( int num );

    /**
     * Appends the specified elements to the end of this list.
     *
     * @param  		array elements to be appended to this list.
     * @return  		<tt>true</tt> if actually added to list.
     */

    boolean addAll( int[] array );

    /**
     * Append content of set at the end of list.
     *
     * @param  		list2 list.
     * @return  		<tt>true</tt> if actually added to list.
     */

    boolean addAll( CollectionInt list2 );

    /**
     * Removes all of the elements from this list.
     */

    void clear();

    /**
     * Test if set is empty.
     *
     * @return  		<tt>true</tt> if set contains no elements.
     */

    boolean isEmpty();

    /**
     * Get collection size.
     *
     * @return  		size of list.
     */

    int size();

    /**
     * Returns an iterator over the elements in this list.
     *
     * @return  		iterator over the elements.
     */

    IntIterator iterator();
    
    /**
	 * Removes int entry from collection.
	 * 
	 * @return 			<tt>true</tt> if it was removed.
	 */
    
    boolean remove( int headId );

    /**
     * Returns an array containing all of the elements in this list.
     *
     * @return  		array of the elements.
     */

    int[] toArray();

}
