package be.belvino.util.data;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterate over items of an array.
 */

public final class ArrayIterator<E> implements Iterator<E>{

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

    public ArrayIterator( Object array ){

        // Any array type is accepted, primitive ones too; Array.get boxes their elements.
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

    public ArrayIterator( Object array, int offset, int len ){

        if( array == null || ! array.getClass().isArray() )
            throw new IllegalArgumentException( "not an array "+array );

        int arrayLen = Array.getLength( array );

        // Example: for length 5, offset 3 and len 2 end at 5 and pass; len 3 fails.
        if( offset < 0 || len < 0 || offset+len > arrayLen )
            throw new IllegalArgumentException( "invalid index "+arrayLen+" : "+offset+","+len );

        this.array = array;

        this.position = offset;
        this.limit = offset+len;

    }

    /**
     * {@inheritDoc}
     */

    public boolean hasNext(){
        return position < limit;
    }

    /**
     * {@inheritDoc}
     */

    public E next(){

        if( ! hasNext() )
            throw new NoSuchElementException();

        return (E)Array.get( array, position++ );

    }

    /**
     * Not supported.
     */

    public void remove(){
        // The array cannot shrink, so removal is refused.
        throw new UnsupportedOperationException();
    }

}
