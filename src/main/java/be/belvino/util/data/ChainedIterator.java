package be.belvino.util.data;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Iterator that iterates over a set of iterators.
 */

public final class ChainedIterator<E> implements Iterator<E>,Enumeration<E>{

    /** List of iterators. */

    private LinkedList<Iterator<? extends E>> iterators = new LinkedList<Iterator<? extends E>>();

    /**
     * Create empty chained iteration.
     */

    public ChainedIterator(){
    }

    /**
     * Create chained iteration on iterator.
     *
     * @param	iterator iterator.
     */

    public ChainedIterator( Iterator<? extends E> iterator ){
        // A null iterator is refused by append with NullPointerException.
        append( iterator );
    }

    /**
     * Create chained iteration on iterator.
     *
     * @param	iterator1 1st source iterator.
     * @param	iterator2 2nd source iterator.
     */

    public ChainedIterator( Iterator<? extends E> iterator1, Iterator<? extends E> iterator2 ){
        append( iterator1 );
        append( iterator2 );
    }

    /**
     * Create chained iteration on iterator.
     *
     * @param	iterator1 1st source iterator.
     * @param	iterator2 2nd source iterator.
     * @param	iterator3 3rd source iterator.
     */

    public ChainedIterator( Iterator<? extends E> iterator1, Iterator<? extends E> iterator2, Iterator<? extends E> iterator3 ){
        append( iterator1 );
        append( iterator2 );
        append( iterator3 );
    }

    /**
     * Append iteration part.
     *
     * @param	iterator the iterator.
     */

    public void append( Iterator<? extends E> iterator ){

        if( iterator == null )
            throw new NullPointerException();

        // Iterators are read in the order appended; appending during iteration extends the chain.
        iterators.add( iterator );

    }

    /**
     * Get valid iterator if one exists.
     *
     * @return  		iterator or <tt>null</tt>.
     */

    private Iterator<? extends E> getIterator(){

        // Exhausted iterators are dropped from the front, so one call may skip several empty
        // iterators and later calls do not check them again.
        while( ! iterators.isEmpty() ){

            Iterator<? extends E> ite = iterators.getFirst();

            if( ite.hasNext() )
                return ite;

            iterators.removeFirst();

        }

        return null;

    }

    /**
     * Tests if this iteration contains more elements.
     *
     * @return  		<code>true</code> if and only if this iteration contains
	 *           		at least one more element to provide;
	 *           		<code>false</code> otherwise.
     */

    public boolean hasNext(){
        // Advances past exhausted iterators as a side effect.
        return getIterator() != null;
    }

    /**
     * Returns the next element of this iteration if this iteration
	 * object has at least one more element to provide.
     *
     * @exception  		NoSuchElementException - if no more elements exist.
     */

    public E next(){

        Iterator<? extends E>ite = getIterator();

        if( ite == null )
            throw new NoSuchElementException();

        // Elements of an Iterator<? extends E> are always E, so this cast always holds.
        return (E)ite.next();

    }

    /**
     * Not supported.
     */

    public void remove(){
        // Removal is refused, even where the source iterator supports it.
        throw new UnsupportedOperationException();
    }

    /**
     * Tests if this iteration contains more elements.
     *
     * @return  		<code>true</code> if and only if this iteration contains
	 *           		at least one more element to provide;
	 *           		<code>false</code> otherwise.
     */

    public boolean hasMoreElements(){
        // Same state as hasNext, so the Iterator and Enumeration views share one position.
        return getIterator() != null;
    }

    /**
     * Returns the next element of this iteration if this iteration
	 * object has at least one more element to provide.
     *
     * @exception  		NoSuchElementException - if no more elements exist.
     */

    public E nextElement(){
        // Calling nextElement and next on the same object consumes the same elements.
        return next();
    }

}
