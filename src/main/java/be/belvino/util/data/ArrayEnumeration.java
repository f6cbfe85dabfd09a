package be.belvino.util.data;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerate items of an array.
 */

public final class ArrayEnumeration<E> implements Enumeration<E>{

    /** Source array. */

    private final Object array;

    /** Position of next available element. */

    private int position;

    /** Stop before element at this position. */

    private final int limit;

    /**
     * Create new iteration on array.
     *
     * @param  			array the array.
     * @exception  		IllegalArgumentException if not an array.
     */

    public ArrayEnumeration( Object array ){

        // Any array type is accepted; Array.get boxes primitive elements.
        if( array == null || ! array.getClass().isArray() )
            throw new IllegalArgumentException( "not an array "+array );

        this.array = array;

        this.position = 0;
        this.limit = Array.getLength( array );

    }

    /**
     * Create new subindex iteration on array.
     *
     * @param  			array the array.
     * @param  			offset offset.
     * @param  			len length.
     * @exception  		IllegalArgumentException if not an array or invalid array subindex.
     */

    public ArrayEnumeration( Object array, int offset, int len ){

        if( array == null || ! array.getClass().isArray() )
            throw new IllegalArgumentException( "not an array "+array );

        int arrayLen = Array.getLength( array );

        // Example: for length 5, offset 3 and len 2 pass with limit 5, while len 3 fails.
        if( offset < 0 || len < 0 || offset+len > arrayLen )
            throw new IllegalArgumentException( "invalid index "+arrayLen+" : "+offset+","+len );

        this.array = array;

        this.position = offset;
        this.limit = offset+len;

    }

    /**
     * Tests if this enumeration contains more elements.
     *
     * @return  		<code>true</code> if and only if this enumeration object
	 *           		contains at least one more element to provide;
	 *           		<code>false</code> otherwise.
     */

    public boolean hasMoreElements(){
        return position < limit;
    }

    /**
     * Returns the next element of this enumeration if this enumeration
	 * object has at least one more element to provide.
     *
     * @exception  		NoSuchElementException - if no more elements exist.
     */

    public E nextElement(){

        if( ! hasMoreElements() )
            throw new NoSuchElementException();

        // The unchecked cast is not tested here; a wrong E fails only where the caller uses the
        // element.
        return (E)Array.get( array, position++ );

    }

}
